/*
 * Builds signed upload tokens: each public method assembles a JSON policy for one file, and sign
 * turns the policy text into the three-part ak, digest and policy string. A JSONException while
 * building the policy yields "" instead of a token.
 */
package com.qihoo.livecloud.upload.utils;

import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.URLSafeBase64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Signs upload tokens: ak:md5(urlsafeBase64(policy) + sk):urlsafeBase64(policy).
 */
public class UploadUtil {

    /**
     * Token of a form upload, valid for an hour.
     */
    public static String getFormToken(File file, String bucket, String ak, String sk) {
        JSONObject policy = new JSONObject();
        try {
            policy.put("bucket", bucket);
            policy.put("object", file.getName());
            // The deadline is in epoch milliseconds, one hour ahead: 3600 * 1000 = 3,600,000 ms
            // added to the current time.
            policy.put("deadline", System.currentTimeMillis() + 3600 * 1000);
            policy.put("insertOnly", 0);
        } catch (JSONException e) {
            return "";
        }
        return sign(policy.toString(), ak, sk);
    }

    /**
     * Token of a block upload over parallel lanes.
     */
    public static String getBlockToken(File file, String bucket, int parallel, String ak, String sk) {
        JSONObject policy = new JSONObject();
        try {
            // putOpt, unlike put, leaves out any pair whose value is null, so a null bucket simply
            // drops out of this policy.
            policy.putOpt("bucket", bucket).putOpt("object", file.getName()).putOpt("fsize", file.length())
                    .putOpt("parallel", parallel).putOpt("insertOnly", 0);
        } catch (JSONException e) {
            return "";
        }
        return sign(policy.toString(), ak, sk);
    }

    private static String sign(String policy, String ak, String sk) {
        // The Base64 policy is used twice: hashed with sk appended, and carried in clear as the
        // token's last field.
        String encodePolicy = URLSafeBase64.encodeToString(policy);
        return ak + ":" + MD5.encryptMD5(encodePolicy + sk) + ":" + encodePolicy;
    }
}
