package stubs.makeup;

import android.content.Context;

import com.qihoo.makeup.gpu.QhMakeUpApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

/**
 * Stand-in for the makeup library (the natives of com.qihoo.makeup.gpu.QhMakeUpApi). It has none
 * of the vendor's keys, so it can check no app's token: every authorisation ends refused, answered
 * on the library's own thread through QhMakeUpApi.onAuthorizeResult (28, argument null, when a
 * credential is missing; -11, authentication failed, otherwise), and it is never authorised.
 */
@Implements(QhMakeUpApi.class)
public class ShadowQhMakeUpApi {
    static final int ARGUMENT_NULL = 28;
    static final int AUTHENT_ERROR = -11;

    @Implementation
    protected static boolean isAuthorizeSuccess() {
        return false;
    }

    @Implementation
    protected static void nativeAuthorize(Context context, String akString, String timeStampString,
                                          String randomString, String token) {
        final int code = empty(akString) || empty(timeStampString) || empty(randomString) || empty(token)
                ? ARGUMENT_NULL : AUTHENT_ERROR;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Method answer = QhMakeUpApi.class.getDeclaredMethod("onAuthorizeResult", int.class);
                    answer.setAccessible(true);
                    answer.invoke(null, code);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "qhmakeup-authorize").start();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
