/*
 * Turns a cloud-control JSON string into settings for interactive streaming and keeps built-in
 * defaults for anything that is absent. fromJsonString reads the "interact" object for the on/off
 * flag, the status interval and the combined-task flag. It then hands the "model" array to
 * parseModelData, which fills a map of InteractCloudModel entries keyed by name. getModel later
 * looks up an entry by name and falls back to a fresh default model. Parsing errors are caught and
 * printed, so callers always get an object, though it may be only partly filled.
 */
package com.qihoo.livecloud.interact.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKInteractCloudControl  {
    //互动功能：0关闭,1：开启，默认：1
    private int enable = 1;
    //拉流状态统计间隔，默认10
    private int mStreamStatusInterval = 10;
    //是否使用合并任务，0：不启用，1：启用，默认：1
    private int mCombinedTask = 1;

    /**
     * Keyed by the "name" field of each model; only parseModelData fills it, and it stays empty
     * when the JSON has no usable "model" array.
     */
    private Map<String,InteractCloudModel> modelList  = new HashMap<String,InteractCloudModel>();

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

    public static SDKInteractCloudControl fromJsonString(String data) {

        SDKInteractCloudControl cloudControl = new SDKInteractCloudControl();
        // Null or "" yields all defaults: enabled, interval 10, combined task 1 and no models.
        if (TextUtils.isEmpty(data)) {
            return  cloudControl;
        }
        try {
            JSONObject json = new JSONObject(data);
            // A missing or non-object "interact" key throws JSONException here, and the catch
            // below then returns the defaults.
            JSONObject jsonCloudControl = json.getJSONObject("interact");
            if (jsonCloudControl == null) {
                return cloudControl;
            }
             // Only the value 0 disables the feature; with enable 2 the field stays 1. Disabling
             // returns at once, so the other keys and the models are ignored and keep their
             // defaults.
             if (jsonCloudControl.has("enable") &&  jsonCloudControl.getInt("enable") == 0) {
                 cloudControl.enable = 0;
                 InteractLogger.v(InteractLogger.TAG,"PlayerSettings enable = 0 return " + jsonCloudControl.toString());
                 return  cloudControl;
             }
            // Values are stored as given, with no range check, so an interval of 0 or a negative
            // number passes through.
            if (jsonCloudControl.has("use_combined_task")) {
                cloudControl.mCombinedTask = jsonCloudControl.getInt("use_combined_task");
            }
           if (jsonCloudControl.has("stream_status_interval")) {
              cloudControl.mStreamStatusInterval = jsonCloudControl.getInt("stream_status_interval");
           }
            if (jsonCloudControl.has("model")) {
                     parseModelData(cloudControl.modelList, jsonCloudControl,"model");
             }
        } catch (JSONException e) {
            // Whatever was set before the failing key stays: a bad "stream_status_interval" after
            // a valid "use_combined_task" keeps the new combined-task value and the default
            // interval.
            e.printStackTrace();
        }
        return cloudControl;
    }



    /**
     * Reads the same field as getStreamStatusInterval; getmCombinedTask likewise matches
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

    /**
     * An unknown name, including null, gives a new default model (360x640, 15 fps, bitrate 800)
     * that is not stored, so changes made to it are lost by the next call.
     */
    public InteractCloudModel getModel(String name) {

        InteractCloudModel model = modelList.get(name);
        if (model == null) {
            model = new InteractCloudModel();
        }
        return model;
    }

    /**
     * Clears the given map first, so after a call it holds only models from this JSON; a member
     * value that is not an array throws, is caught, and leaves the map empty.
     */
    public static void parseModelData(Map<String,InteractCloudModel> modelList,JSONObject jsonObject, String member) {
        JSONArray jsonArray = null;
        modelList.clear();
        try {
            jsonArray = jsonObject.getJSONArray(member);
            // Every element must carry all the keys read below; the first missing or mistyped one
            // ends the loop, which keeps the models already added and drops this one and any later
            // ones.
            for(int i=0;i<jsonArray.length();i++){
                 InteractCloudModel interactCloudModel = new InteractCloudModel();
                 interactCloudModel.setName(jsonArray.getJSONObject(i).getString("name"));
                 String resolution =  jsonArray.getJSONObject(i).getString("resolution");
                 interactCloudModel.setResolution(resolution);
                 if (!TextUtils.isEmpty(resolution)) {
                     // Case does not matter for the separator: "1280X720" becomes "1280x720",
                     // splits to ["1280","720"] and sets width 1280 and high 720. "1280x720x30"
                     // gives three parts, so width and high keep 360 and 640 while resolution
                     // holds the given string.
                     String[] arryStr = resolution.toLowerCase().split("x");
                     if (arryStr != null && arryStr.length == 2) {
                         // Integer.valueOf throws NumberFormatException, which the catch below
                         // also handles, so "abcx640" ends the loop like a JSON error.
                         interactCloudModel.setWidth(Integer.valueOf(arryStr[0]));
                         interactCloudModel.setHigh(Integer.valueOf(arryStr[1]));
                     }
                 }
                 interactCloudModel.setVideo_fps(jsonArray.getJSONObject(i).getInt("video_fps"));
                 interactCloudModel.setVideo_bitrate(jsonArray.getJSONObject(i).getInt("video_bitrate"));
                 interactCloudModel.setUse_hardware_encoder(jsonArray.getJSONObject(i).getInt("use_hardware_encoder"));
                 interactCloudModel.setUse_hardware_decoder(jsonArray.getJSONObject(i).getInt("use_hardware_decoder"));
                 interactCloudModel.setEnable_dual_stream_mode(jsonArray.getJSONObject(i).getInt("enable_dual_stream_mode"));

                 interactCloudModel.setLow_stream_resolution(jsonArray.getJSONObject(i).getString("low_stream_resolution"));
                 String lowStreamResolution =  jsonArray.getJSONObject(i).getString("low_stream_resolution");
                 interactCloudModel.setLow_stream_resolution(lowStreamResolution);
                 // The low-stream size is derived the same way, so "240x426" sets width 240 and
                 // high 426, while an empty string keeps 180 and 320.
                 if (!TextUtils.isEmpty(lowStreamResolution)) {
                     String[] arryStr = lowStreamResolution.toLowerCase().split("x");
                     if (arryStr != null && arryStr.length == 2) {
                         interactCloudModel.setLow_stream_width(Integer.valueOf(arryStr[0]));
                         interactCloudModel.setLow_stream_high(Integer.valueOf(arryStr[1]));
                     }
                 }
                 interactCloudModel.setLow_stream_fps(jsonArray.getJSONObject(i).getInt("low_stream_fps"));
                 interactCloudModel.setLow_stream_bitrate(jsonArray.getJSONObject(i).getInt("low_stream_bitrate"));

                // A repeated name replaces the earlier model, so the last entry with that name
                // wins.
                modelList.put(jsonArray.getJSONObject(i).getString("name"),interactCloudModel);
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }





    /**
     * One named encoding profile; the field initialisers are the values used when the cloud sends
     * no model of that name.
     */
    public static class InteractCloudModel {

        private String name = "";
        /**
         * The resolution strings match the width and height defaults, but the setters do not keep
         * them in step: only parseModelData derives width and high from the string.
         */
        private String resolution = "360X640";
        private int width = 360;
        private int high = 640;
        private int video_fps = 15;
        private int video_bitrate = 800;
        private int use_hardware_encoder = 1;
        private int use_hardware_decoder = 1;
        private int enable_dual_stream_mode = 0;
        private String low_stream_resolution = "180X320";
        private int low_stream_width = 180;
        private int low_stream_high = 320;
        private int low_stream_fps = 15;
        private int low_stream_bitrate = 180;

        public InteractCloudModel() {
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHigh() {
            return high;
        }

        public void setHigh(int high) {
            this.high = high;
        }

        public int getLow_stream_width() {
            return low_stream_width;
        }

        public void setLow_stream_width(int low_stream_width) {
            this.low_stream_width = low_stream_width;
        }

        public int getLow_stream_high() {
            return low_stream_high;
        }

        public void setLow_stream_high(int low_stream_high) {
            this.low_stream_high = low_stream_high;
        }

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

        @Override
        public String toString() {
            // Width, height and their low-stream counterparts are left out, so only the resolution
            // strings show the size.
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
                    '}';
        }
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        {
            stringBuffer.append("modelList[");
            Set entrys = modelList.entrySet();
            for (Object set : entrys) {
                Map.Entry entry = (Map.Entry<String ,InteractCloudModel>)set;
                stringBuffer.append("{ "  + ((InteractCloudModel)entry.getValue()).toString() + "},");
            }

        }
        return "SDKInteractCloudControl{" +
                "enable=" + enable +
                ", mStreamStatusInterval=" + mStreamStatusInterval +
                ", mCombinedTask=" + mCombinedTask +
                "，" +
                 '}';
    }
}
