/*
 * Shows the recently played stations as a RecyclerView list and turns row taps and popup-menu
 * choices into calls on a Listener. onCreateViewHolder inflates each row. onBindViewHolder hands
 * the station at that position, plus the shared listener, to the holder's bind, which loads the
 * logo with Picasso, fills the text and attaches click handlers. The popup menu reads and toggles
 * the favourites and recently played lists stored through AppPreferences, then reports the change.
 * The adapter never changes or notifies on its own list, and it holds the caller's list reference
 * rather than a copy, so the caller must keep that list and getItemCount in step.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.customtabs.CustomTabsFallback;
import am.radiogr.customtabs.CustomTabsHelper;
import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class RecentStationsAdapter extends RecyclerView.Adapter<RecentStationsAdapter.StationViewHolder> {

    /**
     * Callbacks raised from the rows. A row tap passes the whole Station, the hide action passes
     * nothing because the station has already been removed from storage, and the favourite
     * callbacks pass only the station id.
     */
    public interface Listener {
        void onStationClicked(Station station);
        void onStationHidden();

        void onFavouriteAdded(String id);
        void onFavouriteRemoved(String id);
    }

    private final Listener listener;
    private List<Station> stations;

    public RecentStationsAdapter(List<Station> stations, Listener listener) {
        this.stations = stations;
        this.listener = listener;
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recently_played_stations_adapter, parent, false);

        return new StationViewHolder(view);
    }

    public static class StationViewHolder extends RecyclerView.ViewHolder {

        public ImageView logo;
        public ProgressBar progressBar;
        public TextView name;
        public TextView genres;
        public ImageButton menuButton;

        public StationViewHolder(View itemView) {
            super(itemView);

            this.logo = itemView.findViewById(R.id.logo);
            this.progressBar = itemView.findViewById(R.id.logo_progress_bar);
            this.name = itemView.findViewById(R.id.name);
            this.genres = itemView.findViewById(R.id.genres);
            this.menuButton = itemView.findViewById(R.id.btn_menu);
        }

        /**
         * Runs again each time a holder is reused for another station, so every piece of view
         * state it touches (spinner visibility, placeholder, text, listeners) is set here rather
         * than in the constructor.
         */
        public void bind(final Station station, final Listener listener) {

            // The spinner is shown before the load starts and hidden by either Picasso callback,
            // so it covers exactly the time the logo is loading.
            progressBar.setVisibility(View.VISIBLE);
            Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            // The progress bar may have no indeterminate drawable, so the white tint is applied
            // only when one exists.
            if (indeterminateDrawable != null) {
                progressBar.getIndeterminateDrawable()
                        .setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            }
            // The logo address is derived from the station id alone.
            final String logoUrl = RadioUtils.getLogoUrl(station.getId());

            RequestCreator request = Picasso.with(itemView.getContext())
                    .load(logoUrl);

            // The placeholder stays in the ImageView until Picasso reports success or error.
            request.placeholder(R.drawable.image_placeholder);
            // Both callback bodies hide the progress bar; onError() also swaps in the default station
            // logo.
            request.into(logo, new Callback() {
                @Override
                public void onError() {
                    // On failure the default logo replaces the placeholder, so a failed row never
                    // keeps showing the placeholder.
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

            // A new listener is created on every bind and captures this station, so a reused
            // holder's menu always acts on the station it currently shows.
            menuButton.setOnClickListener(new StationMenuClickListener(this, station, listener));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStationClicked(station);
                }
            });
        }

        /**
         * Keeps the holder, station and listener from the bind that created it; the menu item
         * listener reaches all three through this object.
         */
        class StationMenuClickListener implements View.OnClickListener {

            final StationViewHolder holder;
            final Station station;
            final Listener listener;

            StationMenuClickListener(StationViewHolder holder, Station station, Listener listener) {
                this.holder = holder;
                this.station = station;
                this.listener = listener;
            }

            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu = new PopupMenu(holder.itemView.getContext(), v);
                popupMenu.inflate(R.menu.recently_played_station_menu);

                // Favourites are read each time the menu opens, so the item reflects storage at
                // that moment; when the stored list is null the item keeps its state from the menu
                // resource.
                List<String> favourites = AppPreferences.getUserFavouriteStations(holder.itemView.getContext());
                if (favourites != null) {
                    MenuItem menuAction = popupMenu.getMenu().findItem(R.id.action_favourite);
                    // The checked flag records whether the station was a favourite before the tap,
                    // and onMenuItemClick reads it to choose between add and remove. For example,
                    // a station already in favourites gets the remove title and is checked, so a
                    // tap reports onFavouriteRemoved.
                    if (favourites.contains(station.getId())) {
                        menuAction.setTitle(holder.itemView.getResources().getString(R.string.action_remove_from_favorites));
                        menuAction.setChecked(true);
                    } else {
                        menuAction.setChecked(false);
                    }
                }

                popupMenu.setOnMenuItemClickListener(new StationMenuItemListener(this));
                popupMenu.show();
            }

            class StationMenuItemListener implements PopupMenu.OnMenuItemClickListener {

                private final StationMenuClickListener clickListener;

                StationMenuItemListener(StationMenuClickListener clickListener) {
                    this.clickListener = clickListener;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_favourite:
                            // Storage is toggled first, but item.isChecked() still holds the state
                            // set when the menu opened, so it reports the direction of this
                            // toggle.
                            AppPreferences.toggleFavouriteStation(clickListener.holder.itemView.getContext(), clickListener.station.getId());
                            if (!item.isChecked()) {
                                clickListener.listener.onFavouriteAdded(clickListener.station.getId());
                            } else {
                                clickListener.listener.onFavouriteRemoved(clickListener.station.getId());
                            }
                            return true;

                        case R.id.action_hide:
                            // Only the stored recently played list changes; this adapter's list is
                            // untouched, so updating the rows is left to whoever receives
                            // onStationHidden.
                            AppPreferences.removeRecentlyPlayedStation(clickListener.holder.itemView.getContext(), station.getId());
                            clickListener.listener.onStationHidden();
                            return true;

                        case R.id.action_visit_homepage:
                            final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            builder.setShowTitle(true)
                                    .enableUrlBarHiding()
                                    .setToolbarColor(ContextCompat.getColor(clickListener.holder.itemView.getContext(), R.color.theme_primary));

                            final CustomTabsIntent customTabsIntent = builder.build();
                            // The item view's context must be an Activity, or this cast throws
                            // ClassCastException. The homepage string is parsed into a Uri as is.
                            CustomTabsHelper.openCustomTab((Activity) clickListener.holder.itemView.getContext(), customTabsIntent, Uri.parse(clickListener.station.getHomepage()), new CustomTabsFallback());
                            return true;
                    }
                    // Returning false for any other item tells the popup menu that the click was
                    // not handled here.
                    return false;
                }
            }
        }
    }

    @Override
    public void onViewRecycled(StationViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(StationViewHolder holder, int position) {
        holder.bind(stations.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }
}
