/*
 * Fetches per-device codec and feature switches from a server and exposes them as boolean getters.
 * A lazily created singleton holds request data set by package-level setters (bid, version, device
 * id, base URL) and sends a GET with those values, the device model and the Stats common
 * parameters. A reply with ret 0 replaces all six flags; failures and other ret values leave the
 * current values. Until then hardware decode reads as off and the other five switches read as on.
 */
package com.qihoo.livecloud.tools;

import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.network.HttpCallBack;
import com.qihoo.livecloud.network.LCHttpGet;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.utils.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器获取编解码配置
 * 配置参数说明
 字段	数据类型	说明
 ret	int	0: 成功
 rtc_encode	int	是否支持rtc硬件编码
 live_encode	int	是否支持直播硬编
 live_decode	int	是否支持直播硬解
 beauty_enable    int 美颜开关 1: 开启,0-关闭
 faceu_enable    int 贴纸开关 1: 开启,0-关闭
 aec_enable    int aec模块开关 1: 开启,0-关闭
 */

public class CodecConfig {

    /**
     * The holder class is initialised on first getInstance call, and JVM class initialisation
     * makes that creation happen once and thread-safely.
     */
    private static class CodecConfigHolder {
        private static CodecConfig instance = new CodecConfig();
    }

    private CodecConfig() {}

    public static CodecConfig getInstance() {
        return CodecConfigHolder.instance;
    }

    /**
     * Builds the URL from mUrlCc, using a built-in default when unset and adding a trailing slash
     * if missing, so "host/api" becomes "host/api/codec". The reply is handled asynchronously.
     */
    public void getCodecConfigFromServer() {
        if (TextUtils.isEmpty(mUrlCc)) {
            mUrlCc = "http://codec.sdk.example/";
        }

        if (!mUrlCc.endsWith("/")) {
            mUrlCc = mUrlCc + "/";
        }

        String url = mUrlCc + "codec";

        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setParameter(createParameters());

        HttpCallBack callBack = new HttpCallBack() {

            @Override
            public void onProgressAdd(int add) {

            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                Logger.ef(LogEntry.logGetTransportId(), TAG, "LiveCloud, getCodecConfigFromServer failed, errCode: " + errCode
                        + ", errMessage: " + errMessage);
            }

            @Override
            public void onSuccess(String result) {
                Logger.iif(LogEntry.logGetTransportId(), TAG, "LiveCloud, getCodecConfigFromServer result: " + result);

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json != null) {
                            int ret = JsonUtils.getJsonInt(json, "ret", -1);
                            // Each missing key defaults to 1, so a successful reply without
                            // "live_decode" switches hardware decode on even though the field
                            // starts at 0.
                            if (ret == 0) {
                                int encode = JsonUtils.getJsonInt(json, "live_encode", 1);
                                int decode = JsonUtils.getJsonInt(json, "live_decode", 1);
                                int rtcEncode = JsonUtils.getJsonInt(json, "rtc_encode", 1);
                                int enableFaceu = JsonUtils.getJsonInt(json, "faceu_enable", 1);
                                int enableBeauty = JsonUtils.getJsonInt(json, "beauty_enable", 1);
                                int enableAEC = JsonUtils.getJsonInt(json, "aec_enable", 1);

                                canHWEncode = encode;
                                canHWDecode = decode;
                                canRtcHWEncode = rtcEncode;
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
        };

        LCHttpGet httpGet = new LCHttpGet(url, httpParam, callBack);
        httpGet.get();
    }

    /**
     * Only the model is URL-encoded here; the Stats common parameters are added last and overwrite
     * any key of the same name.
     */
    private HashMap<String, ?> createParameters() {
        HashMap<String, String> param = new HashMap<>();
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
     * For example a model of "Brand_Model X" becomes "Brand_Model+X"; if the charset is
     * unsupported the raw text is returned.
     */
    private String urlEncode(String param) {
        String pm = param;

        try {
            pm = URLEncoder.encode(param.toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return pm;
    }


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
        mUrlCc = url;
    }

    /**
     * These flags hold 1 for on and anything else for off; the getters compare strictly with 1.
     */
    private int canHWEncode = 1;
    private int canHWDecode = 0;
    private int canRtcHWEncode = 1;
    private int mEnableFaceu = 1;
    private int mEnableBeauty = 1;
    private int mEnableAEC = 1;

    private String bid;
    private String ver;
    private String sdkVer;
    private String mid;//设备标识
    private String pid = "ANDROID";
    /**
     * Built from the device brand and model at construction, joined with an underscore.
     */
    private String model = Build.BRAND + "_" + Build.MODEL;

    public boolean supportHardwareEncode() {
        return canHWEncode == 1;
    }

    public boolean supportHardwareDecode() {
        return canHWDecode == 1;
    }

    public boolean supportRtcHardwareEncode() {return canRtcHWEncode == 1;}

    public boolean enableBeauty() {
        return mEnableBeauty == 1;
    }

    public boolean enableFaceu() {
        return mEnableFaceu == 1;
    }

    public boolean enableAEC() {
        return mEnableAEC == 1;
    }

    private String mUrlCc;

    public static final String TAG = "LiveCloud";

}
