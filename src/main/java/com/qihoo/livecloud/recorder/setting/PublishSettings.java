/*
 * Holds publish options as plain mutable fields, each with a getter and setter that does no
 * validation. The string fields default to empty, retry_maxTime defaults to 180, and the other
 * fields default to zero. toString prints every field under its field name, which differs from
 * some of the accessor names.
 */
package com.qihoo.livecloud.recorder.setting;

public class PublishSettings implements BaseSettings {

    private String sid = "";    //流id
    /**
     * Stays at zero unless setMax_retry is called; its getter and setter use a different name from
     * the field.
     */
    private int retry_max;      //网络错误重试最大次数
    private int retry_maxTime = 180; //网络错误重试的持续时间
    private String mp4FileName = ""; //录制到指定文件名
    private int needMp4Optimize = 0; //是否对录制视频优化
    /**
     * Stored as an int flag through setOnlyToFile and getOnlyToFile, and the setter accepts any
     * value without checking it.
     */
    private int isOnlyToFile = 0;    //是否仅仅录制到文件,0表示不是，可同时推流，1表示仅仅录制到文件
    private String rtmpPushAddr = ""; //推流地址

    //发送数据在sendbuffer中积压的最大值，单位为字节
    private int socketBufferSize = 0;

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

    public void setOnlyToFile(int onlyToFile) {
        isOnlyToFile = onlyToFile;
    }

    public int getMp4Optimize() {
        return needMp4Optimize;
    }

    public void setMp4Optimize(int mp4Optimize) {
        needMp4Optimize = mp4Optimize;
    }

    public int getRetry_maxTime() {
        return retry_maxTime;
    }

    public void setRetry_maxTime(int retry_maxTime) {
        this.retry_maxTime = retry_maxTime;
    }

    public void setSocketBufferSize(int socketBufferSize) {
        this.socketBufferSize = socketBufferSize;
    }

    public int getSocketBufferSize() {
        return socketBufferSize;
    }

    @Override
    public String toString() {
        // The labels use field names such as retry_max and isOnlyToFile rather than the accessor
        // names, and string values are wrapped in single quotes.
        return "PublishSettings{" +
                "sid='" + sid + '\'' +
                ", retry_max=" + retry_max +
                ", retry_maxTime=" + retry_maxTime +
                ", mp4FileName='" + mp4FileName + '\'' +
                ", needMp4Optimize=" + needMp4Optimize +
                ", isOnlyToFile=" + isOnlyToFile +
                ", rtmpPushAddr='" + rtmpPushAddr + '\'' +
                ", socketBufferSize=" + socketBufferSize +
                '}';
    }
}
