// Stand-in for the QuickBlox video-chat SDK: routes call audio to the speaker or the earpiece through the system AudioManager.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.media.AudioManager;

public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    public interface OnAudioManagerStateListener {
        void onAudioChangedState(AudioDevice device);
    }

    public interface OnWiredHeadsetStateListener {
        void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone);
    }

    private final AudioManager audioManager;
    private final OnAudioManagerStateListener stateListener;
    private OnWiredHeadsetStateListener wiredHeadsetStateListener;
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice selectedAudioDevice;
    private int savedAudioMode = AudioManager.MODE_INVALID;

    private AppRTCAudioManager(Context context, OnAudioManagerStateListener stateListener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.stateListener = stateListener;
    }

    public static AppRTCAudioManager create(Context context, OnAudioManagerStateListener stateListener) {
        return new AppRTCAudioManager(context, stateListener);
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        defaultAudioDevice = device;
    }

    /** Kept; no headset is plugged in or out here. */
    public void setOnWiredHeadsetStateListener(OnWiredHeadsetStateListener listener) {
        wiredHeadsetStateListener = listener;
    }

    /** Puts the audio in call mode on the default device. */
    public void init() {
        savedAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setAudioDevice(defaultAudioDevice);
    }

    public void setAudioDevice(AudioDevice device) {
        selectedAudioDevice = device;
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (stateListener != null) {
            stateListener.onAudioChangedState(device);
        }
    }

    /** Gives back the audio mode init found. */
    public void close() {
        audioManager.setMode(savedAudioMode);
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }
}
