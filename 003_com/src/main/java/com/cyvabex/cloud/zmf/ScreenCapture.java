/*
 * Mirrors the default display into a MediaProjection virtual display backed by an RGBA
 * ImageReader, throttles frames to a target rate, strips row padding, converts each frame to I420
 * and passes it to ZmfVideo.onCapture with a rotation angle. When no projection is held, start()
 * launches ZmfActivity and records the request, and createScreenCapture() replays start() once the
 * projection arrives. Orientation callbacks, gated by the system auto-rotate setting, snap the
 * device angle and swap capture width and height when the display's aspect flips. stop() tears
 * down the display, reader and settings observer, and destroyScreenCapture() also ends the
 * projection.
 */
package com.cyvabex.cloud.zmf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * As an OrientationEventListener, enable() in start() and disable() in stop() switch the
 * onOrientationChanged callbacks on and off.
 */
public class ScreenCapture extends OrientationEventListener {

    /**
     * Display rotation constant (0 to 3), device angle snapped to a multiple of 90, and the
     * combined angle sent with every frame.
     */
    private int mRotation = Surface.ROTATION_0;
    private int screenOrient = 0;
    private int mRotateAngle = 0;


    /**
     * Caches the default display, which later supplies both rotation and current size.
     */
    ScreenCapture(Context context) {
        super(context);
        _appCxt = context;

        mStarted = false;
        mIsStarting = false;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();

        ZmfVideo.CaptureScreen = "Screen_Capture_0";
        screenNum++;
    }

    /**
     * Source format code handed to convertToI420, set in start() when the RGBA_8888 reader is
     * created.
     */
    int _format;
    /**
     * I420 output, sized width*height*3/2 and reused while large enough.
     */
    ByteBuffer _bufI420;
    /**
     * Packed RGBA pixels with row padding removed; _midBuf holds one padded row during copying.
     */
    ByteBuffer _tempBuf;
    byte[] _midBuf;

    private Boolean mStarted;
    private Boolean mIsStarting;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private long mLastTimeMs;
    private int mDurationMs;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    private Handler mHandler;
    private Display mDisplay;
    /**
     * Static, so one projection is shared by every instance.
     */
    private static MediaProjection sMediaProjection;

    /**
     * Nonzero when system auto-rotate is on; when it is zero, screenOrient and mRotateAngle stop
     * updating.
     */
    private int _enableRotate = 1;

    Context _appCxt;
    private ContentObserver _observer = null;

    // Public virtual display that mirrors the default display's content.
    private static final int VIRTUAL_DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC |
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

    /**
     * A null projection means the user refused, so the pending start is cancelled and an error
     * reported. Otherwise, if start() was waiting, it is replayed with the stored width, height
     * and fps.
     */
    public int createScreenCapture (MediaProjection mp) {
        if (mp == null) {
            mIsStarting = false;
            ZmfVideo.onErrorOccurred("Screen:user denied");
            return -1;
        }

        // In the case mp was not stopped, here we stop it.
        if (sMediaProjection != null) {
            // Releases the display and reader built on the previous projection before it is
            // replaced.
            stop();
        }

        sMediaProjection = mp;

        ZmfVideo.logInfo("create screen capture");
        if (mIsStarting) {
            mIsStarting = false;
            start(mWidth, mHeight, mFps);
        }
        return 0;
    }

    @SuppressLint("NewApi")
    public int destroyScreenCapture () {
        stop();
        if (sMediaProjection != null) {
            sMediaProjection.stop();
            sMediaProjection = null;

            ZmfVideo.logInfo("destroy screen capture");
        }
        return 0;
    }

    /**
     * Reads ACCELEROMETER_ROTATION; if the setting is missing, rotation stays enabled.
     */
    private void onAccelerometerRotationChange()
    {
        try {
            _enableRotate = Settings.System.getInt(_appCxt.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            _enableRotate = 1;
            e.printStackTrace();
        }
    }

    private static int screenNum = 0;

    @SuppressLint("NewApi")
    public void onOrientationChanged(int orientation) {
        synchronized(this) {
            try {
                if(_enableRotate != 0) {
                    // Negative readings, such as the unknown value reported when the device lies
                    // flat, leave screenOrient unchanged.
                    if(orientation >= 0) {
                        boolean  bIsLife = false;
                        // Hysteresis: a new angle is taken only when the reading is more than 60
                        // degrees from the current snap; around 0 the window wraps to 300..60.
                        if ((screenOrient == 0) && (orientation >= 300 || orientation <= 60)) {
                            bIsLife = false;
                        }
                        else if (orientation >= screenOrient -60 && orientation <= screenOrient +60) {
                            bIsLife = false;
                        }
                        else {
                            bIsLife = true;
                        }
                        if (bIsLife) {
                            // Odd octants round up. Example: 155 gives temp 3, so (3+1)*45 = 180;
                            // 100 gives temp 2, so 90; 350 gives temp 7, so 360 % 360 = 0.
                            int temp = orientation / 45;
                            // Android use 0° to 359°. Finally screenOrient will be 0°,90°,180°,270°.
                            screenOrient = ((temp + (temp % 2)) * 45) % 360;
                        }
                    }
                }

                mRotation = mDisplay.getRotation();
                if(_enableRotate != 0) {
                    // Example: ROTATION_90 (1) with screenOrient 270 gives (90+270) % 360 = 0.
                    mRotateAngle = (mRotation * 90 + screenOrient) % 360;
                }
                Point point = new Point();
                mDisplay.getSize(point);
                // Swaps the capture size whenever the display's landscape or portrait shape no
                // longer matches it.
                if (point.x > point.y && mWidth < mHeight ||
                        point.x < point.y && mWidth > mHeight) {
                    int tmp=mWidth;
                    mWidth = mHeight;
                    mHeight = tmp;
                    if(mVirtualDisplay!=null){
                        // The surface is detached before the resize, and the old reader's listener
                        // is cleared, so no frames reach the callback at the wrong size. A fresh
                        // two-image reader at the swapped size then becomes the surface.
                        mVirtualDisplay.setSurface(null);
                        mVirtualDisplay.resize(mWidth, mHeight, 240);
                        if(mImageReader!=null){
                            mImageReader.setOnImageAvailableListener(null, null);
                            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
                            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
                            mVirtualDisplay.setSurface(mImageReader.getSurface());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the system ends the projection, the callback unregisters itself and stops capture.
     */
    @SuppressLint("NewApi")
    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.e("ScreenCapture", "stopping projection.");
            if (sMediaProjection != null) {
                sMediaProjection.unregisterCallback(this);
            }
            stop();
        }
    }

    @SuppressLint("NewApi")
    private class ImageAvailableListener
            implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            Image image = null;
            // Drops frames that arrive after stop().
            if (!mStarted) {
                return;
            }
            try {
                // acquireLatestImage skips any older queued image.
                image = mImageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                long currentTimeMs = SystemClock.elapsedRealtime();
                // Frames arriving sooner than one interval after the last slot are discarded.
                if (currentTimeMs - mLastTimeMs < mDurationMs) {
                    image.close();
                    return;
                }
                // Advances to the latest slot boundary not after now, keeping a fixed cadence.
                // Example: interval 250, last 1000, now 1620 gives 1250, then 1500; the next frame
                // is accepted at 1750 or later.
                do {
                    mLastTimeMs = mLastTimeMs + mDurationMs;
                } while (mLastTimeMs + mDurationMs <= currentTimeMs);

                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int width = image.getWidth();
                int height = image.getHeight();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                int rowPadding = rowStride - pixelStride * width;
                // Bytes of real pixels per row; for example, width 720 at 4 bytes is 2880, while
                // rowStride may be larger because of padding.
                int realRowStride = pixelStride * width;
                int realDataLen = realRowStride * height;

                // Skips frames whose buffer cannot hold every pixel row.
                if (buffer == null || buffer.remaining() < realDataLen) {
                    image.close();
                    return;
                }

                if (_tempBuf == null || _tempBuf.capacity() < realDataLen) {
                    _tempBuf = ByteBuffer.allocateDirect(realDataLen).order(
                            ByteOrder.nativeOrder());
                }
                _tempBuf.position(0);

                if (rowStride == realRowStride) {
                    // Limits the bulk copy to exactly the pixel bytes when rows carry no padding.
                    buffer.limit(realDataLen + buffer.position());
                    _tempBuf.put(buffer);
                } else {
                    // copy data row by row
                    if (_midBuf == null || _midBuf.length < rowStride) {
                        _midBuf = new byte[rowStride];
                    }
                    for (int row = 0; row < height; row++) {
                        // The last row reads only real pixels, because the buffer may end without
                        // trailing padding.
                        buffer.get(_midBuf, 0, row < height - 1 ? rowStride : realRowStride);
                        _tempBuf.put(_midBuf, 0, realRowStride);
                    }
                }

                ZmfVideo.convertToI420(_bufI420, _format, _tempBuf, width, height, 0);

                // Checked again because stop() may have run during the copy and conversion.
                if (mStarted) {
                    ZmfVideo.onCapture(ZmfVideo.CaptureScreen, 0, mRotateAngle, 0, width, height, _bufI420);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public int start(int w, int h, int fps) {
        if (mStarted) {
            ZmfVideo.logInfo("screen capture already started.");
            return 0;
        }
        if (fps <= 0) {
            fps = 4;
        } else if (fps > 30) {
            fps = 30;
        }
        mFps = fps;
        // Starting the clock now makes the first accepted frame wait a full interval.
        mLastTimeMs = SystemClock.elapsedRealtime();
        mDurationMs = 1000 / mFps;

        if (sMediaProjection != null) {
            mIsStarting = false;

            enable();

            onAccelerometerRotationChange();
            _observer = new ContentObserver(Zmf._handler) {
                @Override
                public void onChange(boolean selfChange) {
                    onAccelerometerRotationChange();
                }
            };

            Uri uri =
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
            _appCxt.getContentResolver().registerContentObserver(uri, false, _observer);

            mRotation = mDisplay.getRotation();
            Point point = new Point();
            mDisplay.getSize(point);
            // Orients the requested size against the display. Example: a portrait 1080x2340
            // display with 1280x720 requested gives 720x1280. Zero in either dimension uses the
            // display size.
            if (w != 0 && h != 0) {
                if (point.x > point.y && w > h) {
                    mWidth = w;
                    mHeight = h;
                } else {
                    mWidth = h;
                    mHeight = w;
                }
            } else {
                mWidth = point.x;
                mHeight = point.y;
            }

            // Example: 720*1280*3/2 = 1382400 bytes.
            int bufSize = mWidth * mHeight * 3 / 2;
            if (_bufI420 == null || bufSize > _bufI420.capacity()) {
                _bufI420 = ByteBuffer.allocateDirect(bufSize).order(
                        ByteOrder.nativeOrder());
            }

            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
            _format = 4;

            try {
                mVirtualDisplay = sMediaProjection.createVirtualDisplay(
                        ZmfVideo.CaptureScreen,
                        mWidth, mHeight, 240,
                        VIRTUAL_DISPLAY_FLAGS,
                        mImageReader.getSurface(), null /* callback */, null /* callback handler */);
            } catch (Exception e) {
                ZmfVideo.onErrorOccurred("screen capture:" + e.getLocalizedMessage());

                return -1;
            }
            // Frames and projection callbacks run on this looper thread. mHandler is created from
            // its looper before the listener is registered.
            HandlerThread thread = new HandlerThread("ScreenCapture");
            thread.start();
            mHandler = new Handler(thread.getLooper());
            mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), mHandler);
            sMediaProjection.registerCallback(new MediaProjectionStopCallback(), mHandler);

            mStarted = true;
            ZmfVideo.logInfo("screen capture started");
            return 0;
        }

        // No projection yet: request one; capture resumes in createScreenCapture().
        if (!mIsStarting) {
            try {
                Intent i = new Intent(_appCxt, ZmfActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                _appCxt.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                ZmfVideo.onErrorOccurred("Screen:failed to start ZmfActivity!");

                return -1;
            }
        }

        mIsStarting = true;
        // Raw requested size, reoriented later by the replayed start().
        mWidth = w;
        mHeight = h;

        return 0;
    }

    @SuppressLint("NewApi")
    public int stop() {
        disable();
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }

        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader = null;
        }

        if (_observer != null) {
            _appCxt.getContentResolver().unregisterContentObserver(_observer);
            _observer = null;
        }
        if (mStarted) {
            mStarted = false;
            ZmfVideo.onCaptureDidStop(ZmfVideo.CaptureScreen);

            ZmfVideo.logInfo("screen capture stopped");
        } else {
            ZmfVideo.logInfo("screen capture already stopped");
        }

        return 0;
    }
}
