/*
 * Holds the options for one publish session as mutable fields behind plain getters and setters,
 * and prints them all in toString; no setter checks or converts its argument, so passing null
 * replaces an empty-string default.
 */
package com.qihoo.livecloud.recorder.setting;

public class PublishSettings implements BaseSettings {

    //----------Publish Settings----------

    private String sid = "";
    /**
     * Starts at 0 until setMax_retry is called; the accessor names use max_retry while the field
     * and toString use retry_max.
     */
    private int retry_max;
    private String mp4FileName = "";
    /**
     * Kept as an int and stored unchanged by setMp4Optimize, so any value is accepted, not only 0
     * or 1.
     */
    private int needMp4Optimize = 0; // default: DO NOT OPTIMIZE
    private int isOnlyToFile = 0; // default values is 0
    private String rtmpPushAddr = "";


    //---------------rtmp推流地址
    public String getRtmpPushAddr() {
        return rtmpPushAddr;
    }

    public void setRtmpPushAddr(String rtmpPushAddr) {
        this.rtmpPushAddr = rtmpPushAddr;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getMax_retry() {
        return retry_max;
    }

    public void setMax_retry(int max_retry) {
        this.retry_max = max_retry;
    }

    public String getMp4FileName() {
        return mp4FileName;
    }

    public void setMp4FileName(String mp4FileName) {
        this.mp4FileName = mp4FileName;
    }

    public int getOnlyToFile() {
        return isOnlyToFile;
    }

    public void setOnlyToFile(int isOnlyToFile) {
        this.isOnlyToFile = isOnlyToFile;
    }

    public int getMp4Optimize() {
        return needMp4Optimize;
    }

    public void setMp4Optimize(int needMp4Optimize) {
        this.needMp4Optimize = needMp4Optimize;
    }

    @Override
    public String toString() {
        return "PublishSettings{" +
                "sid='" + sid + '\'' +
                ", retry_max=" + retry_max +
                ", mp4FileName='" + mp4FileName + '\'' +
                ", needMp4Optimize=" + needMp4Optimize +
                ", isOnlyToFile=" + isOnlyToFile +
                ", rtmpPushAddr='" + rtmpPushAddr + '\'' +
                '}';
    }
}
