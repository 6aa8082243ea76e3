package stubs.transcode;

import com.qihoo.livecloud.play.jni.Transcode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

/**
 * Stand-in for the transcoder library's remux entry (Transcode's natives), which is not in this
 * repository: each instance is a Remuxer that copies the source's MP4 container to the output
 * over the range [audioStart, audioDuraton) in ms (an end of 0 or past the source's end means its
 * end), reporting progress, success and errors (TranscodeTCommand*) to the callback from its own
 * thread. stopRemux and destory stop a running copy without a further message.
 */
@Implements(Transcode.class)
public class ShadowTranscode {

    public static void reset() {
        Remuxer.reset();
    }

    @Implementation
    protected long createNative() {
        return Remuxer.create();
    }

    @Implementation
    protected int startRemuxNative(long inst, String fileIn, long audioStart, long audioDuraton, String encryptKey,
                                   int decryptType, String fileOut, Map<String, Object> o,
                                   Transcode.TranscodeMsgCallBack callBack) {
        Remuxer remuxer = Remuxer.get(inst);
        return remuxer == null ? -1 : remuxer.start(fileIn, fileOut, audioStart, audioDuraton, 0, 0,
                Remuxer.COMMAND_ERROR, 0, callBack::onMsg);
    }

    @Implementation
    protected int stopRemuxNative(long inst) {
        Remuxer remuxer = Remuxer.get(inst);
        if (remuxer == null) {
            return -1;
        }
        remuxer.cancel();
        return 0;
    }

    @Implementation
    protected int destoryNative(long inst) {
        return Remuxer.destroy(inst);
    }
}
