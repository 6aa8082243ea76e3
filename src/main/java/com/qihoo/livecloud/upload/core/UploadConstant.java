/*
 * Holds the shared constants of the upload code: upload type and stage ids, request URIs, append
 * step numbers and the status codes used in upload reports.
 */
package com.qihoo.livecloud.upload.core;

/**
 * 上传相关数据标识
 */
public class UploadConstant {

    // 上传类型
    public static final int UPLOAD_TYPE_BLOCK = 1;
    /**
     * Type ids run from 1 to 3; the append type pairs with the append requests below.
     */
    public static final int UPLOAD_TYPE_FORM = 2;
    public static final int UPLOAD_TYPE_APPEND = 3;

    /**
     * Stage ids run from 1 to 11 with no gaps; the last three cover the append flow's init, upload
     * and commit.
     */
    public interface StageType {
        int ST_FORM_UPLOAD = 1;
        int ST_SLICE_REQUEST = 2;
        int ST_BLOCK_UPLOAD = 3;
        int ST_BYTEARRAY_FORM_UPLOAD = 4;
        int ST_COMMIT = 5;
        int ST_FINISH = 6;
        int ST_CANCEL = 7;
        int ST_SPEED_TEST = 8;
        int ST_APPEND_INIT = 9;
        int ST_APPEND_UPLOAD = 10;
        int ST_APPEND_COMMIT = 11;
    }


    // 上传第一步请求接口URI
    public final static String BLOCK_REQUEST = "Object.request";
    // 上传第二步表单接口URI
    public final static String FORM_REQUEST = "Object.upload";

    /**
     * The three append requests match append steps 1 to 3 in the same order.
     */
    public final static String APPEND_INIT_REQUEST = "Object.appendInit";
    public final static String APPEND_TRANSPORT_REQUEST = "Object.append";
    public final static String APPEND_FINISHED_REQUEST = "Object.appendComplete";

    // 上传表单授权验证
    public final static String AUTHORIZATION = "Authorization";
    // 默认上传地址
    public final static String DEFAULT_URI = "defaultUri";

    /**
     * HTTP status 401, unauthorized, kept as a named constant.
     */
    public final static int HTTP_ERROR_401 = 401;

    // 追加上传步骤
    public final static int APPEND_UPLOAD_STEP_INIT = 1;
    /**
     * Step numbers follow the order of the append flow: init, then transport of blocks, then
     * finish.
     */
    public final static int APPEND_UPLOAD_STEP_TRANSPORT = 2;
    public final static int APPEND_UPLOAD_STEP_FINISHED = 3;

    /************************* 相关上报开始 *****************************/
    // 直播上传成功
    public final static int DOT_SUCCESS_CODE = 0;
    // 直播上传失败，响应码不为0
    public final static int DOT_SUCCESS_RESULT_ERR =-997;
    // 直播上传失败
    public final static int DOT_UPLOAD_FAILED = -998;
    // 直播上传取消
    public final static int DOT_UPLOAD_CANCEL = -999;
    // 读文件出错
    public final static int DOT_READ_FILE_FAILED = -996;

    // 块上传完成标识
    public final static int DOT_FINISH_BLOCKUPLOAD_BLOCKID = -2;
    // 表单上传完成标识
    public final static int DOT_FINISH_FORMUPLOAD_BLOCKID = -4;
    // 追加上传完成标识
    public final static int DOT_FINISH_APPENDUPLOAD_BLOCKID = -8;
    /************************* 相关上报结束 *****************************/

    public static int UPLOAD_LIMIT_SPEED = 0;

}
