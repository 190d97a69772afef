/*
 * Exercises the station lists of the Home, Favourites and Stations tabs and the genre sheet
 * through MainScreen's helpers. It checks what each list plays, how its item menus change stored
 * favourites and recents, and how homepage links and permission requests leave the app. A station
 * played from a list shows as the media id "SECTION|stationId", read through playing(), and the
 * controller's queue holds that list's stations. The tabs share state through AppPreferences and
 * StationRepository, so a change made from one list must show in another without the screen being
 * restarted.
 */
package am.radiogr;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.fragments.FavouritesTabFragment;
import am.radiogr.fragments.HomeTabFragment;
import am.radiogr.fragments.StationsTabFragment;
import am.radiogr.models.CustomStation;
import am.radiogr.storage2.AppPreferences;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The station lists of the Home, Favourites and Stations tabs, and the genre sheets. */
public class MainListsTest extends MainScreen {
    private static View home(MainActivity activity) {
        return fragment(activity, HomeTabFragment.class).getView();
    }

    private static View favourites(MainActivity activity) {
        return fragment(activity, FavouritesTabFragment.class).getView();
    }

    @Test
    public void randomStationPlaysAndItsMenuTogglesAFavouriteThatTheFavouritesTabFollows() throws Exception {
        MainActivity activity = start();
        View card = home(activity).findViewById(R.id.random_station_1);
        // The card's menu offers adding and visiting the homepage; choosing action_favourite
        // stores the card's station as the only favourite, so get(0) below is its id.
        tap(card.findViewById(R.id.btn_random_station_menu));
        assertEquals("Add to favourites\nVisit homepage\n", popupMenu(activity.getString(R.string.action_favourite)));
        String id = AppPreferences.getUserFavouriteStations(activity).get(0);
        String name = StationRepository.findStationDetails(activity, id).getName();
        assertEquals(name, text(card, R.id.text_view_random_station_name));
        // The Favourites tab picks up the new favourite without the screen being restarted.
        assertEquals(View.GONE, favourites(activity).findViewById(R.id.no_favourites_overlay).getVisibility());
        assertTrue(TestSupport.showsText(favourites(activity).findViewById(R.id.recycler_view), name));

        // The same menu now offers removal, and taking it empties the stored favourites and brings
        // the overlay back.
        tap(card.findViewById(R.id.btn_random_station_menu));
        popupMenu(activity.getString(R.string.action_remove_from_favorites));
        assertEquals(0, AppPreferences.getUserFavouriteStations(activity).size());
        assertEquals(View.VISIBLE, favourites(activity).findViewById(R.id.no_favourites_overlay).getVisibility());

        // Tapping the card itself plays it under the RANDOM section; id was kept from before the
        // removal.
        tap(card);
        awaitState(STATE_PLAYING);
        assertEquals("RANDOM|" + id, playing());
    }

    /** Opens the Stations tab's sheet for the genre; gives its list once loaded. */
    private static RecyclerView genreSheet(MainActivity activity, String genre) throws Exception {
        RecyclerView genres = fragment(activity, StationsTabFragment.class).getView().findViewById(R.id.recycler_view_browse_by_genre);
        // The genre grid loads separately from the sheet, so each gets its own wait.
        await(() -> genres.getAdapter() != null);
        tapItem(genres, genre);
        // The sheet is found by its fragment tag; if no fragment carries the tag, getView() is
        // called on null and throws.
        RecyclerView stations = activity.getSupportFragmentManager().findFragmentByTag("BROWSE_GENRE_FRAGMENT").getView().findViewById(R.id.recycler_view);
        await(() -> stations.getAdapter() != null);
        // Lays the list out so its rows exist before callers look them up.
        layout(stations);
        return stations;
    }

    @Test
    public void homepageOpensInACustomTabOrElseInAnyViewer() throws Exception {
        MainActivity activity = start();
        // Capital Sound's row in the top 20 list; its menu button opens the item menu.
        tap(row(activity.findViewById(R.id.recycler_view_top_20_stations), "Capital Sound").findViewById(R.id.btn_menu));
        popupMenu(activity.getString(R.string.action_visit_homepage));
        // With no custom tabs service known, the homepage goes out as a plain ACTION_VIEW with no
        // package, so any viewer may take it.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://capitalsound.example"), view.getData());
        assertNull(view.getPackage());

        // Registering a service for the custom tabs action makes the package manager report one
        // browser that supports them, and the next homepage opens in it.
        ResolveInfo browser = new ResolveInfo();
        browser.serviceInfo = new ServiceInfo();
        browser.serviceInfo.packageName = "com.example.browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.support.customtabs.action.CustomTabsService"), browser);
        // The first station of the Jazz sheet.
        tap(row(genreSheet(activity, "Jazz"), 0).findViewById(R.id.btn_menu));
        popupMenu(activity.getString(R.string.action_visit_homepage));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("http://glasgowjazz.example"), tab.getData());
        assertEquals("com.example.browser", tab.getPackage());
        // These are the extras the custom tab builder sets to show the page title and to hide the
        // URL bar on scroll.
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1));
        assertTrue(tab.getBooleanExtra(CustomTabsIntent.EXTRA_ENABLE_URLBAR_HIDING, false));
    }

    @Test
    public void genreGridOpensAGenreSheetWhoseStationsPlayInThatGenre() throws Exception {
        MainActivity activity = start();
        RecyclerView genres = fragment(activity, StationsTabFragment.class).getView().findViewById(R.id.recycler_view_browse_by_genre);
        await(() -> genres.getAdapter() != null);
        // The grid starts with All Stations and ends with Other.
        assertEquals("All Stations", text(row(genres, 0), R.id.name));
        assertEquals("Other", text(row(genres, genres.getAdapter().getItemCount() - 1), R.id.name));

        RecyclerView pop = genreSheet(activity, "Pop");
        assertEquals("Pop", text(pop.getRootView(), R.id.heading_genre));
        // Pop has two stations, so playing one queues just those two under the GENRE/Pop section.
        assertEquals(2, pop.getAdapter().getItemCount());
        tapItem(pop, "Ocean Pop");
        awaitState(STATE_PLAYING);
        assertEquals("GENRE/Pop|68bd883a", playing());
        assertEquals(2, controller().getQueue().size());
    }

    @Test
    public void allStationsSheetListsTheCountryAndOtherSheetGroupsUnknownGenres() throws Exception {
        // Built through an ActivityController rather than start() so the same screen can be
        // recreated below; idle then runs the pending main-thread work.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        MainActivity activity = screen.get();
        RecyclerView all = genreSheet(activity, "All Stations");
        assertEquals(9, all.getAdapter().getItemCount());
        assertEquals(View.GONE, all.getRootView().findViewById(R.id.heading_genre_static).getVisibility());
        // The first sheet is removed so that only the Other sheet carries the tag genreSheet looks
        // up.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentByTag("BROWSE_GENRE_FRAGMENT")).commitNow();

        // Two sections, each a header and its station
        RecyclerView other = genreSheet(activity, "Other");
        assertEquals(4, other.getAdapter().getItemCount());
        assertTrue(TestSupport.showsText(other, "Community"));
        assertTrue(TestSupport.showsText(other, "Christmas Music"));
        // Recreated with the screen (a rotation), the sheet lists its stations again
        screen.recreate();
        TestSupport.idle();
        // Recreation replaced the activity and its views, so the restored sheet is found again
        // through screen.get(); the old references point at the destroyed screen.
        RecyclerView restored = screen.get().getSupportFragmentManager().findFragmentByTag("BROWSE_GENRE_FRAGMENT").getView().findViewById(R.id.recycler_view);
        await(() -> restored.getAdapter() != null);
        layout(restored);
        assertEquals(4, restored.getAdapter().getItemCount());
        tapItem(restored, "Bristol Community Radio");
        awaitState(STATE_PLAYING);
        // A station from the Other sheet plays under its own genre, Community, and not under
        // Other.
        assertEquals("GENRE/Community|0d93be17", playing());
    }

    @Test
    public void recentlyPlayedRowFollowsPlaybackAndHidesAStation() throws Exception {
        MainActivity activity = start();
        View recents = home(activity).findViewById(R.id.recently_played_stations_container);
        // The recents row stays hidden until something has played.
        assertEquals(View.GONE, recents.getVisibility());
        assertEquals("Jazz", text(row(activity.findViewById(R.id.recycler_view_top_20_stations), "Glasgow Jazz"), R.id.genres));
        playTop20(activity, "Glasgow Jazz");
        RecyclerView list = home(activity).findViewById(R.id.recycler_view_recently_played_stations);
        // Recents update after playback starts, so the row's visibility is polled.
        await(() -> recents.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getItemCount());
        // The recents row shows the genre just as the top 20 row did.
        assertEquals("Jazz", text(row(list, 0), R.id.genres));

        tapItem(list, "Glasgow Jazz");
        // Played again from recents, the station carries the RECENTS section.
        await(() -> "RECENTS|1f9ef11b".equals(playing()));
        tap(row(list, 0).findViewById(R.id.btn_menu));
        // Recents rows add Hide to the menu; hiding the only station empties the stored recents
        // and hides the row.
        assertEquals("Add to favourites\nHide\nVisit homepage\n", popupMenu(activity.getString(R.string.action_hide)));
        assertEquals(0, AppPreferences.getRecentlyPlayedStations(activity).size());
        assertEquals(View.GONE, recents.getVisibility());
    }

    @Test
    public void customStationsRowOpensTheEditorReloadsOnReturnAndPlaysWithALetterLogo() throws Exception {
        MainActivity activity = start();
        View home = home(activity);
        // With no custom stations the row shows instructions; once one exists it shows the
        // description instead.
        assertEquals(activity.getString(R.string.custom_stations_instructions), text(home, R.id.custom_stations_description));
        tap(home.findViewById(R.id.btn_add_a_station));
        // The editor is started for a result; receiveResult below answers that same request.
        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddStationActivity.class.getName(), editor.intent.getComponent().getClassName());

        // What the editor leaves when the user adds a station
        StationRepository.replaceCustomStations(activity, Arrays.asList(new CustomStation("#c1", "My Radio", server.url("/live"))));
        // RESULT_OK makes the Home tab reload its custom stations and description.
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.custom_stations_description), text(home, R.id.custom_stations_description));
        tapItem(home.findViewById(R.id.recycler_view_custom_stations), "My Radio");
        awaitState(STATE_PLAYING);
        assertEquals("CUSTOM|#c1", playing());
        ImageView logo = activity.findViewById(R.id.station_logo);
        // A custom station has no logo of its own: "My Radio" begins with M, so the player shows
        // custom_station_logo_m.
        assertEquals(R.drawable.custom_station_logo_m, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favouritesGridKeepsTheStoredOrderReloadsAfterManagingAndPlays() throws Exception {
        AppPreferences.setUserFavouriteStations(app(), Arrays.asList("1f9ef11b", "ae0a5e69"));
        MainActivity activity = start();
        RecyclerView grid = favourites(activity).findViewById(R.id.recycler_view);
        // There are three items for two favourites because row 0 carries the manage button, so
        // stations start at row 1 in stored order, with Glasgow Jazz (1f9ef11b) first.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Glasgow Jazz", text(row(grid, 1), R.id.name));
        assertEquals("Jazz", text(row(grid, 1), R.id.genres));

        tap(row(grid, 0).findViewById(R.id.btn_manage));
        ShadowActivity.IntentForResult manager = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FavouriteStationsActivity.class.getName(), manager.intent.getComponent().getClassName());
        // The user puts Capital Sound first
        AppPreferences.setUserFavouriteStations(activity, Arrays.asList("ae0a5e69", "1f9ef11b"));
        // Returning RESULT_OK reloads the grid, and Capital Sound (ae0a5e69) moves up to row 1.
        shadowOf(activity).receiveResult(manager.intent, Activity.RESULT_OK, null);
        RecyclerView reloaded = favourites(activity).findViewById(R.id.recycler_view);
        assertEquals("Capital Sound", text(row(reloaded, 1), R.id.name));

        tapItem(reloaded, "Glasgow Jazz");
        awaitState(STATE_PLAYING);
        assertEquals("FAVORITES|1f9ef11b", playing());
        // The queue holds the two favourites and not the manage row.
        assertEquals(2, controller().getQueue().size());
    }

    /**
     * Enables the provider and sets its last known fix in the shadow LocationManager; each
     * provider keeps its own fix, so two calls leave two fixes to choose from.
     */
    private static void lastKnown(String provider, double lat, double lon, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        LocationManager locations = app().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(provider, true);
        shadowOf(locations).setLastKnownLocation(provider, fix);
    }

    @Test
    public void localStationsComeFromTheMostAccurateFixOnceLocationIsGranted() throws Exception {
        // Permission is granted before the screen starts, so local stations load without asking.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        lastKnown(LocationManager.NETWORK_PROVIDER, 51.5, -0.12, 500);
        // Accuracy is a radius in metres, so the GPS fix at 20 beats the network fix at 500 and
        // decides which stations come first.
        lastKnown(LocationManager.GPS_PROVIDER, 55.86, -4.25, 20);
        MainActivity activity = start();
        // With the permission held, the button that asks for it is hidden.
        assertEquals(View.GONE, home(activity).findViewById(R.id.btn_view_local_stations).getVisibility());
        RecyclerView local = home(activity).findViewById(R.id.recycler_view_local_stations);
        assertEquals("Glasgow Jazz", text(row(local, 0), R.id.name));
        tap(row(local, 0));
        awaitState(STATE_PLAYING);
        assertEquals("LOCAL|1f9ef11b", playing());
    }

    /** Answers the permission request on screen as the user does, through the system. */
    private static void answer(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must be for coarse location alone.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(request.requestedPermissions));
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow app before the answer is delivered keeps later permission
            // checks in line with the result.
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The answer goes through the same who-string the platform uses to route permission
        // results to the activity, and idle then runs the callbacks it causes.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        TestSupport.idle();
    }

    @Test
    public void deniedLocationExplainsAndAsksAgainOrPointsToTheAppSettings() throws Exception {
        // Only a network fix exists and no permission is granted, so the button shows and asks.
        lastKnown(LocationManager.NETWORK_PROVIDER, 51.5, -0.12, 500);
        MainActivity activity = start();
        PackageManager packages = activity.getPackageManager();
        tap(home(activity).findViewById(R.id.btn_view_local_stations));
        // A rationale to show makes the denial produce the explanation with
        // permission_access_location_denied.
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        awaitText(activity, R.string.permission_access_location_denied);

        // OK asks again; denied for good, the app's settings open
        tapText(activity.findViewById(android.R.id.content), activity.getString(R.string.okay));
        // With no rationale the next denial counts as final; the started-activity list is cleared
        // so the next one read is the settings screen.
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        shadowOf(activity).clearNextStartedActivities();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_access_location_settings), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens for this app's package.
        assertEquals(Uri.parse("package:am.radiogr"), settings.getData());

        // Granted when asked: the stations near the fix load
        tap(home(activity).findViewById(R.id.btn_view_local_stations));
        // Once granted, the stations near the network fix load; any of these three may come first.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        RecyclerView local = home(activity).findViewById(R.id.recycler_view_local_stations);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertTrue(Arrays.asList("Capital Sound", "Thames Talk", "Albion Classical").contains(text(row(local, 0), R.id.name)));
    }
}
