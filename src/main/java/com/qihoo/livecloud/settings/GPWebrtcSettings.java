/*
 * Keeps one process-wide set of integer tuning values for this device, named for echo
 * cancellation, gain control, noise suppression, high-pass, VAD, hardware H.264/H.265 encode and
 * decode on several paths, beauty, face effects and frame-rate limiting. loadConfig first applies
 * any JSON cached for this device's brand_model key through loadConfigCache. It then sends a
 * signed GET request. On success, the body is deciphered into a JSON array whose objects map model
 * names to Base64 strings. Each string is deciphered and cached under its own model key, and it is
 * applied through matchConfig only when the name equals this device. Fields keep their declared
 * defaults until matchConfig or a setter overwrites them.
 */
package com.qihoo.livecloud.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvoria.decipher.GPDecipher;
import com.qihoo.livecloud.network.HttpByteCallBack;
import com.qihoo.livecloud.network.LCHttpGetByte;
import com.qihoo.livecloud.network.LiveCloudHttpParam;
import com.qihoo.livecloud.sdk.ServiceAreaConfig;
import com.qihoo.livecloud.tools.LocalSoLoadManager;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.SoErrorReport;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton with a private constructor. All state lives in instance fields of the one object
 * returned by getInstance.
 */
public class GPWebrtcSettings {
    private final static String TAG = "GPWebrtcSettings";
    /**
     * Name of the SharedPreferences file that holds one cached JSON config string per model name.
     */
    private final static String PREF_NAME = "com.qihoo.livecloud.settings.GPWebrtcSettings.pref";
    /**
     * Prefix for cache keys. Each key is this prefix, a dot, then a raw model name, both when
     * written in loadConfig's callback and when read in loadConfig.
     */
    private final static String KEY_CONFIG = "com.qihoo.livecloud.settings.GPWebrtcSettings.pref.KEY_CONFIG";

    static {
        // Static initializers run in text order, so this library load runs before the instance
        // below is constructed.
        LocalSoLoadManager.getInstance().loadSo("transcore");
    }

    /**
     * Created eagerly when the class is initialized, so getInstance never returns null and never
     * builds a second object.
     */
    private static GPWebrtcSettings instance = new GPWebrtcSettings();
    private static final String MODIFY_CONFIG_URL="https://sdk.vendor.example/model2.php";
    /**
     * URI-encoded form of modelBeforeEncode, sent as the "model" request parameter. For example,
     * "Foo_Bar 1" becomes "Foo_Bar%201".
     */
    private String model;
    /**
     * Raw brand_model string. It is used for cache keys and for the exact match against model
     * names in the server response.
     */
    private String modelBeforeEncode;

    private GPWebrtcSettings() {
        // Build.BRAND and Build.MODEL do not change while the process runs, so both forms are
        // computed once here.
        modelBeforeEncode = Build.BRAND + "_" + Build.MODEL;
        Logger.i(TAG, "GPWebrtcSettings, The model: " + modelBeforeEncode);
        model = Uri.encode(modelBeforeEncode);
    }

    public static GPWebrtcSettings getInstance() {
        return instance;
    }

    /**
     * Reads the stored string for cacheKey and applies it through matchConfig. It does nothing
     * when context is null, the key is empty or nothing is stored. A bad JSON string or a failing
     * matchConfig is printed and swallowed, so callers never see an exception.
     */
    public void loadConfigCache(Context context, String cacheKey) {
        if (context != null && !TextUtils.isEmpty(cacheKey)) {
            PreferencesUtils preferencesUtils = new PreferencesUtils(context, PREF_NAME);
            String localConfig = preferencesUtils.getString(cacheKey);
            if (!TextUtils.isEmpty(localConfig)) {
                try {
                    JSONObject webrtcObject = new JSONObject(localConfig);
                    Logger.i(TAG, "GPWebrtcSettings, webrtcSetting: " + webrtcObject);
                    matchConfig(webrtcObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes only when context is set and both key and value are non-empty, so an empty deciphered
     * config never replaces an earlier cached one.
     */
    private void saveConfigCache(Context context, String cacheKey, String cacheValue) {
        if (context != null && !TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(cacheValue)) {
            PreferencesUtils preferencesUtils = new PreferencesUtils(context, PREF_NAME);
            preferencesUtils.putString(cacheKey, cacheValue);
        }
    }

    /**
     * Applies any cached config at once, then issues the network request. A successful response
     * for this model later overwrites the fields again and refreshes the cache for every model in
     * the response.
     */
    public void loadConfig(final Context context) {
        // The key is built from the unencoded model so that it lines up with the key written by
        // saveConfigCache below for the matching entry. For example, brand "Foo" and model "Bar 1" give
        // KEY_CONFIG + ".Foo_Bar 1".
        final String cacheKey = KEY_CONFIG + "." + modelBeforeEncode;
        loadConfigCache(context, cacheKey);
        // The endpoint is the service area's blacklist base URL with "/rtc2" appended.
        String url = ServiceAreaConfig.getBlacklistURL() + "/rtc2";
        HashMap<String, String> mParams = new HashMap<String, String>();
        mParams.put("model", model);

        // putAll runs after the model is added, so a common parameter that is also named "model"
        // would replace the encoded model value.
        mParams.putAll(Stats.getCommonUrlParam());
        // Sign the request with an MD5 over the key-sorted parameters
        StringBuilder stringBuilder = new StringBuilder();
        // The TreeMap orders keys by natural String order, so the signed text does not depend on
        // HashMap iteration order.
        Map<String, String> map = new TreeMap<String, String>(mParams);
        // Pairs are joined as key:value with no separator between pairs. For example, {model=A,
        // b=2} signs "b:2model:A".
        for (Map.Entry<String, String> param : map.entrySet()) {
            stringBuilder.append(param.getKey());
            stringBuilder.append(":");
            stringBuilder.append(param.getValue());
        }
        String sign = MD5.encryptMD5(stringBuilder.toString());
        // The sign is computed before it is added, so it never covers itself.
        mParams.put("sign", sign);
        LiveCloudHttpParam httpParam = new LiveCloudHttpParam();
        httpParam.setParameter(mParams);
        // The callback captures context and uses it later to write the cache, so the passed
        // context must stay usable until the response arrives.
        LCHttpGetByte httpGetReq = new LCHttpGetByte(url, httpParam,
                new HttpByteCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        try {
                            // Starting from an empty string means a failed deciphering leaves it
                            // empty. The request is then reported and nothing is parsed or cached.
                            String blackDecStr = "";
                            try {
                                blackDecStr = GPDecipher.Deciphering(data, data.length);
                            } catch (Throwable tr) {
                                SoErrorReport.report("deciphering", -1, false, false);
                            }
                            if (!TextUtils.isEmpty(blackDecStr)) {
                                // The response is expected to be a JSON array of objects. Each
                                // object's keys are raw model names and its values are Base64
                                // strings holding enciphered JSON configs.
                                JSONArray allModeArray = new JSONArray(blackDecStr);
                                for (int i = 0; i < allModeArray.length(); i++) {
                                    JSONObject modeObj = allModeArray.getJSONObject(i);
                                    Iterator iterator = modeObj.keys();
                                    while (iterator.hasNext()) {
                                        String modeName = iterator.next().toString();
                                        if (!TextUtils.isEmpty(modeName)) {
                                            String modelConfig = modeObj.getString(modeName);
                                            if (!TextUtils.isEmpty(modelConfig)) {
                                                // A malformed Base64 value throws
                                                // IllegalArgumentException. The outer Throwable
                                                // catch takes it, so the remaining entries are
                                                // skipped, while entries already handled stay
                                                // cached.
                                                byte[] modelByte = Base64.decode(modelConfig, Base64.DEFAULT);
                                                // This call, unlike the first Deciphering call above, is not
                                                // wrapped on its own. A native failure here ends the
                                                // whole loop instead of skipping just this entry.
                                                String modelConfigStr = GPDecipher.Deciphering(modelByte, modelByte.length);
                                                if (!TextUtils.isEmpty(modelConfigStr)) {
                                                    // Every model in the response is cached under its
                                                    // own key, not only this device. loadConfig later
                                                    // reads only this device's key.
                                                    saveConfigCache(context, KEY_CONFIG + "." + modeName, modelConfigStr);
                                                    // The comparison is exact and case-sensitive against
                                                    // the raw, unencoded model, so "Foo_Bar 1" matches
                                                    // only that same name.
                                                    if (TextUtils.equals(modelBeforeEncode, modeName)) {
                                                        JSONObject modelConfigObj = new JSONObject(modelConfigStr);
                                                        matchConfig(modelConfigObj);
                                                        Logger.i(TAG, "cloud ctrl blackList and whiteList = " + modelConfigStr);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Throwable tr) {
                        }
                    }

                    @Override
                    public void onFailed(int reason, byte[] data) {
                        // Reports the failure code and body through the log only. The fields keep
                        // whatever the cache load set.
                        Logger.i(TAG, "GPWebrtcSettings, loadConfig onFailed, errCode: " + reason
                                + ", errMessage: " + new String(data));
                    }
                });
        // Starts the request. The fields change only from inside the callback above.
        httpGetReq.getByte();
    }

    /**
     * All 33 keys are read before any field is assigned, and getString throws JSONException for a
     * missing key. So a config lacking any key changes nothing. After the reads, a value that
     * Integer.parseInt rejects, such as "abc", throws NumberFormatException and leaves the fields
     * assigned before it already updated.
     */
    private void matchConfig(JSONObject modelConfigObj) throws JSONException {
        String remoteAecMode = modelConfigObj.getString("aecMode");
        String remoteAecLevel = modelConfigObj.getString("rtcAecLevel");
        String remoteCapAgcMode = modelConfigObj.getString("capAgcMode");
        String remoteCapAgcLevel = modelConfigObj.getString("rtcCapAgcLevel");
        String remoteCapAgcGain = modelConfigObj.getString("rtcCapAgcGain");
        String remoteCapAgcLimiter = modelConfigObj.getString("rtcCapAgcLimiter");
        String remoteRenderAgcMode = modelConfigObj.getString("renderAgcMode");
        String remoteRenderAgcLevel = modelConfigObj.getString("rtcRenderAgcLevel");
        String remoteRenderAgcGain = modelConfigObj.getString("rtcRenderAgcGain");
        String remoteRenderAgcLimiter = modelConfigObj.getString("rtcRenderAgcLimiter");
        String remoteNsMode = modelConfigObj.getString("nsMode");
        String remoteNsLevel = modelConfigObj.getString("rtcNsLevel");
        String remoteHighpass = modelConfigObj.getString("highpass");
        String remoteVadMode = modelConfigObj.getString("vadMode");
        String remoteHwenc_h264 = modelConfigObj.getString("hwenc_h264");
        String remoteHwdec_h264 = modelConfigObj.getString("hwdec_h264");
        String remoteEnc_h265 = modelConfigObj.getString("hwenc_h265");
        String remoteDec_h265 = modelConfigObj.getString("hwdec_h265");
        String remoteLiveEncH264 = modelConfigObj.getString("liveHwEncH264");
        String remoteLiveDecH264 = modelConfigObj.getString("liveHwDecH264");
        String remoteLiveEncH265 = modelConfigObj.getString("liveHwEncH265");
        String remoteLiveDecH265 = modelConfigObj.getString("liveHwDecH265");
        String remoteEditEncH264 = modelConfigObj.getString("editHwEncH264");
        String remoteEditDecH264 = modelConfigObj.getString("editHwDecH264");
        String remoteEditEncH265 = modelConfigObj.getString("editHwEncH265");
        String remoteEditDecH265 = modelConfigObj.getString("editHwDecH265");
        String remoteRtcEncH264 = modelConfigObj.getString("rtcHwEncodeH264");
        String remoteRtcEncH265 = modelConfigObj.getString("rtcHwEncodeH265");
        String remoteRtcDecH264 = modelConfigObj.getString("rtcHwDecodeH264");
        String remoteRtcDecH265 = modelConfigObj.getString("rtcHwDecodeH265");
        String remoteEnableBeauty = modelConfigObj.getString("beauty");
        String remoteEnableFaceU = modelConfigObj.getString("faceU");
        String remoteFpsLimiterType = modelConfigObj.getString("capFpsLimiterType");
        // An empty string keeps the current value. For example, "aecMode":"" leaves enableAec at
        // 2, while "aecMode":"0" sets it to 0.
        if (!TextUtils.isEmpty(remoteAecMode)) {
            enableAec = Integer.parseInt(remoteAecMode);
        }
        if (!TextUtils.isEmpty(remoteAecLevel)) {
            aecLevel = Integer.parseInt(remoteAecLevel);
        }
        if (!TextUtils.isEmpty(remoteCapAgcMode)) {
            enableCapAgc = Integer.parseInt(remoteCapAgcMode);
        }
        if (!TextUtils.isEmpty(remoteCapAgcLevel)) {
            capAgcLevelDb = Integer.parseInt(remoteCapAgcLevel);
        }
        if (!TextUtils.isEmpty(remoteCapAgcGain)) {
            capAgcGainDb = Integer.parseInt(remoteCapAgcGain);
        }
        if (!TextUtils.isEmpty(remoteCapAgcLimiter)) {
            enableCapAgcLimiter = Integer.parseInt(remoteCapAgcLimiter);
        }
        if (!TextUtils.isEmpty(remoteRenderAgcMode)) {
            enableRenderAgc = Integer.parseInt(remoteRenderAgcMode);
        }
        if (!TextUtils.isEmpty(remoteRenderAgcLevel)) {
            renderAgcLevelDb = Integer.parseInt(remoteRenderAgcLevel);
        }
        if (!TextUtils.isEmpty(remoteRenderAgcGain)) {
            renderAgcGainDb = Integer.parseInt(remoteRenderAgcGain);
        }
        if (!TextUtils.isEmpty(remoteRenderAgcLimiter)) {
            enableRenderAgcLimiter = Integer.parseInt(remoteRenderAgcLimiter);
        }
        if (!TextUtils.isEmpty(remoteNsMode)) {
            enableNs = Integer.parseInt(remoteNsMode);
        }
        if (!TextUtils.isEmpty(remoteNsLevel)) {
            nsLevel = Integer.parseInt(remoteNsLevel);
        }
        if (!TextUtils.isEmpty(remoteHighpass)) {
            enableHighPass = Integer.parseInt(remoteHighpass);
        }
        if (!TextUtils.isEmpty(remoteVadMode)) {
            enableVad = Integer.parseInt(remoteVadMode);
        }
        // The generic, live, edit and rtc hardware codec groups are assigned independently, so a
        // config may set different values for the same codec on different paths.
        if (!TextUtils.isEmpty(remoteHwenc_h264)) {
            enableHwEncodeH264 = Integer.parseInt(remoteHwenc_h264);
        }
        if (!TextUtils.isEmpty(remoteHwdec_h264)) {
            enableHwDecodeH264 = Integer.parseInt(remoteHwdec_h264);
        }
        if (!TextUtils.isEmpty(remoteEnc_h265)) {
            enableHwEncodeH265 = Integer.parseInt(remoteEnc_h265);
        }
        if (!TextUtils.isEmpty(remoteDec_h265)) {
            enableHwDecodeH265 = Integer.parseInt(remoteDec_h265);
        }
        if (!TextUtils.isEmpty(remoteLiveEncH264)) {
            enableLiveHwEncodeH264 = Integer.parseInt(remoteLiveEncH264);
        }
        if (!TextUtils.isEmpty(remoteLiveDecH264)) {
            enableLiveHwDecodeH264 = Integer.parseInt(remoteLiveDecH264);
        }
        if (!TextUtils.isEmpty(remoteLiveEncH265)) {
            enableLiveHwEncodeH265 = Integer.parseInt(remoteLiveEncH265);
        }
        if (!TextUtils.isEmpty(remoteLiveDecH265)) {
            enableLiveHwDecodeH265 = Integer.parseInt(remoteLiveDecH265);
        }
        if (!TextUtils.isEmpty(remoteEditEncH264)) {
            enableEditHwEncH264 = Integer.parseInt(remoteEditEncH264);
        }
        if (!TextUtils.isEmpty(remoteEditDecH264)) {
            enableEditHwDecH264 = Integer.parseInt(remoteEditDecH264);
        }
        if (!TextUtils.isEmpty(remoteEditEncH265)) {
            enableEditHwEncH265 = Integer.parseInt(remoteEditEncH265);
        }
        if (!TextUtils.isEmpty(remoteEditDecH265)) {
            enableEditHwDecH265 = Integer.parseInt(remoteEditDecH265);
        }
        if (!TextUtils.isEmpty(remoteRtcEncH264)) {
            rtcHwEncodeH264 = Integer.parseInt(remoteRtcEncH264);
        }
        if (!TextUtils.isEmpty(remoteRtcEncH265)) {
            rtcHwEncodeH265 = Integer.parseInt(remoteRtcEncH265);
        }
        if (!TextUtils.isEmpty(remoteRtcDecH264)) {
            rtcHwDecodeH264 = Integer.parseInt(remoteRtcDecH264);
        }
        if (!TextUtils.isEmpty(remoteRtcDecH265)) {
            rtcHwDecodeH265 = Integer.parseInt(remoteRtcDecH265);
        }
        if (!TextUtils.isEmpty(remoteEnableBeauty)) {
            enableBeauty = Integer.parseInt(remoteEnableBeauty);
        }
        if (!TextUtils.isEmpty(remoteEnableFaceU)) {
            enableFaceU = Integer.parseInt(remoteEnableFaceU);
        }
        // This is the last assignment. A NumberFormatException here leaves every earlier field
        // already updated.
        if (!TextUtils.isEmpty(remoteFpsLimiterType)) {
            fpsLimiterType = Integer.parseInt(remoteFpsLimiterType);
        }
    }


    /**
     * Concatenates each key from keyList with its value in list order, with no separators. For
     * example, keys [a, b] with {a=1, b=2} give "a1b2". A key absent from the map appends "null".
     * A null or empty map returns "".
     */
    private String getKvList(List<String> keyList, HashMap<String, String> mParams) {
        if (mParams != null && mParams.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (String key : keyList) {
                String value = mParams.get(key);
                sb.append(key).append(value);
            }
            return sb.toString();
        } else {
            return "";
        }
    }


    /**
     * Integer constants 0, 1 and 2. Most of the int field defaults declared below equal DEFAULT.
     */
    public interface HWSetting {
        int IN_BLACKLIST = 0;
        int IN_WHITELIST = 1;
        int DEFAULT = 2;
    }

    /**
     * Getters return the value last set by matchConfig or a setter. Setters hold only until the
     * next matchConfig call overwrites that field.
     */
    public int getEnableAec() {
        return enableAec;
    }

    public void setEnableAec(int enableAec) {
        this.enableAec = enableAec;
    }

    public int getAecLevel() {
        return aecLevel;
    }

    public void setAecLevel(int aecLevel) {
        this.aecLevel = aecLevel;
    }

    public int getEnableCapAgc() {
        return enableCapAgc;
    }

    public void setEnableCapAgc(int enableCapAgc) {
        this.enableCapAgc = enableCapAgc;
    }

    public int getCapAgcLevelDb() {
        return capAgcLevelDb;
    }

    public void setCapAgcLevelDb(int capAgcLevelDb) {
        this.capAgcLevelDb = capAgcLevelDb;
    }

    public int getCapAgcGainDb() {
        return capAgcGainDb;
    }

    public void setCapAgcGainDb(int capAgcGainDb) {
        this.capAgcGainDb = capAgcGainDb;
    }

    public int getEnableCapAgcLimiter() {
        return enableCapAgcLimiter;
    }

    public void setEnableCapAgcLimiter(int enableCapAgcLimiter) {
        this.enableCapAgcLimiter = enableCapAgcLimiter;
    }

    /**
     * Note that setEnableRenderAgc appears further down, after the render limiter accessors.
     */
    public int getEnableRenderAgc() {
        return enableRenderAgc;
    }

    public int getRenderAgcLevelDb() {
        return renderAgcLevelDb;
    }

    public void setRenderAgcLevelDb(int renderAgcLevelDb) {
        this.renderAgcLevelDb = renderAgcLevelDb;
    }

    public int getRenderAgcGainDb() {
        return renderAgcGainDb;
    }

    public void setRenderAgcGainDb(int renderAgcGainDb) {
        this.renderAgcGainDb = renderAgcGainDb;
    }

    public int getEnableRenderAgcLimiter() {
        return enableRenderAgcLimiter;
    }

    public void setEnableRenderAgcLimiter(int enableRenderAgcLimiter) {
        this.enableRenderAgcLimiter = enableRenderAgcLimiter;
    }

    /**
     * A value set here is overwritten whenever a later cached or downloaded config carries a
     * non-empty "renderAgcMode".
     */
    public void setEnableRenderAgc(int enableRenderAgc) {
        this.enableRenderAgc = enableRenderAgc;
    }

    public int getEnableNs() {
        return enableNs;
    }

    public void setEnableNs(int enableNs) {
        this.enableNs = enableNs;
    }

    public int getNsLevel() {
        return nsLevel;
    }

    public void setNsLevel(int nsLevel) {
        this.nsLevel = nsLevel;
    }

    public int getEnableHighPass() {
        return enableHighPass;
    }

    public void setEnableHighPass(int enableHighPass) {
        this.enableHighPass = enableHighPass;
    }

    public int getEnableVad() {
        return enableVad;
    }

    public void setEnableVad(int enableVad) {
        this.enableVad = enableVad;
    }

    /**
     * The fields read by these hardware codec getters are filled from the "hwenc_h264",
     * "hwdec_h264", "hwenc_h265" and "hwdec_h265" keys.
     */
    public int getEnableHwEncodeH264() {
        return enableHwEncodeH264;
    }

    public void setEnableHwEncodeH264(int enableHwEncodeH264) {
        this.enableHwEncodeH264 = enableHwEncodeH264;
    }

    public int getEnableHwDecodeH264() {
        return enableHwDecodeH264;
    }

    public void setEnableHwDecodeH264(int enableHwDecodeH264) {
        this.enableHwDecodeH264 = enableHwDecodeH264;
    }

    public int getEnableHwEncodeH265() {
        return enableHwEncodeH265;
    }

    public void setEnableHwEncodeH265(int enableHwEncodeH265) {
        this.enableHwEncodeH265 = enableHwEncodeH265;
    }

    public int getEnableHwDecodeH265() {
        return enableHwDecodeH265;
    }

    public void setEnableHwDecodeH265(int enableHwDecodeH265) {
        this.enableHwDecodeH265 = enableHwDecodeH265;
    }

    /**
     * The fields read by these live-path getters come from the "liveHwEncH264"-style keys in
     * matchConfig.
     */
    public int getEnableLiveHwEncodeH264() {
        return enableLiveHwEncodeH264;
    }

    public void setEnableLiveHwEncodeH264(int enableLiveHwEncodeH264) {
        this.enableLiveHwEncodeH264 = enableLiveHwEncodeH264;
    }

    public int getEnableLiveHwDecodeH264() {
        return enableLiveHwDecodeH264;
    }

    public void setEnableLiveHwDecodeH264(int enableLiveHwDecodeH264) {
        this.enableLiveHwDecodeH264 = enableLiveHwDecodeH264;
    }

    public int getEnableLiveHwEncodeH265() {
        return enableLiveHwEncodeH265;
    }

    public void setEnableLiveHwEncodeH265(int enableLiveHwEncodeH265) {
        this.enableLiveHwEncodeH265 = enableLiveHwEncodeH265;
    }

    public int getEnableLiveHwDecodeH265() {
        return enableLiveHwDecodeH265;
    }

    public void setEnableLiveHwDecodeH265(int enableLiveHwDecodeH265) {
        this.enableLiveHwDecodeH265 = enableLiveHwDecodeH265;
    }

    /**
     * The fields read by these edit-path getters come from the "editHwEncH264"-style keys in
     * matchConfig.
     */
    public int getEnableEditHwEncH264() {
        return enableEditHwEncH264;
    }

    public void setEnableEditHwEncH264(int enableEditHwEncH264) {
        this.enableEditHwEncH264 = enableEditHwEncH264;
    }

    public int getEnableEditHwEncH265() {
        return enableEditHwEncH265;
    }

    public void setEnableEditHwEncH265(int enableEditHwEncH265) {
        this.enableEditHwEncH265 = enableEditHwEncH265;
    }

    public int getEnableEditHwDecH265() {
        return enableEditHwDecH265;
    }

    public void setEnableEditHwDecH265(int enableEditHwDecH265) {
        this.enableEditHwDecH265 = enableEditHwDecH265;
    }

    public int getEnableEditHwDecH264() {
        return enableEditHwDecH264;
    }

    public void setEnableEditHwDecH264(int enableEditHwDecH264) {
        this.enableEditHwDecH264 = enableEditHwDecH264;
    }

    /**
     * The fields read by these rtc-path getters come from the "rtcHwEncodeH264"-style keys in
     * matchConfig.
     */
    public int getRtcHwEncodeH264() {
        return rtcHwEncodeH264;
    }

    public void setRtcHwEncodeH264(int rtcHwEncodeH264) {
        this.rtcHwEncodeH264 = rtcHwEncodeH264;
    }

    public int getRtcHwEncodeH265() {
        return rtcHwEncodeH265;
    }

    public void setRtcHwEncodeH265(int rtcHwEncodeH265) {
        this.rtcHwEncodeH265 = rtcHwEncodeH265;
    }

    public int getRtcHwDecodeH264() {
        return rtcHwDecodeH264;
    }

    public void setRtcHwDecodeH264(int rtcHwDecodeH264) {
        this.rtcHwDecodeH264 = rtcHwDecodeH264;
    }

    public int getRtcHwDecodeH265() {
        return rtcHwDecodeH265;
    }

    public void setRtcHwDecodeH265(int rtcHwDecodeH265) {
        this.rtcHwDecodeH265 = rtcHwDecodeH265;
    }

    public int getEnableBeauty() {
        return enableBeauty;
    }

    public void setEnableBeauty(int enableBeauty) {
        this.enableBeauty = enableBeauty;
    }

    public int getEnableFaceU() {
        return enableFaceU;
    }

    public void setEnableFaceU(int enableFaceU) {
        this.enableFaceU = enableFaceU;
    }

    /**
     * This field comes from the "capFpsLimiterType" key.
     */
    public int getFpsLimiterType() {
        return fpsLimiterType;
    }

    public void setFpsLimiterType(int fpsLimiterType) {
        this.fpsLimiterType = fpsLimiterType;
    }

    /**
     * Returns the URI-encoded model that is sent to the server, not the raw form used in cache
     * keys.
     */
    public String getModel() {
        return model;
    }

    /**
     * Returns the raw brand_model string, which is the suffix of this device's cache key after
     * KEY_CONFIG and a dot.
     */
    public String getModelBeforeEncode() {
        return modelBeforeEncode;
    }


    // For AEC/AECM selection
    private int enableAec = 2;
    /**
     * These defaults hold until a cached or downloaded config, or a setter, replaces them.
     */
    private int aecLevel = 2;

    // For AGC selection
    private int enableCapAgc = 2;
    /**
     * Capture gain defaults are 3 for the level and 25 for the gain, with the limiter at 0. The
     * render side below uses the same numbers.
     */
    private int capAgcLevelDb = 3;
    private int capAgcGainDb = 25;
    private int enableCapAgcLimiter = 0;

    /**
     * Unlike capture, which defaults to 2, render gain control defaults to 0.
     */
    private int enableRenderAgc = 0;
    private int renderAgcLevelDb = 3;
    private int renderAgcGainDb = 25;
    private int enableRenderAgcLimiter = 0;

    private int enableNs = 2;
    private int nsLevel = 3;

    private int enableHighPass = 1;

    private int enableVad = 1;

    //Hw encode/decode
    private int enableHwEncodeH264 = 2;
    /**
     * Values come from matchConfig keys "hwenc_h264" and "hwdec_h264" and the matching h265 keys.
     */
    private int enableHwDecodeH264 = 2;
    private int enableHwEncodeH265 = 2;
    private int enableHwDecodeH265 = 2;

    private int enableLiveHwEncodeH264 = 2;
    /**
     * The live decode defaults are 0 while the live encode defaults are 2.
     */
    private int enableLiveHwDecodeH264 = 0;
    private int enableLiveHwEncodeH265 = 2;
    private int enableLiveHwDecodeH265 = 0;

    private int enableBeauty = 2;
    private int enableFaceU = 2;

    /**
     * Filled from "capFpsLimiterType". It defaults to 0.
     */
    private int fpsLimiterType = 0;

    private int enableEditHwEncH264 = 2;
    private int enableEditHwDecH264 = 2;
    private int enableEditHwEncH265 = 2;
    private int enableEditHwDecH265 = 2;

    //Rtc Hw encode/decode
    private int rtcHwEncodeH264 = 2;
    /**
     * Filled from "rtcHwEncodeH265", "rtcHwDecodeH264" and "rtcHwDecodeH265" respectively.
     */
    private int rtcHwEncodeH265 = 2;
    private int rtcHwDecodeH264 = 2;
    private int rtcHwDecodeH265 = 2;

    /**
     * A callback pair in which onOver receives a result string and onError receives an error
     * message.
     */
    public interface UploadListener {
        public void onOver(String ret);

        public void onError(String errorMessage);
    }

}
