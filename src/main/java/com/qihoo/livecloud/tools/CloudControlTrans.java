/*
 * Converts the "common" object of the cloud-control JSON into a set of public int settings, each
 * starting from a built-in default. fromJsonString returns the defaults for empty or unparsable
 * input, for a missing "common" object, or when "common.enable" is 0; otherwise it walks every key
 * and copies each recognised one into its field. toString and getVarCount serve logging.
 */
package com.qihoo.livecloud.tools;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudControlTrans {
    static final String TAG = "NewCloudControl";

    //dns cache start
    //是否启用dns cache功能
    public int dns_cache_enable = 1;
    //dns cache 时间
    public int dns_cache_seconds = 1000 * 60 * 5;

    public int time_adjust_threshold = 200; //时间校准的阈值

    public int no_stats_upload = 0; //是否不启用上传数据

    @Deprecated
    public int upload_dump = 0; //是否上传dump
    public int write_file_log = 0; //是否在本地记录日志文件
    public int upload_java_crash = 0; //java crash upload

    public int upload_c_crash = 0; //c crash upload


    public int enable_authenticate = 0; //是否启用证书验证
    public int authenticate_delay = 120; //证书验证的延迟

    /**
     * Only ever set from a non-zero "enable" key, because a 0 value ends parsing early.
     */
    public int enable = 1; //cloud control 总开关。

    public CloudControlTrans() {

    }

    /**
     * Never returns null. A JSONException, for example from a recognised key whose value is not a
     * number, stops the walk, and fields assigned before it keep their new values.
     */
    public static CloudControlTrans fromJsonString(String jsonStr) {
        CloudControlTrans cloudControl = new CloudControlTrans();

        if (TextUtils.isEmpty(jsonStr)) {
            return cloudControl;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONObject jsonCloudControl = json.optJSONObject("common");
            if (jsonCloudControl == null) {
                return cloudControl;
            }

            // Checked before the key walk so that with enable 0 no other key is applied and the
            // returned object holds only defaults.
            if (jsonCloudControl.has("enable")) {
                Integer enable = jsonCloudControl.getInt("enable");
                if (enable == 0) {
                    Logger.i(TAG, "CloudControlTrans enable = 0 return " + cloudControl.toString());
                    return cloudControl;
                }
            }

            //遍历所有的json字段，逐一匹配对应的变量
            Iterator<String> keys = jsonCloudControl.keys();

            String key = null;
            int count = 0;
            int matchCount = 0;
            int notMatchCount = 0;
            while (keys.hasNext()) {
                key = keys.next();
                count++;

                // JSON key names differ from field names here: "use_dns_cache" sets
                // dns_cache_enable and "dns_cache_timeout" sets dns_cache_seconds.
                if (key.equals("use_dns_cache")) {
                    cloudControl.dns_cache_enable = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("dns_cache_timeout")) {
                    // getInt also accepts numeric strings such as "60"; any other text throws and
                    // ends parsing.
                    cloudControl.dns_cache_seconds = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("time_adjust_threshold")) {
                    cloudControl.time_adjust_threshold = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("no_stats_upload")) {
                    cloudControl.no_stats_upload = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("upload_dump")) {
                    cloudControl.upload_dump = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("upload_java_crash")) {
                    cloudControl.upload_java_crash = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("upload_c_crash")) {
                    cloudControl.upload_c_crash = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("write_file_log")) {
                    cloudControl.write_file_log = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }


                if (key.equals("enable_authenticate")) {
                    cloudControl.enable_authenticate = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("authenticate_delay")) {
                    cloudControl.authenticate_delay = jsonCloudControl.getInt(key);
                    matchCount ++;
                    continue;
                }

                if (key.equals("enable")) {
                    cloudControl.enable = jsonCloudControl.getInt(key);
                    matchCount ++;

                    continue;
                }

                // Unknown keys are only counted and logged, never stored.
                Logger.v(TAG, "not match key =  " + key);
                notMatchCount ++;
            }

            Logger.v(TAG, "comm json all obj count " + count + " var count " + cloudControl.getVarCount() +  " match count " + matchCount + " not match count " + notMatchCount);
            Logger.v(TAG, cloudControl.toString());

            return cloudControl;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cloudControl;
    }

    @Override
    public String toString() {
        // Lists nine fields; enable_authenticate and authenticate_delay are left out.
        return "CloudControlTrans{" +
                "dns_cache_enable=" + dns_cache_enable +
                ", dns_cache_seconds=" + dns_cache_seconds +
                ", time_adjust_threshold=" + time_adjust_threshold +
                ", no_stats_upload=" + no_stats_upload +
                ", upload_dump=" + upload_dump +
                ", write_file_log=" + write_file_log +
                ", upload_java_crash=" + upload_java_crash +
                ", upload_c_crash=" + upload_c_crash +
                ", enable=" + enable +
                '}';
    }

    /**
     * Counts the '=' signs in toString, one per listed field, so it returns 9; it is used only in
     * the match-statistics log line.
     */
    public int getVarCount() {
        int count = 0;
        try {
            String strValue = toString();

            Pattern pattern = Pattern.compile("=");
            Matcher matcher = pattern.matcher(strValue);
            while (matcher.find()) {
                count ++;
            }
        } catch (Throwable e) {

        }
        return count;
    }
}
