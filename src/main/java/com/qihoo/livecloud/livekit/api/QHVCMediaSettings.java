/*
 * Holds one set of video and audio encoding parameters for the live kit, such as formats, codec
 * size, crop mode, frame rate, sample rate, bitrate and channel setting. A caller chains Builder
 * setters, and build() hands the builder to the private constructor, which copies each value into
 * this object. After that, the values can only be read through the getters.
 * QHVCLiveKitAdvanced.setMediaSettings stores such an object, and getQHVCMediaSettings returns the
 * same reference.
 */
package com.qihoo.livecloud.livekit.api;

import com.qihoo.livecloud.recorder.setting.BaseSettings;

/**
 * Immutable media settings. Instances are made only through Builder.
 */
public class QHVCMediaSettings implements BaseSettings {

    /**
     * The twelve fields below have no setters, so an object keeps whatever the builder held when
     * build() was called.
     */
    private int inputVideoFormat;
    private int outputVideoFormat;
    private int codecWidth;
    private int codecHeight;
    private int cropMode;
    private int fps;
    private int mIFrameInterval;

    private int inputAudioFormat;

    private int outputAudioFormat;
    private int sampleRate;
    private int targetBitrate;

    private int channelConfig;

    /**
     * Being private, this constructor cannot be reached from outside the class, which leaves
     * Builder.build() as the only outside route to an instance.
     */
    private QHVCMediaSettings() {

    }

    /**
     * Each of the twelve builder fields is copied one by one. outputVideoFormat comes last, which
     * changes nothing because the copies do not depend on each other. A field added to both
     * classes but not copied here would keep its Java default of 0.
     */
    private QHVCMediaSettings(Builder builder) {
        this.inputVideoFormat = builder.inputVideoFormat;
        this.codecWidth = builder.codecWidth;
        this.codecHeight = builder.codecHeight;
        this.cropMode = builder.cropMode;
        this.fps = builder.fps;
        this.mIFrameInterval = builder.mIFrameInterval;
        this.inputAudioFormat = builder.inputAudioFormat;
        this.outputAudioFormat = builder.outputAudioFormat;
        this.sampleRate = builder.sampleRate;
        this.targetBitrate = builder.targetBitrate;
        this.channelConfig = builder.channelConfig;
        this.outputVideoFormat = builder.outputVideoFormat;
    }


    public int getInputVideoFormat() {
        return inputVideoFormat;
    }

    public int getCodecWidth() {
        return codecWidth;
    }

    public int getCodecHeight() {
        return codecHeight;
    }

    public int getCropMode() {
        return cropMode;
    }

    public int getFps() {
        return fps;
    }

    public int getIFrameInterval() {
        return mIFrameInterval;
    }

    public int getInputAudioFormat() {
        return inputAudioFormat;
    }

    public int getOutputAudioFormat() {
        return outputAudioFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Unlike the other getters, this one is not an interface override.
     */
    public int getTargetBitrate() {
        // This returns exactly the number given to the builder; 98304 if setTargetBitrate was
        // never called.
        return targetBitrate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getOutputVideoFormat() {
        return outputVideoFormat;
    }

    /**
     * Defaults: 360x640 at 15 fps, I-frame interval 30, audio at 44100 Hz, and target bitrate
     * 96*1024 = 98304. No setter validates its input.
     */
    public static class Builder{

        /**
         * The default input format is 4096 for both video and audio.
         */
        private int inputVideoFormat = EVideoCodecID.V_CODEC_ID_NV21;
        private int outputVideoFormat = EVideoCodecID.V_CODEC_ID_H264;
        /**
         * The defaults give a codec frame 360 wide and 640 tall, so width is smaller than height
         * unless both are set.
         */
        private int codecWidth = 360;
        private int codecHeight = 640;
        private int cropMode = ECropMode.ECROP_CENTER_SCALE;
        private int fps = 15;
        private int mIFrameInterval = 30;

        private int inputAudioFormat = EAudioCodecID.A_CODEC_ID_PCM;
        private int outputAudioFormat = EAudioCodecID.A_CODEC_ID_AAC;
        private int sampleRate = 44100;
        /**
         * 96 * 1024 gives 98304.
         */
        private int targetBitrate = 96 * 1024;
        /**
         * The default is 1, and whatever int is passed to setChannelConfig is kept unchanged.
         */
        private int channelConfig = 1;


        /**
         * Each setter returns this, so calls chain. For example, new
         * Builder().setFps(25).setCodecWidth(720).build() gives fps 25 and width 720, with every
         * other field at its default.
         */
        public Builder setInputVideoFormat(int inputVideoFormat) {
            this.inputVideoFormat = inputVideoFormat;
            return this;
        }

        public Builder setOutputVideoFormat(int outputVideoFormat) {
            this.outputVideoFormat = outputVideoFormat;
            return this;
        }

        public Builder setCodecWidth(int codecWidth) {
            this.codecWidth = codecWidth;
            return this;
        }

        public Builder setCodecHeight(int codecHeight) {
            this.codecHeight = codecHeight;
            return this;
        }

        public Builder setCropMode(int cropMode) {
            this.cropMode = cropMode;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setIFrameInterval(int mIFrameInterval) {
            this.mIFrameInterval = mIFrameInterval;
            return this;
        }

        public Builder setInputAudioFormat(int inputAudioFormat) {
            this.inputAudioFormat = inputAudioFormat;
            return this;
        }

        public Builder setOutputAudioFormat(int outputAudioFormat) {
            this.outputAudioFormat = outputAudioFormat;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setTargetBitrate(int targetBitrate) {
            this.targetBitrate = targetBitrate;
            return this;
        }

        public Builder setChannelConfig(int channelConfig) {
            this.channelConfig = channelConfig;
            return this;
        }

        /**
         * Every field is copied, so later Builder changes do not affect settings already built.
         */
        public QHVCMediaSettings build() {
            // The same builder can be reused: after build(), calling setFps(30) and build() again
            // gives a second object with fps 30, while the first keeps its old value.
            return new QHVCMediaSettings(this);
        }

    }

}
