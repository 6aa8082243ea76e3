/*
 * Holds the identity of one publish session as twelve string fields, each set through its own
 * setter before the object is handed on. Nothing is checked or defaulted, so a field that is never
 * set stays null.
 */
package com.qihoo.livecloud.tools;

/**
 * Identity of one publish session as the stats and scheduling natives take it: channel, user,
 * app version, business, session, machine, network, stream name, sign and its timestamp; the
 * interactive room server also takes the service name and the app key.
 */
public class LiveCloudConfig {
    private String cid;
    private String uid;
    /**
     * ver, bid, mid and ts have setters but no getters here; within this class only toString reads
     * them.
     */
    private String ver;
    private String bid;
    private String sid;
    private String mid;
    private String net;
    private String sn;
    private String sign;
    private String ts;
    private String sname;
    private String appKey;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String toString() {
        // Leaves out sname and appKey. Every other field is printed, sign and ts included, and a
        // null field prints as "null".
        return "LiveCloudConfig{cid=" + cid + ", uid=" + uid + ", ver=" + ver + ", bid=" + bid + ", sid=" + sid
                + ", mid=" + mid + ", net=" + net + ", sn=" + sn + ", sign=" + sign + ", ts=" + ts + "}";
    }
}
