/*
 * Exposes one lazily created plugin descriptor named yf_p2p, passing the engine's SO_VER as both
 * version arguments.
 */
package com.qihoo.videocloud.p2p.core.dravilix;

import com.qihoo.livecloud.plugin.ILiveCloudPluginEx;

public class YfP2PPlugin extends ILiveCloudPluginEx {

        protected YfP2PPlugin() {
            super("yf_p2p", YfP2PCore.SO_VER, YfP2PCore.SO_VER);
        }
        
        private  static YfP2PPlugin sInstance = null;
        
        /**
         * Synchronized so that concurrent first calls create only one instance.
         */
        public static synchronized YfP2PPlugin getInstance() {
            if (null == sInstance) {
                sInstance = new YfP2PPlugin();
            }
            return sInstance;
        }
        
}
