/*
 * Opens the favourites manager on a seeded database and checks that every edit is written straight
 * back to the stored favourites, whether it is a drag, a swipe or a menu sort. With none stored,
 * the screen shows a toast and closes. Robolectric gives each test fresh preferences, so only the
 * favourites a test stores are listed.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.storage2.AppPreferences;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavouriteStationsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Installed before each test so the stored ids resolve to stations with names and
        // countries.
        TestSupport.installDatabase(context);
    }

    @Test
    public void reorderRemoveAndSortChangeTheStoredOrder() {
        // Athens Pop (GR), Bayern Klassik (DE), Big Apple Hits (US), Glasgow Jazz (GB)
        AppPreferences.setUserFavouriteStations(context, Arrays.asList("a4d5f4bb", "1f9ef11b", "af39c82f", "73411d78"));
        FavouriteStationsActivity activity = Robolectric.buildActivity(FavouriteStationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view_favourites);
        // Lays the list out so rows have heights and positions before they are touched.
        TestSupport.layout(list);
        assertEquals(4, list.getAdapter().getItemCount());

        // A long press starts the drag; one row down swaps the first two
        int rowHeight = list.findViewHolderForAdapterPosition(0).itemView.getHeight();
        TestSupport.touchItem(list, 0, 1000, 0, rowHeight * 1.2f);
        assertEquals(Arrays.asList("1f9ef11b", "a4d5f4bb", "af39c82f", "73411d78"), AppPreferences.getUserFavouriteStations(context));

        // A swipe across most of the width removes row 0, which after the swap is 1f9ef11b,
        // leaving three.
        TestSupport.touchItem(list, 0, 0, list.getWidth() * 0.8f, 0);
        assertEquals(Arrays.asList("a4d5f4bb", "af39c82f", "73411d78"), AppPreferences.getUserFavouriteStations(context));

        // Each sort rewrites the stored order of the three that remain, and the list still holds
        // three rows afterwards.
        shadowOf(activity).clickMenuItem(R.id.action_sort_alphabetically);
        assertEquals(Arrays.asList("73411d78", "af39c82f", "a4d5f4bb"), AppPreferences.getUserFavouriteStations(context));
        shadowOf(activity).clickMenuItem(R.id.action_sort_by_country);
        assertEquals(Arrays.asList("af39c82f", "73411d78", "a4d5f4bb"), AppPreferences.getUserFavouriteStations(context));
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void noFavouritesClosesTheScreen() {
        FavouriteStationsActivity activity = Robolectric.buildActivity(FavouriteStationsActivity.class).setup().get();
        // Nothing was stored, so the screen toasts no_stations and finishes while it is being set
        // up.
        assertEquals(context.getString(R.string.no_stations), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
