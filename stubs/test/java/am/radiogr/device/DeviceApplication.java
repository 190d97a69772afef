/*
 * Device stand-in: the application as Android starts it, in a new process. Android grants the
 * normal permissions the app asks for (network) at install, creates the content providers the
 * manifest declares before Application.onCreate, and binds the app's services when asked
 * (RadioService, the analytics library's AppMeasurementService); Robolectric does none of this,
 * and keeps the statics of the last test's process, which are set back here as a new process has
 * them. The device's audio decoder and the Play Store's billing service are installed too; Play
 * services, the Cast devices and session start afresh.
 */
package am.radiogr.device;

import static org.robolectric.Shadows.shadowOf;

import am.radiogr.AppInfo;
import am.radiogr.ApplicationActivity;
import am.radiogr.firestore.collections.users.GetUser;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collection;

public class DeviceApplication extends ApplicationActivity {
    /** AppInfo's premium flag as the first start found it, before any test changed it. */
    private static Boolean premiumAtFirstStart;
    private boolean started;

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        // A repeated onCreate only reruns the app's start; Android calls it once per process.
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
            // The app's own process state: nobody signed in to the Auth stand-in (it holds the
            // user for the process), no cached user document, the premium flag as the first start
            // found it
            FirebaseAuth.getInstance().signOut();
            GetUser.resetUser();
            Field premium = AppInfo.class.getDeclaredField("enabled");
            premium.setAccessible(true);
            if (premiumAtFirstStart == null) {
                premiumAtFirstStart = premium.getBoolean(null);
            }
            premium.setBoolean(null, premiumAtFirstStart);
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            bindMeasurementService();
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
        PlayBillingService.install(this);
        ShadowCastContext.reset();
        ShadowGoogleApiAvailability.reset();
        super.onCreate();
        MediaServices.bindRadioService();
    }

    /** The test, and with it the process, ends: its RadioService goes, so no player plays into the next test. */
    @Override
    public void onTerminate() {
        // Android never calls onTerminate on a production device; only emulated environments do.
        MediaServices.radioService.destroy();
        super.onTerminate();
    }

    /** Answers the analytics library's bind to its in-app AppMeasurementService with that service's binder. */
    private void bindMeasurementService() {
        Intent intent = new Intent("com.google.android.gms.measurement.START")
                .setComponent(new ComponentName(this, AppMeasurementService.class));
        AppMeasurementService service = Robolectric.buildService(AppMeasurementService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }
}
