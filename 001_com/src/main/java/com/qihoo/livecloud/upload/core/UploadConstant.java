/*
 * Shared constants for the upload code: the two upload modes, request type names, the
 * Authorization header key, the HTTP status that ends a form upload, the result codes sent with
 * data points, and the stage types those data points are tagged with.
 */
package com.qihoo.livecloud.upload.core;

/**
 * Upload配置
 */
public class UploadConstant {

    /**
     * Log tag passed to every UploadLogger call in the form upload code.
     */
    public final static String TAG = "Upload";

    /** 数据上传类型 */
    public final static int UPLOAD_TYPE_BLOCK = 1;
    public final static int UPLOAD_TYPE_FORM = 2;

    /** 块上传请求类型 */
    public final static String BLOCK_REQUEST = "Object.request";
    /** 整体上传请求类型 */
    public final static String FORM_REQUEST = "Object.upload";
    /** 请求头Authorization Key */
    public final static String AUTHORIZATION = "Authorization";
    public final static String DEFAULT_URI = "defaultUri";

    /**
     * Form upload treats only this status as final: it reports failure instead of retrying, and
     * every other error code leads to a retry.
     */
    public final static int HTTP_ERROR_401 = 401;

    /** 成功 */
    public final static int DOT_SUCCESS_CODE = 0;
    /** 解析返回数据错误 */
    public final static int DOT_SUCCESS_RESULT_ERR = -997;
    /** 上传失败 */
    public final static int DOT_UPLOAD_FAILED = -998;
    /** 上传取消 */
    public final static int DOT_UPLOAD_CANCEL = -999;
    /** 读取文件出错 */
    public final static int DOT_READ_FILE_FAILED = -996;
    /** 块上传成功 */
    public final static int DOT_FINISH_BLOCKUPLOAD_BLOCKID = -2;
    /** 整体上传成功 */
    public final static int DOT_FINISH_FORMUPLOAD_BLOCKID = -4;

    /**
     * 数据埋点阶段类型
     *
     */
    public interface StageType {
        /** 整体上传 */
        int ST_FORM_UPLOAD = 1;
        /** 块上传请求 */
        int ST_SLICE_REQUEST = 2;
        /** 块上传 */
        int ST_BLOCK_UPLOAD = 3;
        /** 上传字节 */
        int ST_BYTEARRAY_FORM_UPLOAD = 4;
        /** 小文件提交 */
        int ST_COMMIT = 5;
        /** 上传完成 */
        int ST_FINISH = 6;
        /** 取消上传 */
        int ST_CANCEL = 7;
        /** 测试网络速度 */
        int ST_SPEED_TEST = 8;
    }
}
