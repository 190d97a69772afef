/*
 * Builds the stations tab: a horizontally snapping row of top stations loaded on the main thread,
 * and a grid of genres loaded by an AsyncTask with an "All Stations" entry placed first. Clicks on
 * stations, favourites and genres go to the host activity through Callbacks, which onAttach
 * requires the activity to implement. onViewCreated stores the root view that onActivityCreated
 * later uses to find and fill both lists.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.core.BrowseSection;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.models.Genre;
import am.radiogr.ui.adapters.GenreAdapter;
import am.radiogr.ui.adapters.PreviewStationsAdapter;
import am.radiogr.ui.decorations.SpaceItemDecoration;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StationsTabFragment extends Fragment {

    /**
     * Set in onAttach; the adapter listeners built in onActivityCreated and onPostExecute call
     * through it.
     */
    private StationsTabFragment.Callbacks callbacks;
    private View rootView;
    private RecyclerView genreList;
    private ProgressBar genreProgress;

    public StationsTabFragment() {
    }

    public static StationsTabFragment newInstance() {
        return new StationsTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stations_tab, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.callbacks = (StationsTabFragment.Callbacks)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement StationsTabFragment.Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept because the views are looked up in onActivityCreated, which runs after this method.
        this.rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerStationsTopCountry = (RecyclerView)this.rootView.findViewById(R.id.recycler_view_country_top_stations);
        recyclerStationsTopCountry.setNestedScrollingEnabled(false);
        ProgressBar stationsTopCountryProgress = (ProgressBar)this.rootView.findViewById(R.id.progress_bar_country_top_stations);
        // Loaded on the main thread. If the result is null, nothing is bound and the row's
        // progress bar is left as it was.
        List<Station> topStationsCountry = StationRepository.getTopStations(this.getActivity());
        if (topStationsCountry != null) {
            recyclerStationsTopCountry.setLayoutManager(new LinearLayoutManager(this.getActivity(), RecyclerView.HORIZONTAL, false));
            // LinearSnapHelper settles a fling with one station centred in the row.
            androidx.recyclerview.widget.LinearSnapHelper snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
            snapHelper.attachToRecyclerView(recyclerStationsTopCountry);
            recyclerStationsTopCountry.setHasFixedSize(true);
            PreviewStationsAdapter adapter = new PreviewStationsAdapter(topStationsCountry, new PreviewStationsAdapter.OnPreviewStationListener() {
                public void onStationClick(Station station) {
                    // Every click from this row is tagged COUNTRY_TOP, whichever station it is.
                    callbacks.onStationSelected(station, BrowseSection.COUNTRY_TOP);
                }

                public void onRemoveFavourite(String tag) {
                    callbacks.onFavouriteRemoved(tag);
                }

                public void onAddFavourite(String country) {
                    callbacks.onFavouriteAdded(country);
                }
            });
            recyclerStationsTopCountry.setAdapter(adapter);
            stationsTopCountryProgress.setVisibility(View.GONE);
            recyclerStationsTopCountry.setVisibility(View.VISIBLE);
        }

        this.genreList = (RecyclerView)this.rootView.findViewById(R.id.recycler_view_browse_by_genre);
        this.genreList.setNestedScrollingEnabled(false);
        // The genre task started next reads genreList and genreProgress in onPostExecute, so both
        // must be assigned before it runs.
        this.genreProgress = (ProgressBar)this.rootView.findViewById(R.id.progress_bar_browse_by_genre);
        (new StationsTabFragment.LoadGenresTask()).execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment takes part in the options menu.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * An inner class that holds the fragment, so its results are applied only if the fragment is
     * still added.
     */
    private class LoadGenresTask extends AsyncTask<Void, Void, List<Genre>> {

        LoadGenresTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<Genre> doInBackground(Void... params) {
            List<Genre> genres = RadioUtils.loadGenres(StationsTabFragment.this.getActivity(), true);
            // A null list skips the extra entry and leaves the grid unbound in onPostExecute.
            if (genres != null) {
                // Put an entry for all stations in front of the genres
                org.json.simple.JSONObject map = new org.json.simple.JSONObject();
                map.put("name", "All Stations");
                map.put("icon", "genre_icon_all");
                map.put("thumbnail", "genre_thumbnail_all");
                // Inserting at index 0 moves every real genre down one place; the list returned by
                // loadGenres must be mutable, or add throws.
                genres.add(0, new Genre(map));
            }

            return genres;
        }

        protected void onPostExecute(List<Genre> genres) {
            // The task can finish after the fragment has detached, when getResources would fail,
            // so nothing is bound then.
            if (StationsTabFragment.this.isAdded() && genres != null) {
                // The column count comes from a resource, so it can change with the device
                // configuration.
                int columnCount = StationsTabFragment.this.getResources().getInteger(R.integer.view_genres_columns);
                StationsTabFragment.this.genreList.setLayoutManager(new GridLayoutManager(StationsTabFragment.this.getActivity(), columnCount));
                int spacing = StationsTabFragment.this.getResources().getDimensionPixelSize(R.dimen.item_spacing);
                // Each successful run adds another spacing decoration to the same RecyclerView.
                StationsTabFragment.this.genreList.addItemDecoration(new SpaceItemDecoration(spacing));
                StationsTabFragment.this.genreList.setHasFixedSize(true);
                GenreAdapter genreAdapter = new GenreAdapter(genres, new GenreAdapter.OnGenreClickListener() {
                    public void onGenreClick(Genre genre) {
                        // Genres are passed on by name only, including the entry that was put in
                        // front.
                        callbacks.onGenreSelected(genre.getName());
                    }
                });
                StationsTabFragment.this.genreList.setAdapter(genreAdapter);
                StationsTabFragment.this.genreProgress.setVisibility(View.GONE);
                StationsTabFragment.this.genreList.setVisibility(View.VISIBLE);
            }

        }
    }

    public interface Callbacks {
        void onStationSelected(Station station, BrowseSection browseSection);

        void onFavouriteRemoved(String stationId);

        void onFavouriteAdded(String stationId);

        void onGenreSelected(String genre);
    }
}
