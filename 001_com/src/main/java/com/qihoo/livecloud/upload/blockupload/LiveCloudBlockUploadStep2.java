/*
 * Sends one block of a file per request during the transfer phase and drives the next request for
 * the same slot. Each instance owns the slot at mThreadIndex in the shared ObjectRequestResult:
 * upload reads that slot's byte range, adds its SHA-1 in a multipart body and sends it. A
 * successful reply overwrites the slot's head with the server's next block and hands the slot back
 * to the manager. A failure rolls back reported progress, raises the retry count and also hands
 * the slot back; at the retry limit the manager switches domain.
 */
package com.qihoo.livecloud.upload.blockupload;

import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.SHA1Util;
import com.qihoo.livecloud.upload.bean.BlockUploadResult;
import com.qihoo.livecloud.upload.bean.ObjectRequestResult;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 分块上传 第二步 执行client端和server端 进行文件传输
 */

public class LiveCloudBlockUploadStep2 extends LiveCloudHttp implements HttpCallBack {
    private LiveCloudUploadManager mManager;
    private ObjectRequestResult mObjectRequestResult;
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private String mUrl;
    private int mThreadIndex;
    private long mCurrUploadLength;
    /**
     * Sum of bytes reported through onProgressAdd; doFailed subtracts it from the manager's
     * progress so a failed attempt is not counted.
     */
    private int uploadedByte;
    private File mFile;

    private ByteArrayOutputStream mBos;
    private int mMaxRetryTimes;
    private int mCurrUploadBlockId;

    public LiveCloudBlockUploadStep2(LiveCloudUploadManager manager, String url, LiveCloudHttpParam httpParam) {
        super(url, httpParam);
        mUrl = url;
        mManager = manager;
        setCallBack(this);

        uploadedByte = 0;
    }

    public void setObjectRequestResult(ObjectRequestResult objectRequestResult) {
        mObjectRequestResult = objectRequestResult;
    }

    public void setIndex(int index) {
        mThreadIndex = index;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        this.mMaxRetryTimes = maxRetryTimes;
    }

    public void setCurrRetry(int n) {
        mCurrRetry.set(n);
    }

    public void upload(File file) {
        mFile = file;
        int currRetryNum = mCurrRetry.get();
        // Too many attempts on this slot: step-2 work is released, and the whole block upload
        // restarts only if the manager could switch to another domain; otherwise nothing more is
        // started here.
        if (currRetryNum >= mMaxRetryTimes) {
            mManager.removeHttp(this);
            mManager.releaseStep2();
            if (mManager.changeDomain()) {
                mManager.startBlockUpload();
            }
            return;
        }

        // A missing head list or an index outside it is treated as a failure, which costs a retry
        // and hands the slot back to the manager.
        if (mObjectRequestResult.block_heads == null || mThreadIndex < 0
                || mThreadIndex >= mObjectRequestResult.block_heads.size()) {
            mManager.removeHttp(this);
            doFailed(-996, "block index out of range: " + mThreadIndex);
            return;
        }
        ObjectRequestResult.BlockHead blockHead = mObjectRequestResult.block_heads.get(mThreadIndex);
        mCurrUploadBlockId = blockHead.bid;
        // is_last_block comes from the server's reply, copied in by onSuccess; when it is set, the
        // manager checks whether the transport phase is complete instead of more data being sent.
        if (blockHead.is_last_block) {
            mManager.removeHttp(this);
            mManager.checkBlockUploadTransportOK();
            return;
        }
        RandomAccessFile rdfile = null;
        try {
            rdfile = new RandomAccessFile(mFile, "r");
            long currStartPosition = mObjectRequestResult.block_heads.get(mThreadIndex).begin;
            long currEndPosition = mObjectRequestResult.block_heads.get(mThreadIndex).end;
            mCurrUploadLength = currEndPosition - currStartPosition;

            // Begin and end are both inclusive, so end must lie inside the file and the block must
            // fit an int-sized array; for example, begin 0 and end 1023 read 1024 bytes and need a
            // file of at least 1024 bytes.
            if (currStartPosition < 0 || currEndPosition < currStartPosition
                    || currEndPosition >= rdfile.length()
                    || currEndPosition - currStartPosition >= Integer.MAX_VALUE) {
                throw new IOException("block range out of file bounds: " + currStartPosition + "-" + currEndPosition);
            }

            rdfile.seek(currStartPosition);
            byte[] fileByte = new byte[(int) ((currEndPosition - currStartPosition) + 1)];
            rdfile.read(fileByte);

            StringBuilder builder = new StringBuilder();
            // Multipart body with boundary 1a2b3c: a bhash part holding the SHA-1 of the block,
            // then a file part holding the raw bytes, then the closing boundary.
            builder.append("--" + "1a2b3c" + "\r\n")
                    .append("Content-Disposition: form-data; name=\"bhash\"" + "\r\n")
                    .append("Content-Length: 40" + "\r\n")
                    .append("\r\n")
                    .append(SHA1Util.SHA1(fileByte) + "\r\n")
                    .append("--" + "1a2b3c" + "\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"block\"" + "\r\n")
                    .append("Content-Type: multipart/form-data" + "\r\n")
                    .append("Content-Length: " + fileByte.length + "\r\n")
                    .append("\r\n");
            mBos = new ByteArrayOutputStream();
            mBos.write(builder.toString().getBytes());
            mBos.write(fileByte);
            mBos.write("\r\n".getBytes());
            mBos.write(("--" + "1a2b3c" + "--\r\n").getBytes());
            mBos.write("\r\n".getBytes());
            byte[] sendBytes = mBos.toByteArray();
            super.upload(sendBytes);
            mBos.close();
        } catch (IOException e) {
            e.printStackTrace();
            mManager.removeHttp(this);
            doFailed(-996, e.getMessage());
        } finally {
            if (rdfile != null) {
                try {
                    rdfile.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    @Override
    public synchronized void onSuccess(String result) {
        mManager.removeHttp(this);

        // Empty and unparseable replies become failures with codes -606 and -607, each followed by
        // an extra data dot with -997.
        if (TextUtils.isEmpty(result)) {
            doFailed(-606, "called onSuccess, but result is null!");
            mManager.notifyUploadDataDot(3, -997, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
            return;
        }
        BlockUploadResult result2 = BlockUploadResult.fromJson(result);
        if (result2 == null) {
            doFailed(-607, "called onSuccess, but parsed result failed!");
            mManager.notifyUploadDataDot(3, -997, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
        } else {
            // The slot's head is replaced in place with the server's next block, so the next
            // upload call on this slot reads the new range.
            mObjectRequestResult.block_heads.get(mThreadIndex).begin = result2.begin;
            mObjectRequestResult.block_heads.get(mThreadIndex).end = result2.end;
            mObjectRequestResult.block_heads.get(mThreadIndex).bid = result2.bid;
            mObjectRequestResult.block_heads.get(mThreadIndex).next_block_url = result2.next_block_url;
            mObjectRequestResult.block_heads.get(mThreadIndex).is_last_block = result2.is_last_block;

            if (!super.isCanceled()) {
                // The retry count carries over unchanged to the next block rather than restarting
                // at zero.
                mManager.blockUploadStep2(mObjectRequestResult, mThreadIndex, mCurrRetry.get());
            }
            mManager.addBlockProgress();
            mManager.notifyUploadDataDot(3, 0, mCurrUploadBlockId, mCurrRetry.get(), mUrl);
        }
    }

    @Override
    public synchronized void onFailed(int errCode, String errMessage) {
        mManager.removeHttp(this);
        doFailed(errCode, errMessage);
    }

    @Override
    public void onProgressAdd(int addSize) {
        uploadedByte += addSize;
        mManager.updateProgress(addSize);
    }

    private void doFailed(int errCode, String errMessage) {
        mManager.updateProgress(-uploadedByte);
        mManager.notifyUploadDataDot(3, errCode, mCurrUploadBlockId, mCurrRetry.get(), mUrl);

        // The raised count is passed on so upload can compare it with mMaxRetryTimes on the next
        // attempt; a canceled request ends the chain here.
        int currRetryNum = mCurrRetry.addAndGet(1);
        UploadLogger.e("Upload", "Upload,LiveCloudBlockUploadStep2 failed, errCode: " + errCode + ", currRetry: " + currRetryNum + ", errMessage: " + errMessage);
        if (!super.isCanceled()) {
            mManager.blockUploadStep2(mObjectRequestResult, mThreadIndex, currRetryNum);
        } else {
            UploadLogger.e("Upload", "Upload, onFailed333, thread canceled ,Thread: " + LiveCloudBlockUploadStep2.this.getId());
        }
    }
}
