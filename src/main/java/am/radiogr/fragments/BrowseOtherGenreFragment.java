/*
 * Lists in a bottom sheet the stations from StationRepository.getStationsInCountry that carry at
 * least one genre name missing from the known genre list, grouped under one sticky header per such
 * name. OtherGenresLoadTask loads the known genres when it is constructed, then fetches the
 * stations on a worker thread and keeps those with an unknown genre. Back on the main thread it
 * counts stations per unknown name and orders the names with Sorter.sortKeysByValue. It then
 * flattens the stations into one list, and the section start positions feed a SectionedAdapter
 * wrapped around a BrowseGenreAdapter. Taps and favourite changes go to the host through
 * Callbacks.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.core.BrowseSection;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.models.Genre;
import am.radiogr.ui.adapters.BrowseGenreAdapter;
import am.radiogr.ui.adapters.SectionedAdapter;
import am.radiogr.ui.decorations.StickyHeaderDecoration;
import am.radiogr.util.RadioUtils;
import am.radiogr.util.Sorter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowseOtherGenreFragment extends BottomSheetDialogFragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View rootView;

    /**
     * An instance field here, set in onAttach. The adapter listener reads it when an event fires.
     */
    private Callbacks callbacks;

    /**
     * Unlike the static adapters of the other browse sheets, these belong to one instance. A newly
     * created instance starts with them null and so always reloads.
     */
    public BrowseGenreAdapter stationAdapter;

    public SectionedAdapter sectionAdapter;

    public static BrowseOtherGenreFragment newInstance(String name) {
        BrowseOtherGenreFragment fragment = new BrowseOtherGenreFragment();
        Bundle args = new Bundle();
        args.putString("GENRE", name);
        fragment.setArguments(args);
        return fragment;
    }

    // Releases the adapter together with the view
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // recyclerView is null if onActivityCreated never ran. A null adapter detaches
        // sectionAdapter from this view.
        if (recyclerView != null)
            recyclerView.setAdapter(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse_other_genre, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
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
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);


        // The restore branch runs only when this same instance gets a new view with saved state
        // while sectionAdapter is still set.
        if (savedInstanceState == null || sectionAdapter == null) {
            new OtherGenresLoadTask().execute();
        } else {
            //Restore recyclerView with stations
            if (sectionAdapter != null) {
                RecyclerView.LayoutManager layoutManager;
                layoutManager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(sectionAdapter);
                // The new RecyclerView has no decorations yet, so the sticky header decoration is
                // added again for it.
                recyclerView.addItemDecoration(new StickyHeaderDecoration(sectionAdapter));
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null && getArguments().containsKey("GENRE"))
            getArguments().getString("GENRE");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    public interface Callbacks {

        void onStationSelected(Station station, BrowseSection section, String categoryName);

        void onFavouriteRemoved(String stationId);

        void onFavouriteAdded(String stationId);

        void onHomepageRequested(String homepageUrl);
    }

    private class OtherGenresLoadTask extends AsyncTask<Void, Void, List<Station>> {

        /**
         * Read once per task. Names are compared with exact, case-sensitive equals.
         */
        private final List<Genre> genres;

        public OtherGenresLoadTask() {
            // Runs in the task's constructor, so it executes on the thread that creates the task,
            // here the main thread in onActivityCreated.
            genres = RadioUtils.loadGenres(BrowseOtherGenreFragment.this.getActivity(), false);
        }

        private boolean isKnownGenre(String genreName) {
            if (genres != null) {
                for (Genre g : genres) {
                    if (g.getName().equals(genreName)) return true;
                }
            }
            return false;
        }

        /**
         * True as soon as one of the station's genres matches no known name. With a null genre
         * list it is false for every station, so the task returns an empty list and no section is
         * shown.
         */
        private boolean hasUnknownGenre(Station s) {
            if (genres != null) {
                for (int i = 0; i < s.getGenres().size(); ++i) {
                    String gString = s.getGenres().get(i);
                    boolean matchFound = false;
                    for (Genre value : genres) {
                        if (value.getName().equals(gString))
                            matchFound = true;
                    }
                    if (!matchFound)
                        return true;
                }
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Station> doInBackground(Void... params) {
            List<Station> stationsWithUnknown = new ArrayList<>();
            // A null result leaves the returned list empty, which onPostExecute treats like a
            // search with no matches.
            List<Station> stations = StationRepository.getStationsInCountry(BrowseOtherGenreFragment.this.getActivity());
            if (stations != null) {
                for (Station s : stations) {
                    if (hasUnknownGenre(s))
                        stationsWithUnknown.add(s);
                }
            }
            return stationsWithUnknown;
        }

        @Override
        protected void onPostExecute(List<Station> stations) {
            // Returns before touching any view when the fragment is no longer added.
            if (!isAdded()) return;

            if (stations != null) {
                RecyclerView.LayoutManager layoutManager;
                layoutManager = new LinearLayoutManager(getActivity());

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);

                List<SectionedAdapter.Section> sections = new ArrayList<>();
                Set<String> sortedGenreNames;

                Map<String, Integer> allUnknown = new HashMap<String, Integer>();
                for (Station s : stations) {
                    for (String g : s.getGenres()) {
                        // "Other" never gets a section, even when it is not a known genre. A
                        // station whose only unknown genre is "Other" passes the worker filter but
                        // lands in no section and is not listed.
                        if (!g.equals("Other") && !isKnownGenre(g)) {
                            if (!allUnknown.containsKey(g))
                                allUnknown.put(g, 1);
                            else
                                allUnknown.put(g, allUnknown.get(g) + 1);
                        }
                    }
                }
                // Only the order of the returned keys is used. The counts themselves are not
                // shown.
                sortedGenreNames = Sorter.sortKeysByValue(allUnknown);

                List<Station> stationObjects = new ArrayList<>();
                int sct = 0;

                // Each section starts at sct, the number of entries added so far. A station is
                // added once for every genre entry equal to g, so it can appear under several
                // headers, and sct equals stationObjects.size() at the top of each pass. Example:
                // with A [Xx], B [Xx, Yy] and C [Xx], and sorted names Xx then Yy, the sections
                // are (0, Xx) and (3, Yy) and the list is A, B, C, B.
                for (String g : sortedGenreNames) {
                    sections.add(new SectionedAdapter.Section(sct, g));
                    int gCount = 0;
                    for (Station s : stations) {
                        for (int x = 0; x < s.getGenres().size(); ++x) {
                            if (s.getGenres().get(x).equals(g)) {
                                gCount++;
                                stationObjects.add(s);
                            }
                        }
                    }
                    sct += gCount;
                }

                stationAdapter = new BrowseGenreAdapter(stationObjects, new BrowseGenreAdapter.BrowseGenreListener() {
                    @Override
                    public void onStationSelected(Station station) {
                        // Reports the station's first genre, not the header it was tapped under.
                        // Every listed station matched a section, so its genre list is not empty.
                        callbacks.onStationSelected(station, BrowseSection.GENRE, station.getGenres().get(0));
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

                // Sized to the list, so toArray fills this array in place instead of allocating a
                // new one.
                SectionedAdapter.Section[] dummy = new SectionedAdapter.Section[sections.size()];
                sectionAdapter = new SectionedAdapter(getActivity(), R.layout.browse_other_genres_section_header, R.id.section_header, stationAdapter);
                sectionAdapter.setSections(sections.toArray(dummy));
                recyclerView.setAdapter(sectionAdapter);
                recyclerView.addItemDecoration(new StickyHeaderDecoration(sectionAdapter));
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

        }
    }
}
