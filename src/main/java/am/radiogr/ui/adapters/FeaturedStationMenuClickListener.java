/*
 * Opens the station popup menu for a row of FeaturedStationsAdapter and marks the favourite item
 * by whether the station's id is in the stored favourites list. The holder, station and listener
 * are stored as fields for FeaturedStationMenuItemClickListener, which reads them when an item is
 * picked.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import java.util.List;

class FeaturedStationMenuClickListener implements View.OnClickListener {
    final FeaturedStationsAdapter.FeaturedStationViewHolder holder;
    final Station station;
    final FeaturedStationsAdapter.FeaturedStationListener listener;

    FeaturedStationMenuClickListener(FeaturedStationsAdapter.FeaturedStationViewHolder holder_f, Station station_f, FeaturedStationsAdapter.FeaturedStationListener listener_f) {
        holder = holder_f;
        station = station_f;
        listener = listener_f;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(holder.itemView.getContext(), v);
        popup.inflate(R.menu.station_menu);
        List<String> favorites = AppPreferences.getUserFavouriteStations(holder.itemView.getContext());
        // With no stored list, the favourite item keeps the title and checked state from the menu
        // resource.
        if (favorites != null) {
            MenuItem item = popup.getMenu().findItem(R.id.action_favourite);
            if (favorites.contains(station.getId())) {
                item.setTitle(holder.itemView.getResources().getString(R.string.action_remove_from_favorites));
                // The item handler reads this flag later to decide between addFavourite and
                // removeFavourite.
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }
        popup.setOnMenuItemClickListener(new FeaturedStationMenuItemClickListener(this));
        popup.show();
    }
}
