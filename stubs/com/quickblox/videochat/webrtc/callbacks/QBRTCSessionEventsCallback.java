// Stand-in for the QuickBlox video-chat SDK: what happens to a call's participants.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

import java.util.Map;

public interface QBRTCSessionEventsCallback {
    void onUserNotAnswer(QBRTCSession session, Integer userId);

    void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo);

    void onSessionClosed(QBRTCSession session);
}
