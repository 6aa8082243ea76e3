/*
 * Sends a whole file or byte array to the upload server as one hand-built multipart/form-data body
 * and reports the outcome to LiveCloudUploadManager. The object is its own HttpCallBack: on
 * success it removes itself from the manager, reports a success dot and passes the server reply
 * on; on failure it reports a dot and then either ends the upload on 401 or retries. A retry is
 * not resent from this object: doRetry removes it and asks the manager to start a new form upload
 * with the raised retry count, handing over the byte array again when the data came from memory.
 * setToken has to be called before uploading, since the token is written into the body.
 */
package com.qihoo.livecloud.upload.formupload;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.core.UploadConstant;
import com.qihoo.livecloud.upload.net.LiveCloudUploadHttp;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveCloudFormUpload extends LiveCloudUploadHttp implements HttpCallBack {

    /**
     * The data type decides which manager restart doRetry calls and which stage getSt reports.
     */
    private static final int DATA_TYPE_FILE = 1;
    private static final int DATA_TYPE_BYTEARRAY = 2;
    private LiveCloudUploadManager mManager;

    private String mUrl;
    private String mToken;
    /**
     * Seeded by setCurrRetry, raised by doRetry and carried into every data dot and restart.
     */
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private int mUploadDataType;

    /**
     * Kept together with byteArrayName so doRetry can hand the same bytes to the manager for
     * another attempt.
     */
    private byte[] uploadByteArray;
    private String byteArrayName;

    public LiveCloudFormUpload(LiveCloudUploadManager manager, String url, LiveCloudHttpParam params) {
        super(url, params,null);
        mUrl = url;
        this.mManager = manager;
        // Routes the HTTP results back to onSuccess, onFailed and onProgressAdd on this same
        // object.
        setCallBack(this);
    }

    public void setCurrRetry(int currRetry) {
        mCurrRetry.set(currRetry);
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks before building the body, so memory use
     * grows with file size.
     */
    public void uploadFile(File file) {
        mUploadDataType = DATA_TYPE_FILE;
        ByteArrayOutputStream mBos = null;
        FileInputStream fis = null;

        try {
            mBos = new ByteArrayOutputStream();
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while (( length = fis.read(buffer)) != -1) {
                mBos.write(buffer, 0, length);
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
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Any exception while building or sending leads to doRetry, which reuses the stored array and
     * name.
     */
    public void uploadData(byte[] data, String name) {
        try {
            mUploadDataType = DATA_TYPE_BYTEARRAY;

            uploadByteArray = data;
            byteArrayName = name;

            byte[] d = getSendData(mToken, byteArrayName, uploadByteArray);
            super.upload(d);
        } catch (Exception e) {
            e.printStackTrace();
            doRetry();
        }
    }

    /**
     * Builds three parts in order, token, name, then the file with the name as its filename, each
     * preceded by the "1a2b3c" boundary; strings become bytes in the platform default charset.
     */
    private byte[] getSendData(String token, String name, byte[] data) {

        byte[] dt = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            b.write("--1a2b3c\r\n".getBytes());
            b.write("Content-Disposition: form-data; name=\"token\"\r\n\r\n".getBytes());
            b.write(token.getBytes());
            b.write("\r\n".getBytes());

            b.write("--1a2b3c\r\n".getBytes());
            b.write("Content-Disposition: form-data; name=\"name\"\r\n\r\n".getBytes());
            b.write(name.getBytes());
            b.write("\r\n".getBytes());

            b.write("--1a2b3c\r\n".getBytes());
            b.write("Content-Disposition: form-data; name=\"file\"; filename=\"".getBytes());
            b.write(name.getBytes());
            b.write("\"\r\n\r\n".getBytes());
            b.write(data);
            b.write("\r\n".getBytes());

            // The closing boundary ends with "--", marking the end of the multipart body.
            b.write("--1a2b3c--\r\n".getBytes());
            dt = b.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            doRetry();
        } finally {
            try {
                b.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dt;
    }

    // 测速用的上传
    public void uploadTestSpeedFile(File file) {
        mUploadDataType = DATA_TYPE_FILE;
        ByteArrayOutputStream mBos = null;
        FileInputStream fis = null;
        try {
            mBos = new ByteArrayOutputStream();
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while (( length = fis.read(buffer)) != -1) {
                mBos.write(buffer, 0, length);
            }

            byte[] fileData = mBos.toByteArray();
            byte[] dt = null;
            ByteArrayOutputStream b = new ByteArrayOutputStream();

            b.write("--1a2b3c\r\n".getBytes());
            b.write("Content-Disposition: form-data; name=\"file\"; filename=\"".getBytes());
            b.write(file.getName().getBytes());
            b.write("\"\r\n\r\n".getBytes());
            b.write(fileData);
            b.write("\r\n".getBytes());

            b.write("--1a2b3c--\r\n".getBytes());
            dt = b.toByteArray();
            super.upload(dt);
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
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Removes this request from the manager before starting the next attempt; addAndGet means the
     * first retry is numbered 1.
     */
    private void doRetry() {
        mManager.removeHttp(this);
        int retry = mCurrRetry.addAndGet(1);
        UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload,FormUpload failed, currRetry: " + retry);
        if (mUploadDataType == DATA_TYPE_FILE) {
            mManager.startFormUpload(retry);
        } else {
            mManager.startFormUploadForByteArray(retry, uploadByteArray, byteArrayName);
        }
    }


    @Override
    public void onSuccess(String result) {
        UploadLogger.d("LiveCloud_Upload", "LiveCloud_Upload, FormUpload success");
        mManager.removeHttp(this);
        // A block id of -1 marks the dot as a whole-form upload rather than a block.
        doNotifyUploadData(getSt(), UploadConstant.DOT_SUCCESS_CODE, -1, mCurrRetry.get());
        mManager.uploadFinish(result);
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        UploadLogger.e("LiveCloud_Upload", "LiveCloud_Upload, FormUpload failed, errCode: " + errCode
                + " , errMessage: " + errMessage);
        // Each failure is reported first at the current stage, before deciding whether to retry.
        doNotifyUploadData(getSt(), errCode, -1, mCurrRetry.get());
        // A 401 ends the upload with no retry, after a final ST_FINISH dot; every other error code
        // goes to doRetry, and any limit on attempts is left to the manager.
        if (errCode == UploadConstant.HTTP_ERROR_401 ) {
            mManager.removeHttp(this);
            doNotifyUploadData(UploadConstant.StageType.ST_FINISH, errCode, UploadConstant.DOT_FINISH_FORMUPLOAD_BLOCKID, mCurrRetry.get());
            mManager.uploadFailed(errCode, errMessage);
        } else {
            doRetry();
        }
    }

    @Override
    public void onProgressAdd(int add) {
        mManager.updateProgress(add);
    }

    private void doNotifyUploadData(int stageType, int errCode, int blockID, int retryCnt) {
        mManager.notifyUploadDataDot(stageType, errCode, blockID, retryCnt, mUrl);
    }

    /**
     * Byte-array uploads report ST_BYTEARRAY_FORM_UPLOAD; file uploads, including the speed-test
     * one, report ST_FORM_UPLOAD.
     */
    private int getSt() {
        int st;
        if (mUploadDataType==DATA_TYPE_BYTEARRAY){
            st = UploadConstant.StageType.ST_BYTEARRAY_FORM_UPLOAD;
        }else{
            st = UploadConstant.StageType.ST_FORM_UPLOAD;
        }
        return st;
    }

}
