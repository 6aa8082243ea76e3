/*
 * Static entry points into the native qhfacesdk library, which is loaded when the class
 * initializes. Authorization stores the caller's callback in a shared static field, hands an inner
 * observer to VxProtoEcho and starts doAuthorize. Results reach the callback through that
 * observer, and a local encoding failure is reported through the same callback. The detection,
 * recognition and face-mask calls are thin wrappers that choose default arguments or reshape input
 * before calling native methods.
 */
package com.qihoo.faceapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.qihoo.faceapi.util.FaceAuthorizeError;
import com.qihoo.faceapi.util.QhBuildRequestInfo;
import com.qihoo.faceapi.util.QhFaceInfo;
import com.qihoo.faceapi.util.QhUtils;
import com.qihoo.faceapi.vxproto.ISetProtoEchoObserver;
import com.qihoo.faceapi.vxproto.VxProtoEcho;

import java.io.UnsupportedEncodingException;

public class QhFaceApi {
	/**
	 * Resize presets go to the native calls as the indexes 0 to 4; faceRecogYUV always uses
	 * RESIZE_320.
	 */
	public static final int RESIZE_160 = 0;
	public static final int RESIZE_320 = 1;
	public static final int RESIZE_480 = 2;
	public static final int RESIZE_640 = 3;
	public static final int RESIZE_1280 = 4;
	
	// 目前本地HT下调用能返回的只有 FACE_UP(手机竖直)，和FACE_DOWN(手机倒置) 只要识别不正
	// 一般就是 FACE_RIGHT(HT横屏时，mirror正向) 和 FACE_LEFT(HT横向时，mirror反转)了。
	public static final int FACE_UP = 0;
	public static final int FACE_RIGHT = 1;
	public static final int FACE_DOWN = 2;
	public static final int FACE_LEFT = 3;
	
	/**
	 * Pixel formats are distinct single-bit values 1, 2, 4 and 8; the faceDetectYUV wrappers
	 * always pass NV21.
	 */
	public static final int FACE_PIXEL_FORMAT_YUV420P = 0x1;
	public static final int FACE_PIXEL_FORMAT_YUVI420 = 0x2;
	public static final int FACE_PIXEL_FORMAT_NV21 = 0x4; // YUVNV21, default format.
	public static final int FACE_PIXEL_FORMAT_RGBA8888 = 0x8;
	
	static {
        System.loadLibrary("qhfacesdk");
    }

	public static boolean bUseAlignment = true;
	/**
	 * Shared by every authorization request: a later qhFaceAuthorize call replaces it, so any
	 * result delivered afterwards goes to the newest callback.
	 */
	private static IQhFaceAuthorizeCallback sCallback;
	
	/**
	 * 人脸授权模块构造回调函数，以通知上层鉴权结果
	 * */
	private class FaceApi implements ISetProtoEchoObserver {

		@Override
		public void setProtoEcho(int code) {
			sCallback.onFaceAuthorizeCallback(code);
		}
		
	}
	
	public static void qhFaceAuthorize(Context context, IQhFaceAuthorizeCallback callback,
			String akString, String timeStampString, String randomString, String uid) {
		sCallback = callback;
		// FaceApi is a non-static inner class, so a throwaway outer instance is needed to create
		// it.
		QhFaceApi faceApi = new QhFaceApi();
		VxProtoEcho proto = new VxProtoEcho(context, faceApi.new FaceApi(), akString,
				timeStampString, randomString, uid);
		try {
			proto.doAuthorize();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// When doAuthorize throws UnsupportedEncodingException, UNSUPPORTEDENCODE goes through
			// the same callback that the observer uses.
			sCallback.onFaceAuthorizeCallback(FaceAuthorizeError.UNSUPPORTEDENCODE);
		}
	}
	
	public static int qhFaceDetectInit(String filePath, int maxFaceNum) {
		// The two-argument form always enables attributes.
		return faceDetectInit(filePath, maxFaceNum, true);
	}
	
	public static int qhFaceDetectInit(String filePath, int maxFaceNum, boolean bAttributes) {
		return faceDetectInit(filePath, maxFaceNum, bAttributes);
	}
	
	public static void qhFaceDetectDestroy() {
		faceDetectDestroy();
	}
	
	public static native QhBuildRequestInfo qhVxBuildRequest(String url);
	public static native int qhVxParseResponse(byte[] responseBytes, long length);
	public static native boolean isAuthorizeSuccess();

	private static native int faceDetectInit(String filePath, int maxFaceNum, boolean bAttributes);
	private static native void faceDetectDestroy();
	public static native void setLogable(boolean isDebug);
	public static native String getVersion();
	public static native QhFaceInfo[] faceDetectBitmap(Bitmap bitmap, int resize, int wiseRotate);
	
	public static QhFaceInfo[] faceDetectYUV(byte[] data, int width, int height, int rot) {
		// The frame is treated as NV21 with no resize argument; the five-argument overload below
		// goes through faceDetectData2 with a resize preset.
		return faceDetectData(data, width, height, rot, FACE_PIXEL_FORMAT_NV21);
	}
	
	public static QhFaceInfo[] faceDetectYUV(byte[] data, int resize, int width, int height, int rot) {
		return faceDetectData2(data, resize, width, height, rot, FACE_PIXEL_FORMAT_NV21);
	}
	public static native QhFaceInfo[] faceDetectData(byte[] data, int width, int height, int rot, int format);
	public static native QhFaceInfo[] faceDetectData2(byte[] data, int resize, int width, int height, int rot, int format);
	
	/**
	 * YUV抽取人脸特征的接口
	 * @param data：输入YUV图像
	 * @param width：图像的宽
	 * @param height：图像的高
	 * @param rot：逆时针旋转的角度，0/90/180/270
	 * @param faceNum：人脸的个数
	 * @param pts：一维度是人脸的索引，二位维是人脸5个关键点的(x, y)坐标
	 */
	public static float[][] faceRecogYUV(byte[] data, int width, int height,
			int rot, int faceNum, float[][] pts, Context context) {
		// Converts the NV21 frame to an RGBA Bitmap first, then runs recognition at the fixed
		// RESIZE_320 preset on the given landmarks.
		Bitmap bmpTmp = QhUtils.NV21ToRGBABitmap(data, width, height, context);
		return faceRecogBitmap2(bmpTmp, RESIZE_320, rot, faceNum, pts);
	}
	
	public static native float[] faceRecogBitmap(Bitmap bitmap, int resize, int wiseRotate);
	public static native float[][] faceRecogBitmap2(Bitmap bitmap, int resize, int wiseRotate, int faceNum, float[][] pts);
	
	public static native boolean faceRecogVerify(float[] left, float[] right);
	
	/**
	 * @param width the input image width
	 * @param height the input image height
	 * @return 0: init mask list success 1: has inited fail
	 */
	public static int qhFaceMaskInit(int width, int height, boolean bUesQihoo) {
		// The boolean reaches native code as 1 or 0, and the native return code is passed back
		// unchanged.
		return setMaskList(width, height, bUesQihoo ? 1 : 0);
	}
	
	/**
	 * @param img_path 图片基础路径
	 * @param maskGroup 表情名称
	 * @param points 当前人脸的关键点
	 * @param angle 当前表情的角度 #define FACE_UP 0  #define FACE_RIGHT 1 #define FACE_DOWN 2 #define FACE_LEFT 3
	 */
	public static Bitmap qhGetFaceMaskBitmap(String img_path, String maskGroup, PointF[] points, int angle, int mirror, Bitmap cb) {
		// Empty points or a null bitmap yield null without a native call; a null points array
		// throws NullPointerException here.
		if (points.length <= 0) return null;
		if (cb == null) return null;
		
		// Flattens the points into x,y pairs, e.g. (10,20),(30,40) becomes [10,20,30,40], and
		// pointsLen is the point count 2, not the array length 4.
		float[] point = new float[points.length * 2];
		for (int i = 0; i < points.length; i ++) {
			point[i * 2] = points[i].x;
			point[i * 2 + 1] = points[i].y;
		}
		
		// The native result code is not returned; the caller's own bitmap object is returned, not
		// a new one.
		getFaceMask(cb, img_path, maskGroup, point, points.length, angle, mirror);
		
		return cb;
	}
	
	public static void qhFaceMaskDestroy() {
		faceMaskDestroy();
	}
	
	private static native int setMaskList(int width, int height, int useQihoo);
	private static native int getFaceMask(Bitmap cbmp, String img_path, String maskGroup, float[] point, int pointLen, int angle, int mirror);
	private static native void faceMaskDestroy();
}
