/*
 * Device stand-in: the system's media session service, which Robolectric lacks (its sessions
 * keep nothing and its controllers reach no session). A session's token leads controllers to the
 * session: they read the state, metadata and queue the session publishes, hear of their changes,
 * and their transport controls, commands and media buttons reach the session's callback, as the
 * system passes them on.
 */
package am.radiogr.device;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaSession.class)
public class DeviceMediaSession extends ShadowMediaSession {
    @RealObject
    private MediaSession session;
    private MediaSession.Token token;
    private final List<ISessionControllerCallback> controllers = new ArrayList<>();
    private PlaybackState state;
    private MediaMetadata metadata;
    private List<MediaSession.QueueItem> queue;
    private Bundle extras;
    private boolean active;

    @Implementation
    protected MediaSession.Token getSessionToken() {
        if (token == null) {
            Binder binder = new Binder();
            ISessionController controller = (ISessionController) Proxy.newProxyInstance(
                    ISessionController.class.getClassLoader(), new Class<?>[]{ISessionController.class},
                    (proxy, method, args) -> answer(binder, method, args));
            binder.attachInterface(controller, ISessionController.class.getName());
            token = new MediaSession.Token(Process.myUid(), controller);
        }
        return token;
    }

    /** What the system answers a controller of this session. */
    private Object answer(Binder binder, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "asBinder": return binder;
            case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
            // The tag, flags and rating type are fixed here whatever the session set; the system
            // reports the session's own.
            case "getTag": return "";
            case "getFlags": return 0L;
            case "getRatingType": return Rating.RATING_NONE;
            case "getPlaybackState": return state;
            case "getMetadata": return metadata;
            case "getQueue": return queue == null ? null : new ParceledListSlice<>(queue);
            case "getExtras": return extras;
            case "registerCallback":
                controllers.add((ISessionControllerCallback) args[1]);
                return null;
            case "unregisterCallback":
                controllers.remove(args[0]);
                return null;
            case "sendMediaButton":
                dispatch("dispatchMediaButton", args[0], new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                return true;
            case "sendCommand": return dispatch("dispatchCommand", args);
            case "sendCustomAction": return dispatch("dispatchCustomAction", args);
            case "skipToQueueItem": return dispatch("dispatchSkipToItem", args);
            default:
                // Other value-returning calls, such as the volume attributes or the launch intent,
                // get null here instead of the session's values.
                if (method.getReturnType() != void.class) {
                    return null;
                }
                String name = method.getName();
                return dispatch("dispatch" + Character.toUpperCase(name.charAt(0)) + name.substring(1), args);
        }
    }

    /** Hands a controller's call to the session, as coming from the controller's package. */
    private Object dispatch(String name, Object... args) throws Exception {
        for (Method method : MediaSession.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] call = args.clone();
                call[0] = new MediaSessionManager.RemoteUserInfo((String) args[0], Process.myPid(), Process.myUid());
                method.setAccessible(true);
                try {
                    method.invoke(session, call);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return null;
            }
        }
        return null;
    }

    private interface Notice {
        void send(ISessionControllerCallback controller) throws Exception;
    }

    private void tell(Notice notice) {
        for (ISessionControllerCallback controller : new ArrayList<>(controllers)) {
            try {
                notice.send(controller);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implementation
    protected void setPlaybackState(PlaybackState state) {
        this.state = state;
        // The session reads it back to tell which media keys it may handle
        ReflectionHelpers.setField(session, "mPlaybackState", state);
        tell(controller -> controller.onPlaybackStateChanged(state));
    }

    @Implementation
    protected void setMetadata(MediaMetadata metadata) {
        this.metadata = metadata;
        tell(controller -> controller.onMetadataChanged(metadata));
    }

    @Implementation
    protected void setQueue(List<MediaSession.QueueItem> queue) {
        this.queue = queue == null ? null : new ArrayList<>(queue);
        tell(controller -> controller.onQueueChanged(queue == null ? null : new ParceledListSlice<>(queue)));
    }

    @Implementation
    protected void setExtras(Bundle extras) {
        this.extras = extras;
        tell(controller -> controller.onExtrasChanged(extras));
    }

    @Implementation
    protected void setActive(boolean active) {
        // Only recorded; the real session also tells the system, which routes media keys to active
        // sessions.
        this.active = active;
    }

    @Implementation
    protected boolean isActive() {
        return active;
    }

    @Implementation
    protected void release() {
        active = false;
        tell(ISessionControllerCallback::onSessionDestroyed);
        controllers.clear();
    }
}
