/*
 * Loads the native library when the class is first used, then routes authorize through
 * nativeAuthorize and back through onAuthorizeResult to the stored callback.
 */
package com.qihoo.makeup.gpu;

import android.content.Context;

/**
 * Java side of the makeup library, whose beauty drawing works only once the library is
 * authorised. The library runs the authorisation itself and answers through onAuthorizeResult.
 */
public class QhMakeUpApi {

    static {
        System.loadLibrary("qhmakeup");
    }

    /** The last callback given; a second authorize replaces it. */
    private static IQhMakeUpAuthorizeCallback sCallback;

    public static void authorize(Context context, IQhMakeUpAuthorizeCallback callback, String akString,
                                 String timeStampString, String randomString, String token) {
        // Stored before the native call so a result the library reports at once still finds the
        // callback.
        sCallback = callback;
        nativeAuthorize(context, akString, timeStampString, randomString, token);
    }

    /** Called by the library when its authorisation ends. */
    private static void onAuthorizeResult(int code) {
        // Read once into a local so an authorize that replaces the field concurrently cannot
        // change it between the null check and the call.
        IQhMakeUpAuthorizeCallback callback = sCallback;
        if (callback != null) {
            callback.onMakeUpAuthorizeCallback(code);
        }
    }

    public static native boolean isAuthorizeSuccess();

    private static native void nativeAuthorize(Context context, String akString, String timeStampString,
                                               String randomString, String token);
}
