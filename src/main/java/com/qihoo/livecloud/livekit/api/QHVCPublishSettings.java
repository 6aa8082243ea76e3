/*
 * Holds the publish options for a session in a settings object that the nested Builder fills in
 * and freezes. The builder supplies the defaults: no retries, an empty MP4 file name, both integer
 * flags at 0, a retry time of 180 and a socket buffer size of 0. The outer class has getters but
 * no setters, so values are fixed once build runs.
 */
package com.qihoo.livecloud.livekit.api;

import com.qihoo.livecloud.recorder.setting.BaseSettings;

public class QHVCPublishSettings implements BaseSettings {
    private int retry_max;
    private String mp4FileName;
    private int isOnlyToFile;
    private int needMp4Optimize;
    private int retry_max_time;
    private int socketBufferSize = 0;

    private QHVCPublishSettings() {
    }

    /**
     * Copies every builder field, so later builder calls do not change an instance that was
     * already built. The builder's retryMaxTime lands in retry_max_time, which getRetry_max_time
     * reads.
     */
    private QHVCPublishSettings(Builder builder) {
        this.retry_max = builder.retry_max;
        this.mp4FileName = builder.mp4FileName;
        this.isOnlyToFile = builder.isOnlyToFile;
        this.needMp4Optimize = builder.needMp4Optimize;
        this.retry_max_time = builder.retryMaxTime;
        this.socketBufferSize = builder.socketBufferSize;
    }

    public static class Builder {
        private int retry_max = 0;
        private String mp4FileName = "";
        private int isOnlyToFile = 0;
        private int needMp4Optimize = 0;
        private int retryMaxTime = 180;
        private int socketBufferSize = 0;

        public Builder setMax_retry(int max_retry) {
            this.retry_max = max_retry;
            return this;
        }

        public Builder setMp4FileName(String mp4FileName) {
            this.mp4FileName = mp4FileName;
            return this;
        }

        /**
         * The flag is an int rather than a boolean and is stored as given, with no range check.
         */
        public Builder setOnlyToFile(int onlyToFile) {
            isOnlyToFile = onlyToFile;
            return this;
        }

        public Builder setMp4Optimize(int mp4Optimize) {
            needMp4Optimize = mp4Optimize;
            return this;
        }

        public Builder setRetryMaxTime(int retryMaxTime) {
            this.retryMaxTime = retryMaxTime;
            return this;
        }

        public Builder setSocketBufferSize(int socketBufferSize) {
            this.socketBufferSize = socketBufferSize;
            return this;
        }

        /**
         * Each call makes a new instance, so one builder can produce several settings objects that
         * differ only by setters called in between.
         */
        public QHVCPublishSettings build() {
            return new QHVCPublishSettings(this);
        }

    }

    public int getMax_retry() {
        return retry_max;
    }

    public String getMp4FileName() {
        return mp4FileName;
    }

    public int getOnlyToFile() {
        return isOnlyToFile;
    }

    public int getMp4Optimize() {
        return needMp4Optimize;
    }

    public int getRetry_max_time() {
        return retry_max_time;
    }

    public int getSocketBufferSize() {
        return socketBufferSize;
    }
}
