/*
 * Collects the capture and encoding settings for one recording: the camera handle, source and
 * encode video sizes, rotation, crop, bitrates and fps, plus the audio input and output format,
 * sample rate, channels, depth and bitrate. Fields start at working defaults and change through
 * plain setters with no checks, except the hardware-encoder flag, which is tied to the platform
 * version. equalsVideoCapture and equalsAudioCapture each compare a fixed subset of these fields.
 */
package com.qihoo.livecloud.recorder.setting;

import android.hardware.Camera;
import android.os.Build;

public class MediaSettings implements BaseSettings {

    // Camera Input Settings
    private Camera camera = null;
    /**
     * Starts at -1 and is only stored, read back and printed; no method here interprets it.
     */
    private int type = -1; // type of camera

    /**
     * Compared by equalsVideoCapture together with outputVideoFormat, so changing either makes
     * that method return false.
     */
    private int inputVideoFormat = EVideoCodecID.V_CODEC_ID_NV21; // EVideoCodecID#V_CODEC_ID_NV21
    private int outputVideoFormat = EVideoCodecID.V_CODEC_ID_H264; // EVideoCodecID#V_CODEC_ID_H264
    private int annexB = 0; // 按照AnnexB编码，=1，按照NAL编码=0
    /**
     * The source defaults are landscape 1280x720 while the codec defaults are portrait 360x640; no
     * method here checks the two sizes against each other or against rotate.
     */
    private int sourceWidth = 1280; // video source width
    private int sourceHeight = 720; // video source height
    private int codecWidth = 360; // video will be encoded to width
    private int codecHeight = 640; // video will be encoded to height
    private int rotate = 0; // rotation to codec ( left/right... )
    private int cropMode = ECropMode.ECROP_CENTER_SCALE;


    /**
     * 480*1280 is 614,400 bit/s, and the peak default 640*1280 is 819,200 bit/s; neither setter
     * compares them, so a peak below the average is accepted.
     */
    private int avgBitrate = 480 * 1280; // default: 480*1280 bit/s
    private int peekBitrate = 640 * 1280; // default: 640*1280 bit/s
    private int fps = 15; // default: 15fps

    // PCM Input Settings
    private int inputAudioFormat = EAudioCodecID.A_CODEC_ID_PCM;
    private int outputAudioFormat = EAudioCodecID.A_CODEC_ID_AAC;
    // Audio Settings
    private int sampleRate = 44100; // 8k, 16k, 44.1k etc.
    private int targetBitrate = 0x8000; // 32768 bit/s
    private int channelConfig = 1; // 1 for mono; 2 for stereo
    private int sampleDepth = 16; // 32uint: Type Depth (8/16/32bit)

    /**
     * Holds only 0 or 1, and is written only by setUseHwEncoderPriorly.
     */
    private int useHwEncoderPriorly = 0;
    /**
     * Defaults to 30; it is only stored, read back and printed here, and takes no part in either
     * comparison.
     */
    private int IDRInterval = 30;

    /**
     * actvityRotate and isFrontCamera are stored and printed but are ignored by both comparison
     * methods.
     */
    private int actvityRotate = 0;
    private boolean isFrontCamera = false;

    public int getActvityRotate() {
        return actvityRotate;
    }

    public void setActvityRotate(int actvityRotate) {
        this.actvityRotate = actvityRotate;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public void setFrontCamera(boolean isFrontCamera) {
        this.isFrontCamera = isFrontCamera;
    }

    public int getIDRInterval() {
        return IDRInterval;
    }

    public void setIDRInterval(int iDRInterval) {
        this.IDRInterval = iDRInterval;
    }

    /**
     * True only when both objects hold the same non-null Camera instance, compared by reference,
     * and match on input and output format, source and codec size, rotate and fps. annexB,
     * cropMode, bitrates, IDRInterval and all audio fields are ignored, so two settings differing
     * only in avgBitrate compare equal, while two with no camera never do.
     */
    public boolean equalsVideoCapture(MediaSettings setting) {
        if (setting == null) {
            return false;
        }
        if (setting.getCamera() != null && camera != null && camera == setting.getCamera()) {
            if (inputVideoFormat != setting.inputVideoFormat)
                return false;
            if (outputVideoFormat != setting.outputVideoFormat)
                return false;
            if (sourceWidth != setting.sourceWidth)
                return false;
            if (sourceHeight != setting.sourceHeight)
                return false;
            if (codecWidth != setting.codecWidth)
                return false;
            if (codecHeight != setting.codecHeight)
                return false;
            if (rotate != setting.rotate)
                return false;
            if (fps != setting.fps)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Compares input audio format, sample rate, channel count and sample depth only, and needs no
     * camera; for example a change from 44100 to 48000 makes it return false, but a new
     * targetBitrate or outputAudioFormat does not.
     */
    public boolean equalsAudioCapture(MediaSettings setting) {
        if (setting == null) {
            return false;
        }
        if (inputAudioFormat != setting.inputAudioFormat)
            return false;
        if (sampleRate != setting.sampleRate)
            return false;
        if (channelConfig != setting.channelConfig)
            return false;
        if (sampleDepth != setting.sampleDepth)
            return false;
        return true;
    }

    // ----------Video Settings-------

    public int getInputVideoFormat() {
        return inputVideoFormat;
    }

    public void setInputVideoFormat(int inputVideoFormat) {
        this.inputVideoFormat = inputVideoFormat;
    }

    public void setOutputVideoFormat(int outputVideoFormat) {
        this.outputVideoFormat = outputVideoFormat;
    }

    public int getOutputVideoFormat() {
        return this.outputVideoFormat;
    }

    public int getAnnexB() {
        return annexB;
    }

    public void setAnnexB(int annexB) {
        this.annexB = annexB;
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public void setSourceWidth(int sourceWidth) {
        this.sourceWidth = sourceWidth;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }

    public void setSourceHeight(int sourceHeight) {
        this.sourceHeight = sourceHeight;
    }

    public int getCodecWidth() {
        return codecWidth;
    }

    public void setCodecWidth(int codecWidth) {
        this.codecWidth = codecWidth;
    }

    public int getCodecHeight() {
        return codecHeight;
    }

    public void setCodecHeight(int codecHeight) {
        this.codecHeight = codecHeight;
    }

    public int getRotate() {
        return rotate;
    }

    /**
     * rotate is part of the video comparison, unlike actvityRotate.
     */
    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public int getCropMode() {
        return cropMode;
    }

    /**
     * cropMode is not part of equalsVideoCapture, so changing it alone keeps the capture
     * comparison true.
     */
    public void setCropMode(int cropMode) {
        this.cropMode = cropMode;
    }

    public int getAvgBitrate() {
        return avgBitrate;
    }

    public void setAvgBitrate(int avgBitrate) {
        this.avgBitrate = avgBitrate;
    }

    public int getPeekBitrate() {
        return peekBitrate;
    }

    public void setPeekBitrate(int peekBitrate) {
        this.peekBitrate = peekBitrate;
    }

    public int getFps() {
        return fps;
    }

    /**
     * fps is part of equalsVideoCapture, so changing it alone makes that comparison return false.
     */
    public void setFps(int fps) {
        this.fps = fps;
    }

    // ----------Audio Settings-------

    public int getInputAudioFormat() {
        return inputAudioFormat;
    }

    public void setInputAudioFormat(int inputAudioFormat) {
        this.inputAudioFormat = inputAudioFormat;
    }

    public int getOutputAudioFormat() {
        return outputAudioFormat;
    }

    public void setOutputAudioFormat(int outputAudioFormat) {
        this.outputAudioFormat = outputAudioFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getTargetBitrate() {
        return targetBitrate;
    }

    /**
     * The target audio bitrate is ignored by equalsAudioCapture.
     */
    public void setTargetBitrate(int targetBitrate) {
        this.targetBitrate = targetBitrate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public int getSampleDepth() {
        return this.sampleDepth;
    }

    public void setSampleDepth(int sampleDepth) {
        this.sampleDepth = sampleDepth;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * equalsVideoCapture compares this reference by identity, so a different Camera object makes
     * that comparison fail even when every size matches.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * An SDK level above 15 means API 16 or newer; passing true on API 15 still stores 0, and
     * passing false always stores 0.
     */
    public void setUseHwEncoderPriorly(boolean flag) {
        if (true == flag && Build.VERSION.SDK_INT > 15) {
            useHwEncoderPriorly = 1;
        } else {
            useHwEncoderPriorly = 0;
        }
    }

    /**
     * Returns the int form rather than a boolean: 1 only when the last setUseHwEncoderPriorly call
     * passed true on API 16 or newer, and 0 before any call.
     */
    public int getUseHwEncoderPriorly() {
        return useHwEncoderPriorly;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, with the camera shown through its own toString.
        return "MediaSettings{" +
                "camera=" + camera +
                ", type=" + type +
                ", inputVideoFormat=" + inputVideoFormat +
                ", outputVideoFormat=" + outputVideoFormat +
                ", annexB=" + annexB +
                ", sourceWidth=" + sourceWidth +
                ", sourceHeight=" + sourceHeight +
                ", codecWidth=" + codecWidth +
                ", codecHeight=" + codecHeight +
                ", rotate=" + rotate +
                ", cropMode=" + cropMode +
                ", avgBitrate=" + avgBitrate +
                ", peekBitrate=" + peekBitrate +
                ", fps=" + fps +
                ", inputAudioFormat=" + inputAudioFormat +
                ", outputAudioFormat=" + outputAudioFormat +
                ", sampleRate=" + sampleRate +
                ", targetBitrate=" + targetBitrate +
                ", channelConfig=" + channelConfig +
                ", sampleDepth=" + sampleDepth +
                ", useHwEncoderPriorly=" + useHwEncoderPriorly +
                ", IDRInterval=" + IDRInterval +
                ", actvityRotate=" + actvityRotate +
                ", isFrontCamera=" + isFrontCamera +
                '}';
    }
}
