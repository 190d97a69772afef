/*
 * Robolectric tests of AppPreferences' list and alarm helpers on the application context.
 * Favourites toggle in and out while keeping insertion order, recently played stations and recent
 * searches keep the newest first up to their caps, and the alarm round-trips through IdTitlePair
 * and reads back as null once cleared.
 */
package am.radiogr.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import am.radiogr.storage.IdTitlePair;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favouriteToggleAddsAndRemoves() {
        AppPreferences.toggleFavouriteStation(context, "ae0a5e69");
        AppPreferences.toggleFavouriteStation(context, "dbfcce6c");
        // The first station toggled stays first.
        assertEquals(Arrays.asList("ae0a5e69", "dbfcce6c"), AppPreferences.getUserFavouriteStations(context));
        AppPreferences.toggleFavouriteStation(context, "ae0a5e69");
        assertEquals(Arrays.asList("dbfcce6c"), AppPreferences.getUserFavouriteStations(context));
    }

    @Test
    public void recentListsKeepTheNewestFirstUpToTheirLimit() {
        // Twelve adds into a list capped at 10 leave s11 down to s2. Re-adding s5 moves it to the
        // front instead of duplicating it, so the size stays 10 and s2 is still last.
        for (int i = 0; i < 12; i++) {
            AppPreferences.addRecentlyPlayedStation(context, "s" + i);
        }
        AppPreferences.addRecentlyPlayedStation(context, "s5");
        List<String> recents = AppPreferences.getRecentlyPlayedStations(context);
        assertEquals(10, recents.size());
        assertEquals(Arrays.asList("s5", "s11", "s10"), recents.subList(0, 3));
        assertEquals("s2", recents.get(9));
        AppPreferences.removeRecentlyPlayedStation(context, "s11");
        assertEquals(9, AppPreferences.getRecentlyPlayedStations(context).size());

        for (int i = 0; i < 7; i++) {
            // Recent searches stop at five: of q0 to q6 only q6 down to q2 remain, newest first.
            AppPreferences.addRecentSearch(context, "q" + i);
        }
        assertEquals(Arrays.asList("q6", "q5", "q4", "q3", "q2"), AppPreferences.getRecentSearches(context));
    }

    @Test
    public void alarmIsStoredReadBackAndCleared() {
        long triggerAt = 1765900000000L;
        AppPreferences.setAlarm(context, triggerAt, "73411d78");
        IdTitlePair alarm = AppPreferences.getAlarm(context);
        // The trigger time comes back through getId and the station id through getTitle.
        assertEquals(triggerAt, alarm.getId());
        assertEquals("73411d78", alarm.getTitle());
        AppPreferences.clearAlarm(context);
        assertNull(AppPreferences.getAlarm(context));
    }
}
