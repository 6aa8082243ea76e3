/*
 * Wraps one HttpURLConnection: run opens it, and the getters then read the status, length and body
 * from it, so run must be called first. A failed connect leaves the connection null, and every
 * getter then returns its empty default ("", null, 0, false or -1). Each failure is printed and
 * reported under its own negative code, -1 to -6, one code per call site.
 */
package com.qihoo.livecloud.plugin.base.network;

import com.qihoo.livecloud.tools.SoErrorReport;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

    public HttpResponse(HttpRequest request) {
        mUrl = request.getUrl();
        mListener = request.getListener();
    }

    /**
     * Sends the exception class and at most the first 100 characters of its message; any failure
     * while reporting is swallowed so it never breaks the request path.
     */
    private void reportError(Throwable e, int errCode) {
        try {
            Map<String,String> reportParams = new HashMap<String, String>();
            if(e != null) {
                String detail = e.getMessage();
                if(detail != null && detail.length() > 100) {
                    detail = detail.substring(0, 100);
                }
                String eType = e.getClass().getSimpleName();
                reportParams.put("detail", detail);
                reportParams.put("etype", eType);
            }
            SoErrorReport.report("plugin_network", errCode, false, false, reportParams);
        } catch (Throwable throwable) {
        }
    }

    public void run() {
        try {
            URL url = new URL(mUrl);
            mConnection = (HttpURLConnection) url.openConnection();
            mConnection.setUseCaches(false);
            // Both timeouts use mTimeout, 15000 ms by default, so an unresponsive host fails after
            // about 15 seconds in each phase.
            mConnection.setReadTimeout(mTimeout);
            mConnection.setConnectTimeout(mTimeout);
            mConnection.connect();
        } catch (Throwable e) {
            e.printStackTrace();
            reportError(e, -1);
            // Dropping the half-opened connection makes every getter take its empty path.
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }

    }

    public InputStream getByteStream() {
        if(mConnection == null) {
            return null;
        }
        try {
            // A 4xx or 5xx status makes HttpURLConnection throw here, so those bodies come back
            // null and are reported as -2.
            return mConnection.getInputStream();
        } catch (Throwable e) {
            e.printStackTrace();
            reportError(e, -2);
        }
        return null;
    }

    public String getString() {
        InputStream responseIn = getByteStream();
        if (responseIn == null) {
            return "";
        }
        StringBuffer strBuf = new StringBuffer();
        BufferedReader bReader = null;
        String line = null;
        try {
            bReader = new BufferedReader(new InputStreamReader(responseIn));
            // readLine drops line terminators, so every line, the last one included, gets a "\n";
            // for example, a body "a\r\nb" becomes "a\nb\n".
            while ((line = bReader.readLine()) != null) {
                strBuf.append(line).append("\n");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            reportError(e, -3);
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        String responseMsg = strBuf.toString();

        return responseMsg;
    }

    public long getContentLength() {
        if(mConnection == null) {
            return 0;
        }
        try {
            // HttpURLConnection gives -1 here when the server sends no length.
            return mConnection.getContentLength();
        } catch (Throwable e) {
            e.printStackTrace();
            reportError(e, -4);
        }
        return 0;
    }

    public boolean isSuccessful() {
        if (mConnection != null) {
            try {
                // Only exactly 200 counts; 204 or 206 return false.
                return (200 == mConnection.getResponseCode());
            } catch (Throwable e) {
                e.printStackTrace();
                reportError(e, -5);
            }
        }
        return false;
    }

    public int getHttpStatusCode() {
        if (mConnection != null) {
            try {
                return mConnection.getResponseCode();
            } catch (Throwable e) {
                e.printStackTrace();
                reportError(e, -6);
            }
        }
        return -1;
    }

    private static final int DEFAULT_TIMEOUT = 15000;
    private String mUrl;
    private HttpRequest.HttpListener mListener;
    private HttpURLConnection mConnection = null;
    private int mTimeout = DEFAULT_TIMEOUT;
}
