/*
 * Handles a pick in the popup built by BrowseGenreMenuClickListener, reaching the station, holder
 * and listener through that object.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.storage2.AppPreferences;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

class BrowseGenreMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final BrowseGenreMenuClickListener menuClickListener;

    BrowseGenreMenuItemClickListener(BrowseGenreMenuClickListener menuClickListener_f) {
        menuClickListener = menuClickListener_f;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_visit_homepage:
                menuClickListener.listener.openHomepage(menuClickListener.station.getHomepage());
                return true;
            case R.id.action_favourite:
                // The stored favourite is toggled first. The checked flag set when the menu opened
                // then picks the callback: unchecked means the station was not a favourite, so
                // addFavourite runs; otherwise removeFavourite runs.
                AppPreferences.toggleFavouriteStation(menuClickListener.holder.itemView.getContext(), menuClickListener.station.getId());
                if (!item.isChecked()) {
                    menuClickListener.listener.addFavourite(menuClickListener.station.getId());
                } else {
                    menuClickListener.listener.removeFavourite(menuClickListener.station.getId());
                }
                return true;
            default:
                // Returning false leaves any other item unhandled here.
                return false;
        }
    }
}
