/*
 * Stores SDK test settings as strings in one private SharedPreferences file. initDefaultConfig
 * writes the channel, business, user and server entries in a single commit. put writes one key,
 * and get reads one, returning an empty string for an absent key. Each call opens the preferences
 * from the given context, so the class itself keeps no state.
 */
package com.qihoo.livecloud.livekit.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sdk 测试配置选项
 *
 */
public class AppConfig {
    private static final String TAG = AppConfig.class.getSimpleName();

    /**
     * Every method reads and writes this one preferences file in private mode.
     */
    private static final String PREFERENCES_NAME = "360livecloud";

    //串流推流地址
    public static final String KEY_LIVE_URL = "downsn";
    //回看推流地址：
    public static final String KEY_VOD_URL = "upsn";
    //保存文件路径
    public static final String KEY_VIDEO = "videopath";
    //推流协议
    public static final String KEY_PUSH_PROTO = "proto";
    //播放协议
    public static final String KEY_PLAY_PROTO = "playproto";
    //查询推流地址
    public static final String KEY_URL_D = "durl";
    //qos
    public static final String KEY_URL_QOS = "qurl";
    //用户id
    public static final String KEY_UID = "uid";
    //频道cid
    public static final String KEY_CID = "cid";
    //频道bid
    public static final String KEY_BID = "bid";
    //rtmp推流方式
    public static final String KEY_RTMP_PUSH = "rpush";
    //码率控制
    public static final String KEY_URLCC = "ucpush";
    //视频上传路径
    public static final String KEY_UPLOAD = "uploadpath";

    public static final String KEY_UPLOAD_DATA = "data";

    /**
     * 初始化默认配置
     */
    public static void initDefaultConfig(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        //频道cid
        editor.putString(AppConfig.KEY_CID, "YOUR_CHANNEL_ID");
        //频道bid
        editor.putString(AppConfig.KEY_BID, "YOUR_BUSINESS_ID");

        //查询推流地址
        editor.putString(AppConfig.KEY_URL_D, "http://g2.live.example/");
        //qos地址
        editor.putString(AppConfig.KEY_URL_QOS, "http://qos.live.example/vc.gif");
        //用户id
        editor.putString(AppConfig.KEY_UID, "demo_user");

        editor.putString(AppConfig.KEY_URLCC, "http://sdk.test.live.example/");

        // commit writes synchronously, so the defaults are stored when this method returns; keys
        // not set here, such as the push protocol, keep whatever value they already had.
        editor.commit();
    }

    public static void put(String key, String value, Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // Overwrites any earlier value for the key and commits at once.
        editor.commit();
    }

    public static String get(String key, Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Absent keys yield an empty string rather than null.
        return sp.getString(key, "");
    }

}
