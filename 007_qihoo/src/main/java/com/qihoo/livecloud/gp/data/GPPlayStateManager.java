/*
 * Collects play-state records into one pipe-separated text buffer and uploads it as a file. add
 * appends each record plus a pipe and, past 51200 characters, calls postData. postData uploads
 * through LiveCloudUpload only when the buffer reaches the size from PlayerSettings, then empties
 * it in either case. Each upload carries a token built from a JSON policy for the fixed bucket,
 * and the class itself receives the upload result as the OnUploadListener.
 */
package com.qihoo.livecloud.gp.data;

import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.PlayerSettings;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.tools.URLSafeBase64;
import com.qihoo.livecloud.upload.LiveCloudUpload;
import com.qihoo.livecloud.upload.OnUploadListener;
import com.qihoo.livecloud.upload.utils.UploadError;

import org.json.JSONException;
import org.json.JSONObject;

public class GPPlayStateManager implements OnUploadListener{

    public static final String BUCKET = "videotest";

    /**
     * Buffer and lock in one: add and postData both synchronize on it, so appends and uploads
     * never interleave; length is counted in chars, not bytes.
     */
    private StringBuffer list;
    private String pid;
    private PlayerSettings mPlayerSettings;

    public GPPlayStateManager(PlayerSettings playerSettings,String pid){
        mPlayerSettings=playerSettings;
        this.pid=pid;
        list=new StringBuffer();
    }

    public void add(GPPlayStateData data){
        synchronized (list){
            list.append(data.toString()+"|");
            //累计超过50k时上报
            if(list.length()>51200){//50*1024
                // postData takes the same monitor again, which is allowed because Java locks are
                // reentrant.
                postData();
            }
        }

    }

    public void postData(){
        synchronized (list) {

            if(list.length()>=mPlayerSettings.getGp_play_state_upload_size()) {
                // getBytes uses the platform default charset, so the uploaded byte count can
                // differ from the char count checked above.
                byte[] file = list.toString().getBytes();
                // Name is pid, the current time in milliseconds and a fixed suffix, e.g.
                // p1_<millis>_gp_play_event.gppe.
                String fileName=pid+"_"+System.currentTimeMillis() + "_gp_play_event.gppe";
                LiveCloudUpload.uploadData(file,fileName,getFormToken(fileName),null,this);
            }

            // Clearing runs even when the upload branch was skipped, so a buffer below the
            // configured size is dropped rather than kept for the next post.
            list.setLength(0);
        }
    }


    /**
     * Token layout: Stats.getak(), a colon, MD5.encryptMD5 of the encoded policy with
     * Stats.getsk() appended, a colon, then the URL-safe Base64 policy itself.
     */
    private String getFormToken(String objectName){

        String formToken=formToken(objectName);
        String premcryption=URLSafeBase64.encodeToString(formToken);
        String md5Pre = MD5.encryptMD5(premcryption +Stats.getsk());
        String token = Stats.getak() + ":" + md5Pre + ":" + premcryption;
        return token;
    }



    private String formToken(String objectName) {

        JSONObject json = new JSONObject();
        try {
            json.put("bucket", BUCKET);
            json.put("object", objectName);
            // Epoch milliseconds, so the policy expires 3,600,000 ms after it is built.
            json.put("deadline", System.currentTimeMillis() + (60 * 60 * 1000));//1hour
            json.put("insertOnly", 0);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSON failure the policy is empty and the token is built from an empty encoded
        // string.
        return "";
    }


    @Override
    public void onSuccess(String retvalue) {
        System.out.println("GPPlayState 成功上传");
    }

    @Override
    public void onProgress(long total, long progress) {

    }

    @Override
    public void onBlockProgress(int total, int currBlock) {

    }

    /**
     * Results are only printed; nothing retries, and postData has already cleared the buffer.
     */
    @Override
    public void onFailed(UploadError uploadError) {
        System.out.println("GPPlayState 上传失败");
    }
}
