/*
 * Drives RoomNameActivity under Robolectric: each test starts from a reset host with a stored
 * user, and launch builds a fresh activity and lets its start-up work run. submit types a name,
 * taps submit and returns the activity the app started, which is null when the name is refused.
 * The first test covers name validation, the intent to CameraActivity, and the remember switch
 * across relaunches. The second covers the do-not-disturb and write-settings prompts, and the
 * interstitial ad shown when the static showAdOnRoomName flag is set.
 */
package com.ralnedor.eyecuraandroid.activities;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;

import com.google.android.gms.ads.InterstitialAd;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Naming a new camera before CameraActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class RoomNameActivityTest {
    private Application app;
    /**
     * Replaced on every launch, so the helpers below always read the newest instance.
     */
    private RoomNameActivity activity;

    @Before
    public void setUp() {
        app = Host.reset(0);
        Host.storeUser(false, "0");
    }

    private void launch() {
        // setup() takes the activity through create, start and resume; idle then lets the work it
        // queued during start-up run before the test looks at it.
        activity = Robolectric.buildActivity(RoomNameActivity.class).setup().get();
        idle();
    }

    private EditText name() {
        return (EditText) activity.findViewById(R.id.roomName);
    }

    private Intent submit(String cameraName) {
        // Clearing first means the returned intent can only come from this tap, so null proves the
        // name was refused.
        shadowOf(app).clearNextStartedActivities();
        name().setText(cameraName);
        activity.findViewById(R.id.roomNameSubmit).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Whether the user let this app modify system settings. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package on the shadow AppOpsManager:
        // MODE_ERRORED leaves the activity without the access, and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void validNameOpensTheCameraAndCanBeRemembered() {
        launch();
        // Each name is refused: two characters, a leading digit, a space, and sixteen letters.
        // Each must start nothing and show the camera-name error toast.
        for (String bad : new String[] {"ab", "1cam", "my cam", "Abcdefghijklmnop"}) {
            // Reset so the toast read below is the one from this submission, not from the previous
            // bad name.
            ShadowToast.reset();
            assertNull(bad, submit(bad));
            assertEquals(app.getString(R.string.camera_name_error), ShadowToast.getTextOfLatestToast());
        }
        // Cam_01 passes and opens CameraActivity with the name in ROOMNAME and STREAMING false;
        // the default of true in getBooleanExtra makes a missing extra fail the check.
        Intent camera = submit("Cam_01");
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("Cam_01", camera.getStringExtra("ROOMNAME"));
        assertFalse(camera.getBooleanExtra("STREAMING", true));

        // Remembered, the name (as edited later) is there next time; forgotten, it is not.
        Switch remember = (Switch) activity.findViewById(R.id.remember_camera_switch);
        remember.setChecked(true);
        // Typed after the switch is turned on, so the relaunch shows that the later edit is kept,
        // not just the name at the moment of checking.
        name().setText("Kitchen");
        launch();
        assertTrue(((Switch) activity.findViewById(R.id.remember_camera_switch)).isChecked());
        assertEquals("Kitchen", name().getText().toString());
        ((Switch) activity.findViewById(R.id.remember_camera_switch)).setChecked(false);
        // With the switch off, a new instance opens with an empty field.
        launch();
        assertEquals("", name().getText().toString());
    }

    @Test
    public void asksForSystemAccessAndShowsFreeAccountsAnAd() {
        // As CameraActivity leaves it when the user comes back from a camera session.
        RoomNameActivity.showAdOnRoomName = true;
        // Only the increase over the count before launch is checked, so ads shown by other tests
        // do not matter.
        int ads = InterstitialAd.getShownCount();
        // Write-settings access is missing, so the dialog is expected after the do-not-disturb
        // screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        assertEquals(ads + 1, InterstitialAd.getShownCount());

        // Do-not-disturb access first, then the write-settings dialog leading to the system screen.
        Intent dnd = shadowOf(app).getNextStartedActivity();
        // Notification policy access is not granted on the fresh host, so its settings screen is
        // started first.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, dnd.getAction());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads to the system screen; idle lets the work of the click run
        // before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent write = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
        // The data URI names this package, so the system screen opens on this app's entry.
        assertEquals("package:" + app.getPackageName(), write.getDataString());

        // With access granted and a paid account: no prompt and no ad.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Paid account type, and the flag set again below, so only the account type can stop the
        // ad this time.
        SharedPrefsHelper.getInstance().save("account_type", "1");
        RoomNameActivity.showAdOnRoomName = true;
        // Cleared so that any start made during this launch would show up.
        shadowOf(app).clearNextStartedActivities();
        launch();
        assertNull(shadowOf(app).getNextStartedActivity());
        // With no new dialog, the latest is still the first one, which its positive button
        // dismissed; any new prompt would be showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Still one ad in total: the paid account suppresses it even though the flag is set.
        assertEquals(ads + 1, InterstitialAd.getShownCount());
    }
}
