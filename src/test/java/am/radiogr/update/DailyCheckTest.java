/*
 * Checks that DailyCheck is not due right after it is created and becomes due only once the stored
 * check stamp is a full day old, rewinding the stamp instead of waiting.
 */
package am.radiogr.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.radiogr.storage2.AppPreferences;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DailyCheckTest {
    @Test
    public void dueOnlyADayAfterTheFirstStamp() {
        Context context = RuntimeEnvironment.getApplication();
        DailyCheck check = new DailyCheck(context);
        assertFalse(check.isDue());

        // Rewinding the stored stamp by 23 h and then 24 h tests the one-day boundary from both
        // sides.
        long stamp = AppPreferences.getDmsCheck(context);
        AppPreferences.setDmsCheck(context, stamp - TimeUnit.HOURS.toMillis(23));
        assertFalse(check.isDue());
        AppPreferences.setDmsCheck(context, stamp - TimeUnit.HOURS.toMillis(24));
        assertTrue(check.isDue());
    }
}
