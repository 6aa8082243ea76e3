/*
 * Holds one set of server settings as a mutable bean, with a getter and setter for each field
 * except encodeType, whose value is also exposed as a derived H.265 flag through getIsH265.
 * Nothing is validated on set, so any field may be null or zero until a caller fills it in.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

public class ServerAddrs {
    /**
     * The fields have package-private access, so classes in this package can read or write them
     * directly and bypass the setters.
     */
    int proto;
    String appKey;
    String sn;
    String mainAddr;
    String backAddr;
    String encodeType;
    int isRTC;
    String isp;
    String appID;
    String token;
    String aesKey;

    public int getProto() {
        return proto;
    }

    public void setProto(int proto) {
        this.proto = proto;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMainAddr() {
        return mainAddr;
    }

    public void setMainAddr(String mainAddr) {
        this.mainAddr = mainAddr;
    }

    public String getBackAddr() {
        return backAddr;
    }

    public void setBackAddr(String backAddr) {
        this.backAddr = backAddr;
    }

    /**
     * Returns 1 only when encodeType equals "h265" ignoring case, so "H265" gives 1. A null, empty
     * or other value, such as "h264", gives 0.
     */
    public int getIsH265() {
        int ret = 0;
        if (!TextUtils.isEmpty(encodeType)) {
            if ("h265".equalsIgnoreCase(encodeType)) {
                ret = 1;
            }
        }
        return ret;
    }
    public int getIsRTC() {
        return isRTC;
    }

    public void setIsRTC(int isRTC) {
        this.isRTC = isRTC;
    }
    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }
    public String getEncodeType() {
        return encodeType;
    }

    public void setEncodeType(String encodeType) {
        this.encodeType = encodeType;
    }

    @Override
    public String toString() {
        return "ServerAddrs{" +
                "proto=" + proto +
                ", appKey='" + appKey + '\'' +
                ", sn='" + sn + '\'' +
                ", mainAddr='" + mainAddr + '\'' +
                ", backAddr='" + backAddr + '\'' +
                ", encodeType='" + encodeType + '\'' +
                ", isRTC=" + isRTC +
                ", isp='" + isp + '\'' +
                ", appID='" + appID + '\'' +
                ", token='" + token + '\'' +
                ", aesKey='" + aesKey + '\'' +
                '}';
    }
}
