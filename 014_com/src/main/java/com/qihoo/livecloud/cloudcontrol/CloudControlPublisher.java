/*
 * Builds a set of stream publishing settings from a JSON string, starting from built-in defaults
 * and overriding only the keys found under the "push" object. fromJsonString makes a fresh
 * instance, returns it as is when the input is empty, "push" is missing or "push" sets enable to
 * 0, and otherwise maps each recognised key onto one field, scaling some bitrate values on the
 * way. toString lists every field as name=value, and getVarCount counts those pairs so the parse
 * log can compare recognised keys with the number of fields.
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
    /**
     * Shared log tag; it is static, so it does not appear in toString or in getVarCount.
     */
    static final String TAG = "NewCloudControl";

    /**
     * The defaults below are what a caller gets for any key the JSON leaves out.
     */
    public int fps = 15;
    /**
     * Stored already multiplied by 1024, so this default matches a JSON "vb" of 1000.
     */
    public int vb = 1024000;
    /**
     * Stored already divided by 8, so 50 matches a JSON "vb_min" of 400 and vb_max's 125 matches
     * 1000.
     */
    public int vb_min = 50;
    public int vb_max = 125;
    public int vb_min_h265 = 37;
    public int vb_max_h265 = 150;
    public int vb_min_soft = 37;
    public int vb_max_soft = 150;
    public int vb_higher = 5;
    public int vb_lower = 12;
    public int ab = 40960;
    public int w = 0;
    public int h = 0;
    /**
     * Java runs field initializers in textual order, so fps is already 15 here and this yields 30;
     * moving this field above fps would make it 0.
     */
    public int idr_interval = 2 * fps;
    public int heaac = 0;
    public int auto_adjust = 0;
    public int auto_adjust_soft = 0;
    public int auto_adjust_265 = 0;
    public int auto_adjust_interval = 30;
    public int auto_adjust_interval_lower = 3;
    public int auto_adjust_interval_lower_soft = 3;
    public int auto_adjust_tolerate_max_queue_len = 0;
    public int stream_status_interval = 10;
    public int enable = 1;
    public double ip_scheduling_timeout = 1.5;
    public int drop_frame_counts = 500;
    public int drop_frame_seconds = 0;
    public int trans_healthy_enable = 0;
    public int trans_not_healthy_max = 0;
    public double trans_healthy_per = 0;
    public int use_drop_audio=0;

    /**
     * Every field gets its value from its initializer, and fromJsonString relies on that as its
     * starting point.
     */
    public CloudControlPublisher() {
    }

    public static CloudControlPublisher fromJsonString(String jsonStr) {

        CloudControlPublisher cloudControl = new CloudControlPublisher();

        // Null or "" skips parsing and yields the defaults unchanged.
        if(TextUtils.isEmpty(jsonStr)) return cloudControl;
        try {

            JSONObject json = new JSONObject(jsonStr);
            // getJSONObject throws JSONException when "push" is absent or is not an object, so
            // that case ends in the catch below and still returns the untouched defaults.
            JSONObject jsonCloudControl = json.getJSONObject("push");
            if (jsonCloudControl == null)
                return cloudControl;
            // Checked before the loop so that a block with enable 0 applies none of its other
            // keys, whatever their order; the returned object then keeps the default enable of 1.
            if (jsonCloudControl.has("enable")) {
                int enable = jsonCloudControl.getInt("enable");
                if (enable == 0) {
                    Logger.v(TAG, "CloudControlTrans enable = 0 return " + cloudControl.toString());
                    return cloudControl;
                }
            }
            // These counters feed only the summary log; obj_count always equals match_count plus
            // not_match_count.
            int obj_count = 0;
            int match_count = 0;
            int not_match_count = 0;
            // keys() gives no fixed order, which is harmless because each branch writes only its
            // own field and idr_interval reads fps from the JSON itself.
            for (Iterator<String> keys = jsonCloudControl.keys(); keys.hasNext(); ) {
                String key = keys.next();
                obj_count++;
                if (key.equals("fps")) {
                    cloudControl.fps = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("vb")) {
                    // For example, 800 becomes 819200.
                    cloudControl.vb = jsonCloudControl.getInt(key) * 1024;
                    match_count++;
                } else if (key.equals("vb_min")) {
                    // Integer division truncates, so 1000 gives 125 and 401 gives 50; the same
                    // rule applies to the other vb_* limits.
                    cloudControl.vb_min = (int) (jsonCloudControl.getInt(key) / 8);
                    match_count++;
                } else if (key.equals("vb_max")) {
                    cloudControl.vb_max = (int) (jsonCloudControl.getInt(key) / 8);
                    match_count++;
                } else if (key.equals("vb_min_h265")) {
                    cloudControl.vb_min_h265 = (int) (jsonCloudControl.getInt(key) / 8);
                    match_count++;
                } else if (key.equals("vb_max_h265")) {
                    cloudControl.vb_max_h265 = (int) (jsonCloudControl.getInt(key) / 8);
                    match_count++;


                } else if (key.equals("vb_min_soft")) {
                    cloudControl.vb_min_soft = (int) (jsonCloudControl.getInt(key) / 8);
                    match_count++;
                } else if (key.equals("vb_max_soft")) {
                    cloudControl.vb_max_soft = (int) (jsonCloudControl.getInt(key) / 8);
                    match_count++;

                } else if (key.equals("vb_higher")) {
                    // vb_higher and vb_lower use the same division by 8, so 40 gives the default 5
                    // and 96 gives 12.
                    cloudControl.vb_higher = (int) (jsonCloudControl.getInt(key) / 8);
                    match_count++;
                } else if (key.equals("vb_lower")) {
                    cloudControl.vb_lower = (int) (jsonCloudControl.getInt(key) / 8);
                    match_count++;
                } else if (key.equals("ab")) {
                    // For example, 40 becomes the default 40960.
                    cloudControl.ab = jsonCloudControl.getInt(key) * 1024;
                    match_count++;
                } else if (key.equals("width")) {
                    cloudControl.w = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("height")) {
                    cloudControl.h = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("idr_interval")) {
                    // The interval arrives in seconds and is turned into frames using the "fps"
                    // value from the same JSON, or the current fps when that key is absent. For
                    // example, 2 with fps 30 gives 60 whatever the key order.
                    cloudControl.idr_interval = jsonCloudControl.getInt(key) * jsonCloudControl.optInt("fps", cloudControl.fps);
                    match_count++;
                } else if (key.equals("use_heaac")) {
                    // Several JSON keys differ from their field names: use_heaac sets heaac,
                    // use_autoadjust_hw sets auto_adjust, and the use_autoadjust_soft and
                    // use_autoadjust_265 keys fill auto_adjust_soft and auto_adjust_265.
                    cloudControl.heaac = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("use_autoadjust_hw")) {
                    cloudControl.auto_adjust = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("use_autoadjust_soft")) {
                    cloudControl.auto_adjust_soft = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("use_autoadjust_265")) {
                    cloudControl.auto_adjust_265 = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("auto_adjust_interval")) {
                    cloudControl.auto_adjust_interval = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("auto_adjust_interval_lower")) {
                    cloudControl.auto_adjust_interval_lower = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("auto_adjust_interval_lower_soft")) {
                    cloudControl.auto_adjust_interval_lower_soft = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("auto_adjust_tolerate_max_queue_len")) {
                    cloudControl.auto_adjust_tolerate_max_queue_len = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("stream_status_interval")) {
                    cloudControl.stream_status_interval = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("ip_scheduling_timeout")) {
                    // getDouble keeps the fraction, so a value such as 1.5 survives.
                    cloudControl.ip_scheduling_timeout = jsonCloudControl.getDouble(key);
                    match_count++;
                } else if (key.equals("drop_frame_counts")) {
                    cloudControl.drop_frame_counts = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("drop_frame_seconds")) {
                    cloudControl.drop_frame_seconds = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("trans_healthy_enable")) {
                    cloudControl.trans_healthy_enable = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("trans_not_healthy_max")) {
                    cloudControl.trans_not_healthy_max = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("trans_healthy_per")) {
                    cloudControl.trans_healthy_per = jsonCloudControl.getDouble(key);
                    match_count++;
                } else if (key.equals("use_drop_audio")) {
                    cloudControl.use_drop_audio = jsonCloudControl.getInt(key);
                    match_count++;
                } else if (key.equals("enable")) {
                    // Only a nonzero value gets here, because a 0 already returned early.
                    cloudControl.enable = jsonCloudControl.getInt(key);
                    match_count++;
                } else {
                    // Unknown keys are logged and counted but never stop the parse.
                    Logger.v(TAG, "push json not match key =  " + key);
                    not_match_count++;
                }
            }
            // Runs after the loop so the soft interval can inherit auto_adjust_interval_lower,
            // whether that came from the JSON or from its default of 3.
            if (!jsonCloudControl.has("auto_adjust_interval_lower_soft")) {
                cloudControl.auto_adjust_interval_lower_soft = cloudControl.auto_adjust_interval_lower;
            }

            // With every field listed in toString, the var count should equal the number of keys
            // the loop recognises.
            Logger.v(TAG, "push json all obj " + obj_count + " var count " + cloudControl.getVarCount() + " match count " + match_count + " not match count " + not_match_count);
            Logger.v(TAG, cloudControl.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cloudControl;
    }

    @Override
    public String toString() {
        // Each field appears exactly once as name=value; getVarCount depends on this, so a new
        // field must also be added here.
        return "CloudControlPublisher{" +
            "fps=" + fps +
            ", vb=" + vb +
            ", vb_min=" + vb_min +
            ", vb_max=" + vb_max +
            ", vb_min_h265=" + vb_min_h265 +
            ", vb_max_h265=" + vb_max_h265 +
            ", vb_min_soft=" + vb_min_soft +
            ", vb_max_soft=" + vb_max_soft +
            ", vb_higher=" + vb_higher +
            ", vb_lower=" + vb_lower +
            ", ab=" + ab +
            ", w=" + w +
            ", h=" + h +
            ", idr_interval=" + idr_interval +
            ", heaac=" + heaac +
            ", auto_adjust=" + auto_adjust +
            ", auto_adjust_soft=" + auto_adjust_soft +
            ", auto_adjust_265=" + auto_adjust_265 +
            ", auto_adjust_interval=" + auto_adjust_interval +
            ", auto_adjust_interval_lower=" + auto_adjust_interval_lower +
            ", auto_adjust_interval_lower_soft=" + auto_adjust_interval_lower_soft +
            ", auto_adjust_tolerate_max_queue_len=" + auto_adjust_tolerate_max_queue_len +
            ", stream_status_interval=" + stream_status_interval +
            ", enable=" + enable +
            ", ip_scheduling_timeout=" + ip_scheduling_timeout +
            ", drop_frame_counts=" + drop_frame_counts +
            ", drop_frame_seconds=" + drop_frame_seconds +
            ", trans_healthy_enable=" + trans_healthy_enable +
            ", trans_not_healthy_max=" + trans_not_healthy_max +
            ", trans_healthy_per=" + trans_healthy_per +
            ", use_drop_audio=" + use_drop_audio +

            '}';
    }


    /**
     * Counts the '=' signs in toString, which is one per listed field, 31 now, because numeric
     * values never contain '='; it returns whatever was counted so far if anything throws.
     */
    public int getVarCount() {
        int count = 0;

        try {
            String strValue = this.toString();
            // "=" has no special meaning in a regex, so this matches the literal character.
            Pattern pattern = Pattern.compile("=");
            Matcher matcher = pattern.matcher(strValue);
            while (matcher.find()) {
                count++;
            }
        } catch (Throwable e) {
        }
        return count;
    }

}
