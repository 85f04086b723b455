package com.ralnedor.eyecuraandroid.utils;

import android.content.Context;

import com.quickblox.videochat.webrtc.QBRTCSession;

/**
 * Holds the call session that the list screen creates, so the monitor screens can take it up.
 */
public class WebRtcSessionManager {
    private static WebRtcSessionManager instance;

    private QBRTCSession currentSession;

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager();
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession currentSession) {
        this.currentSession = currentSession;
    }
}
