/*
 * A single-method result listener; the url argument is what the caller should hand to the player.
 */
package com.qihoo.videocloud.p2p;

/**
 * Result of P2PServer.createTask: the error code (ERROR_XXX), the url to play (the P2P engine's
 * local url, or the source url when the task is not made or P2P is not used) and the tag of the
 * engine that answered (TAG_COMMON or the engine's name).
 */
public interface CreateTaskCallback {
    void onCallback(int errorCode, String url, String tag);
}
