/*
 * Holds the publishing parameters pushed by the scheduling server, from frame rate, bitrates and
 * resolution to adaptive-bitrate switches, drop thresholds and health checks. fromJsonString
 * builds one from the "push" object of the scheduling JSON, starting from the field defaults and
 * overwriting only the keys present. Several keys are unit-converted on the way in, so JSON values
 * and stored fields differ. toString lists every field, and getVarCount counts fields by parsing
 * that string, so the two must be kept in step.
 */
package com.qihoo.livecloud.cloudcontrol;

import android.text.TextUtils;

import com.qihoo.livecloud.tools.Logger;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudControlPublisher {

    static final String TAG = "NewCloudControl";

    /**
     * Every field below is public and mutable, and its initializer is the value used whenever the
     * JSON lacks the matching key or parsing fails early.
     */
    public int fps = 15;
    /**
     * Bps
     */
    public int vb = 1024 * 1000;
    /**
     * kBps  * 8
     */
    public int vb_min = 50;

    /**
     * kBps * 8
     */
    public int vb_max = 125;

    // h265 软编码 初次连接带宽
    public int vb_min_h265 = 150 / 4;

    // h265 软编码 最高带宽
    public int vb_max_h265 = 150 / 1;

    // 软编码 初次连接带宽
    public int vb_min_soft = 150 / 4;

    // 软编码 最高带宽
    public int vb_max_soft = 150 / 1;

    /**
     * kBps * 8
     */
    public int vb_higher = 5;

    /**
     * kB * 8
     */
    public int vb_lower = 12;

    /**
     * Bps
     */
    public int ab = 40 * 1024;
    /**
     * Zero width and height are the values kept when the JSON gives no "width" or "height".
     */
    public int w = 0;
    public int h = 0;
    /**
     * Computed once from the default fps, giving 30. A later change to fps does not update it
     * unless an "idr_interval" key is parsed.
     */
    public int idr_interval = fps * 2;
    public int heaac = 0;
    public int auto_adjust = 0; // 是否启用码率自适应调整策略

    public int auto_adjust_soft = 0; // 软编版本 是否启用码率自适应调整策略 默认关闭

    public int auto_adjust_265 = 0; // h265版本 是否启用码率自适应调整策略 默认关闭

    public int auto_adjust_interval = 30; // 自适应调整策略，命令间隔数量设置
    public int auto_adjust_interval_lower = 3; // 自适应调整策略，降低码率间隔数量设置
    public int auto_adjust_interval_lower_soft = 3; // 软编自适应调整策略，降低码率间隔数量设置
    public int auto_adjust_tolerate_max_queue_len = 0; // 码率增长策略，允许的最大队列积压值,高于这个值就不再升码率

    public int stream_status_interval = 10; // 多少秒输出一次码率等流信息

    public int enable = 1; // 是否开启 新的云控

    public double ip_scheduling_timeout = 1.5d; // 调度超时时间

    public int drop_frame_counts = 500;
    public int drop_frame_seconds = 0;

    public int trans_healthy_enable = 0; // 发送ts包不健康的时候是否要设置健康的群组,默认关闭
    public int trans_not_healthy_max = 0; // 判断发送ts包不健康的值，默认不生效
    public double trans_healthy_per = 0.0; // 判断发送ts包不健康的值，默认不生效

    public int use_drop_audio = 0; // 是否丢弃音频包

    /**
     * Never returns null. Null or empty input, a missing "push" object (getJSONObject throws
     * JSONException) and any parse error all yield an object, with defaults for whatever was not
     * yet set.
     */
    public static CloudControlPublisher fromJsonString(String jsonStr) {
        CloudControlPublisher cloudControl = new CloudControlPublisher();
        if (TextUtils.isEmpty(jsonStr))
            return cloudControl;

        try {
            Logger.v(TAG, "CloudControlPublisher fromJsonString() jsonStr: " + jsonStr);
            JSONObject json = new JSONObject(jsonStr);

            // 调度发送的Json，从push下提取云控参数
            JSONObject jsonCloudControl = json.getJSONObject("push");

            if (jsonCloudControl != null) {
                // When "push" has enable 0, the defaults come back as they are, and no other key
                // is read.
                if (jsonCloudControl.has("enable") && jsonCloudControl.getInt("enable") == 0) {
                    Logger.v(TAG, "CloudControlTrans enable = 0 return " + cloudControl.toString());
                    return cloudControl;
                }

                // Keys are matched by exact name. count tallies all keys, matchCount those copied
                // into a field, notMatchCount the rest; the three are only used in the log line
                // below.
                Iterator iter = jsonCloudControl.keys();
                int count = 0;
                int matchCount = 0;
                int notMatchCount = 0;
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    count++;
                    if (key.equals("fps")) { // 帧率
                        cloudControl.fps = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("vb")) {// 视频码率 VideoBitrate
                        // The JSON value is multiplied by 1024, so "vb": 800 is stored as 819200.
                        cloudControl.vb = jsonCloudControl.getInt(key) * 1024;
                        matchCount++;
                    } else if (key.equals("vb_min")) {// 最小视频码率 VideoBitrate
                        // min
                        cloudControl.vb_min = jsonCloudControl.getInt(key) / 8;
                        matchCount++;
                    } else if (key.equals("vb_max")) {// 最大视频码率 VideoBitrate
                        // max
                        cloudControl.vb_max = jsonCloudControl.getInt(key) / 8;
                        matchCount++;
                    }

                    // h265 strat
                    else if (key.equals("vb_min_h265")) {// h265最小视频码率 VideoBitrate min
                        // Like vb_min and vb_max, the min and max values for h265 and soft
                        // encoding are divided by 8 with integer truncation, so 400 becomes 50 and
                        // 7 becomes 0.
                        cloudControl.vb_min_h265 = jsonCloudControl.getInt(key) / 8;
                        matchCount++;
                    } else if (key.equals("vb_max_h265")) {// h265最大视频码率 VideoBitrate max
                        cloudControl.vb_max_h265 = jsonCloudControl.getInt(key) / 8;
                        matchCount++;
                    }
                    // h265 end

                    // soft encoding h264 start
                    else if (key.equals("vb_min_soft")) {// 最小视频码率 VideoBitrate min
                        cloudControl.vb_min_soft = jsonCloudControl.getInt(key) / 8;
                        matchCount++;
                    } else if (key.equals("vb_max_soft")) {// 最大视频码率 VideoBitrate max
                        cloudControl.vb_max_soft = jsonCloudControl.getInt(key) / 8;
                        matchCount++;
                    }
                    // soft encoding h264 end

                    else if (key.equals("vb_higher")) {// 视频码率 KB
                        // vb_higher and vb_lower are also divided by 8: "vb_higher": 40 is stored
                        // as 5, the default.
                        cloudControl.vb_higher = jsonCloudControl.getInt(key) / 8;
                        matchCount++;
                    } else if (key.equals("vb_lower")) {// 视频码率 KB
                        cloudControl.vb_lower = jsonCloudControl.getInt(key) / 8;
                        matchCount++;
                    } else if (key.equals("ab")) { // 音频码率
                        // Scaled like vb: "ab": 40 gives 40960, the default.
                        cloudControl.ab = jsonCloudControl.getInt(key) * 1024;
                        matchCount++;
                    } else if (key.equals("width")) {// 宽
                        cloudControl.w = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("height")) {// 高
                        cloudControl.h = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("idr_interval")) {// IDR间隔
                        // The server gives seconds, stored here as a frame count using the "fps"
                        // value from the same JSON, or the current fps when that key is absent,
                        // whatever the key order. For example, 2 s at 15 fps gives 30.
                        cloudControl.idr_interval = jsonCloudControl.getInt(key) * jsonCloudControl.optInt("fps", cloudControl.fps);
                        matchCount++;
                    } else if (key.equals("use_heaac")) {// 是否使用heaac
                        cloudControl.heaac = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("use_autoadjust_hw")) {// 是否开启自动码率调整策略
                        cloudControl.auto_adjust = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("use_autoadjust_soft")) {// 是否开启自动码率调整策略
                        cloudControl.auto_adjust_soft = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("use_autoadjust_265")) {// 是否开启自动码率调整策略
                        cloudControl.auto_adjust_265 = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("auto_adjust_interval")) {
                        cloudControl.auto_adjust_interval = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("auto_adjust_interval_lower")) {
                        cloudControl.auto_adjust_interval_lower = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("auto_adjust_interval_lower_soft")) {
                        cloudControl.auto_adjust_interval_lower_soft = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("auto_adjust_tolerate_max_queue_len")) {
                        cloudControl.auto_adjust_tolerate_max_queue_len = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("stream_status_interval")) { // 多少秒输出汇报一次带宽
                        cloudControl.stream_status_interval = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("ip_scheduling_timeout")) { // 调度超时时间
                        // ip_scheduling_timeout and trans_healthy_per are read as doubles; every
                        // other key goes through getInt, which throws JSONException for a value
                        // that is not a number.
                        cloudControl.ip_scheduling_timeout = jsonCloudControl.getDouble(key);
                        matchCount++;
                    } else if (key.equals("drop_frame_counts")) { // 丢帧阈值
                        cloudControl.drop_frame_counts = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("drop_frame_seconds")) { // 丢帧间隔秒
                        cloudControl.drop_frame_seconds = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("trans_healthy_enable")) {
                        cloudControl.trans_healthy_enable = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("trans_not_healthy_max")) {
                        cloudControl.trans_not_healthy_max = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("trans_healthy_per")) {
                        cloudControl.trans_healthy_per = jsonCloudControl.getDouble(key);
                        matchCount++;
                    } else if (key.equals("use_drop_audio")) { // 是否丢弃音频包
                        cloudControl.use_drop_audio = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else if (key.equals("enable")) {// 新的云控是否开启
                        // This branch is reached only with a non-zero enable, since enable 0
                        // returned before the loop.
                        cloudControl.enable = jsonCloudControl.getInt(key);
                        matchCount++;
                    } else {
                        // Unknown keys are logged and skipped without affecting parsing.
                        Logger.v(TAG, "push json not match key =  " + key);
                        notMatchCount++;
                    }
                }

                // Example: with "auto_adjust_interval_lower": 5 and no soft key, the soft value
                // also becomes 5. If neither key is present it becomes 3.
                if (!jsonCloudControl.has("auto_adjust_interval_lower_soft")) { // 缺省时沿用 auto_adjust_interval_lower
                    cloudControl.auto_adjust_interval_lower_soft = cloudControl.auto_adjust_interval_lower;
                }

                // getVarCount here reports how many fields exist, for comparison with how many
                // keys matched.
                Logger.v(TAG, "push json all obj " + count + " var count " + cloudControl.getVarCount() + " match count " + matchCount
                        + " not match count " + notMatchCount);

                Logger.v(TAG, cloudControl.toString());
                return cloudControl;
            } else {
                return cloudControl;
            }
        } catch (JSONException e) {
            // The same object is returned, so fields set before the failing key keep their new
            // values while later keys are never read. Which ones get set depends on the order the
            // keys are iterated in.
            e.printStackTrace();
            return cloudControl;
        }
    }

    @Override
    public String toString() {
        // Every field appears once as "name=value", and getVarCount relies on exactly that. A new
        // field missing from this string is not counted.
        return "CloudControlPublisher{" + "fps=" + fps + ", vb=" + vb + ", vb_min=" + vb_min + ", vb_max=" + vb_max
                + ", vb_min_h265=" + vb_min_h265 + ", vb_max_h265=" + vb_max_h265
                + ", vb_min_soft=" + vb_min_soft + ", vb_max_soft=" + vb_max_soft
                + ", vb_higher=" + vb_higher + ", vb_lower=" + vb_lower + ", ab=" + ab
                + ", w=" + w + ", h=" + h + ", idr_interval=" + idr_interval + ", heaac=" + heaac
                + ", auto_adjust=" + auto_adjust
                + ", auto_adjust_soft=" + auto_adjust_soft
                + ", auto_adjust_265=" + auto_adjust_265
                + ", auto_adjust_interval=" + auto_adjust_interval
                + ", auto_adjust_interval_lower=" + auto_adjust_interval_lower
                + ", auto_adjust_interval_lower_soft=" + auto_adjust_interval_lower_soft
                + ", auto_adjust_tolerate_max_queue_len=" + auto_adjust_tolerate_max_queue_len
                + ", stream_status_interval=" + stream_status_interval
                + ", enable=" + enable
                + ", ip_scheduling_timeout=" + ip_scheduling_timeout
                + ", drop_frame_counts=" + drop_frame_counts
                + ", drop_frame_seconds=" + drop_frame_seconds
                + ", trans_healthy_enable=" + trans_healthy_enable
                + ", trans_not_healthy_max=" + trans_not_healthy_max
                + ", trans_healthy_per=" + trans_healthy_per
                + ", use_drop_audio=" + use_drop_audio
                + '}';
    }

    /**
     * Counts the '=' characters in toString, one per listed field, which gives 31 for the current
     * fields. The numeric values printed never contain '='.
     */
    public int getVarCount() {
        int count = 0;
        try {
            String strValue = toString();
            Pattern pattern = Pattern.compile("=");
            Matcher matcher = pattern.matcher(strValue);
            while (matcher.find()) {
                count++;
            }
        } catch (Throwable throwable) {
        }
        // Any Throwable during matching is swallowed, and the count reached so far, possibly 0, is
        // returned.
        return count;
    }

}
