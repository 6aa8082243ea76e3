package stubs.transcode;

import com.qihoo.livecloud.play.jni.PlayUtil;
import com.qihoo.videocloud.model.MediaCodecInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the codec probe of the native player library (PlayUtil's native, in libjplayer):
 * it reads the MP4 header of the source (a file path, a file:// or an http URL) and names the
 * codec of the first video and audio track from its sample entry (avc1 is "h264", hvc1 "hevc",
 * mp4a "aac", jpeg "mjpeg", others their four letters). A source it can't open or read gives a
 * MediaCodecInfo without codecs.
 */
@Implements(PlayUtil.class)
public class ShadowPlayUtil {

    @Implementation
    protected static MediaCodecInfo getMediaCodecInfoNative(String streamUrl, String encryptKey, int decryptType) {
        MediaCodecInfo info = new MediaCodecInfo();
        try (DataInputStream in = new DataInputStream(Remuxer.open(streamUrl))) {
            final ByteBuffer moov = ByteBuffer.wrap(Remuxer.readHead(in, false).moov);
            Remuxer.children(moov, 0, moov.capacity(), (type, s, e) -> {
                if (type == Remuxer.fourcc("trak")) {
                    int[] track = Remuxer.handlerAndFormat(moov, s, e);
                    String field = track[0] == Remuxer.fourcc("vide") ? "videoCodec"
                            : track[0] == Remuxer.fourcc("soun") ? "audioCodec" : null;
                    if (field != null && track[1] != 0) {
                        try {
                            java.lang.reflect.Field f = MediaCodecInfo.class.getDeclaredField(field);
                            f.setAccessible(true);
                            if (f.get(info) == null) {
                                f.set(info, name(track[1]));
                            }
                        } catch (ReflectiveOperationException ex) {
                            throw new IllegalStateException(ex);
                        }
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            // nothing probed
        }
        return info;
    }

    private static String name(int format) {
        String fourcc = new String(ByteBuffer.allocate(4).putInt(format).array()).trim();
        switch (fourcc) {
            case "avc1":
            case "avc3":
                return "h264";
            case "hvc1":
            case "hev1":
                return "hevc";
            case "mp4a":
                return "aac";
            case "jpeg":
            case "mjpa":
            case "mjpb":
                return "mjpeg";
            default:
                return fourcc;
        }
    }
}
