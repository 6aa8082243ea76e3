/*
 * Holds process-wide interactive live settings in one lazily created singleton. The settings cover
 * the vendor, app id, token, AES key, stream id, push and pull addresses, audio options, latency
 * mode, heartbeat and channel values. QHLiveCloudEngine.createHostInEngine reads the vendor, app
 * id and token from here, so they have to be set before an engine is created. If they are missing,
 * it logs an error and returns null. Fields are plain and unsynchronized, except the engine-loaded
 * flag.
 */
package com.qihoo.livecloud.interact.interactsdk;

import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.zego.zegoavkit2.ZegoAVKitCommon;

import java.util.concurrent.atomic.AtomicBoolean;

public class QHLiveCloudConfig {

    /**
     * The JVM initializes this nested class, and with it the instance, only on the first
     * getInstance call. Class initialization runs once, so every caller gets the same object
     * without explicit locking.
     */
    private static class QHLiveCloudConfigHold {
        private static QHLiveCloudConfig instance = new QHLiveCloudConfig();
    }

    public static QHLiveCloudConfig getInstance() {
        return QHLiveCloudConfigHold.instance;
    }

    private QHLiveCloudConfig() {

    }

    private String mAppId;
    private String mVendor;
    private String mToken;
    private String mAesKey;
    private String streamId;
    private String pushAddress;
    private String pullAddress;
    private LiveCloudConfig mLiveCloudConfig;
    /**
     * These three start at 0 and are not touched by release().
     */
    private int mAudioEncodeSamplerate = 0;
    private int mAudioBitrate = 0;
    private int mUseASRConfig = 0;
    public ZegoAVKitCommon.ZegoLatencyMode getZegoLatencyMode() {
        return zegoLatencyMode;
    }

    public void setZegoLatencyMode(ZegoAVKitCommon.ZegoLatencyMode zegoLatencyMode) {
        this.zegoLatencyMode = zegoLatencyMode;
    }

    /**
     * Stays null until setZegoLatencyMode is called, and release() does not clear it.
     */
    private ZegoAVKitCommon.ZegoLatencyMode zegoLatencyMode;



    /**
     * Starts at 0, the same value release() restores.
     */
    private long mServerTimeAdjust = 0;
    /**
     * Starts at 15 and keeps its current value across release().
     */
    private int heartbeat_duration = 15;
    private boolean isUseManageRoom = false;//是否启用zego的房间管理系统
    private int mChannelNo = 0;

    /**
     * Atomic, so the loaded flag can be read and written from different threads without a lock.
     * Unlike the connection fields, release() leaves it unchanged.
     */
    private AtomicBoolean mHasLoadEngine = new AtomicBoolean(false);

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppid() {
        return mAppId;
    }

    public void setVendor(String isp) {
        mVendor = isp;
    }

    public String getVendor() {
        return mVendor;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public void setAesKey(String aesKey) {
        mAesKey = aesKey;
    }

    public String getAesKey() {
        return mAesKey;
    }

    public void setStreamId(String streamid) {
        streamId = streamid;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setPushAddress(String addr) {
        pushAddress = addr;
    }

    public String getPushAddress() {
        return pushAddress;
    }

    public void setPullAddress(String pullAddr) {
        pullAddress = pullAddr;
    }

    public String getPullAddress() {
        return pullAddress;
    }

    public void setLiveCloudConfig(LiveCloudConfig config) { mLiveCloudConfig = config; }

    public LiveCloudConfig getLiveCloudConfig() { return mLiveCloudConfig; }

    public void setServerTimeAdjust(long adjust) { mServerTimeAdjust = adjust; }

    public long getServerTimeAdjust() { return mServerTimeAdjust; }

    public void setHeartbeat_duration(int duration) { heartbeat_duration = duration;}

    public int getHeartbeat_duration() { return heartbeat_duration; }

    public boolean isUseManageRoom() { return isUseManageRoom; }

    public void setUseManageRoom(boolean useManageRoom) { isUseManageRoom = useManageRoom; }

    public void setChannelNo(int no) {mChannelNo = no;}

    public int getChannelNo() {return mChannelNo;}

    public void setAudioEncodeSamplerate(int audioSamplerate) {
        mAudioEncodeSamplerate = audioSamplerate;
    }

    public int getAudioEncodeSamplerate() {
        return mAudioEncodeSamplerate;
    }

    public void setAudioBitrate(int bitrate) {
        mAudioBitrate = bitrate;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    public void setUseASRConfig(int useASRConfig) {
        mUseASRConfig = useASRConfig;
    }

    public int getUseASRConfig() {
        return mUseASRConfig;
    }

    public boolean getHasLoadEngine() {
        return mHasLoadEngine.get();
    }

    public void setHasLoadEngine(boolean hasLoadEngine) {
        mHasLoadEngine.set(hasLoadEngine);
    }

    /**
     * Returns the stream id, the same value as getStreamId().
     */
    @Deprecated
    public String getSN() { return streamId; }
    
    /**
     * Resets only the connection values: ids, credentials, addresses, LiveCloudConfig and the
     * server time adjustment. Heartbeat, room management, channel number, audio, ASR and latency
     * settings and the loaded flag keep whatever was set before.
     */
    public void release() {
        mAppId = null;
        mVendor = null;
        mToken = null;
        mAesKey = null;
        streamId = null;
        pushAddress = null;
        pullAddress = null;
        mLiveCloudConfig = null;
        mServerTimeAdjust = 0L;
    }

    /**
     * Channel number, audio, ASR, latency and loaded-flag values are not part of this text.
     */
    @Override
    public String toString() {
        return "QHLiveCloudConfig{" +
                "mAppId='" + mAppId + '\'' +
                ", mVendor='" + mVendor + '\'' +
                ", mToken='" + mToken + '\'' +
                ", mAesKey='" + mAesKey + '\'' +
                ", streamId='" + streamId + '\'' +
                ", pushAddress='" + pushAddress + '\'' +
                ", pullAddress='" + pullAddress + '\'' +
                ", mLiveCloudConfig=" + mLiveCloudConfig +
                ", mServerTimeAdjust=" + mServerTimeAdjust +
                ", heartbeat_duration=" + heartbeat_duration +
                ", isUseManageRoom=" + isUseManageRoom +
                '}';
    }
}
