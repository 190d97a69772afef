/*
 * Supplies the Cast framework's configuration: a media notification that opens MainActivity and
 * shows the app's small icon is wrapped in media options, then combined with the receiver
 * application ID into the CastOptions object that getCastOptions returns.
 */
package am.radiogr;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    /**
     * Receiver application ID that the built options name as the receiver to launch on a Cast
     * device.
     */
    private static final String APPLICATION_ID = "YOUR_CAST_APPLICATION_ID";

    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder().setTargetActivityClassName(MainActivity.class.getName()).setSmallIconDrawableResId(R.drawable.ic_notification).build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder().setNotificationOptions(notificationOptions).build();
        // Ending a session also stops the receiver app on the device, and a saved session is
        // resumed rather than starting fresh.
        return new CastOptions.Builder().setReceiverApplicationId(APPLICATION_ID).setCastMediaOptions(mediaOptions).setStopReceiverApplicationWhenEndingSession(true).setResumeSavedSession(true).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
