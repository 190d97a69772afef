package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.ui.adapters.BrowseGenreAdapter;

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

/**
 * Bottom sheet listing the stations found at one coordinate pair, titled with the city name. The
 * hosting context must implement Callbacks.
 */
public class BrowseLocationClusterFragment extends BottomSheetDialogFragment {

    /**
     * Static, so a recreated fragment reuses the loaded list without querying again. It is shared
     * by every instance of this class, so the most recent load wins.
     */
    public static BrowseGenreAdapter stationAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View rootView;
    private String city;
    private double[] latLon;
    /** Static like the adapter, whose listener calls it: a recreated sheet calls its new host. */
    private static BrowseLocationClusterFragment.Callbacks callbacks;

    public BrowseLocationClusterFragment() {
    }

    public static BrowseLocationClusterFragment newInstance(String name, double[] latLonCoords) {
        BrowseLocationClusterFragment fragment = new BrowseLocationClusterFragment();
        Bundle args = new Bundle();
        args.putString("CITY", name);
        // onCreate reads the city and the coordinates only when both keys are present. Keep these key
        // names in step with it.
        args.putDoubleArray("LATLON", latLonCoords);
        fragment.setArguments(args);

        return fragment;
    }

    // Releases the adapter together with the view
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null)
            recyclerView.setAdapter(null);
    }

    // A sheet gone for good lets go of the list and of the host that its listener calls
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!getActivity().isChangingConfigurations()) {
            stationAdapter = null;
            callbacks = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse_location_cluster, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement BrowseLocationClusterFragment.Callbacks");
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
        ((TextView) rootView.findViewById(R.id.heading_location))
                .setText(city);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);


        // A fresh start queries by coordinates. After recreation the static adapter is reused, or
        // the query runs again when there is none (the process was restarted).
        if (savedInstanceState == null || stationAdapter == null) {
            // latLon is null when the arguments lacked either key, and it is passed to the
            // repository unchanged.
            new LocationLoadTask(latLon).execute();
        } else {
            //Restore recyclerView with stations
            if (stationAdapter != null) {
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

    // Reads the city and its coordinates from the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Both keys are required; if either is missing, city and latLon both stay null.
        if (getArguments() != null && getArguments().containsKey("CITY") && getArguments().containsKey("LATLON")) {
            city = getArguments().getString("CITY");
            latLon = getArguments().getDoubleArray("LATLON");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    public interface Callbacks {
        void onFavouriteRemoved(String stationId);

        void onFavouriteAdded(String stationId);

        void onHomepageRequested(String homepageUrl);

        void onStationIdClicked(String stationId);
    }

    private class LocationLoadTask extends AsyncTask<Void, Void, List<Station>> {

        private double[] latLon;

        public LocationLoadTask(double[] latlon) {
            this.latLon = latlon;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Station> doInBackground(Void... params) {
            return StationRepository.findStationsAtCoordinates(getActivity(), latLon);
        }

        @Override
        protected void onPostExecute(List<Station> stations) {
            // A result that arrives while isAdded() is false is dropped before any view is touched.
            if (!isAdded()) return;

            // A null result leaves the progress bar showing. An empty list shows an empty grid.
            if (stations != null) {
                int columnNumber = getResources().getInteger(R.integer.view_stations_columns);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnNumber);
                recyclerView.setLayoutManager(layoutManager);
                stationAdapter = new BrowseGenreAdapter(stations, new BrowseGenreAdapter.BrowseGenreListener() {
                    @Override
                    public void onStationSelected(Station station) {
                        // onStationIdClicked plays a station id, so the station's id is passed.
                        callbacks.onStationIdClicked(station.getId());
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
