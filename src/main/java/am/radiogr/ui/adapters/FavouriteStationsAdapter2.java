/*
 * Lists favourite stations as draggable cards with a network logo, genres and location, and keeps
 * the stored favourites order in step with the list. The adapter keeps the caller's list and
 * changes it in place. Drag moves only reorder memory. Drag end, dismiss and setStations each call
 * saveFavourites, which stores the station UUIDs in list order through AppPreferences. A long
 * press starts a drag through the NavigableActivityListener, and the holder tints the card while
 * it is picked up. Binding starts a Picasso logo load and shows a spinner that the load callbacks
 * hide.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;
import am.radiogr.widget.touch.ItemTouchHelperAdapter;
import am.radiogr.widget.touch.ItemTouchHelperViewHolder;
import am.radiogr.widget.touch.NavigableActivityListener;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavouriteStationsAdapter2 extends RecyclerView.Adapter<FavouriteStationsAdapter2.FavouriteStationViewHolder> implements ItemTouchHelperAdapter  {
    private List<Station> stations;
    private Context context;
    private final NavigableActivityListener selectionListener;

    public FavouriteStationsAdapter2(Context ctx, List<Station> stations, NavigableActivityListener selectionListener) {
        this.context = ctx;
        this.stations = stations;
        this.selectionListener = selectionListener;
    }

    /**
     * Rebuilds the UUID list from scratch in display order, so stations [X, Y] store the UUID of X
     * and then the UUID of Y. When the held list is null, nothing is stored.
     */
    private void saveFavourites() {
        if (stations != null) {
            List<String> user_favourites = new ArrayList<>();
            for (Station s : stations) {
                user_favourites.add(s.getUuid());
            }
            AppPreferences.setUserFavouriteStations(context, user_favourites);
        }
    }

    @Override
    public void onViewRecycled(FavouriteStationViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Saving here writes the order once, after all the moves of a drag.
     */
    @Override
    public void onDragFinished() {
        saveFavourites();
    }

    @Override
    public void onBindViewHolder(final FavouriteStationViewHolder holder, int position) {
        holder.bind(stations.get(position));
        // The long press hands this holder to the selection listener to begin a drag. Returning
        // false leaves the event unconsumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                selectionListener.startDrag(holder);
                return false;
            }
        });
    }
    
    /**
     * Refills the list object given to the constructor instead of replacing the reference, so
     * anyone sharing that list sees the new content. The argument must be a different list object
     * from the held one, because clearing runs before copying. The new contents are saved as
     * favourites right away.
     */
    public void setStations (List<Station> stations) {
        this.stations.clear();
        this.stations.addAll(stations);
        notifyDataSetChanged();
        saveFavourites();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries, which equals a one-step move for adjacent positions. For example,
        // [A, B, C] moved from 1 to 2 gives [A, C, B]. The order is saved later, in
        // onDragFinished.
        Collections.swap(stations, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    /**
     * A swiped-away favourite is removed from the list and the shorter list is saved at once.
     */
    @Override
    public void onItemDismiss(int position) {
        // remove item from dataset
        stations.remove(position);
        notifyItemRemoved(position);
        saveFavourites();
    }

    @Override
    public FavouriteStationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FavouriteStationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_favourite_stations_adapter, parent, false));
    }

    public static class FavouriteStationViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private Drawable foregroundDrawable;
        public CardView card;
        public ImageView logo;
        public ProgressBar progressBar;
        public TextView nameView;
        public TextView locationView;
        public TextView genresView;

        public FavouriteStationViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            logo = itemView.findViewById(R.id.logo);
            progressBar = (ProgressBar) itemView.findViewById(R.id.logo_progress_bar);
            nameView = itemView.findViewById(R.id.name);
            genresView = itemView.findViewById(R.id.genres);
            locationView = itemView.findViewById(R.id.location);
            // The tint drawable is loaded once per holder and set as the card foreground while the
            // item is selected.
            foregroundDrawable = itemView.getResources().getDrawable(R.drawable.foreground_tint);
        }

        @Override
        public void onItemSelected() {
            card.setForeground(foregroundDrawable);
        }

        @Override
        public void onItemClear() {
            card.setForeground(null);
        }

        public void bind(final Station station) {
            // The spinner is shown on every bind and hidden only by the Picasso callbacks below,
            // so a recycled row shows it again until its own load finishes.
            progressBar.setVisibility(View.VISIBLE);

            // Tints the spinner white. The null check skips the tint when the bar has no
            // indeterminate drawable.
            if (progressBar.getIndeterminateDrawable() != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(
                        ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            }

            // The logo address is built by RadioUtils from the station UUID.
            String logoUrl = RadioUtils.getLogoUrl(station.getUuid());

            RequestCreator r = Picasso.with(itemView.getContext()).load(logoUrl);
            // The placeholder image stays in the logo view until the load succeeds or fails.
            r.placeholder(R.drawable.image_placeholder);
            // onError() replaces the logo with default_station_logo and hides the spinner.
            // onSuccess() only hides the spinner.
            r.into(logo, new Callback() {
                                     @Override
                                     public void onError() {
                                         FavouriteStationsAdapter2.FavouriteStationViewHolder.this.logo.setImageResource(R.drawable.default_station_logo);
                                         FavouriteStationsAdapter2.FavouriteStationViewHolder.this.progressBar.setVisibility(View.GONE);
                                     }

                                     @Override
                                     public void onSuccess() {
                                         FavouriteStationsAdapter2.FavouriteStationViewHolder.this.progressBar.setVisibility(View.GONE);
                                     }
                                 });

            nameView.setText(station.getName());
            genresView.setText(RadioUtils.joinGenreNames(itemView.getContext(), station.getGenres()));

            // Joins the city, the region and the country name that RadioUtils looks up for the
            // station's country. For example, Athens, Attica and a lookup result of Greece give
            // "Athens, Attica, Greece". A null city or region is printed as the text null.
            String locationString = station.getCity() + ", " + station.getRegion() + ", " + RadioUtils.getCountryName(itemView.getContext(), station.getCountry());
            locationView.setText(locationString);
        }
    }
}
