// Stand-in for the QuickBlox video-chat SDK: a call's state and its peer connections.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.BaseSession;

public interface QBRTCSessionStateCallback<T extends BaseSession> {
    void onStateChanged(T session, BaseSession.QBRTCSessionState state);

    void onConnectedToUser(T session, Integer userId);

    void onDisconnectedFromUser(T session, Integer userId);

    void onConnectionClosedForUser(T session, Integer userId);
}
