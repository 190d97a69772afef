/*
 * Shows the favourite stations below a single header row that carries a manage button.
 * getItemViewType gives position 0 type 0 and every other position type 1, and onCreateViewHolder
 * inflates the header or station layout to match. onBindViewHolder binds by holder class and
 * shifts station positions down by one through getStation. Station rows load their logo with
 * Picasso and open a popup through FavouriteStationMenuClickListener, while the header button
 * calls FavouriteStationListener.manageFavourites. The constructor's list is read directly for
 * every bind and count.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.db.models.Station;
import am.radiogr.util.RadioUtils;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class FavouriteStationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Station> stations;
    private final FavouriteStationListener listener;

    public FavouriteStationsAdapter(List<Station> stations, FavouriteStationListener cbListener) {
        this.stations = stations;
        this.listener = cbListener;
    }

    // Position 0 holds the header, so stations are shifted by one.
    private Station getStation(int position) {
        // For example, position 3 reads stations.get(2). Position 0 would ask for index -1, so
        // only station rows may call this.
        return stations.get(position - 1);
    }

    @Override
    public int getItemCount() {
        // One more than the station count because of the header, so an empty list still shows the
        // header alone.
        return stations.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch goes by holder class rather than position, so it relies on getItemViewType and
        // onCreateViewHolder both pairing type 0 with the header holder.
        if (holder instanceof FavouritesHeaderViewHolder) {
            ((FavouritesHeaderViewHolder) holder).bind(listener);
        } else if (holder instanceof FavouriteStationViewHolder) {
            ((FavouriteStationViewHolder) holder).bind(getStation(position), listener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 0 is the header and 1 is a station, as getItemViewType() returns. Any other
        // value throws.
        if(viewType == 0) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_stations_header, parent, false);
            return new FavouritesHeaderViewHolder(headerView);
        } else if (viewType == 1) {
            View stationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_stations_adapter, parent, false);
            return new FavouriteStationViewHolder(stationView);
        }
        throw new RuntimeException("No matching type for " + viewType);
    }

    /**
     * Only position 0 gets type 0. These values must match the ones onCreateViewHolder() checks.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Host callbacks. onStationSelected comes from a row tap and manageFavourites from the header
     * button. addFavourite and removeFavourite come from FavouriteStationMenuItemClickListener
     * with the station id.
     */
    public interface FavouriteStationListener {
        void onStationSelected(Station station);
        void removeFavourite(String station_id);
        void manageFavourites();
        void addFavourite(String station_id);
    }

    public static class FavouriteStationViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        public ProgressBar progressBar;
        public TextView name;
        public TextView genres;
        public TextView location;
        public ImageButton menuButton;

        public FavouriteStationViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.logo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.logo_progress_bar);
            name = (TextView) itemView.findViewById(R.id.name);
            genres = (TextView) itemView.findViewById(R.id.genres);
            location = (TextView) itemView.findViewById(R.id.location);
            menuButton = (ImageButton) itemView.findViewById(R.id.btn_menu);
        }

        public void bind(final Station station, final FavouriteStationsAdapter.FavouriteStationListener listener) {

            // The tint is applied only when the bar has an indeterminate drawable.
            if (progressBar.getIndeterminateDrawable() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);

            // Shown while the logo loads; both Picasso callbacks hide it again.
            progressBar.setVisibility(View.VISIBLE);
            String logoUrl = RadioUtils.getLogoUrl(station.getId());
            RequestCreator requestCreator = Picasso
                    .with(itemView.getContext())
                    .load(logoUrl);
            requestCreator.placeholder(R.drawable.image_placeholder);
            requestCreator.into(logo, new Callback() {
                @Override
                public void onError() {
                    // A failed load swaps the placeholder for the default station logo.
                    logo.setImageResource(R.drawable.default_station_logo);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            name.setText(station.getName());
            // The genre line is built by RadioUtils.joinGenreNames from the station's genre list.
            genres.setText(RadioUtils.joinGenreNames(itemView.getContext(), station.getGenres()));
            // City, region and the localised country name are joined with commas, e.g. "A", "B"
            // and country name "C" give "A, B, C".
            String locationText = String.format("%s, %s, %s", station.getCity(), station.getRegion(), RadioUtils.getCountryName(itemView.getContext(), station.getCountryCode()));
            location.setText(locationText);

            // A fresh menu listener on each bind keeps a recycled row's popup tied to the station
            // it now shows.
            menuButton.setOnClickListener(new FavouriteStationMenuClickListener(this, station, listener));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStationSelected(station);
                }
            });
        }
    }

    public static class FavouritesHeaderViewHolder extends RecyclerView.ViewHolder {

        public Button manageButton;

        public FavouritesHeaderViewHolder(View itemView) {
            super(itemView);

            manageButton = (Button) itemView.findViewById(R.id.btn_manage);
        }

        public void bind(final FavouriteStationsAdapter.FavouriteStationListener listener) {
            // Set again on each bind. It takes no position or station, since the header always
            // leads to manageFavourites.
            manageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.manageFavourites();
                }
            });
        }
    }

}
