/*
 * Mutable holder for one upload's figures: two strings (uri, dip), connect and response times,
 * average speed, total byte count, error code, block ID and retry count. Callers fill it through
 * the setters and read it back through the getters. Nothing is computed or validated, so every
 * number stays at zero until it is set.
 */
package com.qihoo.livecloud.tools;

public class UploadDataInfo {
    String uri, dip;
    int conTime, respTime, errCode, blockID, retryCnt;
    double avgSpeed;
    long totalBytes;

    public UploadDataInfo() {
    }

    /**
     * Returns an empty string instead of null when no uri has been set; getDip does the same for
     * dip.
     */
    public String getUri() {
        return uri != null ? uri : "";
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDip() {
        return dip != null ? dip : "";
    }

    public void setDip(String dip) {
        this.dip = dip;
    }

    public int getConTime() {
        return conTime;
    }

    public void setConTime(int conTime) {
        this.conTime = conTime;
    }

    public int getRespTime() {
        return respTime;
    }

    public void setRespTime(int respTime) {
        this.respTime = respTime;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getBlockID() {
        return blockID;
    }

    public void setBlockID(int blockID) {
        this.blockID = blockID;
    }

    public int getRetryCnt() {
        return retryCnt;
    }

    public void setRetryCnt(int retryCnt) {
        this.retryCnt = retryCnt;
    }

    /**
     * Appends dip as stored, so an unset dip prints as null here even though getDip returns an
     * empty string; uri is not part of the output.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UploadDataInfo{");
        sb.append("dip='").append(dip).append('\'');
        sb.append(", conTime=").append(conTime);
        sb.append(", respTime=").append(respTime);
        sb.append(", avgSpeed=").append(avgSpeed);
        sb.append(", totalBytes=").append(totalBytes);
        sb.append(", errCode=").append(errCode);
        sb.append(", blockID=").append(blockID);
        sb.append(", retryCnt=").append(retryCnt);
        sb.append('}');
        return sb.toString();
    }
}
