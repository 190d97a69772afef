/*
 * Shows a searchable station list next to a panel of recent searches. onActivityCreated binds the
 * views, lists stored recent searches and starts LoadStationsTask. That task reads station
 * summaries in the background, then on the main thread builds the results list and notifies the
 * ResultsLoadedListener. searchStations filters the loaded list for a query and switches between
 * the results list and the recent-searches and no-results views; before loading finishes, a
 * non-empty query changes nothing. Result taps and favourite changes go to the host's Callbacks.
 */
package am.radiogr.fragments;

import am.radiogr.MainActivity;
import am.radiogr.R;
import am.radiogr.RequestStationActivity;
import am.radiogr.dao.StationRepository;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.models.SearchStation;
import am.radiogr.ui.adapters.RecentSearchesAdapter;
import am.radiogr.ui.adapters.SearchStationsAdapter;
import am.radiogr.widget.search_view.SearchViewHelper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.List;

public class SearchResultsFragment extends Fragment {

    private Callbacks callbacks;
    /**
     * Optional and set from outside; it is null-checked before use, so the task runs without it.
     */
    private ResultsLoadedListener resultsLoadedListener;

    private View rootView;

    private ProgressBar progressBar;

    private TextView recentSearchesNoResultsText, noRecentSearchesText;

    private Button cantFindStationButton;

    /**
     * resultsRecycler stays null until LoadStationsTask delivers a non-null list.
     */
    private RecyclerView resultsRecycler, recentSearchesRecycler;
    private RecentSearchesAdapter recentSearchesAdapter;
    private SearchStationsAdapter resultsAdapter;
    private View recentSearchesContainer;

    /**
     * The full unfiltered list from the last load; every search filters from it, so widening a
     * query brings back earlier matches.
     */
    private List<SearchStation> stations;

    public SearchResultsFragment() {
        // Required empty public constructor
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_results, container, false);
    }

    public void setResultsLoadedListener(ResultsLoadedListener resultsLoadedListener) {
        this.resultsLoadedListener = resultsLoadedListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            // The host must implement Callbacks; any other host fails at once with a message
            // naming the interface.
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SearchResultsFragment.Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
    }

    public interface Callbacks {
        void onFavouriteRemoved(String stationId);
        void onFavouriteAdded(String stationId);
        void onStationIdClicked(String stationId);
    }

    public interface ResultsLoadedListener {
        void onResultsLoaded();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        recentSearchesNoResultsText = (TextView) rootView.findViewById(R.id.recent_searches_no_results);
        noRecentSearchesText = (TextView) rootView.findViewById(R.id.no_recent_searches);
        recentSearchesContainer = rootView.findViewById(R.id.recent_searches_container);
        recentSearchesRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view_recent_searches);

        cantFindStationButton = (Button) rootView.findViewById(R.id.btn_cant_find_station);
        cantFindStationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens RequestStationActivity so the user can ask for a station the search did
                // not find.
                startActivity(new Intent(getActivity(), RequestStationActivity.class));
            }
        });

        List<String> recentSearches = AppPreferences.getRecentSearches(getActivity());

        // Only a null list shows the no-recent-searches text; a non-null empty list still gets an
        // adapter, just with no rows.
        if (recentSearches == null) {
            recentSearchesRecycler.setVisibility(View.GONE);
            noRecentSearchesText.setVisibility(View.VISIBLE);
        } else {
            recentSearchesRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            recentSearchesRecycler.setHasFixedSize(true);
            recentSearchesRecycler.setNestedScrollingEnabled(false);

            // The click handler casts getActivity() to MainActivity, so any other host throws
            // ClassCastException when a recent search is clicked.
            recentSearchesAdapter = new RecentSearchesAdapter(recentSearches, new RecentSearchesAdapter.OnRecentSearchListener() {
                @Override
                public void onSearchClick(String searchQuery) {

                    ((MainActivity) getActivity()).searchView.setExpandedText(searchQuery);
                    searchStations(searchQuery);
                }
            });
            recentSearchesRecycler.setAdapter(recentSearchesAdapter);
        }

        // Each time the activity is created, the station list is loaded again and the results
        // views are rebuilt.
        new LoadStationsTask().execute();
    }

    /**
     * String.compareTo is case-sensitive, so capitals sort first; for example, "Zeta" comes before
     * "alpha". The comparator is handed to SearchStationsAdapter as its ordering.
     */
    private static final Comparator<SearchStation> NAME_COMPARATOR = new Comparator<SearchStation>() {
        @Override
        public int compare(SearchStation o1, SearchStation o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };

    private class LoadStationsTask extends AsyncTask<Void, Void, List<SearchStation>> {

        @Override
        protected List<SearchStation> doInBackground(Void... params) {

            // Runs off the main thread and passes the activity to the repository as its context.
            return StationRepository.getStationSummaries(getActivity());
        }

        @Override
        protected void onPostExecute(List<SearchStation> searchStations) {

            // When isAdded() is false the views are left alone, but the listener below is still
            // notified.
            if (isAdded()) {

                if (searchStations != null) {

                    // The list is stored only here, so searchStations has nothing to filter until
                    // this point.
                    stations = searchStations;

                    resultsRecycler = (RecyclerView) rootView.findViewById(R.id.recycler_view);
                    resultsRecycler.setLayoutManager(
                            new LinearLayoutManager(getActivity(),
                                    RecyclerView.VERTICAL,
                                    false));

                    resultsRecycler.setNestedScrollingEnabled(false);

                    // Each adapter event is forwarded unchanged to the host Callbacks, except that
                    // a click may also record the station name.
                    resultsAdapter = new SearchStationsAdapter(NAME_COMPARATOR, new SearchStationsAdapter.SearchListener() {
                        @Override
                        public void onFavouriteRemoved(String tag) {
                            callbacks.onFavouriteRemoved(tag);
                        }

                        @Override
                        public void onStationClicked(String stationId, String stationName) {

                            // Only a non-null name is added to recent searches.
                            if (stationName != null)
                                AppPreferences.addRecentSearch(getActivity(), stationName);

                            // The keyboard is hidden before the host reacts to the tap.
                            SearchViewHelper.hideKeyboard(resultsRecycler);
                            callbacks.onStationIdClicked(stationId);
                        }

                        @Override
                        public void onFavouriteAdded(String language) {
                            callbacks.onFavouriteAdded(language);
                        }
                    });

                    resultsAdapter.addStations(stations);
                    resultsRecycler.setAdapter(resultsAdapter);
                }

                // The spinner is hidden and the recent panel shown even when the load returned
                // null.
                progressBar.setVisibility(View.GONE);
                recentSearchesContainer.setVisibility(View.VISIBLE);
            }

            if (resultsLoadedListener != null) {
                resultsLoadedListener.onResultsLoaded();
            }
        }
    }

    /**
     * Called by the host as the query changes and by the recent-search click handler above.
     */
    public void searchStations(String searchQuery) {

        // The NullPointerException caught here arises as 'resultsRecycler' is not initialized
        // until all stations have been loaded into memory.
        try {

            // A query of only whitespace, such as "   ", counts as empty and shows the recent
            // panel again.
            if (searchQuery.trim().length() > 0) {

                // Filtering always starts from the full list, not from the previous results.
                List<SearchStation> matchingStations =
                        resultsAdapter.filterStations(stations, searchQuery);
                resultsAdapter.updateStations(matchingStations);
                // Jumps back to the first match so a new query never opens partway down the list.
                resultsRecycler.scrollToPosition(0);

                if (matchingStations.size() > 0) {
                    recentSearchesContainer.setVisibility(View.GONE);
                    recentSearchesNoResultsText.setVisibility(View.GONE);
                    cantFindStationButton.setVisibility(View.GONE);
                    resultsRecycler.setVisibility(View.VISIBLE);
                } else {
                    resultsRecycler.setVisibility(View.GONE);
                    // The message shows the query as typed, with its spaces untrimmed.
                    recentSearchesNoResultsText.setText(getString(R.string.no_results_for, searchQuery));
                    recentSearchesNoResultsText.setVisibility(View.VISIBLE);
                    cantFindStationButton.setVisibility(View.VISIBLE);
                    recentSearchesContainer.setVisibility(View.VISIBLE);
                }
            } else {

                // The empty-query path can run before loading finishes, so only resultsRecycler is
                // checked here. The other views are assigned in onActivityCreated.
                if (resultsRecycler != null) {
                    resultsRecycler.setVisibility(View.GONE);
                }
                recentSearchesNoResultsText.setVisibility(View.GONE);
                cantFindStationButton.setVisibility(View.GONE);
                recentSearchesContainer.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            // DO NOTHING
        }
    }
}
