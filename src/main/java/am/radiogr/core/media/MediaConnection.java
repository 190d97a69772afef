/*
 * Connects to a media browser service through MediaBrowserCompat, builds a MediaControllerCompat
 * once the connection succeeds, and passes the controller's metadata and playback-state changes on
 * to every registered callback. connect() starts the work, and getTransportControls() and
 * setSleepTimer() do nothing useful until onConnected has built the controller. After connecting,
 * it subscribes to the browser root and hands loaded children to the overridable onChildrenLoaded
 * hook. disconnect() tears down both the controller and the browser, then sends a null playback
 * state to the listeners.
 */
package am.radiogr.core.media;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaConnection {
    private final Context context;
    private final Class<? extends MediaBrowserServiceCompat> serviceClass;
    private final ConnectionCallback connectionCallback;
    private final ControllerCallback controllerCallback;
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    /**
     * Filled by registerCallback and kept across disconnect(). A callback registered twice is
     * notified twice.
     */
    private final List<MediaControllerCompat.Callback> controllerCallbacks = new ArrayList<>();
    private final BrowseCallback browseCallback;

    public MediaConnection(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.connectionCallback = new ConnectionCallback();
        this.controllerCallback = new ControllerCallback();
        this.browseCallback = new BrowseCallback();
    }

    /**
     * Walks the live ArrayList. If a callback registers another callback from inside a
     * notification, the iterator throws ConcurrentModificationException.
     */
    private void forEachCallback(MediaConnection.CallbackAction callbackAction) {
        Iterator<MediaControllerCompat.Callback> iterator = this.controllerCallbacks.iterator();

        while(iterator.hasNext()) {
            MediaControllerCompat.Callback callback = iterator.next();
            if (callback != null) {
                callbackAction.invoke(callback);
            }
        }

    }

    // Meant to be overridden; the base implementation throws.
    protected void onControllerConnected(MediaControllerCompat mediaController) {
        // throw null raises a NullPointerException. onConnected catches it, so a subclass that
        // does not override this method still goes on to subscribe to the root.
        throw null;
    }

    private void onSessionDestroyed() {
    }

    /**
     * Sends a null state to every listener, so a listener's onPlaybackStateChanged must accept
     * null.
     */
    private void clearPlaybackState() {
        this.forEachCallback(new MediaConnection.CallbackAction() {
            public void invoke(MediaControllerCompat.Callback callback) {
                callback.onPlaybackStateChanged(null);
            }
        });
    }

    public final MediaControllerCompat getMediaController() {
        return this.mediaController;
    }

    /**
     * Does nothing while not connected. Otherwise the duration travels in the extras of a custom
     * action to the service; for example, 30 minutes is sent as 1800000.
     */
    public void setSleepTimer(long durationMillis) {
        if (this.mediaController != null && this.getTransportControls() != null) {
            Bundle extras = new Bundle();
            extras.putLong("SLEEP_TIMER_DURATION", durationMillis);
            this.getTransportControls().sendCustomAction("ACTION_SET_SLEEP_TIMER", extras);
        }
    }

    /**
     * Only builds a browser when none exists, so a repeated call, including its extras, is ignored
     * until disconnect() clears the browser.
     */
    public void connect(Bundle connectionExtras) {
        if (this.mediaBrowser == null) {
            this.mediaBrowser = new MediaBrowserCompat(this.context,
                    new ComponentName(this.context, this.serviceClass),
                    this.connectionCallback, connectionExtras);
            this.mediaBrowser.connect();
        }

    }

    /**
     * Replays the controller's current metadata and playback state straight away, so a listener
     * added after connecting starts with the current values. Nulls are filtered here, and a null
     * callback is not stored.
     */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        if (callback != null) {
            this.controllerCallbacks.add(callback);
            if (this.mediaController != null) {
                MediaMetadataCompat metadata = this.mediaController.getMetadata();
                if (metadata != null) {
                    callback.onMetadataChanged(metadata);
                }

                PlaybackStateCompat playbackState = this.mediaController.getPlaybackState();
                if (playbackState != null) {
                    callback.onPlaybackStateChanged(playbackState);
                }
            }
        }

    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        return this.mediaController != null ? this.mediaController.getTransportControls() : null;
    }

    /**
     * Unregisters the controller callback first, so no more notifications reach the listeners
     * before the final cleared state is sent.
     */
    public void disconnect() {
        if (this.mediaController != null) {
            this.mediaController.unregisterCallback(this.controllerCallback);
            this.mediaController = null;
        }

        // The browser is released and nulled whether it has connected or is still connecting, so
        // connect() builds a new one.
        if (this.mediaBrowser != null) {
            this.mediaBrowser.disconnect();
            this.mediaBrowser = null;
        }

        this.clearPlaybackState();
    }

    /**
     * Hook that receives the root's children through BrowseCallback; the base version ignores
     * them.
     */
    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
    }

    private interface CallbackAction {
        void invoke(MediaControllerCompat.Callback callback);
    }

    private class ControllerCallback extends MediaControllerCompat.Callback {
        private ControllerCallback() {
        }

        /**
         * Listeners see the cleared state before the private hook runs.
         */
        public void onSessionDestroyed() {
            MediaConnection.this.clearPlaybackState();
            MediaConnection.this.onSessionDestroyed();
        }

        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            MediaConnection.this.forEachCallback(new MediaConnection.CallbackAction() {
                public void invoke(MediaControllerCompat.Callback callback) {
                    callback.onMetadataChanged(metadata);
                }
            });
        }

        public void onPlaybackStateChanged(final PlaybackStateCompat playbackState) {
            MediaConnection.this.forEachCallback(new MediaConnection.CallbackAction() {
                public void invoke(MediaControllerCompat.Callback callback) {
                    callback.onPlaybackStateChanged(playbackState);
                }
            });
        }
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        private ConnectionCallback() {
        }

        /**
         * Builds the controller from the browser's session token and pushes its current metadata
         * and state through controllerCallback, so callbacks registered before the connection get
         * starting values. Unlike registerCallback, nulls are passed on here. If any step throws,
         * mediaController may be left set but only partly set up.
         */
        public void onConnected() {
            try {
                MediaConnection.this.mediaController = new MediaControllerCompat(MediaConnection.this.context, MediaConnection.this.mediaBrowser.getSessionToken());
                MediaConnection.this.mediaController.registerCallback(MediaConnection.this.controllerCallback);
                MediaConnection.this.controllerCallback.onMetadataChanged(MediaConnection.this.mediaController.getMetadata());
                MediaConnection.this.controllerCallback.onPlaybackStateChanged(MediaConnection.this.mediaController.getPlaybackState());
                MediaConnection.this.onControllerConnected(MediaConnection.this.mediaController);
            } catch (Exception e) {
                // Failures while setting up the controller are ignored.
            }

            // Runs even when the controller setup above failed, so browsing can work without a
            // controller.
            MediaConnection.this.mediaBrowser.subscribe(MediaConnection.this.mediaBrowser.getRoot(), MediaConnection.this.browseCallback);
        }

        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            // Only the root subscription is dropped; mediaController stays set while the
            // connection is suspended.
            MediaConnection.this.mediaBrowser.unsubscribe(MediaConnection.this.mediaBrowser.getRoot());
        }
    }

    /**
     * Passes subscription results for any parent id on to the outer onChildrenLoaded.
     */
    public class BrowseCallback extends MediaBrowserCompat.SubscriptionCallback {
        public BrowseCallback() {
        }

        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            MediaConnection.this.onChildrenLoaded(parentId, children);
        }
    }
}
