package com.qihoo.faceapi.vxproto;

import android.content.Context;

import com.qihoo.faceapi.QhFaceApi;
import com.qihoo.faceapi.util.FaceAuthorizeError;
import com.qihoo.faceapi.util.QhBuildRequestInfo;
import com.qihoo.livecloud.tools.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The face library's authorisation exchange with its licence server: the library builds the
 * sealed request for the app's credentials, it is posted to the server, and the library reads the
 * server's answer; the observer gets the resulting code.
 */
public class VxProtoEcho {
    private static final String TAG = "VxProtoEcho";
    private static final int TIMEOUT_MS = 10000;

    /** Address of the licence server. */
    private static volatile String sAuthorizeUrl = "https://faceauth.live.example/authorize";

    private final Context mContext;
    private final ISetProtoEchoObserver mObserver;
    private final String mAk;
    private final String mTimeStamp;
    private final String mRandom;
    private final String mUid;

    public VxProtoEcho(Context context, ISetProtoEchoObserver observer, String akString, String timeStampString,
                       String randomString, String uid) {
        mContext = context;
        mObserver = observer;
        mAk = akString;
        mTimeStamp = timeStampString;
        mRandom = randomString;
        mUid = uid;
    }

    public static void setAuthorizeUrl(String url) {
        sAuthorizeUrl = url;
    }

    /**
     * Starts the exchange; the observer is answered on another thread, or at once when the
     * library can't build the request.
     */
    public void doAuthorize() throws UnsupportedEncodingException {
        final String url = sAuthorizeUrl + "?ak=" + URLEncoder.encode(mAk, "UTF-8")
                + "&ts=" + URLEncoder.encode(mTimeStamp, "UTF-8")
                + "&random=" + URLEncoder.encode(mRandom, "UTF-8")
                + "&uid=" + URLEncoder.encode(mUid, "UTF-8")
                + "&pkg=" + URLEncoder.encode(mContext.getPackageName(), "UTF-8");
        final QhBuildRequestInfo request = QhFaceApi.qhVxBuildRequest(url);
        if (request == null || request.errCode != FaceAuthorizeError.AUTHENT_OK || request.buildData == null) {
            mObserver.setProtoEcho(request == null || request.errCode == FaceAuthorizeError.AUTHENT_OK
                    ? FaceAuthorizeError.VXERR_ENC_REQUEST : request.errCode);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                mObserver.setProtoEcho(exchange(url, request.buildData));
            }
        }, TAG).start();
    }

    private static int exchange(String url, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return FaceAuthorizeError.REQUEST_FAILED;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                response.write(buf, 0, n);
            }
            in.close();
            byte[] bytes = response.toByteArray();
            return QhFaceApi.qhVxParseResponse(bytes, bytes.length);
        } catch (Exception e) {
            Logger.e(TAG, "authorize exchange failed: " + e);
            return FaceAuthorizeError.CONNECT_SERVER_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
