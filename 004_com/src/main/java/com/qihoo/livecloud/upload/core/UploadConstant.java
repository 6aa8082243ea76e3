/*
 * Shared constants for the upload code: upload type codes, request names, the authorization header
 * name, the 401 code that ends a form upload without retry, the result codes and block ids
 * reported in upload data dots, a process-wide speed limit, and the stage numbers those dots
 * carry.
 */
package com.qihoo.livecloud.upload.core;

public class UploadConstant {

    public static final int UPLOAD_TYPE_BLOCK        = 1;
    public static final int UPLOAD_TYPE_FORM         = 2;


    public static final String       BLOCK_REQUEST                = "Object.request";
    public static final String       FORM_REQUEST                 = "Object.upload";
    public static final String       AUTHORIZATION                = "Authorization"; //授权头

    public static final String DEFAULT_URI                = "defaultUri";
    public static final int    HTTP_ERROR_401             = 401; //鉴权失败码

    public static final int    DOT_SUCCESS_CODE           = 0; //上传成功返回码
    /**
     * Negative result codes go in data dots alongside DOT_SUCCESS_CODE, so any value below zero
     * reports a non-success outcome.
     */
    public static final int    DOT_SUCCESS_RESULT_ERR     = -997;
    public static final int    DOT_UPLOAD_FAILED          = -998;
    public static final int    DOT_UPLOAD_CANCEL          = -999;
    public static final int    DOT_READ_FILE_FAILED       = -996;
    public static final int    DOT_FINISH_BLOCKUPLOAD_BLOCKID = -2;
    /**
     * LiveCloudFormUpload passes this as the block id of its ST_FINISH dot after a 401, and the
     * speed test uses it for its ST_SPEED_TEST dots.
     */
    public static final int    DOT_FINISH_FORMUPLOAD_BLOCKID  = -4;

    /**
     * This one is not final, so any code can change it at run time and every reader sees the new
     * value.
     */
    public static int    UPLOAD_LIMIT_SPEED         = 0; // 以K为单位

    public interface StageType{

        int   ST_FORM_UPLOAD                         = 1; //表单上传阶段
        int   ST_SLICE_REQUEST                       = 2; //分片请求阶段
        int   ST_BLOCK_UPLOAD                        = 3; //分片上传阶段
        /**
         * Chosen by LiveCloudFormUpload when the bytes come from memory through uploadData rather
         * than from a file.
         */
        int   ST_BYTEARRAY_FORM_UPLOAD               = 4; //上传无文件存在的数据
        int   ST_COMMIT                              = 5; // 提交阶段
        int   ST_FINISH                              = 6; // 上传结束阶段
        int   ST_CANCEL                              = 7; // 上传取消阶段
        int   ST_SPEED_TEST                          = 8; // 上传测速阶段

    }
}
