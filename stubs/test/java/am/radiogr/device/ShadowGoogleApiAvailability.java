/*
 * Device stand-in: Google Play services as the device reports them (Robolectric has none).
 * They are present and up to date unless a test sets another status.
 */
package am.radiogr.device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private static int status = ConnectionResult.SUCCESS;

    public static void setStatus(int connectionResult) {
        status = connectionResult;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /**
     * minApkVersion is ignored, unlike the real class, which checks the installed Play services
     * version against it.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return status;
    }

    @Resetter
    public static void reset() {
        status = ConnectionResult.SUCCESS;
    }
}
