/*
 * Device stand-in: the device's MP3 audio decoder (Robolectric has no media codecs). Each MPEG
 * audio frame it is given decodes to one frame's worth of 16-bit stereo PCM (1152 samples); the
 * sound itself is not decoded, as no speaker listens here.
 */
package am.radiogr.device;

import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

public class AudioDecoder {
    private static final String NAME = "device.audio.decoder.mpeg";
    private static final int PCM_FRAME_BYTES = 1152 * 2 * 2;

    static void install() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(8192, PCM_FRAME_BYTES,
                (ByteBuffer in, ByteBuffer out) -> {
                    boolean frame = in.hasRemaining();
                    in.position(in.limit());
                    if (frame) {
                        // Any non-empty input yields 4608 zero bytes (1152 × 2 channels × 2
                        // bytes); a real decoder yields the decoded samples.
                        out.put(new byte[PCM_FRAME_BYTES]);
                    }
                }));
    }
}
