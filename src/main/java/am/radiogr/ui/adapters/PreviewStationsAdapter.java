/*
 * Shows stations with a network logo, name and genres, and sends taps and menu actions to one
 * OnPreviewStationListener. Tapping a row reports the station. Tapping its menu button opens a
 * popup through StationMenuClickListener, whose items add or remove a favourite or open the
 * homepage. The listener interface holds both the row callback and the favourite callbacks that
 * the menu classes call.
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

public class PreviewStationsAdapter extends RecyclerView.Adapter<PreviewStationsAdapter.PreviewStationViewHolder> {
    private List<Station> stations;
    private final OnPreviewStationListener listener;

    public PreviewStationsAdapter(List<Station> stations, OnPreviewStationListener listener) {
        this.stations = stations;
        this.listener = listener;
    }

    @Override
    public void onViewRecycled(PreviewStationViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(PreviewStationViewHolder holder, int position) {
        holder.bind(stations.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    @Override
    public PreviewStationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PreviewStationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_stations_adapter, parent, false));
    }

    /**
     * StationMenuItemListener calls onAddFavourite or onRemoveFavourite after it toggles the
     * stored favourites. onStationClick comes from a tap on the row.
     */
    public interface OnPreviewStationListener {
        void onAddFavourite(String uuid);
        void onRemoveFavourite(String uuid);
        void onStationClick(Station station);
    }

    public static class PreviewStationViewHolder extends RecyclerView.ViewHolder {
        public ImageView logo;
        public ProgressBar progressBar;
        public TextView nameView;
        public TextView genresView;
        public ImageButton menuButton;

        public PreviewStationViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.logo_progress_bar);
            nameView = itemView.findViewById(R.id.name);
            genresView = itemView.findViewById(R.id.genres);
            menuButton = itemView.findViewById(R.id.btn_menu);
        }

        public void bind(final Station station, final OnPreviewStationListener listener) {
            // The spinner is shown on every bind and hidden only by the Picasso callbacks, so a
            // recycled row shows it again until its own load ends.
            progressBar.setVisibility(View.VISIBLE);

            // Tints the spinner white. The null check skips this when the bar has no indeterminate
            // drawable.
            if (progressBar.getIndeterminateDrawable() != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            }

            String logoUrl = RadioUtils.getLogoUrl(station.getUuid());

            RequestCreator r = Picasso.with(itemView.getContext()).load(logoUrl);
            // The placeholder stays visible while the logo built from the station UUID is loading.
            r.placeholder(R.drawable.image_placeholder);
            // onError() swaps in default_station_logo and hides the spinner. onSuccess() only hides
            // the spinner.
            r.into(logo, new Callback() {
                                     @Override
                                     public void onError() {
                                         PreviewStationViewHolder.this.logo.setImageResource(R.drawable.default_station_logo);
                                         PreviewStationViewHolder.this.progressBar.setVisibility(View.GONE);
                                     }

                                     @Override
                                     public void onSuccess() {
                                         PreviewStationViewHolder.this.progressBar.setVisibility(View.GONE);
                                     }
                                 });

            // The name and genres are set right away, while the logo arrives later through the
            // callback.
            nameView.setText(station.getName());
            genresView.setText(RadioUtils.joinGenreNames(itemView.getContext(), station.getGenres()));

            // menu click
            menuButton.setOnClickListener(new StationMenuClickListener(PreviewStationViewHolder.this, station, listener));

            // A row tap reports the whole Station. The menu button, set just above with a
            // StationMenuClickListener built from this holder, the station and the listener,
            // handles the favourite and homepage actions.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStationClick(station);
                }
            });
        }
    }
}
