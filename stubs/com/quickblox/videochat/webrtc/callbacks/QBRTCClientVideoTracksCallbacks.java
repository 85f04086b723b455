// Stand-in for the QuickBlox video-chat SDK: a call's local and remote video tracks.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.BaseSession;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

public interface QBRTCClientVideoTracksCallbacks<T extends BaseSession> {
    void onLocalVideoTrackReceive(T session, QBRTCVideoTrack videoTrack);

    void onRemoteVideoTrackReceive(T session, QBRTCVideoTrack videoTrack, Integer userId);
}
