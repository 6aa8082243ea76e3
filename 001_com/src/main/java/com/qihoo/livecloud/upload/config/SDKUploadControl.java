/*
 * Builds upload settings from a JSON config string, keeping built-in defaults for anything absent.
 * fromJsonString reads the "upload" object, returns a switched-off control when enable is 0, and
 * otherwise copies each known key into a fresh instance and logs unknown ones. The static
 * defaultDomain, shared by every instance, replaces the candidate hosts when the config gives no
 * usable domain. Getters expose the values, turning the retry count into total attempts and
 * splitting hosts on commas.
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
 * 上传参数控制
 *
 */
public class SDKUploadControl {
    static final String TAG = "NewCloudControl";
    //  默认域名配置
    @SuppressWarnings("unused")
    public static String defaultDomain = "";

    // key : 如果存在， 表示需要影子子SDK服务，否则不需要，1表示可以使用，0表示禁止使用，默认为可以。
    public int enable = 1;
    // key : 块或者文件上传最大超时时间（秒， 默认20）
    public int maxTime = 20;
    // key : 块上传或者文件上传最大重试次数， 默认3，意味着只会重试3次。
    public int maxRetry = 3;
    // key : 标准上传文件时候，启动的最大线程个数
    public int queueNum = 3;
    // key : 判断标准上传还是分块上传的阈值，默认1024
    public int fileSizeThreshhold = 1024;
    //  key : 需要上传的候选域名 逗号分割
    public String candidateNames = "upload-node.cloudstore.example";
    // key : 是否启动https 如果没有则 0 ，0 表示http， 1表示https
    public int useHttps = 0;

    // key: 是否启用网速测试。
    public int enableSpeedTest = 0;
    // key: 限制的最大网速，取配置值除以8
    public int speedMax = 0;

    public int getMaxTime() {
        return maxTime;
    }

    /**
     * With the default maxRetry of 3, callers get 4 attempts.
     */
    public int getMaxRetry() {
        // 总请求次数为 maxRetry + 1
        return maxRetry + 1;
    }

    public int getQueueNum() {
        return queueNum;
    }

    public int getFileSizeThreshhold() {
        return fileSizeThreshhold;
    }

    public void setCandidateNames(String candidateNames) {
        this.candidateNames = candidateNames;
    }

    /**
     * @return 解析后的域名候选人,没有则为null
     */
    @SuppressWarnings("unused")
    public String[] getCandidateNames() {
        if (TextUtils.isEmpty(candidateNames)) {
            return null;
        }
        // Parts are not trimmed, so "a, b" yields "a" and " b"; a lone value without commas yields
        // a one-element array.
        return candidateNames.split(",");
    }

    @SuppressWarnings("unused")
    public boolean getEnableSpeedTest() {
        // Any positive value turns the test on; 0 or a negative value leaves it off.
        return enableSpeedTest > 0;
    }


    public static SDKUploadControl fromJsonString(String str) {
        SDKUploadControl control = new SDKUploadControl();
        JSONObject jsonObject;
        // A null or empty string gives a control holding only the field defaults.
        if (TextUtils.isEmpty(str)) {
            return control;
        }

        try {
            jsonObject = new JSONObject(str);
            // A missing "upload" key makes the org.json lookup throw, so the catch below returns
            // the defaults.
            JSONObject jsonCtl = jsonObject.getJSONObject("upload");
            if (null == jsonCtl)
                return control;
            // With "enable" equal to 0 the rest of the block is ignored and a default control,
            // switched off, is returned, so none of the other keys apply.
            if (jsonCtl.has("enable") && jsonCtl.getInt("enable") == 0) {
                control.enable = 0;
                UploadLogger.v(TAG, "SDKUploadControl enable = 0 return " + control.toString());
                return control;
            }

            // These counters feed only the summary log line and do not affect the result.
            boolean hasDomainKey = false;
            int intCount = 0;
            int stringCount = 0;
            int currentCount = 0;
            int noCount = 0;
            for (Iterator iterator = jsonCtl.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                currentCount++;
                if (key.equals("domain")) {
                    hasDomainKey = true;
                    String domainKey = jsonCtl.getString(key);
                    // The literal text "null" is treated like an empty value, so it falls back to
                    // defaultDomain instead of becoming a host name.
                    if (!TextUtils.isEmpty(domainKey) && !domainKey.equalsIgnoreCase("null")) {
                        control.candidateNames = domainKey;
                    } else if (!TextUtils.isEmpty(defaultDomain)) {
                        control.candidateNames = defaultDomain;
                    }
                    stringCount++;
                } else if (key.equals("upload_size_threshhold")) {
                    control.fileSizeThreshhold = jsonCtl.getInt(key);
                    intCount++;
                } else if (key.equals("threads")) {
                    control.queueNum = jsonCtl.getInt(key);
                    intCount++;
                } else if (key.equals("upload_max_retry")) {
                    control.maxRetry = jsonCtl.getInt(key);
                    intCount++;
                } else if (key.equals("upload_max_time")) {
                    control.maxTime = jsonCtl.getInt(key);
                    intCount++;
                } else if (key.equals("use_https")) {
                    control.useHttps = jsonCtl.getInt(key);
                    intCount++;
                } else if (key.equals("enable")) {
                    // Reaching here means enable is non-zero, because 0 returned earlier.
                    control.enable = jsonCtl.getInt(key);
                    intCount++;
                } else if (key.equals("enable_speed_test")) {
                    control.enableSpeedTest = jsonCtl.getInt(key);
                    intCount++;
                } else if (key.equals("speed_max")) {
                    // Integer division drops the remainder, so a configured 100 becomes 12.
                    control.speedMax = jsonCtl.getInt(key) / 8;
                    intCount++;
                } else {
                    UploadLogger.v(TAG, "not match key =  " + key);
                    noCount++;
                }
            }

            // Fills the hosts when the block has no "domain" key at all; an empty or "null" domain
            // was handled inside the loop.
            if (!hasDomainKey && !TextUtils.isEmpty(defaultDomain)) {
                control.candidateNames = defaultDomain;
            }
            UploadLogger.v(TAG, "upload json all obj count  " + currentCount + " var count "
                    + control.getVarCount() + " match count " + (intCount + stringCount)
                    + " not match count " + noCount);


            UploadLogger.v(TAG, control.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return control;
    }

    @Override
    public String toString() {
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
     * Counts "=" characters in toString, giving 9 for the nine listed fields; a host list
     * containing "=" raises the count, which is only logged.
     */
    public int getVarCount() {
        int count = 0;
        try {
            String str = this.toString();
            Pattern p = Pattern.compile("=");
            Matcher m = p.matcher(str);
            while (m.find()) {
                count++;
            }
        } catch (Throwable t) {
        }
        return count;
    }
}
