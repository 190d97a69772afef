/*
 * Handles the preview row popup actions: toggling the station as a favourite and opening its
 * homepage in a Custom Tab. It reads the holder, station and callback listener from the
 * StationMenuClickListener that created it.
 */
package am.radiogr.ui.adapters;

import am.radiogr.R;
import am.radiogr.customtabs.CustomTabsFallback;
import am.radiogr.customtabs.CustomTabsHelper;
import am.radiogr.storage2.AppPreferences;

import android.app.Activity;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

class StationMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    StationMenuClickListener clickListener;

    StationMenuItemListener(StationMenuClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick (MenuItem item){
        switch (item.getItemId()) {
            case R.id.action_favourite:
                // Preferences are toggled first. The checked state set when the popup opened then
                // chooses the callback: unchecked leads to onAddFavourite, checked leads to
                // onRemoveFavourite.
                AppPreferences.toggleFavouriteStation(clickListener.holder.itemView.getContext(), clickListener.station.getUuid());
                if (!item.isChecked()) {
                    clickListener.listener.onAddFavourite(clickListener.station.getUuid());
                } else {
                    clickListener.listener.onRemoveFavourite(clickListener.station.getUuid());
                }
                return true;
            case R.id.action_visit_homepage:
                // Builds a Custom Tab that shows the page title, hides the URL bar on scroll and
                // uses the theme primary toolbar colour. The holder's context is cast to Activity,
                // so the row must belong to an Activity. The parsed homepage URI and a new
                // CustomTabsFallback go to CustomTabsHelper.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShowTitle(true);
                builder.enableUrlBarHiding();
                int colorTo = ContextCompat.getColor(clickListener.holder.itemView.getContext(), R.color.theme_primary);
                builder.setToolbarColor(colorTo);
                CustomTabsIntent customTabsIntent = builder.build();
                CustomTabsHelper.openCustomTab((Activity) clickListener.holder.itemView.getContext(), customTabsIntent, Uri.parse(clickListener.station.getHomepage()), new CustomTabsFallback());
                return true;
            // Items other than favourite and homepage are left unhandled, and false is returned
            // for them.
            default:
                return false;
        }
    }
}
