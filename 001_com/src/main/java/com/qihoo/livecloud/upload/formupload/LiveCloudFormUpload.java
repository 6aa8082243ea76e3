/*
 * Sends one upload as a single multipart form body through LiveCloudHttp and reports each outcome
 * to LiveCloudUploadManager. A caller sets the token, and can set the retry count, then calls
 * uploadFile, uploadData or uploadTestSpeedFile. Each of these loads the payload into memory,
 * wraps it in form-data parts and hands the bytes to super.upload. The instance is its own
 * HttpCallBack, so results come back through onSuccess, onFailed and onProgressAdd. Local errors
 * and non-401 failures go to doRetry, which asks the manager to start again with a higher count.
 * mUploadDataType, set by each upload method, picks both the retry path and the stage type used in
 * data points.
 */
package com.qihoo.livecloud.upload.formupload;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.core.UploadConstant;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 上传文件
 */
public class LiveCloudFormUpload extends LiveCloudHttp implements HttpCallBack {

    /**
     * Retry count so far, starting at 0. doRetry increments it and passes it to the manager, and
     * every data point reports it.
     */
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    /** 上传文件 */
    private static final int DATA_TYPE_FILE = 1;
    /** 上传任意byte数据 */
    private static final int DATA_TYPE_BYTEARRAY = 2;
    /**
     * Owner of this request. It receives progress, results, data points and retry requests, and
     * this request is removed from it before a retry, on success, or on a 401.
     */
    private LiveCloudUploadManager mManager;
    /**
     * Sent with every data point as the target of the upload.
     */
    private String mUrl;
    /**
     * Must be set before uploadFile or uploadData, because getSendData writes it as the "token"
     * field with token.getBytes(), so a null token throws there.
     */
    private String mToken;
    /** 业务侧上传的任意数据 */
    private byte[] uploadByteArray;
    /** 业务侧上传的任意数据名称 */
    private String byteArrayName;
    /** 整体上传还是byte上传 */
    private int mUploadDataType;

    public LiveCloudFormUpload(LiveCloudUploadManager manager, String url, LiveCloudHttpParam param) {
        super(url ,param,null);
        mUrl = url;
        this.mManager = manager;
        // Registers this object as the receiver, so the overrides below get the result of
        // super.upload.
        setCallBack(this);
    }

    /**
     * 添加重试次数
     * @param retry
     */
    public void setCurrRetry(int retry) {
        // Seeds the counter. After setCurrRetry(2), the next failure passes retry 3 to the
        // manager.
        mCurrRetry.set(retry);
    }

    public void setToken(String token){
        this.mToken = token;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks, then sends it with token, name and file
     * parts. The file name is used both as the name field and as the filename.
     */
    public void uploadFile(File file){
        // Set first so that a read failure in this method goes through doRetry to startFormUpload,
        // not to the byte-array path.
        mUploadDataType = DATA_TYPE_FILE;
        ByteArrayOutputStream mBos = null;
        FileInputStream fis = null;
        try {
            mBos = new ByteArrayOutputStream();
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while((length = fis.read(buffer))!=-1){
                mBos.write(buffer,0,length);
            }
            byte[] fileData = mBos.toByteArray();

            byte[] data = getSendData(mToken, file.getName(), fileData);
            super.upload(data);
        } catch (IOException e) {
            e.printStackTrace();
            doRetry();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (mBos != null) {
                    mBos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Sends caller-supplied bytes under the given name. The data and name are kept in fields so
     * that doRetry can resend them.
     */
    public void uploadData(byte[] data,String name){
        try {
            // Assigned before getSendData because an IOException there calls doRetry, which reads
            // these fields.
            mUploadDataType = DATA_TYPE_BYTEARRAY;
            uploadByteArray = data;
            byteArrayName = name;
            byte[] dt = getSendData(mToken, byteArrayName, uploadByteArray);
            super.upload(dt);
        } catch (Exception e) {
            e.printStackTrace();
            doRetry();
        }
    }

    /**
     * Builds a multipart/form-data body with three parts, token, name and file, each opened by the
     * boundary line "--1a2b3c". For name "a.txt" the third header reads: form-data; name="file";
     * filename="a.txt". Strings use the platform default charset. On IOException it calls doRetry
     * and returns null.
     */
    private byte[] getSendData(String token,String name,byte[] data){
        byte[] b = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write("--1a2b3c\r\n".getBytes());
            byteArrayOutputStream.write("Content-Disposition: form-data; name=\"token\"\r\n\r\n".getBytes());
            byteArrayOutputStream.write(token.getBytes());
            byteArrayOutputStream.write("\r\n".getBytes());

            byteArrayOutputStream.write("--1a2b3c\r\n".getBytes());
            byteArrayOutputStream.write("Content-Disposition: form-data; name=\"name\"\r\n\r\n".getBytes());
            byteArrayOutputStream.write(name.getBytes());
            byteArrayOutputStream.write("\r\n".getBytes());

            byteArrayOutputStream.write("--1a2b3c\r\n".getBytes());
            byteArrayOutputStream.write("Content-Disposition: form-data; name=\"file\"; filename=\"".getBytes());
            byteArrayOutputStream.write(name.getBytes());
            byteArrayOutputStream.write("\"\r\n\r\n".getBytes());
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write("\r\n".getBytes());
            // The body must end with the boundary followed by "--".
            byteArrayOutputStream.write("--1a2b3c--\r\n".getBytes());

            b = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            doRetry();
        }finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * 网络测速，上传文件
     * @param file
     */
    public void uploadTestSpeedFile(File file){
        mUploadDataType = DATA_TYPE_FILE;
        ByteArrayOutputStream mBos = null;
        FileInputStream fis = null;
        try {
            mBos = new ByteArrayOutputStream();
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while((length = fis.read(buffer))!=-1){
                mBos.write(buffer,0,length);
            }
            byte[] fileData = mBos.toByteArray();

            byte[] data = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // 定义数据分隔线

            byteArrayOutputStream.write("--1a2b3c\r\n".getBytes());
            byteArrayOutputStream.write("Content-Disposition: form-data; name=\"file\"; filename=\"".getBytes());
            byteArrayOutputStream.write(file.getName().getBytes());
            byteArrayOutputStream.write("\"\r\n\r\n".getBytes());
            byteArrayOutputStream.write(fileData);
            byteArrayOutputStream.write("\r\n".getBytes());
            byteArrayOutputStream.write("--1a2b3c--\r\n".getBytes());

            data = byteArrayOutputStream.toByteArray();

            super.upload(data);
        } catch (IOException e) {
            e.printStackTrace();
            doRetry();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (mBos != null) {
                    mBos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Removes this request from the manager first, then increments the count and restarts through
     * the path that matches mUploadDataType. The byte-array path passes the stored data and name
     * back to the manager.
     */
    private void doRetry(){
        mManager.removeHttp(LiveCloudFormUpload.this);
        int retry = mCurrRetry.addAndGet(1);
        UploadLogger.d(UploadConstant.TAG, "Upload,FormUpload failed, currRetry: " + retry);
        if (mUploadDataType == DATA_TYPE_FILE){
            mManager.startFormUpload(retry);
        }else {
            mManager.startFormUploadForByteArray(retry,uploadByteArray,byteArrayName);
        }
    }

    @Override
    public void onSuccess(String result) {
        UploadLogger.d(UploadConstant.TAG, "Upload, FormUpload success");
        mManager.removeHttp(this);
        doNotifyUploadData(getSt(),UploadConstant.DOT_SUCCESS_CODE,-1,mCurrRetry.get());
        mManager.uploadFinish(result);
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        UploadLogger.e(UploadConstant.TAG, "Upload, FormUpload failed, errCode: " + errCode + " , errMessage: " + errMessage);
        // Every failure is sent as a data point with the current stage before deciding whether to
        // stop or retry.
        doNotifyUploadData(getSt(), errCode,-1, mCurrRetry.get());
        if (errCode == UploadConstant.HTTP_ERROR_401) {
            mManager.removeHttp(this);
            // A 401 also sends an ST_FINISH point that carries the form-upload finish value in the
            // block id position.
            doNotifyUploadData(UploadConstant.StageType.ST_FINISH, errCode,UploadConstant.DOT_FINISH_FORMUPLOAD_BLOCKID, mCurrRetry.get());
            mManager.uploadFailed(errCode, errMessage);
        } else  {
            doRetry();
        }
    }

    @Override
    public void onProgressAdd(int add) {
        mManager.updateProgress(add);
    }

    private void doNotifyUploadData(int stageType,int errCode,int blockID,int retryCnt){
        mManager.notifyUploadDataDot(stageType, errCode, blockID, retryCnt,mUrl);
    }

    /**
     * Returns ST_BYTEARRAY_FORM_UPLOAD (4) after uploadData. It returns ST_FORM_UPLOAD (1)
     * otherwise, which includes the speed-test file upload.
     */
    private int getSt() {
        if (mUploadDataType == DATA_TYPE_BYTEARRAY){
            return UploadConstant.StageType.ST_BYTEARRAY_FORM_UPLOAD;
        }
        return UploadConstant.StageType.ST_FORM_UPLOAD;
    }
}
