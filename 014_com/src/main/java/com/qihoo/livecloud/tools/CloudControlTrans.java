/*
 * Turns the common object of a config JSON string into integer switches and limits, starting from
 * defaults and overwriting only the keys it recognises. Empty input, a missing common object,
 * enable set to 0 or a JSON error each end the parse early, and whatever was set before that point
 * stays.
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
    public int dns_cache_enable = 1;
    public int dns_cache_seconds = 300*1000;
    public int time_adjust_threshold = 200;
    public int no_stats_upload = 0;
    public int upload_dump = 0;
    public int write_file_log = 0;
    public int enable = 1;
    /**
     * Never returns null. Example: {"common":{"use_dns_cache":0,"foo":1}} gives dns_cache_enable 0
     * with every other field at its default, and logs one match and one mismatch.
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
            // With enable 0 the method returns before any key is read, so the object keeps all
            // defaults, including enable 1.
            if (jsonCloudControl.has("enable")) {
                int  enable = jsonCloudControl.getInt("enable");
                if (enable == 0) {
                    Logger.i(TAG, "CloudControlTrans enable = 0 return " + cloudControl.toString());
                    return cloudControl;
                }
            }
            Iterator it = jsonCloudControl.keys();
            int count = 0;
            int matchCount = 0;
            int notMatchCount = 0;
            // A value that getInt cannot convert throws JSONException, which ends the loop; fields
            // already assigned keep their values.
            while (it.hasNext()) {
                String key =  (String)it.next();
                count++;
                if (key.equals("use_dns_cache")) {
                    cloudControl.dns_cache_enable = jsonCloudControl.getInt(key);
                    matchCount++;
                }  else if (key.equals("dns_cache_timeout")) {
                    cloudControl.dns_cache_seconds  = jsonCloudControl.getInt(key);
                    matchCount++;
                }  else if (key.equals("time_adjust_threshold")) {
                    cloudControl.time_adjust_threshold = jsonCloudControl.getInt(key);
                    matchCount++;
                }  else if (key.equals("no_stats_upload")) {
                    cloudControl.no_stats_upload = jsonCloudControl.getInt(key);
                    matchCount++;
                }  else if (key.equals("upload_dump")) {
                    cloudControl.upload_dump = jsonCloudControl.getInt(key);
                    matchCount++;
                }  else if (key.equals("write_file_log")) {
                    cloudControl.write_file_log = jsonCloudControl.getInt(key);
                    matchCount++;
                }  else if (key.equals("enable")) {
                    cloudControl.enable = jsonCloudControl.getInt(key);
                    matchCount++;
                } else {
                    Logger.v(TAG, "not match key =  " + key);
                    notMatchCount++;
                }
            }
            Logger.v(TAG, "comm json all obj count " + count + " var count " + cloudControl.getVarCount() +
                    " match count " + matchCount + " not match count " + notMatchCount);
            Logger.v(TAG, cloudControl.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cloudControl;
    }

    @Override
    public String toString() {
        return "CloudControlTrans{" +
                "dns_cache_enable=" + dns_cache_enable +
                ", dns_cache_seconds=" + dns_cache_seconds +
                ", time_adjust_threshold=" + time_adjust_threshold +
                ", no_stats_upload=" + no_stats_upload +
                ", upload_dump=" + upload_dump +
                ", write_file_log=" + write_file_log +
                ", enable=" + enable +
                '}';
    }
    /**
     * Counts the equals signs in toString as a field count for the log. With the seven fields
     * listed there the result is 7, because integer values contain no equals sign.
     */
    public int getVarCount() {
        int count = 0;
        try {
            String strValue = toString();
            String regEx = "=";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(strValue);
            while (m.find()) {
                count++;
            }
        } catch (Throwable e) {

        }
        return count;
    }
}
