/*
 * Turns the server's JSON player settings into a PlayerSettings object and falls back to local
 * defaults when they can't be used. The public fromJsonStr entry points hand non-empty text to
 * internalFromJsonStr. That method picks the key names for the mode, reads the "play" object and
 * copies each recognised key into a new instance through its setter. When it returns null,
 * fromJsonStr builds a fresh instance and applies the mode's local overrides to it. The getters
 * for the two 265 flags ask isX86 on every call, and getVarCount derives its count from the
 * toString text.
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
 * Holds the player tuning values sent by the server under the "play" object, with local defaults
 * for every field that the server leaves out.
 */
public class PlayerSettings {
    /**
     * Every log line on the parse and fallback paths uses this tag, so one filter shows which
     * branch produced the settings in use.
     */
    static final String TAG = "NewCloudControl";
    /**
     * Marker value meaning the server gave no setting. The gp_play_state_upload fields start at
     * this value, and the parser never reads a key for them, so they stay at this marker.
     */
    private static final int NO_USE_CLOUDCONTROL = -1000;
    /**
     * Matched as a substring of the lower-cased CPU ABI, so "x86_64" also counts as x86.
     */
    private static final String IS_X86 = "x86";
    /**
     * Root key inside the server JSON. Only the object under it is read, and any sibling keys at
     * the top level are ignored.
     */
    private static final String PLAY_KEY = "play";
    /**
     * This key is looked at twice: once before the loop, to reject a value of 0, and again inside
     * the loop, where a non-zero value is stored.
     */
    private static final String PLAYKEY_LIVE_ENABLE = "enable";
    /**
     * The keys are matched by exact, case-sensitive String.equals, so "Live_Fast_Open" would land
     * in the not-matched count.
     */
    private static final String PLAYKEY_LIVE_FAST_OPEN = "live_fast_open";
    private static final String PLAYKEY_LIVE_BUFFERING_TYPE = "live_buffering_type";
    private static final String PLAYKEY_LIVE_BUFFERING_FIRST = "live_buffering_first";
    private static final String PLAYKEY_LIVE_BUFFERING_MAX_TIME = "live_buffering_max_time";
    /**
     * The key name differs from the field it fills (use_sound_speed). It is read only in modes
     * other than 2 and 3.
     */
    private static final String PLAYKEY_USE_SOUND_SPEED = "optimize_delay";
    private static final String PLAYKEY_DURATION_SOUND_SPEED_1 = "duration_chase_track";
    private static final String PLAYKEY_SOUND_SPEED_1 = "chase_track_speed";
    private static final String PLAYKEY_USE_RTMP_DELAY_RECONNECTION = "use_delay_reconnection";
    private static final String PLAYKEY_DURATION_DELAY_RECONNECTION = "duration_delay_reconnection";
    private static final String PLAYKEY_MAX_RECONNECTION_WAITTIME = "max_reconnection_waittime";
    private static final String PLAYKEY_USE_FRAMEDROP_FIRST = "use_framedrop_first";
    private static final String PLAYKEY_MAX_BUFFERING_DELAY = "max_buffering_delay";
    /**
     * The three vod_ keys fill the huikan_ fields, not fields named after vod.
     */
    private static final String PLAYKEY_HUIKAN_SKIP_DETECT_FULLSTREAMINFO = "vod_fast_open";
    private static final String PLAYKEY_HUIKAN_BUFFERING_FIRST = "vod_buffering_first";
    private static final String PLAYKEY_HUIKAN_BUFFERING_MAX_TIME = "vod_buffering_max_time";
    private static final String PLAYKEY_USE_HW_DECODE = "use_hw_decode";
    private static final String PLAYKEY_USE_FFMPEG_HW_DECODE = "use_ffmpeg_hw_decode";
    /**
     * Fills the use_qy265dec field. Its getter can still report 0 on x86 whatever value is stored
     * here.
     */
    private static final String PLAYKEY_USE_265_DECODE = "use_h265decode";
    private static final String PLAYKEY_USE_LENT265_DECODE = "use_lent265decode";
    private static final String PLAYKEY_OPEN_ADDGROUP = "open_addgroup";
    private static final String PLAYKEY_SWITCH_BUFFERING_FIRST = "switch_buffering_first";
    private static final String PLAYKEY_USE_HW_RECORD = "use_hw_record";
    private static final String PLAYKEY_IP_SCHEDULING_TIMEOUT = "ip_scheduling_timeout";
    private static final String PLAYKEY_PRE_SCHEDULING_DIRTYTIME = "pre_scheduling_dirtytime";
    private static final String PLAYKEY_FAILED_COUNT_265 = "failed_count_265";
    private static final String PLAYKEY_PLUGIN_TYPE = "plugin_type";
    /**
     * The brightness, contrast and saturation values are read as strings and parsed to float
     * separately, while filter_enable and filter_mode are read with getInt.
     */
    private static final String PLAYKEY_FILTER_ENABLE = "filter_enable";
    private static final String PLAYKEY_FILTER_MODE = "filter_mode";
    private static final String PLAYKEY_FILTER_BRIGHTNESS = "filter_brightness";
    private static final String PLAYKEY_FILTER_CONTRAST = "filter_contrast";
    private static final String PLAYKEY_FILTER_SATURATION = "filter_saturation";
    private static final String PLAYKEY_AV_SYNC_STATISTICS_DURATION = "av_sync_statistics_duration";
    private static final String PLAYKEY_AV_DIFF_WARNING_THRESHOLD = "av_diff_warning_threshold";

    /**
     * The low_delay_ and card_rec_ keys below replace six of the plain keys when the parse mode is
     * 2 or 3. In those modes the plain key for the same setting is counted as unmatched.
     */
    private static final String PLAYKEY_LOW_DELAY_OPTIMIZE_DELAY = "low_delay_optimize_delay";
    /**
     * Each low_delay_ key feeds the same field as its plain counterpart, for example
     * low_delay_chase_track_speed feeds sound_speed_1.
     */
    private static final String PLAYKEY_LOW_DELAY_CHASE_TRACK_SPEED = "low_delay_chase_track_speed";
    private static final String PLAYKEY_LOW_DELAY_DURATION_CHASE_TRACK = "low_delay_duration_chase_track";
    private static final String PLAYKEY_LOW_DELAY_USE_FRAMEDROP_FIRST = "low_delay_use_framedrop_first";
    private static final String PLAYKEY_LOW_DELAY_MAX_BUFFERING_DELAY = "low_delay_max_buffering_delay";
    private static final String PLAYKEY_LOW_DELAY_LIVE_BUFFERING_MAX_TIME = "low_delay_live_buffering_max_time";

    /**
     * In mode 3 these card_rec_ keys take the place of the same six plain keys that low_delay_
     * replaces in mode 2.
     */
    private static final String PLAYKEY_CARD_OPTIMIZE_DELAY = "card_rec_optimize_delay";
    private static final String PLAYKEY_CARD_CHASE_TRACK_SPEED = "card_rec_chase_track_speed";
    private static final String PLAYKEY_CARD_DURATION_CHASE_TRACK = "card_rec_duration_chase_track";
    private static final String PLAYKEY_CARD_USE_FRAMEDROP_FIRST = "card_rec_use_framedrop_first";
    private static final String PLAYKEY_CARD_MAX_BUFFERING_DELAY = "card_rec_max_buffering_delay";
    private static final String PLAYKEY_CARD_LIVE_BUFFERING_MAX_TIME = "card_rec_live_buffering_max_time";

    /**
     * Starts at 1. A server value lands here only when it is non-zero, because a 0 makes the parse
     * return null first.
     */
    int enable = 1;

    // 快开流程开关
    int skipDetectFull = 1; //对应服务器方live_fast_open
    // 0:frame control 1: time control 2:force time control
    int bufferingType = 0; //对应服务器方live_buffering_type
    // 开启拉流多少毫秒跳转播放
    int bufferingFirst = 300; //对应服务器方live_buffering_first
    // 缓冲大小（播放中快播） 默认是10000
    int bufferingMaxTime = 10000; //对应服务器方live_buffering_max_time

    // 0: 关闭 1: 开启
    int use_sound_speed = 0; // 对应服务器方 optimize_delay
    // 紧张模式快音倍数
    float sound_speed_1 = 2f; // 对应服务器方 chase_track_speed
    // 紧张模式快音持续时间
    int duration_sound_speed_1 = 10000; // 对应服务器方duration_chase_track

    // 0: 关闭 1: 开启
    int use_rtmp_delay_reconnection = 0; // 对应服务器方use_delay_reconnection
    // 设置延时策略重连的最大延时毫秒数
    int max_rtmp_reconnection_waittime = 2000; // 对应服务器方 max_reconnection_waittime

    // 0: 关闭 1: 开启
    int use_framedrop_first = 0; // 对应服务器方use_framedrop_first 默认为关闭丢帧播放
    /**
     * The mode 2 fallback lowers this to 1000, and the mode 3 fallback leaves it at this 2000.
     */
    int max_buffering_delay = 2000; // 对应服务器方max_buffering_delay 单位毫秒

    // 回看快开
    int huikan_skip_detect_fullstreaminfo = 1; //对应服务器方vod_fast_open
    // 回看拉流多少毫秒跳转播放
    int huikan_buffering_first = 300; // 对应服务器方vod_buffering_first
    // 回看缓冲大小（播放中快播） 默认是2000
    int huikan_buffering_max_time = 2000; // 对应服务器方vod_buffering_max_time

    // 0: 关闭 1: 开启
    int use_hw_decode = 0; // 对应服务器方use_hw_decode
    /**
     * Filled only from its own key. No mode changes which key feeds it.
     */
    int use_ffmpeg_hw_decode = 0; // 对应服务器方use_ffmpeg_hw_decode
    /**
     * Stays at the marker unless a caller sets it. No JSON key is mapped to it.
     */
    int gp_play_state_upload = NO_USE_CLOUDCONTROL; // 对应服务器方gp_play_state_upload
    /**
     * Declared long, so the int marker -1000 is widened to -1000L. It is printed by toString but
     * never read from JSON.
     */
    long gp_play_state_upload_size = NO_USE_CLOUDCONTROL; // 对应服务器方gp_play_state_upload_size
    /**
     * Read through getUse_qy265dec, which reports 0 on x86. toString prints this stored value.
     */
    int use_qy265dec = 0; // 对应服务器方use_h265decode
    int open_addgroup = 0; // 对应服务器方open_addgroup
    /**
     * itv stream switching opening or rebound buffering configuration items and data streaming before opening the buffer
     * default 0
     */
    int switch_buffering_first = 0; //对应服务器方switch_buffering_first
    int use_lent265decode = 0; // 对应服务器方use_lent265decode
    int use_hw_record = 0; // 对应服务器方use_hw_record
    /**
     * Not read from JSON. Only a caller can change it from 0.
     */
    int max_analyze_duration = 0x0;
    /**
     * The only double setting. Both the JSON value and the setter keep full double precision.
     */
    double ip_scheduling_timeout = 1.5;   //IP调度超时时间
    int pre_scheduling_dirtytime = 60;   //IP脏数据时间
    /**
     * Filled only from failed_count_265. Its default of 2 stays when the key is absent.
     */
    int failed_count_265 = 2;

    /**
     * Read with getInt, so a non-numeric value aborts the whole parse like the other integer keys.
     */
    int plugin_type = 0; //default 0

    /**
     * The defaults for the filter values here are used when their keys are absent, empty or
     * unparsable.
     */
    int filter_enable = 1; //default enabled
    int filter_mode = 0;
    float filter_brightness = 0.05f; //default brightness
    float filter_contrast = 1.16f; //default contrast
    float filter_saturation = 1.2f; //default saturation

    /**
     * Together with av_diff_warning_threshold, read with getInt under its own key in every mode.
     */
    int av_sync_statistics_duration = 10000;
    int av_diff_warning_threshold = 300;

    /**
     * Does nothing itself. Java runs every field initializer in declaration order before the body,
     * so duration_delay_reconnection also gets its 15000 even though it is declared further down.
     */
    public PlayerSettings() {

    }

    /**
     * Returns 1 for both local fallback and parsed settings unless the server sent a non-zero
     * value such as 2, which is stored as is.
     */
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

    /**
     * Fed by duration_delay_reconnection in every mode. Its default comes from the field declared
     * just below these accessors.
     */
    public int getDuration_delay_reconnection() {
        return duration_delay_reconnection;
    }

    public void setDuration_delay_reconnection(int duration_delay_reconnection) {
        this.duration_delay_reconnection = duration_delay_reconnection;
    }

    /**
     * Declared here rather than with the other fields. Its default of 15000 still applies before
     * any setter runs.
     */
    int duration_delay_reconnection = 15000; // 对应服务器方 duration_delay_reconnection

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

    public int getUse_ffmpeg_hw_decode() {
        return use_ffmpeg_hw_decode;
    }

    public void setUse_ffmpeg_hw_decode(int use_ffmpeg_hw_decode) {
        this.use_ffmpeg_hw_decode = use_ffmpeg_hw_decode;
    }

    /**
     * The parser never calls this. Only outside code can move the field off the -1000 marker.
     */
    public void setGp_play_state_upload(int gp_play_state_upload) {
        this.gp_play_state_upload = gp_play_state_upload;
    }

    public int getGp_play_state_upload() {
        return gp_play_state_upload;
    }

    public void setGp_play_state_upload_size(long gp_play_state_upload_size) {
        this.gp_play_state_upload_size = gp_play_state_upload_size;
    }

    public long getGp_play_state_upload_size() {
        return gp_play_state_upload_size;
    }

    /**
     * Filled from the key max_reconnection_waittime, whose name lacks the rtmp part of the field
     * name.
     */
    public int getMax_rtmp_reconnection_waittime() {
        return max_rtmp_reconnection_waittime;
    }

    public void setMax_rtmp_reconnection_waittime(int max_rtmp_reconnection_waittime) {
        this.max_rtmp_reconnection_waittime = max_rtmp_reconnection_waittime;
    }

    /**
     * Stores the raw value with no device check. The x86 masking happens only when the value is
     * read back.
     */
    public void setUse_qy265dec(int use_qy265dec) {
        this.use_qy265dec = use_qy265dec;
    }

    /**
     * Always reports 0 on x86 devices, whatever the server or a caller stored. toString prints the
     * stored field, so the log can show 1 while this returns 0.
     */
    public int getUse_qy265dec() {
        // Build.CPU_ABI is read again on each call rather than cached, so the check runs every
        // time a caller asks.
        if (PlayerSettings.isX86()) {
            return 0;
        }
        return use_qy265dec;
    }

    /**
     * Forced to 0 on x86, like getUse_qy265dec. toString shows the stored value instead.
     */
    public int getUse_lent265decode() {
        if (PlayerSettings.isX86()) {
            return 0;
        }
        return use_lent265decode;
    }

    /**
     * As with setUse_qy265dec, the stored value survives on x86 but getUse_lent265decode hides it.
     */
    public void setUse_lent265decode(int use_lent265decode) {
        this.use_lent265decode = use_lent265decode;
    }

    /**
     * The parameter name differs from the field, but the value is stored unchanged.
     */
    public void setOpen_addgroup(int addgroup) {
        this.open_addgroup = addgroup;
    }

    public int getOpen_addgroup() {
        return open_addgroup;
    }

    public void setUse_hw_record(int use_hw_record) {
        this.use_hw_record = use_hw_record;
    }

    public int getUse_hw_record() {
        return use_hw_record;
    }

    /**
     * Returns 0 unless a caller set another value, because no JSON key fills this field.
     */
    public int getMax_analyze_duration() {
        return max_analyze_duration;
    }

    public void setMax_analyze_duration(int max_analyze_duration) {
        this.max_analyze_duration = max_analyze_duration;
    }

    /**
     * Returns the double as parsed, for example 2.25 when the server sends 2.25.
     */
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

    public int getPlugin_type() {
        return plugin_type;
    }
    public void setPlugin_type(int plugin_type) {
        this.plugin_type = plugin_type;
    }

    /**
     * Returns an int flag that the server can set through filter_enable. It starts at 1.
     */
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

    /**
     * The filter setters store what they get with no range checks. The parser reaches the three
     * float setters only after a successful Float.parseFloat.
     */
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

    public int getAv_sync_statistics_duration() {
        return av_sync_statistics_duration;
    }

    public void setAv_sync_statistics_duration(int av_sync_statistics_duration) {
        this.av_sync_statistics_duration = av_sync_statistics_duration;
    }

    public int getAv_diff_warning_threshold() {
        return av_diff_warning_threshold;
    }

    public void setAv_diff_warning_threshold(int av_diff_warning_threshold) {
        this.av_diff_warning_threshold = av_diff_warning_threshold;
    }

    @Override
    public String toString() {
        // The '=' signs in this text are what getVarCount counts, so adding or removing a field
        // here changes that count. It prints raw fields, so it skips the x86 masking that the 265
        // getters apply.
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
                ", use_ffmpeg_hw_decode=" + use_ffmpeg_hw_decode +
                ", gp_play_state_upload=" + gp_play_state_upload +
                ", gp_play_state_upload_size=" + gp_play_state_upload_size +
                ", use_qy265dec=" + use_qy265dec +
                ", open_addgroup=" + open_addgroup +
                ", switch_buffering_first=" + switch_buffering_first +
                ", use_lent265decode=" + use_lent265decode +
                ", use_hw_record=" + use_hw_record +
                ", max_analyze_duration=" + max_analyze_duration +
                ", ip_scheduling_timeout=" + ip_scheduling_timeout +
                ", pre_scheduling_dirtytime=" + pre_scheduling_dirtytime +
                ", failed_count_265=" + failed_count_265 +
                ", plugin_type=" + plugin_type +
                ", filter_enable=" + filter_enable +
                ", filter_mode=" + filter_mode +
                ", filter_brightness=" + filter_brightness +
                ", filter_contrast=" + filter_contrast +
                ", filter_saturation=" + filter_saturation +
                ", av_sync_statistics_duration=" + av_sync_statistics_duration +
                ", av_diff_warning_threshold=" + av_diff_warning_threshold +
                '}';
    }

    /**
     * Parses with mode 1, the default key set.
     */
    public static PlayerSettings fromJsonStr(String jsonStr) {
        // Same as calling the two-argument form with mode 1, which has no fallback overrides.
        return fromJsonStr(jsonStr, 1);
    }

    /**
     * Never returns null. Any failure falls back to a fresh local config. Mode 1 keeps the field
     * defaults, mode 2 is low delay, and mode 3 is card rec. Any other mode parses with the plain
     * keys and falls back to the untouched defaults.
     */
    public static PlayerSettings fromJsonStr(String jsonStr, int cloudCtrolMode) {
        // Stays null for a null or empty string, and that leads to the local branch.
        PlayerSettings settings = null;
        // A null or empty string skips parsing and goes straight to the local config.
        if (!TextUtils.isEmpty(jsonStr)) {
            // Returns null on malformed JSON, a missing "play" object, enable 0 or a bad integer
            // value.
            settings = internalFromJsonStr(jsonStr, cloudCtrolMode);
        }

        // A parsed result is returned as is. The local mode overrides below apply only to the
        // fallback.
        if (null != settings) {
            // The remote log line shows the parsed fields. No local mode override is mixed into
            // this result.
            PlayerLogger.i(TAG, "cloud ctrol[remote] = " + settings.toString());

            return settings;
        }

        PlayerLogger.i(TAG, "use local cloud ctrol config");
        // A new instance with only field initializer values, before the mode adjusts it.
        settings = new PlayerSettings();
        // Only modes 2 and 3 change any field. The changes touch only the buffering values, and
        // max_buffering_delay in mode 2.
        switch (cloudCtrolMode) {
            // Mode 1 keeps every initializer value, so for example bufferingMaxTime stays 10000.
            case 1:
                PlayerLogger.i(TAG, "local cloud ctrol config mode = default");
                break;
            case 2:
                PlayerLogger.i(TAG, "local cloud ctrol config mode = low delay");
                // Low delay fallback: the buffer cap of 300 equals bufferingFirst, so playback
                // starts and is capped at the same 300 ms. This is lower than the default 10000.
                settings.max_buffering_delay =  1000;
                settings.bufferingFirst = 300;
                // Example: fromJsonStr("", 2) returns bufferingFirst 300, bufferingMaxTime 300 and
                // max_buffering_delay 1000, with every other field at its default.
                settings.bufferingMaxTime = 300;
                break;
            case 3:
                PlayerLogger.i(TAG, "local cloud ctrol config mode = card rec");
                // Card rec fallback keeps a 3000 ms cap, between the low delay value (300) and the
                // default (10000).
                settings.bufferingFirst = 300;
                // Example: fromJsonStr(null, 3) gives bufferingMaxTime 3000, and
                // max_buffering_delay keeps its default of 2000.
                settings.bufferingMaxTime = 3000;
                break;
            // An unknown mode such as 0 or 7 gets the same plain defaults as mode 1, without a
            // mode log line.
            default:
                break;
        }

        // Logged after the overrides, so the printed values are the ones returned.
        PlayerLogger.i(TAG, "cloud ctrol[local] = " + settings.toString());

        return settings;
    }

    /**
     * Returns null on any failure, so the caller uses local defaults. Keys absent from the JSON
     * keep the field defaults, not the mode-specific local overrides.
     */
    private static PlayerSettings internalFromJsonStr(String jsonStr, int cloudCtrolMode) {
        // These six key names start as the plain keys and are replaced only for modes 2 and 3.
        // Example: in mode 2, with both "optimize_delay":0 and "low_delay_optimize_delay":1
        // present, use_sound_speed becomes 1 and the plain key is logged as not matched.
        String key__optimize_delay = PLAYKEY_USE_SOUND_SPEED;
        String key__chase_track_speed = PLAYKEY_SOUND_SPEED_1;
        String key__duration_chase_track = PLAYKEY_DURATION_SOUND_SPEED_1;
        String key__use_framedrop_first = PLAYKEY_USE_FRAMEDROP_FIRST;
        String key__max_buffering_delay = PLAYKEY_MAX_BUFFERING_DELAY;
        String key__live_buffering_max_time = PLAYKEY_LIVE_BUFFERING_MAX_TIME;

        // Only these six keys change with the mode. All other keys are read under the same name in
        // every mode.
        if (2 == cloudCtrolMode) {
            // Logged before parsing, so the mode shows in the log even if parsing then fails.
            PlayerLogger.i(TAG, "parse cloud ctrol mode = low delay");
            key__optimize_delay = PLAYKEY_LOW_DELAY_OPTIMIZE_DELAY;
            key__chase_track_speed = PLAYKEY_LOW_DELAY_CHASE_TRACK_SPEED;
            key__duration_chase_track = PLAYKEY_LOW_DELAY_DURATION_CHASE_TRACK;
            key__use_framedrop_first = PLAYKEY_LOW_DELAY_USE_FRAMEDROP_FIRST;
            key__max_buffering_delay = PLAYKEY_LOW_DELAY_MAX_BUFFERING_DELAY;
            key__live_buffering_max_time = PLAYKEY_LOW_DELAY_LIVE_BUFFERING_MAX_TIME;
        } else if (3 == cloudCtrolMode) {
            // Card rec mode swaps in the card_rec_ names for the same six settings that low delay
            // mode swaps.
            PlayerLogger.i(TAG, "parse cloud ctrol mode = card rec");
            key__optimize_delay = PLAYKEY_CARD_OPTIMIZE_DELAY;
            key__chase_track_speed = PLAYKEY_CARD_CHASE_TRACK_SPEED;
            key__duration_chase_track = PLAYKEY_CARD_DURATION_CHASE_TRACK;
            key__use_framedrop_first = PLAYKEY_CARD_USE_FRAMEDROP_FIRST;
            key__max_buffering_delay = PLAYKEY_CARD_MAX_BUFFERING_DELAY;
            key__live_buffering_max_time = PLAYKEY_CARD_LIVE_BUFFERING_MAX_TIME;
        } else {
            // Reached for mode 1 and for any unknown mode. Both read the plain key names.
            PlayerLogger.i(TAG, "parse cloud ctrol mode = default");
        }

        // Catches only JSONException. That covers malformed text, a missing "play" object and
        // getInt or getDouble on a value that can't be converted.
        try {
            // Throws for text that is not a JSON object, for example "abc" or a JSON array, and
            // that ends in null.
            JSONObject json = new JSONObject(jsonStr);
            // getJSONObject throws if "play" is missing or not an object. The catch below turns
            // that into null.
            JSONObject jsonPlayer = json.getJSONObject(PLAY_KEY);
            if (null != jsonPlayer) {

                // An explicit enable of 0 rejects the whole server config before any field is
                // read. A missing enable key means enabled.
                if (jsonPlayer.has(PLAYKEY_LIVE_ENABLE)) {
                    // A value that getInt can't convert throws here, before any field is read, and
                    // the catch below returns null.
                    int _live_enable = jsonPlayer.getInt(PLAYKEY_LIVE_ENABLE);
                    if (0 == _live_enable) {
                        PlayerLogger.w(TAG, "PlayerSettings enable = 0. use local cloud ctrol config");
                        return null;
                    }
                }

                // Starts from field initializer values only. The fallback's mode overrides are
                // never applied to a parsed result.
                PlayerSettings playerSettings = new PlayerSettings();
                // Keys are visited in whatever order the JSONObject gives. Each key sets at most
                // one field, so the order does not change the result.
                Iterator<String> keys = jsonPlayer.keys();
                // The three counters feed only the summary log after the loop and don't affect the
                // returned settings.
                int count = 0;
                int matchCount = 0;
                int notMatchCount = 0;
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Counted before matching, so every key is counted, including the enable key.
                    count++;

                    // Each branch ends with continue, and all compared names are distinct in every
                    // mode, so at most one branch handles a key.
                    if (key.equals(PLAYKEY_LIVE_FAST_OPEN)) {
                        // getInt throws on a non-numeric value. One bad value for any key aborts
                        // the whole parse and discards every value already read.
                        playerSettings.setSkipDetectFull(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;
                    }

                    if (key.equals(PLAYKEY_LIVE_BUFFERING_TYPE)) {
                        playerSettings.setBufferingType(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    if (key.equals(PLAYKEY_LIVE_BUFFERING_FIRST)) {
                        playerSettings.setBufferingFirst(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // Depending on the mode, this compares against live_buffering_max_time,
                    // low_delay_live_buffering_max_time or card_rec_live_buffering_max_time.
                    if (key.equals(key__live_buffering_max_time)) {
                        playerSettings.setBufferingMaxTime(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // Uses the mode-selected name, so in mode 3 only card_rec_optimize_delay
                    // reaches use_sound_speed.
                    if (key.equals(key__optimize_delay)) {
                        playerSettings.setUse_sound_speed(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // The mode-selected duration key fills duration_sound_speed_1.
                    if (key.equals(key__duration_chase_track)) {
                        playerSettings.setDuration_sound_speed_1(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    if (key.equals(key__chase_track_speed)) {
                        // Read as a double and narrowed to float, so for example 1.5 is stored
                        // exactly.
                        playerSettings.setSound_speed_1((float) jsonPlayer.getDouble(key));

                        matchCount++;
                        continue;

                    }

                    // Read under the same plain name in every mode.
                    if (key.equals(PLAYKEY_USE_RTMP_DELAY_RECONNECTION)) {
                        playerSettings.setUse_rtmp_delay_reconnection(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // The value overwrites the 15000 default with no bounds check. A negative
                    // number is stored as is.
                    if (key.equals(PLAYKEY_DURATION_DELAY_RECONNECTION)) {
                        playerSettings.setDuration_delay_reconnection(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // Fills max_rtmp_reconnection_waittime, whose default is 2000.
                    if (key.equals(PLAYKEY_MAX_RECONNECTION_WAITTIME)) {
                        playerSettings.setMax_rtmp_reconnection_waittime(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // Like the other swapped keys, it goes to not matched when the mode expects a
                    // different name.
                    if (key.equals(key__use_framedrop_first)) {
                        playerSettings.setUse_framedrop_first(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // In mode 2 this reads low_delay_max_buffering_delay. The local 1000 override
                    // is not used here when the key is absent.
                    if (key.equals(key__max_buffering_delay)) {
                        playerSettings.setMax_buffering_delay(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // vod_fast_open fills huikan_skip_detect_fullstreaminfo.
                    if (key.equals(PLAYKEY_HUIKAN_SKIP_DETECT_FULLSTREAMINFO)) {
                        playerSettings.setHuikan_skip_detect_fullstreaminfo(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    if (key.equals(PLAYKEY_HUIKAN_BUFFERING_FIRST)) {
                        playerSettings.setHuikan_buffering_first(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    if (key.equals(PLAYKEY_HUIKAN_BUFFERING_MAX_TIME)) {
                        playerSettings.setHuikan_buffering_max_time(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // Stored exactly as received. No device check applies to hardware decode.
                    if (key.equals(PLAYKEY_USE_HW_DECODE)) {
                        playerSettings.setUse_hw_decode(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    if (key.equals(PLAYKEY_USE_FFMPEG_HW_DECODE)) {
                        playerSettings.setUse_ffmpeg_hw_decode(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // Stored even on x86. Only getUse_qy265dec masks the value.
                    if (key.equals(PLAYKEY_USE_265_DECODE)) {
                        playerSettings.setUse_qy265dec(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;
                    }

                    // Stored even on x86. Only getUse_lent265decode masks the value.
                    if (key.equals(PLAYKEY_USE_LENT265_DECODE)) {
                        playerSettings.setUse_lent265decode(jsonPlayer.getInt(key));
                        matchCount++;
                        continue;
                    }

                    // A plain integer copy, with no mode variant.
                    if (key.equals(PLAYKEY_OPEN_ADDGROUP)) {
                        playerSettings.setOpen_addgroup(jsonPlayer.getInt(key));
                        matchCount++;
                        continue;
                    }

                    // This setter is declared at the end of the class, after isX86.
                    if (key.equals(PLAYKEY_SWITCH_BUFFERING_FIRST)) {
                        playerSettings.setSwitch_buffering_first(jsonPlayer.getInt(key));
                        matchCount++;
                        continue;
                    }

                    // Read under the same plain name in every mode.
                    if (key.equals(PLAYKEY_USE_HW_RECORD)) {
                        playerSettings.setUse_hw_record(jsonPlayer.getInt(key));
                        matchCount++;
                        continue;
                    }

                    if (key.equals(PLAYKEY_IP_SCHEDULING_TIMEOUT)) {
                        // Kept as a double, unlike the other numeric values. The default is 1.5.
                        playerSettings.setIp_scheduling_timeout(jsonPlayer.getDouble(key));
                        matchCount++;
                        continue;
                    }

                    // An integer copy that replaces the default of 60.
                    if (key.equals(PLAYKEY_PRE_SCHEDULING_DIRTYTIME)) {
                        playerSettings.setPre_scheduling_dirtytime(jsonPlayer.getInt(key));
                        matchCount++;
                        continue;
                    }

                    // Replaces the default of 2. Zero or negative values are stored unchanged.
                    if (key.equals(PLAYKEY_FAILED_COUNT_265)) {
                        playerSettings.setFailed_count_265(jsonPlayer.getInt(key));
                        matchCount++;
                        continue;
                    }

                    // Reached only when enable is non-zero, because a 0 already returned above.
                    if(key.equals(PLAYKEY_LIVE_ENABLE)){
                        // For example "enable": 2 is stored as 2, since only 0 was rejected
                        // earlier.
                        playerSettings.setEnable(jsonPlayer.getInt(key));

                        matchCount++;
                        continue;

                    }

                    // Read under the same plain name in every mode.
                    if(key.equals(PLAYKEY_PLUGIN_TYPE))
                    {
                        playerSettings.setPlugin_type(jsonPlayer.getInt(key));
                        matchCount ++;
                        continue;
                    }

                    // Read as an int, unlike the three float filter values below, so a non-numeric
                    // value aborts the parse.
                    if(key.equals(PLAYKEY_FILTER_ENABLE))
                    {
                        playerSettings.setFilter_enable(jsonPlayer.getInt(key));
                        matchCount ++;
                        continue;
                    }

                    // Any integer is accepted, with no check against a set of known modes.
                    if(key.equals(PLAYKEY_FILTER_MODE))
                    {
                        playerSettings.setFilter_mode(jsonPlayer.getInt(key));
                        matchCount ++;
                        continue;
                    }

                    if(key.equals(PLAYKEY_FILTER_BRIGHTNESS))
                    {
                        // The filter values are read as strings and parsed separately. A value
                        // that is empty or not a number keeps the default, and the key still
                        // counts as matched.
                        String strBr = jsonPlayer.getString(key);
                        // Example: "1.3" sets 1.3f, while "abc" throws NumberFormatException,
                        // which is swallowed, and the default 0.05 stays.
                        if (!TextUtils.isEmpty(strBr)) {
                            float f = 0.0f;
                            try {
                                // Float.parseFloat also accepts forms such as "1e-1", "NaN" or
                                // "Infinity", and those are stored.
                                f = Float.parseFloat(strBr);
                                playerSettings.setFilter_brightness(f);
                            } catch (Exception e) {
                            }
                        }
                        matchCount ++;
                        continue;
                    }

                    if(key.equals(PLAYKEY_FILTER_CONTRAST))
                    {
                        // Same handling as brightness: a bad string keeps the default of 1.16.
                        String strContrast = jsonPlayer.getString(key);
                        if (!TextUtils.isEmpty(strContrast)) {
                            float f = 0.0f;
                            try {
                                f = Float.parseFloat(strContrast);
                                playerSettings.setFilter_contrast(f);
                            } catch (Exception e) {
                            }
                        }
                        matchCount ++;
                        continue;
                    }

                    if(key.equals(PLAYKEY_FILTER_SATURATION))
                    {

                        // Same handling again: a bad or empty string keeps the default of 1.2.
                        String strSaturation = jsonPlayer.getString(key);
                        if (!TextUtils.isEmpty(strSaturation)) {
                            float f = 0.0f;
                            try {
                                f = Float.parseFloat(strSaturation);
                                playerSettings.setFilter_saturation(f);
                            } catch (Exception e) {
                            }
                        }
                        matchCount ++;
                        continue;
                    }

                    // Read under the same plain name in every mode, replacing the default of
                    // 10000.
                    if (key.equals(PLAYKEY_AV_SYNC_STATISTICS_DURATION)) {
                        playerSettings.setAv_sync_statistics_duration(jsonPlayer.getInt(key));
                        matchCount++;
                        continue;
                    }

                    // Replaces the default of 300 with the server integer.
                    if (key.equals(PLAYKEY_AV_DIFF_WARNING_THRESHOLD)) {
                        playerSettings.setAv_diff_warning_threshold(jsonPlayer.getInt(key));
                        matchCount++;
                        continue;
                    }

                    // Any key not listed above, including a plain key shadowed by the mode prefix,
                    // ends here. count always equals matchCount plus notMatchCount.
                    PlayerLogger.i(TAG, "play json not match key =  " + key);
                    notMatchCount++;
                }

                // getVarCount is only used for this log line.
                PlayerLogger.i(TAG, "play json all obj count " + count +
                        " var count " + playerSettings.getVarCount() +
                        " match count " + matchCount +
                        " not match count " + notMatchCount +
                        " gp_play_state_upload and gp_play_state_upload_size not used and 4 p2p key");

                // Returned even when no key matched. With {"play":{}} in mode 2, the result keeps
                // bufferingMaxTime 10000 rather than the local fallback value of 300.
                return playerSettings;
            } else {
                PlayerLogger.w(TAG, "cloud ctrol parse fail. json not find player cloud ctrol root key == play");
                return null;
            }
        } catch (JSONException e) {
            // Logs only the exception message. The null return sends fromJsonStr to its local
            // branch.
            PlayerLogger.w(TAG,  "cloud ctrol parse fail. " + e.getMessage());
            return null;
        }
    }

    /**
     * Counts the fields by counting '=' in toString. The result follows the toString layout, so a
     * field left out of toString is not counted. All values are numbers, so none adds an extra
     * '='. It currently gives 37.
     */
    public int getVarCount() {
        // Holds the running total, so a failure partway through still returns the matches counted
        // so far.
        int varCount = 0;
        try {
            String strThis = this.toString();
            // Compiled again on each call. A literal "=" needs no escaping.
            Pattern pattern = Pattern.compile("=");
            Matcher matcher = pattern.matcher(strThis);
            // find moves through the text, so each '=' counts once. For the current toString that
            // gives one per field.
            while (matcher.find()) {
                varCount++;
            }
            return varCount;
        } catch (Throwable t) {
            return varCount;
        }
    }

    /**
     * Uses Build.CPU_ABI, the primary ABI only. Returns false when the value is null or reading it
     * throws, so on those devices the 265 flags are not forced off.
     */
    public static boolean isX86() {
        try {
            // Only the primary ABI is consulted, so a secondary x86 ABI does not count.
            String deviceType = Build.CPU_ABI;
            if(null == deviceType)
            {
                return false;
            }
            // After lowercasing, "X86_64" and "x86_64" both contain "x86" and return true.
            deviceType = deviceType.toLowerCase();
            return deviceType.contains(IS_X86);
        } catch (Throwable t) {
            return false;
        }
    }
    /**
     * This getter follows the isX86 helper but reads the plain field declared earlier.
     */
    public int getSwitch_buffering_first() {
        return switch_buffering_first;
    }

    public void setSwitch_buffering_first(int switch_buffering_first) {
        this.switch_buffering_first = switch_buffering_first;
    }
}
