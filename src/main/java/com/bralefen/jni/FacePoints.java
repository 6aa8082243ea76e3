/*
 * Declares one native routine from face_jni; a load failure is caught here, so it only surfaces
 * when that method is called.
 */
package com.bralefen.jni;

public class FacePoints {
	static {
		try {
			System.loadLibrary("face_jni");
		} catch (UnsatisfiedLinkError e) {
		}
	}

	public static native float[] TransformPonits(float faceWidth, float faceHeight, 
			float silCenterXPercentage, float silCenterYPercentage, float silhWidthPercentage,
			float silhHeightPercentage, float faceCenterX, float faceCenterY,
            float rotate);
}
