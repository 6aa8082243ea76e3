/*
 * Plain mutable holder for the fields of an append-upload completion request; every field is
 * public and set directly.
 */
package com.qihoo.livecloud.upload.appendupload;

public class LiveCloudAppendUploadCompleteParam {
    // 业务方uid
    public String uid;
    //上传到CS的bucket，由客户端指定
    public String bucket;
    //上传到CS的objectName，由客户端指定
    public String objectName;
    //onTranscode通道id
    public String tid;
    //上传成功后，回调客户端传递的参数
    public String token;
    public String host;
    public String scid;
}
