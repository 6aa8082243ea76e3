/*
 * Decides for each frame whether to drop it, in one of three modes: keep every frame, drop every
 * second frame, or drop frames that arrive sooner than a target interval. limate is the per-frame
 * entry point. It also keeps a running fps average over kept frames and a running average of the
 * interval between calls. After 30 one-second fps samples, autoChange may switch the mode, and
 * every switch through setType resets the counters.
 */
package com.zenvoria.tools;

import com.qihoo.livecloud.settings.GPWebrtcSettings;

public class GPFPSLimiter
{
    //编码设置
    private int type;//当前编码类型
    private boolean drop;//丢帧步骤标志

    //丢帧数据统计
    private int rdIndex;//运行丢帧Index
    private int rdCount;//运行丢帧计数

    //延时丢帧数据统计
    private long timeHolder;//时间统计器
    private int delay;//最近的延时长度

    //fps计数器
    private int nowFpsCount;//实时帧数统计
    private long fpsTimeHolder;//时间统计器

    //统计fps
    private int fps;//最近的fps
    private int rfIndex;//运行帧数统计Index
    private int rfCount;//运行帧数统计

    //delay统计
    private long delayTimeHolder;

    private static final int SAMPLE_RANGE = 30;//最大计数

    private static final int TARGET_FPS = 15;
    private static final int FPS_RANGE = 3;
    /**
     * The integer division runs before the cast, so TARGET_DELAY is 66 ms. DELAY_RANGE is 83 minus
     * 66, or 17 ms, giving an 83 ms ceiling.
     */
    private static final int TARGET_DELAY = Math.round((float)(1000 / TARGET_FPS));
    private static final int DELAY_RANGE = Math.round((float)(1000 / (TARGET_FPS - FPS_RANGE))) - TARGET_DELAY;
    private static final boolean AUTO_CHANGE = true;//是否自动切换type

    public static final int NO_DROP = 0;
    public static final int FRAME_DROP = 1;
    public static final int DELAY_DROP = 2;

    public GPFPSLimiter(){
        this(GPWebrtcSettings.getInstance().getFpsLimiterType());
    }
    public GPFPSLimiter(int t) 
    {
        setType(t);
    }
    private void clearData()
    {
        drop = false;
        rdIndex = 0;
        rdCount = 0;
        rfIndex = 0;
        rfCount = 0;
        // -1 marks a holder as unset. fps, delay and nowFpsCount are not reset, so the old
        // averages persist until new samples replace them.
        timeHolder = -1;
        delayTimeHolder = -1;
        fpsTimeHolder = -1;
    }


    public boolean limate() 
    {//返回false，不丢帧，返回true，执行丢帧
        boolean dropFrame;
        switch(type)
        {
            case FRAME_DROP:
                dropFrame = frameDropLimit();
                break;
            case DELAY_DROP:
                dropFrame = delayDropLimit();
                break;
            default:
                dropFrame = noDropLimit();
        }
        // Dropped frames do not count toward fps, but every call feeds the interval average.
        if(!dropFrame)
        {
            countFps();
        }
        countDelay();
        return dropFrame;
    }
    private boolean noDropLimit()
    {
        return false;
    }
    private boolean frameDropLimit()
    {
        // The flag toggles on each call: after a reset the first frame is kept, the second
        // dropped, and so on, which halves the rate.
        drop = !drop;
        if(!drop) return true;
        return false;
    }
    private boolean delayDropLimit()
    {
        long now = System.currentTimeMillis();
        if(timeHolder != -1)
        {
            // The local delay is the time since the last kept frame, while this.delay is the
            // average interval between calls. With calls 33 ms apart, the next call gives 33 < 66
            // and 33 + 33 = 66 < 83, so it is dropped. The call after that sees 66 and is kept,
            // for about 15 fps.
            long delay = now - timeHolder;
            if(delay < TARGET_DELAY && this.delay + delay < TARGET_DELAY + DELAY_RANGE)
            {
                return true;
            }
        }
        timeHolder = now;
        return false;
    }
    
    
    
    
    private void countFps()
    {
        nowFpsCount++;
        long now = System.currentTimeMillis();
        if(fpsTimeHolder == -1)
        {
            fpsTimeHolder = now;
        }
        long time = now - fpsTimeHolder;
        if(time >= 1000)
        {
            saveFps(nowFpsCount);
            fpsTimeHolder = -1;
            nowFpsCount = 0;
        }
    }
    private void saveFps(int nowFpsCount)
    {
        rfIndex++;
        rfCount += nowFpsCount;
        // This is an integer average of the per-second counts; after 30 samples, autoChange runs
        // and the sums restart.
        fps = rfCount / rfIndex;
        if(rfIndex >= SAMPLE_RANGE)
        {
            autoChange();
            rfIndex = 0;
            rfCount = 0;
        }
        System.out.println("GPFPSLimiter, now fps = " + nowFpsCount + "!");
    }
    private void countDelay()
    {
        if(delayTimeHolder == -1)
        {
            delayTimeHolder = System.currentTimeMillis();
            return;
        }
        long now = System.currentTimeMillis();
        int d = (int)(now - delayTimeHolder);
        saveDelay(d);
        delayTimeHolder = now;
    }
    private void saveDelay(int d)
    {
        rdIndex++;
        rdCount += d;
        delay = rdCount / rdIndex;
        if(rdIndex >= SAMPLE_RANGE)
        {
            rdIndex = 0;
            rdCount = 0;
        }
    }


    private void autoChange()
    {
        if(!AUTO_CHANGE) return;
        if(type == NO_DROP)
        {
            // From NO_DROP, 27 fps or more switches to FRAME_DROP and 18 or more to DELAY_DROP.
            // Measured fps counts only kept frames, so in FRAME_DROP a 30 fps source reads about
            // 15 and the mode stays.
            if(fps >= TARGET_FPS + 12)
            {
                setType(FRAME_DROP);
            }
            else if(fps >= TARGET_FPS + FPS_RANGE)
            {
                setType(DELAY_DROP);
            }
        }
        else if(type == FRAME_DROP)
        {
            if(fps <= TARGET_FPS - FPS_RANGE)
            {
                setType(DELAY_DROP);
            }
        }
        else if(type == DELAY_DROP)
        {
            if(fps <= TARGET_FPS - FPS_RANGE)
            {
                setType(NO_DROP);
            }
        }
    }
    public void setType(int t)
    {
        type = t;
        clearData();
        System.out.println("GPFPSLimiter, change to " + t + " type!");
    }
}
