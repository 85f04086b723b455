// Stand-in for the QuickBlox video-chat SDK: the SurfaceView a call's video is shown in (layouts hold it; no frames are drawn here).
package com.quickblox.videochat.webrtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

public class QBRTCSurfaceView extends SurfaceView implements VideoRenderer.Callbacks {

    public QBRTCSurfaceView(Context context) {
        super(context);
    }

    public QBRTCSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With no frames to draw, scaling and mirroring change nothing on screen. */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public void release() {
    }
}
