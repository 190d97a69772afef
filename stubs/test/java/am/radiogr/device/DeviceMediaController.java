/*
 * Device stand-in: media controllers as Android has them. Robolectric replaces them with fakes
 * that reach no session; this shadow leaves the framework's own controller in place, which talks
 * to the session through the system's media session service (DeviceMediaSession).
 */
package am.radiogr.device;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

@Implements(MediaController.class)
public class DeviceMediaController {
}
