/*
 * Uses reflection to reach the app class loader's internal path list and prepends a directory to
 * its native library directories, so a library load searches that directory before the app's own.
 * Any failure along the chain is caught, logged and returned as false. This covers a loader that
 * is not a BaseDexClassLoader, a field that is absent, or a list that can't be changed.
 */
package com.qihoo.livecloud.plugin.core;

import android.content.Context;

import com.qihoo.livecloud.plugin.LiveCloudPluginConstant;
import com.qihoo.livecloud.tools.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Puts a plugin's directory first in the app class loader's native library path, so that its
 * libraries find each other. Returns false where the class loader has no such path.
 */
public class PluginNativeHelper {

    @SuppressWarnings("unchecked")
    public static boolean addNativeDirectory(Context context, String dir) {
        try {
            ClassLoader loader = context.getClassLoader();
            Field pathListField = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(loader);
            Field dirsField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
            dirsField.setAccessible(true);
            List<File> dirs = (List<File>) dirsField.get(pathList);
            File file = new File(dir);
            // A directory that is already listed stays where it is. Repeated calls therefore add
            // no duplicates, but they also don't move an existing entry to the front.
            if (!dirs.contains(file)) {
                dirs.add(0, file);
            }
            return true;
        } catch (Throwable e) {
            Logger.w(LiveCloudPluginConstant.TAG, "addNativeDirectory failed: " + e);
            return false;
        }
    }
}
