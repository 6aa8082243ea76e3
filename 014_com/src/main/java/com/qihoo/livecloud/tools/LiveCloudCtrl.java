/*
 * Builds a query from the business id, type and device details, URL-encodes it, and sends it as a
 * background HTTP GET whose reply is only logged. The constructor stores the context, bid and
 * type, and setDebug picks the endpoint. Each doCtrl call rebuilds the parameter list before it
 * hands the full URL to the thread pool.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LiveCloudCtrl implements LiveCloudMeta {


    private static final String TAG = "LiveCloudCtrl";
    /**
     * A cached pool starts threads as needed, so doCtrl returns without waiting on the network.
     */
    private ExecutorService cacheThreadPool = Executors.newCachedThreadPool();

    private static final String CLOUD_CTRL_URL = "http://g.live.example/cloudctrl?";
    private static final String CLOUD_CTRL_URL_DEBUG = "http://gtest.live.example/cloudctrl?";
    /**
     * Stays on the production endpoint until setDebug(true) is called.
     */
    private String mUrl = CLOUD_CTRL_URL;
    private Context mContext;
    private LiveCloudHttp mCloudVideoHttp = null;

    private List<NameValuePair> mParams;
    private String mType;
    private String mBid;

    public LiveCloudCtrl(Context context, String bid, String type) {
        mContext = context;
        mCloudVideoHttp = new LiveCloudHttp();
        mType = type;
        mBid = bid;
    }

    public void setDebug(boolean debug) {
        if (debug) {
            mUrl = CLOUD_CTRL_URL_DEBUG;
        } else {
            mUrl = CLOUD_CTRL_URL;
        }
    }

    public void doCtrl() {

        generateParam();

        // No '?' is added here because both base URLs already end with one.
        String str = URLEncodedUtils.format(mParams, "UTF-8");

        doRequst(mUrl + str);
    }

    private void generateParam() {
        // buildTime is the current time and r is a random number from 1 to 3000, so the query
        // changes on every call.
        mParams = generateNameValuePairList(null,
                "bid", mBid,
                "type", mType,
                "pid", "ANDROID",
                "model", Build.MODEL,
                "net", NetUtil.getNetworkTypeName(mContext),
                "osver", Build.VERSION.RELEASE,
                "buildTime", String.valueOf(System.currentTimeMillis()),
                "r", String.valueOf(new Random().nextInt(3000) + 1));
    }


    private String generateToken() {

        String token = null;
        return token;
    }

    private void doRequst(final String url) {

        if(Logger.LOG_ENABLE) Logger.d(TAG, "doRequst url:" + url);
        cacheThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (null != mCloudVideoHttp) {
                    String result = mCloudVideoHttp.httpGet(url, 0);
                    Logger.d(TAG, "result : " + result);
                }
            }
        });
    }

    private List<NameValuePair> generateNameValuePairList(List<NameValuePair> appendTo, String... kvs) {
        List<NameValuePair> r = new ArrayList<NameValuePair>();
        // The pairs are copied into a new list, so the caller's list is not changed.
        if (appendTo != null) {
            r.addAll(appendTo);
        }
        if (kvs == null || kvs.length == 0) {
            return r;
        }

        // kvs holds alternating keys and values
        for (int i = 0, len = kvs.length; i < len; i++) {
            // kvs[i++] reads the key and advances i to its value, and the loop's own i++ then
            // moves to the next key, so ("bid","x","type","y") gives the pairs from indices 0 and
            // 1, then 2 and 3.
            r.add(new BasicNameValuePair(kvs[i++], kvs[i]));
        }
        return r;
    }

}
