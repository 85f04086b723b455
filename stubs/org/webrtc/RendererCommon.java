// Stand-in for WebRTC (as bundled with the QuickBlox SDK): how a video view scales its frames.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL
    }
}
