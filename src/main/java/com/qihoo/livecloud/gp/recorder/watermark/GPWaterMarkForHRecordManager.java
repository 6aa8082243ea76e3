/*
 * Keeps a capped list of GPWaterMarkForHRecord entries. addWaterMark appends one entry per call
 * until four are held, and after that it returns false. clear releases each entry and then drops
 * the list.
 */
package com.qihoo.livecloud.gp.recorder.watermark;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class GPWaterMarkForHRecordManager {
    
    private static final int WATER_POOL_SIZE = 4;
    private List<GPWaterMarkForHRecord> waterMarkPool;

    public GPWaterMarkForHRecordManager() {
        waterMarkPool = new ArrayList<GPWaterMarkForHRecord>();
    }

    public boolean addWaterMark(Bitmap img, int x, int y) {
        if(waterMarkPool.size() < WATER_POOL_SIZE) {
            waterMarkPool.add(new GPWaterMarkForHRecord(img, x , y));
            return true;
        }
        return false;
    }

    public List<GPWaterMarkForHRecord> getWaterMarkPool() {
        return waterMarkPool;
    }

    public void clear() {
        for (GPWaterMarkForHRecord waterMark : waterMarkPool) {
            waterMark.clear();
        }
        waterMarkPool.clear();
        // With the list set to null, addWaterMark and getWaterMarkPool no longer have a pool to
        // work on, so a manager cannot be used again after clear.
        waterMarkPool = null;
    }
}
