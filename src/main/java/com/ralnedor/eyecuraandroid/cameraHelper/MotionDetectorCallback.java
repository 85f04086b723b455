package com.ralnedor.eyecuraandroid.cameraHelper;

/**
 * Interface used to receive callbacks from the motion detector
 */

public interface MotionDetectorCallback {
    /**
     * Called when enough of the picture changed between two preview frames.
     */
    void onMotionDetected();

    /**
     * Called when a preview frame is too dark to tell motion.
     */
    void onTooDark();
}
