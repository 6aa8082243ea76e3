/*
 * Builds and keeps the single vendor-specific interactive engine for the process.
 * createHostInEngine reads the vendor, app id and token from QHLiveCloudConfig and builds the
 * Agora, Zego or Juphoon implementation of QHLiveCloudInteractEngine. When the caller captures
 * video itself on Agora, it also stores a video source. getCurrVideoSource later hands out the
 * source that matches the configured vendor. The Zego branch there casts the stored engine, so it
 * relies on the vendor being unchanged since creation. releaseHostInEngine drops all stored
 * references.
 */
package com.qihoo.livecloud.interact.interactsdk;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.interact.api.QHVCInteractiveEventHandler;
import com.qihoo.livecloud.interact.api.QHVCInteractiveVideoSourceEvent;
import com.qihoo.livecloud.interact.sdk.agora.QHLiveCloudUseAgora;
import com.qihoo.livecloud.interact.sdk.agora.QHLiveCloudVideoSourceForAgora;
import com.qihoo.livecloud.interact.sdk.oldjuphoon.QHLiveCloudUseOldJuphoon;
import com.qihoo.livecloud.interact.sdk.zego.QHLiveCloudUseZego;
import com.qihoo.livecloud.interact.utils.InteractLogger;
import com.qihoo.livecloud.tools.Version;

public class QHLiveCloudEngine {

    /**
     * Returned by getVersion(). It is separate from the string passed to Version.check.
     */
    private static final String VERSION = "0.0.0.0";

    /**
     * Set only when the Agora branch runs with userVideoCapture true. Otherwise it keeps its
     * previous value, or null.
     */
    private QHVCInteractiveVideoSourceEvent mAgoraVideoSource;
    /**
     * Holds the source last fetched from the Zego engine in getCurrVideoSource.
     */
    private QHVCInteractiveVideoSourceEvent mZegoVideoSource;
    private QHLiveCloudInteractEngine mHostInEngine;

    /**
     * Copied from the latest createHostInEngine call and handed to the vendor engine constructors.
     */
    private boolean mUseExternalRender = false;
    private boolean mUserVideoCapture;

    private static class QHLiveCloudEngineHolder {
        private static QHLiveCloudEngine instance = new QHLiveCloudEngine();
    }

    private QHLiveCloudEngine() {}

    public static QHLiveCloudEngine getInstance() {
        return QHLiveCloudEngineHolder.instance;
    }

    // 建议在房间完全释放后调用
    public void releaseHostInEngine() {
        // Only drops the references. It does not call destroy() on the engine or do anything to
        // the video sources.
        mHostInEngine = null;
        mAgoraVideoSource = null;
        mZegoVideoSource = null;
    }
    /**
     *      按当前配置的厂商创建一个新的输入引擎对象，替换之前保存的实例
     * @param context
     * @param userVideoCapture
     * @param useExternalRender
     * @param handler
     * @param qosStats
     * @param userId
     * @return 未配置厂商或appId时返回null
     */
    public QHLiveCloudInteractEngine createHostInEngine(Context context, boolean userVideoCapture,
                                                   boolean useExternalRender, QHVCInteractiveEventHandler handler,
                                                   QHLCQOSStats qosStats,
                                                   String userId) {
        mUserVideoCapture = userVideoCapture;
        mUseExternalRender = useExternalRender;
        Version.check("2.0.3.0");
        String vendor = QHLiveCloudConfig.getInstance().getVendor();
        String appId = QHLiveCloudConfig.getInstance().getAppid();
        // A null or empty vendor or app id stops here, before any engine is built, and the
        // previously stored engine stays as it was.
        if (TextUtils.isEmpty(vendor)) {
            InteractLogger.e("LiveCloudInteract", "Error! vendor is null, maybe you invoke schedule first!");
            return null;
        }
        if (TextUtils.isEmpty(appId)) {
            InteractLogger.e("LiveCloudInteract", "Error! appId is null when create HostInEngine, maybe you invoke schedule first!");
            return null;
        }
        // Vendor names match case-sensitively, except "Qlive", which ignores case. For example,
        // "Agora" or "ZEGO" matches no branch.
        if (vendor.equals("agora")) {
           mHostInEngine = new QHLiveCloudUseAgora(context, appId, mUseExternalRender, handler, qosStats);
           // RtcEngine.create failed: no engine to hand out.
           if (((QHLiveCloudUseAgora) mHostInEngine).getRtcEngine() == null) {
               mHostInEngine = null;
               return null;
           }
            // The Agora video source wraps the same RtcEngine, which is why it is built only after
            // the null check above.
            if (userVideoCapture) {
               mAgoraVideoSource = new QHLiveCloudVideoSourceForAgora(((QHLiveCloudUseAgora)mHostInEngine).getRtcEngine());
            }
            InteractLogger.i("LiveCloudInteract", "Used agora vendor!!");
        } else if (vendor.equalsIgnoreCase("Qlive")) {
            InteractLogger.i("LiveCloudInteract", "Used 360LiveCloud vendor!!");
        } else if (vendor.equals("zego")) {
            // Only the Zego and Juphoon branches read the token, and an empty token is passed on
            // as it is.
            String token = QHLiveCloudConfig.getInstance().getToken();
            mHostInEngine = new QHLiveCloudUseZego(context, appId, token, userVideoCapture, mUseExternalRender, handler, qosStats);
            InteractLogger.i("LiveCloudInteract", "Used zego vendor!!");
        } else if (vendor.equals("juphoon")) {
            String token = QHLiveCloudConfig.getInstance().getToken();
            // userId is used only by the Juphoon engine.
            mHostInEngine = new QHLiveCloudUseOldJuphoon(context, appId, token, userVideoCapture, mUseExternalRender, handler, qosStats, userId);
            InteractLogger.i("LiveCloudInteract", "Used oldjuphoon vendor!!");
        }
        return mHostInEngine;
    }
    /** 获取当前的视频源 */
    public QHVCInteractiveVideoSourceEvent getCurrVideoSource() {
        String vendor = QHLiveCloudConfig.getInstance().getVendor();
        if (TextUtils.isEmpty(vendor)) {
            InteractLogger.e("LiveCloudInteract", "Error! createVideoSource fail, isp is null, maybe you invoke schedule first!");
            return null;
        }
        // Agora returns the source built at creation time, which is null when userVideoCapture was
        // false.
        if (vendor.equals("agora")) {
            return mAgoraVideoSource;
        } else if (vendor.equals("zego")) {
            // Zego asks the engine for its source on every call and caches it. Without an engine,
            // it throws rather than returning null.
            if (mHostInEngine == null) {
                throw new NullPointerException("Error! createVideoSource failed, QHLiveCloudHostInEngine is null, please createHostInEngine first!");
            }
            mZegoVideoSource = ((QHLiveCloudUseZego)mHostInEngine).getVideoSource();
            return mZegoVideoSource;
        }
        // Qlive has no video source. Any other vendor string falls through to the Agora field.
        if (vendor.equalsIgnoreCase("Qlive")) {
            return  null;

        }
        return mAgoraVideoSource;

    }

    public static String getVersion() {
        return VERSION;
    }

}
