package com.qihoo.livecloud.faceu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.qihoo.faceapi.QhFaceApi;
import com.qihoo.faceapi.util.QhFaceInfo;
import com.qihoo.livecloud.hc.HCSprite2d;
import com.qihoo.livecloud.hc.HCTexture2dProgram;
import com.qihoo.livecloud.recorder.logUtil.RecorderLogger;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Face sticker state shared by the kit (face detection), the preview renderer and the encoder:
 * the latest face points, whether a sticker and the face points are in use, how often the
 * sticker plays, and the drawing of its current frames on the face.
 */
public class QHVCDrawEff2 {
    private static final String TAG = "QHVCDrawEff2";
    /** Folder under the app's files that holds the face library's models. */
    public static final String FACE_MODEL_DIR = "qhface";

    /** Latest face points, x0, y0, x1, y1, ... in the detection frame. */
    public volatile float[] points;
    /** Faces found lately, newest on top. */
    public final Stack<PointF[]> stack_faces = new Stack<>();
    public final Object stack_lock = new Object();

    private volatile boolean mUseEff;
    private volatile boolean mUseFacePoint;
    private volatile boolean mUseEffMask;
    private volatile int mPlayTimes;
    private int mCacheNum;
    private int mFrame;
    private final Map<String, Bitmap> mCache = new LinkedHashMap<>();
    private final int[] mTextures = {0, 0};
    private QhTracker mTracker;

    /**
     * Finds the face in small NV21 frames through the face library.
     */
    public static class QhTracker {
        private final Context mContext;
        private final boolean mReady;

        QhTracker(Context context) {
            mContext = context;
            String models = new File(context.getFilesDir(), FACE_MODEL_DIR).getPath();
            mReady = QhFaceApi.qhFaceDetectInit(models, 1, false) == 0;
            if (!mReady) {
                RecorderLogger.e(TAG, "face detection did not start with models at " + models);
            }
        }

        /**
         * @param front whether the frame comes from the front camera
         * @return the first face, its points in the upright frame, or null
         */
        public QhFaceInfo detectedFace(byte[] nv21, int width, int height, boolean front) {
            if (!mReady || !QhFaceApi.isAuthorizeSuccess()) {
                return null;
            }
            boolean landscape = mContext.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            int rotation = landscape ? 0 : (front ? 270 : 90);
            QhFaceInfo[] faces = QhFaceApi.faceDetectYUV(nv21, width, height, rotation);
            return faces == null || faces.length == 0 ? null : faces[0];
        }
    }

    public QhTracker getQhTracker(Context context) {
        if (mTracker == null) {
            mTracker = new QhTracker(context);
        }
        return mTracker;
    }

    /**
     * @return 1 for a sticker on this device (its folder, or the config file in it), 0 otherwise
     */
    public static int TypeOfRes(String res) {
        if (res == null || res.isEmpty()) {
            return 0;
        }
        File file = new File(res);
        if (file.isDirectory()) {
            file = new File(file, QHVCEffectManager.CONFIG_NAME);
        }
        return file.isFile() ? 1 : 0;
    }

    public boolean getUseEff() {
        return mUseEff;
    }

    public void setUseEff(boolean useEff) {
        mUseEff = useEff;
    }

    public boolean getUseFacePoint() {
        return mUseFacePoint;
    }

    public void setUseFacePoint(boolean useFacePoint) {
        mUseFacePoint = useFacePoint;
    }

    /** In mask mode the sticker's first item covers the whole face instead of hanging on a point. */
    public void setUseEffMask(boolean useEffMask) {
        mUseEffMask = useEffMask;
    }

    /** How many times the sticker plays, 0 or less for no end. */
    public void setPalyTimes(int times) {
        mPlayTimes = times;
    }

    /** How many decoded frames are kept. */
    public synchronized void SetCacheNum(int num) {
        mCacheNum = num;
    }

    /** Drops the decoded frames and starts the sticker from its first frame. */
    public synchronized void clearCache() {
        for (Bitmap bitmap : mCache.values()) {
            bitmap.recycle();
        }
        mCache.clear();
        mFrame = 0;
    }

    /**
     * Draws the sticker's current frames on the face.
     *
     * @param face      face points in the detection frame (detWidth x detHeight, y down)
     * @param width     width of the frame drawn into
     * @param height    height of the frame drawn into
     * @param proj      projection from frame pixels to clip space
     * @param scaleX    detection frame to drawn frame, across
     * @param scaleY    detection frame to drawn frame, down
     * @param forEncoder true when drawing into the encoder; the preview draw moves the sticker on
     * @param mirror    whether the drawn frame is mirrored left to right
     * @param useQhFace whether the points come from the face library
     */
    public synchronized void drawEffect(PointF[] face, int detWidth, int detHeight, int width, int height,
                                        float[] proj, float scaleX, float scaleY, QHVCEffectManager manager,
                                        HCTexture2dProgram program, HCSprite2d sprite, boolean forEncoder,
                                        boolean mirror, boolean useQhFace) {
        List<QHVCEffectManager.Item> items = manager.getItems();
        if (!mUseEff || !useQhFace || items.isEmpty() || face.length == 0) {
            return;
        }
        int loopLength = 0;
        for (QHVCEffectManager.Item item : items) {
            loopLength = Math.max(loopLength, item.frames.size());
        }
        if (mPlayTimes > 0 && mFrame >= loopLength * mPlayTimes) {
            mUseEff = false;
            return;
        }
        PointF[] points = new PointF[face.length];
        for (int i = 0; i < face.length; i++) {
            float x = face[i].x * scaleX;
            points[i] = new PointF(mirror ? width - x : x, face[i].y * scaleY);
        }
        int[] pair = manager.getFacePoints();
        PointF a = points[Math.min(pair[0], points.length - 1)];
        PointF b = points[Math.min(pair[1], points.length - 1)];
        float faceWidth = (float) Math.hypot(b.x - a.x, b.y - a.y);
        // the face's roll; GL turns counter-clockwise with y up
        float roll = (float) Math.toDegrees(Math.atan2(b.y - a.y, b.x - a.x));
        if (mirror) {
            roll = (float) Math.toDegrees(Math.atan2(a.y - b.y, a.x - b.x));
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (QHVCEffectManager.Item item : items) {
            Bitmap frame = frame(item.frames.get(mFrame % item.frames.size()));
            if (frame == null) {
                continue;
            }
            float w;
            float cx;
            float cy;
            if (mUseEffMask) {
                float[] box = box(points);
                w = box[2] - box[0];
                cx = (box[0] + box[2]) / 2f;
                cy = (box[1] + box[3]) / 2f;
            } else {
                PointF anchor = points[Math.min(item.anchor, points.length - 1)];
                w = item.width * faceWidth;
                cx = anchor.x + item.offsetX * faceWidth;
                cy = anchor.y + item.offsetY * faceWidth;
            }
            float h = w * frame.getHeight() / frame.getWidth();
            sprite.setTexture(upload(frame, forEncoder ? 1 : 0));
            sprite.setScale(w, -h);
            sprite.setRotation(-roll);
            sprite.setPosition(cx, height - cy);
            sprite.draw(program, proj);
            if (mUseEffMask) {
                break;
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        if (!forEncoder) {
            mFrame++;
        }
    }

    private static float[] box(PointF[] points) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (PointF p : points) {
            box[0] = Math.min(box[0], p.x);
            box[1] = Math.min(box[1], p.y);
            box[2] = Math.max(box[2], p.x);
            box[3] = Math.max(box[3], p.y);
        }
        return box;
    }

    private Bitmap frame(File file) {
        String key = file.getPath();
        Bitmap bitmap = mCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(key);
            if (bitmap == null) {
                RecorderLogger.e(TAG, "can't decode sticker frame " + key);
                return null;
            }
            if (mCacheNum > 0) {
                if (mCache.size() >= mCacheNum) {
                    String eldest = mCache.keySet().iterator().next();
                    mCache.remove(eldest).recycle();
                }
                mCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    /** Uploads the frame into the texture of this drawing (0 preview, 1 encoder). */
    private int upload(Bitmap frame, int slot) {
        if (mTextures[slot] == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            mTextures[slot] = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[slot]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
        return mTextures[slot];
    }
}
