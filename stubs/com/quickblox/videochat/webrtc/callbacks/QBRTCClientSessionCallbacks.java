// Stand-in for the QuickBlox video-chat SDK: the client's call callbacks (a new incoming call, closing).
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCClientSessionCallbacks extends QBRTCSessionEventsCallback {
    void onReceiveNewSession(QBRTCSession session);

    void onUserNoActions(QBRTCSession session, Integer userId);

    void onSessionStartClose(QBRTCSession session);
}
