/*
 * Holds the identifying fields for an upload session and turns them into a map of string request
 * parameters. Callers fill the fields through the seven-argument constructor or the setters, then
 * call getConfigHash. That method copies each non-empty value under its parameter key and adds the
 * fixed pid, the SDK version and the OS release. It also adds a fresh random value under "r". The
 * map is rebuilt on every call, so setter changes appear in the next map.
 */
package com.qihoo.livecloud.upload;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Random;

public class LiveCloudUploadConfig {
    private static final String VERSION_2 = "2.2.1.19122501";
    private String uid;
    private String sid;
    private String cid;
    private String ver;
    private String net;
    private String rid;
    private String mid;
    private String pid;
    /**
     * os is read once from Build.VERSION.RELEASE when the object is created and has no setter.
     */
    private String os = Build.VERSION.RELEASE;
    /**
     * Keeps only the most recent random value, since getR overwrites it on each call.
     */
    private int r;
    private Random random = new Random();

    public LiveCloudUploadConfig() {
        pid = "android";
    }

    public LiveCloudUploadConfig(String uid, String sid, String cid, String ver, String net, String rid, String mid) {
        // Runs the no-argument constructor first so pid is "android" whichever constructor is
        // used.
        this();

        this.uid = uid;
        this.sid = sid;
        this.cid = cid;
        this.ver = ver;
        this.net = net;
        this.rid = rid;
        this.mid = mid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getPid() {
        return pid;
    }

    public static String getSdkver() {
        return VERSION_2;
    }

    private String getOs() {
        return os;
    }

    private int getR() {
        // Draws a new value on every call, so each map from getConfigHash carries a different "r".
        r = Math.abs(random.nextInt());
        return r;
    }

    public HashMap<String, String> getConfigHash() {
        HashMap<String, String> hashMap = new HashMap<String, String>();

        // Null or empty fields are left out of the map rather than sent as empty strings, and uid
        // goes under the key "userid".
        if (!TextUtils.isEmpty(getUid())) {
            hashMap.put("userid", getUid());
        }
        if (!TextUtils.isEmpty(getSid())) {
            hashMap.put("sid", getSid());
        }
        if (!TextUtils.isEmpty(getCid())) {
            hashMap.put("cid", getCid());
        }
        if (!TextUtils.isEmpty(getPid())) {
            hashMap.put("pid", getPid());
        }
        if (!TextUtils.isEmpty(getVer())) {
            hashMap.put("ver", getVer());
        }
        if (!TextUtils.isEmpty(getSdkver())) {
            hashMap.put("sdkver", getSdkver());
        }
        if (!TextUtils.isEmpty(getOs())) {
            hashMap.put("os", getOs());
        }
        if (!TextUtils.isEmpty(getNet())) {
            hashMap.put("net", getNet());
        }
        if (!TextUtils.isEmpty(getRid())) {
            hashMap.put("rid", getRid());
        }
        if (!TextUtils.isEmpty(getMid())) {
            hashMap.put("mid", getMid());
        }

        // "r" is added unconditionally, so the map holds at least this entry even when every field
        // is empty.
        hashMap.put("r", String.valueOf(getR()));

        return hashMap;
    }
}
