/*
 * Shows the stations of one genre as a grid in a bottom sheet. newInstance puts the genre in the
 * arguments and onCreate reads it. onViewCreated keeps the root view, and onActivityCreated sets
 * the heading and then either starts GenreLoadTask or reattaches the adapter left by an earlier
 * instance. The task queries StationRepository on a worker thread and builds a BrowseGenreAdapter
 * whose listener forwards taps and favourite changes to the host through Callbacks. The adapter
 * and the callbacks are static, so every instance of the sheet shares them across a configuration
 * change.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.core.BrowseSection;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.ui.adapters.BrowseGenreAdapter;
import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

public class BrowseGenreFragment extends BottomSheetDialogFragment {

    /**
     * Shared by every instance. Only GenreLoadTask sets it, a recreated sheet reattaches it in
     * onActivityCreated, and onDestroy clears it when the host is not changing configuration.
     */
    public static BrowseGenreAdapter stationAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View rootView;
    /**
     * Null unless the arguments carry a "GENRE" key. onActivityCreated calls genre.equals, so the
     * sheet has to be created through newInstance.
     */
    private String genre;
    /** Static like the adapter, whose listener calls it: a recreated sheet calls its new host. */
    private static Callbacks callbacks;

    /**
     * The framework recreates fragments through this public no-argument constructor, so state
     * travels in the arguments rather than in constructor parameters.
     */
    public BrowseGenreFragment() {
    }

    /**
     * The name given here is both the key for the repository query and the category name reported
     * with each selected station.
     */
    public static BrowseGenreFragment newInstance(String name) {
        BrowseGenreFragment fragment = new BrowseGenreFragment();
        Bundle args = new Bundle();
        // The "GENRE" key must match the one read back in onCreate.
        args.putString("GENRE", name);
        fragment.setArguments(args);

        return fragment;
    }

    // Releases the adapter together with the view
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // recyclerView is still null if the view goes away before onActivityCreated runs. Setting
        // a null adapter unregisters this view from the static adapter, which lives on after the
        // view is gone.
        if (recyclerView != null)
            recyclerView.setAdapter(null);
    }

    // A sheet gone for good lets go of the list and of the host that its listener calls
    @Override
    public void onDestroy() {
        super.onDestroy();
        // During a rotation isChangingConfigurations is true, so the adapter and the host are kept
        // for the recreated sheet to reuse.
        if (!getActivity().isChangingConfigurations()) {
            stationAdapter = null;
            callbacks = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse_genre, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Each attach overwrites the static field, so the most recently attached host receives
            // every event, including events from an adapter built by an earlier instance. A host
            // that does not implement Callbacks fails here with a message naming the interface.
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement BrowseGenreFragment.Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    // Binds the views and loads the stations, or restores the saved adapter
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For "All Stations" the two static heading views are hidden, leaving only the name from
        // RadioUtils.getGenreName.
        if (genre.equals("All Stations")) {
            rootView.findViewById(R.id.heading_genre_static).setVisibility(View.GONE);
            rootView.findViewById(R.id.heading_arrow_static).setVisibility(View.GONE);
        }
        ((TextView) rootView.findViewById(R.id.heading_genre))
                .setText(RadioUtils.getGenreName(getActivity(), genre));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);


        // A fresh start queries the repository. After recreation the static adapter is reused
        // instead, or the query runs again when there is none (the process was restarted).
        if (savedInstanceState == null || stationAdapter == null) {
            new GenreLoadTask(genre).execute();
        } else {
            //Restore recyclerView with stations
            if (stationAdapter != null) {
                // The recreated RecyclerView has no layout manager yet. The column count is read
                // again from resources, so it can differ between orientations.
                int columnNumber = getResources().getInteger(R.integer.view_stations_columns);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnNumber);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(stationAdapter);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

        }
    }

    // Reads the genre from the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null && getArguments().containsKey("GENRE"))
            genre = getArguments().getString("GENRE");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Nothing is saved here. Recovery relies on the static adapter, and a non-null bundle only
        // tells onActivityCreated that the sheet is being recreated.
        super.onSaveInstanceState(bundle);
    }

    public interface Callbacks {

        void onStationSelected(Station station, BrowseSection section, String categoryName);

        void onFavouriteRemoved(String stationId);

        void onFavouriteAdded(String stationId);

        void onHomepageRequested(String homepageUrl);

    }

    /**
     * Being an inner class, it writes the fragment's recyclerView and progressBar and the static
     * adapter directly. The genre is copied in at construction.
     */
    private class GenreLoadTask extends AsyncTask<Void, Void, List<Station>> {

        private String genreName;

        public GenreLoadTask(String genreName) {
            this.genreName = genreName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Station> doInBackground(Void... params) {
            return StationRepository.getStationsByGenre(getActivity(), genreName);
        }

        @Override
        protected void onPostExecute(List<Station> stations) {
            // A result that arrives while isAdded() is false is dropped before any view is touched.
            if (!isAdded()) return;

            // With a null result the progress bar stays up and the grid stays hidden.
            if (stations != null) {
                int columnNumber = getResources().getInteger(R.integer.view_stations_columns);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnNumber);
                recyclerView.setLayoutManager(layoutManager);
                // The listener reads the static callbacks when an event fires, not when the
                // adapter is built, and reports genreName under BrowseSection.GENRE.
                stationAdapter = new BrowseGenreAdapter(stations, new BrowseGenreAdapter.BrowseGenreListener() {
                    @Override
                    public void onStationSelected(Station station) {
                        callbacks.onStationSelected(station, BrowseSection.GENRE, genreName);
                    }

                    @Override
                    public void removeFavourite(String tag) {
                        callbacks.onFavouriteRemoved(tag);
                    }

                    @Override
                    public void addFavourite(String language) {
                        callbacks.onFavouriteAdded(language);
                    }

                    @Override
                    public void openHomepage(String countryCode) {
                        callbacks.onHomepageRequested(countryCode);
                    }
                });

                recyclerView.setAdapter(stationAdapter);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

        }
    }
}
