/*
 * Holds the identity and environment fields sent with uploads and turns them into a string map
 * through getConfigHash. Fields are filled by setters or by the seven-argument constructor. The
 * map keeps only non-empty values, reads sdkver from Stats at build time, and draws r fresh from
 * the instance's Random, so two maps built from the same config differ in r.
 */
package com.qihoo.livecloud.upload;

import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.Stats;

import java.util.HashMap;
import java.util.Random;

public class LiveCloudUploadConfig {

    private String uid;
    private String sid;
    private String cid;                         // 客户端id；
    private String pid;                         // 程序；无参构造时为android

    // 研发版本号
    private String ver;

    // SDK版本号，取自Stats.getVersion()
    private String sdkver;

    // 操作系统修订版号(操作系统即平台,此处是ANDROID）
    private String os = android.os.Build.VERSION.RELEASE;

    private String net;                         //网络类型
    private String rid;
    private String mid;

    private int r;                              // 随机数
    private Random random;

    public LiveCloudUploadConfig() {
        random = new Random();
        this.pid = "android";
    }

    /**
     * Unlike the no-argument constructor, this one leaves pid null, and pid has no setter, so maps
     * built from such a config never contain a pid key.
     */
    public LiveCloudUploadConfig(String uid, String sid, String cid, String ver,
                                 String net, String rid, String mid) {
        random = new Random();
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

    /**
     * Each call overwrites sdkver with the current Stats.getVersion(), so the field holds only the
     * last value read.
     */
    public String getSdkver() {
        sdkver = Stats.getVersion();
        return sdkver;
    }

    public String getOs() {
        return os;
    }

    /**
     * Each call draws a new value and stores it in r; Math.abs keeps Integer.MIN_VALUE negative,
     * so the result lies in 0..Integer.MAX_VALUE or equals Integer.MIN_VALUE.
     */
    public int getR() {
        r = Math.abs(random.nextInt());
        return r;
    }

    public HashMap<String, String> getConfigHash() {
        HashMap<String, String> _hash = new HashMap<String, String>();

        // TextUtils.isEmpty treats null and the empty string alike, so unset fields add no key;
        // uid is stored under the key userid.
        if (!TextUtils.isEmpty(getUid())) {
            _hash.put("userid", getUid());
        }

        if (!TextUtils.isEmpty(getSid())) {
            _hash.put("sid", getSid());
        }

        if (!TextUtils.isEmpty(getCid())) {
            _hash.put("cid", getCid());
        }

        if (!TextUtils.isEmpty(getPid())) {
            _hash.put("pid", getPid());
        }

        if (!TextUtils.isEmpty(getVer())) {
            _hash.put("ver", getVer());
        }

        // getSdkver runs twice here, so Stats is queried once for the check and once for the
        // stored value.
        if (!TextUtils.isEmpty(getSdkver())) {
            _hash.put("sdkver", getSdkver());
        }

        if (!TextUtils.isEmpty(getOs())) {
            _hash.put("os", getOs());
        }

        if (!TextUtils.isEmpty(getNet())) {
            _hash.put("net", getNet());
        }

        if (!TextUtils.isEmpty(getRid())) {
            _hash.put("rid", getRid());
        }
        if (!TextUtils.isEmpty(getMid())) {
            _hash.put("mid", getMid());
        }
        // r is the only key added without a check, so every map has it, with a new random value on
        // each call.
        _hash.put("r", String.valueOf(getR()));
        return _hash;
    }
}
