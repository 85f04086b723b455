// Stand-in for WebRTC (as bundled with the QuickBlox SDK): ties a video track to the view that shows it (no frames flow here).
package org.webrtc;

public class VideoRenderer {

    /** A view that frames would be drawn on. */
    public interface Callbacks {
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
