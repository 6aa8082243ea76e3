/*
 * Runs a single HTTP request on its own thread and reports the outcome to a string callback or a
 * byte callback. A caller configures the instance and then calls one of post(), get(), getByte()
 * or upload(). Each of these starts the thread, so all network work and every callback run on that
 * worker thread. run() uses the request type to pick the POST, GET or byte-GET sender. Each sender
 * builds the URL from the parameter map, opens the connection and reads the body, then sends a 200
 * to onSuccess and anything else to onFailed. The connection and stream fields are shared with
 * cancelHttpRequest(), which may run on another thread.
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
	 * Used only when no parameter object is given; the value is 15000 ms for both the connect and
	 * the read timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 15 * 1000;

	private static final int DEFAULT_RETRY = 1;

	private static final int REQUEST_GET = 1;

	private static final int REQUEST_POST = 2;

	private static final int REQUEST_GET_BYTE = 3;


	private String mUrl;
	protected LiveCloudHttpParam mParam;
	private HttpCallBack mCallBack;
	private HttpByteCallBack mByteCallBack;

	/**
	 * These are kept in fields rather than locals so that cancelHttpRequest() and closeIO() can
	 * reach them from another thread; closeIO() sets each one to null after closing it.
	 */
	private HttpURLConnection mConnection = null;
	private DataOutputStream mDos = null;
	private InputStream mResponseIn = null;
	private BufferedReader bReader = null;
	private ByteArrayOutputStream bos = null;
	private int mTimeout;


	/**
	 * cancelHttpRequest() sets this before it disconnects. Every callback wrapper checks it, so a
	 * request aborted by that disconnect reports nothing.
	 */
	private AtomicBoolean canceled = new AtomicBoolean(false);

	public LiveCloudHttp(String url) {
		this(url, null, null);
	}

	public LiveCloudHttp(String url, LiveCloudHttpParam param) {
		this(url, param, null);
	}

	/**
	 * A null param is replaced by a default LiveCloudHttpParam with a 15000 ms timeout. A supplied
	 * param's timeout is used as given, so an unset 0 reaches HttpURLConnection, where 0 means
	 * wait indefinitely.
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
	 * Uses the same defaulting as the three-argument constructor; LCHttpGetByte calls it with a
	 * null string callback and a byte callback.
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
	 * This only replaces the parameter object; mTimeout keeps the value chosen in the constructor.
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
	 * A Thread can be started only once, so each instance serves one request. A second call runs
	 * into the exception that start() catches and prints.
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

	private InputStream mInputStream;
	private int uploadTotalLength;

	/**
	 * Only this overload records the length, which later allows fixed-length streaming; the array
	 * is read through a ByteArrayInputStream.
	 */
	public void upload(final byte[] data) {

		ByteArrayInputStream bio = new ByteArrayInputStream(data);
		uploadTotalLength = data.length;
		upload(bio);
	}

	/**
	 * The request type is not set here, so the default REQUEST_POST applies and sendPostRequest()
	 * streams this input as the body. uploadTotalLength stays 0 unless the byte[] overload set it.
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
	 * Returns true only while a connection exists and the thread is alive. Before run() reaches
	 * openConnection() it returns false, even if the thread has started.
	 */
	public boolean isRunning() {
		if (mConnection != null && isAlive()) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless a connection exists and the thread is alive. The flag is set before
	 * disconnect(), so the failure the worker then hits is not reported. This closeIO() can
	 * overlap the worker's own closeIO().
	 */
	public void cancelHttpRequest() {
		if (mConnection != null && isAlive()) {

			if (mConnection != null) {
				try {
					canceled.set(true);
					mConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			closeIO();
		}
	}

	public boolean isCanceled() {
		return canceled.get();
	}

	protected String addParameterForUrl(String originalUrl) {
		String newUrl = originalUrl;
		HashMap<String, ?> parameters = mParam.getParameter();
		if (parameters != null && parameters.size() > 0) {
			StringBuilder sbParam = new StringBuilder();
			for (Map.Entry<String, ?> key : parameters.entrySet()) {
				sbParam.append(key.getKey()).append("=").append(key.getValue()).append("&");
			}
			sbParam.delete(sbParam.length() - 1, sbParam.length());
			if (originalUrl.indexOf("&") > 0) {
				newUrl = newUrl + "&" + sbParam.toString();
			} else {
				newUrl = newUrl + "?" + sbParam.toString();
			}
		}
		return newUrl;
	}

	/**
	 * Builds the GET URL with the same joining and separator rule as addParameterForUrl().
	 */
	private String createUrlForGet(String originalUrl) {
		String newUrl = originalUrl;
		HashMap<String, ?> parameters = mParam.getParameter();
		StringBuffer sbParam = new StringBuffer();
		if (parameters != null && parameters.size() > 0) {
			Set<String> keys = parameters.keySet();
			if (null != keys) {
				Object value = null;
				for (String key : keys) {
					value = parameters.get(key);
					sbParam.append(key + "=" + value + "&");
				}
				sbParam.delete(sbParam.length() - 1, sbParam.length());
			}

			String parm = sbParam.toString();
			if (originalUrl.indexOf("&") > 0) {
				newUrl = newUrl + "&" + parm;

			} else {
				newUrl = newUrl + "?" + parm;
			}
		}

		return newUrl;

	}

	/**
	 * Sends a POST. The query comes from getParameter() and the headers from getRequestProperty().
	 * The body is the form-encoded post parameters followed by any upload stream.
	 */
	private void sendPostRequest() {
		// This is thrown on the worker thread before the try block, so the thread ends without any
		// callback.
		if (mCallBack == null) {
			throw new NullPointerException("HttpCallBack is null!");
		}

		int responseCode = -1;
		try {
			URL url = new URL(addParameterForUrl(mUrl));
			mConnection = (HttpURLConnection) url.openConnection();
			mConnection.setDoInput(true);
			mConnection.setDoOutput(true);
			mConnection.setUseCaches(false);
			mConnection.setRequestMethod("POST");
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

			boolean chunkMode = false;
			if (mParam != null) {
				chunkMode = mParam.isUseChunkMode();

			}
			// Chunked or upload requests are declared as multipart with the fixed boundary 1a2b3c;
			// the body bytes are still written exactly as given.
			if (chunkMode || mInputStream != null) {
				mConnection.setRequestProperty("Connection", "Keep-Alive");
				mConnection.setRequestProperty("Charset", "UTF-8");
				mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "1a2b3c");
			}

			if (chunkMode) {
				// A chunk length of -1 lets HttpURLConnection choose its default chunk size.
				// connect() is skipped on this branch because getOutputStream() or
				// getResponseCode() connects implicitly.
				mConnection.setChunkedStreamingMode(-1);
			} else {
				// Fixed-length mode needs the exact byte count. It is used only when the body is
				// the upload alone: the length came from upload(byte[]) and no post parameters
				// would add bytes.
				if (mInputStream != null && uploadTotalLength > 0 && (mParam.getPostParameter() == null
						|| mParam.getPostParameter().isEmpty())) {
					mConnection.setFixedLengthStreamingMode(uploadTotalLength);
				}

				mConnection.connect();
			}

			// Set post parameter
			if (mParam.getPostParameter() != null && !mParam.getPostParameter().isEmpty()) {
				// Each pair gets a leading '&', and only the value goes through
				// UrlSafeEncode.encode. substring(1) then drops the first '&', so {a=1} is sent as
				// "a=1".
				StringBuilder postParameter = new StringBuilder();
				for (Map.Entry<String, String> entry : mParam.getPostParameter().entrySet()) {
					postParameter.append("&").append(entry.getKey()).append("=").append(UrlSafeEncode.encode(entry.getValue()));
				}

				// The writer is flushed but not closed, so the same output stream stays open for
				// the upload bytes written next.
				PrintWriter printWriter = new PrintWriter(mConnection.getOutputStream());
				printWriter.write(postParameter.toString().substring(1));
				printWriter.flush();
			}

			if (mInputStream != null) {
				mDos = new DataOutputStream(mConnection.getOutputStream());
				byte[] buffer = new byte[10240];
				int length = -1;
				int allLen = 0;
				// Copies in blocks of up to 10240 bytes and reports each block's size to
				// onProgressAdd(), so the progress values add up to the bytes sent.
				while ((length = mInputStream.read(buffer)) != -1) {
					mDos.write(buffer, 0, length);

					mCallBack.onProgressAdd(length);

				}
				mDos.flush();
			}

			// Only 200 counts as success. Any other status, including other 2xx codes, is read
			// from the error stream and passed to onFailed with that status as errCode.
			responseCode = mConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				mResponseIn = mConnection.getInputStream();
			} else {
				mResponseIn = mConnection.getErrorStream();
			}
			StringBuffer strBuf = new StringBuffer();
			// getErrorStream() can return null; an empty stream is then read instead, so the
			// message becomes "".
			bReader = new BufferedReader(new InputStreamReader(mResponseIn != null ? mResponseIn : new ByteArrayInputStream(new byte[0])));
			String line = null;
			// readLine() strips line terminators, so every line, the last one included, ends with
			// a single \n in the message.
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
			// Each exception type maps to its own negative HttpCallBack code, with the exception
			// message as errMessage; the finally block still closes the streams and disconnects.
			if (Logger.LOG_ENABLE) {
				e.printStackTrace();
			}

			onFailed(HttpCallBack.ERROR_MALFORMEDURLEXCEPTION, e.getMessage());
			return;
		} catch (ProtocolException e) {
			if (Logger.LOG_ENABLE) {
				e.printStackTrace();
			}
			onFailed(HttpCallBack.ERROR_PROTOCOLEXCEPTION, e.getMessage());
			return;
		} catch (IOException e) {
			if (Logger.LOG_ENABLE) {
				e.printStackTrace();
			}
			onFailed(HttpCallBack.ERROR_IOEXCEPTION, e.getMessage());
			return;
		} catch (Exception e) {
			if (Logger.LOG_ENABLE) {
				e.printStackTrace();
			}
			onFailed(HttpCallBack.ERROR_EXCEPTION, e.getMessage());
			return;
		} finally {
			closeIO();
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}

	}

	/**
	 * Sends a GET with the same URL building and headers as the POST, but no body. A
	 * ProtocolException is caught as an IOException here, so it reports ERROR_IOEXCEPTION.
	 */
	private void sendGetRequest() {
		if (mCallBack == null) {
			throw new NullPointerException("HttpCallBack is null!");
		}

		int responseCode = -1;
		try {
			URL url = new URL(createUrlForGet(mUrl));
			mConnection = (HttpURLConnection) url.openConnection();
			mConnection.setUseCaches(false);
			mConnection.setReadTimeout(mTimeout);
			mConnection.setConnectTimeout(mTimeout);
			if (mParam.getRequestProperty() != null) {
				HashMap<String, String> requestProperty = mParam.getRequestProperty();
				Set<String> setKey = requestProperty.keySet();
				for (String strKey : setKey) {
					String value = requestProperty.get(strKey);
					mConnection.setRequestProperty(strKey, value);
				}
			}
			mConnection.connect();
			responseCode = mConnection.getResponseCode();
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
		} catch (Exception e) {
			onFailed(HttpCallBack.ERROR_EXCEPTION, e.getMessage());
			e.printStackTrace();
		} finally {
			// Errors while closing are swallowed, so they cannot escape after the callback has
			// already run.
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
	 * Byte variant of the GET. Request headers from the param are not applied, and the body is
	 * copied byte by byte into bos, so a null error stream gives an empty array.
	 */
	private void sendGetByteRequest() {
		if (mByteCallBack == null) {
			throw new NullPointerException("HttpCallBack is null!");
		}

		int responseCode = -1;
		try {
			URL url = new URL(createUrlForGet(mUrl));
			mConnection = (HttpURLConnection) url.openConnection();
			mConnection.setUseCaches(false);
			mConnection.setReadTimeout(mTimeout);
			mConnection.setConnectTimeout(mTimeout);
			mConnection.connect();
			responseCode = mConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				mResponseIn = mConnection.getInputStream();

			} else {
				mResponseIn = mConnection.getErrorStream();
			}
			bos = new ByteArrayOutputStream();
			int ch;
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
			// Exceptions here go to the byte callback, with the message as bytes.
			onFailedByte(HttpCallBack.ERROR_MALFORMEDURLEXCEPTION, messageBytes(e));
			e.printStackTrace();
		} catch (IOException e) {
			onFailedByte(HttpCallBack.ERROR_IOEXCEPTION, messageBytes(e));
			e.printStackTrace();
		} catch (Exception e) {
			onFailedByte(HttpCallBack.ERROR_EXCEPTION, messageBytes(e));
			e.printStackTrace();
		} finally {
			closeIO();
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}

	}

	/**
	 * A null message becomes an empty array; any other message is encoded with the platform
	 * default charset.
	 */
	private static byte[] messageBytes(Exception e) {
		String msg = e.getMessage();
		return msg == null ? new byte[0] : msg.getBytes();
	}

	/**
	 * The wrappers for both callback kinds drop the result once canceled is set, or when the
	 * matching callback is null.
	 */
	private void onSuccessByte(byte[] data) {
		if (!canceled.get() && mByteCallBack != null) {
			mByteCallBack.onSuccess(data);
		}
	}

	private void onFailedByte(int errCode, byte[] data) {
		if (!canceled.get() && mByteCallBack != null) {
			mByteCallBack.onFailed(errCode, data);
		}
	}

	private void onSuccess(String responseMsg) {
		if (!canceled.get() && mCallBack != null) {
			mCallBack.onSuccess(responseMsg);
		}

	}

	/**
	 * Unlike its siblings this method is public, so code outside the class can also feed a failure
	 * into the same cancel-aware path.
	 */
	public void onFailed(int errCode, String errMessage) {
		if (!canceled.get() && mCallBack != null) {
			mCallBack.onFailed(errCode, errMessage);
		}

	}

	/**
	 * Synchronized, and each field is set to null after closing, so a call from
	 * cancelHttpRequest() and one from the worker's finally block do not close a stream twice. The
	 * input stream given to upload() is closed here as well.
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

	/**
	 * Defaults to POST, which upload() relies on because it never sets a type.
	 */
	private int currRequestType = REQUEST_POST;

	@Override
	public void run() {
		if (currRequestType == REQUEST_POST) {
			sendPostRequest();
		} else if (currRequestType == REQUEST_GET) {
			sendGetRequest();
		} else if (currRequestType == REQUEST_GET_BYTE) {
			sendGetByteRequest();
		}
	}

	/**
	 * The range check is inclusive: 400 and 499 give true, while 399 and 500 give false.
	 */
	public static boolean isHttpStatus4XX(int statusCode) {
		if (statusCode >= 400 && statusCode <= 499) {
			return true;
		}
		return false;
	}

}
