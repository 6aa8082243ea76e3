/*
 * Keeps the subtitle choice (video path, font config, list of subtitle sources and the chosen
 * index) and hands it to a QHVCSubtitleProducer, which loads subtitles on its own thread. On the
 * GL thread, drawSubtitle asks the producer for the texture that matches the player's current
 * position and blends it over the frame. setVideoPath, setFontConfig and setPlayer need to be
 * called first, because loadAsync only logs and returns while any of these strings is empty.
 * freeGLSource releases the GL objects and destory stops the producer thread.
 */
package com.qihoo.videocloud.subtitle;

import android.opengl.GLES20;
import android.text.TextUtils;

import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.BaseShader;
import com.qihoo.videocloud.QHVCPlayer;

public class QHVCSubtitleManager {

    private BaseShader baseShader; // 字幕Shader
    /**
     * Texture id drawn in the previous frame, or a negative value when there is none; drawSubtitle
     * deletes it once the producer returns a different id.
     */
    private int mSubtitleTextId     = -1;
    private boolean mUseSubtitle    = false;

    // 字体相关
    private String   mFontConfig;
    private String   mVideoPath;
    private String[] mArraySubtitles;

    private int mCurrentIndex;
    private QHVCPlayer mPlayer;
    private QHVCSubtitleProducer mSubProducer = new QHVCSubtitleProducer();

    public synchronized int setVideoPath(String path){
        mVideoPath = path;
        return 0;
    }

    public synchronized int setFontConfig(String arg){
        mFontConfig = arg;
        return 0;
    }

    /**
     * useSubtitle becomes true even if loadAsync skips loading because of a bad index or empty
     * paths.
     */
    public synchronized int setSubtitles(String[] args, int index){
        mArraySubtitles = args;
        mCurrentIndex = index;
        mUseSubtitle = true;
        loadAsync();

        return 0;
    }

    public boolean useSubtitle() {
        return mUseSubtitle;
    }

    public synchronized void setPlayer(QHVCPlayer player) {
        mPlayer = player;
    }

    public synchronized int switchSubtitles(int index){
        // Asking for the current index again does nothing and reports -1; this includes turning
        // subtitles off when they are already off.
        if(mCurrentIndex == index){
            return -1;
        }

        if(mArraySubtitles == null){
            PlayerLogger.e("QHVCPlayer", "QHVCSubtitleManager switchSubtitles failed mArraySubtitles==null");
            return -1;
        }
        if(index > (mArraySubtitles.length - 1)){
            PlayerLogger.e("QHVCPlayer", "QHVCSubtitleManager switchSubtitles failed 数组越界");
            return -1;
        }
        // Any negative index passes the bounds check above and turns subtitles off; the worker
        // thread stays alive so a later switch can load again.
        if(index < 0){ // 关闭字幕
            mCurrentIndex = index;
            mSubProducer.destrory();
        }else{
            mCurrentIndex = index;
            loadAsync();
        }

        return 0;
    }

    /**
     * 字幕绘制入口
     */
    public synchronized int drawSubtitle(){

        // Stays -1 when the producer is not created or there is no player, so the old texture is
        // deleted and nothing is drawn.
        int new_subtitle_id = -1;
        if(mSubProducer.isCreate() && mPlayer != null){
            new_subtitle_id = mSubProducer.getTextureByTime(mPlayer.getCurrentPosition());
        }

        // The producer returns -2 while data is still loading, so the old texture is deleted here
        // too; for example, 7 followed by -2 deletes 7 and stores -2, and the next call deletes
        // nothing.
        if (mSubtitleTextId != new_subtitle_id && mSubtitleTextId >= 0) {
            GLES20.glDeleteTextures(1, new int[]{mSubtitleTextId}, 0);
        }

        if (new_subtitle_id >= 0) {
            if (baseShader == null) {
                baseShader = new BaseShader();
            }

            GLES20.glEnable(GLES20.GL_BLEND);
            // GL_ONE for the source and one-minus-source-alpha for the destination is the blend
            // used for premultiplied-alpha textures.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            baseShader.onDraw(new_subtitle_id, 0, 0, 0, 0, 0);
        }
        mSubtitleTextId = new_subtitle_id;
        return 0;
    }

    /**
     * Deletes GL objects, so it has to run on the thread that owns the GL context.
     */
    public synchronized void freeGLSource(){
        if(baseShader != null){
            baseShader.releaseShader();
            baseShader = null;
        }
        if(mSubtitleTextId >= 0){
            GLES20.glDeleteTextures(1, new int[]{mSubtitleTextId}, 0);
            mSubtitleTextId = -1;
        }
    }

    public synchronized void destory(){
        mUseSubtitle = false;
        mSubProducer.unInitThread();
    }

    /**
     * Calls initThread before the path checks, so the worker exists even when loading fails. Both
     * setters must run before create, because create only posts MSG_CREATE and the worker reads
     * these fields later.
     */
    private void loadAsync(){
        if(mArraySubtitles == null) return;
        if(mCurrentIndex >= mArraySubtitles.length || mCurrentIndex < 0) return;

        mSubProducer.initThread();
        if(TextUtils.isEmpty(mVideoPath)
        || TextUtils.isEmpty(mFontConfig)
        || TextUtils.isEmpty(mArraySubtitles[mCurrentIndex])){
            PlayerLogger.e("QHVCPlayer", "QHVCSubtitleManager loadAsync failed " + mVideoPath);
            return;
        }
        mSubProducer.setFontConfig(mFontConfig);
        mSubProducer.setSubtitles(mArraySubtitles[mCurrentIndex]);
        mSubProducer.create(mVideoPath);
    }
}
