/*
 * Parses the P2P section of the cloud configuration JSON into four public fields. P2PMagager reads
 * these fields to decide whether to use P2P, how often, and which operator to pick. Parsing never
 * returns null: any problem yields an object holding the defaults, or whatever was set before the
 * error.
 */
package com.qihoo.videocloud.p2p.config;

import android.text.TextUtils;

import com.qihoo.videocloud.p2p.core.P2PLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudControlP2P {
    final static String TAG = "P2PServer";

    /// 该模块是否启用
    public int enable = 1;
    /// 是否使用p2p，0为不使用
    public int use_p2p = 0;
    /// p2p播放比例
    public int p2p_rate = 0;
    /// 各p2p模块的调度比例，以冒号分隔
    public String p2p_operators = "1:1:1";

    /**
     * Expects an object whose "play" member holds the settings. For example,
     * {"play":{"use_p2p":1,"p2p_rate":30}} gives use_p2p 1 and p2p_rate 30, and keeps
     * p2p_operators as "1:1:1".
     */
    public static CloudControlP2P fromJsonStr(String json)
    {
        CloudControlP2P cloudControlP2P = new CloudControlP2P();

        // Null or empty input returns the defaults, where use_p2p 0 keeps P2P off.
        if (TextUtils.isEmpty(json))
        {
            return cloudControlP2P;
        }

        try{
            JSONObject play = new JSONObject(json);
            // A missing or non-object "play" member throws JSONException. The catch below handles
            // it and the defaults are returned.
            play = play.getJSONObject("play");
            if(null == play)
                return cloudControlP2P;

            // An explicit enable of 0 returns the defaults at once. The returned enable field then
            // still reads 1, while use_p2p stays 0.
            if(play.has("enable") && play.getInt("enable") == 0)
                return cloudControlP2P;

            Iterator<String> keys = play.keys();
            int all_key_count = 0;
            int not_match_key_count = 0;
            while(keys.hasNext())
            {
                String key = keys.next();
                all_key_count++;
                if(key.equals("use_p2p"))
                {
                    // A value that getInt cannot convert throws JSONException. Fields assigned
                    // earlier in the loop are kept, and the remaining keys are not read.
                    cloudControlP2P.use_p2p = play.getInt(key);
                }
                else if(key.equals("p2p_rate"))
                {
                    cloudControlP2P.p2p_rate = play.getInt(key);
                }
                else if(key.equals("p2p_operators"))
                {
                    cloudControlP2P.p2p_operators = play.getString(key);
                }
                else if(key.equals("enable"))
                {
                    cloudControlP2P.enable = play.getInt(key);
                }
                else
                {
                    // Unknown keys are logged and counted, not rejected.
                    P2PLogger.v(TAG, "not match key =  " + key);
                    not_match_key_count++;
                }
            }
            P2PLogger.v(TAG, "play json all obj count " + all_key_count + " not match count " + not_match_key_count);
            P2PLogger.v(TAG, cloudControlP2P.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return cloudControlP2P;
    }

    @Override
    public String toString() {
        return "CloudControlP2P{" +
                "enable=" + enable +
                ", use_p2p=" + use_p2p +
                ", p2p_rate=" + p2p_rate +
                ", p2p_operators='" + p2p_operators + '\'' +
                '}';
    }
}
