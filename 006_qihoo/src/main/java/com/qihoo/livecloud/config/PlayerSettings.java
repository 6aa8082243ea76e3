/*
 * Holds the playback tuning values a player reads, starting from fixed defaults set in the
 * constructor and optionally overwritten from a JSON string. fromJsonStr builds a default
 * instance, finds its "play" object and maps each recognized key onto a field through the setters,
 * so any key that is absent or never reached keeps its default. toString renders every instance
 * field as name=value, and getVarCount counts fields by counting '=' in that text, so the two must
 * change together. getUse_qy265dec consults isX86, so x86 devices always read 0 for that switch.
 */
package com.qihoo.livecloud.config;

import android.os.Build;
import android.text.TextUtils;

import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields have package access, so code in the same package can read them directly; such reads skip
 * getter logic such as the x86 override in getUse_qy265dec.
 */
public class PlayerSettings {
    /**
     * Log tag for every PlayerLogger message fromJsonStr writes, including the unknown-key lines
     * and the final dump of the parsed settings.
     */
    static final String TAG = "NewCloudControl";
    /**
     * Sentinel the constructor puts in both play-state upload fields; fromJsonStr has no key that
     * sets them, so a parsed instance keeps -1000 there unless the setters are called.
     */
    private static final int NO_USE_CLOUDCONTROL = -1000;

    /**
     * From JSON this only ever becomes non-zero, because fromJsonStr returns the defaults as soon
     * as it sees "enable" equal to 0, before the key loop runs.
     */
    int enable;
    /**
     * Filled from the JSON key "live_fast_open", not a key of the same name.
     */
    int skipDetectFull;
    /**
     * Filled from "live_buffering_type".
     */
    int bufferingType;
    /**
     * Filled from "live_buffering_first"; default 300.
     */
    int bufferingFirst;
    /**
     * Filled from "live_buffering_max_time"; default 10000.
     */
    int bufferingMaxTime;

    /**
     * Filled from "optimize_delay".
     */
    int use_sound_speed;
    /**
     * Filled from "duration_chase_track".
     */
    int duration_sound_speed_1;
    /**
     * Filled from "chase_track_speed", which is read as a double and narrowed to float.
     */
    float sound_speed_1;
    //rtmp延迟重连
    int use_rtmp_delay_reconnection;
    /**
     * Filled from the key of the same name, while its on-switch above comes from
     * "use_delay_reconnection".
     */
    int duration_delay_reconnection;
    //rtmp重连最大等待时间
    int max_rtmp_reconnection_waittime;

    /**
     * Filled from the key of the same name.
     */
    int use_framedrop_first;
    int max_buffering_delay;


    //huikan
    int huikan_skip_detect_fullstreaminfo;
    /**
     * The huikan fields are filled from "vod_fast_open", "vod_buffering_first" and
     * "vod_buffering_max_time" respectively.
     */
    int huikan_buffering_first;
    int huikan_buffering_max_time;

    //是否使用硬解
    int use_hw_decode;

    //播放状态上报
    int gp_play_state_upload;
    //播放状态上报大小
    long gp_play_state_upload_size;

    //是否使用qy265dec
    int use_qy265dec;
    //是否启用addGroup
    int open_addgroup;

    /**
     * 是否开启P2P
     */
    int use_p2p;

    /**
     * rtmp p2p 开关比例，云控参数“p2p_rate”
     */
    int p2p_rate;

    /**
     * P2P 运营商开启设置，默认：”1:1:1“
     */
    String p2p_operators;
    /**
     * 是否使用硬编码，目前都默认为0
     */
    int use_hw_record;
    /**
     * 直播调度，判断ip存活超时
     */
    double ip_scheduling_timeout;
    /**
     * 直播调度本地配置文件中某个路径过期时间
     */
    int pre_scheduling_dirtytime;
    /**
     * 265 失败连续计数
     */
    int failed_count_265;
    /**
     * 插件类型 0:未启用
     */
    int plugin_type;

    /**
     * 是否启用滤镜
     */
    int filter_enable;
    /**
     * 滤镜模式
     */
    int filter_mode;
    /**
     * 亮度, default:0.05
     */
    float filter_brightness;
    /**
     * 对比度, default:1.16
     */
    float filter_contrast;
    /**
     * 饱和度, default:1.2
     */
    float filter_saturation;

    /**
     * These values are the baseline fromJsonStr starts from: every early return and every key
     * missing from the JSON leaves exactly these numbers in place.
     */
    public PlayerSettings() {
        enable = 1;
        skipDetectFull = 1;
        bufferingType = 0;
        bufferingFirst = 300;
        bufferingMaxTime = 10000;

        use_sound_speed = 0;
        duration_sound_speed_1 = 10000;
        sound_speed_1 = 2.0f;
        use_rtmp_delay_reconnection = 0;
        duration_delay_reconnection = 15000;
        use_framedrop_first = 0;
        max_buffering_delay = 2000;

        max_rtmp_reconnection_waittime = 2000;

        huikan_skip_detect_fullstreaminfo = 1;
        huikan_buffering_first = 300;
        huikan_buffering_max_time = 2000;

        use_hw_decode = 0;

        gp_play_state_upload = NO_USE_CLOUDCONTROL;
        // The int sentinel widens to the long field, so both upload fields start at -1000.
        gp_play_state_upload_size = NO_USE_CLOUDCONTROL;

        //是否打开qy265dec，默认是关闭的
        use_qy265dec = 0;
        //是否启用addGroup,默认打开
        open_addgroup = 1;
        use_p2p = 0;
        p2p_rate = 0;

        p2p_operators = "1:1:1";

        use_hw_record = 0;

        ip_scheduling_timeout = 1.5;
        pre_scheduling_dirtytime = 60;
        failed_count_265 = 2;
        plugin_type = 0;

        //////////////////////滤镜//////////////////////////
        //默认是开启状态
        filter_enable = 1;
        //滤镜模式，默认0
        filter_mode = 0;
        //默认亮度0.05
        filter_brightness = 0.05f;
        //默认对比度1.16
        filter_contrast = 1.16f;
        //默认饱和度1.2
        filter_saturation = 1.2f;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getSkipDetectFull() {
        return skipDetectFull;
    }

    public void setSkipDetectFull(int skipDetectFull) {
        this.skipDetectFull = skipDetectFull;
    }

    public int getBufferingType() {
        return bufferingType;
    }

    public void setBufferingType(int bufferingType) {
        this.bufferingType = bufferingType;
    }

    public int getBufferingFirst() {
        return bufferingFirst;
    }

    public void setBufferingFirst(int bufferingFirst) {
        this.bufferingFirst = bufferingFirst;
    }

    public int getBufferingMaxTime() {
        return bufferingMaxTime;
    }

    public void setBufferingMaxTime(int bufferingMaxTime) {
        this.bufferingMaxTime = bufferingMaxTime;
    }

    public int getUse_sound_speed() {
        return use_sound_speed;
    }

    public void setUse_sound_speed(int use_sound_speed) {
        this.use_sound_speed = use_sound_speed;
    }

    public int getDuration_sound_speed_1() {
        return duration_sound_speed_1;
    }

    public void setDuration_sound_speed_1(int duration_sound_speed_1) {
        this.duration_sound_speed_1 = duration_sound_speed_1;
    }

    public float getSound_speed_1() {
        return sound_speed_1;
    }

    public void setSound_speed_1(float sound_speed_1) {
        this.sound_speed_1 = sound_speed_1;
    }

    public int getUse_rtmp_delay_reconnection() {
        return use_rtmp_delay_reconnection;
    }

    public void setUse_rtmp_delay_reconnection(int use_rtmp_delay_reconnection) {
        this.use_rtmp_delay_reconnection = use_rtmp_delay_reconnection;
    }

    public int getDuration_delay_reconnection() {
        return duration_delay_reconnection;
    }

    public void setDuration_delay_reconnection(int duration_delay_reconnection) {
        this.duration_delay_reconnection = duration_delay_reconnection;
    }

    public int getUse_framedrop_first() {
        return use_framedrop_first;
    }

    public void setUse_framedrop_first(int use_framedrop_first) {
        this.use_framedrop_first = use_framedrop_first;
    }

    public int getMax_buffering_delay() {
        return max_buffering_delay;
    }

    public void setMax_buffering_delay(int max_buffering_delay) {
        this.max_buffering_delay = max_buffering_delay;
    }

    public int getHuikan_skip_detect_fullstreaminfo() {
        return huikan_skip_detect_fullstreaminfo;
    }

    public void setHuikan_skip_detect_fullstreaminfo(int huikan_skip_detect_fullstreaminfo) {
        this.huikan_skip_detect_fullstreaminfo = huikan_skip_detect_fullstreaminfo;
    }

    public int getHuikan_buffering_first() {
        return huikan_buffering_first;
    }

    public void setHuikan_buffering_first(int huikan_buffering_first) {
        this.huikan_buffering_first = huikan_buffering_first;
    }

    public int getHuikan_buffering_max_time() {
        return huikan_buffering_max_time;
    }

    public void setHuikan_buffering_max_time(int huikan_buffering_max_time) {
        this.huikan_buffering_max_time = huikan_buffering_max_time;
    }

    public int getUse_hw_decode() {
        return use_hw_decode;
    }

    public void setUse_hw_decode(int use_hw_decode) {
        this.use_hw_decode = use_hw_decode;
    }

    public void setGp_play_state_upload(int gp_play_state_upload) {
        this.gp_play_state_upload = gp_play_state_upload;
    }

    public int getGp_play_state_upload() {
        return this.gp_play_state_upload;
    }

    public void setGp_play_state_upload_size(long gp_play_state_upload_size) {
        this.gp_play_state_upload_size = gp_play_state_upload_size;
    }

    public long getGp_play_state_upload_size() {
        return this.gp_play_state_upload_size;
    }

    public int getMax_rtmp_reconnection_waittime() {
        return max_rtmp_reconnection_waittime;
    }

    public void setMax_rtmp_reconnection_waittime(int max_rtmp_reconnection_waittime) {
        this.max_rtmp_reconnection_waittime = max_rtmp_reconnection_waittime;
    }

    public void setUse_qy265dec(int use_qy265dec) {
        this.use_qy265dec = use_qy265dec;
    }

    /**
     * Returns 0 on x86 whatever is stored: a stored 1 reads as 0 when the ABI is "x86_64" and as 1
     * when it is "arm64-v8a". toString prints the raw field, so the log may show 1 while this
     * getter returns 0.
     */
    public int getUse_qy265dec() {
        if (isX86()) {
            return 0;
        } else {
            return use_qy265dec;
        }
    }

    public void setOpen_addgroup(int addgroup){
        this.open_addgroup = addgroup;
    }

    public int getOpen_addgroup(){
        return this.open_addgroup;
    }

    public void setUse_p2p(int use_p2p){
        this.use_p2p = use_p2p;
    }

    public int getUse_p2p(){
        return this.use_p2p;
    }

    public int getP2p_rate(){
        return p2p_rate;
    }

    public void setP2p_rate(int p2p_rate){
        this.p2p_rate = p2p_rate;
    }

    public void setUse_hw_record(int use_hw_record) {
        this.use_hw_record = use_hw_record;
    }

    public int getUse_hw_record(){
        return use_hw_record;
    }

    public double getIp_scheduling_timeout() {
        return ip_scheduling_timeout;
    }

    public void setIp_scheduling_timeout(double ip_scheduling_timeout) {
        this.ip_scheduling_timeout = ip_scheduling_timeout;
    }

    public int getPre_scheduling_dirtytime() {
        return pre_scheduling_dirtytime;
    }

    public void setPre_scheduling_dirtytime(int pre_scheduling_dirtytime) {
        this.pre_scheduling_dirtytime = pre_scheduling_dirtytime;
    }

    public int getFailed_count_265() {
        return failed_count_265;
    }

    public void setFailed_count_265(int failed_count_265) {
        this.failed_count_265 = failed_count_265;
    }

    public String getP2p_operators() {
        return p2p_operators;
    }

    public void setP2p_operators(String p2p_operators) {
        this.p2p_operators = p2p_operators;
    }

    public int getPlugin_type() {
        return plugin_type;
    }

    public void setPlugin_type(int plugin_type) {
        this.plugin_type = plugin_type;
    }

    public int getFilter_enable() {
        return filter_enable;
    }

    public int getFilter_mode() {
        return filter_mode;
    }

    public float getFilter_brightness() {
        return filter_brightness;
    }

    public float getFilter_contrast() {
        return filter_contrast;
    }

    public float getFilter_saturation() {
        return filter_saturation;
    }

    public void setFilter_enable(int filter_enable) {
        this.filter_enable = filter_enable;
    }

    public void setFilter_mode(int filter_mode) {
        this.filter_mode = filter_mode;
    }

    public void setFilter_brightness(float filter_brightness) {
        this.filter_brightness = filter_brightness;
    }

    public void setFilter_contrast(float filter_contrast) {
        this.filter_contrast = filter_contrast;
    }

    public void setFilter_saturation(float filter_saturation) {
        this.filter_saturation = filter_saturation;
    }

    @Override
    public String toString() {
        // Prints all 34 instance fields, each as name=value, with p2p_operators in single quotes;
        // the static TAG and sentinel are not included. getVarCount counts the '=' signs in this
        // text, so adding or removing a field here changes that count.
        return "PlayerSettings{" +
                "enable=" + enable +
                ", skipDetectFull=" + skipDetectFull +
                ", bufferingType=" + bufferingType +
                ", bufferingFirst=" + bufferingFirst +
                ", bufferingMaxTime=" + bufferingMaxTime +
                ", use_sound_speed=" + use_sound_speed +
                ", duration_sound_speed_1=" + duration_sound_speed_1 +
                ", sound_speed_1=" + sound_speed_1 +
                ", use_rtmp_delay_reconnection=" + use_rtmp_delay_reconnection +
                ", duration_delay_reconnection=" + duration_delay_reconnection +
                ", use_framedrop_first=" + use_framedrop_first +
                ", max_buffering_delay=" + max_buffering_delay +
                ", max_rtmp_reconnection_waittime=" + max_rtmp_reconnection_waittime +
                ", huikan_skip_detect_fullstreaminfo=" + huikan_skip_detect_fullstreaminfo +
                ", huikan_buffering_first=" + huikan_buffering_first +
                ", huikan_buffering_max_time=" + huikan_buffering_max_time +
                ", use_hw_decode=" + use_hw_decode +
                ", gp_play_state_upload=" + gp_play_state_upload +
                ", gp_play_state_upload_size=" + gp_play_state_upload_size +
                ", use_qy265dec=" + use_qy265dec +
                ", open_addgroup=" + open_addgroup +
                ", use_p2p=" + use_p2p +
                ", p2p_rate=" + p2p_rate +
                ", p2p_operators='" + p2p_operators + '\'' +
                ", use_hw_record=" + use_hw_record +
                ", ip_scheduling_timeout=" + ip_scheduling_timeout +
                ", pre_scheduling_dirtytime=" + pre_scheduling_dirtytime +
                ", failed_count_265=" + failed_count_265 +
                ", plugin_type=" + plugin_type +
                ", filter_enable=" + filter_enable +
                ", filter_mode=" + filter_mode +
                ", filter_brightness=" + filter_brightness +
                ", filter_contrast=" + filter_contrast +
                ", filter_saturation=" + filter_saturation +
                '}';
    }

    /**
     * Never returns null: every path ends in the same instance, which holds the defaults plus
     * whatever keys were applied before any return or exception.
     */
    public static PlayerSettings fromJsonStr(String str) {
        PlayerSettings ret = new PlayerSettings();
        // TextUtils.isEmpty is true for both null and "", so either input yields a pure default
        // instance without touching org.json.
        if (TextUtils.isEmpty(str)) {
            return ret;
        }
        try {
            JSONObject allObj = new JSONObject(str);
            // getJSONObject throws JSONException when "play" is missing or not an object; the
            // catch below then returns the untouched defaults.
            JSONObject playObj = allObj.getJSONObject("play");
            if (null == playObj) {
                return ret;
            }

            // Checked before the loop so that a disabled config applies nothing; for example
            // {"play":{"enable":0,"live_buffering_first":500}} still gives bufferingFirst 300. If
            // "enable" is not numeric, getInt throws and the defaults are returned the same way.
            if (playObj.has("enable")) {
                if (0 == playObj.getInt("enable")) {
                    PlayerLogger.v(TAG, "PlayerSettings enable = 0 return " + ret.toString());
                    return ret;
                }
            }

            // Keys are visited in the JSONObject's iteration order. If a getInt or getDouble call
            // throws for one key, the loop stops: fields set for keys already visited stay changed
            // and the rest keep their defaults.
            Iterator<String> iterator = playObj.keys();
            // The three counters feed only the summary log line after the loop and do not affect
            // the result.
            int obj_count = 0;
            int match_count = 0;
            int not_match_count = 0;
            while (iterator.hasNext()) {
                String key = iterator.next();
                obj_count++;
                if (key.equals("live_fast_open")) {
                    ret.setSkipDetectFull(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("live_buffering_type")) {
                    ret.setBufferingType(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("live_buffering_first")) {
                    ret.setBufferingFirst(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("live_buffering_max_time")) {
                    ret.setBufferingMaxTime(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("optimize_delay")) {
                    ret.setUse_sound_speed(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("duration_chase_track")) {
                    ret.setDuration_sound_speed_1(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("chase_track_speed")) {
                    // getDouble then a float cast, so a value of 1.5 becomes 1.5f and an integer 2
                    // becomes 2.0f.
                    ret.setSound_speed_1((float) playObj.getDouble(key));
                    match_count++;
                } else if (key.equals("use_delay_reconnection")) {
                    ret.setUse_rtmp_delay_reconnection(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("duration_delay_reconnection")) {
                    ret.setDuration_delay_reconnection(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("max_reconnection_waittime")) {
                    ret.setMax_rtmp_reconnection_waittime(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("use_framedrop_first")) {
                    ret.setUse_framedrop_first(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("max_buffering_delay")) {
                    ret.setMax_buffering_delay(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("vod_fast_open")) {
                    ret.setHuikan_skip_detect_fullstreaminfo(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("vod_buffering_first")) {
                    ret.setHuikan_buffering_first(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("vod_buffering_max_time")) {
                    ret.setHuikan_buffering_max_time(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("use_hw_decode")) {
                    ret.setUse_hw_decode(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("use_h265decode")) {
                    ret.setUse_qy265dec(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("open_addgroup")) {
                    ret.setOpen_addgroup(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("use_p2p")) {
                    ret.setUse_p2p(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("p2p_rate")) {
                    ret.setP2p_rate(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("p2p_operators")) {
                    ret.setP2p_operators(playObj.getString(key));
                    match_count++;
                } else if (key.equals("use_hw_record")) {
                    ret.setUse_hw_record(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("ip_scheduling_timeout")) {
                    // Kept as a double, unlike chase_track_speed, since the field itself is
                    // double; the default is 1.5.
                    ret.setIp_scheduling_timeout(playObj.getDouble(key));
                    match_count++;
                } else if (key.equals("pre_scheduling_dirtytime")) {
                    ret.setPre_scheduling_dirtytime(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("failed_count_265")) {
                    ret.setFailed_count_265(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("enable")) {
                    ret.setEnable(playObj.getInt(key));
                    match_count++;
                } else if (key.equals("plugin_type")) {
                    // This branch and the filter branches below set their fields but raise neither
                    // match_count nor not_match_count, so obj_count can exceed the sum of those
                    // two.
                    ret.setPlugin_type(playObj.getInt(key));
                } else if (key.equals("filter_enable")) {
                    ret.setFilter_enable(playObj.getInt(key));
                } else if (key.equals("filter_mode")) {
                    ret.setFilter_mode(playObj.getInt(key));
                } else if (key.equals("filter_brightness")) {
                    // The filter values are read as strings and parsed with Float.parseFloat; an
                    // empty string is skipped and a parse failure is swallowed, so "0.1" gives
                    // 0.1f while "abc" leaves the default 0.05f.
                    String brightnessStr = playObj.getString(key);
                    if (!TextUtils.isEmpty(brightnessStr)) {
                        try {
                            float brightness = Float.parseFloat(brightnessStr);
                            ret.setFilter_brightness(brightness);
                        } catch (Exception ex) {

                        }
                    }
                } else if (key.equals("filter_contrast")) {
                    // Same parsing rule as brightness; on an empty or unparsable value the
                    // contrast stays 1.16f.
                    String contrastStr = playObj.getString(key);
                    if (!TextUtils.isEmpty(contrastStr)) {
                        try {
                            float contrast = Float.parseFloat(contrastStr);
                            ret.setFilter_contrast(contrast);
                        } catch (Exception ex) {

                        }
                    }
                } else if (key.equals("filter_saturation")) {
                    // Same parsing rule again; on failure the saturation stays 1.2f.
                    String saturationStr = playObj.getString(key);
                    if (!TextUtils.isEmpty(saturationStr)) {
                        try {
                            float saturation = Float.parseFloat(saturationStr);
                            ret.setFilter_saturation(saturation);
                        } catch (Exception e) {

                        }
                    }
                } else {
                    // Unknown keys change no field; they are only logged and counted, so new keys
                    // in the JSON are ignored until a branch is added above.
                    PlayerLogger.v(TAG, "not match key =  " + key);
                    not_match_count++;
                }

            }
            // With default values getVarCount gives 34, which can be compared with obj_count, the
            // number of keys in "play".
            PlayerLogger.v(TAG, "play json all obj count " + obj_count + " var count " + ret.getVarCount() + " match count " + match_count + " not match count " + not_match_count);
            PlayerLogger.v(TAG, ret.toString());
        } catch (JSONException e) {
            // Reached for a bad JSON string, a missing "play" object or a value of the wrong type;
            // the partly filled instance is still returned below.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Counts every '=' in toString, which is one per field: a default instance gives 34, but a
     * p2p_operators value such as "a=b" adds one more, giving 35. Any Throwable is swallowed and
     * the count reached so far is returned.
     */
    public int getVarCount() {
        int count = 0;

        try {
            String str = this.toString();
            Pattern pattern = Pattern.compile("=");
            Matcher matcher = pattern.matcher(str);

            while (matcher.find()) {
                count++;
            }
        } catch (Throwable ev) {
        }

        return count;
    }

    /**
     * Reads Build.CPU_ABI, the device's primary ABI, and lowercases it before matching, so both
     * "x86" and "x86_64" count as x86. A null ABI or any Throwable yields false.
     */
    public static boolean isX86() {
        try {
            String cpuString = Build.CPU_ABI;
            if (cpuString == null)
                return false;

            return cpuString.toLowerCase().contains("x86");
        } catch (Throwable ev) {
        }

        return false;
    }
}
