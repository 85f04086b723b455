/*
 * Declares two callbacks, one for when recording starts and one for when it stops.
 */
package com.ralnedor.eyecuraandroid.fragments.Monitor;

public interface MonitorRecordingCallbacksListener {
    void startedRecording();
    void stoppedRecording();
}
