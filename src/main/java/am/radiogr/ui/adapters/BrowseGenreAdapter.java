/*
 * Shows a genre's stations in a RecyclerView. onCreateViewHolder inflates one row layout, and
 * onBindViewHolder passes the station at that position to BrowseGenreViewHolder.bind, which fills
 * the logo, name and location and attaches click handlers. A tap on the row goes straight to
 * BrowseGenreListener.onStationSelected. The menu button opens a popup through
 * BrowseGenreMenuClickListener, whose item handler calls back into the same listener for
 * favourites and the homepage. The adapter reads the list it was given directly, so size and order
 * are whatever that list holds at bind time.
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

public class BrowseGenreAdapter extends RecyclerView.Adapter<BrowseGenreAdapter.BrowseGenreViewHolder> {

    /**
     * Read by index in onBindViewHolder and by size in getItemCount, so both always see the same
     * list the caller passed in.
     */
    private List<Station> stations;
    private final BrowseGenreListener listener;

    public BrowseGenreAdapter(List<Station> stations, BrowseGenreListener cbListener) {
        this.stations = stations;
        this.listener = cbListener;
    }

    public static class BrowseGenreViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        public ProgressBar progressBar;
        public TextView name;
        public TextView location;
        public ImageButton menuButton;

        public BrowseGenreViewHolder(View itemView) {
            super(itemView);

            // The child views are looked up once per holder and reused on every rebind of it.
            logo = (ImageView) itemView.findViewById(R.id.logo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.logo_progress_bar);
            name = (TextView) itemView.findViewById(R.id.name);
            location = (TextView) itemView.findViewById(R.id.location);
            menuButton = (ImageButton) itemView.findViewById(R.id.btn_menu);
        }

        public void bind(final Station station, final BrowseGenreListener listener) {
            // The white tint is applied only when the bar has an indeterminate drawable to tint.
            if (progressBar.getIndeterminateDrawable() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);

            // The bar is shown before the load starts, and both Picasso callbacks hide it, so it
            // stays visible only while the logo is loading.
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
            // Joins city and region with a comma and a space, e.g. city "A" and region "B" give
            // "A, B".
            String locationText = String.format("%s, %s", station.getCity(), station.getRegion());
            location.setText(locationText);


            // A new listener is set on every bind, so a recycled row's menu acts on the station it
            // now shows, not the one it showed before.
            menuButton.setOnClickListener(new BrowseGenreMenuClickListener(this, station, listener));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStationSelected(station);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final BrowseGenreViewHolder holder, final int position) {
        holder.bind(stations.get(position), listener);
    }

    @Override
    public int getItemCount() { return stations.size(); }

    @Override
    public BrowseGenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.browse_genre_adapter, parent, false);
        return new BrowseGenreViewHolder(view);
    }

    /**
     * Host callbacks. onStationSelected comes from a row tap; the other three are called from
     * BrowseGenreMenuItemClickListener with the station's id or homepage string.
     */
    public interface BrowseGenreListener {
        void onStationSelected(Station station);
        void removeFavourite(String station_id);
        void addFavourite(String station_id);
        void openHomepage(String homepage);
    }
}
