// Stand-in for the QuickBlox video-chat SDK: an audio track of a call (no sound flows here; it keeps its enabled state).
package com.quickblox.videochat.webrtc;

public class QBRTCAudioTrack {
    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }
}
