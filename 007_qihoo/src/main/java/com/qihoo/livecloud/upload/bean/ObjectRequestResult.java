/*
 * Carries the server's reply to a block-upload request and converts it to and from JSON and
 * Android Parcels. The reply holds a task id, file details, a parallel count, a commit URL and a
 * list of BlockHead entries. fromJson builds an instance from the response body, and toJson writes
 * it back out. writeToParcel and the Parcel constructor must read and write fields in the same
 * order. The block_heads list is shared with the upload steps, and Step2 changes its entries in
 * place as each block is acknowledged.
 */
package com.qihoo.livecloud.upload.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectRequestResult implements Parcelable {
    /**
     * One block slot. bid is the block id, next_block_url is where the following block goes, and
     * is_last_block marks that the slot has nothing more to send. Step2 reads end - begin + 1
     * bytes starting at begin, so it treats end as an inclusive offset.
     */
    public static class BlockHead {

        public boolean is_last_block;
        public String next_block_url;
        public int bid;
        public long begin;
        public long end;

        /**
         * bid, begin and end are always written, including zero values. Returns "" if
         * serialization throws.
         */
        public String toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("is_last_block", is_last_block)
                        .putOpt("next_block_url", next_block_url)
                        .putOpt("bid", bid)
                        .putOpt("begin", begin)
                        .putOpt("end", end);
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

    }

    /**
     * Returns null for a null input, and also when any key is missing or has the wrong type.
     * getString, getInt and the other getters throw in that case, and the broad catch swallows the
     * exception. For example, a body without "commit_url" gives null, and Step1 then falls back to
     * startBlockUpload.
     */
    public static ObjectRequestResult fromJson(String result) {
        if (result != null) {
            ObjectRequestResult objectRequestResult = new ObjectRequestResult();
            try {
                JSONObject object = new JSONObject(result);
                objectRequestResult.tid = object.getString("tid");
                objectRequestResult.scid = object.getInt("scid");
                objectRequestResult.bucket = object.getString("bucket");
                objectRequestResult.fname = object.getString("fname");
                objectRequestResult.fsize = object.getLong("fsize");
                objectRequestResult.parallel = object.getInt("parallel");
                objectRequestResult.ctime = object.getString("ctime");
                objectRequestResult.block_num = object.getInt("block_num");
                objectRequestResult.commit_url = object.getString("commit_url");
                JSONArray array = object.getJSONArray("block_heads");
                if (array != null) {
                    List<BlockHead> blockHeads = new ArrayList<>();
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        BlockHead blockHead = new BlockHead();
                        // Every element must carry all five keys. One incomplete element aborts
                        // the whole parse and makes fromJson return null, rather than returning a
                        // partial list.
                        blockHead.is_last_block = array.getJSONObject(i).getBoolean("is_last_block");
                        blockHead.next_block_url = array.getJSONObject(i).getString("next_block_url");
                        blockHead.bid = array.getJSONObject(i).getInt("bid");
                        blockHead.begin = array.getJSONObject(i).getLong("begin");
                        blockHead.end = array.getJSONObject(i).getLong("end");
                        blockHeads.add(blockHead);
                    }
                    // The list keeps the array's order, because Step2 selects its slot by position
                    // in this list.
                    objectRequestResult.block_heads = blockHeads;
                }
                return objectRequestResult;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * putOpt adds nothing when a value is null, so null string fields are left out of the output
     * rather than written as JSON null.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Each head is round-tripped through its own JSON string.
            for(int i = 0; i <block_heads.size(); i++) {
                // Each head's string is parsed back so the array holds nested objects, not
                // strings. If a head's toJson returned "", parsing "" throws JSONException, and
                // this whole method returns "".
                jsonArray.put(new JSONObject(block_heads.get(i).toJson()));
            }
            jsonObject.putOpt("tid", tid)
                    .putOpt("scid", scid)
                    .putOpt("bucket", bucket)
                    .putOpt("fname", fname)
                    .putOpt("fsize", fsize)
                    .putOpt("parallel", parallel)
                    .putOpt("ctime", ctime)
                    .putOpt("block_num", block_num)
                    .putOpt("commit_url", commit_url)
                    .putOpt("block_heads", jsonArray);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String tid;
    public int scid;
    public String bucket;
    public String fname;
    public long fsize;
    public int parallel;
    public String ctime;
    public int block_num;
    public String commit_url;
    public List<BlockHead> block_heads;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the wire format read back by the Parcel constructor. A new field
     * must be added at the same position in both methods.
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
        // BlockHead is neither Parcelable nor Serializable, so its fields are written one by one.
        int size = this.block_heads == null ? 0 : this.block_heads.size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            BlockHead blockHead = this.block_heads.get(i);
            // The boolean is stored as 1 or 0 because the reader turns it back with != 0.
            dest.writeInt(blockHead.is_last_block ? 1 : 0);
            dest.writeString(blockHead.next_block_url);
            dest.writeInt(blockHead.bid);
            dest.writeLong(blockHead.begin);
            dest.writeLong(blockHead.end);
        }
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
        // A fresh list is created and filled with the block heads in the order they were written.
        this.block_heads = new ArrayList<BlockHead>();
        // A parcel written from a null block_heads carries count 0, so it is read back as an empty
        // list, not null.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            BlockHead blockHead = new BlockHead();
            blockHead.is_last_block = in.readInt() != 0;
            blockHead.next_block_url = in.readString();
            blockHead.bid = in.readInt();
            blockHead.begin = in.readLong();
            blockHead.end = in.readLong();
            this.block_heads.add(blockHead);
        }
    }

    /**
     * Android uses this factory to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<ObjectRequestResult> CREATOR = new Creator<ObjectRequestResult>() {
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
