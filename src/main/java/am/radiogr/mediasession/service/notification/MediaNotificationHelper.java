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

import androidx.core.app.i_2;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

/**
 * Builds and manages notifications
 */
public class MediaNotificationHelper {

    private final RadioService radioService;
    private final NotificationManager notificationManager;

    private final i_2.a playAction;
    private final i_2.a stopAction;
    private final i_2.a previousAction;
    private final i_2.a nextAction;
    private final i_2.a closeAction;

    public MediaNotificationHelper(RadioService radioService) {
        this.radioService = radioService;
        notificationManager = (NotificationManager) radioService.getSystemService(Context.NOTIFICATION_SERVICE);

        playAction = new i_2.a(
                R.drawable.ic_play_arrow_white_24dp,
                this.radioService.getString(R.string.play),
                MediaButtonReceiver.a(this.radioService, PlaybackStateCompat.ACTION_PLAY));

        stopAction = new i_2.a(
                R.drawable.ic_stop_white_24dp,
                this.radioService.getString(R.string.stop),
                MediaButtonReceiver.a(this.radioService, PlaybackStateCompat.ACTION_PAUSE));

        nextAction = new i_2.a(
                R.drawable.ic_skip_next_white_24dp,
                this.radioService.getString(R.string.next),
                MediaButtonReceiver.a(this.radioService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        previousAction = new i_2.a(
                R.drawable.ic_skip_previous_white_24dp,
                this.radioService.getString(R.string.previous),
                MediaButtonReceiver.a(this.radioService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        closeAction = new i_2.a(
                R.drawable.ic_close_white_24dp,
                this.radioService.getString(R.string.close),
                MediaButtonReceiver.a(this.radioService, PlaybackStateCompat.ACTION_STOP));

        // Clears every notification this app has already posted, so nothing from an earlier run of
        // the service stays on screen before the first new build.
        notificationManager.cancelAll();
    }

    private i_2.d_2 createBuilder(PlaybackStateCompat state, MediaSessionCompat.Token token, MediaMetadataCompat metadata) {

        // getNotificationChannel and createNotificationChannel exist only from API 26, so
        // createChannel must not run on older devices.
        if (isOreoOrLater()) {
            createChannel();
        }

        String title;
        String text;
        // The title is always the artist; only the second line changes. Buffering shows the
        // loading text, paused shows the stopped text, and any other state shows the track title,
        // or the genre when there is no title.
        if (state.h() == PlaybackStateCompat.STATE_BUFFERING) {
            title = metadata.d(MediaMetadataCompat.METADATA_KEY_ARTIST);
            text = radioService.getString(R.string.loading);
        } else if (state.h() == PlaybackStateCompat.STATE_PAUSED) {
            title = metadata.d(MediaMetadataCompat.METADATA_KEY_ARTIST);
            text = radioService.getString(R.string.stopped);
        } else {
            title = metadata.d(MediaMetadataCompat.METADATA_KEY_ARTIST);
            text = metadata.d(MediaMetadataCompat.METADATA_KEY_TITLE);
            if (text == null) {
                text = metadata.d(MediaMetadataCompat.METADATA_KEY_GENRE);
            }
        }

        // This channel id must match the one registered in createChannel.
        final i_2.d_2 builder = new i_2.d_2(radioService, "am.radiogr.audio.notification");

        // Album art is optional. When the metadata has none, no bitmap is set.
        Bitmap albumArt = metadata.b(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        if (albumArt != null) {
            builder.a(albumArt);
        }

        builder.a(ContextCompat.getColor(radioService, R.color.theme_primary))
                .d(R.drawable.ic_notification)
                .a(createContentIntent())
                .b(title)
                .a((CharSequence) text)
                .b(MediaButtonReceiver.a(radioService, PlaybackStateCompat.ACTION_STOP))
                .e(1);

        // Buttons are added in the order previous, play or stop, next, close. Previous and next
        // show only when the state's action bits contain them. StationPlayer sets both bits in
        // every state.
        if ((state.a() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
            builder.a(previousAction);

        // Both branches build the same style and differ only in the middle button. Buffering
        // always shows stop. Otherwise the button is stop while playing and play in any other
        // state, including stopped and error.
        if (state.h() == PlaybackStateCompat.STATE_BUFFERING) {
            builder.a(stopAction);

            androidx.media.k.a mediaStyle = new androidx.media.k.a();
            mediaStyle.a(token);
            mediaStyle.a(0, 1, 2);
            mediaStyle.a(false);
            mediaStyle.a(MediaButtonReceiver.a(radioService, PlaybackStateCompat.ACTION_STOP));
            builder.a(mediaStyle);

        } else {

            builder.a(state.h() == PlaybackStateCompat.STATE_PLAYING ? stopAction : playAction);

            androidx.media.k.a mediaStyle = new androidx.media.k.a();
            mediaStyle.a(token);
            mediaStyle.a(0, 1, 2);
            mediaStyle.a(false);
            mediaStyle.a(MediaButtonReceiver.a(radioService, PlaybackStateCompat.ACTION_STOP));
            builder.a(mediaStyle);
        }

        if ((state.a() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.a(nextAction);
        }

        // Close appears only when paused or in error, never while playing or buffering.
        if ((state.h() == PlaybackStateCompat.STATE_PAUSED || state.h() == PlaybackStateCompat.STATE_ERROR)) {
            builder.a(closeAction);
        }

        return builder;
    }

    private void createChannel() {
        // Because of this check, edits to the channel settings below take effect only on devices
        // where the channel does not exist yet.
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
     * FLAG_CANCEL_CURRENT replaces the pending intent with request code 501 on every build.
     * SINGLE_TOP reuses MainActivity when it is already on top.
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
        // Returns null when there is no metadata or no media id, the same value StationPlayer
        // stores as mediaId. Callers must handle null. state must be non-null, because
        // createBuilder reads it without a check.
        if (metadata == null || metadata.b().d() == null) {
            return null;
        }

        return createBuilder(state, token, metadata).a();
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }
}
