/*
 * Decides whether at least a day has passed since the time stored in AppPreferences, starting the
 * count on first use.
 */
package am.radiogr.update;

import am.radiogr.storage2.AppPreferences;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class DailyCheck {
    private final Context context;

    DailyCheck(Context context) {
        this.context = context;
    }

    private boolean isDayElapsed(long timeStamp) {
        long oneDayMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        long currentTime = System.currentTimeMillis();
        // Due once a full 86,400,000 ms have passed: a stamp at 10:00 becomes due at 10:00 the
        // next day, not earlier.
        return currentTime >= timeStamp + oneDayMillis;
    }

    boolean isDue() {
        long dmsCheckTime = AppPreferences.getDmsCheck(context);

        // No check stored yet: start counting from now
        if (dmsCheckTime == -1) {
            dmsCheckTime = System.currentTimeMillis();
            // Saving now means the first call is never due; the first check happens a day later.
            AppPreferences.setDmsCheck(context, dmsCheckTime);
        }

        return this.isDayElapsed(dmsCheckTime);
    }
}
