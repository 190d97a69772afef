/*
 * Changes settings through the PreferenceFragmentCompat in the settings container and checks that
 * AppPreferences reads back each new value. It also checks that the privacy policy entry opens an
 * https page and that the theme choice sets AppCompat's default night mode.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.storage2.AppPreferences;

import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void settingsChangeTheStoredPreferencesAndOpenThePrivacyPolicy() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);

        ((ListPreference) settings.findPreference("preference_buffer_size")).setValue("LARGE");
        // Setting a value on the preference is enough for AppPreferences to report it.
        assertEquals("LARGE", AppPreferences.getBufferSize(activity));
        ((SwitchPreferenceCompat) settings.findPreference("preference_auto_play_radio")).setChecked(true);
        assertTrue(AppPreferences.isAutoPlayRadio(activity));

        settings.findPreference(activity.getString(R.string.privacy_policy_key)).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy entry starts a VIEW intent whose data is an https URL.
        assertTrue(privacy.getDataString().startsWith("https://"));

        ((ListPreference) settings.findPreference("preference_theme")).setValue("MODE_NIGHT_YES");
        assertEquals("MODE_NIGHT_YES", AppPreferences.getTheme(activity));
        // The theme change also applies AppCompat's default night mode, not only the stored
        // string.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
