/*
 * Device stand-in: the application as Android starts it, in a new process. Android creates the
 * content providers the manifest declares before Application.onCreate, and binds the app's
 * services when asked; Robolectric does neither, and keeps the statics of the last test's process.
 * The device's audio decoder is installed too.
 */
package am.radiogr.device;

import am.radiogr.ApplicationActivity;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collection;

public class DeviceApplication extends ApplicationActivity {
    private boolean started;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        if (started) {
            // A test running the application's start again: the process is already up
            super.onCreate();
            return;
        }
        started = true;
        try {
            // Library state a new process would not have: the last test's activities and Snackbar
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AudioDecoder.install();
        super.onCreate();
        MediaServices.bindRadioService();
    }
}
