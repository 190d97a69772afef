/*
 * Shows featured stations in a RecyclerView, one row per station with logo, name, genres and
 * country, and positions map straight to list indexes. bind starts a Picasso load of the logo
 * under a progress bar and fills the texts. It then attaches a row tap that calls
 * FeaturedStationListener.onStationSelected and a menu button handled by
 * FeaturedStationMenuClickListener. That menu's item handler reports favourite changes back to the
 * same listener.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.db.models.Station;
import am.radiogr.util.RadioUtils;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FeaturedStationsAdapter extends RecyclerView.Adapter<FeaturedStationsAdapter.FeaturedStationViewHolder> {

    private List<Station> stations;
    private final FeaturedStationListener listener;

    public FeaturedStationsAdapter(List<Station> stations, FeaturedStationListener cbListener) {
        this.stations = stations;
        this.listener = cbListener;
    }

    public static class FeaturedStationViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        public ProgressBar progressBar;
        public TextView name;
        public TextView genres;
        public TextView country;
        public ImageButton menuButton;

        public FeaturedStationViewHolder(View itemView) {
            super(itemView);

            logo = (ImageView) itemView.findViewById(R.id.logo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.logo_progress_bar);
            name = (TextView) itemView.findViewById(R.id.name);
            genres = (TextView) itemView.findViewById(R.id.genres);
            country = (TextView) itemView.findViewById(R.id.country);
            menuButton = (ImageButton) itemView.findViewById(R.id.btn_menu);
        }

        public void bind(final Station station, final FeaturedStationListener listener) {
            // The bar is shown and tinted before the load starts; both Picasso callbacks hide it.
            progressBar.setVisibility(View.VISIBLE);
            if (progressBar.getIndeterminateDrawable() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);

            String logoUrl = RadioUtils.getLogoUrl(station.getId());
            RequestCreator requestCreator = Picasso
                    .with(itemView.getContext())
                    .load(logoUrl);
            // Picasso shows the placeholder while the logo loads and calls back once the load
            // succeeds or fails.
            requestCreator.placeholder(R.drawable.image_placeholder);
            requestCreator.into(logo, new Callback() {
                @Override
                public void onError() {
                    // On failure the default logo replaces the placeholder and the bar is hidden.
                    logo.setImageResource(R.drawable.default_station_logo);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }
            });
            name.setText(station.getName());
            genres.setText(RadioUtils.joinGenreNames(itemView.getContext(), station.getGenres()));
            // Only the country name is shown, taken from the station's country code by
            // RadioUtils.getCountryName.
            country.setText(RadioUtils.getCountryName(itemView.getContext(), station.getCountryCode()));


            // A new menu listener on each bind ties a recycled row's popup to the station it now
            // shows.
            menuButton.setOnClickListener(new FeaturedStationMenuClickListener(this, station, listener));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStationSelected(station);
                }
            });
        }
    }

    @Override
    public void onViewRecycled(FeaturedStationsAdapter.FeaturedStationViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(final FeaturedStationViewHolder holder, final int position) {
        // The position is used directly as the list index.
        holder.bind(stations.get(position), listener);
    }

    @Override
    public int getItemCount() { return stations.size(); }

    @Override
    public FeaturedStationsAdapter.FeaturedStationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_stations_adapter, parent, false);
        return new FeaturedStationsAdapter.FeaturedStationViewHolder(view);
    }

    /**
     * addFavourite and removeFavourite are called from FeaturedStationMenuItemClickListener with
     * the station id. There is no homepage callback, since that menu item opens a Custom Tab
     * itself.
     */
    public interface FeaturedStationListener {
        void onStationSelected(Station station);
        void removeFavourite(String station_id);
        void addFavourite(String station_id);
    }
}
