package stubs.transcode;

import com.qihoo.livecloud.play.jni.TranscodeMultiStream;
import com.qihoo.videocloud.model.RemuxLayoutParam;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the transcoder library's layout remux (TranscodeMultiStream's natives): as
 * ShadowTranscodeStream, onto a canvas of width x height, with num layouts (RemuxLayoutParam);
 * a num that does not match the list is an error.
 */
@Implements(TranscodeMultiStream.class)
public class ShadowTranscodeMultiStream {

    @Implementation
    protected long createDualNative() {
        return Remuxer.create();
    }

    @Implementation
    protected int startDualRemuxNative(long inst, int type, String fileIn, int num,
                                       List<RemuxLayoutParam> remuxLayoutParams, int width, int height, int rate,
                                       float fps, String fileOut, String decryptKey, Map<String, Object> o,
                                       TranscodeMultiStream.TranscodeMsgCallBack callBack) {
        return ShadowTranscodeStream.start(inst, fileIn, num, remuxLayoutParams, width, height, fileOut,
                callBack::onMsg);
    }

    @Implementation
    protected int destoryDualNative(long inst) {
        return ShadowTranscodeStream.destroy(inst);
    }
}
