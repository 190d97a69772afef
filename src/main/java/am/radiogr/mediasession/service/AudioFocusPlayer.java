/*
 * Base class for a player that wraps playback hooks written by subclasses with audio focus
 * handling and a receiver for audio becoming noisy. Callers use the final play(), pause() and
 * stop(). play() asks for focus and starts playback only if focus is granted. pause() and stop()
 * give up the noisy receiver, and stop() always releases focus, before calling onPause() or
 * onStop(). The inner focus listener ducks, pauses or resumes on focus changes. It shares the
 * pausedByFocusLoss flag with pause(), so a transient loss keeps the focus request alive until
 * gain returns.
 */
package am.radiogr.mediasession.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;

public abstract class AudioFocusPlayer {
    private static final IntentFilter noisyFilter = new IntentFilter(
            AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final Context context;
    private final AudioFocusListener focusListener;
    private final AudioManager audioManager;
    /**
     * Set only when a transient loss paused playback. While it is true, pause() keeps focus, and
     * the next AUDIOFOCUS_GAIN calls play() again. Every gain clears it.
     */
    private boolean pausedByFocusLoss = false;

    /**
     * Tracks whether noisyReceiver is registered, so each register and unregister call runs once
     * per cycle. Unregistering a receiver that is not registered would throw.
     */
    private boolean registered = false;
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Goes through the final pause(), so focus is released and this receiver is
                // unregistered as well.
                if (isPlaying()) {
                    pause();
                }
            }
        }
    };

    public AudioFocusPlayer(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioFocusListener();
    }

    protected abstract void onPlay();

    protected abstract void onPause();

    protected abstract void onStop();

    public abstract boolean isPlaying();

    public abstract void prepare(MediaMetadataCompat metadataCompat);

    public abstract void seekTo(long pos);

    public abstract void setVolume(float volume);

    public abstract MediaMetadataCompat getMetadata();

    public final void pause() {
        // A transient loss sets the flag first, so focus is kept and the listener can still
        // receive the gain that resumes playback.
        if (!pausedByFocusLoss) {
            focusListener.abandonFocus();
        }
        unregisterNoisyReceiver();
        onPause();
    }

    public final void play() {
        // When focus is refused, nothing happens: no receiver is registered and onPlay() is not
        // called.
        if (focusListener.requestFocus()) {
            registerNoisyReceiver();
            onPlay();
        }
    }

    public final void stop() {
        focusListener.abandonFocus();
        unregisterNoisyReceiver();
        onStop();
    }

    private void registerNoisyReceiver() {
        if (!registered) {
            context.registerReceiver(noisyReceiver, noisyFilter);
            registered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (registered) {
            context.unregisterReceiver(noisyReceiver);
            registered = false;
        }
    }

    private final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resumes only after a pause caused by transient loss, and only if playback
                    // has not restarted since. Otherwise a playing player gets full volume back
                    // after ducking.
                    if (!pausedByFocusLoss || isPlaying()) {
                        if (isPlaying()) {
                            setVolume(1.0F);
                        }
                    } else {
                        if (!isPlaying()) {
                            play();
                        }
                    }
                    pausedByFocusLoss = false;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setVolume(0.2F);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (isPlaying()) {
                        // Set before pause() so that pause() skips abandonFocus().
                        pausedByFocusLoss = true;
                        pause();
                    }
                    break;

                // Permanent loss pauses as the user does, giving focus up: no gain follows it.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()) {
                        pausedByFocusLoss = false;
                        pause();
                    }
                    break;
            }
        }

        private void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        /**
         * Asks for long-lived focus on the music stream. Any result other than
         * AUDIOFOCUS_REQUEST_GRANTED counts as refused.
         */
        private boolean requestFocus() {
            return audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }
}
