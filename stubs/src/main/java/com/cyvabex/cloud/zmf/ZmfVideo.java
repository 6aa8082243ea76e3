package com.cyvabex.cloud.zmf;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the video layer of the RTC client library (not served): two cameras (front and
 * back), the captures started with their size and rate, and the render views with the sources
 * bound to them; it draws nothing.
 */
public class ZmfVideo {
    private static final String FRONT = "Front";
    private static final String BACK = "Back";
    /** capture -> {width, height, fps} */
    public static final Map<String, int[]> captures = new ConcurrentHashMap<>();
    /** view -> source -> render mode */
    public static final Map<View, Map<String, Integer>> renders = new ConcurrentHashMap<>();
    public static final Map<View, Boolean> rendering = new ConcurrentHashMap<>();

    public static int initialize(Context context) {
        return context == null ? -1 : 0;
    }

    public static void screenOrientation(int degrees) {
    }

    public static void renderListenRotation(int windowDegrees, int displayDegrees) {
    }

    public static View renderNew(Context context) {
        return new SurfaceView(context);
    }

    public static int renderAdd(View view, String source, int angle, int mode) {
        if (view == null || source == null) {
            return -1;
        }
        renders.computeIfAbsent(view, v -> new ConcurrentHashMap<>()).put(source, mode);
        return 0;
    }

    public static int renderFillMode(View view, String source, int mode) {
        Map<String, Integer> sources = renders.get(view);
        if (sources == null || !sources.containsKey(source)) {
            return -1;
        }
        sources.put(source, mode);
        return 0;
    }

    public static int renderStart(View view) {
        if (view == null) {
            return -1;
        }
        rendering.put(view, true);
        return 0;
    }

    public static int renderStop(View view) {
        return view == null || rendering.remove(view) == null ? -1 : 0;
    }

    public static int renderRemoveAll(View view) {
        return view == null || renders.remove(view) == null ? -1 : 0;
    }

    public static int captureStart(String capture, int width, int height, int fps) {
        if (!FRONT.equals(capture) && !BACK.equals(capture)) {
            return -1;
        }
        captures.put(capture, new int[]{width, height, fps});
        return 0;
    }

    public static int captureStopAll() {
        captures.clear();
        return 0;
    }

    public static String CaptureFront() {
        return FRONT;
    }

    public static String CaptureBack() {
        return BACK;
    }

    public static int cameraGetCount() {
        return 2;
    }

    /** name[0] gets the capture id, name[1] its facing. */
    public static int cameraGetName(int index, String[] name) {
        if (index < 0 || index > 1 || name == null || name.length < 1) {
            return -1;
        }
        name[0] = index == 0 ? FRONT : BACK;
        if (name.length > 1) {
            name[1] = index == 0 ? "front" : "back";
        }
        return 0;
    }
}
