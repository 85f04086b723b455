package com.ralnedor.eyecuraandroid.fragments;

import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;

import org.webrtc.CameraVideoCapturer;

/**
 * Implemented by the activity that hosts a BaseConversationFragment: the fragment registers its
 * session callbacks and asks for changes to the call through it.
 */
public interface ConversationFragmentCallbackListener {

    void addRTCClientConnectionCallback(QBRTCSessionStateCallback clientConnectionCallbacks);

    void addRTCSessionEventsCallback(QBRTCSessionEventsCallback eventsCallback);

    void removeRTCClientConnectionCallback(QBRTCSessionStateCallback clientConnectionCallbacks);

    void removeRTCSessionEventsCallback(QBRTCSessionEventsCallback eventsCallback);

    void onSetAudioEnabled(boolean isAudioEnabled);

    void onSetVideoEnabled(boolean isVideoEnabled);

    void onStartScreenSharing();

    void onHangUpCurrentSession();

    void onSwitchAudio();

    void onSwitchCamera(CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler);
}
