/*
 * Holds constants shared by the upload classes: stage codes and result codes for dot events, the
 * two upload types, request names, header keys and HTTP status values.
 */
package com.qihoo.livecloud.upload;

public class UploadConstant {

    /**
     * Stage values go in the first argument of notifyUploadDataDot. For example, Step1 reports
     * ST_SLICE_REQUEST (2).
     */
    public interface StageType {
        int ST_FORM_UPLOAD = 1;
        int ST_SLICE_REQUEST = 2;
        int ST_BLOCK_UPLOAD = 3;
        int ST_BYTEARRAY_FORM_UPLOAD = 4;
        int ST_COMMIT = 5;
        int ST_FINISH = 6;
    }

    public static final String TAG = "LiveCloudUpload";

    public static final int UPLOAD_TYPE_BLOCK = 1;  // 分片
    public static final int UPLOAD_TYPE_FORM = 2;   // 直传

    public static final String BLOCK_REQUEST = "Object.request";
    public static final String FORM_REQUEST = "Object.upload";

    public static final String AUTHORIZATION = "Authorization";
    public static final String DEFAULT_URI = "defaultUri";

    public static final int HTTP_ERROR_401 = 401;
    /**
     * Dot result codes: 0 means success. Step2 reports DOT_SUCCESS_RESULT_ERR when onSuccess gets
     * an empty or unparsable body, and DOT_READ_FILE_FAILED when a block cannot be read.
     */
    public static final int DOT_SUCCESS_CODE = 0;
    public static final int DOT_SUCCESS_RESULT_ERR = -997;
    public static final int DOT_UPLOAD_FAILED = -998;
    public static final int DOT_UPLOAD_CANCEL = -999;
    public static final int DOT_READ_FILE_FAILED = -996;

    /**
     * These values go in the block-id position of a finish dot. Step1 uses -2 when a 401 ends a
     * block upload.
     */
    public static final int DOT_FINISH_BLOCKUPLOAD_BLOCKID = -2;
    public static final int DOT_FINISH_FORMUPLOAD_BLOCKID = -4;

}
