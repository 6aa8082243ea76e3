package com.qihoo.livecloud.interact.api;

/**
 * Renders the local video outside the SDK; handed to the recorder of the external-render path.
 */
public interface QHVCInteractiveLocalVideoRenderCallback {
}
