/*
 * Holds the identifiers sent with upload requests and turns them into a request parameter map.
 * Fields come from the constructors or setters. getConfigHash then copies each non-empty value
 * under its wire key, renaming uid to "userid", and adds the fixed sdkver and the device's OS
 * release. Each call also draws a new random "r", so two maps built from the same config differ in
 * that entry.
 */
package com.qihoo.livecloud.upload;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Random;

public class LiveCloudUploadConfig {
    private String uid;
    private String sid;
    private String cid;
    /**
     * Read from the device once, when the object is built; there is no setter, so it never changes
     * afterwards.
     */
    private String os = Build.VERSION.RELEASE;
    private String net;
    private String rid;
    private String mid;

    private String pid;
    private String ver;
    /**
     * Keeps only the value drawn by the most recent getR call; each getConfigHash call overwrites
     * it.
     */
    private int r;
    private Random random = new Random();


    private static final String VERSION_2 = "2.3.1.20033101";

    /**
     * pid is set only here; the full constructor calls this(), so both constructors give
     * "android".
     */
    public LiveCloudUploadConfig() {
        pid = "android";
    }

    public LiveCloudUploadConfig(String uid, String sid, String cid, String ver, String net, String rid, String mid) {
        this();
        this.uid = uid;
        this.sid = sid;
        this.cid = cid;
        this.ver = ver;
        this.net = net;
        this.rid = rid;
        this.mid = mid;
    }

    public String getUid(){
        return uid;
    }

    public void setUid(final String uid){
        this.uid = uid;
    }

    public String getSid(){
        return sid;
    }

    public void setSid(final String sid){
        this.sid = sid;
    }

    public String getCid(){
        return cid;
    }

    public void setCid(final String cid){
        this.cid = cid;
    }

    public String getVer(){
        return ver;
    }

    public void setVer(final String ver){
        this.ver = ver;
    }

    public String getNet(){
        return net;
    }

    public void setNet(final String net){
        this.net = net;
    }

    public String getRid(){
        return rid;
    }

    public void setRid(final String rid){
        this.rid = rid;
    }

    public String getMid(){
        return mid;
    }

    public void setMid(final String mid){
        this.mid = mid;
    }

    public String getPid(){
        return pid;
    }

    public static String getSdkver(){
        return VERSION_2;
    }

    private String getOs(){
        return os;
    }

    /**
     * Draws a fresh value on every call and records it in r before returning it.
     */
    private int getR(){
        r = Math.abs(random.nextInt());
        return r;
    }

    public HashMap<String, String> getConfigHash(){
        HashMap<String, String> map = new HashMap<String, String>();

        // TextUtils.isEmpty treats null and "" alike, so an unset field leaves its key out
        // entirely; with uid null the map has no "userid" entry.
        if(!TextUtils.isEmpty(getUid())) {
            map.put("userid", getUid());
        }

        if(!TextUtils.isEmpty(getSid())) {
            map.put("sid", getSid());
        }

        if(!TextUtils.isEmpty(getCid())) {
            map.put("cid", getCid());
        }

        if(!TextUtils.isEmpty(getPid())) {
            map.put("pid", getPid());
        }

        if(!TextUtils.isEmpty(getVer())) {
            map.put("ver", getVer());
        }

        if(!TextUtils.isEmpty(getSdkver())) {
            map.put("sdkver", getSdkver());
        }

        if(!TextUtils.isEmpty(getOs())) {
            map.put("os", getOs());
        }

        if(!TextUtils.isEmpty(getNet())) {
            map.put("net", getNet());
        }

        if(!TextUtils.isEmpty(getRid())) {
            map.put("rid", getRid());
        }

        if(!TextUtils.isEmpty(getMid())) {
            map.put("mid", getMid());
        }

        // Added with no emptiness check, so "r" is present in every map returned.
        map.put("r", String.valueOf(getR()));

        return map;
    }
}
