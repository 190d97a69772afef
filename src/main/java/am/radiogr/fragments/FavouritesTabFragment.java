/*
 * Shows the user's stations in a grid ordered by favourites, or, when that list is null or empty,
 * a single-column list of featured stations under an overlay that swallows touches. The root view
 * is stored in onViewCreated. The overlay is looked up in onActivityCreated just before the first
 * loadFavourites call, because both branches of that method use it. Station taps and favourite
 * changes from the grid go to the host activity through Callbacks, which onAttach requires the
 * host to implement.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.core.BrowseSection;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.ui.adapters.FavouriteStationsAdapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FavouritesTabFragment extends Fragment {
    /**
     * Null until onViewCreated runs, so loadFavourites does nothing if the host calls it before
     * the view exists.
     */
    private View rootView;
    private Callbacks callbacks;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View noFavouritesOverlay;


    public static FavouritesTabFragment newInstance() {
        return new FavouritesTabFragment();
    }

    /**
     * Fallback for an empty favourites list. The overlay is shown and the featured stations are
     * placed underneath it in a plain vertical list. The adapter's listener methods are empty and
     * the overlay takes every touch, so the list only displays.
     */
    private void loadAllStations() {
        noFavouritesOverlay.setVisibility(View.VISIBLE);
        // Consume touches so the list below the overlay stays inert
        noFavouritesOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // If this returns null, the overlay is still shown, but the progress bar stays up and the
        // list is never filled.
        List<Station> featuredStations = StationRepository.getFeaturedStations(getActivity());

        if (featuredStations != null) {
            FavouriteStationsAdapter adapter = new FavouriteStationsAdapter(featuredStations, new FavouriteStationsAdapter.FavouriteStationListener() {
                @Override
                public void onStationSelected(Station station) {
                }

                @Override
                public void removeFavourite(String tag) {
                }

                @Override
                public void addFavourite(String language) {
                }

                @Override
                public void manageFavourites() {
                }
            });

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_favourites_tab, container, false);
    }


    /**
     * The host context must implement Callbacks. A failed cast is rethrown with a message naming
     * the interface, so a wrong host fails at attach time and not at the first tap.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FavouritesTabFragment.Callbacks");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    /**
     * Runs after onViewCreated, so rootView is already set here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        noFavouritesOverlay = rootView.findViewById(R.id.no_favourites_overlay);

        loadFavourites();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Public so the host can refresh the tab after favourites change. Each call looks the views up
     * again and replaces the adapter and layout manager, so repeated calls rebuild the list from
     * the repository.
     */
    public void loadFavourites() {
        if (rootView != null) {
            recyclerView = rootView.findViewById(R.id.recycler_view);
            progressBar = rootView.findViewById(R.id.progress_bar);

            List<Station> stations = StationRepository.getStationsOrderedByFavorites(getContext());

            if (stations != null && stations.size() > 0) {
                // Hidden here because an earlier call may have gone down the empty branch and
                // shown it.
                noFavouritesOverlay.setVisibility(View.GONE);
                FavouriteStationsAdapter adapter = new FavouriteStationsAdapter(stations, new FavouriteStationsAdapter.FavouriteStationListener() {
                    @Override
                    public void onStationSelected(Station station) {
                        callbacks.onStationSelected(station, BrowseSection.FAVORITES);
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
                    public void manageFavourites() {
                        callbacks.onStationsRequested();
                    }
                });
                // The column count comes from a resource, so it can differ between configurations.
                int spanCount = getResources().getInteger(R.integer.view_stations_columns);

                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);

                // Only installed for more than one column. The first item then spans two columns
                // and every other item spans one. For example, with 3 columns, item 0 takes 2
                // columns. A span of 2 would not fit a one-column grid.
                if (spanCount > 1) {
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (position == 0) {
                                return 2;
                            }

                            return 1;
                        }
                    });
                }

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);

                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                loadAllStations();
            }
        }
    }

    /**
     * Host-side handlers that every station and favourite action in this tab is forwarded to.
     * Station taps carry BrowseSection.FAVORITES.
     */
    public interface Callbacks {
        void onStationSelected(Station station, BrowseSection section);

        void onFavouriteRemoved(String stationId);

        void onStationsRequested();

        void onFavouriteAdded(String stationId);
    }
}
