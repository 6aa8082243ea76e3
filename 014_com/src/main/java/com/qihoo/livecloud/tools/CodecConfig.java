/*
 * Holds switches for hardware encode and decode, RTC hardware encode, beauty, face effects and
 * echo cancellation, and refreshes them with one HTTP GET to the codec endpoint. The caller sets
 * bid, version, mid and base URL through the protected setters, then calls
 * getCodecConfigFromServer. A reply whose ret is 0 overwrites all six switches, and each boolean
 * getter reports whether its switch equals 1. Until such a reply arrives, or after a failure, the
 * field defaults apply.
 */
package com.qihoo.livecloud.tools;

import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpGet;
import com.qihoo.livecloud.network.LiveCloudHttpParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编码器、gpu、cpu配置
 */

public class CodecConfig {

    /**
     * The instance is built when CodecConfigHolder is first loaded, and class initialisation makes
     * that happen once even under concurrent calls.
     */
    private static class CodecConfigHolder {
        private static CodecConfig instance = new CodecConfig();
    }

    private CodecConfig() {
    }

    public static CodecConfig getInstance() {
        return CodecConfigHolder.instance;
    }

    public static final String TAG = "LiveCloud";

    //通过连接服务器，指定编码器和gpu、cpu配置，取值1开启/支持0关闭/不支持
    private int canHWEncode = 1;    //硬编
    /**
     * Off by default, unlike the other switches.
     */
    private int canHWDecode = 0;    //硬解
    private int canRtcHWEncode = 1;  //rtc硬编

    //美颜、faceu、aec开关,取值1开启/支持0关闭/不支持
    //默认开启
    private int mEnableFaceu = 1;
    private int mEnableBeauty = 1;
    private int mEnableAEC = 1;

    public void getCodecConfigFromServer() {
        //服务器地址
        if (TextUtils.isEmpty(mUrlCc)) {
            mUrlCc = "http://config.example/";
        }
        if (!mUrlCc.endsWith("/")) {
            mUrlCc += "/";
        }
        String url = mUrlCc + Constants.URL_CODEC_CONFIG;
        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setParameter(createParameters());

        HttpCallBack callBack = new HttpCallBack() {
            @Override
            public void onSuccess(String result) {
                Logger.iif(LogEntry.logGetTransportId(), TAG, TAG + ", getCodecConfigFromServer result: " + result);
                //服务器下发
                //可变参数
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (null != json) {
                            // A missing ret reads as -1, so it and any value other than 0 leave
                            // every switch as it was.
                            int ret = getJsonInt(json, "ret", -1);
                            //支持相关指定功能
                            if (0 == ret) {
                                // Absent keys default to 1 here, so a successful reply without
                                // live_decode turns hardware decoding on even though its field
                                // starts at 0.
                                int encode = getJsonInt(json, "live_encode", 1);
                                int decode = getJsonInt(json, "live_decode", 1);
                                int rtcEncode = getJsonInt(json, "rtc_encode", 1);
                                int enableFaceu = getJsonInt(json, "faceu_enable", 1);
                                int enableBeauty = getJsonInt(json, "beauty_enable", 1);
                                int enableAEC = getJsonInt(json, "aec_enable", 1);
                                //硬编、硬解
                                canHWEncode = encode;
                                canHWDecode = decode;
                                //rtc相关
                                canRtcHWEncode = rtcEncode;
                                //开关
                                mEnableBeauty = enableBeauty;
                                mEnableFaceu = enableFaceu;
                                mEnableAEC = enableAEC;
                            }
                        }
                    } catch (JSONException e) {
                        Logger.e(TAG, TAG + "," + e.getMessage());
                    }
                }
            }

            // Failure is only logged; the previous values stay in force.
            @Override
            public void onFailed(int errCode, String errMessage) {
                Logger.ef(LogEntry.logGetTransportId(), TAG, TAG + ", getCodecConfigFromServer failed, errCode: " + errCode + ", errMessage: " + errMessage);
            }

            @Override
            public void onProgressAdd(int add) {

            }
        };

        LCHttpGet httpGet = new LCHttpGet(url, httpParam, callBack);
        httpGet.get();
    }

    /**
     * Returns defaultValue when the object is null, the key is empty or absent, or the value
     * cannot be read as an int.
     */
    private int getJsonInt(JSONObject json, String key, int defaultValue) {
        if (json != null && !TextUtils.isEmpty(key) && json.has(key)) {
            try {
                int value = json.getInt(key);
                return value;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Only the model is URL-encoded. The common statistic parameters are merged last, so a key
     * they share with the entries above replaces that entry.
     */
    private HashMap<String, ?> createParameters() {

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("bid", bid);
        param.put("ver", ver);
        param.put("sdk_ver", sdkVer);
        param.put("mid", mid);
        param.put("pid", pid);
        param.put("model", urlEncode(model));
        param.putAll(Stats.getCommonUrlParam());

        return param;
    }


    /**
     * URLEncoder turns a space into +, so Brand_Model X becomes Brand_Model+X; if UTF-8 is
     * rejected the raw text is kept.
     */
    private String urlEncode(String param) {
        String pm = param;
        try {
            pm = URLEncoder.encode(param.toString(), "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return pm;
    }

    private String bid;
    private String ver;
    private String sdkVer;
    private String mid;
    private String pid = "ANDROID";
    /**
     * Brand and model joined by an underscore, read once when the instance is built.
     */
    private String model = Build.BRAND + "_" + Build.MODEL;
    private String mUrlCc;

    protected void setBid(String bid) {
        this.bid = bid;
    }


    protected void setVer(String ver) {
        this.ver = ver;
    }

    protected void setMid(String mid) {
        this.mid = mid;
    }

    protected void setUrlCc(String url) {
        this.mUrlCc = url;
    }

    /**
     * Only the exact value 1 counts as supported; 0, 2 or a negative value all give false.
     */
    public boolean supportHardwareEncode() {
        return (canHWEncode == 1);
    }

    public boolean supportHardwareDecode() {
        return (canHWDecode == 1);
    }

    public boolean supportRtcHardwareEncode() {
        return (canRtcHWEncode == 1);
    }

    public boolean enableBeauty() {
        return (mEnableBeauty == 1);
    }

    public boolean enableFaceu() {
        return (mEnableFaceu == 1);
    }

    public boolean enableAEC() {
        return (mEnableAEC == 1);
    }

}
