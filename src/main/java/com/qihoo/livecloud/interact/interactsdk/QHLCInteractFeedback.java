/*
 * Builds status reports for an interactive streaming session. It flattens a metrics map into a
 * URL-encoded key=value string and hands it to Stats, and it serializes a mix-stream configuration
 * with its per-user regions into a JSON string. Both paths shorten field names through the same
 * static alias table, so they share wire keys. Per-user region positions are kept between calls so
 * that layout changes for each user can be counted. Call setCid before getMergeStreamOptionInfo,
 * or no cid goes into the JSON.
 */
package com.qihoo.livecloud.interact.interactsdk;

import android.text.TextUtils;

import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamConfig;
import com.qihoo.livecloud.interact.api.QHVCInteractiveMixStreamRegion;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.StatsRtcCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QHLCInteractFeedback {
    /**
     * Pairs of {long name, wire name}; for example "totalTime" becomes "tt", while many entries
     * map to themselves, and any name not listed is sent unchanged.
     */
    private final static String[][] OPTIONAL_KEY = new String[][]{
            {"rtc_role", "rtc_role"},
            {"rtc_roomsn", "rtc_roomsn"},
            {"rtc_rolesn", "rtc_rolesn"},
            {"rtc_qliveid", "rtc_qliveid"},
            {"eof", "eof"},
            {"br", "br"},
            {"rtc_ctx", "rtc_ctx"},
            {"totalTime", "tt"},
            {"timeDuration", "td"},
            {"sendBitrate",  "rtc_sbr"},
            {"sendFps", "rtc_fps"},
            {"sendQuality", "rtc_tq"},
            {"mergeStreamAddress",  "rtc_mix"},
            {"width",   "rtc_w"},
            {"height", "rtc_h"},
            {"bgColor", "rtc_bg"},
            {"iframeInterval", "rtc_gop"},
            {"audioFormat", "rtc_afmt"},
            {"audioSampleRate", "rtc_afps"},
            {"audioBitrate",    "rtc_arate"},
            {"audioChannels",   "rtc_achl"},
            {"mergeStreamRegin",    "rtc_regin"},
            {"rtc_x",     "rtc_x"},
            {"rtc_y",     "rtc_y"},
            {"zOrder",  "rtc_z"},
            {"alpha",   "rtc_a"},
            {"renderMode",  "rtc_mode"},
            {"layoutChange","rtc_ver"},
            {"rtc_uid", "rtc_uid"},
            {"ty", "ty"},
            {"vendor", "vend"},
    };

    /**
     * Filled once by the static block below and only read afterwards, so every instance shares the
     * same aliases.
     */
    private static HashMap<String, String> keyMaps = new HashMap<String, String>();

    static {
        // If a long name appeared twice, the later pair would win.
        for(String[] opt: OPTIONAL_KEY) {
            keyMaps.put(opt[0], opt[1]);
        }
    }

    private String sid;
    private String cid;
    /**
     * Reported as so_ver until setNativeVersion replaces it.
     */
    private String nativeVersion = "0.0.0.0";
    private String vendor;

    /**
     * Keyed by user ID and kept across getMergeStreamOptionInfo calls, so each user's previous
     * rectangle is available for comparison.
     */
    private HashMap<String, MixStreamRegion> mMixStreamRegionPosition = new HashMap<String, MixStreamRegion>();

    public QHLCInteractFeedback(String sid, String vendor) {
        this.sid = sid;
        this.vendor = vendor;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setNativeVersion(String version) {
        this.nativeVersion = version;
    }

    /**
     * Returns the alias when one exists and the key itself otherwise, e.g. "sendFps" gives
     * "rtc_fps" and "so_ver" gives "so_ver".
     */
    public static String getAKey(String originalKey) {
        if(keyMaps.containsKey(originalKey)) {
            return keyMaps.get(originalKey);
        }

        return originalKey;
    }

    /**
     * Returns "" for a null or empty map, skips null values, encodes only values, and follows
     * HashMap order, so pair order is unspecified; {totalTime=12, ty="pub_status"} yields
     * "tt=12&ty=pub_status" in either order.
     */
    private String hashMapToKvList(HashMap<String, ?> original) {
        if(original != null && original.size() > 0) {
            StringBuffer sb = new StringBuffer();
            Set<String> keys = original.keySet();
            for (String key : keys) {
                try {
                    Object value = original.get(key);
                    if (value != null) {
                        sb.append(getAKey(key));
                        sb.append("=");
                        sb.append(URLEncoder.encode(value.toString(), "utf-8"));
                        sb.append("&");
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch does not
                    // run in practice; a failing pair would simply be left out.
                    e.printStackTrace();
                }
            }

            // Drops the trailing "&"; when every value was null nothing was appended and nothing
            // is removed.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }

        return "";
    }

    /**
     * The same report without a qlive id.
     */
    public void notifyFeedback(HashMap<String, Object> hashFeedbackDot, String role, String channalName, String sn, boolean eof, int eof_reason) {
        notifyFeedback(hashFeedbackDot, role, channalName, sn, eof, eof_reason, null);
    }

    /**
     * Writes into the caller's map (or a new one if null) and overwrites any entries with the same
     * keys; null arguments such as a missing qliveid are put in but dropped later by
     * hashMapToKvList.
     */
    public void notifyFeedback(HashMap<String, Object> hashFeedbackDot, String role, String channalName, String sn, boolean eof, int eof_reason, final String qliveid) {
        if(hashFeedbackDot == null) {
            hashFeedbackDot = new HashMap<String, Object>();
        }

        hashFeedbackDot.put("rtc_role", role);
        hashFeedbackDot.put("rtc_roomsn", channalName);
        hashFeedbackDot.put("rtc_rolesn", sn);
        hashFeedbackDot.put("rtc_qliveid", qliveid);
        hashFeedbackDot.put("so_ver", nativeVersion);
        hashFeedbackDot.put("ty", "pub_status");
        // Vendor is sent under the alias "vend" only when it is non-empty.
        if(!TextUtils.isEmpty(vendor)){
            hashFeedbackDot.put("vendor", vendor);
        }
        // The reason is added only for end of stream, e.g. eof=true with reason 3 adds "eof=1" and
        // "br=3", while eof=false adds just "eof=0".
        if(eof) {
            hashFeedbackDot.put("eof", 1);
            hashFeedbackDot.put("br", eof_reason);
        }else {
            hashFeedbackDot.put("eof", 0);
        }

        String kvList = hashMapToKvList(hashFeedbackDot);
        // The callback only logs the result code, and this method returns nothing to its caller.
        Stats.notifyRtcStreamStatus(sid, kvList, new StatsRtcCallback() {
            @Override
            public void rtcNotifyStatus(int result) {
                Logger.i("LiveCloudHostIn", "LiveCloudHostIn,rtcNotifyStatus: " + result);
            }
        });
    }

    /**
     * Returns null when no config is given; if a JSONException occurs, the JSON built so far is
     * still returned.
     */
    public String getMergeStreamOptionInfo(QHVCInteractiveMixStreamConfig mixStreamConfig, QHVCInteractiveMixStreamRegion[] mixStreamRegions) {
        if(mixStreamConfig != null) {
            JSONObject json = new JSONObject();

            try {
                json.put(getAKey("mergeStreamAddress"), mixStreamConfig.getMixStreamAddr());
                json.put(getAKey("sendFps"), mixStreamConfig.getVideoFps());
                json.put(getAKey("sendBitrate"), mixStreamConfig.getVideoBitrate());
                json.put(getAKey("iframeInterval"), mixStreamConfig.getIframeInterval());
                json.put(getAKey("width"), mixStreamConfig.getCanvasWidth());
                json.put(getAKey("height"), mixStreamConfig.getCanvasHeight());
                json.put(getAKey("bgColor"), mixStreamConfig.getBackgroundColor());
                json.put(getAKey("audioFormat"), mixStreamConfig.getAudioFormat());
                json.put(getAKey("audioSampleRate"), mixStreamConfig.getAudioSampleRate());
                json.put(getAKey("audioBitrate"), mixStreamConfig.getAudioBitrate());
                json.put(getAKey("audioChannels"), mixStreamConfig.getAudioNumsChannel());
                // "rtc_cid" has no alias, and org.json drops a key whose value is null, so an
                // unset cid leaves no rtc_cid entry.
                json.put(getAKey("rtc_cid"), this.cid);

                if(mixStreamRegions != null && mixStreamRegions.length > 0) {
                    JSONArray jsonArray = new JSONArray();
                    for(int i = 0; i < mixStreamRegions.length; i++) {
                        QHVCInteractiveMixStreamRegion mixStreamRegion = mixStreamRegions[i];
                        JSONObject jsonObject = new JSONObject();
                        // Reuses the tracker for this user, creating and storing one on first
                        // sight.
                        MixStreamRegion mixStreamRegionPs = this.mMixStreamRegionPosition.get(mixStreamRegion.getUserID());
                        if(mixStreamRegionPs == null) {
                            mixStreamRegionPs = new MixStreamRegion();
                            this.mMixStreamRegionPosition.put(mixStreamRegion.getUserID(), mixStreamRegionPs);
                        }
                        // Records the region's rectangle so its layout-change counter advances
                        // only when the rectangle differs from the last one seen.
                        mixStreamRegionPs.setValue(mixStreamRegion.getX(), mixStreamRegion.getY(), mixStreamRegion.getWidth(), mixStreamRegion.getHeight());
                        jsonObject.put(getAKey("rtc_uid"), mixStreamRegion.getUserID());
                        jsonObject.put(getAKey("rtc_x"), mixStreamRegion.getX());
                        jsonObject.put(getAKey("rtc_y"), mixStreamRegion.getY());
                        jsonObject.put(getAKey("zOrder"), mixStreamRegion.getzOrder());
                        // Region sizes reuse the canvas aliases rtc_w and rtc_h inside each region
                        // object.
                        jsonObject.put(getAKey("width"), mixStreamRegion.getWidth());
                        jsonObject.put(getAKey("height"), mixStreamRegion.getHeight());
                        jsonObject.put(getAKey("alpha"), mixStreamRegion.getAlpha());
                        jsonObject.put(getAKey("renderMode"), mixStreamRegion.getRenderMode());

                        jsonArray.put(jsonObject);
                    }

                    json.put(getAKey("mergeStreamRegin"), jsonArray);
                }else {
                    // An empty string keeps the key present when there are no regions.
                    json.put(getAKey("mergeStreamRegin"), "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String optionInfo = json.toString();
            // The JSON is logged only when logging is enabled.
            if(Logger.LOG_ENABLE) {
                Logger.i("LiveCloudHostIn", "LiveCloudHostIn, optionInfo: " + optionInfo);
            }
            return optionInfo;
        }

        return null;
    }

    /**
     * Remembers the last rectangle reported for one user and counts how often it changed.
     */
    private static class MixStreamRegion {
        private int x;
        private int y;
        private int w;
        private int h;
        public int layoutChange = 0;

        public void setValue(int x, int y, int w, int h) {
            // Fields start at zero, so a first call with (10,20,320,240) raises the counter to 1,
            // repeating it leaves 1, and a first call with (0,0,0,0) leaves 0.
            if(this.x != x || this.y != y || this.w != w || this.h != h) {
                this.layoutChange++;
            }
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        public int getLayoutChange() {
            return this.layoutChange;
        }
    }

}
