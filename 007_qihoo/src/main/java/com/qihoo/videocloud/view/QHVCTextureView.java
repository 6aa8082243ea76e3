/*
 * Provides a TextureView that implements ILiveCloudDisplay and listens to its own surface texture
 * events. It turns surface availability and destruction, plus pause, resume and render queries,
 * into string commands for the player's setSurface. The current SurfaceTexture is kept in a
 * DisplayCtrl so those later commands can resend it. Commands reach the player only after
 * setPlayer has supplied a player and on_play has set the play flag; before that, and after
 * on_stop, they are logged and dropped. The viewport is still sent whenever a player is set.
 */
package com.qihoo.videocloud.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.videocloud.IQHVCPlayer;

/**
 * TEXTURE 播放View
 *
 */
public class QHVCTextureView extends TextureView implements TextureView.SurfaceTextureListener, ILiveCloudDisplay {
    private static final String TAG = "TexturePlayView";
    /**
     * Set through setHandle and used here only in log output.
     */
    private int handle = 0;
    private DisplayCtrl m_dis_ctrl = null;
    private IQHVCPlayer mLiveCloudPlayer;

    private boolean m_is_play = false;

    /**
     * Holds the most recent SurfaceTexture, or null after destruction, so that pause, resume and
     * query commands can reuse it.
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

    public QHVCTextureView(Context context) {
        super(context);
        initialize();
    }

    public QHVCTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * With no player set, setViewport and setSurface do nothing.
     */
    public void setPlayer(IQHVCPlayer player) {
        mLiveCloudPlayer = player;
    }

    private void initialize() {
        m_dis_ctrl = new DisplayCtrl();
        // Registers the view for its own texture callbacks; without it, none of the
        // onSurfaceTexture methods would run and no surface would reach the player.
        setSurfaceTextureListener(this);
    }

    @Override
    public void setHandle(int id) {
        PlayerLogger.e(TAG, "setPlayerId handle=" + id);
        this.handle = id;
    }

    @Override
    public void stopRender() {
        PlayerLogger.d(TAG, "stopRender");
    }

    /**
     * Opens the gate checked in setSurface; a texture that became available earlier is not resent
     * here, so resumeSurface or a render query is what delivers it.
     */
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

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        PlayerLogger.d(TAG, "onSurfaceTextureAvailable width=" + width + " height=" + height);
        // Stores the texture before sending, so it stays available for later commands even if this
        // "new" command is dropped because play has not started.
        m_dis_ctrl.setSurfaceTexture(surfaceTexture);
        // Sends origin 0,0 and the full view size, whether or not play has started.
        setViewport(0, 0, width, height);
        setSurface("new", m_dis_ctrl.getSurfaceTexture());
    }

    /**
     * Size changes are not forwarded, so the player keeps the viewport sent when the texture
     * became available.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        PlayerLogger.d(TAG, "onSurfaceTextureDestroyed");
        // Clearing first means the "destroy" command carries null, and later resume or query calls
        // find no texture.
        m_dis_ctrl.setSurfaceTexture(null);
        setSurface("destroy", m_dis_ctrl.getSurfaceTexture());

        // Returning true lets the TextureView release the SurfaceTexture itself once this callback
        // returns.
        return true;
    }

    private void setViewport(int x, int y, int viewx, int viewy) {
        if (mLiveCloudPlayer != null) {
            mLiveCloudPlayer.setSurfaceViewport(x, y, viewx, viewy);
        }
    }

    private void setSurface(String cmd, SurfaceTexture surfaceTexture) {
        PlayerLogger.i(TAG, "setSurface texture=" + surfaceTexture + " m_is_play=" + m_is_play + " handle=" + handle);
        if (m_is_play && mLiveCloudPlayer != null) {
            mLiveCloudPlayer.setSurface(cmd, surfaceTexture);
        }
    }

    public void pauseSurface() {
        PlayerLogger.i(TAG, "pauseSurface");
        // Sends null but keeps the stored texture, so resumeSurface can hand the same one back.
        setSurface("pause", null);
    }

    public void resumeSurface() {
        PlayerLogger.i(TAG, "resumeSurface");
        setSurface("resume", m_dis_ctrl.getSurfaceTexture());
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Other message ids are ignored; a query is answered only when a texture is stored and, like
     * every command, only while playing.
     */
    public void render_proc(long i_msgId, long i_msgVal) {
        // 1: render queries the surface, 2: surface size changed (width in the high 16 bits, height in the low 16 bits)
        if (i_msgId == 1L) {
            PlayerLogger.d(TAG, "suface DEVICE_RENDER_QUERY_SURFACE");
            SurfaceTexture surfaceTexture = m_dis_ctrl.getSurfaceTexture();
            if (null != surfaceTexture) {
                setSurface("query", surfaceTexture);
            }
        } else if (i_msgId == 2L) {
            // Example: an i_msgVal of 0x050002D0 shifts down to 0x0500, giving width 1280, and
            // masks to 0x02D0, giving height 720; both sizes are only logged.
            int nWidth = (int) ((i_msgVal >> 16) & 0xffff);
            int nHeight = (int) (i_msgVal & 0xffff);
            PlayerLogger.d(TAG, "suface change " + i_msgVal + " width " + nWidth + " height " + nHeight);
        }
    }
}
