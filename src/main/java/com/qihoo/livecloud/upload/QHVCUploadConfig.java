/*
 * Gives LiveCloudUploadConfig a second name, passing each constructor's arguments to it unchanged.
 */
package com.qihoo.livecloud.upload;

public class QHVCUploadConfig extends LiveCloudUploadConfig {
    public QHVCUploadConfig () {
        super();
    }

    public QHVCUploadConfig (String uid, String sid, String cid, String ver, String net, String rid, String mid) {
        super(uid, sid, cid, ver, net, rid, mid);
    }
}
