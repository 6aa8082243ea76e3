/*
 * One call per cancel, carrying the result code and the answering engine's tag.
 */
package com.qihoo.videocloud.p2p;

/**
 * Result of P2PServer.cancelTask: the error code (ERROR_XXX) and the tag of the engine that
 * answered (TAG_COMMON or the engine's name).
 */
public interface CancelTaskCallback {
    void onCallback(int errorCode, String tag);
}
