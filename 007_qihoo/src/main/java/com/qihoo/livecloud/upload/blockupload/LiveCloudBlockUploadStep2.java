/*
 * Uploads the blocks of one slot of a shared ObjectRequestResult, chosen by mThreadIndex.
 * setObjectRequestResult, setIndex and setMaxRetryTimes must be called before upload. upload reads
 * the slot's byte range from the file and wraps it in a multipart body with a SHA-1 "bhash" part
 * and a "file" part. On success, the server's reply overwrites the slot with the next block's
 * head, and the manager is asked to continue the same slot. Each failure rolls back the progress
 * this request reported, increments the retry count, and hands control back to the manager with
 * the new count.
 */
package com.qihoo.livecloud.upload.blockupload;

import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.SHA1Util;
import com.qihoo.livecloud.upload.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.UploadConstant;
import com.qihoo.livecloud.upload.bean.BlockUploadResult;
import com.qihoo.livecloud.upload.bean.ObjectRequestResult;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveCloudBlockUploadStep2 extends LiveCloudHttp implements HttpCallBack {

    private LiveCloudUploadManager mManager;
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private long mCurrUploadLength;
    private int mCurrUploadBlockId;
    private ByteArrayOutputStream mBos;
    /**
     * Shared with the manager and the other slots; this instance reads and writes only entry
     * mThreadIndex.
     */
    private ObjectRequestResult mObjectRequestResult;
    private int mThreadIndex;
    private int mMaxRetryTimes;
    private String mUrl;

    private File mFile;

    private int uploadedByte; // bytes reported so far, rolled back when the request fails

    public LiveCloudBlockUploadStep2(LiveCloudUploadManager manager, String url, LiveCloudHttpParam params) {
        super(url, params);
        this.mUrl = url;
        this.mManager = manager;
        setCallBack(this);
        uploadedByte = 0;
    }

    public void setObjectRequestResult(ObjectRequestResult objectRequestResult) {
        this.mObjectRequestResult = objectRequestResult;
    }

    public void setIndex(int index) {
        this.mThreadIndex = index;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.mMaxRetryTimes = maxRetryTimes;
    }

    public void setCurrRetry(int currRetry) {
        this.mCurrRetry.set(currRetry);
    }

    public void upload(File file) {
        //先读取文件，上传文件的流
        this.mFile = file;
        int currRetry = mCurrRetry.get();
        // Once failures reach the cap, the slot is abandoned rather than sent. For example, with a
        // maximum of 3, the third failure sets the count to 3, and the next call lands here. The
        // manager releases step 2 and switches domain, and only a successful switch restarts the
        // upload from the beginning.
        if (currRetry >= mMaxRetryTimes) {
            mManager.removeHttp(this);
            mManager.releaseStep2();
            boolean changed = mManager.changeDomain();
            if (changed) {
                mManager.startBlockUpload();
            }
        } else {
            ObjectRequestResult.BlockHead blockHead = mObjectRequestResult.block_heads.get(mThreadIndex);
            mCurrUploadBlockId = blockHead.bid;
            // A last-block head means the slot is finished. The manager is asked to check whether
            // the whole transport is done, and no request is sent.
            if (blockHead.is_last_block) {
                mManager.removeHttp(this);
                mManager.checkBlockUploadTransportOK();
                return;
            }

            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(this.mFile, "r");
                long beginIndex = mObjectRequestResult.block_heads.get(mThreadIndex).begin;
                long endIndex = mObjectRequestResult.block_heads.get(mThreadIndex).end;
                long fileLength = randomAccessFile.length();
                // A negative begin, an end before begin, an end past the file length, or a length
                // too large for a byte array all take the IOException path. That path is the same
                // one a read error takes, so it uses up a retry with DOT_READ_FILE_FAILED.
                if (beginIndex < 0 || endIndex < beginIndex || endIndex > fileLength
                        || endIndex - beginIndex + 1 > Integer.MAX_VALUE) {
                    throw new IOException("invalid block range, begin: " + beginIndex
                            + ", end: " + endIndex + ", file length: " + fileLength);
                }
                mCurrUploadLength = endIndex - beginIndex;
                // seek to target position
                randomAccessFile.seek(beginIndex);
                // The buffer holds end - begin + 1 bytes. For example, begin 1000 and end 1999
                // read 1000 bytes.
                byte[] mData = new byte[(int) (endIndex - beginIndex + 1)];
                randomAccessFile.read(mData);
                //这里来计算一下hash
                StringBuilder sb = new StringBuilder();
                // The multipart body uses the fixed boundary 1a2b3c. The first part carries the
                // block's SHA-1 under the name bhash, with a declared length of 40. The second
                // part's Content-Length is the block's byte count.
                sb.append("--1a2b3c\r\n")
                        .append("Content-Disposition: form-data; name=\"bhash\"\r\n")
                        .append("Content-Length: " + 40 + "\r\n")
                        .append("\r\n")
                        .append(SHA1Util.SHA1(mData) + "\r\n")
                        .append("--1a2b3c\r\n")
                        .append("Content-Disposition: form-data; name=\"file\"; filename=\"block\"\r\n")
                        .append("Content-Type: multipart/form-data\r\n")
                        .append("Content-Length: " + mData.length + "\r\n")
                        .append("\r\n");

                mBos = new ByteArrayOutputStream();
                mBos.write(sb.toString().getBytes());
                mBos.write(mData);
                mBos.write("\r\n".getBytes());
                // The closing boundary, with the trailing "--", ends the body after the file
                // part's CRLF.
                mBos.write("--1a2b3c--\r\n".getBytes());
                mBos.write("\r\n".getBytes());
                // The whole body is built in memory before sending, so its size is the header text
                // plus the full block.
                super.upload(mBos.toByteArray());
                mBos.close();
            } catch (IOException e) {
                e.printStackTrace();
                mManager.removeHttp(this);
                // A file or range error goes through doFailed like an HTTP failure, so it rolls
                // back progress and counts as a retry.
                doFailed(UploadConstant.DOT_READ_FILE_FAILED, e.getMessage());

            } finally {
                try {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public synchronized void onSuccess(String result) {
        mManager.removeHttp(this);
        // An empty body (-606) and an unparsable body (-607) both count as failures. They get a
        // second dot, DOT_SUCCESS_RESULT_ERR, after the dot that doFailed reports.
        if (TextUtils.isEmpty(result)) {
            doFailed(-606, "called onSuccess, but result is null!");
            mManager.notifyUploadDataDot(UploadConstant.StageType.ST_BLOCK_UPLOAD, UploadConstant.DOT_SUCCESS_RESULT_ERR, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
        } else {
            BlockUploadResult blockUploadResult = BlockUploadResult.fromJson(result);
            if (blockUploadResult == null) {
                doFailed(-607, "called onSuccess, but parsed result failed!");
                mManager.notifyUploadDataDot(UploadConstant.StageType.ST_BLOCK_UPLOAD, UploadConstant.DOT_SUCCESS_RESULT_ERR, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
            } else {
                // The reply becomes this slot's next head, so the next upload call for this slot
                // sends the range and URL given here.
                mObjectRequestResult.block_heads.get(mThreadIndex).begin = blockUploadResult.begin;
                mObjectRequestResult.block_heads.get(mThreadIndex).end = blockUploadResult.end;
                mObjectRequestResult.block_heads.get(mThreadIndex).bid = blockUploadResult.bid;
                mObjectRequestResult.block_heads.get(mThreadIndex).next_block_url = blockUploadResult.next_block_url;
                mObjectRequestResult.block_heads.get(mThreadIndex).is_last_block = blockUploadResult.is_last_block;
                // A canceled request still records progress and its dot, but does not schedule the
                // next block.
                if (!super.isCanceled()) {
                    mManager.blockUploadStep2(mObjectRequestResult, mThreadIndex, mCurrRetry.get());
                }
                mManager.addBlockProgress();
                mManager.notifyUploadDataDot(UploadConstant.StageType.ST_BLOCK_UPLOAD, UploadConstant.DOT_SUCCESS_CODE, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
            }
        }
    }

    @Override
    public synchronized void onFailed(int errCode, String errMessage) {
        mManager.removeHttp(this);
        doFailed(errCode, errMessage);
    }

    @Override
    public void onProgressAdd(int addBytes) {
        // The running total lets doFailed subtract exactly what this request added. For example,
        // 3000 bytes reported before a failure lead to updateProgress(-3000).
        uploadedByte += addBytes;
        mManager.updateProgress(addBytes);
    }

    /**
     * The dot carries the retry count from before the increment, while the manager receives the
     * incremented one. For example, a failure at count 2 reports 2 and reschedules with 3, which
     * the cap check in upload then sees.
     */
    private void doFailed(int errCode, String errMessage) {
        // remove progress.
        mManager.updateProgress(-uploadedByte);

        mManager.notifyUploadDataDot(UploadConstant.StageType.ST_BLOCK_UPLOAD, errCode, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
        int currRetryTimes = mCurrRetry.addAndGet(1);
        UploadLogger.e(UploadConstant.TAG, "LiveCloudUpload,LiveCloudBlockUploadStep2 failed, errCode: " + errCode
                + ", currRetry: " + currRetryTimes
                + ", errMessage: " + errMessage);
        // Once canceled, no retry is scheduled and the failure is only logged.
        if (!super.isCanceled()) {
            mManager.blockUploadStep2(mObjectRequestResult, mThreadIndex, currRetryTimes);
        } else {
            UploadLogger.e(UploadConstant.TAG, "LiveCloudUpload, onFailed333, thread canceled ,Thread: " + this.getId());
        }
    }
}
