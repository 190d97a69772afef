/*
 * Device stand-in: the Cast session Play services hold for the Cast framework's SessionManager.
 * There is no session until the user picks a Cast device in the Cast button's route chooser
 * (startSession) and none again once they stop casting there (endSession); the listeners hear of
 * both as the framework tells them, and the cast state follows.
 */
package am.radiogr.device;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(SessionManager.class)
public class ShadowSessionManager {
    private static final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private static CastSession session;
    private static boolean connecting;

    @Implementation
    protected CastSession getCurrentCastSession() {
        return session;
    }

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // sessionClass is ignored, so every listener hears of Cast sessions, whereas
        // SessionManager delivers to a listener only sessions of the class it was added for.
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    @Implementation
    protected <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class sessionClass) {
        listeners.remove(listener);
    }

    static int castState() {
        return session == null ? CastState.NOT_CONNECTED : connecting ? CastState.CONNECTING : CastState.CONNECTED;
    }

    /** The user picks the device in the route chooser: the receiver app starts on it. */
    public static CastSession startSession(CastDevice device) {
        session = ShadowCastSession.create(device);
        connecting = true;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        ShadowCastContext.updateCastState();
        connecting = false;
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, sessionId);
        }
        ShadowCastContext.updateCastState();
        return session;
    }

    /** The user stops casting in the route controller: the receiver app stops with its player. */
    public static void endSession() {
        CastSession ended = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(ended);
        }
        ShadowCastSession.end(ended);
        session = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(ended, CastStatusCodes.SUCCESS);
        }
        ShadowCastContext.updateCastState();
    }

    static void reset() {
        if (session != null) {
            ShadowCastSession.end(session);
        }
        listeners.clear();
        session = null;
        connecting = false;
    }
}
