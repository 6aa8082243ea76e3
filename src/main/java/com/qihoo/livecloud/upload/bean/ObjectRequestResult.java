/*
 * Describes an upload split over several parallel channels, block by block, kept so that it can be
 * picked up again later. fromJson and toJson turn it into and out of a JSON record, and the
 * Parcelable members carry it between Android components. Each channel has one BlockHead giving
 * its next block's URL, block number and byte range. updateBlockHeads rewrites a head as blocks
 * finish, under the same lock that toJson takes. isValid decides whether a restored record can
 * still be used, and isUploadBlockComplete reports when every channel has reached its last block.
 */
package com.qihoo.livecloud.upload.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qihoo.livecloud.upload.utils.UploadLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectRequestResult implements Parcelable{
    /**
     * Measured in seconds, like ctime: 10 * 24 * 3600 = 864000. isValid compares it with the
     * record's age.
     */
    private static final long VALID_TIME = 10 * 24 * 3600; /// 保存现场10天。超过10天不处理，走重新上传的路子。
    /**
     * Serializable, so that writeList in writeToParcel can store each head. Its range and URL
     * fields are only read from JSON for heads whose channel is not yet on its last block.
     */
    public static class BlockHead implements Serializable {
        public boolean is_last_block;
        public String next_block_url; //  下次数据块的上传的url地址。
        public int bid; // 块编号
        public long begin;
        public long end;

        @Override
        public String toString() {
            return "BlockHead{" +
                    "is_last_block=" + is_last_block +
                    ", next_block_url='" + next_block_url + '\'' +
                    ", bid=" + bid +
                    ", begin=" + begin +
                    ", end=" + end +
                    '}';
        }

        /**
         * putOpt leaves out next_block_url when it is null. A zero bid, begin or end is only
         * logged, not rejected. If building the JSON fails, an empty string is returned instead.
         */
        public String toJson() {
            JSONObject jsonObj = new JSONObject();
            try{
                if(bid == 0 || begin == 0 || end == 0) UploadLogger.d("Upload", this.toString());
                jsonObj.putOpt("is_last_block", is_last_block)
                        .putOpt("next_block_url", next_block_url)
                        .putOpt("bid", bid)
                        .putOpt("begin", begin)
                        .putOpt("end", end);
            }catch (JSONException e) {
                UploadLogger.d("Upload", e.getMessage());
                return "";
            }
            return jsonObj.toString();
        }
    }

    /**
     * Returns false, after logging why, for missing fields, an expired record, or a malformed
     * head. Any exception raised while checking also counts as invalid.
     */
    public boolean isValid() {

        // Every top-level field except scid must be set, and there must be exactly one head per
        // channel. For example, parallel 3 needs exactly three heads.
        if(TextUtils.isEmpty(tid) || TextUtils.isEmpty(bucket) || TextUtils.isEmpty(fname) || TextUtils.isEmpty(ctime) || TextUtils.isEmpty(commit_url) || fsize <= 0 || parallel <= 0 || block_num <= 0 || block_heads == null || block_heads.size() != parallel) {
            UploadLogger.w("Upload", "ObjectRequestResult parent node invalid!");
            return false;
        }

        try {
            // ctime is read as seconds since the epoch. A non-numeric value throws, and the catch
            // below turns that into false.
            final long time = Long.parseLong(ctime);
            long nowSec = new Date().getTime()/1000;
            // For example, ctime 1000000 and nowSec 1864000 give an age of 864000, which reaches
            // VALID_TIME, so the record is rejected.
            if (nowSec - time >= VALID_TIME) {
                UploadLogger.w("Upload","recorder out of time. file recorder time: " + (new Date(time * 1000)).toString() + " now: " + new Date(nowSec * 1000).toString());
                return false;
            }

            for (BlockHead item : block_heads) {
                if(item == null){
                    UploadLogger.w("Upload", "recorder BlockHead is null");
                    return false;
                }
                // Heads on their last block carry no URL or range, so only the others are checked.
                // begin may equal end.
                if (!item.is_last_block) {
                    if(TextUtils.isEmpty(item.next_block_url) || item.bid < 0 || item.begin < 0 || item.end < 0 || item.begin > item.end) {
                        UploadLogger.w("Upload", "recorder BlockHead invalid: " + item.toJson());
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            UploadLogger.w("Upload", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true only when every head is non-null and marked last. An empty list also counts as
     * complete.
     */
    public boolean isUploadBlockComplete() {
       boolean isComplete = true;
        for (BlockHead item : block_heads) {
            if(item != null && item.is_last_block) {
                continue;
            } else {
                isComplete = false;
                break;
            }
        }
        return isComplete;
    }
    public String tid;
    public int scid;
    public String bucket;
    public String fname;
    public long fsize;
    public int parallel;  // 加速通道个数，也是分块的个数。
    public String ctime;
    public int block_num;
    public String commit_url; //  上传后的commit地址。
    public List<BlockHead> block_heads; // 各分块的块头信息。

    /**
     * Overwrites head i in place. It returns false when the list is missing or i falls outside it.
     * It is synchronized with toJson so that a save never sees half of an update.
     */
    public synchronized boolean updateBlockHeads(int i, boolean is_last_block, String next_block_url, int bid, long begin, long end) {
        if(block_heads == null || i < 0 || i >= block_heads.size()) return false;
        block_heads.get(i).begin = begin;
        block_heads.get(i).end = end;
        block_heads.get(i).bid = bid;
        block_heads.get(i).next_block_url = next_block_url;
        block_heads.get(i).is_last_block = is_last_block;

        return true;
    }
    /**
     * Returns null for null input. It also returns null when a required key is missing or has the
     * wrong type, because the getString, getInt and similar getters then throw. A partly filled
     * object is never returned.
     */
    public static ObjectRequestResult fromJson(String json) {
        ObjectRequestResult objectRequestResult = null;
        try {
            if(json != null) {
                objectRequestResult = new ObjectRequestResult();
                JSONObject jsonObj = new JSONObject(json);
                objectRequestResult.tid = jsonObj.getString("tid");
                objectRequestResult.scid = jsonObj.getInt("scid");
                objectRequestResult.bucket = jsonObj.getString("bucket");
                objectRequestResult.fname = jsonObj.getString("fname");
                objectRequestResult.fsize = jsonObj.getLong("fsize");
                objectRequestResult.parallel = jsonObj.getInt("parallel");
                objectRequestResult.ctime = jsonObj.getString("ctime");
                objectRequestResult.block_num = jsonObj.getInt("block_num");
                objectRequestResult.commit_url = jsonObj.getString("commit_url");

                JSONArray jsonArr = jsonObj.getJSONArray("block_heads");
                if(jsonArr != null) {
                    List<BlockHead> block_heads = new ArrayList<BlockHead>();
                    // 解析每个分块的块头
                    for (int i = 0,len = jsonArr.length(); i < len; i++) {
                        BlockHead blockHead = new BlockHead();
                        blockHead.is_last_block = jsonArr.getJSONObject(i).getBoolean("is_last_block");
                        // Last-block heads keep next_block_url null and bid, begin and end at 0,
                        // matching the fields that isValid does not check for them.
                        if(!blockHead.is_last_block) {
                            blockHead.next_block_url = jsonArr.getJSONObject(i).getString("next_block_url");
                            blockHead.bid = jsonArr.getJSONObject(i).getInt("bid");
                            blockHead.begin = jsonArr.getJSONObject(i).getLong("begin");
                            blockHead.end = jsonArr.getJSONObject(i).getLong("end");
                        }
                        block_heads.add(blockHead);
                    }
                    objectRequestResult.block_heads = block_heads;
                }
            }
        } catch (Exception e) {
            UploadLogger.w("Upload",e.getMessage());
            return null;
        }
        return objectRequestResult;
    }
    /**
     * Each head is embedded by parsing its own JSON string. If a head's toJson returns an empty
     * string, the JSONObject constructor throws, and this method then returns an empty string as
     * well.
     */
    public synchronized String toJson(){
        JSONObject jsonObj = new JSONObject();
        try{
            JSONArray jsonArr = new JSONArray();
            for(int i = 0; i < block_heads.size(); i++) {
                JSONObject jsonObject = new JSONObject(block_heads.get(i).toJson());
                jsonArr.put(jsonObject);
            }
            jsonObj.putOpt("tid", tid)
            .putOpt("scid", scid)
            .putOpt("bucket", bucket)
            .putOpt("fname", fname)
            .putOpt("fsize", fsize)
            .putOpt("parallel", parallel)
            .putOpt("ctime", ctime)
            .putOpt("block_num", block_num)
            .putOpt("commit_url", commit_url)
            .putOpt("block_heads", jsonArr);

        }catch (JSONException e) {
            UploadLogger.w("Upload", e.getMessage());
            return "";
        }
        return jsonObj.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field, because Parcel reads
     * values back in the order they were written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tid);
        dest.writeInt(this.scid);
        dest.writeString(this.bucket);
        dest.writeString(this.fname);
        dest.writeLong(this.fsize);
        dest.writeInt(this.parallel);
        dest.writeString(this.ctime);
        dest.writeInt(this.block_num);
        dest.writeString(this.commit_url);
        // Each BlockHead is stored through Java serialization, since it implements Serializable.
        dest.writeList(this.block_heads);
    }

    public ObjectRequestResult() {
    }

    protected ObjectRequestResult(Parcel in) {
        this.tid = in.readString();
        this.scid = in.readInt();
        this.bucket = in.readString();
        this.fname = in.readString();
        this.fsize = in.readLong();
        this.parallel = in.readInt();
        this.ctime = in.readString();
        this.block_num = in.readInt();
        this.commit_url = in.readString();
        // readList appends into an existing list, so the list is created first. BlockHead's class
        // loader resolves the stored heads.
        this.block_heads = new ArrayList<BlockHead>();
        in.readList(this.block_heads, BlockHead.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild instances from a Parcel, through the protected constructor.
     */
    public static final Parcelable.Creator<ObjectRequestResult> CREATOR = new Parcelable.Creator<ObjectRequestResult>() {
        @Override
        public ObjectRequestResult createFromParcel(Parcel source) {
            return new ObjectRequestResult(source);
        }

        @Override
        public ObjectRequestResult[] newArray(int size) {
            return new ObjectRequestResult[size];
        }
    };
}
