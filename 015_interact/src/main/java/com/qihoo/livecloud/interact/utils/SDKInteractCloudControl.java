/*
 * Parses a JSON settings string into controls for interactive sessions: an enable flag, a stream
 * status interval, a combined-task flag and a list of per-model video profiles. fromJsonString
 * starts from defaults (enable 1, interval 10, combined task 1, empty list) and overwrites only
 * the keys found under the "interact" object. On a parse failure it returns whatever was filled in
 * so far. parseModelData fills that list in place with InteractCloudModel entries, and the nested
 * class holds one profile.
 */
package com.qihoo.livecloud.interact.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKInteractCloudControl {

    /**
     * Stays 1 unless the JSON explicitly carries enable 0.
     */
    private int enable = 1;

    private int mStreamStatusInterval = 10;
    private int mCombinedTask = 1;

    private List<InteractCloudModel> modelList = new ArrayList<>();

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getStreamStatusInterval() {
        return mStreamStatusInterval;
    }

    public int getCombinedTask() {
        return mCombinedTask;
    }

    /**
     * Never returns null: empty or null input, an absent "interact" object and malformed JSON all
     * yield an instance holding at least the defaults.
     */
    public static SDKInteractCloudControl fromJsonString(String jsonStr) {
        SDKInteractCloudControl cloudControl = new SDKInteractCloudControl();
        if (TextUtils.isEmpty(jsonStr)) {
            return cloudControl;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            // An absent or non-object "interact" value makes getJSONObject throw JSONException,
            // which the catch turns into a defaults-only result.
            JSONObject jsonCloudControl = json.getJSONObject("interact");
            if (jsonCloudControl == null) {
                return cloudControl;
            }

            // A disabled config short-circuits and no other key is read. For example,
            // {"interact":{"enable":0,"stream_status_interval":5}} yields enable 0 with interval
            // still 10 and no models.
            if (jsonCloudControl.has("enable") && jsonCloudControl.getInt("enable") == 0) {
                cloudControl.enable = 0;
                InteractLogger.v("LiveCloudHostIn", "PlayerSettings enable = 0 return " + jsonCloudControl.toString());
                return cloudControl;
            }
            String USE_COMBIEND_TASK_KEY = "use_combined_task";
            // Each optional key overwrites one default. A present but non-integer value throws,
            // and fields set before it keep their parsed values. For example, use_combined_task 0
            // followed by a non-numeric stream_status_interval returns combined task 0, interval
            // 10 and an empty model list.
            if (jsonCloudControl.has(USE_COMBIEND_TASK_KEY)) {
                cloudControl.mCombinedTask = jsonCloudControl.getInt(USE_COMBIEND_TASK_KEY);
            }
            String STREAM_STATUS_INTERVAL_KEY = "stream_status_interval";
            if (jsonCloudControl.has(STREAM_STATUS_INTERVAL_KEY)) {
                cloudControl.mStreamStatusInterval = jsonCloudControl.getInt(STREAM_STATUS_INTERVAL_KEY);
            }

            String MODEL_HD = "model";
            if (jsonCloudControl.has(MODEL_HD)) {
                // The instance's own list is filled in place, so the returned object holds the
                // parsed models directly.
                parseModelData(cloudControl.modelList, jsonCloudControl, MODEL_HD);
            }
            return cloudControl;
        } catch (JSONException e) {
            e.printStackTrace();
            return cloudControl;
        }
    }

    /**
     * Reads the same field as getStreamStatusInterval; getmCombinedTask likewise mirrors
     * getCombinedTask.
     */
    public int getmStreamStatusInterval() {
        return mStreamStatusInterval;
    }

    public void setmStreamStatusInterval(int mStreamStatusInterval) {
        this.mStreamStatusInterval = mStreamStatusInterval;
    }

    public int getmCombinedTask() {
        return mCombinedTask;
    }

    public void setmCombinedTask(int mCombinedTask) {
        this.mCombinedTask = mCombinedTask;
    }

    public List<InteractCloudModel> getModelList() {
        return modelList;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list show through
     * getModelList.
     */
    public void setModelList(List<InteractCloudModel> modelList) {
        this.modelList = modelList;
    }

    /**
     * Clears the target list first, then appends one model per array element. Every element must
     * carry all eleven keys: the first element missing one throws, which ends the loop and leaves
     * only the models built before it. A missing or non-array key leaves the list empty.
     */
    public static void parseModelData(final List<InteractCloudModel> modelList, JSONObject jsonObject, String key) {
        JSONArray jsonArray = null;
        modelList.clear();
        try {
            jsonArray = jsonObject.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Every field of the new model is set from JSON here, so the class defaults never
                // survive parsing.
                InteractCloudModel interactCloudModel = new InteractCloudModel();
                interactCloudModel.setName(jsonArray.getJSONObject(i).getString("name"));
                interactCloudModel.setResolution(jsonArray.getJSONObject(i).getString("resolution"));
                interactCloudModel.setVideo_fps(jsonArray.getJSONObject(i).getInt("video_fps"));
                interactCloudModel.setVideo_bitrate(jsonArray.getJSONObject(i).getInt("video_bitrate"));
                interactCloudModel.setUse_hardware_encoder(jsonArray.getJSONObject(i).getInt("use_hardware_encoder"));
                interactCloudModel.setUse_hardware_decoder(jsonArray.getJSONObject(i).getInt("use_hardware_decoder"));
                interactCloudModel.setEnable_dual_stream_mode(jsonArray.getJSONObject(i).getInt("enable_dual_stream_mode"));
                interactCloudModel.setLow_stream_resolution(jsonArray.getJSONObject(i).getString("low_stream_resolution"));
                interactCloudModel.setLow_stream_fps(jsonArray.getJSONObject(i).getInt("low_stream_fps"));
                interactCloudModel.setLow_stream_bitrate(jsonArray.getJSONObject(i).getInt("low_stream_bitrate"));
                interactCloudModel.setStream_high_first(jsonArray.getJSONObject(i).getInt("stream_high_first"));
                modelList.add(interactCloudModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("modelList[");
        for (InteractCloudModel model : modelList) {
            stringBuffer.append("{ " + model.toString() + "},");
        }
        return "SDKInteractCloudControl{" +
                "enable=" + enable +
                ", mStreamStatusInterval=" + mStreamStatusInterval +
                ", mCombinedTask=" + mCombinedTask +
                "，" +
                '}';
    }

    /**
     * One video profile read from an element of the "model" array. Its field defaults only apply
     * to instances built outside parseModelData.
     */
    public static class InteractCloudModel {
        private String name = "";
        /**
         * Resolutions stay raw strings such as "360*640" and are not split into numbers here.
         */
        private String resolution = "360*640";
        private int video_fps = 15;
        private int video_bitrate = 800;
        private int use_hardware_encoder = 1;
        private int use_hardware_decoder = 1;
        /**
         * Defaults to 0, while the other int flags in this class default to 1.
         */
        private int enable_dual_stream_mode = 0;
        private String low_stream_resolution = "180*320";
        private int low_stream_fps = 15;
        private int low_stream_bitrate = 180;
        private int stream_high_first = 1;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public int getVideo_fps() {
            return video_fps;
        }

        public void setVideo_fps(int video_fps) {
            this.video_fps = video_fps;
        }

        public int getVideo_bitrate() {
            return video_bitrate;
        }

        public void setVideo_bitrate(int video_bitrate) {
            this.video_bitrate = video_bitrate;
        }

        public int getUse_hardware_encoder() {
            return use_hardware_encoder;
        }

        public void setUse_hardware_encoder(int use_hardware_encoder) {
            this.use_hardware_encoder = use_hardware_encoder;
        }

        public int getUse_hardware_decoder() {
            return use_hardware_decoder;
        }

        public void setUse_hardware_decoder(int use_hardware_decoder) {
            this.use_hardware_decoder = use_hardware_decoder;
        }

        public int getEnable_dual_stream_mode() {
            return enable_dual_stream_mode;
        }

        public void setEnable_dual_stream_mode(int enable_dual_stream_mode) {
            this.enable_dual_stream_mode = enable_dual_stream_mode;
        }

        public String getLow_stream_resolution() {
            return low_stream_resolution;
        }

        public void setLow_stream_resolution(String low_stream_resolution) {
            this.low_stream_resolution = low_stream_resolution;
        }

        public int getLow_stream_fps() {
            return low_stream_fps;
        }

        public void setLow_stream_fps(int low_stream_fps) {
            this.low_stream_fps = low_stream_fps;
        }

        public int getLow_stream_bitrate() {
            return low_stream_bitrate;
        }

        public void setLow_stream_bitrate(int low_stream_bitrate) {
            this.low_stream_bitrate = low_stream_bitrate;
        }

        public int getStream_high_first() {
            return stream_high_first;
        }

        public void setStream_high_first(int stream_high_first) {
            this.stream_high_first = stream_high_first;
        }

        @Override
        public String toString() {
            // Lists all eleven fields in declaration order.
            return "InteractCloudModel{" +
                    "  name=" + name +
                    ", resolution=" + resolution +
                    ", video_fps=" + video_fps +
                    "，video_bitrate=" + video_bitrate +
                    ", use_hardware_encoder=" + use_hardware_encoder +
                    ", use_hardware_decoder=" + use_hardware_decoder +
                    ", enable_dual_stream_mode=" + enable_dual_stream_mode +
                    ", low_stream_resolution=" + low_stream_resolution +
                    ", low_stream_fps=" + low_stream_fps +
                    ", low_stream_bitrate=" + low_stream_bitrate +
                    ", stream_high_first=" + stream_high_first +
                    '}';
        }
    }
}
