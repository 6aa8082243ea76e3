/*
 * Process-wide singleton that counts uploaded bytes, throttles uploading threads to a configured
 * rate, and estimates the current upload speed. increaseUploadByteCount adds to an atomic counter
 * and may sleep the caller; takeSample, called repeatedly, records the running byte total at most
 * once per second and recomputes the speed over roughly the last 30 seconds; reset clears counters
 * and samples before a new upload. Samples and timing fields are guarded by the instance lock,
 * while the byte counter is atomic so writers need no lock.
 */
package com.qihoo.livecloud.upload.core;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedMeterManager {

    /**
     * The sample list holds at most twice this, 60 entries, which at one sample per second covers
     * about a minute.
     */
    private static final int SAMPLE_SIZE = 30;
    private static final long INTERVAL_AVERAGE_SPEED = 30 * 1000;

    private static SpeedMeterManager mInstance;
    private final AtomicLong mOutBytes = new AtomicLong();

    private long mUploadBeginTime = 0;

    class ByteLog {
        long time;
        long byteCount;

        ByteLog(long time, long byteCount) {
            this.time = time;
            this.byteCount = byteCount;
        }
    }

    private long mLastTakeSampleTime = 0;
    private final LinkedList<ByteLog> mSampleList = new LinkedList<ByteLog>();
    /**
     * One-element array so the static calculateSpeed can write the result in place; getUploadSpeed
     * reads it without the lock.
     */
    private final int[] mCurrentSpeed = new int[1];

    // 以K 为单位
    private int limitUploadSpeed = 0;

    public static synchronized SpeedMeterManager getInstance() {
        if (mInstance == null) {
            mInstance = new SpeedMeterManager();
        }
        return mInstance;
    }

    public void setUploadLimitSpeed(int speed) {
        limitUploadSpeed = speed;
    }

    /**
     * 获取当前网速
     *
     * @return 返回当前网络的上传网速
     */
    public int getUploadSpeed() {
        return this.mCurrentSpeed[0];
    }

    public void increaseUploadByteCount(int bytes) {
        // Zero or negative counts are ignored, so they neither start the clock nor trigger
        // throttling.
        if (bytes <= 0) {
            return;
        }

        mOutBytes.addAndGet(bytes);

        synchronized (this) {
            // The first counted bytes only start the clock; this call returns without throttling.
            if (mUploadBeginTime == 0) {
                mUploadBeginTime = System.currentTimeMillis();
                return;
            }
        }

        // Allowed bytes = elapsed ms × limit in K × 1024 / 1000; e.g. 2000 ms at a limit of 100
        // gives 204800 bytes. A limit of 0 gives 0, which skips the loop, so no throttling.
        long allowByte = (System.currentTimeMillis() - mUploadBeginTime)* limitUploadSpeed*1024/1000;
        int count = 0;

        // Waits in 50 ms steps while the total exceeds the allowance, at most 20 steps (1 s) per
        // call, then returns even if still over.
        while ((mOutBytes.longValue() > allowByte) && (allowByte > 0) && (count < 20)) {
            sleep(50);
            allowByte = (System.currentTimeMillis() - mUploadBeginTime)* limitUploadSpeed*1024/1000;
            count += 1;
        }
    }

     public synchronized void reset() {
        mOutBytes.set(0);
        mSampleList.clear();
        mLastTakeSampleTime = 0;
        mUploadBeginTime = 0;
    }

    /**
     * 首次调用 1s 之后开始采样，最多保存 2 * SAMPLE_SIZE 个采样点
     */
    public synchronized void takeSample() {
        // The first call only stamps the time, so the first sample is taken about one second
        // later.
        if (mLastTakeSampleTime == 0) {
            mLastTakeSampleTime = System.currentTimeMillis();
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastTakeSampleTime < 1000) {
            return;
        }
        mLastTakeSampleTime = currentTime;

        // Newest sample goes first; each sample stores the running byte total, not the bytes since
        // the last sample.
        mSampleList.addFirst(new ByteLog(currentTime, mOutBytes.longValue()));
        int sampleListSize = mSampleList.size();
        if (sampleListSize > SAMPLE_SIZE * 2) {
            while (mSampleList.size() > 2 * SAMPLE_SIZE) {
                mSampleList.removeLast();
            }
        }

        averageSpeed(mSampleList, INTERVAL_AVERAGE_SPEED, mCurrentSpeed);
    }

    private void averageSpeed(LinkedList<ByteLog> sampleList, long interval, int[] result) {
        int sampleSize = sampleList.size();
        if (sampleSize <= 1) {
            result[0] = 0;
            return;
        }

        ByteLog sampleStart = sampleList.get(0);
        ByteLog sampleEnd = null;
        ByteLog temp;

        // Looks for the newest sample older than 30 s before the latest one, e.g. latest at 100000
        // ms gives a target of 70000 ms.
        long targetTime = sampleStart.time - interval;
        int size = sampleSize;

        // The loop stops one short of the last index; when no sample is old enough, the fallback
        // below uses the oldest sample.
        for (int i = 0; i < size - 1; i++) {
            temp = sampleList.get(i);
            if (temp.time < targetTime) {
                sampleEnd = temp;
                break;
            }
        }

        // 如果没有找到的话，就取最后一个样本，这样也最完整的记录
        if (sampleEnd == null) {
            sampleEnd = sampleList.get(sampleSize - 1);
        }

        calculateSpeed(sampleStart, sampleEnd, result);
    }

    private static final void calculateSpeed(ByteLog sampleStart, ByteLog sampleEnd, int[] speed) {
        if (sampleStart != null && sampleEnd != null) {
            // Result is bytes per second between the two samples, e.g. 300000 bytes over 30 s
            // gives 10000.
            float interval = (sampleStart.time - sampleEnd.time) / 1000f;
            if (interval <= 0) {
                speed[0] = 0;
            } else {
                int downstream = (int) (sampleStart.byteCount - sampleEnd.byteCount);
                speed[0] = (int) ((float) downstream / interval);
            }
        } else {
            // 没有采样点，无法计算
            speed[0] = 0;
        }
    }

    /**
     * An interrupt only ends the current 50 ms wait; the throttle loop carries on with its next
     * step.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
