/*
 * Loads a native library and opens or closes statistics sessions for the P2P module. loadLibrary
 * uses SDKUtils.loadLibrary, found by reflection, whenever a Context is given, and falls back to
 * System.loadLibrary if that class or call fails. sessionStart adds the module name, both versions
 * and the engine name to each session before passing it to Stats.
 */
package com.qihoo.videocloud.p2p.core;

import android.content.Context;

import com.qihoo.livecloud.tools.Stats;
import com.qihoo.videocloud.p2p.P2PServer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Util {
    
    public static void loadLibrary(final Context context, final String soName) {
        // With no Context the reflective path is skipped entirely; a load failure is only printed,
        // so callers learn of it later, when native calls fail.
        if (context == null) {
            try {
                System.loadLibrary(soName);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            try {
                final Class<?> SDKUtilsClazz = Class.forName("com.qihoo.livecloud.tools.SDKUtils");
                final Method loadLibraryMethod = SDKUtilsClazz.getMethod("loadLibrary",
                        new Class[] { Context.class, String.class });
                // The method is static, so the receiver is null. Any failure here, including a
                // missing SDKUtils class, drops into the System.loadLibrary fallback.
                loadLibraryMethod.invoke(null, new Object[] { context, soName });
            } catch (Throwable e) {
                try {
                    System.loadLibrary(soName);
                } catch (Throwable ee) {
                    ee.printStackTrace();
                }
            }
        }
    }
    
    public static void sessionStart(String sessionId, String streamId, String urlAddr, String p2pMfrs) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("module", "p2p");
        params.put("m_ver", P2PServer.getVersion());
        params.put("so_ver", P2PServer.getNativeVersion());
        params.put("p2p_mfrs", p2pMfrs);

        Stats.sessionStart(sessionId, urlAddr, streamId, P2PServer.getNetworkType(), "", params);
    }

    public static void sessionStop(String sessionId) {
        Stats.sessionStop(sessionId);
    }
}
