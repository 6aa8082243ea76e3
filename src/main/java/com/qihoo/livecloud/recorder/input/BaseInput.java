/*
 * Base class for an input source. Subclasses implement the init, unInit, start and stop lifecycle
 * and push data and errors through doCallback and doErrorCallBack. Both forward to whichever
 * InputCallBack was last set.
 */
package com.qihoo.livecloud.recorder.input;

import android.content.Context;

import com.qihoo.livecloud.recorder.setting.MediaSettings;

public abstract class BaseInput {
    public static final int ERROR_AUDIO_INPUT_LENGTH = 0x0000;
    public static final int ERROR_AUDIO_INPUT_EXCEPTION = ERROR_AUDIO_INPUT_LENGTH + 1;
    /**
     * The codes are 0, 1 and 3, each derived from ERROR_AUDIO_INPUT_LENGTH.
     */
    public static final int ERROR_AUDIO_BLUETOOTH_HEADSET_RECONNECTED = ERROR_AUDIO_INPUT_LENGTH + 3;

    protected MediaSettings inputSetting = null;

    public BaseInput() {
    }

    public abstract boolean init(Context context, MediaSettings recordParams);

    public abstract void unInit();

    public abstract void start();

    public abstract void stop();

    /**
     * With no callback registered the buffer is silently dropped, so data produced before
     * setInputCallBack is lost.
     */
    protected void doCallback(byte[] buffer, int length, int timestamp) {
        if (mInputCallBack != null) {
            mInputCallBack.onInput(buffer, length, timestamp);
        }
    }

    protected void doErrorCallBack(final int errorCode, final int obj) {
        if (mInputCallBack != null) {
            mInputCallBack.onError(errorCode, obj);
        }
    }

    protected InputCallBack mInputCallBack = null;

    public void setInputCallBack(InputCallBack callBack) {
        mInputCallBack = callBack;
    }
}
