package am.radiogr;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.g;
import com.google.android.gms.cast.framework.s;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

public class CastOptionsProvider implements g {

    private static final String APPLICATION_ID = "YOUR_CAST_APPLICATION_ID";

    @Override
    public CastOptions getCastOptions(Context context) {
        // Builds the media notification, which opens MainActivity (passed by class name) and uses
        // the ic_notification drawable.
        NotificationOptions notificationOptions = new NotificationOptions.a_2().a(MainActivity.class.getName()).a(R.drawable.ic_notification).a();
        // These media options carry the notification into the cast options built below.
        CastMediaOptions mediaOptions = new CastMediaOptions.a_2().a(notificationOptions).a();
        return new CastOptions.a_2().a(APPLICATION_ID).a(mediaOptions).b(true).a(true).a();
    }

    @Override
    public List<s> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
