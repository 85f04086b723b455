// Stand-in for the QuickBlox video-chat SDK: what every call session has (its state, its local media).
package com.quickblox.videochat.webrtc;

public abstract class BaseSession {

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW,
        QB_RTC_SESSION_ACTIVE,
        QB_RTC_SESSION_CONNECTED,
        QB_RTC_SESSION_CLOSED
    }

    volatile QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;
    volatile QBMediaStreamManager mediaStreamManager;

    /** Null until the call is started or accepted. */
    public QBMediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }
}
