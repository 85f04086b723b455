package com.ralnedor.eyecuraandroid.cameraHelper;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static com.ralnedor.eyecuraandroid.cameraHelper.CamWorld.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;

import com.quickblox.QBBackend;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

/** Motion seen in the preview frames alerts the account's monitors and starts a motion clip. */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectorTest {

    /** An NV21 preview frame: luma in the top rows, the rest of the luma plane and the chroma at base. */
    private static byte[] frame(int base, int top, int topRows) {
        Camera.Size size = CameraActivity.mCamera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) base);
        Arrays.fill(nv21, 0, size.width * topRows, (byte) top);
        return nv21;
    }

    private static void feed(byte[] frame) {
        shadowOf(CameraActivity.mCamera).invokePreviewCallback(frame);
        idle(50);
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CameraActivity")) {
            if (item.msg.equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void darkFramesAreTooDarkAndMotionAlertsMonitorsAndRecords() throws Exception {
        CamWorld.signIn(null, "0");
        QBBackend.Device monitor = QBBackend.addDevice(CamWorld.EMAIL, null);
        QBBackend.Device otherCamera = QBBackend.addDevice(CamWorld.EMAIL, "Garden");
        final CameraActivity activity = CamWorld.launchCamera();
        activity.findViewById(R.id.motion_detect_container).performClick();
        assertTrue(CameraActivity.motionEnabled);
        int rows = CameraActivity.mCamera.getParameters().getPreviewSize().height / 2;

        // too dark: even a changing picture is no motion
        feed(frame(5, 5, 0));
        feed(frame(5, 35, rows));
        assertTrue(logged("TOO DARK TO DETECT MOTION"));
        assertFalse(logged("MOTION DETECTED"));

        // a still picture is no motion either
        feed(frame(120, 120, 0));
        feed(frame(120, 120, 0));
        assertFalse(logged("MOTION DETECTED"));

        // half of the picture changes
        feed(frame(120, 220, rows));
        assertTrue(logged("MOTION DETECTED"));
        idle(100);
        assertEquals(1, monitor.getPushes().size());
        assertEquals("Kitchen  has Detected Motion", monitor.getPushes().get(0).message);
        assertTrue(otherCamera.getPushes().isEmpty());

        await(() -> activity.findViewById(R.id.recording_indicator_camera).getVisibility() == View.VISIBLE);
        // a motion clip of its own, kept under the camera's name
        assertTrue(new File(shadowOf(CamWorld.recorder()).getOutputPath()).getName().startsWith("Kitchen_motion_"));
    }
}
