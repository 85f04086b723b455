// Stand-in for the QuickBlox video-chat SDK: a video track of a call (no frames flow here; it keeps its renderer and enabled state).
package com.quickblox.videochat.webrtc.view;

import org.webrtc.VideoRenderer;

public class QBRTCVideoTrack {
    private volatile boolean enabled = true;
    private VideoRenderer renderer;

    public synchronized void addRenderer(VideoRenderer renderer) {
        this.renderer = renderer;
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        if (this.renderer == renderer) {
            this.renderer = null;
        }
    }

    public synchronized VideoRenderer getRenderer() {
        return renderer;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }
}
