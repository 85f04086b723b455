package com.ralnedor.eyecuraandroid.cameraHelper;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

/**
 * Compares the luma (the first width x height bytes of an NV21 frame) of successive preview
 * frames on a grid of sample points. When more than MOTION_AREA of the points change by more than
 * PIXEL_THRESHOLD it calls onMotionDetected once and stops; startMotionDetection starts it again.
 * A frame whose mean luma is below DARK_THRESHOLD calls onTooDark.
 */
public class MotionDetector implements Camera.PreviewCallback {
    private static final String TAG = "MotionDetector";
    private static final int SAMPLE_STEP = 8;          // pixels between sample points
    private static final int PIXEL_THRESHOLD = 30;     // luma change that counts a point as changed
    private static final double MOTION_AREA = 0.05;    // share of changed points that is motion
    private static final int DARK_THRESHOLD = 40;      // mean luma below which a frame is too dark

    public int position;
    private Context context;
    private SurfaceView mPreview;
    private Camera mCamera;
    private MotionDetectorCallback motionDetectorCallback;
    private int[] lastFrame;

    public MotionDetector(Context context, SurfaceView previewSurface, Camera camera, int position) {
        this.context = context;
        this.mPreview = previewSurface;
        this.mCamera = camera;
        this.position = position;
    }

    public void setMotionDetectorCallback(MotionDetectorCallback motionDetectorCallback) {
        this.motionDetectorCallback = motionDetectorCallback;
    }

    public void startMotionDetection() {
        Log.d(TAG, "start motion detection");
        lastFrame = null;
        try {
            mCamera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            Log.e(TAG, "could not set preview callback: " + e.toString());
        }
    }

    public void stopMotionDetection() {
        Log.d(TAG, "stop motion detection");
        lastFrame = null;
        try {
            mCamera.setPreviewCallback(null);
        } catch (RuntimeException e) {
            Log.e(TAG, "could not clear preview callback: " + e.toString());
        }
    }

    public void onPause() {
        stopMotionDetection();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int[] frame = sampleLuma(data, size.width, size.height);

        long sum = 0;
        for (int luma : frame) {
            sum += luma;
        }
        if (sum / frame.length < DARK_THRESHOLD) {
            lastFrame = null;
            if (motionDetectorCallback != null) {
                motionDetectorCallback.onTooDark();
            }
            return;
        }

        int[] previous = lastFrame;
        lastFrame = frame;
        if (previous == null) {
            return;
        }
        int changed = 0;
        for (int i = 0; i < frame.length; i++) {
            if (Math.abs(frame[i] - previous[i]) > PIXEL_THRESHOLD) {
                changed++;
            }
        }
        if (changed > frame.length * MOTION_AREA && motionDetectorCallback != null) {
            Log.d(TAG, "motion: " + changed + " of " + frame.length + " points changed");
            stopMotionDetection();
            motionDetectorCallback.onMotionDetected();
        }
    }

    private static int[] sampleLuma(byte[] nv21, int width, int height) {
        int columns = (width + SAMPLE_STEP - 1) / SAMPLE_STEP;
        int rows = (height + SAMPLE_STEP - 1) / SAMPLE_STEP;
        int[] samples = new int[columns * rows];
        int i = 0;
        for (int y = 0; y < height; y += SAMPLE_STEP) {
            for (int x = 0; x < width; x += SAMPLE_STEP) {
                samples[i++] = nv21[y * width + x] & 0xFF;
            }
        }
        return samples;
    }
}
