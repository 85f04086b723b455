// Stand-in for the QuickBlox video-chat SDK: a call's local media (camera capturer and local tracks).
package com.quickblox.videochat.webrtc;

import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import org.webrtc.CameraVideoCapturer;

public class QBMediaStreamManager {
    private final CameraVideoCapturer videoCapturer;
    final QBRTCVideoTrack localVideoTrack;
    final QBRTCAudioTrack localAudioTrack = new QBRTCAudioTrack();

    QBMediaStreamManager(boolean video) {
        videoCapturer = video ? new QBRTCCameraVideoCapturer() : null;
        localVideoTrack = video ? new QBRTCVideoTrack() : null;
    }

    public CameraVideoCapturer getVideoCapturer() {
        return videoCapturer;
    }
}
