/*
 * Device stand-in: a Cast device on the network as Play services describe it (ShadowCastContext
 * adds them): its friendly name.
 */
package am.radiogr.device;

import com.google.android.gms.cast.CastDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CastDevice.class)
public class ShadowCastDevice {
    String friendlyName;

    @Implementation
    protected String getFriendlyName() {
        return friendlyName;
    }
}
