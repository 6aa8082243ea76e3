package stubs.transcode;

import com.qihoo.livecloud.play.jni.TranscodeStream;
import com.qihoo.videocloud.model.RemuxLayoutParam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the transcoder library's stream remux (TranscodeStream's natives): a Remuxer copies
 * the whole source container to the output (with the video size set to width x height when both
 * are given) and reports progress, then success with param 0 (complete) or -1 (error); destroy
 * stops it and reports success with param 1 (destroyed). ShadowTranscodeMultiStream does the same
 * for the layout form.
 */
@Implements(TranscodeStream.class)
public class ShadowTranscodeStream {

    @Implementation
    protected long createDualNative() {
        return Remuxer.create();
    }

    @Implementation
    protected int startDualRemuxNative(long inst, int inbufferType, String inFileUrl, int num,
                                       List<RemuxLayoutParam> remuxLayoutParams, int width, int height, int rate,
                                       float fps, String outFileUrl, String decryptKey, Map<String, Object> o,
                                       TranscodeStream.TranscodeMsgCallBack callBack) {
        return start(inst, inFileUrl, num, remuxLayoutParams, width, height, outFileUrl, callBack::onMsg);
    }

    @Implementation
    protected int destoryDualNative(long inst) {
        return destroy(inst);
    }

    /** the input's layouts must be as many as num; each instance keeps its callback for destroy */
    static int start(long inst, String in, int num, List<RemuxLayoutParam> layouts, int width, int height, String out,
                     Remuxer.Callback cb) {
        Remuxer remuxer = Remuxer.get(inst);
        if (remuxer == null) {
            return -1;
        }
        remuxer.destroyCallback = cb;
        if (num != (layouts == null ? 0 : layouts.size())) {
            cb.onMsg(Remuxer.COMMAND_SUCCESS, -1);
            return 0;
        }
        return remuxer.start(in, out, 0, 0, width, height, Remuxer.COMMAND_SUCCESS, -1, cb);
    }

    static int destroy(long inst) {
        Remuxer remuxer = Remuxer.get(inst);
        int ret = Remuxer.destroy(inst);
        if (remuxer != null && remuxer.destroyCallback != null) {
            remuxer.destroyCallback.onMsg(Remuxer.COMMAND_SUCCESS, 1);
        }
        return ret;
    }
}
