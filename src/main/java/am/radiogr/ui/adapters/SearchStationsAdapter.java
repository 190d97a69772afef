/*
 * Shows station search results in a RecyclerView backed by a SortedList. The SortedList keeps the
 * rows ordered by the comparator passed in and turns each insert, remove, move or change into the
 * matching notify call on this adapter. filterStations picks matching stations from a full list
 * without touching the adapter. addStations and updateStations then push a result list into the
 * SortedList, and updateStations also drops rows that are no longer present, all inside one batch.
 * Each row shows the logo, name and location and a favourite button. That button toggles the
 * stored favourites through AppPreferences and reports the change to a SearchListener, which also
 * receives taps on the row.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.models.SearchStation;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;
import am.radiogr.widget.sparkbutton.SparkButton;
import am.radiogr.widget.sparkbutton.SparkEventListener;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SearchStationsAdapter extends RecyclerView.Adapter<SearchStationsAdapter.SearchViewHolder> {

    public interface SearchListener {
        void onStationClicked(String id, String name);

        void onFavouriteAdded(String id);
        void onFavouriteRemoved(String id);
    }

    /**
     * SortedList treats rows with equal ids as the same item, using areItemsTheSame below, and
     * orders all rows by compare.
     */
    private final SortedList<SearchStation> sortedStations;
    private final Comparator<SearchStation> comparator;

    private final SearchListener listener;

    public SearchStationsAdapter(Comparator<SearchStation> comparator, SearchListener listener) {

        // The callback reads this.comparator, which is assigned only after the SortedList is
        // built. This works because compare is first called when items are added, and that can
        // only happen after the constructor returns.
        sortedStations = new SortedList<>(SearchStation.class, new SortedList.Callback<SearchStation>() {

            @Override
            public void onMoved(int position, int count) {
                SearchStationsAdapter.this.notifyItemMoved(position, count);
            }

            @Override
            public boolean areContentsTheSame(SearchStation oldSearch, SearchStation newSearch) {
                // Relies on SearchStation.equals: a matched row is re-bound through onChanged only
                // when equals reports a difference.
                return oldSearch.equals(newSearch);
            }

            @Override
            public void onInserted(int position, int count) {
                SearchStationsAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public boolean areItemsTheSame(SearchStation searchStation1, SearchStation searchStation2) {
                return searchStation1.getId().equals(searchStation2.getId());
            }

            @Override
            public int compare(SearchStation o1, SearchStation o2) {
                return SearchStationsAdapter.this.comparator.compare(o1, o2);
            }

            @Override
            public void onRemoved(int position, int count) {
                SearchStationsAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onChanged(int position, int count) {
                SearchStationsAdapter.this.notifyItemRangeChanged(position, count);
            }
        });

        this.comparator = comparator;
        this.listener = listener;
    }

    /**
     * Returns the matches in input order. The query and each station's fields both go through
     * lowercasing and RadioUtils.stripAccents, so the comparison ignores case and whatever that
     * helper strips. A station matches when its name or its "city, region" text starts with the
     * query, or when its name contains the query anywhere; the location is only prefix-matched.
     * For example, the query "ath" matches a station in city "Athens" through the location prefix,
     * and a station named "Radio Athens" through contains.
     */
    public List<SearchStation> filterStations(List<SearchStation> stations, String query) {
        // query must not be null, since toLowerCase is called on it directly.
        final String text = RadioUtils.stripAccents(query.toLowerCase());
        List<SearchStation> filteredModelList = new ArrayList<>();
        int numberOfResults = 0;

        for (SearchStation station : stations) {

            final String stationName = RadioUtils.stripAccents(station.getName().toLowerCase());
            // City and region are joined with ", ", so the location prefix test always starts at
            // the city.
            final String stationLocation = RadioUtils.stripAccents((station.getCity() + ", " + station.getRegion()).toLowerCase());
            if (stationName.startsWith(text) || stationLocation.startsWith(text)) {
                filteredModelList.add(station);
                numberOfResults++;
                // Both branches share this counter and test it only after adding, so the loop
                // stops once 201 stations have been collected.
                if (numberOfResults > 200) break;
            } else
                if (stationName.contains(text)) {
                filteredModelList.add(station);
                numberOfResults++;
                if (numberOfResults > 200) break;
            }
        }
        return filteredModelList;
    }

    @Override
    public void onViewRecycled(SearchViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        holder.bind(sortedStations.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return sortedStations.size();
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_stations_adapter, parent, false);

        return new SearchViewHolder(view);
    }

    /**
     * Adds without removing anything; a station whose id is already in the list counts as the same
     * item rather than a new row.
     */
    public void addStations(List<SearchStation> stations) {
        sortedStations.addAll(stations);
    }

    /**
     * Walks from the end, so removing a row does not shift the indexes still to be visited. A row
     * is kept only when the new list holds an equal object. Batching lets SortedList merge the
     * removals and additions into fewer adapter notifications, which are sent at
     * endBatchedUpdates.
     */
    public void updateStations(List<SearchStation> newSearchResults) {
        sortedStations.beginBatchedUpdates();
        for (int i = sortedStations.size() - 1; i >= 0; i--) {
            final SearchStation search = sortedStations.get(i);
            if (!newSearchResults.contains(search)) {
                sortedStations.remove(search);
            }
        }
        sortedStations.addAll(newSearchResults);
        sortedStations.endBatchedUpdates();
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        ProgressBar progressBar;
        TextView name;
        TextView location;
        SparkButton favouriteButton;

        public SearchViewHolder(View itemView) {
            super(itemView);

            this.logo = itemView.findViewById(R.id.logo);
            this.progressBar = itemView.findViewById(R.id.logo_progress_bar);
            this.name = itemView.findViewById(R.id.station_name);
            this.location = itemView.findViewById(R.id.station_location);

            favouriteButton = itemView.findViewById(R.id.btn_favourite);
        }

        public void bind(final SearchStation station, final SearchListener listener) {

            // Holders are reused, so the spinner, placeholder and button state are reset on every
            // bind. The spinner is hidden by either Picasso callback, and on error the default
            // logo replaces the placeholder.
            progressBar.setVisibility(View.VISIBLE);
            Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                progressBar.getIndeterminateDrawable()
                        .setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            }
            final String logoUrl = RadioUtils.getLogoUrl(station.getId());

            RequestCreator request = Picasso.with(itemView.getContext())
                    .load(logoUrl);

            request.placeholder(R.drawable.image_placeholder);
            request.into(logo, new Callback() {
                @Override
                public void onError() {
                    logo.setImageResource(R.drawable.default_station_logo);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }
            });

            name.setText(station.getName());
            // Location text is "city, region, country", with the country name looked up through
            // RadioUtils.getCountryName for the station's country value.
            final String stationLocation = station.getCity() + ", " + station.getRegion() + ", " +
                    RadioUtils.getCountryName(itemView.getContext(), station.getCountry());
            location.setText(stationLocation);

            // Favourite state is read from storage on every bind, and a null list counts as "not a
            // favourite", so a reused button never keeps the previous station's state.
            List<String> favourites = AppPreferences.getUserFavouriteStations(itemView.getContext());
            if (favourites != null) {
                if (favourites.contains(station.getId())) {
                    favouriteButton.setChecked(true);
                } else {
                    favouriteButton.setChecked(false);
                }
            } else {
                favouriteButton.setChecked(false);
            }
            // A new listener is attached per bind and captures the current station, so a toggle
            // always applies to the row's present station.
            favouriteButton.setEventListener(new SparkEventListener() {
                @Override
                public void onEventEnd() {
                }

                @Override
                public void onEvent(SparkButton button, boolean buttonState) {
                    // Storage is toggled first. The button is then set to the opposite of its
                    // current isChecked value and the matching callback fires: unchecked becomes
                    // checked and reports onFavouriteAdded, and checked becomes unchecked and
                    // reports onFavouriteRemoved. The buttonState argument is not read.
                    AppPreferences.toggleFavouriteStation(itemView.getContext(), station.getId());
                    if (!button.isChecked()) {
                        button.setChecked(true);
                        listener.onFavouriteAdded(station.getId());
                    } else {
                        button.setChecked(false);
                        listener.onFavouriteRemoved(station.getId());
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap passes only the id and name, not the whole SearchStation.
                    listener.onStationClicked(station.getId(), station.getName());
                }
            });
        }
    }
}
