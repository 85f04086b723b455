package com.ralnedor.eyecuraandroid.cameraHelper;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The recording size CameraVideoRecorder asks for: the camera's size closest to the preview view. */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {

    @Test
    public void optimalSizeMatchesTheViewShapeThenItsSize() throws Exception {
        CamWorld.signIn(null, "0");
        Camera camera = CameraHelper.getDefaultCameraInstance(Camera.CameraInfo.CAMERA_FACING_BACK);
        List<Camera.Size> video = Arrays.asList(camera.new Size(176, 144), camera.new Size(640, 480),
                camera.new Size(1280, 720), camera.new Size(1920, 1080));
        List<Camera.Size> preview = Arrays.asList(camera.new Size(320, 240), camera.new Size(800, 480));

        // a portrait 16:9 view gets the 16:9 size nearest its width
        assertEquals(camera.new Size(1280, 720), CameraHelper.getOptimalVideoSize(video, preview, 720, 1280));
        assertEquals(camera.new Size(1920, 1080), CameraHelper.getOptimalVideoSize(video, preview, 1080, 1920));
        // 4:3
        assertEquals(camera.new Size(640, 480), CameraHelper.getOptimalVideoSize(video, preview, 960, 720));
        // no size of that shape (2:1): the nearest in size
        assertEquals(camera.new Size(640, 480), CameraHelper.getOptimalVideoSize(video, preview, 1000, 500));
        // no video sizes: the preview sizes
        assertEquals(camera.new Size(320, 240), CameraHelper.getOptimalVideoSize(null, preview, 300, 400));
        camera.release();
    }
}
