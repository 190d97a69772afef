/*
 * Device stand-in: Google Cast as Play services run it for the Cast framework (Robolectric has no
 * Play services, so the framework's CastContext cannot start). The shared CastContext is built, as
 * the framework builds it, from the OptionsProvider the manifest names; the Cast devices on the
 * network are those a test adds (none at first), and the cast state follows them and the session
 * the user starts (ShadowSessionManager).
 */
package am.radiogr.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(CastContext.class)
public class ShadowCastContext {
    private static CastContext shared;
    private static final List<CastDevice> devices = new ArrayList<>();
    private static final List<CastStateListener> listeners = new ArrayList<>();
    private static int castState = CastState.NO_DEVICES_AVAILABLE;
    private CastOptions options;
    private SessionManager sessionManager;

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        if (shared == null) {
            Context app = context.getApplicationContext();
            try {
                Bundle metaData = app.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
                OptionsProvider provider = (OptionsProvider) Class.forName(
                        metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)).getDeclaredConstructor().newInstance();
                CastContext castContext = Shadow.newInstanceOf(CastContext.class);
                ShadowCastContext shadow = Shadow.extract(castContext);
                shadow.options = provider.getCastOptions(app);
                shadow.sessionManager = Shadow.newInstanceOf(SessionManager.class);
                shared = castContext;
            } catch (PackageManager.NameNotFoundException | ReflectiveOperationException | NullPointerException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return shared;
    }

    @Implementation
    protected CastOptions getCastOptions() {
        return options;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * The routes the Cast button offers: Cast devices that run the receiver app the options name.
     * The category is written out, as CastMediaControlIntent.categoryForCast takes only a
     * registered (hexadecimal) receiver id.
     */
    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST/" + options.getReceiverApplicationId())
                .build();
    }

    @Implementation
    protected int getCastState() {
        return castState;
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    /** A Cast device appears on the network. */
    public static CastDevice addDevice(String friendlyName) {
        CastDevice device = Shadow.newInstanceOf(CastDevice.class);
        ((ShadowCastDevice) Shadow.extract(device)).friendlyName = friendlyName;
        devices.add(device);
        updateCastState();
        return device;
    }

    /** Works the cast state out from the devices and the session, and tells the listeners of a change. */
    static void updateCastState() {
        int state = ShadowSessionManager.castState();
        if (state == CastState.NOT_CONNECTED && devices.isEmpty()) {
            state = CastState.NO_DEVICES_AVAILABLE;
        }
        if (state != castState) {
            castState = state;
            for (CastStateListener listener : new ArrayList<>(listeners)) {
                listener.onCastStateChanged(state);
            }
        }
    }

    /** A new process: no Cast devices, listeners or session of an earlier one. */
    static void reset() {
        ShadowSessionManager.reset();
        shared = null;
        devices.clear();
        listeners.clear();
        castState = CastState.NO_DEVICES_AVAILABLE;
    }
}
