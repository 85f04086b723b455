/*
 * Shared setup for the camera and monitor tests. signIn resets the backend, creates the account
 * and this device's user, signs that user in through REST and chat, stores it with the account
 * type and grants permissions. It also installs two shadow cameras and resets static flags in
 * CameraActivity and CameraVideoRecorder. launchCamera opens the camera screen, recorder reads the
 * recorder in use, callSession sets a current video session before a monitor screen opens, and
 * await polls for work done on real background threads.
 */
package com.ralnedor.eyecuraandroid.cameraHelper;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.quickblox.QBBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.ralnedor.eyecuraandroid.activities.CameraActivity;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.utils.WebRtcSessionManager;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Test setup for the camera and monitor screens: this phone signed in (REST and chat) with two cameras. */
public final class CamWorld {
    /**
     * The account e-mail that signIn creates and the device user carries as its full name.
     */
    public static final String EMAIL = "cam@example.com";

    private CamWorld() {
    }

    /** Fresh backend, this device's user (tag null = monitor) signed in and stored, plan accountType. */
    public static QBUser signIn(String tag, String accountType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QBBackend.reset();
        idle(0);
        String accountId = QBBackend.createAccount(EMAIL, "Ann", "Lee", "secret12");
        // The same device-0 login and default password serve the REST sign-in and the chat login
        // below.
        QBUser user = QBBackend.createUser("device-0", QBBackend.DEFAULT_PASSWORD, EMAIL, tag, "Phone");
        QBUsers.signIn(new QBUser("device-0", QBBackend.DEFAULT_PASSWORD)).perform();
        QBUser chatUser = new QBUser("device-0", QBBackend.DEFAULT_PASSWORD);
        // The chat user gets the created user's id as well as its login and password.
        chatUser.setId(user.getId());
        QBChatService.getInstance().login(chatUser);
        // Stored with the account id and plan, so the screens under test find this user and
        // account type in the preferences.
        SharedPrefsHelper.getInstance().saveQbUser(user, accountId);
        SharedPrefsHelper.getInstance().save("account_type", accountType);

        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared first so that repeated calls do not add to cameras from an earlier setup.
        ShadowCamera.clearCameraInfo();
        // Facing 0 and 1, back and front, each at orientation 90 with a high-quality profile of
        // 640 by 480 at 30 frames and 4000000 bit/s video.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
            ShadowCamcorderProfile.addProfile(facing, CamcorderProfile.QUALITY_HIGH,
                    ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 4000000, 30,
                            640, 480, 3, 96000, 44100, 1));
        }
        // statics a previous screen may have left
        Field field = CameraActivity.class.getDeclaredField("signallingServerStarted");
        // Set through reflection with a null receiver, since the field is static and not reachable
        // otherwise.
        field.setAccessible(true);
        field.set(null, false);
        field = CameraVideoRecorder.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        // Null, which is also what recorder() reports when no recorder is in use.
        field.set(null, null);
        // These flags are public and are reset directly.
        CameraActivity.startRecordingAfterCall = false;
        CameraActivity.startMotionDetectionAfterCall = false;
        CameraActivity.motionEnabled = false;
        return user;
    }

    /** CameraActivity for the camera "Kitchen" as RoomNameActivity opens it, its camera started. */
    public static CameraActivity launchCamera() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("ROOMNAME", "Kitchen").putExtra("STREAMING", false);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Advances the looper by 1500 ms so that delayed start-up work, including starting the
        // camera, has run.
        idle(1500);
        return activity;
    }

    /** The MediaRecorder CameraVideoRecorder records with (null when none). */
    public static MediaRecorder recorder() throws Exception {
        Field field = CameraVideoRecorder.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        // Null receiver, since the field is static.
        return (MediaRecorder) field.get(null);
    }

    /**
     * The video session with the cameras that OpponentsFragment.startCall makes before it opens a
     * monitor screen (no ad left pending); returns an activity to open that screen from.
     */
    public static Activity callSession(Integer... cameraIds) {
        NavigateActivity.showAdOnCameras = false;
        Application app = RuntimeEnvironment.getApplication();
        // The client is prepared before the session is created with the given camera ids as
        // opponents; the session is stored as current in WebRtcSessionManager.
        QBRTCClient.getInstance(app).prepareToProcessCalls();
        WebRtcSessionManager.getInstance(app).setCurrentSession(QBRTCClient.getInstance(app)
                .createNewSessionWithOpponents(Arrays.asList(cameraIds),
                        QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO));
        // A plain activity to start the monitor screen from.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles until the condition holds (background AsyncTasks run on real threads). */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds of a 25 ms sleep plus idle(10), about five seconds of sleeping, after
        // which the condition is checked once more and an AssertionError is thrown if it still
        // fails.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            // Sleeping gives the background threads time to work, and idle then runs what they
            // posted back.
            Thread.sleep(25);
            idle(10);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }
}
