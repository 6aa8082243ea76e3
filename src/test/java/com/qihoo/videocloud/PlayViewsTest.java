/*
 * Checks two display paths of the player under Robolectric. The first is a GLTextureView that gets
 * its surface by hand and is then set as the player's display; its draw count and render size are
 * read from ShadowJPlayer. The second is the matrix that TexturePlayView sets for each render
 * mode, found by mapping the view's bounds through getTransform.
 */
package com.qihoo.videocloud;

import static com.qihoo.videocloud.QHVCPlayerTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.view.GLTextureView;
import com.qihoo.livecloud.view.TexturePlayView;
import com.qihoo.videocloud.view.QHVCTextureView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.player.ShadowJPlayer;

/**
 * The player's other displays: GLTextureView, which has the native player draw on its own GL
 * thread, and TexturePlayView's fitting of the video into the view.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayViewsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = QHVCPlayerTest.startSdk();
    }

    @Test
    public void glTextureViewDrawsThePlayerWhileItIsTheDisplay() throws Exception {
        GLTextureView view = new GLTextureView(app);
        SurfaceTexture texture = new SurfaceTexture(0);
        // what the window does once the view is attached
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        final QHVCPlayer player = (QHVCPlayer) QHVCPlayerBuilder.getInstance().getPlayer(app);
        player.setDisplay(view);
        assertEquals(0, player.setDataSource(IQHVCPlayer.PLAYTYPE_VOD,
                Mp4.write(tmp.newFile("clip.mp4"), 3000, 320, 240).getPath(), "channel_1"));
        player.setSurface("test", new SurfaceTexture(0));   // what the app answers the surface query with
        final boolean[] prepared = new boolean[1];
        player.setOnPreparedListener(() -> prepared[0] = true);
        player.prepareAsync();
        waitFor(() -> prepared[0]);
        player.start();
        // Waiting for more than three frames shows the GL thread keeps drawing rather than drawing
        // once.
        waitFor(() -> ShadowJPlayer.framesDrawn(player.getPlayerId()) > 3);
        // The render size is the 640 x 360 handed to the surface listener, not the clip's 320 x
        // 240.
        assertArrayEquals(new int[]{640, 360}, ShadowJPlayer.renderSize(player.getPlayerId()));

        player.setDisplay(new QHVCTextureView(app));   // the GL view stops rendering
        // The pause lets a frame already under way land before the count is taken; the next 200 ms
        // must then add no frames.
        Thread.sleep(100);
        int drawn = ShadowJPlayer.framesDrawn(player.getPlayerId());
        Thread.sleep(200);
        assertEquals(drawn, ShadowJPlayer.framesDrawn(player.getPlayerId()));
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        player.release();
    }

    @Test
    public void texturePlayViewFitsTheVideoInOrAroundTheView() {
        TexturePlayView view = new TexturePlayView(app);
        view.layout(0, 0, 1080, 1920);
        view.setVideoRatio(TexturePlayView.RENDER_MODE_IN, 16f / 9);
        // RENDER_MODE_IN: at 16:9, a width of 1080 gives a height of 607.5, and centred in 1920
        // that spans about 656..1264, leaving bars above and below.
        assertEquals(new RectF(0, 656, 1080, 1264), shown(view));
        view.setVideoRatio(TexturePlayView.RENDER_MODE_OUT, 16f / 9);
        // RENDER_MODE_OUT: at 16:9, a height of 1920 gives a width of about 3413, and centred on x
        // = 540 it spills about 1166 past each side.
        assertEquals(new RectF(-1166, 0, 2247, 1920), shown(view));
    }

    private static RectF shown(TexturePlayView view) {
        // Mapping the view's own bounds through its transform gives where the video lands in view
        // coordinates.
        RectF rect = new RectF(0, 0, view.getWidth(), view.getHeight());
        view.getTransform(new Matrix()).mapRect(rect);
        return rect;
    }
}
