/*
 * Asks the platform, via reflection on a media class, for the largest frame size supported by the
 * first listed video encoder. It falls back to 640x360 when the list is empty or the reflective
 * lookup fails.
 */
package com.qihoo.livecloud.utils;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Size;

import com.qihoo.livecloud.tools.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class EncoderUtils{
    private static final String TAG = "EncoderUtils";
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Size getVideoEncoderMaxSize()
    {
        try {
            // Because the class is looked up by name, its absence surfaces as a
            // ClassNotFoundException caught below rather than failing at compile time.
            Class<?> encoderCapClass = Class.forName("android.media.EncoderCapabilities");
            Method getVideoEncodersMethod = encoderCapClass.getMethod("getVideoEncoders");

            // The target is null because getVideoEncoders is static.
            List<Object> encoders = (List<Object>) getVideoEncodersMethod.invoke(null, new Object[0]);

            // only the first reported encoder is used
            Iterator<Object> iterator = encoders.iterator();
            // An empty list skips straight to the fallback size.
            if (iterator.hasNext()) {
                Object encoder = iterator.next();
                Class<?> videoEncoderClass = encoder.getClass();

                Field widthField = videoEncoderClass.getField("mMaxFrameWidth");
                Field heightField = videoEncoderClass.getField("mMaxFrameHeight");

                Size maxsize = new Size((Integer)widthField.get(encoder),(Integer)heightField.get(encoder));
                Logger.i(TAG,"maxsize-------"+maxsize.getWidth()+"x"+maxsize.getHeight());
                return maxsize;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        Logger.w(TAG,"get video size error");
        // Reached only on an empty list or one of the five caught reflection errors; other runtime
        // exceptions propagate to the caller.
        return new Size(640,360);
    }
}
