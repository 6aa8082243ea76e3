/*
 * Checks whether an upload host works by posting a fixed 50 KB form body to it and recording the
 * result. startSpeedTestFormUpload prepares a private UploadDot with size, session and resolved
 * server IP, builds a body with a single file part and sends it. Because the instance is its own
 * callback, onSuccess marks domainURL as a normal domain in NetworkSpeedTest and onFailed marks it
 * as bad. Both send an ST_SPEED_TEST data point.
 */
package com.qihoo.livecloud.upload.formupload;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttp;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.SDKUploadControl;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.core.UploadConstant;
import com.qihoo.livecloud.upload.net.NetworkSpeedTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class LiveCloudNetworkSpeedTest extends LiveCloudHttp implements HttpCallBack {

    /** 测试文件大小 */
    private final int TESTFILESIZE = 50*1024;
    /**
     * Host name that is resolved for the dip field and later recorded as normal or bad.
     */
    private String domainURL;
    /**
     * Request address, also reported in the data points.
     */
    private String url;
    private SDKUploadControl mUploadControl;
    private LiveCloudUploadManager.UploadDot mUploadDot;

    public LiveCloudNetworkSpeedTest(String url, String domainURL, LiveCloudHttpParam param){
        super(url ,param);
        setCallBack(this);
        this.domainURL = domainURL;
        this.url = url;
        mUploadControl = new SDKUploadControl();
        Stats.getUploadControlInfo(mUploadControl);
        // Each test has its own UploadDot, so speed-test points are not sent through an upload
        // manager.
        mUploadDot = new LiveCloudUploadManager.UploadDot();
    }

    public void startSpeedTestFormUpload(LiveCloudUploadConfig config){
        // With a null config, no data point fields are set and Stats.userStart is skipped, but the
        // upload still runs.
        if (config != null) {
            mUploadDot.start();
            mUploadDot.setTotalBytes(TESTFILESIZE);
            mUploadDot.setSid(config.getSid());
            // Resolves the host synchronously on the calling thread. If resolution fails, the host
            // string itself is recorded.
            String dip = getInetAddress(domainURL);
            mUploadDot.setDip(dip);
            Stats.userStart(config.getSid(), config.getUid(), config.getCid(), config.getNet(), config.getRid());
        }
        // A new Java array is all zeros, so the test sends 51200 zero bytes plus the form framing.
        byte[] fileByte = new byte[TESTFILESIZE];
        try {
            byte[] dt = getSendData("TestSpeed", fileByte);
            super.upload(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a single file part named by name. On IOException it returns null.
     */
    private byte[] getSendData(String name, byte[] data) {
        byte[] b = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write("--1a2b3c\r\n".getBytes());
            byteArrayOutputStream.write("Content-Disposition: form-data; name=\"file\"; filename=\"".getBytes());
            byteArrayOutputStream.write(name.getBytes());
            byteArrayOutputStream.write("\"\r\n\r\n".getBytes());
            byteArrayOutputStream.write(data);
            byteArrayOutputStream.write("\r\n".getBytes());
            byteArrayOutputStream.write("--1a2b3c--\r\n".getBytes());

            b = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    @Override
    public void onSuccess(String result) {
        NetworkSpeedTest.getInstance().putNormalDomain(domainURL);
        // Success and failure report the same values: total bytes TESTFILESIZE, retry 0 and the
        // form-upload finish value as block id. Only the error code differs.
        mUploadDot.notifyUploadData(UploadConstant.StageType.ST_SPEED_TEST, UploadConstant.DOT_SUCCESS_CODE, UploadConstant.DOT_FINISH_FORMUPLOAD_BLOCKID,
                0, TESTFILESIZE,url);
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        NetworkSpeedTest.getInstance().putBadDomain(domainURL);
        mUploadDot.notifyUploadData(UploadConstant.StageType.ST_SPEED_TEST, UploadConstant.DOT_UPLOAD_FAILED, UploadConstant.DOT_FINISH_FORMUPLOAD_BLOCKID,
                0, TESTFILESIZE, url);
    }

    /**
     * Progress is not tracked for the speed test.
     */
    @Override
    public void onProgressAdd(int add) {

    }

    /**
     * Returns the textual address of the host, or the host unchanged if it cannot be resolved,
     * trimmed in both cases. For a literal IP, getByName returns it without a lookup.
     */
    private String getInetAddress(String host) {
        String ip_devdiv = host;
        try {
            InetAddress x = InetAddress.getByName(host);
            ip_devdiv = x.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return ip_devdiv.trim();
    }
}
