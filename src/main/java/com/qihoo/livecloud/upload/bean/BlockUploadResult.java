/*
 * Parses one block response into public fields. next_block_url, bid, begin and end are read only
 * when the block is not the last one.
 */
package com.qihoo.livecloud.upload.bean;

import org.json.JSONObject;

/**
 * The storage service's answer to a block: the next block of the same lane.
 */
public class BlockUploadResult {
    public boolean is_last_block;
    public String next_block_url;
    public int bid;
    public long begin;
    public long end;

    /**
     * null when the answer is not such an object.
     */
    public static BlockUploadResult fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            BlockUploadResult result = new BlockUploadResult();
            // If is_last_block is missing or not a boolean, this throws and the whole result is
            // null.
            result.is_last_block = obj.getBoolean("is_last_block");
            // like a block head of ObjectRequestResult, a finished lane carries only the flag
            if (!result.is_last_block) {
                // On a last block these fields keep their defaults: a null URL and 0 for bid,
                // begin and end. A non-last answer missing any of them gives null.
                result.next_block_url = obj.getString("next_block_url");
                result.bid = obj.getInt("bid");
                result.begin = obj.getLong("begin");
                result.end = obj.getLong("end");
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
