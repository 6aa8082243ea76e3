/*
 * Probes one upload domain by posting 50 KB of zero bytes as a form upload and records the domain
 * in NetworkSpeedTest as normal or bad depending on the outcome. Each outcome also sends an
 * ST_SPEED_TEST data dot through this object's own UploadDot. When a config is given, the dot is
 * started, the domain's IP is resolved for it, and a stats session is opened before the bytes are
 * sent.
 */
package com.qihoo.livecloud.upload.formupload;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.tools.CloudControlManager;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.upload.LiveCloudUploadConfig;
import com.qihoo.livecloud.upload.config.SDKUploadControl;
import com.qihoo.livecloud.upload.core.LiveCloudUploadManager;
import com.qihoo.livecloud.upload.core.UploadConstant;
import com.qihoo.livecloud.upload.net.LiveCloudUploadHttp;
import com.qihoo.livecloud.upload.net.NetworkSpeedTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class LiveCloudNetworkSpeedTest extends LiveCloudUploadHttp implements HttpCallBack {

    private LiveCloudUploadManager.UploadDot mUploadDot;

    private String url;
    private String domainURL;
    private SDKUploadControl mUploadControl;
    /**
     * 50 × 1024 = 51200 bytes, used both as the payload size and as the dot's byte count.
     */
    private final int TESTFILESIZE = 50*1024;

    public LiveCloudNetworkSpeedTest(String url, String domainURL, LiveCloudHttpParam params) {
        super(url, params);
        setCallBack(this);
        this.domainURL = domainURL;
        this.url = url;
        mUploadControl = SDKUploadControl.fromJsonString(CloudControlManager.getInstance().getConfigJson());
        mUploadDot = new LiveCloudUploadManager.UploadDot();
    }

    public void startSpeedTestFormUpload(LiveCloudUploadConfig config) {
        // With a null config the probe is still sent, but the dot is never started and no stats
        // session is opened.
        if (config != null) {
            mUploadDot.start();
            mUploadDot.setTotalBytes(TESTFILESIZE);
            mUploadDot.setSid(config.getSid());

            // The DNS lookup blocks the calling thread until it resolves or fails.
            String dip = getInetAddress(domainURL);
            mUploadDot.setDip(dip);

            Map<String, String> params = new HashMap<String, String>();
            params.put("module", "upload");
            params.put("sdk_ver", LiveCloudUploadConfig.getSdkver());
            Stats.sessionStart(config.getSid(),
                    config.getUid(),
                    config.getCid(),
                    config.getNet(),
                    config.getRid(),
                    params
            );
        }
        // A new Java array is zero-filled, so the probe carries 51200 zero bytes under the
        // filename "TestSpeed".
        byte[] fileByte = new byte[TESTFILESIZE];
        try {
            byte[] dt = getSendData("TestSpeed", fileByte);
            super.upload(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private byte[] getSendData(String name, byte[] data) {

        byte[] dt = null;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            b.write("--1a2b3c\r\n".getBytes());
            b.write("Content-Disposition: form-data; name=\"file\"; filename=\"".getBytes());
            b.write(name.getBytes());
            b.write("\"\r\n\r\n".getBytes());
            b.write(data);
            b.write("\r\n".getBytes());

            b.write("--1a2b3c--\r\n".getBytes());
            dt = b.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                b.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dt;
    }

    @Override
    public void onSuccess(String result) {
        NetworkSpeedTest.getInstance().putNormalDomain(domainURL);
        // The retry count is always 0 here, since the probe is sent once and never retried.
        mUploadDot.notifyUploadData(UploadConstant.StageType.ST_SPEED_TEST, UploadConstant.DOT_SUCCESS_CODE, UploadConstant.DOT_FINISH_FORMUPLOAD_BLOCKID, 0, TESTFILESIZE, url);
    }

    @Override
    public void onFailed(int errCode, String errMessage) {
        // Any failure code marks the domain as bad, and the dot records DOT_UPLOAD_FAILED instead
        // of the server's code.
        NetworkSpeedTest.getInstance().putBadDomain(domainURL);
        mUploadDot.notifyUploadData(UploadConstant.StageType.ST_SPEED_TEST, UploadConstant.DOT_UPLOAD_FAILED, UploadConstant.DOT_FINISH_FORMUPLOAD_BLOCKID, 0, TESTFILESIZE, url);
    }

    @Override
    public void onProgressAdd(int add) {

    }
    /**
     * Returns the resolved address text, or the domain itself when it cannot be resolved, trimmed
     * in both cases.
     */
    private String getInetAddress(String domain) {
        InetAddress x;
        String ip_devdiv = domain;
        try {
            x = InetAddress.getByName(domain);
            ip_devdiv = x.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip_devdiv.trim();
    }

}
