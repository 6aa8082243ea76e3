/*
 * Listener contract through which player events reach the caller: preparation, buffering,
 * progress, cache duration, seeking, completion, size changes, info and error codes, rendered
 * frames, capture messages and user-defined data bytes.
 */
package com.qihoo.livecloud;

import java.nio.ByteBuffer;

public interface OnLiveCloudCallback {

    void onPrepared();

    void onBufferingUpdate(int what, int extra);

    void onProgressChange(int what, int extra);

    void onCacheDuration(long value);

    void onSeekComplete();

    void onCompletion();

    void onSizeChanged(int width, int height);

    void onInfo(int what, long extra);

    void onError(int what, long extra);

    void onDvRenderCb(long frame, long width, long height);

    void onCapMsg(int id1, int id2, int id3, int id4, ByteBuffer buffer, long lo);

    void onUserDefineData(byte[] bytes);

}
