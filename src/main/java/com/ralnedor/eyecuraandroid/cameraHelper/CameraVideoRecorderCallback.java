package com.ralnedor.eyecuraandroid.cameraHelper;

/**
 * Interface used to receive callbacks from camera video recorder's states
 */

public interface CameraVideoRecorderCallback {
    /**
     * Called when a clip stops, including after a failed stop.
     */
    void recordingStopped();

    /**
     * Called on a background worker thread.
     */
    void recordingStarted();
}
