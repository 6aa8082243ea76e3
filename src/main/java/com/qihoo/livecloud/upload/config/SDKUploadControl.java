/*
 * Holds the upload tuning values (switch, retries, thread count, size threshold, target domains,
 * https, speed settings) with built-in defaults, and builds them from a cloud-control JSON string.
 * fromJsonString reads the "upload" object and overwrites each default whose key it recognises,
 * logging and counting any other key. When the JSON gives no usable domain, the static
 * defaultDomain replaces the built-in one if it is set. Getters turn the raw numbers into what
 * callers use, such as attempts from retries and booleans from the 0/1 switches.
 */
package com.qihoo.livecloud.upload.config;

import android.text.TextUtils;

import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *Json 参数的封装类
 */
public class SDKUploadControl {
    static final String TAG = "NewCloudControl";

    /**
     * Static, so one value is shared by every instance; it is read only at the end of
     * fromJsonString, and an empty value keeps the built-in candidateNames.
     */
    public static String defaultDomain = ""; //json 中没有 domain 时使用的默认配置

    public int enable = 1; //文件上传总开关
    public int maxTime = 20; //上传的总的时间
    public int maxRetry = 3; //重试的次数，0相当于1 一次都不重试
    public int queueNum = 3; //分片上传的线程数

    public int fileSizeThreshhold = 1024; //文件大小阈值

    public String candidateNames = "upload.example"; //目的上传的地址

    public int useHttps = 0; //是否使用 https 文件上传

    public int enableSpeedTest = 0; //开关，测速是否开启
    public int speedEnable = 1; // 开关，是否做限制上传速度

    public int speedMax = 0; // 0 不开启限制上传速度

    public int getMaxTime() {
        return maxTime;
    }

    public int getMaxRetry() {
        // Turns the retry count into a number of attempts: the default 3 gives 4, and 0 gives 1,
        // matching the field's comment.
        return maxRetry + 1;
    }

    public int getQueueNum() {
        return queueNum;
    }

    public int getFileSizeThreshhold() {
        return fileSizeThreshhold;
    }

    public void setCandidateNames(String str) {
        candidateNames = str;
    }

    /**
     * Splits on commas with no trimming, so "a.com, b.com" yields "a.com" and " b.com"; an empty
     * or null list gives null, so callers must check before indexing.
     */
    public String[] getCandidateNames() {
        if (TextUtils.isEmpty(candidateNames)) {
            return null;
        }

        String[] strs = candidateNames.split(",");
        return strs;
    }

    public boolean getEnableSpeedTest() {
        // Any positive value counts as on; zero and negative values count as off, and
        // getSpeedEnable below follows the same rule.
        return enableSpeedTest > 0;
    }

    public boolean getSpeedEnable() {
        return speedEnable > 0;
    }

    public int getSpeedMax() {
        return speedMax;
    }

    public int getUseHttps() {
        return useHttps;
    }

    /**
     * Never returns null: empty input, a JSON parse error or a missing "upload" object all leave
     * the defaults (plus the defaultDomain fallback). A missing "upload" key makes getJSONObject
     * throw JSONException, which the catch below absorbs.
     */
    public static SDKUploadControl fromJsonString(String jsonStr) {
        SDKUploadControl item = new SDKUploadControl();

        boolean hasSetDomain = false;

        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                JSONObject jsonUploader = json.getJSONObject("upload");
                if (jsonUploader != null) {
                    boolean enable = true;

                    if (jsonUploader.has("enable")) {
                        // getInt throws JSONException if the value is not a number; nothing has
                        // been set yet at this point, so the item keeps all defaults.
                        int enableInt = jsonUploader.getInt("enable");
                        if (enableInt == 0) {
                            enable = false;
                        }
                    }

                    // With the switch off, the item takes enable = 0 here because the key loop
                    // never runs to copy the 0 in.
                    if (!enable) {
                        item.enable = 0;
                        UploadLogger.v(TAG, "SDKUploadControl enable = 0 return " + item.toString());
                    } else {
                        Iterator<String> iterator = jsonUploader.keys();

                        int count = 0;
                        int countMatch = 0;
                        int countNotMatch = 0;

                        // Keys are applied one by one, so if getInt fails on a later key the catch
                        // leaves earlier keys applied and the rest at their defaults, with
                        // hasSetDomain kept as it stood.
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            count += 1;

                            if (key.equals("domain")) {
                                String strData = jsonUploader.getString(key);
                                // A blank domain or the text "null" counts as no domain, which
                                // lets the defaultDomain fallback below take over.
                                if (TextUtils.isEmpty(strData) || strData.equalsIgnoreCase("null")) {
                                    hasSetDomain = false;
                                } else {
                                    item.candidateNames = strData;
                                    hasSetDomain = true;
                                }

                                countMatch += 1;
                            } else if (key.equals("upload_size_threshhold")) {
                                item.fileSizeThreshhold = jsonUploader.getInt(key);
                                countMatch += 1;
                            } else if (key.equals("threads")) {
                                item.queueNum = jsonUploader.getInt(key);
                                countMatch += 1;
                            } else if (key.equals("upload_max_retry")) {
                                item.maxRetry = jsonUploader.getInt(key);
                                countMatch += 1;
                            } else if (key.equals("upload_max_time")) {
                                item.maxTime = jsonUploader.getInt(key);
                                countMatch += 1;
                            } else if (key.equals("use_https")) {
                                item.useHttps = jsonUploader.getInt(key);
                                countMatch += 1;
                            } else if (key.equals("enable")) {
                                item.enable = jsonUploader.getInt(key);
                                countMatch += 1;
                            } else if (key.equals("enable_speed_test")) {
                                item.enableSpeedTest = jsonUploader.getInt(key);
                                countMatch += 1;
                            } else if (key.equals("speed_max")) {
                                item.speedMax = jsonUploader.getInt(key); // bit/s
                                // The server value is in bits per second and is stored in bytes
                                // per second with integer division, e.g. 8000 becomes 1000 and 12
                                // becomes 1.
                                item.speedMax = item.speedMax/8;  //Byte/s
                                countMatch += 1;
                            } else if (key.equals("speed_enable")) {
                                item.speedEnable = jsonUploader.getInt(key);
                                countMatch += 1;
                            } else {
                                UploadLogger.v(TAG, "upload json not match key =  " + key);
                                countNotMatch += 1;
                            }
                        }

                        // Compares how many keys arrived with how many were matched and how many
                        // fields toString lists, for logging only.
                        UploadLogger.v(TAG, "upload json all obj count  " + count + " var count " + item.getVarCount() + " match count " + countMatch + " not match count " + countNotMatch);
                        UploadLogger.v(TAG, item.toString());
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Runs after every path, including parse errors, so defaultDomain applies whenever the
        // JSON did not supply a usable domain.
        if (!hasSetDomain) {
            if (!TextUtils.isEmpty(defaultDomain)) {
                item.setCandidateNames(defaultDomain);
            }
        }
        return item;
    }



    @Override
    public String toString() {
        // getVarCount counts the '=' signs in this text, so adding or removing a field here
        // changes the count it logs.
        return "SDKUploadControl{" +
                "enable=" + enable +
                ", maxTime=" + maxTime +
                ", maxRetry=" + maxRetry +
                ", queueNum=" + queueNum +
                ", fileSizeThreshhold=" + fileSizeThreshhold +
                ", candidateNames='" + candidateNames + '\'' +
                ", useHttps=" + useHttps +
                ", enableSpeedTest=" + enableSpeedTest +
                ", speedMax=" + speedMax +
                '}';
    }

    /**
     * Counts '=' characters in toString: nine for the fields listed, more if candidateNames itself
     * contains '='. Any failure leaves the count reached so far.
     */
    public int getVarCount() {
        int count = 0;
        try {
            String str = toString();
            Pattern p= Pattern.compile("=");
            Matcher m=p.matcher(str);

            while (m.find()){
                count += 1;
            }
        } catch (Throwable t) {

        }

        return count;
    }

}
