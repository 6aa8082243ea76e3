/*
 * Holds the identifying fields of an upload client and flattens them into a map of string request
 * parameters through getConfigHash. The no-argument constructor fixes the platform to "android"
 * and the OS to the device release. The full constructor chains to it and then fills in the rest.
 * Setters can change any field except pid afterwards, and each map build draws a fresh random "r"
 * value.
 */
package com.qihoo.livecloud.upload;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Random;

public class LiveCloudUploadConfig {
    /**
     * Returned by getSdkver and sent under the "sdkver" key.
     */
    static private final String VERSION_2 = "3.1.9.22092301";
    private String uid;
    private String sid;
    private String cid;
    private String ver;
    private String os;
    private final String pid;//平台，在sdk中全部都android
    /**
     * Each instance has its own generator, created in the no-argument constructor.
     */
    private Random random;
    /**
     * Stores only the last value handed out by getR and is never read elsewhere.
     */
    private int r;
    private String net;
    private String rid;
    private String mid;

    public LiveCloudUploadConfig(){
        this.pid = "android";
        this.os = Build.VERSION.RELEASE;
        this.random = new Random();
    }
    public LiveCloudUploadConfig(String uid,String sid,String cid,String ver,String net,String rid,String mid){
        // Must run first so that pid, os and random are set; without it random stays null and
        // getConfigHash throws.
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


    private String getOs() {
        return os;
    }

    private int getR(){
       this.r = Math.abs(random.nextInt());
       return this.r;
    }

    /**
     * Builds a new map on every call and omits any field that is null or empty, so the key set
     * varies. For example, with only uid "42" set, it yields userid, pid, sdkver, os when the
     * release is non-empty, and r. Note that uid is sent under the key "userid".
     */
    public HashMap<String,String> getConfigHash(){
        HashMap<String,String> hashMap = new HashMap<>();
        if(!TextUtils.isEmpty(this.getUid()))
            hashMap.put("userid",this.getUid());
        if(!TextUtils.isEmpty(this.getSid()))
            hashMap.put("sid",this.getSid());
        if(!TextUtils.isEmpty(this.getCid()))
            hashMap.put("cid",this.getCid());
        if(!TextUtils.isEmpty(this.getPid()))
            hashMap.put("pid",this.getPid());
        if(!TextUtils.isEmpty(this.getVer()))
            hashMap.put("ver",this.getVer());
        if(!TextUtils.isEmpty(this.getSdkver()))
            hashMap.put("sdkver",this.getSdkver());
        if(!TextUtils.isEmpty(this.getOs()))
            hashMap.put("os",this.getOs());
        if(!TextUtils.isEmpty(this.getNet()))
            hashMap.put("net",this.getNet());
        if(!TextUtils.isEmpty(this.getRid()))
            hashMap.put("rid",this.getRid());
        if(!TextUtils.isEmpty(this.getMid()))
            hashMap.put("mid",this.getMid());
        // Added unconditionally, so two maps built from the same config differ at least in r.
        hashMap.put("r",String.valueOf(this.getR()));
        return hashMap;
    }

    public static String getSdkver() {
        return VERSION_2;
    }
}
