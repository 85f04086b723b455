// Stand-in for WebRTC (as bundled with the QuickBlox SDK): a camera that feeds a call, and its handlers.
package org.webrtc;

public interface CameraVideoCapturer {

    interface CameraEventsHandler {
        void onCameraError(String error);

        void onCameraDisconnected();

        void onCameraFreezed(String error);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    void switchCamera(CameraSwitchHandler handler);
}
