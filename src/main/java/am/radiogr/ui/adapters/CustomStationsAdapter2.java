/*
 * Shows the user's own stations as draggable cards and keeps the stored copy in step with the
 * list. The adapter keeps the caller's list and changes it in place. Adding, updating, dismissing,
 * resetting the order and ending a drag each tell RecyclerView what changed and then call
 * saveStations. saveStations writes the list to preferences as JSON and replaces the repository's
 * custom stations. A long press asks the NavigableActivityListener to start a drag; moves only
 * reorder the list in memory, and the new order is written once the drag ends.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.dao.StationRepository;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.models.CustomStation;
import am.radiogr.util.RadioUtils;
import am.radiogr.util.Sorter;
import am.radiogr.widget.touch.ItemTouchHelperAdapter;
import am.radiogr.widget.touch.ItemTouchHelperViewHolder;
import am.radiogr.widget.touch.NavigableActivityListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.simple.JSONObject;

import java.util.Collections;
import java.util.List;

public class CustomStationsAdapter2 extends RecyclerView.Adapter<CustomStationsAdapter2.CustomStationViewHolder> implements ItemTouchHelperAdapter {
    private List<CustomStation> stations;
    private Context context;
    private final OnCustomStationClickListener listener;
    private final NavigableActivityListener selectionListener;

    public CustomStationsAdapter2(Context ctx, List<CustomStation> stations, OnCustomStationClickListener listener, NavigableActivityListener selectionListener) {
        this.context = ctx;
        this.stations = stations;
        this.listener = listener;
        this.selectionListener = selectionListener;
    }

    /**
     * Writes the whole list to two places: as a JSON string to preferences and as a replacement
     * set in StationRepository. When RadioUtils.toJsonStations returns null, null is stored
     * instead of a string. Each mutating method except onItemMove calls this after its notify
     * call, so the saved data follows the list on screen.
     */
    private void saveStations() {
        JSONObject custom_stations = RadioUtils.toJsonStations(stations);
        if (custom_stations != null) {
            AppPreferences.setCustomStations(context, custom_stations.toJSONString(), true);
        } else {
            AppPreferences.setCustomStations(context, null, true);
        }
        StationRepository.replaceCustomStations(context, stations);
    }

    @Override
    public void onViewRecycled(CustomStationViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Saving once here, rather than in onItemMove, writes the order once per drag instead of once
     * for every step of it.
     */
    @Override
    public void onDragFinished() {
        saveStations();
    }

    @Override
    public void onBindViewHolder(final CustomStationViewHolder holder, int position) {
        holder.bind(stations.get(position), listener);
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

    public void addStation(CustomStation station) {
        stations.add(station);
        notifyDataSetChanged();
        saveStations();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries, which equals a one-step move when the positions are adjacent. For
        // example, [A, B, C] moved from 0 to 1 gives [B, A, C]. Nothing is saved here;
        // onDragFinished does that.
        Collections.swap(stations, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    /**
     * A swiped-away item is removed and persisted at once, unlike moves. The position must be a
     * valid index, or remove throws IndexOutOfBoundsException.
     */
    @Override
    public void onItemDismiss(int position) {
        // remove item from dataset
        stations.remove(position);
        notifyItemRemoved(position);
        saveStations();
    }

    public void updateStation(CustomStation station) {
        // update station in dataset
        for (CustomStation st: stations) {
            // Matches by id and copies only the name and stream URL. Every entry with the same id
            // is updated. If none matches, the list is unchanged but is still redrawn and saved.
            if (st.getId().equals(station.getId())) {
                st.setName(station.getName());
                st.setStreamUrl(station.getStreamUrl());
            }
        }
        notifyDataSetChanged();
        saveStations();
    }

    @Override
    public CustomStationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomStationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_custom_stations_adapter, parent, false));
    }

    public void resetOrder () {
        // Sorts the held list in place by name through Sorter, replacing any order the user set by
        // dragging, then redraws and saves it.
        Sorter.sortModelsByName(stations);
        notifyDataSetChanged();
        saveStations();
    }

    public interface OnCustomStationClickListener {
        void onItemClick(String id);
    }

    public static class CustomStationViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private Drawable foregroundDrawable;
        public CardView card;
        public ImageView logo;
        public TextView nameView;
        public TextView streamView;

        public CustomStationViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            logo = itemView.findViewById(R.id.logo);
            nameView = itemView.findViewById(R.id.name);
            streamView = itemView.findViewById(R.id.stream);
            // The tint drawable is loaded once per holder and reused each time onItemSelected
            // runs.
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

        public void bind(final CustomStation station, final OnCustomStationClickListener listener) {
            // The logo is a bundled resource that RadioUtils picks from the station name, so no
            // network load is involved.
            logo.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
            nameView.setText(station.getName());
            streamView.setText(station.getStreamUrl());

            // The click listener is set again on every bind, so a recycled row reports the id of
            // the station it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(station.getId());
                }
            });
        }
    }
}
