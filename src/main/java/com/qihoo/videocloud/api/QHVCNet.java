/*
 * Thin static pass-throughs to LocalServer and P2PServer, each keyed by the url being played.
 */
package com.qihoo.videocloud.api;

import com.qihoo.videocloud.p2p.P2PServer;
import com.qihoo.videocloud.p2p.TaskInfo;
import com.qihoo.videocloud.p2p.core.IP2PServer;

import net.renrira.videocloud.LocalServer;

/**
 * The network side of playback that the player reaches by reflection (QHVCPlayer's and
 * MediaPlayerWrapper's NetHelper): the local cache server's buffered time and the P2P task of the
 * url a player plays. The url may be the source url or the url the P2P task gave back.
 */
public class QHVCNet {

    /**
     * Playing time the local server holds ahead of the position, in the unit of the arguments;
     * -1 when it knows nothing of the resource.
     */
    public static int getFileAvailedSize(String rid, String url, int currentTime, int duration) {
        return LocalServer.getFileAvailedSize(rid, url, currentTime, duration);
    }

    public static void cancelP2pTask(String url) {
        // Passes no callback, and the method returns nothing, so the caller never learns how the
        // cancel went.
        P2PServer.cancelTask(url, null);
    }

    /**
     * The P2P engine that runs a task for the url, "" when none does.
     */
    public static String getP2pVendorByUrl(String url) {
        // A throwaway TaskInfo is filled and dropped; only whether the lookup returns ERROR_OK
        // decides between TAG_DRAVILIX and "".
        return P2PServer.getTaskInfo(url, new TaskInfo()) == IP2PServer.ERROR_OK ? IP2PServer.TAG_DRAVILIX : "";
    }

    public static int getP2pTaskInfo(String url, TaskInfo taskInfo) {
        // Fills the caller's taskInfo and returns P2PServer's code, ERROR_OK on success.
        return P2PServer.getTaskInfo(url, taskInfo);
    }
}
