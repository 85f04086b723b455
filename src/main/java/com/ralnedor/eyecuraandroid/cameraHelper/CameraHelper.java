package com.ralnedor.eyecuraandroid.cameraHelper;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera helpers: opening a camera by facing, the display orientation, the recording size and
 * the files the clips are written to.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static final double ASPECT_TOLERANCE = 0.1;

    /**
     * The last value returned by getDisplayOrientation; CameraVideoRecorder reads it for the
     * orientation hint.
     */
    public static int lastOrientation = 0;
    private static int cameraId = 0;

    /**
     * Opens the first camera with the given facing (Camera.CameraInfo.CAMERA_FACING_BACK or
     * CAMERA_FACING_FRONT), or returns null when the device has none.
     */
    public static Camera getDefaultCameraInstance(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                return Camera.open(i);
            }
        }
        return null;
    }

    /**
     * Degrees the preview must turn to be upright for the current display rotation and the last
     * opened camera.
     */
    public static int getDisplayOrientation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360; // the front camera is mirrored
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        lastOrientation = result;
        return result;
    }

    /**
     * The supported video size (a preview size when videoSizes is null) whose shape is closest to
     * the w x h view, and of those the one whose short side is closest to the view's.
     */
    public static Camera.Size getOptimalVideoSize(List<Camera.Size> videoSizes, List<Camera.Size> previewSizes, int w, int h) {
        List<Camera.Size> sizes = videoSizes != null ? videoSizes : previewSizes;
        double targetRatio = (double) Math.max(w, h) / Math.min(w, h);
        int targetShort = Math.min(w, h);

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            if (Math.abs(Math.min(size.width, size.height) - targetShort) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(Math.min(size.width, size.height) - targetShort);
            }
        }

        // no size with the view's shape: take the closest in size
        if (optimalSize == null) {
            for (Camera.Size size : sizes) {
                if (Math.abs(Math.min(size.width, size.height) - targetShort) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(Math.min(size.width, size.height) - targetShort);
                }
            }
        }
        return optimalSize;
    }

    /**
     * A new file in <external storage>/RalneDor/<user full name>: outside motion mode a _TEMP_ clip
     * that is merged into <name>.mp4, in motion mode a clip named <name>_<time>.mp4 that is kept.
     * Null when the type is not video or the folder can't be made.
     */
    public static File getOutputMediaFile(int type, String name, boolean motionDetection) {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().toString()
                + "/RalneDor/" + SharedPrefsHelper.getInstance().getQbUser().getFullName());
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.e(TAG, "failed to create directory " + mediaStorageDir.getPath());
            return null;
        }
        if (type != MEDIA_TYPE_VIDEO) {
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (motionDetection) {
            return new File(mediaStorageDir.getPath() + File.separator + name + "_" + timeStamp + ".mp4");
        }
        return new File(mediaStorageDir.getPath() + File.separator + "_TEMP_" + timeStamp + ".mp4");
    }
}
