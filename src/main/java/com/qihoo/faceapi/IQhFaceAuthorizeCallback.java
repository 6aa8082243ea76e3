/*
 * Receives the authorization result as an integer code, such as a FaceAuthorizeError constant.
 */
package com.qihoo.faceapi;

public interface IQhFaceAuthorizeCallback {
	void onFaceAuthorizeCallback(int errCode);
}
