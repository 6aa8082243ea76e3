/*
 * Receives a face effect's identifier and file path through a callback.
 */
package com.qihoo.livecloud.livekit.api;

public interface QHVCFaceUCallBack {

    void onFaceUBack(String faceu_id,String faceu_path);
}
