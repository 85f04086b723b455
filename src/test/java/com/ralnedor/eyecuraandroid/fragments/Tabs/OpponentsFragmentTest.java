/*
 * Covers the camera list on the NavigateActivity tabs. launch stores an account type in
 * preferences before starting the activity, and the backend's devices decide which rows appear.
 * The first test walks the limits of type "0" and then type "2". The second checks how starting a
 * call first signs this device back into chat, retrying on failure. Rows are clicked to select
 * cameras, and startCall opens the call from the menu, idling 300 ms for the asynchronous steps.
 */
package com.ralnedor.eyecuraandroid.fragments.Tabs;

import static com.ralnedor.eyecuraandroid.Host.EMAIL;
import static com.ralnedor.eyecuraandroid.Host.idle;
import static com.ralnedor.eyecuraandroid.Host.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quickblox.QBBackend;
import com.quickblox.users.model.QBUser;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.MonitorActivity;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.activities.RoomNameActivity;
import com.ralnedor.eyecuraandroid.services.CallService;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account's cameras, the limits by account type, and the chat re-login before a call. */
@RunWith(RobolectricTestRunner.class)
public class OpponentsFragmentTest {
    private Application app;
    private NavigateActivity activity;

    @Before
    public void setUp() {
        app = Host.reset(300);
        Host.storeUser(true, null);
    }

    private void launch(String accountType) {
        // The type is saved before launching, so the new activity is built with it.
        SharedPrefsHelper.getInstance().save("account_type", accountType);
        activity = Host.launchNavigate(300);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.list_opponents);
    }

    private String row(int i) {
        // Reads the name shown in the i-th child of the list.
        return ((TextView) list().getChildAt(i).findViewById(R.id.opponentsName)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void startCall() {
        shadowOf(activity).clickMenuItem(R.id.start_video_call);
        // The 300 ms idle lets the chat re-login and the call's start run.
        idle(300);
    }

    @Test
    public void listsTheAccountsCamerasWithinThePlansLimits() throws Exception {
        launch("0");
        // No camera yet: the instructions, and a camera may be added.
        assertTrue(shown(R.id.swipeRefreshNoDevices));
        assertFalse(shown(R.id.upgradeInfoContainer));
        // With no camera listed, the second add button opens RoomNameActivity.
        activity.findViewById(R.id.camera_button2).performClick();
        assertEquals(RoomNameActivity.class.getName(), nextStartedActivity());

        QBBackend.addDevice(EMAIL, "Kitchen");
        QBBackend.addDevice(EMAIL, null);                          // a monitor
        QBBackend.addDevice("bob@example.com", "Porch");           // another account
        QBBackend.addDevice(EMAIL, "Attic").setTag(null);          // stopped streaming
        shadowOf(activity).clickMenuItem(R.id.update_opponents_list);
        idle(300);
        assertTrue(shown(R.id.swipeRefresh));
        // Of the four devices, only Kitchen is listed: the monitor has no name, Porch belongs to
        // another account, and Attic has no tag.
        assertEquals(1, list().getCount());
        assertEquals("Kitchen", row(0));
        // The upgrade banner shows for type "0" once a camera is listed.
        assertTrue(shown(R.id.upgradeInfoContainer));

        // Free: one camera, one stream.
        activity.findViewById(R.id.camera_button).performClick();
        // Kitchen already fills the one camera, so adding another shows a toast and starts
        // nothing.
        assertEquals(app.getString(R.string.error_max_cameras), ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());
        QBBackend.addDevice(EMAIL, "Garage");
        shadowOf(activity).clickMenuItem(R.id.update_opponents_list);
        idle(300);
        list().getChildAt(0).performClick();
        list().getChildAt(1).performClick();
        // Clicking two rows selects both, and the count appears in the action bar title.
        assertEquals("2 cameras selected", String.valueOf(activity.getSupportActionBar().getTitle()));
        // Chat is logged out: the re-login's call is refused, and its dialog closes.
        startCall();
        assertEquals(app.getString(R.string.error_max_streams), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStartedActivity());
        // Clicking the second row again deselects it, leaving a single stream, which type "0"
        // allows.
        list().getChildAt(1).performClick();
        startCall();
        assertEquals(MonitorActivity.class.getName(), nextStartedActivity());

        // Premium: six cameras, no banner.
        launch("2");
        // A fresh launch with type "2" lists Kitchen and Garage and hides the banner.
        assertEquals(2, list().getCount());
        assertFalse(shown(R.id.upgradeInfoContainer));
        activity.findViewById(R.id.camera_button).performClick();
        // With two cameras listed, type "2" still allows another camera to be added.
        assertEquals(RoomNameActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void chatReLoginRetriesBeforeTheCall() {
        QBBackend.addDevice(EMAIL, "Kitchen");
        // A stored user whose login has no backend user yet, so the first chat sign-in fails.
        QBUser stored = new QBUser();
        stored.setId(9999);
        stored.setLogin("phone-a");
        stored.setFullName(EMAIL);
        SharedPrefsHelper.getInstance().saveQbUser(stored, "1");
        launch("0");
        list().getChildAt(0).performClick();

        // Chat is logged out and this device's user is not there yet: the first sign-in fails.
        shadowOf(activity).clickMenuItem(R.id.start_video_call);
        // The dialog is checked before idling, while the sign-in is still pending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Creating the user only after the first attempt started lets a later retry succeed.
        QBBackend.createUser("phone-a", QBBackend.DEFAULT_PASSWORD, EMAIL, null, "Phone");
        idle(300);
        assertEquals(app.getString(R.string.login_attempt_error), ShadowToast.getTextOfLatestToast());
        // Once the retry signs in, CallService is started and then MonitorActivity.
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MonitorActivity.class.getName(), nextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Chat drops again and the sign-in keeps failing: it stops after the retries, without a call.
        QBBackend.chatLogout();
        // phone-b has no backend user, so every retry fails.
        stored.setLogin("phone-b");
        SharedPrefsHelper.getInstance().saveQbUser(stored, "1");
        startCall();
        // After the last retry the max-attempt toast shows and no call starts.
        assertEquals(app.getString(R.string.login_attempt_error_max), ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
