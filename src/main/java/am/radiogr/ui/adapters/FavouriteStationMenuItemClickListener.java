/*
 * Acts on a pick in the popup opened by FavouriteStationMenuClickListener. It either opens the
 * station's homepage in a Custom Tab, or toggles the station as a favourite and reports the change
 * to FavouriteStationListener.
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

class FavouriteStationMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final FavouriteStationMenuClickListener menuClickListener;

    FavouriteStationMenuItemClickListener(FavouriteStationMenuClickListener menuClickListener_f) {
        menuClickListener = menuClickListener_f;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_visit_homepage:
                // The tab shows the page title, hides its URL bar on scroll and uses the
                // theme_primary colour for its toolbar.
                CustomTabsIntent.Builder customTabBuilder = new CustomTabsIntent.Builder();
                customTabBuilder.setShowTitle(true);
                customTabBuilder.enableUrlBarHiding();
                customTabBuilder.setToolbarColor(ContextCompat.getColor(menuClickListener.holder.itemView.getContext(), R.color.theme_primary));
                CustomTabsIntent builtIntent = customTabBuilder.build();
                // The row's context is cast to Activity, so the list must live in an Activity's
                // views; any other context throws ClassCastException here. The homepage string is
                // parsed into a Uri and passed on together with a CustomTabsFallback.
                CustomTabsHelper.openCustomTab((Activity) menuClickListener.holder.itemView.getContext(), builtIntent, Uri.parse(menuClickListener.station.getHomepage()), new CustomTabsFallback());
                return true;
            case R.id.action_favourite:
                // The stored favourite is toggled first. Then the checked flag from when the menu
                // opened picks the callback: unchecked leads to addFavourite, checked to
                // removeFavourite.
                AppPreferences.toggleFavouriteStation(menuClickListener.holder.itemView.getContext(), menuClickListener.station.getId());
                if (!item.isChecked()) {
                    menuClickListener.listener.addFavourite(menuClickListener.station.getId());
                } else {
                    menuClickListener.listener.removeFavourite(menuClickListener.station.getId());
                }
                return true;
            default:
                // Other items are left unhandled.
                return false;
        }
    }
}
