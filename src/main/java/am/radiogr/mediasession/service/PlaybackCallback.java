/*
 * Callback contract through which a player reports new metadata and playback state to its owner.
 */
package am.radiogr.mediasession.service;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public abstract class PlaybackCallback {

    public abstract void onMetadataChanged(MediaMetadataCompat metadata);

    public abstract void onPlaybackStateChanged(PlaybackStateCompat state);
}
