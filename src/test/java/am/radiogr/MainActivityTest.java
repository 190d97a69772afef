/*
 * Starts the main screen on a seeded database with the country set to GB. It checks the four tabs,
 * the rows each tab loads, the screen's link to the radio service's media session, and that a
 * stored theme applies at once. The rows load asynchronously, so their counts are polled with
 * TestSupport.waitFor rather than read once.
 */
package am.radiogr;

import static am.radiogr.MainScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.core.media.MediaConnection;
import am.radiogr.device.MediaServices;
import am.radiogr.storage2.AppPreferences;

import android.app.Application;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.installDatabase(application);
        // The country code chooses which stations fill the country row, which is expected below to
        // hold 9.
        AppPreferences.setCountryCode(application, "GB");
    }

    private static int itemCount(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        // -1 tells a list with no adapter yet apart from an empty one, so the waits below keep
        // polling until data arrives.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void mainScreenShowsFourTabsAndTheSeedsRows() throws Exception {
        MainActivity activity = start();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Home", "Favourites", "Stations", "Map"};
        int[] icons = {R.drawable.ic_home_24dp, R.drawable.ic_star_24dp, R.drawable.ic_radio_24dp, R.drawable.ic_map_24dp};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
            ImageView icon = (ImageView) tabs.getTabAt(i).getCustomView();
            // getCreatedFromResId gives the resource each tab icon was inflated from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        View home = activity.findViewById(R.id.recycler_view_top_20_stations).getRootView();
        TestSupport.waitFor(() -> itemCount(home, R.id.recycler_view_top_20_stations) == 20
                && itemCount(home, R.id.recycler_view_country_top_stations) == 9
                && itemCount(home, R.id.recycler_view_browse_by_genre) > 0);
        // A set of the three random cards' names: size 3 means three distinct stations, and no
        // empty name means each card got one.
        Set<String> random = new HashSet<>();
        for (int id : new int[]{R.id.random_station_1, R.id.random_station_2, R.id.random_station_3}) {
            random.add(((TextView) activity.findViewById(id).findViewById(R.id.text_view_random_station_name)).getText().toString());
        }
        assertEquals(3, random.size());
        assertFalse(random.contains(""));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_stations_description).getVisibility());

        // No favourites are stored, so the overlay shows; the wait that follows needs the first
        // list with the plain recycler_view id in the window to have items.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_favourites_overlay).getVisibility());
        TestSupport.waitFor(() -> itemCount(home, R.id.recycler_view) > 0);
    }

    @Test
    public void mainScreenConnectsToTheRadioServicesSession() throws Exception {
        MainActivity activity = start();
        // mediaBrowser is private, so it is read by reflection; renaming the field or changing its
        // type from MediaConnection breaks this test.
        Field field = MainActivity.class.getDeclaredField("mediaBrowser");
        field.setAccessible(true);
        MediaConnection connection = (MediaConnection) field.get(activity);
        TestSupport.waitFor(() -> connection.getMediaController() != null);
        // Equal session tokens show the controller is bound to the running radio service's own
        // session.
        assertEquals(MediaServices.radioService.get().getSessionToken(), connection.getMediaController().getSessionToken());
    }

    @Test
    public void storedThemeAppliesFromTheFirstScreen() {
        AppPreferences.setTheme(application, "MODE_NIGHT_YES");
        // Re-running the application's onCreate after the preference is stored lets the stored
        // theme take effect before the first screen starts.
        application.onCreate();
        MainActivity activity = start();
        // The mask keeps only the night bits of uiMode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
