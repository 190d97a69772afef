/*
 * Media browser service that exposes the station library to browsing clients, owns a
 * MediaSessionCompat and routes its commands to a StationPlayer. onCreate() builds the session, a
 * SessionCallback that keeps a local queue and current index, and a NotificationCallback handed to
 * the player. The player reports metadata and state back through that callback, which updates the
 * session and posts or removes the foreground notification. Playback usually starts from a media
 * id: the id's category is loaded from MediaLibrary, the queue is rebuilt and published, and the
 * matching entry's metadata is set on the session and passed to player.prepare(). A sleep timer,
 * set and read through a custom action and a command, pauses playback when it runs out.
 */
package am.radiogr.mediasession.service;

import am.radiogr.R;
import am.radiogr.core.SleepTimer;
import am.radiogr.mediasession.service.browse.MediaIds;
import am.radiogr.mediasession.service.browse.MediaLibrary;
import am.radiogr.mediasession.service.notification.MediaNotificationHelper;
import am.radiogr.mediasession.service.player.StationPlayer;
import am.radiogr.models.Genre;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

public class RadioService extends MediaBrowserServiceCompat {

    private static final String TAG = RadioService.class.getSimpleName();
    private SleepTimer sleepTimer;
    private MediaSessionCompat mediaSession;
    private AudioFocusPlayer player;
    private MediaNotificationHelper notificationHelper;
    private NotificationCallback notificationCallback;
    private SessionCallback sessionCallback;
    /**
     * Becomes true once showBuffering() has called startForeground(). hideNotification() resets
     * it, so a later buffering state promotes the service again.
     */
    private boolean foreground = false;

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only the app itself and the two package names below get a root, each with its own root
        // id. Any other client gets null, which refuses its connection to the browser service.
        if ("am.radiogr".equals(clientPackageName)) {
            return new BrowserRoot("RADIOGRAM_ROOT", null);
        }

        if ("com.google.android.projection.gearhead".equals(clientPackageName)
                || "com.example.android.media".equals(clientPackageName)) {

            return new BrowserRoot("ANDROID_AUTO_ROOT", null);
        }

        return null;
    }

    /**
     * Replaces any running timer, and a value of zero or less only cancels. When the timer
     * finishes it calls the session callback's onPause(), which pauses the player.
     */
    public void setSleepTimer(long milliseconds) {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        if (milliseconds > 0) {
            sleepTimer = new SleepTimer(
                    milliseconds,
                    1000
            );
            sleepTimer.setListener(new SleepTimer.FinishListener() {
                @Override
                public void onFinish() {
                    if (sessionCallback != null) {
                        sessionCallback.onPause();
                    }
                    // Cleared so getSleepTimerRemaining() reports 0 once the timer has fired.
                    sleepTimer = null;
                }
            });
            sleepTimer.start();
        }
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = MediaLibrary.loadChildren(this, parentId);

        if ("RADIOGRAM_ROOT".equals(parentId)) {
            // Auto-play for the app's own client starts the first loaded item, but only when
            // the controller's playback state is null and the list is non-empty.
            if (AppPreferences.isAutoPlayRadio(this)) {
                if (mediaSession != null
                        && mediaSession.getController().getPlaybackState() == null
                        && mediaItems != null && mediaItems.size() > 0) {

                    MediaBrowserCompat.MediaItem mediaItem = mediaItems.get(0);
                    if (sessionCallback != null) {
                        sessionCallback.onPlayFromMediaId(mediaItem.getMediaId(), null);
                    }
                }
            }
        }

        if ("ANDROID_AUTO_ROOT".equals(parentId)) {
            // For the car root, a session left in STATE_ERROR is replaced by a paused state at
            // position 0 that offers play and skip actions. It is sent through
            // notificationCallback, so both the session state and the notification change before
            // the children are returned.
            if (this.mediaSession != null && mediaSession.getController().getPlaybackState() != null) {
                if (this.mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR) {
                    PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
                    playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
                    playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1f, SystemClock.elapsedRealtime());
                    notificationCallback.onPlaybackStateChanged(playbackStateBuilder.build());
                }
            }
        }

        // The list is sent directly, after any auto-play has already been started.
        result.sendResult(mediaItems);
    }

    /**
     * Milliseconds left on the running timer, or 0 when no timer is set. This value answers
     * COMMAND_GET_SLEEP_TIMER.
     */
    public long getSleepTimerRemaining() {
        if (sleepTimer != null) {
            return sleepTimer.getRemainingMillis();
        }
        return 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, TAG);

        sessionCallback = new SessionCallback();
        mediaSession.setCallback(sessionCallback);

        // Declares that the session handles media buttons, transport controls and queue commands,
        // so controllers can add and remove queue items through the callback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Passing the session token to the browser service lets connected clients build
        // controllers for this session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setQueueTitle(getString(R.string.now_playing));

        notificationHelper = new MediaNotificationHelper(this);

        notificationCallback = new NotificationCallback();
        // notificationCallback is the only path by which the player's metadata and state reach the
        // session and the notification.
        player = new StationPlayer(this, notificationCallback);
    }

    @Override
    public void onDestroy() {
        // The player is stopped (focus released, noisy receiver unregistered) and the sleep timer
        // cancelled before the session goes. Nulling sessionCallback makes updateQueue and
        // onLoadChildren skip it afterwards.
        player.stop();
        setSleepTimer(0);
        sessionCallback = null;
        mediaSession.release();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task asks the service to stop as well.
        stopSelf();
    }

    /**
     * Rebuilds the queue from the isPlayable() items. The old queue is cleared only when at
     * least one such item exists, so a list with none leaves it in place, though it is still
     * republished.
     */
    private void updateQueue(List<MediaBrowserCompat.MediaItem> mediaItems) {
        boolean queueCleared = false;

        // Example: for a browsable folder followed by stations A and B, A clears the queue once,
        // then A and B are appended. Their queue ids are their media ids' hashCode() values, and
        // the current index becomes 0.
        for (MediaBrowserCompat.MediaItem mediaItem : mediaItems) {
            if (mediaItem.isPlayable()) {
                if (!queueCleared) {
                    queueCleared = true;

                    if (sessionCallback != null) {
                        sessionCallback.clearQueue();
                    }
                }
                if (sessionCallback != null) {
                    sessionCallback.onAddQueueItem(mediaItem.getDescription());
                }
            }
        }

        if (sessionCallback != null) {
            sessionCallback.publishQueue();
        }
    }

    /**
     * Keeps its own queue list and index, apart from the queue the session publishes. The local
     * list drives onPrepare() and skipping, while lookups by id read the published list.
     */
    public class SessionCallback extends MediaSessionCompat.Callback {
        private final List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        /**
         * -1 means there is no current entry. The first onAddQueueItem moves it to 0, and
         * clearQueue resets it.
         */
        private int currentIndex = -1;
        /**
         * Metadata of the current entry, loaded by onPrepare() and passed to preparePlayer(). It
         * is null when nothing was loaded or the id had no metadata.
         */
        private MediaMetadataCompat currentMetadata;

        @Override
        public void onPause() {
            player.pause();
        }

        @Override
        public void onPlay() {
            // Play is ignored while the local queue is empty, so nothing starts before an item has
            // been queued.
            if (!hasQueueItems()) {
                return;
            }
            player.play();
        }

        @Override
        public void onStop() {
            player.stop();
            // The session is deactivated after the player stops. onPrepare() and
            // onMetadataChanged() activate it again.
            mediaSession.setActive(false);
        }

        @Override
        public void onSeekTo(long pos) {
            player.seekTo(pos);
        }

        @Override
        public void onSkipToNext() {
            // Advances with wrap-around. With 3 items, index 2 becomes 0. An empty queue has no
            // current entry, as in onSkipToPrevious.
            currentIndex = queue.isEmpty() ? -1 : ++currentIndex % queue.size();
            // Nulled first so that when onPrepare() loads nothing, the player is not prepared with the
            // previous entry's metadata.
            currentMetadata = null;
            onPrepare();
            preparePlayer(currentMetadata);
        }

        @Override
        public void onSkipToPrevious() {
            // Steps back with wrap-around: index 0 or -1 goes to the last entry, so with 3 items,
            // 0 becomes 2. An empty queue gives -1.
            currentIndex = (currentIndex <= 0) ? queue.size() - 1 : --currentIndex;
            currentMetadata = null;
            onPrepare();
            preparePlayer(currentMetadata);
        }

        @Override
        public void onPrepare() {
            // Metadata is loaded only for a valid index on a non-empty queue. Otherwise
            // currentMetadata keeps its value, which the skip methods have already set to null.
            if (currentIndex >= 0 && !queue.isEmpty()) {
                String mediaId = queue.get(currentIndex).getDescription().getMediaId();
                currentMetadata = MediaLibrary.getMetadata(RadioService.this, mediaId);

                // An id without metadata leaves the session's metadata and active flag unchanged.
                if (currentMetadata != null) {
                    mediaSession.setMetadata(currentMetadata);

                    // activate the session if it is not active yet
                    if (!mediaSession.isActive()) {
                        mediaSession.setActive(true);
                    }
                }
            }
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            super.onSkipToQueueItem(queueId);
            // The position is looked up in the published queue. An id that is not found falls back
            // to the first entry.
            int index = findIndexById(queueId);
            currentIndex = index == -1 ? 0 : index;
            currentMetadata = null;
            onPrepare();
            preparePlayer(currentMetadata);
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // Queue ids are description.getMediaId().hashCode(), and findQueueIndex compares against a
            // string's hashCode in the same way. The first item added becomes current. Nothing is
            // published until publishQueue.
            queue.add(new MediaSessionCompat.QueueItem(description, description.getMediaId().hashCode()));
            currentIndex = currentIndex == -1 ? 0 : currentIndex;
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // The entry is found by the queue id that onAddQueueItem gave it
            for (MediaSessionCompat.QueueItem item : queue) {
                if (item.getQueueId() == description.getMediaId().hashCode()) {
                    queue.remove(item);
                    break;
                }
            }
            // The index is reset to -1 only when the removal emptied the queue.
            currentIndex = queue.isEmpty() ? -1 : currentIndex;
            // Unlike onAddQueueItem, a removal publishes the queue at once.
            mediaSession.setQueue(queue);
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            // Children load asynchronously. Only when a list arrives is the queue rebuilt, the id
            // played through onPlayFromMediaId and a play counted. A null id is ignored.
            super.onPrepareFromMediaId(mediaId, extras);
            if (mediaId != null) {
                MediaLibrary.ItemsCallback callback = new MediaLibrary.ItemsCallback() {
                    @Override
                    public void onChildrenLoaded(List<MediaBrowserCompat.MediaItem> items) {
                        if (items != null) {
                            updateQueue(items);
                            onPlayFromMediaId(mediaId, extras);
                            AppPreferences.incrementPlays(RadioService.this);
                        }
                    }
                };
                MediaLibrary.loadChildrenAsync(callback, RadioService.this, mediaId);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            // Reads SLEEP_TIMER_DURATION in milliseconds. A missing key reads as 0, which only
            // cancels any running timer.
            if (action.equals("ACTION_SET_SLEEP_TIMER")) {
                if (extras != null) {
                    long duration = extras.getLong("SLEEP_TIMER_DURATION");
                    setSleepTimer(duration);
                }
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            // Replies with result code 0 and the remaining milliseconds under
            // SLEEP_TIMER_REMAINING. Other commands get no reply here.
            if (command.equals("COMMAND_GET_SLEEP_TIMER")) {
                Bundle resultData = new Bundle();
                resultData.putLong("SLEEP_TIMER_REMAINING", getSleepTimerRemaining());
                cb.send(0, resultData);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);

            int index = findQueueIndex(mediaId);

            // When the id is already in the published queue, only the index moves and that entry
            // is prepared, without reloading anything.
            if (index != -1) {
                currentIndex = index;
                onPrepare();

            } else {
                // Not in the current queue: load the item's category and rebuild the queue from it
                String[] keyToPath = MediaIds.splitKey(mediaId);
                String key = keyToPath[0];
                String category = keyToPath[1];
                if (key != null) {
                    String path = key;
                    if (category != null) {
                        path = MediaIds.buildPath(key, category);
                    }

                    List<MediaBrowserCompat.MediaItem> mediaItems =
                            MediaLibrary.loadChildren(RadioService.this, path);
                    updateQueue(mediaItems);
                    // Looked up again after updateQueue, because findQueueIndex reads through
                    // mediaSession.getController().getQueue() rather than the local list.
                    int indexFound = findQueueIndex(mediaId);
                    if (indexFound != -1) {
                        currentIndex = indexFound;
                    } else {
                        // An id missing from the rebuilt queue starts the first entry instead.
                        currentIndex = 0;
                    }
                    onPrepare();
                }
            }
            // Runs on every path, so when the key is null the player is prepared with whatever
            // currentMetadata already held.
            preparePlayer(currentMetadata);
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // A search needs extras and a non-empty query. Without EXTRA_MEDIA_FOCUS the first
            // COUNTRY_TOP item plays; otherwise the query is mapped to a category by
            // resolveCategory() and that category's first item plays.
            if (extras != null) {
                extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
                if (!TextUtils.isEmpty(query)) {
                    List<MediaBrowserCompat.MediaItem> mediaItems;
                    String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
                    if (focus == null) {
                        mediaItems = MediaLibrary.loadChildren(RadioService.this, "COUNTRY_TOP");
                        if (mediaItems.size() > 0) {
                            // The queue is rebuilt before onPlayFromMediaId(), so the item is
                            // found in the published queue and its category is not loaded again.
                            updateQueue(mediaItems);
                            MediaBrowserCompat.MediaItem item = mediaItems.get(0);
                            if (item != null) {
                                onPlayFromMediaId(item.getMediaId(), extras);
                            }
                        }
                    } else {
                        String category = resolveCategory(query);
                        mediaItems = MediaLibrary.loadChildren(RadioService.this, category);
                        if (mediaItems.size() > 0) {
                            updateQueue(mediaItems);
                            MediaBrowserCompat.MediaItem item = mediaItems.get(0);
                            if (item != null) {
                                onPlayFromMediaId(item.getMediaId(), extras);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Runs for every event with the stop key code, key down and key up alike. The default
            // handling still runs afterwards.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP) {
                player.stop();
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        /**
         * Matches the id's hashCode against queue ids read through the controller's getQueue(), and
         * returns -1 when none match.
         */
        private int findQueueIndex(String mediaId) {
            List<MediaSessionCompat.QueueItem> queue = mediaSession.getController().getQueue();
            if (queue != null) {
                for (MediaSessionCompat.QueueItem item : queue) {
                    // The first entry whose queue id equals the id's hashCode() wins.
                    if (mediaId.hashCode() == item.getQueueId()) {
                        return queue.indexOf(item);
                    }
                }
            }
            return -1;
        }

        private String resolveCategory(String focus) {
            if (focus == null) {
                return "COUNTRY_TOP";
            }

            // Matching ignores case. For example, "Favourite stations" gives FAVORITES, and "jazz"
            // gives GENRE/Jazz when a genre named Jazz exists.
            focus = focus.toLowerCase();
            if (focus.contains("favorite") || focus.contains("favourite")) {
                return "FAVORITES";
            }

            if (focus.contains("recent") || focus.contains("recently")) {
                return "RECENTS";
            }

            // Only an exact genre name, ignoring case, matches. Any other text falls back to
            // COUNTRY_TOP.
            List<Genre> genres = RadioUtils.loadGenres(RadioService.this, false);
            if (genres != null) {
                for (Genre genre : genres) {
                    if (genre.getName().toLowerCase().equals(focus)) {
                        return "GENRE/" + genre.getName();
                    }
                }
            }
            return "COUNTRY_TOP";
        }

        private void preparePlayer(final MediaMetadataCompat metadataCompat) {
            player.prepare(metadataCompat);
        }

        /**
         * Also resets the index and metadata, so the next onAddQueueItem makes its item current.
         */
        private void clearQueue() {
            queue.clear();
            currentMetadata = null;
            currentIndex = -1;
        }

        private boolean hasQueueItems() {
            return !queue.isEmpty();
        }

        /**
         * Pushes the local list to the session, which is where findQueueIndex() and
         * findIndexById() read it back.
         */
        private void publishQueue() {
            mediaSession.setQueue(queue);
        }

        /**
         * Position of the entry with this id in the list from the controller's getQueue(), or -1.
         */
        public int findIndexById(long queueId) {
            List<MediaSessionCompat.QueueItem> queue = mediaSession.getController().getQueue();
            int index = 0;
            for (MediaSessionCompat.QueueItem item : queue) {
                if (queueId == item.getQueueId()) {
                    return index;
                }
                index++;
            }
            return -1;
        }
    }

    /**
     * Receives the player's reports, sets them on the session and turns each playback state into a
     * notification update.
     */
    public class NotificationCallback extends PlaybackCallback {
        private final NotificationUpdater updater = new NotificationUpdater();

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // New metadata from the player also activates the session if it is not active yet.
            mediaSession.setMetadata(metadata);

            if (!mediaSession.isActive()) {
                mediaSession.setActive(true);
            }

            // The notification is rebuilt with the new metadata and the state the session
            // currently holds.
            updater.updateMetadata(mediaSession.getController().getPlaybackState(), metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // The state is set on the session first. States without a case below, such as
            // STATE_NONE, change only the session.
            mediaSession.setPlaybackState(state);

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_BUFFERING:
                    updater.showBuffering(state);
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    updater.showPlaying(state);
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    updater.showPaused(state);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    updater.hideNotification();
                    break;
                case PlaybackStateCompat.STATE_ERROR:
                    updater.showError(state);
                    break;
            }
        }

        /**
         * Every notification uses id 412, so each update replaces the previous one, including the
         * one passed to startForeground().
         */
        class NotificationUpdater {

            private void showPlaying(PlaybackStateCompat state) {
                // A NullPointerException while building or posting is caught, which leaves the
                // previous notification in place.
                try {
                    Notification notification = notificationHelper.buildNotification(
                            player.getMetadata(),
                            state,
                            RadioService.this.getSessionToken());
                    if (notification != null) {
                        notificationHelper.getNotificationManager().notify(412,
                                notification);
                    }
                } catch (NullPointerException ignored) {
                }
            }

            private void showPaused(PlaybackStateCompat state) {
                try {
                    Notification notification = notificationHelper.buildNotification(
                            player.getMetadata(),
                            state,
                            RadioService.this.getSessionToken());
                    if (notification != null) {
                        notificationHelper.getNotificationManager().notify(412,
                                notification);
                    }
                } catch (NullPointerException ignored) {
                }
            }

            private void showBuffering(PlaybackStateCompat state) {
                try {
                    Notification notification = notificationHelper.buildNotification(
                            player.getMetadata(),
                            state,
                            RadioService.this.getSessionToken());

                    if (notification != null) {
                        // Buffering is the only state that promotes the service. The first time,
                        // it starts the service and calls startForeground() with the notification;
                        // later buffering states only update it.
                        if (!foreground) {
                            // Starting the service explicitly keeps it running after browsing
                            // clients unbind.
                            ContextCompat.startForegroundService(RadioService.this, new Intent(RadioService.this, RadioService.class));
                            startForeground(412, notification);
                            foreground = true;
                        } else {
                            notificationHelper.getNotificationManager().notify(
                                    412,
                                    notification
                            );
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }

            private void showError(PlaybackStateCompat state) {
                try {
                    Notification notification = notificationHelper.buildNotification(
                            player.getMetadata(),
                            state,
                            RadioService.this.getSessionToken());
                    if (notification != null) {
                        notificationHelper.getNotificationManager().notify(412,
                                notification);
                    }
                } catch (NullPointerException ignored) {
                }
            }

            private void hideNotification() {
                // A stopped state takes the service out of the foreground, removes its
                // notification and asks the service to stop. cancelAll() also clears any other
                // notification posted through that manager.
                stopForeground(true);
                stopSelf();
                notificationHelper.getNotificationManager().cancelAll();
                foreground = false;
            }

            private void updateMetadata(PlaybackStateCompat state, MediaMetadataCompat metadata) {
                try {
                    Notification notification = notificationHelper.buildNotification(
                            metadata,
                            state,
                            RadioService.this.getSessionToken());
                    if (notification != null) {
                        notificationHelper.getNotificationManager().notify(412,
                                notification);
                    }
                } catch (NullPointerException ignored) {
                }
            }
        }
    }
}
