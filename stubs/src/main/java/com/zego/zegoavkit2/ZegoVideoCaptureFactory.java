package com.zego.zegoavkit2;

/**
 * Stand-in for the external video capture factory of the RTC engine library (not served): the
 * library asks it for a capture device per camera and hands the device back when done.
 */
public abstract class ZegoVideoCaptureFactory {
    protected abstract ZegoVideoCaptureDevice create(String deviceId);

    protected abstract void destroy(ZegoVideoCaptureDevice device);
}
