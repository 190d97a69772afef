/*
 * Tells playback on the device apart from playback through casting.
 */
package am.radiogr.core;

public enum PlaybackTarget {
    DEVICE,
    CAST;

    PlaybackTarget() {
    }
}
