/*
 * Plain mutable holder for one append-upload block: where it goes, its index and hash, the
 * last-block flag and the raw bytes in data.
 */
package com.qihoo.livecloud.upload.appendupload;

public class LiveCloudAppendUploadParam {
    public String uid;
    public String bucket;
    public String objectName;
    //不为空时，onTranscode产品线将调用
    public String tid;
    //不为空时，onLiveCloud产品线将调用
    public String host;
    //当前上传数据块的id，从0开始到N
    public int blockid;
    //当前上传数据块的hash值
    public String bhash;
    //当有值非1时，服务器会立即返回。表示这是最后一块数据
    public int is_last;
    //直播用的channel id
    public String scid;
    public byte[] data;
}
