// Stand-in for the QuickBlox video-chat SDK: the camera feeding a call (no frames; it keeps which camera faces out).
package com.quickblox.videochat.webrtc;

import android.os.Handler;
import android.os.Looper;

import org.webrtc.CameraVideoCapturer;

public class QBRTCCameraVideoCapturer implements CameraVideoCapturer {
    private volatile boolean front = true;

    /** Switches between the front and back camera; the handler hears the result on the main looper. */
    @Override
    public void switchCamera(final CameraSwitchHandler handler) {
        front = !front;
        final boolean nowFront = front;
        if (handler != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onCameraSwitchDone(nowFront);
                }
            });
        }
    }
}
