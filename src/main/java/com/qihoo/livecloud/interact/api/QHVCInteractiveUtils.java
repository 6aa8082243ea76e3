/*
 * Builds a render view for the vendor held in the shared QHLiveCloudConfig singleton, so that
 * vendor must be set before CreateRendererView is called or the call throws. Each known vendor
 * string maps to its own view type. Qlive and any unmatched vendor yield null.
 */
package com.qihoo.livecloud.interact.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.cyvabex.cloud.zmf.ZmfVideo;
import com.qihoo.livecloud.interact.interactsdk.QHLiveCloudConfig;
import com.qihoo.livecloud.interact.utils.InteractLogger;

import io.agora.rtc.video.ViEAndroidGLES20;

public class QHVCInteractiveUtils {

  /**
   * 创建与当前厂商对应的渲染view。
   *
   * @param context Context of the Activity.
   * @return view of render
   */
  public static View CreateRendererView(Activity context) {
    // A null Activity returns null before the vendor is read or logged.
    if (context == null) {
      return null;
    }

    String vendor = QHLiveCloudConfig.getInstance().getVendor();
    InteractLogger.i(QHVCInteractiveConstant.TAG,"QHVCInteractiveUtils..CreateRendererView..vendor: " + vendor);
    View view = null;

    // TextUtils.isEmpty covers both null and empty, and either case throws NullPointerException
    // rather than returning null.
    if (TextUtils.isEmpty(vendor)) {
      throw new NullPointerException("vendor is null, please first to schedule!");
    }

    // Only the Qlive comparison ignores case; the other vendor strings must match exactly.
    if (vendor.equals(QHVCInteractiveConstant.ISP_AGORA)) {
      if (ViEAndroidGLES20.IsSupported(context)) {
        view = new ViEAndroidGLES20(context);
      } else {
        view = new SurfaceView(context);
      }
    } else if (vendor.equals(QHVCInteractiveConstant.ISP_ZEGO)) {
      view = new TextureView(context);
    } else if(vendor.equalsIgnoreCase(QHVCInteractiveConstant.ISP_360LIVECLOUD)) {
      // no renderer view is created for this vendor
    } else if (vendor.equals(QHVCInteractiveConstant.ISP_JUPHOON)) {
      view = ZmfVideo.renderNew(context);
    }

    // The view is still null here for Qlive or an unmatched vendor, so visibility is set only on a
    // created view.
    if (view != null) {
      view.setVisibility(View.VISIBLE);
    }
    return view;

  }

  private static boolean IsSupportedGLSurface(Context context) {
    ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
    ConfigurationInfo info = am.getDeviceConfigurationInfo();
    // reqGlEsVersion packs the major version in the high 16 bits, so 0x20000 means OpenGL ES 2.0
    // or later.
    return info.reqGlEsVersion >= 0x20000;
  }

}
