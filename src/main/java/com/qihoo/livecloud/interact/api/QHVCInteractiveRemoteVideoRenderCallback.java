/*
 * A three-step buffer handoff. dequeueInputBuffer reserves an index, getInputBuffer gives the
 * ByteBuffer at that index to fill, and queueInputBuffer returns it with the frame's user.
 */
package com.qihoo.livecloud.interact.api;

import java.nio.ByteBuffer;

/**
 * Renders a remote user's video outside the SDK: the engine takes a buffer for a frame of the
 * given size, fills it and hands it back with the user it belongs to.
 */
public interface QHVCInteractiveRemoteVideoRenderCallback {

    /** Returns the index of a free buffer for a frame of width x height, or a negative value. */
    int dequeueInputBuffer(int width, int height, int stride);

    /**
     * Takes an index that dequeueInputBuffer returned for the current frame.
     */
    ByteBuffer getInputBuffer(int index);

    /** The buffer at index now holds a frame of user uid. */
    void queueInputBuffer(int index, String uid, int width, int height, int stride);
}
