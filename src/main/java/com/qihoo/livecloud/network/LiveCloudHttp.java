/*
 * Runs one HTTP request (a GET returning text, a GET returning bytes, or a POST that may carry an
 * upload body) on its own thread and reports the result to a callback. The constructors and
 * setters store the URL, a LiveCloudHttpParam and the callbacks. post, get, getByte and upload
 * then set the request type and start the thread. run dispatches to the matching send method,
 * which builds the URL, sets headers and timeouts, reads the body from the input or error stream
 * and reports through the onSuccess and onFailed helpers; these stay silent once cancelHttpRequest
 * has set the shared flag. Because a Thread can be started only once, each instance serves a
 * single request, and callbacks must be set before it starts.
 */
package com.qihoo.livecloud.network;

import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.UrlSafeEncode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LiveCloudHttp extends Thread {
    /**
     * Used for both the connect and read timeouts, in milliseconds, when no parameter object is
     * passed to a constructor.
     */
    private static final int DEFAULT_TIMEOUT = 15 * 1000;
    private static final int DEFAULT_RETRY = 1;

    /**
     * Request type codes, written by post, get and getByte and read by run on the request thread.
     */
    private static final int REQUEST_GET = 1;
    private static final int REQUEST_POST = 2;
    private static final int REQUEST_GET_BYTE = 3;

    private String mUrl;
    private HttpCallBack mCallBack;
    private HttpByteCallBack mByteCallBack;
    protected LiveCloudHttpParam mParam;
    /**
     * Stays null until a send method opens the connection on the request thread; isRunning and
     * cancelHttpRequest read it from other threads.
     */
    private HttpURLConnection mConnection = null;
    private DataOutputStream mDos = null;
    private InputStream mResponseIn = null;
    private BufferedReader bReader = null;
    private ByteArrayOutputStream bos = null;
    private int mTimeout;
    /**
     * Atomic so that a cancel set on the caller's thread is visible to the request thread before
     * it reports a result.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Starts as POST, so both upload methods run as POST without setting the type themselves.
     */
    private int currRequestType = REQUEST_POST;

    /**
     * The upload body, read to its end by sendPostRequest and then closed and cleared by closeIO.
     */
    private InputStream mInputStream;
    /**
     * Set only by upload(byte[]); it stays 0 for stream uploads, which sends them in chunked mode.
     */
    private int uploadTotalLength;

    public LiveCloudHttp(String url) {
        this(url, null, null);
    }

    public LiveCloudHttp(String url, LiveCloudHttpParam param) {
        this(url, param, null);
    }

    /**
     * A null param is replaced by a default LiveCloudHttpParam, so later code can call mParam
     * without null checks; the timeout is read from the param only here.
     */
    public LiveCloudHttp(String url, LiveCloudHttpParam param, HttpCallBack callBack) {
        mUrl = url;
        mParam = param;
        mCallBack = callBack;

        if (mParam != null) {
            mTimeout = mParam.getTimeout();
        } else {
            mParam = new LiveCloudHttpParam();
            mTimeout = DEFAULT_TIMEOUT;
        }
    }

    /**
     * Same as the three-argument constructor, but it also stores the byte callback that getByte
     * requires.
     */
    public LiveCloudHttp(String url, LiveCloudHttpParam param, HttpCallBack callBack, HttpByteCallBack bytecallBack) {
        mUrl = url;
        mParam = param;
        mCallBack = callBack;
        mByteCallBack = bytecallBack;

        if (mParam != null) {
            mTimeout = mParam.getTimeout();
        } else {
            mParam = new LiveCloudHttpParam();
            mTimeout = DEFAULT_TIMEOUT;
        }
    }


    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * mTimeout keeps the value chosen at construction; only the other fields of the new param take
     * effect.
     */
    public void setLiveCloudHttpParam(LiveCloudHttpParam param) {
        mParam = param;
    }

    public void setCallBack(HttpCallBack callBack) {
        mCallBack = callBack;
    }

    public void setCallBack(HttpByteCallBack callBack) {
        mByteCallBack = callBack;
    }

    /**
     * The callback must already be set: sendPostRequest throws on the request thread when
     * mCallBack is null, and no failure is then reported.
     */
    public void post() {
        currRequestType = REQUEST_POST;
        start();
    }

    public void get() {
        currRequestType = REQUEST_GET;
        start();
    }

    public void getByte() {
        currRequestType = REQUEST_GET_BYTE;
        start();
    }

    /**
     * Records the array length so sendPostRequest can declare a fixed content length; e.g. a
     * 2048-byte array is sent with a 2048-byte length when no post parameters are set.
     */
    public void upload(final byte[] data) {
        ByteArrayInputStream bio = new ByteArrayInputStream(data);
        uploadTotalLength = data.length;
        upload(bio);
    }

    /**
     * The caller's stream is read to its end and then closed by closeIO when the request finishes.
     */
    public void upload(InputStream data) {
        mInputStream = data;
        start();
    }

    @Override
    public synchronized void start() {
        try {
            super.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false while the thread is still setting up before openConnection, and false again
     * once run has returned.
     */
    public boolean isRunning() {
        if (mConnection != null && isAlive()) {
            return true;
        }

        return false;
    }

    /**
     * The canceled flag is set first, so that no callback comes from this request, connected yet
     * or not; the disconnect works only while the request thread is alive and has created its
     * connection.
     */
    public void cancelHttpRequest() {
        canceled.set(true);
        if (mConnection != null && isAlive()) {
            if (mConnection != null) {
                try {
                    mConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // closeIO is synchronized, so it does not run at the same time as the request thread's
            // own cleanup; a read or write broken by the disconnect may fail, and the flag already
            // set keeps that failure from being reported.
            closeIO();
        }
    }

    public boolean isCanceled() {
        return canceled.get();
    }

    protected String addParameterForUrl(String originalUrl) {
        String newUrl = originalUrl;
        HashMap<String, ?> parameters = mParam.getParameter();
        StringBuilder sbParam = new StringBuilder();

        if (parameters != null && parameters.size() > 0) {
            for (Map.Entry<String, ?> key : parameters.entrySet()) {
                sbParam.append(key.getKey()).append("=").
                        append(key.getValue()).append("&");
            }
            // Drops the trailing '&'; the map is non-empty here, so at least one "k=v&" exists.
            sbParam.delete(sbParam.length() - 1, sbParam.length());

            // A '?' at index 0 is not counted as an existing query, so such a URL gets a second
            // '?'.
            if (originalUrl.indexOf("?") > 0) {
                newUrl = newUrl + "&" + sbParam.toString();
            } else {
                newUrl = newUrl + "?" + sbParam.toString();
            }
        }
        return newUrl;
    }

    /**
     * Builds the same query string as addParameterForUrl and is used by both GET variants.
     */
    private String createUrlForGet(String originalUrl) {
        String newUrl = originalUrl;
        HashMap<String, ?> parameters = mParam.getParameter();
        StringBuffer sbParam = new StringBuffer();

        if (parameters != null && parameters.size() > 0) {
            Set<String> keys = parameters.keySet();
            if (keys != null) {
                Object value = null;
                for (String key : keys) {
                    value = parameters.get(key);
                    sbParam.append(key + "=" + value + "&");
                }
                sbParam.delete(sbParam.length()-1,sbParam.length());
            }

            String parm = sbParam.toString();
            if(originalUrl.indexOf("?") > 0) {
                newUrl = newUrl + "&" + parm;
            } else {
                newUrl = newUrl + "?" + parm;
            }
        }
        return newUrl;
    }

    /**
     * The null check throws before the try, so the finally cleanup and failure callbacks do not
     * run for a missing callback.
     */
    private void sendPostRequest() {
        if (mCallBack == null) {
            throw new NullPointerException("HttpCallBack is null!");
        }

        int responseCode;

        try {
            // Query parameters go in the URL even for POST; post parameters go in the body.
            URL url = new URL(addParameterForUrl(mUrl));

            mConnection = (HttpURLConnection) url.openConnection();
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            mConnection.setUseCaches(false);
            mConnection.setRequestMethod("POST");
            mConnection.setReadTimeout(mTimeout);
            mConnection.setConnectTimeout(mTimeout);

            // Caller headers are applied first, so the three fixed headers set below replace any
            // caller values with the same names.
            if (mParam.getRequestProperty() != null) {
                HashMap<String, String> requestProperty = mParam.getRequestProperty();
                Set<String> setKey = requestProperty.keySet();
                String value = null;

                for (String strKey : setKey) {
                    value = requestProperty.get(strKey);
                    mConnection.setRequestProperty(strKey, value);
                }
            }

            boolean chunkMode = false;
            if (mParam != null) {
                chunkMode = mParam.isUseChunkMode();
            }
            if (chunkMode || mInputStream != null) {
                mConnection.setRequestProperty("Connection", "Keep-Alive");
                mConnection.setRequestProperty("Charset", "UTF-8");
                mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=1a2b3c");
            }

            if (chunkMode) {
                // A chunk length of zero or less makes HttpURLConnection use its default chunk
                // size; no explicit connect follows, and the connection opens at the first
                // getOutputStream or getResponseCode.
                mConnection.setChunkedStreamingMode(-1);
            } else {
                if(mInputStream != null) {
                    // The fixed length comes from uploadTotalLength, which only upload(byte[])
                    // sets, and covers the data alone. Stream uploads, and uploads sent with
                    // post parameters, use chunked mode so the declared length cannot mismatch.
                    if (uploadTotalLength > 0 && (mParam.getPostParameter() == null
                            || mParam.getPostParameter().isEmpty())) {
                        mConnection.setFixedLengthStreamingMode(uploadTotalLength);
                    } else {
                        mConnection.setChunkedStreamingMode(-1);
                    }
                }
                mConnection.connect();
            }

            // Each pair is written as "&key=value" with only the value passed through
            // UrlSafeEncode, and substring(1) drops the leading '&', giving "k1=v1&k2=v2".
            if (mParam.getPostParameter() != null && !mParam.getPostParameter().isEmpty()) {
                StringBuilder postParameter = new StringBuilder();

                for (Map.Entry<String, String> entry : mParam.getPostParameter().entrySet()) {
                    postParameter.append("&").append(entry.getKey()).append("=").append(
                            UrlSafeEncode.encode(entry.getValue()));
                }

                // The writer is flushed but not closed, so the same output stream stays open for
                // the upload bytes written after the parameters.
                PrintWriter printWriter = new PrintWriter(mConnection.getOutputStream());
                printWriter.write(postParameter.toString().substring(1));
                printWriter.flush();
            }


            if (mInputStream != null) {
                mDos = new DataOutputStream(mConnection.getOutputStream());
                // Copies in 10 KB reads; each onProgressAdd call gets the size of that read, not a
                // running total.
                byte[] buffer = new byte[1024 * 10];
                int length = -1;
                int allLen = 0;
                while ((length = mInputStream.read(buffer)) != -1) {
                    mDos.write(buffer, 0, length);
                    mCallBack.onProgressAdd(length);
                }
                mDos.flush();
            }
            /*
             * 获取应答的body
             */
            responseCode = mConnection.getResponseCode();
            // Only the body is chosen here; the callback is chosen from the same code after
            // reading.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                mResponseIn = mConnection.getInputStream();
            } else {
                // For non-200 codes the body is read from the error stream, which is null when
                // the server sends no body (or, on the JDK, after a 401 to a streamed body); the
                // status is then reported with an empty message.
                mResponseIn = mConnection.getErrorStream();
            }

            StringBuffer strBuf = new StringBuffer();
            // Each line is rejoined with "\n", so a non-empty message always ends in a newline,
            // and a missing body gives an empty string.
            bReader = new BufferedReader(new InputStreamReader(mResponseIn != null ? mResponseIn : new ByteArrayInputStream(new byte[0])));
            String line = null;
            while ((line = bReader.readLine()) != null) {
                strBuf.append(line).append("\n");
            }
            String responseMsg = strBuf.toString();

            // Success means exactly 200; a 201 or 204 is reported through onFailed with that code
            // and its body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                onSuccess(responseMsg);
            } else {
                onFailed(responseCode, responseMsg);
            }
        } catch (MalformedURLException e) {
            if (Logger.LOG_ENABLE) {
                e.printStackTrace();
            }
            onFailed(HttpCallBack.ERROR_MALFORMEDURLEXCEPTION, e.getMessage());
        } catch (ProtocolException e) {
            if (Logger.LOG_ENABLE) {
                e.printStackTrace();
            }
            onFailed(HttpCallBack.ERROR_PROTOCOLEXCEPTION, e.getMessage());
        } catch (IOException e) {
            if (Logger.LOG_ENABLE) {
                e.printStackTrace();
            }
            onFailed(HttpCallBack.ERROR_IOEXCEPTION, e.getMessage());
        } catch (Exception e) {
            if (Logger.LOG_ENABLE) {
                e.printStackTrace();
            }
            onFailed(HttpCallBack.ERROR_EXCEPTION, e.getMessage());
        } finally {
            // Runs after the callback has returned, so the callback sees the result before streams
            // are closed and the connection is dropped.
            closeIO();
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    /**
     * Same flow as the POST path without a body; it catches Throwable, so errors also become
     * ERROR_EXCEPTION failures, and any throw during cleanup is swallowed.
     */
    private void sendGetRequest() {
        if (mCallBack == null) {
            throw new NullPointerException("HttpCallBack is null!");
        }

        int responseCode;
        try {

            URL url = new URL(createUrlForGet(mUrl));

            mConnection = (HttpURLConnection) url.openConnection();
            mConnection.setUseCaches(false);
            mConnection.setReadTimeout(mTimeout);
            mConnection.setConnectTimeout(mTimeout);

            if (mParam.getRequestProperty() != null) {
                HashMap<String, String> requestProperty = mParam.getRequestProperty();
                Set<String> setKey = requestProperty.keySet();
                String value = null;

                for (String strKey : setKey) {
                    value = requestProperty.get(strKey);
                    mConnection.setRequestProperty(strKey, value);
                }
            }

			/*
             * 请求服务器
			 */
            mConnection.connect();
            responseCode = mConnection.getResponseCode();                                    // 获取应答报头的状态码

            if (responseCode == HttpURLConnection.HTTP_OK) {
                mResponseIn = mConnection.getInputStream();
            } else {
                mResponseIn = mConnection.getErrorStream();
            }

            StringBuffer strBuf = new StringBuffer();
            bReader = new BufferedReader(new InputStreamReader(mResponseIn != null ? mResponseIn : new ByteArrayInputStream(new byte[0])));
            String line = null;
            while ((line = bReader.readLine()) != null) {
                strBuf.append(line).append("\n");
            }
            String responseMsg = strBuf.toString();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                onSuccess(responseMsg);
            } else {
                onFailed(responseCode, responseMsg);
            }
        } catch (MalformedURLException e) {
            onFailed(HttpCallBack.ERROR_MALFORMEDURLEXCEPTION, e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            onFailed(HttpCallBack.ERROR_IOEXCEPTION, e.getMessage());
            e.printStackTrace();
        } catch (Throwable e) {
            onFailed(HttpCallBack.ERROR_EXCEPTION, e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                closeIO();
                if (mConnection != null) {
                    mConnection.disconnect();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Unlike the text requests, this path applies no request properties from mParam and needs
     * mByteCallBack instead of mCallBack.
     */
    private void sendGetByteRequest() {
        if (mByteCallBack == null) {
            throw new NullPointerException("HttpCallBack is null!");
        }

        int responseCode;
        try {

            URL url = new URL(createUrlForGet(mUrl));

            mConnection = (HttpURLConnection) url.openConnection();
            mConnection.setUseCaches(false);
            mConnection.setReadTimeout(mTimeout);
            mConnection.setConnectTimeout(mTimeout);

            /*
             * 请求服务器
			 */
            mConnection.connect();
            responseCode = mConnection.getResponseCode();                                    // 获取应答报头的状态码

            if (responseCode == HttpURLConnection.HTTP_OK) {
                mResponseIn = mConnection.getInputStream();
            } else {
                mResponseIn = mConnection.getErrorStream();
            }

            bos = new ByteArrayOutputStream();
            int ch;
            // Reads one byte at a time; when the error stream is null the loop is skipped and the
            // failure gets an empty array.
            while (mResponseIn != null && (ch = mResponseIn.read()) != -1) {
                bos.write(ch);
            }
            bos.flush();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                onSuccessByte(bos.toByteArray());
            } else {
                onFailedByte(responseCode, bos.toByteArray());
            }
        } catch (MalformedURLException e) {
            // Exception messages are dropped here; byte failures carry only the error code and an
            // empty array.
            onFailedByte(HttpCallBack.ERROR_MALFORMEDURLEXCEPTION, new byte[0]);
            e.printStackTrace();
        } catch (IOException e) {
            onFailedByte(HttpCallBack.ERROR_IOEXCEPTION, new byte[0]);
            e.printStackTrace();
        } catch (Exception e) {
            onFailedByte(HttpCallBack.ERROR_EXCEPTION, new byte[0]);
            e.printStackTrace();
        } finally {
            closeIO();
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }

    private void onSuccessByte(byte[] data) {
        // Every result helper checks the flag first, so a request canceled before reporting
        // reaches no callback.
        if (!canceled.get()) {
            if (mByteCallBack != null) {
                mByteCallBack.onSuccess(data);
            }
        }
    }

    private void onFailedByte(int errCode, byte[] data) {
        if (!canceled.get()) {
            if (mByteCallBack != null) {
                mByteCallBack.onFailed(errCode, data);
            }
        }
    }

    private void onSuccess(String responseMsg) {
        if (!canceled.get()) {
            if (mCallBack != null) {
                mCallBack.onSuccess(responseMsg);
            }
        }
    }

    /**
     * Byte requests report exceptions through mByteCallBack instead, with an empty body.
     */
    public void onFailed(int errCode, String errMessage) {
        if (!canceled.get()) {
            if (mCallBack != null) {
                mCallBack.onFailed(errCode, errMessage);
            }
        }
    }

    /**
     * Called both from each send method's finally block and from cancelHttpRequest on another
     * thread; each field is nulled after closing, so a second call finds nothing left to close. An
     * IOException from one close skips the closes after it.
     */
    private synchronized void closeIO() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
            mInputStream = null;

            if (mResponseIn != null) {
                mResponseIn.close();
            }
            mResponseIn = null;

            if (bReader != null) {
                bReader.close();
            }
            bReader = null;

            if (mDos != null) {
                mDos.close();
            }
            mDos = null;

            if (bos != null) {
                bos.close();
            }
            bos = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Dispatches on the type set just before start; only the three known codes are ever
        // assigned.
        if (currRequestType == REQUEST_POST) {
            sendPostRequest();
        } else if (currRequestType == REQUEST_GET) {
            sendGetRequest();
        } else if (currRequestType == REQUEST_GET_BYTE) {
            sendGetByteRequest();
        }
    }

    /**
     * Both ends are inclusive: 400 and 499 return true, while 399 and 500 return false.
     */
    public static boolean isHttpStatus4XX(int statusCode) {
        return statusCode >= 400 && statusCode <= 499;
    }

}
