/*
 * Opens the station popup menu from a preview row's menu button and marks the favourite item with
 * the station's current favourite state. It then passes menu clicks on to StationMenuItemListener,
 * which reads this object's holder, station and listener fields.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.List;

class StationMenuClickListener implements View.OnClickListener {
    final PreviewStationsAdapter.PreviewStationViewHolder holder;
    final Station station;
    final PreviewStationsAdapter.OnPreviewStationListener listener;

    StationMenuClickListener(PreviewStationsAdapter.PreviewStationViewHolder holder, Station station, PreviewStationsAdapter.OnPreviewStationListener listener) {
        this.holder = holder;
        this.station = station;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(holder.itemView.getContext(), v);
        popup.inflate(R.menu.station_menu);
        // When the station's UUID is in the stored favourites, the item is checked and retitled
        // with the remove text; otherwise it is only unchecked. A null list leaves the item as the
        // menu resource defines it. StationMenuItemListener reads this checked state to decide
        // between add and remove.
        List<String> user_favourites = AppPreferences.getUserFavouriteStations(holder.itemView.getContext());
        if (user_favourites != null) {
            MenuItem favourite = popup.getMenu().findItem(R.id.action_favourite);
            if (user_favourites.contains(station.getUuid())) {
                favourite.setTitle(holder.itemView.getResources().getString(R.string.action_remove_from_favorites));
                favourite.setChecked(true);
            } else {
                favourite.setChecked(false);
            }
        }
        popup.setOnMenuItemClickListener(new StationMenuItemListener(this));
        popup.show();
    }
}
