/*
 * Checks that the application's onCreate reads the stored theme and applies it as AppCompat's
 * default night mode, calling onCreate again after each change of the preference so the new value
 * is read at start.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;

import am.radiogr.storage2.AppPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {
    @Test
    public void storedThemeSetsTheNightModeAtStart() {
        ApplicationActivity application = (ApplicationActivity) RuntimeEnvironment.getApplication();
        AppPreferences.setTheme(application, "MODE_NIGHT_YES");
        application.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        AppPreferences.setTheme(application, "MODE_NIGHT_NO");
        application.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
