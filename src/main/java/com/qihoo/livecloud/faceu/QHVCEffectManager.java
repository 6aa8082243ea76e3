package com.qihoo.livecloud.faceu;

import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A face sticker read from its folder: {@value #CONFIG_NAME} lists the sticker's items, and each
 * item's PNG frames stand in the sub-folder of its name, played in file-name order.
 * <pre>
 * {"face": [2, 30],              // two face points whose distance is the face width
 *  "items": [{"name": "hat",     // sub-folder with hat/*.png
 *             "anchor": 43,      // face point the item hangs on
 *             "width": 1.6,      // item width, in face widths
 *             "offsetX": 0, "offsetY": -1.2}]}   // from the anchor, in face widths, y down
 * </pre>
 */
public class QHVCEffectManager {
    private static final String TAG = "QHVCEffectManager";
    public static final String CONFIG_NAME = "config.json";

    public static final int OK = 0;
    public static final int ERR_NO_CONFIG = -1;
    public static final int ERR_BAD_CONFIG = -2;
    public static final int ERR_NO_FRAMES = -3;

    /** One item of the sticker and its frames. */
    public static class Item {
        public final String name;
        public final int anchor;
        public final float width;
        public final float offsetX;
        public final float offsetY;
        public final List<File> frames;

        Item(String name, int anchor, float width, float offsetX, float offsetY, List<File> frames) {
            this.name = name;
            this.anchor = anchor;
            this.width = width;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.frames = frames;
        }
    }

    private String mResourcePath;
    private final List<Item> mItems = new ArrayList<>();
    private int[] mFacePoints = {0, 0};

    public void setResourcePath(String path) {
        mResourcePath = path;
    }

    public String getResourcePath() {
        return mResourcePath;
    }

    public void clear() {
        mItems.clear();
        mFacePoints = new int[]{0, 0};
    }

    /**
     * Reads the sticker whose folder is the resource path.
     */
    public int parseLocalConfigByResourcePath(String path) {
        mResourcePath = path;
        return parseLocalConfig(new File(path, CONFIG_NAME).getPath());
    }

    /**
     * Reads a sticker folder, or the config file in it.
     *
     * @return 0, or ERR_NO_CONFIG, ERR_BAD_CONFIG, ERR_NO_FRAMES (an item without PNG frames)
     */
    public int parseLocalConfig(String config) {
        clear();
        File file = new File(config);
        if (file.isDirectory()) {
            file = new File(file, CONFIG_NAME);
        }
        if (!file.isFile()) {
            RecorderLogger.e(TAG, "no sticker config at " + config);
            return ERR_NO_CONFIG;
        }
        try {
            JSONObject json = new JSONObject(read(file));
            JSONArray face = json.getJSONArray("face");
            int[] facePoints = {face.getInt(0), face.getInt(1)};
            JSONArray items = json.getJSONArray("items");
            List<Item> parsed = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String name = item.getString("name");
                List<File> frames = frames(new File(file.getParentFile(), name));
                if (frames.isEmpty()) {
                    RecorderLogger.e(TAG, "sticker item " + name + " has no frames");
                    return ERR_NO_FRAMES;
                }
                parsed.add(new Item(name, item.getInt("anchor"), (float) item.getDouble("width"),
                        (float) item.optDouble("offsetX", 0), (float) item.optDouble("offsetY", 0), frames));
            }
            mFacePoints = facePoints;
            mItems.addAll(parsed);
            return OK;
        } catch (Exception e) {
            RecorderLogger.e(TAG, "bad sticker config " + file + ": " + e);
            return ERR_BAD_CONFIG;
        }
    }

    private static List<File> frames(File dir) {
        File[] pngs = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".png"));
        if (pngs == null) {
            return new ArrayList<>();
        }
        Arrays.sort(pngs);
        return new ArrayList<>(Arrays.asList(pngs));
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        }
    }

    public List<Item> getItems() {
        return mItems;
    }

    /** The two face points whose distance is the face width. */
    public int[] getFacePoints() {
        return mFacePoints;
    }

    /** The PNG frames of all items. */
    public int GetPngTotalNum() {
        int total = 0;
        for (Item item : mItems) {
            total += item.frames.size();
        }
        return total;
    }
}
