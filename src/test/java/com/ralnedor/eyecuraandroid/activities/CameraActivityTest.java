/*
 * Drives CameraActivity through CamWorld and a monitor device from QBBackend that calls, messages
 * or hangs up. Each test checks the camera's user tags, the call state, the toggles and system
 * settings. The tags act as the stream flag: ["Kitchen"] while streaming, empty otherwise. System
 * messages carry properties such as selectedCam, MD and deleted in both directions. Several checks
 * read static fields of CameraActivity (mCamera, startMotionDetectionAfterCall, motionEnabled)
 * rather than instance state.
 */
package com.ralnedor.eyecuraandroid.activities;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ToggleButton;

import com.quickblox.QBBackend;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.cameraHelper.CamWorld;
import com.ralnedor.eyecuraandroid.fragments.Camera.CameraConversationFragment;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** The camera phone streams under its name, answers a monitor's call and obeys it. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private QBUser user;
    private CameraActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every monitor call and message below targets this user's id.
        user = CamWorld.signIn(null, "0");
        activity = CamWorld.launchCamera();
    }

    /**
     * Reads the tags from the backend's copy of the user, not the local QBUser, so it reflects
     * what the activity saved.
     */
    private List<String> tags() {
        return QBBackend.getUser(user.getId()).getTags();
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    @Test
    public void streamToggleSetsAndClearsTheCameraTag() {
        assertNotNull(CameraActivity.mCamera);
        // Right after launch the tags hold exactly the room name, so the camera is streaming.
        assertEquals(Collections.singletonList("Kitchen"), tags());
        QBBackend.Device monitor = QBBackend.addDevice(CamWorld.EMAIL, null);
        monitor.call(user.getId());
        idle(500);
        assertEquals("CONNECTED", monitor.getCall().state);

        // streaming off: the tag goes and the call is hung up
        toggle(R.id.stream_button).performClick();
        idle(500);
        assertTrue(tags().isEmpty());
        assertEquals("CLOSED", monitor.getCall().state);
        // a call while not streaming is not answered
        monitor.call(user.getId());
        idle(500);
        assertEquals("CALLING", monitor.getCall().state);
        // The unanswered call is hung up so the monitor holds no open call when streaming is
        // turned back on.
        monitor.hangUp();

        // A second click turns streaming on again and restores the single tag.
        toggle(R.id.stream_button).performClick();
        idle(100);
        assertEquals(Collections.singletonList("Kitchen"), tags());
    }

    @Test
    public void acceptsACallWhileStreamingObeysTheMonitorAndComesBack() {
        QBBackend.Device monitor = QBBackend.addDevice(CamWorld.EMAIL, null);
        monitor.call(user.getId());
        idle(500);
        assertEquals("CONNECTED", monitor.getCall().state);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(CameraConversationFragment.class.getSimpleName()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_view_frame).getVisibility());
        // started again, the fragment keeps the back camera
        android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(CameraConversationFragment.class.getSimpleName());
        // commitNow applies each transaction at once, so the detach completes before the attach
        // rebuilds the fragment.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        idle(100);
        assertEquals(0, SharedPrefsHelper.getInstance().get("camera_facing"));

        // the camera tells the monitor its state
        QBChatMessage state = monitor.getSystemMessages().get(0);
        assertEquals("back", state.getProperty("selectedCam"));
        assertEquals("NO", state.getProperty("MD"));

        // The flip toggle's state is read first, so the check only needs the message to invert it,
        // whatever its start value.
        boolean flipped = toggle(R.id.flip_camera_button).isChecked();
        monitor.sendSystemMessage(user.getId(), Collections.singletonMap("selectedCam", "front"));
        monitor.sendSystemMessage(user.getId(), Collections.singletonMap("MD", "YES"));
        idle(100);
        assertEquals(!flipped, toggle(R.id.flip_camera_button).isChecked());
        assertTrue(toggle(R.id.motion_detect_button).isChecked());
        // Motion detection requested during a call is held in this static flag; the checks after
        // the hang-up expect it active again.
        assertTrue(CameraActivity.startMotionDetectionAfterCall);

        // the monitor hangs up: back to the camera, motion detection resumed
        monitor.hangUp();
        idle(1500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(CameraConversationFragment.class.getSimpleName()));
        // Leaving the call returns the audio mode to MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_view_surface).getVisibility());
        assertNotNull(CameraActivity.mCamera);
        assertTrue(toggle(R.id.motion_detect_button).isChecked());
        assertTrue(CameraActivity.motionEnabled);
    }

    /**
     * Builds a separate CameraActivity from an explicit intent carrying the room name and the
     * STREAMING extra.
     */
    private static ActivityController<CameraActivity> launch(boolean streaming) {
        return Robolectric.buildActivity(CameraActivity.class, new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("ROOMNAME", "Kitchen").putExtra("STREAMING", streaming)).setup();
    }

    @Test
    public void streamingExtraTrueAddsTheTagAndLeavingRestoresSoundAndBrightness() {
        // Streaming is switched off first, so the tag seen below can only come from the new
        // activity's STREAMING extra.
        toggle(R.id.stream_button).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // Policy access, zen_mode, brightness mode 1 and system volume 5 give known values to
        // compare after the activity leaves.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        ActivityController<CameraActivity> second = launch(true);
        idle(100);
        assertEquals(Collections.singletonList("Kitchen"), tags());
        // While running, the camera mutes the system stream (5 becomes 0). Pause and stop bring
        // back 5 and brightness mode 1.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        second.pause().stop();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
    }

    @Test
    public void deniedPermissionEndsTheScreenAndACallIntentDoesNotRelaunchIt() {
        // With a call session in place, an intent marked isRunForCall must not make the running
        // camera start another screen.
        CamWorld.callSession(42);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        activity.onNewIntent(new Intent().putExtra("isRunForCall", true));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Camera permission is denied before the second launch, and the denied result is delivered
        // by hand with request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity denied = launch(false).get();
        denied.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }

    @Test
    public void flipKeepsMotionDetectionOnTheNewCamera() {
        // Motion detection is switched on and given time before the flip, so the check covers the
        // camera opened by the flip.
        activity.findViewById(R.id.motion_detect_container).performClick();
        idle(2100);
        toggle(R.id.flip_camera_button).performClick();
        idle(1500);
        // A non-null previewCallback on the camera's shadow shows that frames are fed to motion
        // detection on the new camera.
        assertNotNull(ReflectionHelpers.getField(shadowOf(CameraActivity.mCamera), "previewCallback"));
    }

    @Test
    public void remoteDeleteLogsOut() {
        QBBackend.Device monitor = QBBackend.addDevice(CamWorld.EMAIL, null);
        // deleted=YES from a device of the same account makes the camera finish, start
        // LoginActivity and clear this device's chat user.
        monitor.sendSystemMessage(user.getId(), Collections.singletonMap("deleted", "YES"));
        idle(100);
        assertTrue(activity.isFinishing());
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(com.ralnedor.eyecuraandroid.activities.auth.LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(QBBackend.thisDeviceChatUserId());
    }
}
