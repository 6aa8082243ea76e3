/*
 * Shows a player's video in a TextureView and keeps the view's transform matched to the video's
 * aspect ratio. The surface lifecycle callbacks store the SurfaceTexture in DisplayCtrl and route
 * it through setSurface, which forwards it to the player only between onPlay and onStop. Pause,
 * resume and the render_proc query path resend the stored texture or null. updateTransform
 * recomputes the scale, offset and rotation whenever the size, ratio, display mode, rotation or
 * translation changes, and does nothing until a nonzero video ratio has been set.
 */
package com.qihoo.videocloud.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.TextureView;

import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.IQHVCPlayerAdvanced;

public class QHVCTextureView extends TextureView implements TextureView.SurfaceTextureListener, ILiveCloudDisplay {

    private static final String TAG = "TexturePlayView";

    /**
     * Player id received through setHandle; it is only written to the log.
     */
    private long handle = 0;
    private DisplayCtrl m_dis_ctrl = null;
    /**
     * Gates setSurface, so a texture that becomes available before onPlay reaches the player only
     * through a later resume or query.
     */
    private boolean m_is_play = false;

    //Player
    private IQHVCPlayerAdvanced mLiveCloudPlayer;

    /**
     * Keeps the current SurfaceTexture between callbacks so that resumeSurface and render_proc can
     * send it again.
     */
    class DisplayCtrl
    {
        private SurfaceTexture m_surfaceTexture = null;
        public DisplayCtrl()
        {
        }

        public void setSurfaceTexture(SurfaceTexture surTex)
        {
            m_surfaceTexture = null;

            m_surfaceTexture = surTex;
        }

        public SurfaceTexture getSurfaceTexture()
        {
            return m_surfaceTexture;
        }
    }

    public QHVCTextureView(Context context) {
        super(context);
        initialize();
    }

    public QHVCTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void setPlayer(IQHVCPlayerAdvanced player){
        mLiveCloudPlayer = player;
    }

    private void initialize() {
        m_dis_ctrl = new DisplayCtrl();
        setSurfaceTextureListener(this);
    }

    @Override
    public void setHandle(long playerId) {
        PlayerLogger.e(TAG,"setPlayerId handle=" + playerId);
        handle = playerId;
    }

    @Override
    public void stopRender() {
        PlayerLogger.d(TAG,"stopRender");
    }

    public void onPlay() {
        m_is_play = true;
        PlayerLogger.i(TAG,"on_play");
    }

    public void onStop() {
        m_is_play = false;
        PlayerLogger.i(TAG,"on_stop");
    }

    @Override
    public void startRender() {
        PlayerLogger.d(TAG, "startRender");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        PlayerLogger.d(TAG, "onSurfaceTextureAvailable width="+width+" height="+height);

        // The texture is stored before it is forwarded so it can be resent later even if playback
        // has not started yet.
        m_dis_ctrl.setSurfaceTexture(surfaceTexture);
        setSurface("new" , m_dis_ctrl.getSurfaceTexture());
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        PlayerLogger.d(TAG, "onSurfaceTextureDestroyed");

        // Clears the stored texture, so a resumeSurface after destruction sends null rather than a
        // dead texture.
        m_dis_ctrl.setSurfaceTexture(null);

        setSurface("destroy", m_dis_ctrl.getSurfaceTexture());

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    /**
     * The from label is passed through to the player along with the texture.
     */
    private void setSurface(String from, SurfaceTexture texture)
    {
        PlayerLogger.i(TAG, "setSurface texture=" + texture + " m_is_play=" + m_is_play + " handle=" + handle);

        if (m_is_play) {
            if(mLiveCloudPlayer!=null){
                mLiveCloudPlayer.setSurface(from, texture);
            }
            // Only a live texture gets a transform, because a null texture has nothing to display.
            if (texture != null){
                updateTransform();
            }
        }
    }

    public void pauseSurface(){
        PlayerLogger.i(TAG, "pauseSurface");

        // Sends null without clearing the stored texture, so resumeSurface can hand the same
        // texture back.
        setSurface("pause", null);
    }

    public void resumeSurface(){
        PlayerLogger.i(TAG, "resumeSurface");

        setSurface("resume", m_dis_ctrl.getSurfaceTexture());
    }
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // do nothing
    }

    public void render_proc(long i_msgId, long i_msgVal) {
        // Resends the stored texture when one exists; when none is stored, nothing happens.
        if (i_msgId == 1) {
            PlayerLogger.d(TAG, "suface DEVICE_RENDER_QUERY_SURFACE");
            SurfaceTexture surfaceTexture = m_dis_ctrl.getSurfaceTexture();
            if (surfaceTexture != null) {
                setSurface("query", surfaceTexture);
            }
        } else if (i_msgId == 2) {
            // width in bits 16..31, height in bits 0..15
            int nWidth = (int) ((i_msgVal >> 16) & 0xffff);
            // For example, i_msgVal 0x04380780 gives width 0x0438 = 1080 and height 0x0780 = 1920.
            int nHeight = (int) (i_msgVal & 0xffff);

            // The reported size is only logged; it does not change the transform.
            PlayerLogger.d(TAG, "suface change " + i_msgVal + " width " + nWidth + " height " + nHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.d(TAG, "TextureView onSizeChanged  width " + w + " height " + h);

        updateTransform();
    }

    /**
     * A value of -1 means not yet resolved; updateTransform fills it from the player, or uses
     * RENDER_MODE_IN when no player is set.
     */
    private int mVideoRendMode = -1;
    /**
     * Video width divided by height; 0 disables updateTransform.
     */
    private float mVideoRatio = 0.0f;
    private boolean mOnlyMatchVideoSize = false;
    /**
     * A translation of 0 on an axis means the video is centred on that axis.
     */
    private int mTranslateX = 0;
    private int mTranslateY = 0;
    private float mRotateZ = 0.0f;

    public void setVideoRatio(float videoRatio) {
        mVideoRatio = videoRatio;
        PlayerLogger.d(TAG, "TextureView setVideoRatio renderMode: " + mVideoRendMode + " videoRatio: " + videoRatio);
        updateTransform();
    }

    public void setVideoRatio(float videoRatio, boolean onlyMatchVideoSize) {
        mVideoRatio = videoRatio;
        mOnlyMatchVideoSize = onlyMatchVideoSize;
        PlayerLogger.d(TAG, "TextureView setVideoRatio renderMode: " + mVideoRendMode + " videoRatio: " + videoRatio + " onlyMatchVideoSize: " + onlyMatchVideoSize);
        updateTransform();
    }

    /**
     * For example, a 1080x1920 view with ratio 16/9 and no rotation: in RENDER_MODE_IN, 1080 <=
     * 1920*1.778 holds, so the size is 1080x608 and top is (1920-608)/2 = 656. In RENDER_MODE_OUT
     * the check fails, so the size is 3413x1920 and left is (1080-3413)/2 = -1166.5.
     */
    private void updateTransform() {
        if( mVideoRatio == 0)
            return;

        if (mVideoRendMode == -1) {
            if(mLiveCloudPlayer !=null) {
                mVideoRendMode = mLiveCloudPlayer.getRenderMode();
            }else{
                mVideoRendMode = IQHVCPlayerAdvanced.RENDER_MODE_IN;
            }
        }

        double videoRatio = mVideoRatio;
        float playerRotation = 0.0f;

        if(mLiveCloudPlayer !=null) {
            playerRotation = mLiveCloudPlayer.getPropertyRotate();
        }

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Only the player's own rotation inverts the ratio, while the view sides are swapped below
        // based on the total including mRotateZ.
        if( playerRotation == 90.0f || (playerRotation == 270.0f )){
            videoRatio = 1.0/ mVideoRatio;
        }

        playerRotation += mRotateZ;

        // Swapping the view sides lets the fit be computed in the rotated frame, which postRotate
        // later turns back.
        if (playerRotation == 90.0f || (playerRotation == 270.0f ) ) {
            viewWidth = getHeight();
            viewHeight = getWidth();
        }

        int realViewWidht = viewWidth;
        int realViewHeight = viewHeight;

        // mode 0: fit the video inside the view; mode 1: fill the view, cropping the video
        if(mVideoRendMode == IQHVCPlayerAdvanced.RENDER_MODE_IN) {
            if ( viewWidth <= (viewHeight * videoRatio) ) {
                realViewWidht = viewWidth;
                realViewHeight = (int) (realViewWidht / videoRatio + 0.5);
            } else {
                realViewHeight = viewHeight;
                realViewWidht = (int) (realViewHeight * videoRatio + 0.5);
            }
        } else if (mVideoRendMode == IQHVCPlayerAdvanced.RENDER_MODE_OUT) {
            if (mOnlyMatchVideoSize) {
                PlayerLogger.d(TAG, "TextureView RENDER_MODE_OUT OnlyMatchVideoSize==true");
                // Ignores the view's shape: a landscape video takes the full view height and any
                // other video takes the full width.
                if (videoRatio > 1) {
                    realViewHeight = viewHeight;
                    realViewWidht = (int) (realViewHeight * videoRatio + 0.5);
                } else {
                    realViewWidht = viewWidth;
                    realViewHeight = (int) (realViewWidht / videoRatio + 0.5);
                }
            } else {
                if ( viewWidth >= (viewHeight * videoRatio) ) {
                    realViewWidht = viewWidth;
                    realViewHeight = (int) (realViewWidht / videoRatio + 0.5);//避免一些险情时四舍五入精度导致的差异
                } else{
                    realViewHeight = viewHeight;
                    realViewWidht = (int) (realViewHeight * videoRatio + 0.5);//避免一些险情时四舍五入精度导致的差异
                }
            }
        }

        RectF previewRect = new RectF(0, 0, getWidth(), getHeight());
        float left = mTranslateX;
        float top = mTranslateY;
        // Zero offsets fall back to centring, which gives a negative offset when the video is
        // larger than the view, as in cropping mode.
        if(left == 0){
            left = (previewRect.width() - realViewWidht) / 2;
        }
        if(top == 0){
            top = (previewRect.height() - realViewHeight) / 2;
        }
        RectF surfaceDimensions = new RectF(left, top, realViewWidht+left, realViewHeight+top);

        PlayerLogger.d(TAG,"TextureView updateTransform  left " + surfaceDimensions.left + " top " + surfaceDimensions.top + " right " + surfaceDimensions.right + " bottom " + surfaceDimensions.bottom);
        try {
            Matrix matrix = new Matrix();
            if(matrix != null) {
                Matrix old = this.getMatrix();
                if(old != null){
                    matrix.set(old);
                }
                // Maps the whole view rectangle onto the computed video rectangle, then rotates
                // about the view centre by the combined angle.
                matrix.setRectToRect(previewRect, surfaceDimensions, Matrix.ScaleToFit.FILL);
                matrix.postRotate(playerRotation, previewRect.centerX(), previewRect.centerY());
                this.setTransform(matrix);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Overrides the mode taken from the player, because updateTransform resolves the mode only
     * while it is -1.
     */
    public void setDisplayMode(int mode) {
        PlayerLogger.i(TAG, "setDisplayMode mode : " + mode);
        mVideoRendMode = mode;
        updateTransform();
    }

    public void setRotate(float angleZ) {
        PlayerLogger.i(TAG, " angleZ : " + angleZ);
        mRotateZ = angleZ;
        updateTransform();
    }

    public void setTranslate(int x, int y) {
        PlayerLogger.i(TAG, "setTranslate x : " + x + " y : " + y);
        mTranslateX = x;
        mTranslateY = y;
        updateTransform();
    }

    public void setBackgroundDrawable(Drawable background) {
        // On API N and later, TextureView throws for a non-null background, so the drawable is
        // dropped there with a warning; a null background is never passed on at any level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && background != null) {
            super.setBackgroundDrawable(background);
        } else {
            PlayerLogger.w(TAG, "android api level = " + Build.VERSION.SDK_INT + ", param background = " + background);
        }
    }
}
