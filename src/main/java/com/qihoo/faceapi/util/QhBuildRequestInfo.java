/*
 * Holds what qhVxBuildRequest returns: an error code plus the built request bytes.
 */
package com.qihoo.faceapi.util;

public class QhBuildRequestInfo {
	public int errCode;
	public byte[] buildData;
}
