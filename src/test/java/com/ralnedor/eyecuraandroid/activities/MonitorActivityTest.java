/*
 * Tests MonitorActivity from the monitor side. setUp signs in, adds a camera device named Kitchen,
 * opens a call session to it, launches MonitorActivity from the intent MonitorActivity.start
 * queues on the caller, and has the camera accept. The tests then trade system messages with the
 * camera device and click monitor controls. They check what the camera received and end the call
 * from either side.
 */
package com.ralnedor.eyecuraandroid.activities;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quickblox.QBBackend;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.cameraHelper.CamWorld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A monitor calls one camera (the other phone), follows and steers it, and either side hangs up. */
@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {
    private QBUser user;
    private QBBackend.Device camera;
    private ActivityController<MonitorActivity> controller;
    private MonitorActivity activity;

    @Before
    public void setUp() throws Exception {
        user = CamWorld.signIn(null, "0");
        camera = QBBackend.addDevice(CamWorld.EMAIL, "Kitchen");
        // as OpponentsFragment.startCall does for one selected camera
        android.app.Activity caller = CamWorld.callSession(camera.getId());
        MonitorActivity.start(caller, false, "Kitchen");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(MonitorActivity.class, intent).setup();
        activity = controller.get();
        idle(100);
        // Launching alone makes the camera ring with this user as caller; acceptCall then connects
        // it, so each test starts in a live call.
        assertEquals("RINGING", camera.getCall().state);
        assertEquals(user.getId(), camera.getCall().callerId);
        camera.acceptCall();
        idle(100);
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    /**
     * Scans newest to oldest and returns the latest value of the property, or null if no message
     * carried it. For example, after MD=YES then MD=NO it returns "NO".
     */
    private String lastSent(String property) {
        List<QBChatMessage> messages = camera.getSystemMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getProperty(property) != null) {
                return (String) messages.get(i).getProperty(property);
            }
        }
        return null;
    }

    @Test
    public void followsAndSteersTheCameraUntilItHangsUp() {
        // The call alone sets the static flag NavigateActivity reads for its ad.
        assertTrue(NavigateActivity.showAdOnCameras);
        assertEquals("Kitchen", ((TextView) activity.findViewById(R.id.room_name)).getText().toString());
        // free plan: no two-way talk
        assertEquals(View.GONE, activity.findViewById(R.id.call_from_monitor).getVisibility());

        // the camera reports its state; the monitor shows it
        Map<String, String> state = new HashMap<>();
        state.put("selectedCam", "back");
        state.put("MD", "YES");
        state.put("audio", "on");
        camera.sendSystemMessage(user.getId(), state);
        idle(100);
        assertTrue(toggle(R.id.audio_toggle_button).isChecked());
        assertTrue(toggle(R.id.motion_detect_button).isChecked());
        // camera.getSystemMessages holds what the monitor sent, so MD=YES here is the monitor's
        // reply to the reported state, before any click.
        assertEquals("YES", lastSent("MD"));

        // remote flip and motion off
        activity.findViewById(R.id.remote_flip_container).performClick();
        idle(2100);
        // The flip asks for "front", the opposite of the "back" camera just reported.
        assertEquals("front", lastSent("selectedCam"));
        activity.findViewById(R.id.motion_detect_container).performClick();
        idle(100);
        assertEquals("NO", lastSent("MD"));

        camera.hangUp();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoWayTalkWaitsForTheOwnVideo() throws Exception {
        // Signing in with "2" instead of "0" gives an account on which the talk button is used,
        // unlike the free plan above.
        CamWorld.signIn(null, "2");
        android.app.Activity caller = CamWorld.callSession(QBBackend.addDevice(CamWorld.EMAIL, "Hall").getId());
        MonitorActivity.start(caller, false, "Hall");
        // This camera device never accepts the call, so no own video track has arrived when the
        // button is tapped.
        activity = Robolectric.buildActivity(MonitorActivity.class, shadowOf(caller).getNextStartedActivity())
                .create().start().resume().get();
        // tapped before the own video track arrives: nothing yet
        activity.findViewById(R.id.call_from_monitor).performClick();
        idle(100);
        // Only the second tap, after idling, must show the local video container.
        activity.findViewById(R.id.call_from_monitor).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.localVideoContainer).getVisibility());
    }

    @Test
    public void captureDialogKeepsTheCallAndBackHangsUp() {
        activity.findViewById(R.id.record_from_monitor).performClick();
        // While the recording flag is set, pausing for the capture screen leaves the call
        // CONNECTED.
        assertTrue(MonitorActivity.initiatedRecording);
        controller.pause();
        idle(100);
        assertEquals("CONNECTED", camera.getCall().state);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_CANCELED, null);
        // A cancelled capture result clears the flag.
        assertFalse(MonitorActivity.initiatedRecording);
        controller.resume();


        // Back followed by destroy closes the call and removes this user from the camera's
        // connected list.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        idle(100);
        assertEquals("CLOSED", camera.getCall().state);
        assertFalse(camera.getCall().connectedWith.contains(user.getId()));
    }
}
