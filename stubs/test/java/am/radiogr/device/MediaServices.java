/*
 * Device stand-in: binds RadioService for MediaBrowser clients as Android does (Robolectric
 * binds no service by itself), and delivers media buttons to the app's MediaButtonReceiver.
 */
package am.radiogr.device;

import static org.robolectric.Shadows.shadowOf;

import am.radiogr.mediasession.service.RadioService;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class MediaServices {
    /** The RadioService of the running application. */
    public static ServiceController<RadioService> radioService;

    /** Creates RadioService and answers binds to it with its MediaBrowserService binder. */
    static void bindRadioService() {
        Application application = RuntimeEnvironment.getApplication();
        // Created on every application start even if nothing binds; Android creates a bound
        // service only on its first bind.
        radioService = Robolectric.buildService(RadioService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, RadioService.class),
                radioService.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
    }

    /** Presses a media key: the ordered broadcast the system sends to the app's media button receiver. */
    public static void pressMediaKey(int keyCode) {
        Application application = RuntimeEnvironment.getApplication();
        // Only key-down is sent; a real key press also sends key-up.
        application.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(application, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), null);
    }

    /** Presses a notification button whose intent is a media button broadcast. */
    public static void press(PendingIntent button) {
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(button).getSavedIntent(), null);
    }
}
