/*
 * Device stand-in: a Cast session as Play services connect it (ShadowSessionManager starts them):
 * the Cast device it runs on and the remote media player of its receiver app.
 */
package am.radiogr.device;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(CastSession.class)
public class ShadowCastSession {
    private CastDevice device;
    private RemoteMediaClient remoteMediaClient;

    static CastSession create(CastDevice device) {
        CastSession session = Shadow.newInstanceOf(CastSession.class);
        ShadowCastSession shadow = Shadow.extract(session);
        shadow.device = device;
        shadow.remoteMediaClient = Shadow.newInstanceOf(RemoteMediaClient.class);
        return session;
    }

    static void end(CastSession session) {
        ((ShadowRemoteMediaClient) Shadow.extract(session.getRemoteMediaClient())).stop();
    }

    @Implementation
    protected CastDevice getCastDevice() {
        return device;
    }

    @Implementation
    protected RemoteMediaClient getRemoteMediaClient() {
        // Returned even after end(); the real CastSession gives null when the session is not
        // connected.
        return remoteMediaClient;
    }
}
