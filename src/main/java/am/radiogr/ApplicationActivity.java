/*
 * Reads the saved theme in Application.onCreate, before any activity starts, and applies it as the
 * app-wide night mode.
 */
package am.radiogr;

import am.radiogr.storage2.AppPreferences;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

public class ApplicationActivity extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        String theme = AppPreferences.getTheme(this);
        if (theme.equals("MODE_NIGHT_NO")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (theme.equals("MODE_NIGHT_YES")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            // Any value except the two exact strings falls back to following the system setting.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
