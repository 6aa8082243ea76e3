/*
 * Adds nothing to GLSurfaceView. The second constructor lets the view be inflated from layout XML.
 */
package com.qihoo.livecloud.livekit.api;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The view the kit previews the camera on (setDisplayPreview); the kit installs its renderer.
 */
public class QHVCSurfaceView extends GLSurfaceView {

    public QHVCSurfaceView(Context context) {
        super(context);
    }

    public QHVCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
