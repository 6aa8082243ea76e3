/*
 * Uploads one block of a local file per request as a multipart body and chains the next block for
 * the same thread index from each server reply. The block range comes from
 * mObjectRequestResult.block_heads at mThreadIndex. onSuccess overwrites that head with the
 * reply's bid, range and last-block flag, then calls the manager's blockUploadStep2 again with
 * that index. Failures roll back this request's progress, save the block heads through recorderSet
 * and bump the retry counter. They then retry, restart from scratch or give up, depending on the
 * error. setObjectRequestResult, setIndex and setMaxRetryTimes must be called before upload, which
 * reads all three.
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
import com.qihoo.livecloud.upload.net.LiveCloudUploadHttp;
import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class LiveCloudBlockUploadStep2 extends LiveCloudUploadHttp implements HttpCallBack {

    private LiveCloudUploadManager mManager;
    private int mThreadIndex;
    /**
     * Compared against mCurrRetry at the start of upload; left at 0, upload gives up at once
     * because 0 >= 0.
     */
    private int mMaxRetryTimes;
    private File mFile;
    private AtomicInteger mCurrRetry = new AtomicInteger(0);
    private long mCurrUploadLength;
    private ObjectRequestResult mObjectRequestResult;
    private int mCurrUploadBlockId;
    private String mUrl;
    /**
     * Bytes reported through onProgressAdd for this request, taken back out of the manager's
     * progress in doFailed.
     */
    private int uploadedByte;

    private ByteArrayOutputStream mBos;

    public LiveCloudBlockUploadStep2(LiveCloudUploadManager manager, String uploadUrl, LiveCloudHttpParam param) {
        super(uploadUrl, param);
        mUrl = uploadUrl;
        mManager = manager;
        setCallBack(this);
        uploadedByte = 0;
    }

    public void setObjectRequestResult(ObjectRequestResult requestResult) {
        mObjectRequestResult = requestResult;
    }

    public void setIndex(int index) {
        mThreadIndex = index;
    }

    public void setMaxRetryTimes(int maxRetryTimes) {
        mMaxRetryTimes = maxRetryTimes;
    }

    public void setCurrRetry(int currRetry) {
        mCurrRetry.set(currRetry);
    }

    public void upload(File file) {
        mFile = file;
        RandomAccessFile raf = null;

        int currRetry = mCurrRetry.get();
        // With mMaxRetryTimes 3, the third failure leaves mCurrRetry at 3, so the next call stops
        // here. It releases step two and restarts block upload only if changeDomain returns true.
        if (currRetry >= mMaxRetryTimes) {
            mManager.removeHttp(this);
            mManager.releaseStep2();
            if (mManager.changeDomain()) mManager.startBlockUpload();

            return;
        }

        ObjectRequestResult.BlockHead blockHead = mObjectRequestResult.block_heads.get(mThreadIndex);
        mCurrUploadBlockId = blockHead.bid;

        // A head flagged as the last block is not sent; the chain for this index ends and the
        // manager checks whether transport is complete.
        if (blockHead.is_last_block) {
            mManager.removeHttp(this);
            mManager.checkBlockUploadTransportOK();
            return;
        }

        try {
            raf = new RandomAccessFile(mFile, "r");
            //start of the local file(start from 0)
            long position = mObjectRequestResult.block_heads.get(mThreadIndex).begin;
            //end of the local file(start from 0)
            long end = mObjectRequestResult.block_heads.get(mThreadIndex).end;

            mCurrUploadLength = end - position;
            //set read position
            raf.seek(position);
            // begin and end are both inclusive offsets, so a head with begin 0 and end 1023 reads
            // 1024 bytes; the length must fit an int for this cast.
            byte[] byteArray = new byte[(int) (end - position + 1)];
            //read the block to byte array
            raf.read(byteArray);

            // The hash goes into the bhash form field, which is placed ahead of the block data.
            String bhash = SHA1Util.SHA1(byteArray);

            //assemble start
            StringBuilder sb = new StringBuilder();
            String boundary = "1a2b3c";
            String end_str = "\r\n";

            // Two form parts share the fixed boundary: the hash field, then the block bytes with
            // Content-Length equal to the array length. The closing boundary is written after the
            // data below.
            String first = "--" + boundary + end_str
                    + "Content-Disposition: form-data; name=\"bhash\"" + end_str
                    + "Content-Length: 40" + end_str
                    + end_str
                    + bhash + end_str

                    + "--" + boundary + end_str
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"block\"" + end_str
                    + "Content-Type: multipart/form-data" + end_str
                    + "Content-Length: " + byteArray.length + end_str
                    + end_str;

            sb.append(first);

            mBos = new ByteArrayOutputStream();
            mBos.write(sb.toString().getBytes());
            mBos.write(byteArray);
            mBos.write(end_str.getBytes());
            // The closing delimiter repeats the boundary string used in the part headers, so the
            // two must change together.
            mBos.write("--1a2b3c--\r\n".getBytes());
            mBos.write(end_str.getBytes());

            //flush the block to the network
            super.upload(mBos.toByteArray());
            mBos.close();
        } catch (IOException e) {
            e.printStackTrace();
            mManager.removeHttp(this);
            doFailed(-996, e.getMessage());
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public synchronized void onSuccess(String jsonObject) {
        UploadLogger.d("LiveCloud_Upload", "LiveCloudBlockUploadStep2 [respond] "
                + jsonObject);

        mManager.removeHttp(this);

        // An empty body is handled as a failure through doFailed rather than as a finished block.
        if (TextUtils.isEmpty(jsonObject)) {
            doFailed(HttpCallBack.ERROR_ONSUCCESS_RESULT_NULL, "called onSuccess, but result is null!");
            return;
        }

        BlockUploadResult result = BlockUploadResult.fromJson(jsonObject);

        if (result == null) {
            doFailed(HttpCallBack.ERROR_ONSUCCESS_PARSE_RESULT_FAILED, "called onSuccess, but parsed result failed!");
        } else {
            // Replacing this index's head with the reply's bid and range makes the next upload on
            // this index read the following block, or stop if is_last_block is set.
            mObjectRequestResult.updateBlockHeads(mThreadIndex, result.is_last_block, result.next_block_url, result.bid, result.begin, result.end);
            // A canceled request still counts its block and saves state, but schedules no further
            // block.
            if (!super.isCanceled()) {
                mManager.blockUploadStep2(mObjectRequestResult, mThreadIndex, this.mCurrRetry.get());
            }
            mManager.addBlockProgress();
            if (mManager != null) {
                mManager.recorderSet(mObjectRequestResult.toJson());
            }
            mManager.notifyUploadDataDot(3, 0, this.mCurrUploadBlockId, this.mCurrRetry.get(), this.mUrl);
        }
    }

    /**
     * 文件分块失败
     *
     * @param errCode error code
     * @param errMsg  error desc
     */
    @Override
    public synchronized void onFailed(int errCode, String errMsg) {
        //remove the running thread
        mManager.removeHttp(this);
        doFailed(errCode, errMsg);
    }

    /**
     * 如果给出的errorCode是400时，判断是否是4012
     */
    private boolean isRecorderOutOfTime(int errCode, String errMsg) {
        // True only for status 400 with a JSON body whose errorCode is 4012; a body that is not
        // JSON or lacks errorCode is logged and yields false.
        if (errCode == 400 && !TextUtils.isEmpty(errMsg)) {
            try {
                JSONObject jsonObject = new JSONObject(errMsg);
                int resultCode = jsonObject.getInt("errorCode");
                if (resultCode == 4012) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onProgressAdd(int increment) {
        uploadedByte += increment;
        mManager.updateProgress(increment);
    }

    private void doFailed(int errCode, String errMsg) {
        // Subtracting uploadedByte withdraws this attempt's partial progress, so a retry does not
        // count the same bytes twice.
        mManager.updateProgress(-uploadedByte);
        mManager.recorderSet(mObjectRequestResult.toJson());
        mManager.notifyUploadDataDot(3, errCode, this.mCurrUploadBlockId, this.mCurrRetry.get(), this.mUrl);

        // The incremented count is what the retry below passes on and what upload later checks
        // against mMaxRetryTimes.
        int currRetry = mCurrRetry.addAndGet(1);

        UploadLogger.e("LiveCloud_Upload", "LiveCloud_Upload,LiveCloudBlockUploadStep2 failed, errCode: " + errCode + ", currRetry: " + currRetry + ", errMessage: " + errMsg);

        if (!super.isCanceled()) {
            // if url is invalidate, force to rebuild ObjectMetaInfo
            if (isRecorderOutOfTime(errCode, errMsg)) {
                // Only the first 4012 failure while the flag is true restarts the upload. Clearing
                // it makes any other thread that hits 4012 just log, until
                // LiveCloudBlockUploadStep1 sets it true again on success.
                if (mManager.isUploadBlockStep2UrlValid()) {
                    mManager.setUploadBlockStep2UrlValid(false);
                    mManager.releaseStep2();
                    mManager.recorderDelete();
                    mManager.startBlockUpload();
                } else {
                    // do nothing.
                    UploadLogger.d("LiveCloud_Upload", "upload block url invalid. do nothing!");
                }
            } else if (LiveCloudHttp.isHttpStatus4XX(errCode)) {
                UploadLogger.d("LiveCloud_Upload", "upload block step2 failed(httpStatus: 4xx). " + errCode);
                mManager.releaseStep2();
                mManager.uploadFailed(errCode, errMsg);
            } else {
                // Other errors resend with the new count; the head was not changed, so the same
                // range is sent again.
                mManager.blockUploadStep2(mObjectRequestResult, mThreadIndex, currRetry);
            }
        } else {
            UploadLogger.e("LiveCloud_Upload", "LiveCloud_Upload, onFailed333, thread canceled ,Thread: " + getId());
        }
    }
}
