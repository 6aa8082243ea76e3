/*
 * Hands the SurfaceTexture of an Android TextureView to an ILiveCloudPlayer and scales the view's
 * content to a chosen fit mode. TextureView callbacks store the current texture in DisplayCtrl and
 * pass it through setSurface. setSurface forwards it to the player only after on_play and
 * setLiveCloudPlayer have been called. pauseSurface, resumeSurface and a query message in
 * render_proc resend null or the stored texture. updateTransform builds a Matrix from the view
 * size, the video aspect ratio and the render mode, and runs again on every size change or
 * setVideoRatio call.
 */
package com.qihoo.livecloud.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.qihoo.livecloud.ILiveCloudPlayer;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.utils.PlayerLogger;

/**
 * 纹理视图.
 */
public class TexturePlayView extends TextureView
        implements TextureView.SurfaceTextureListener,
        ILiveCloudDisplay {

    private static final String TAG = "TexturePlayView";

    public static int RENDER_MODE_IN = 0;
    public static int RENDER_MODE_OUT = 1;
    public static int RENDER_MODE_FULL = 2;

    private long playerId = 0;

    /**
     * Keeps the latest SurfaceTexture so that later pause, resume and query calls can resend it
     * after the listener callback has returned.
     */
    class DisplayCtrl {
        private SurfaceTexture m_surfaceTexture = null;

        public DisplayCtrl() {
        }

        public void setSurfaceTexture(SurfaceTexture surTex) {
            m_surfaceTexture = null;
            m_surfaceTexture = surTex;
        }

        public SurfaceTexture getSurfaceTexture() {
            return m_surfaceTexture;
        }
    }

    private DisplayCtrl m_dis_ctrl = null;
    /**
     * Gate for setSurface: while false, texture changes are stored but not forwarded to the
     * player.
     */
    private boolean m_is_play = false;

    private ILiveCloudPlayer mLiveCloudPlayer;

    public TexturePlayView(Context context) {
        super(context);
        initialize();
    }

    public TexturePlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void setLiveCloudPlayer(ILiveCloudPlayer player) {
        mLiveCloudPlayer = player;
    }

    private void initialize() {
        m_dis_ctrl = new DisplayCtrl();

        setSurfaceTextureListener(this);
    }

    @Override
    public void setHandle(long playerId) {
        PlayerLogger.i(TAG, "setPlayerId playerId=" + playerId);
        this.playerId = playerId;
    }

    @Override
    public void stopRender() {
        PlayerLogger.d(TAG, "stopRender");
    }

    public void on_play() {
        m_is_play = true;
        PlayerLogger.i(TAG, "on_play");
    }

    public void on_stop() {
        m_is_play = false;
        PlayerLogger.i(TAG, "on_stop");
    }

    @Override
    public void startRender() {
        PlayerLogger.d(TAG, "startRender");
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        PlayerLogger.d(TAG, "onSurfaceTextureAvailable width=" + width + " height=" + height);

        m_dis_ctrl.setSurfaceTexture(surfaceTexture);
        setSurface("new", m_dis_ctrl.getSurfaceTexture());
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Clearing the stored texture first means a later resumeSurface or query passes null instead
     * of the destroyed texture. Returning true lets TextureView release the SurfaceTexture itself.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        PlayerLogger.d(TAG, "onSurfaceTextureDestroyed");
        m_dis_ctrl.setSurfaceTexture(null);
        setSurface("destroy", m_dis_ctrl.getSurfaceTexture());
        return true;
    }

    private void setSurface(String from, SurfaceTexture texture) {
        PlayerLogger.i(TAG, "setSurface texture=" + texture + " m_is_play=" + m_is_play + " playerId=" + playerId);
        // The from string names the triggering event: new, destroy, pause, resume or query.
        if (m_is_play && mLiveCloudPlayer != null) {
            mLiveCloudPlayer.setSurface(from, texture);
        }
    }

    public void pauseSurface() {
        PlayerLogger.i(TAG, "pauseSurface");
        setSurface("pause", null);
    }

    public void resumeSurface() {
        PlayerLogger.i(TAG, "resumeSurface");
        setSurface("resume", m_dis_ctrl.getSurfaceTexture());
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void render_proc(long i_msgId, long i_msgVal) {
        // Message 1 resends the stored texture, so the player can get a surface that became
        // available before on_play. Nothing is sent when no texture is stored.
        if (i_msgId == 1) {//DEVICE_RENDER_QUERY_SURFACE
            PlayerLogger.d(TAG, "surface DEVICE_RENDER_QUERY_SURFACE");
            SurfaceTexture texture = m_dis_ctrl.getSurfaceTexture();
            if (null != texture) {
                setSurface("query", texture);
            }

        } else if (i_msgId == 2) {//DEVICE_RENDER_SURFACE_CHANGE
            //i_msgVal: width(16:31), height(0:15).
            int nWidth = (int) ((i_msgVal >> 16) & 0xFFFF);
            // Width sits in bits 16 to 31 and height in bits 0 to 15: 83886800 is (1280 << 16) |
            // 720, which gives 1280 by 720. The values are only logged.
            int nHeight = (int) (i_msgVal & 0xFFFF);
            PlayerLogger.d(TAG, "surface change " + i_msgVal + " width " + nWidth + " height " + nHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.d(TAG, "TextureView onSizeChanged  width "+w+" height " +h);
        // getWidth and getHeight have changed here, so the fit is recomputed.
        updateTransform();
    }



    /**
     * Behaves as video width divided by height, as the comparisons with viewHeight*mVideoRatio
     * show. 0 means not yet set, and updateTransform then does nothing.
     */
    private float mVideoRatio = 0;
    private int mVideoRendMode = 0;
    public void setVideoRatio(int renderMode, float videoRatio) {
        mVideoRatio = videoRatio;
        mVideoRendMode = renderMode;
        updateTransform();

    }

    private void updateTransform(){
        if(mVideoRatio == 0){
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        int displayWidth = viewWidth;
        int displayHeight = viewHeight;
        RectF previewRect = new RectF(0,0,viewWidth,viewHeight);
        // IN fits the whole video inside the view. For a 1080x1920 view with ratio 16/9, 1920*16/9
        // exceeds 1080, so the width is kept and the result is 1080x608.
        if(mVideoRendMode == RENDER_MODE_IN){
            if(viewWidth <= viewHeight*mVideoRatio ){
                displayWidth = viewWidth;
                displayHeight = (int) (viewWidth / mVideoRatio + 0.5);
            }else{
                displayWidth = (int) (viewHeight * mVideoRatio + 0.5);
                displayHeight = viewHeight;
            }
        }else if(mVideoRendMode == RENDER_MODE_OUT) {
            if(viewWidth >= viewHeight*mVideoRatio ){
                displayWidth = viewWidth;
                displayHeight = (int) (viewWidth / mVideoRatio + 0.5);
            }else{
                displayWidth = (int) (viewHeight * mVideoRatio + 0.5);
                displayHeight = viewHeight;
            }
        }else{
            //full
            displayWidth = viewWidth;
            // Any other mode, including RENDER_MODE_FULL, stretches the video to the view's full
            // size.
            displayHeight = viewHeight;
        }
        // Centres the target rectangle using integer division. For the OUT case above, left is
        // (1080-3413)/2 = -1166 and right is 2247, so the overflow is cut equally on both sides.
        RectF surfaceDimensions = new RectF((viewWidth - displayWidth) / 2, (viewHeight - displayHeight) / 2, (viewWidth - displayWidth) / 2 + displayWidth, (viewHeight - displayHeight) / 2 + displayHeight);
        PlayerLogger.d(TAG, "TextureView updateTransform  " +
                "left "+surfaceDimensions.left+" " +
                "top "+surfaceDimensions.top+" " +
                "right "+surfaceDimensions.right+" " +
                "bottom "+surfaceDimensions.bottom);
        Matrix matrix = new Matrix();
        // FILL maps the whole view rectangle onto the target rectangle. The texture content is
        // scaled by the ratio of target size to view size and shifted to the centred position.
        matrix.setRectToRect(previewRect,surfaceDimensions, Matrix.ScaleToFit.FILL);
        setTransform(matrix);

    }

}
