package stubs.face;

import com.qihoo.faceapi.QhFaceApi;
import com.qihoo.faceapi.util.FaceAuthorizeError;
import com.qihoo.faceapi.util.QhBuildRequestInfo;
import com.qihoo.faceapi.util.QhFaceInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the face library (the natives of com.qihoo.faceapi.QhFaceApi that the project
 * calls). Authorisation: the request it builds is the plain query of the authorisation URL; it
 * reads the licence server's answer ({"errno": code}) and gives the server's refusal code back;
 * having none of the vendor's keys it can open no grant, so an answer without an error code is
 * refused too, and it is never authorised. Detection (NV21 or I420, Y plane read): the face is
 * the region brighter than the middle of the frame's luma range, found in the frame turned
 * clockwise by the rotation given (the turn that sets it upright); its box is the face
 * rectangle, and five points (eyes, nose, mouth corners) stand in it at face proportions. A flat
 * frame has no face.
 */
@Implements(QhFaceApi.class)
public class ShadowQhFaceApi {
    /** Luma range below which a frame counts as flat. */
    private static final int MIN_CONTRAST = 40;
    private static final float[][] POINTS = {{0.3f, 0.38f}, {0.7f, 0.38f}, {0.5f, 0.6f}, {0.35f, 0.8f}, {0.65f, 0.8f}};

    private static volatile int maxFaces;

    public static void reset() {
        maxFaces = 0;
    }

    @Implementation
    protected static QhBuildRequestInfo qhVxBuildRequest(String url) {
        QhBuildRequestInfo info = new QhBuildRequestInfo();
        String query = url == null ? null : URI.create(url).getRawQuery();
        if (query == null || query.isEmpty()) {
            info.errCode = FaceAuthorizeError.ARGUMENT_NULL;
            return info;
        }
        info.errCode = FaceAuthorizeError.AUTHENT_OK;
        info.buildData = query.getBytes(StandardCharsets.UTF_8);
        return info;
    }

    @Implementation
    protected static int qhVxParseResponse(byte[] responseBytes, long length) {
        try {
            int code = new JSONObject(new String(responseBytes, 0, (int) length, StandardCharsets.UTF_8))
                    .getInt("errno");
            return code != FaceAuthorizeError.AUTHENT_OK ? code : FaceAuthorizeError.VXERR_DEC_RESPONSE;
        } catch (JSONException | RuntimeException e) {
            return FaceAuthorizeError.VXERR_DEC_RESPONSE;
        }
    }

    @Implementation
    protected static boolean isAuthorizeSuccess() {
        return false;
    }

    @Implementation
    protected static int faceDetectInit(String filePath, int maxFaceNum, boolean bAttributes) {
        if (maxFaceNum <= 0) {
            return FaceAuthorizeError.ARGUMEN_INVALIDT;
        }
        maxFaces = maxFaceNum;
        return 0;
    }

    @Implementation
    protected static QhFaceInfo[] faceDetectData(byte[] data, int width, int height, int rot, int format) {
        int yFirst = QhFaceApi.FACE_PIXEL_FORMAT_NV21 | QhFaceApi.FACE_PIXEL_FORMAT_YUVI420
                | QhFaceApi.FACE_PIXEL_FORMAT_YUV420P;
        if (maxFaces == 0 || data == null || (format & yFirst) == 0 || data.length < width * height) {
            return null;
        }
        int min = 255;
        int max = 0;
        for (int i = 0; i < width * height; i++) {
            min = Math.min(min, data[i] & 0xff);
            max = Math.max(max, data[i] & 0xff);
        }
        if (max - min < MIN_CONTRAST) {
            return new QhFaceInfo[0];
        }
        int threshold = (min + max) / 2;
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((data[y * width + x] & 0xff) > threshold) {
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        // the box's corners in the upright frame
        float[] a = turn(left, top, width, height, rot);
        float[] b = turn(right, bottom, width, height, rot);
        QhFaceInfo face = new QhFaceInfo();
        face.faceRect.set((int) Math.min(a[0], b[0]), (int) Math.min(a[1], b[1]),
                (int) Math.max(a[0], b[0]), (int) Math.max(a[1], b[1]));
        face.pointsNum = POINTS.length;
        for (int i = 0; i < POINTS.length; i++) {
            face.points[2 * i] = face.faceRect.left + POINTS[i][0] * face.faceRect.width();
            face.points[2 * i + 1] = face.faceRect.top + POINTS[i][1] * face.faceRect.height();
        }
        // At most one face is returned, however large the maxFaceNum given to faceDetectInit,
        // whereas the library can report up to that many faces.
        return new QhFaceInfo[]{face};
    }

    /** A corner (x, y) of a width x height frame, after the frame turns clockwise by rot. */
    private static float[] turn(float x, float y, int width, int height, int rot) {
        switch ((rot % 360 + 360) % 360) {
            case 90:
                return new float[]{height - y, x};
            case 180:
                return new float[]{width - x, height - y};
            case 270:
                return new float[]{y, width - x};
            default:
                return new float[]{x, y};
        }
    }
}
