/*
 * Device stand-in: the media player of the receiver app on a Cast device, which the Cast
 * framework's RemoteMediaClient controls through Play services. It plays what it is loaded with as
 * a receiver does: it opens the media's content URL and reads the stream as it plays. It reports
 * BUFFERING, PLAYING once the stream's data arrives, PAUSED when paused, and IDLE with the reason
 * ERROR when the stream cannot be opened or read, FINISHED when it ends; each status reaches the
 * client's callbacks on the main thread. Requests give no PendingResult (their callers read none).
 */
package am.radiogr.device;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {
    private final List<RemoteMediaClient.Callback> callbacks = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    // Changes whenever the player leaves the stream it was reading
    private final AtomicInteger stream = new AtomicInteger();
    private MediaQueueItem item;
    private int mediaSessionId;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaInfo media, MediaLoadOptions options) {
        mediaSessionId++;
        // Of the load options only autoplay is read; the play position, playback rate and custom
        // data a real receiver honours are ignored.
        item = new MediaQueueItem.Builder(media).setItemId(mediaSessionId).setAutoplay(options.getAutoplay()).build();
        if (options.getAutoplay()) {
            play(media.getContentId());
        } else {
            stop();
            update(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        }
        return null;
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
        stop();
        update(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        return null;
    }

    @Implementation
    protected boolean isPlaying() {
        MediaStatus status = getMediaStatus();
        return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
    }

    @Implementation
    protected MediaQueueItem getCurrentItem() {
        MediaStatus status = getMediaStatus();
        return status == null ? null : status.getQueueItemById(status.getCurrentItemId());
    }

    @Implementation
    protected MediaStatus getMediaStatus() {
        if (item == null) {
            return null;
        }
        try {
            MediaStatus status = new MediaStatus(new JSONObject().put("mediaSessionId", mediaSessionId));
            status.setPlayerState(playerState);
            status.setIdleReason(idleReason);
            status.setMediaInfo(item.getMedia());
            status.setQueueItems(Collections.singletonList(item));
            status.setCurrentItemId(item.getItemId());
            return status;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void registerCallback(RemoteMediaClient.Callback callback) {
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterCallback(RemoteMediaClient.Callback callback) {
        callbacks.remove(callback);
    }

    private void play(String url) {
        int playing = stream.incrementAndGet();
        update(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        Thread player = new Thread(() -> {
            int reason = MediaStatus.IDLE_REASON_FINISHED;
            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                byte[] buffer = new byte[2048];
                for (boolean started = false; stream.get() == playing && in.read(buffer) != -1; started = true) {
                    if (!started) {
                        post(playing, MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
                    }
                    Thread.sleep(100); // played as it arrives
                }
            } catch (IOException e) {
                reason = MediaStatus.IDLE_REASON_ERROR;
            } catch (InterruptedException e) {
                return;
            }
            post(playing, MediaStatus.PLAYER_STATE_IDLE, reason);
        });
        player.setDaemon(true);
        player.start();
    }

    private void post(int playing, int state, int reason) {
        main.post(() -> {
            if (stream.get() == playing) {
                update(state, reason);
            }
        });
    }

    /** Leaves the stream being played (the receiver app stops with its session). */
    void stop() {
        stream.incrementAndGet();
    }

    private void update(int state, int reason) {
        playerState = state;
        idleReason = reason;
        // Only onStatusUpdated is called, while the real client also calls onMetadataUpdated and
        // the queue callbacks when the loaded media changes.
        for (RemoteMediaClient.Callback callback : new ArrayList<>(callbacks)) {
            callback.onStatusUpdated();
        }
    }
}
