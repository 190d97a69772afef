/*
 * Turns a media session's metadata and playback state into a media-style notification for the
 * radio service. The constructor builds five button actions once and clears notifications this app
 * already posted. buildNotification rejects metadata without a media id, then createBuilder picks
 * the title and text from the state, makes sure the channel exists on Android O and later, and
 * adds buttons in a fixed order: previous, play or stop, next, close. Each button is gated on the
 * state or on its action bit. Nothing here posts the notification; callers reach the manager
 * through getNotificationManager.
 */
package am.radiogr.mediasession.service.notification;

import am.radiogr.MainActivity;
import am.radiogr.R;
import am.radiogr.mediasession.service.RadioService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

/**
 * Builds and manages notifications
 */
public class MediaNotificationHelper {

    private final RadioService radioService;
    private final NotificationManager notificationManager;

    /**
     * Built once and reused in every notification. Each wraps a media-button PendingIntent that
     * hands its PlaybackStateCompat action to MediaButtonReceiver. The stop button sends
     * ACTION_PAUSE, while close sends ACTION_STOP.
     */
    private final NotificationCompat.Action playAction;
    private final NotificationCompat.Action stopAction;
    private final NotificationCompat.Action previousAction;
    private final NotificationCompat.Action nextAction;
    private final NotificationCompat.Action closeAction;

    public MediaNotificationHelper(RadioService radioService) {
        this.radioService = radioService;
        notificationManager = (NotificationManager) radioService.getSystemService(Context.NOTIFICATION_SERVICE);

        playAction = new NotificationCompat.Action(
                R.drawable.ic_play_arrow_white_24dp,
                this.radioService.getString(R.string.play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this.radioService, PlaybackStateCompat.ACTION_PLAY));

        stopAction = new NotificationCompat.Action(
                R.drawable.ic_stop_white_24dp,
                this.radioService.getString(R.string.stop),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this.radioService, PlaybackStateCompat.ACTION_PAUSE));

        nextAction = new NotificationCompat.Action(
                R.drawable.ic_skip_next_white_24dp,
                this.radioService.getString(R.string.next),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this.radioService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        previousAction = new NotificationCompat.Action(
                R.drawable.ic_skip_previous_white_24dp,
                this.radioService.getString(R.string.previous),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this.radioService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        closeAction = new NotificationCompat.Action(
                R.drawable.ic_close_white_24dp,
                this.radioService.getString(R.string.close),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this.radioService, PlaybackStateCompat.ACTION_STOP));

        // Removes every notification this app has posted, so none from an earlier run stays
        // visible before the first build.
        notificationManager.cancelAll();
    }

    /**
     * state is dereferenced without a check, and buildNotification checks only metadata, so the
     * caller must pass a non-null state. Title is always the artist key. Text depends on the
     * state.
     */
    private NotificationCompat.Builder createBuilder(PlaybackStateCompat state, MediaSessionCompat.Token token, MediaMetadataCompat metadata) {

        if (isOreoOrLater()) {
            createChannel();
        }

        String title;
        String text;
        if (state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            text = radioService.getString(R.string.loading);
        } else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            text = radioService.getString(R.string.stopped);
        } else {
            // Playing, stopped, error or none: the stream title is shown, falling back to genre
            // when the title key is absent.
            title = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            if (text == null) {
                text = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
            }
        }

        // This id must match the one createChannel registers. NotificationCompat ignores the
        // channel id before Android O.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(radioService, "am.radiogr.audio.notification");

        Bitmap albumArt = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        if (albumArt != null) {
            builder.setLargeIcon(albumArt);
        }

        builder.setColor(ContextCompat.getColor(radioService, R.color.theme_primary))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(createContentIntent())
                .setContentTitle(title)
                .setContentText(text)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(radioService, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Actions are added in order, and setShowActionsInCompactView refers to these positions.
        // Example: playing with both skip bits set gives previous(0), stop(1), next(2), so all
        // three show compact. Paused gives previous, play, next, close, which leaves close out of
        // the compact view.
        if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
            builder.addAction(previousAction);

        // While buffering, stop is offered so loading can be cancelled. Both branches set up an
        // identical MediaStyle.
        if (state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            builder.addAction(stopAction);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setMediaSession(token);
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            mediaStyle.setShowCancelButton(false);
            mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(radioService, PlaybackStateCompat.ACTION_STOP));
            builder.setStyle(mediaStyle);

        } else {

            // Only STATE_PLAYING gets stop. Paused, stopped, error and none get play.
            builder.addAction(state.getState() == PlaybackStateCompat.STATE_PLAYING ? stopAction : playAction);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setMediaSession(token);
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            mediaStyle.setShowCancelButton(false);
            mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(radioService, PlaybackStateCompat.ACTION_STOP));
            builder.setStyle(mediaStyle);
        }

        if ((state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(nextAction);
        }

        // Close appears only when playback is paused or has failed. Both close and the swipe-away
        // delete intent send ACTION_STOP.
        if ((state.getState() == PlaybackStateCompat.STATE_PAUSED || state.getState() == PlaybackStateCompat.STATE_ERROR)) {
            builder.addAction(closeAction);
        }

        return builder;
    }

    /**
     * Runs on every build from Android O on, so the lookup skips re-creation once the channel
     * exists. The system keeps an existing channel's settings, so editing these values does not
     * change a channel already created on a device. LOW importance makes the notification silent.
     */
    private void createChannel() {
        if (notificationManager.getNotificationChannel("am.radiogr.audio.notification") == null) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("am.radiogr.audio.notification", radioService.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setDescription(radioService.getString(R.string.notification_channel_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Opens MainActivity, and SINGLE_TOP reuses an instance already on top. Request code 501 with
     * FLAG_CANCEL_CURRENT replaces the PendingIntent issued by the previous build.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(radioService, MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(radioService, 501, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Build a notification using the information from the given media session.
     */
    public Notification buildNotification(MediaMetadataCompat metadata, PlaybackStateCompat state, MediaSessionCompat.Token token) {
        // Returns null when metadata or its media id is missing, so callers must handle a null
        // notification.
        if (metadata == null || metadata.getDescription().getMediaId() == null) {
            return null;
        }

        return createBuilder(state, token, metadata).build();
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
