/*
 * Turns the device into a remote camera station: it checks runtime permissions, logs the stored
 * user into the chat service, registers signaling and WebRTC session callbacks, and shows a local
 * Camera preview that can record video or run motion detection. While streaming is switched on,
 * the user carries the room name as a tag, and an incoming session swaps the local preview for a
 * call fragment; when that session closes, local capture is rebuilt. The static flags
 * startRecordingAfterCall and startMotionDetectionAfterCall carry the recording or motion state
 * across that swap. Detected motion pushes a notice to the other users with the same full name who
 * have no tags, and starts a recording. Teardown runs in onStop through endActivity unless a
 * remote deletion message has already logged the user out.
 */
package com.ralnedor.eyecuraandroid.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnedor.eyecuraandroid.App;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.auth.LoginActivity;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;
import com.ralnedor.eyecuraandroid.cameraHelper.CameraHelper;
import com.ralnedor.eyecuraandroid.cameraHelper.CameraVideoRecorder;
import com.ralnedor.eyecuraandroid.cameraHelper.CameraVideoRecorderCallback;
import com.ralnedor.eyecuraandroid.cameraHelper.MotionDetector;
import com.ralnedor.eyecuraandroid.cameraHelper.MotionDetectorCallback;
import com.ralnedor.eyecuraandroid.fragments.BaseConversationFragment;
import com.ralnedor.eyecuraandroid.fragments.Camera.CameraConversationFragment;
import com.ralnedor.eyecuraandroid.fragments.ConversationFragmentCallbackListener;
import com.ralnedor.eyecuraandroid.utils.FragmentExecutor;
import com.ralnedor.eyecuraandroid.utils.PushNotificationSender;
import com.ralnedor.eyecuraandroid.utils.WebRtcSessionManager;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.ralnedor.qbcore.utils.Toaster;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSignaling;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.AppRTCAudioManager;
import com.quickblox.videochat.webrtc.QBRTCCameraVideoCapturer;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.webrtc.CameraVideoCapturer;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class CameraActivity extends BaseActivity implements QBRTCClientSessionCallbacks, ConversationFragmentCallbackListener, CameraVideoRecorderCallback, MotionDetectorCallback {
    /**
     * Read from the ROOMNAME intent extra in resumeStart. Used as the user tag in addRoom, as the
     * name passed to every recording, and as the text of motion push messages.
     */
    public static String roomName;
    /**
     * Preference keys. Audio and camera facing are read back through get in initSettings, while
     * values are written through the helper's dedicated save methods.
     */
    private static final String MOTION_ENABLED = "motion_enabled";
    private static final String RECORDING_ENABLED = "recording_enabled";
    private static final String AUDIO_ENABLED = "audio_enabled";
    private static final String CAMERA_FACING = "camera_facing";
    /**
     * True while camera initialisation attempts are scheduled. A failing initCamera only reposts
     * itself while this is set, and stopInitCamera clears it.
     */
    private boolean started = false;

    /**
     * Captured in getSystemBrightness during onStart, and written back by endActivity so the
     * screen returns to the user's own setting.
     */
    private int sysBrightness;
    private int sysBrightnessMode;
    /**
     * Built while the activity is created, so the camera init runnables, the watchdog and the 30
     * minute timer all run on the main thread and can touch views.
     */
    private Handler handler = new Handler();
    private QBUser currentUser;
    private String TAG = CameraActivity.class.getSimpleName();
    private QBSystemMessageListener systemMessageListener;
    private QBSystemMessagesManager systemMessagesManager;
    /**
     * Static so the value survives between switchToQBCapture, which sets it before a call, and
     * switchToCameraCapture, which reads it and then clears it.
     */
    public static boolean startRecordingAfterCall = false; // used to resume video recording after a call-receive
    public static boolean startMotionDetectionAfterCall = false;
    /**
     * Set only by the recorder callbacks recordingStarted and recordingStopped, so it follows the
     * recorder's real state rather than the record toggle.
     */
    public boolean isRecording;
    /**
     * Set once a call is accepted; it gates the headset and audio device toasts so they appear
     * only during a call.
     */
    private boolean callStarted;
    private boolean audioEnabled;
    private RelativeLayout menuBarView;

    private MonitorActivity.OnChangeDynamicToggle onChangeDynamicCallback;
    private boolean headsetPlugged;
    /**
     * Remembers whether the earpiece or the speaker was last selected during a call, so the same
     * device can be chosen again after a wired headset is unplugged.
     */
    private boolean previousDeviceEarPiece;
    /**
     * Cleared on headset unplug and set again just before the delayed device switch, so only the
     * final device change shows a toast.
     */
    private boolean showToastAfterHeadsetPlugged = true;
    /**
     * Whether calls are accepted. It starts from the STREAMING extra and then follows the stream
     * toggle; onReceiveNewSession ignores every session while it is false.
     */
    private boolean streamingStatus;
    private ToggleButton motionButton;
    private LinearLayout motionButtonContainer;
    private ToggleButton recordButton;
    private TextView recordText;
    private TextView motionText;
    private LinearLayout recordButtonContainer;

    private LinearLayout micToggleVideoCallContainer;
    /**
     * Stays true until every permission is granted. onPause finishes the activity only after this
     * turns false, so the pause caused by the permission dialog does not close the screen.
     */
    private Boolean settingPermissions = true;
    private boolean recordingEnabled;
    /**
     * Set when a deletion message arrives. onStop then skips endActivity, and onSessionClosed
     * skips rebuilding local capture, because the logout path is already leaving.
     */
    private Boolean logoutRemote = false;
    /**
     * Static and public, and read and written by the toggles, switch methods and recorder
     * callbacks. initSettings resets it to false before the after-call flags are applied.
     */
    public static boolean motionEnabled;
    private MotionDetector motionDetector;
    private ToggleButton micToggleVideoCall;
    private ToggleButton toggleStream;
    private TextView micToggleVideoCallText;
    private TextView roomNameText;
    private boolean isRunForCall;
    private WebRtcSessionManager sessionManager;
    private AppRTCAudioManager audioManager;
    private QBVideoChatSignalingManagerListener signalingManagerListener;
    private QBRTCSession currentSession;
    private BaseConversationFragment conversationFragment;
    private QBRTCClient rtcClient;
    protected ArrayList<QBUser> opponents;
    /**
     * Static so the single open camera is shared. Every path that switches away (call, flip,
     * teardown) releases it and sets it to null before another open.
     */
    public static Camera mCamera;
    private Context context;
    private FrameLayout mSurfaceView;
    private LinearLayout cameraOptionsButton;
    private LinearLayout cameraActivityView;
    public boolean ending = false;
    private QBRTCTypes.QBConferenceType qbConferenceType;
    private ImageView brightnessButton;
    /**
     * Guards adding the signaling listener to the chat service only once per process. endActivity
     * and the remote deletion handler reset it so a later start registers again.
     */
    private static Boolean signallingServerStarted = false;
    private SurfaceView mPreview;
    private SurfaceTexture mPreviewTexture;
    /**
     * Tells initCamera to re-check the record or motion toggle once the new camera is open, after
     * a call ends or after the camera is flipped.
     */
    private boolean startRecordingAfterInit = false;
    /**
     * Ring and system volumes saved by muteSystemAudio and restored by unMuteSystemAudio. They
     * stay 0 until a mute actually reads them.
     */
    private Integer streamVolumeRing = 0;
    private Integer streamVolumeSystem = 0;

    private ToggleButton flipCameraButton;
    /**
     * True until the first initViews run, which checks the stream toggle once its listener exists
     * and so announces the room on launch.
     */
    private Boolean firstInit = true;
    private CameraVideoRecorder mCameraVideoRecorder;
    private ImageView backButton;

    /**
     * Handler.removeCallbacks drops every pending post of initCountdown, so repeated starts are
     * all cancelled by one call.
     */
    public void stopFirebaseTimer() {
        Log.d(TAG, "Removing monitor timer");
        handler.removeCallbacks(initCountdown);
    }

    /**
     * 1000 * 60 * 30 = 1,800,000 ms. The analytics event fires only if the screen stays up for 30
     * minutes without stopFirebaseTimer running first, as it does in endActivity.
     */
    public void startFirebaseTimer() {
        Log.d(TAG, "Starting monitor timer");
        handler.postDelayed(initCountdown, 1000 * 60 * 30);
    }

    private Runnable initCountdown = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Monitor stopped");
            Bundle params = new Bundle();
            // The stored user's full name is sent both as the email parameter and as the analytics
            // user id.
            params.putString("email", sharedPrefsHelper.getQbUser().getFullName());
            FirebaseAnalytics.getInstance(context).setUserId(sharedPrefsHelper.getQbUser().getFullName());
            FirebaseAnalytics.getInstance(context).logEvent("camera_30_minutes", params);
        }
    };

    private ImageView recordingIndicator;
    private AdView mAdView;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(TAG, "STARTING ACTIVITY");
        // Sets a static flag on RoomNameActivity so that screen shows an ad when the user returns
        // to it.
        RoomNameActivity.showAdOnRoomName = true;
        context = this;

        // permitAll lifts StrictMode checks for this thread, so disk or network work done on the
        // main thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setContentView(R.layout.activity_camera);


        // Keeps the display awake while the camera runs. endActivity clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Ads load only when the stored account type is missing, the literal text null, or 0; any
        // other value leaves the ad view unloaded.
        final String accountType = (String)SharedPrefsHelper.getInstance().get("account_type");
        if (accountType == null || accountType.equals("null") || accountType.equals("0")) {
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // System brightness is read before anything here changes it, so endActivity can restore
        // the original value.
        getSystemBrightness();
        // Leads to resumeStart once all permissions are granted; otherwise the permission dialog
        // opens and onRequestPermissionsResult continues the flow.
        checkDevicePermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, skips this loop, so the
        // permissions are simply checked and requested again.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) { // denied: the camera cannot run
                finish();
                return;
            }
        }
        // Re-checking rather than calling resumeStart directly keeps one path, and it sets
        // settingPermissions to false before the setup begins.
        checkDevicePermissions();
    }

    /**
     * Main setup, run after permissions pass. The current user must be loaded before
     * initQBRTCClient, which logs that user in, and the views must be found before initViews
     * attaches listeners to them.
     */
    private void resumeStart() {
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        currentUser = sharedPrefsHelper.getQbUser();
        // Both values come from the launching intent. onNewIntent does not call setIntent, so a
        // later start still reads the first intent's extras.
        roomName = getIntent().getStringExtra("ROOMNAME");
        streamingStatus = getIntent().getBooleanExtra("STREAMING", false);

        initQBRTCClient();
        sessionManager = WebRtcSessionManager.getInstance(this);

        cameraOptionsButton = findViewById(R.id.camera_options);
        cameraActivityView = findViewById(R.id.camera_activity);
        flipCameraButton = findViewById(R.id.flip_camera_button);

        backButton = findViewById(R.id.back_arrow);
        brightnessButton = findViewById(R.id.brightness_button);
        recordingIndicator = findViewById(R.id.recording_indicator_camera);

        roomNameText = findViewById(R.id.room_name);

        menuBarView = findViewById(R.id.camera_menu_bar);
        toggleStream = findViewById(R.id.stream_button);
        // On later starts the listener from the earlier initViews is still attached, so checking
        // the toggle here to the STREAMING extra fires it and adds or removes the room tag.
        toggleStream.setChecked(streamingStatus && !firstInit); // first init checks it once its listener is set

        micToggleVideoCallContainer = findViewById(R.id.audio_toggle_container);
        micToggleVideoCall = findViewById(R.id.audio_toggle_button);
        micToggleVideoCallText = findViewById(R.id.audio_toggle_text);


        recordButtonContainer = findViewById(R.id.record_button_container);
        recordButton = findViewById(R.id.record_button);
        recordText = findViewById(R.id.record_toggle_text);

        motionButtonContainer = findViewById(R.id.motion_detect_container);
        motionButton = findViewById(R.id.motion_detect_button);
        motionText = findViewById(R.id.motion_toggle_text);

        // Hidden at start; toggleMenuBar treats INVISIBLE as closed and slides the bar in from
        // there.
        menuBarView.setVisibility(View.INVISIBLE);

        roomNameText.setText(roomName);
        initViews();
        // Opens the local camera and applies any resume flags left by a call.
        switchToCameraCapture();
        initFields();

        // Launched to answer a call: the session already held by the session manager is accepted
        // at once, which only happens if streamingStatus is true.
        if (isRunForCall && sessionManager.getCurrentSession() != null) {
            Log.d(TAG,"RECEIVING CALL");
            onReceiveNewSession(sessionManager.getCurrentSession());
        }

        // The first_camera preference limits the coach marks to the first camera setup on this
        // install.
        if (!sharedPrefsHelper.has("first_camera")) {
            showCoachMarks();
            sharedPrefsHelper.save("first_camera", true);
        }
        Bundle params = new Bundle();
        params.putString("email", sharedPrefsHelper.getQbUser().getFullName());
        FirebaseAnalytics.getInstance(this).setUserId(sharedPrefsHelper.getQbUser().getFullName());
        FirebaseAnalytics.getInstance(this).logEvent("setup_camera", params);
        startFirebaseTimer();
        // Runs again after switchToCameraCapture already did, so the mic toggle is synced with the
        // stored audio setting at the end of setup.
        initSettings();

    }

    private void showCoachMarks() {
        // Opens the menu bar so the highlighted buttons are on screen; the dismiss listener closes
        // it again after the last item.
        toggleMenuBar();
        ShowcaseConfig config = new ShowcaseConfig();
        config.setMaskColor(ContextCompat.getColor(this, R.color.primary_transparent));
        config.setDelay(100);

        // this will generate a random sequence id
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, UUID.randomUUID().toString());
        sequence.setConfig(config);
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                // Positions count from zero, so 5 is the sixth and last item added below, the
                // record button container.
                if (position == 5) {
                    toggleMenuBar();
                }

            }
        });


        sequence.addSequenceItem(
                toggleStream,
                getString(R.string.sequenceCameraStreaming),
                getString(R.string.sequenceConfirm)
        );

        sequence.addSequenceItem(
                brightnessButton,
                getString(R.string.sequenceCameraBrightness),
                getString(R.string.sequenceConfirm)
        );

        sequence.addSequenceItem(
                flipCameraButton,
                getString(R.string.sequenceCameraFlipCamera),
                getString(R.string.sequenceConfirm)
        );

        sequence.addSequenceItem(
                micToggleVideoCallContainer,
                getString(R.string.sequenceCameraToggleMute),
                getString(R.string.sequenceConfirm)
        );

        sequence.addSequenceItem(
                motionButtonContainer,
                getString(R.string.sequenceCameraToggleMotion),
                getString(R.string.sequenceConfirm)
        );

        sequence.addSequenceItem(
                recordButtonContainer,
                getString(R.string.sequenceCameraToggleRecord),
                getString(R.string.sequenceConfirm)
        );

        sequence.start();
    }

    /**
     * Starts from audio off, back camera and motion off, then takes the stored audio and facing
     * values when present. Motion is always reset here, which is why switchToCameraCapture applies
     * its after-call flags after this call.
     */
    private void initSettings() {

        audioEnabled = false;
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        motionEnabled = false;

        if (sharedPrefsHelper.hasAudioEnabled()) {
            audioEnabled = (Boolean)sharedPrefsHelper.get(AUDIO_ENABLED);
        }

        if (sharedPrefsHelper.hasCameraFacing()) {
            cameraFacing = (Integer)sharedPrefsHelper.get(CAMERA_FACING);
        }

        // Changing the checked state fires the mic listener, which updates the label and saves the
        // value back.
        micToggleVideoCall.setChecked(audioEnabled);
    }

    /**
     * Returns from a call (or starts) to local capture: shows the preview surface, hides the call
     * frame, pauses the recorder's motion detector, releases any open camera, turns the after-call
     * flags into startRecordingAfterInit, and schedules initCamera.
     */
    private void switchToCameraCapture() {

        initSettings();
        initViews();

        Log.d(TAG, "Switching to camera capture");
        findViewById(R.id.conversation_view_frame).setVisibility(View.GONE);

        findViewById(R.id.conversation_view_surface).setVisibility(View.VISIBLE);

        if (mCameraVideoRecorder != null) {
                if (mCameraVideoRecorder.motionDetector != null) {
                    mCameraVideoRecorder.motionDetector.onPause();
                }
        }

        // Camera.open fails while another client holds the device, so the old handle is stopped
        // and released before initCamera opens a new one.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
        mCamera = null;

        // If both flags were set, recording wins. Both cases ask initCamera to check a toggle;
        // motionEnabled decides which one, for example motion true checks the motion toggle and
        // starts detection.
        if (startRecordingAfterCall) {
            Log.d(TAG, "resuming recording");
            motionEnabled = false;
            startRecordingAfterInit = true;
        } else if (startMotionDetectionAfterCall) {
            Log.d(TAG, "resuming motion detection");
            motionEnabled = true;
            startRecordingAfterInit = true;
        }

        // Cleared here so a later switch, such as after a flip, does not resume again.
        startRecordingAfterCall = false;
        startMotionDetectionAfterCall = false;

        startInitCamera();
    }

    /**
     * Cancels both the pending init attempt and the 10 second watchdog, and stops a failing
     * attempt from reposting.
     */
    public void stopInitCamera() {
        started = false;
        handler.removeCallbacks(initCamera);
        handler.removeCallbacks(cameraLoop);
    }

    /**
     * The first attempt runs after 1 s and the watchdog after 10 s. Each failure calls this again,
     * so attempts repeat about once a second until one succeeds or the first watchdog stops them;
     * extra watchdogs are removed along with it.
     */
    public void startInitCamera() {
        started = true;
        handler.postDelayed(initCamera, 1000);
        handler.postDelayed(cameraLoop, 10000);
    }

    /**
     * Opens the camera for the chosen facing, sets its display orientation, hooks the preview
     * surface, builds the recorder, and then, if asked, re-enables recording or motion detection.
     */
    private Runnable initCamera = new Runnable() {
        @Override
        public void run() {

            try {
                mCamera = CameraHelper.getDefaultCameraInstance(cameraFacing);
                mCamera.setDisplayOrientation(CameraHelper.getDisplayOrientation(context));

                // When the surface changes size or rotation, the orientation is recomputed for the
                // camera that is open at that time; errors there are ignored.
                mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {

                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                        Log.d(TAG, "Surface changed");
                        try {
                            if (mCamera != null) {
                                mCamera.setDisplayOrientation(CameraHelper.getDisplayOrientation(context));
                            }
                        } catch (Exception e) {

                        }

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {

                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Failed init camera attempt");
                Log.e(TAG, e.toString());
                // Only retries while started is set, so a watchdog timeout or stopInitCamera ends
                // the loop.
                if (started) {
                    startInitCamera();
                }
                return;
            }

            // Devices whose build fingerprint starts with generic, as emulator images do, get no
            // recorder from this step.
            if (!Build.FINGERPRINT.startsWith("generic")) {
                mCameraVideoRecorder = new CameraVideoRecorder(mCamera, mPreview, CameraActivity.this, 30.0, cameraFacing);
                mCameraVideoRecorder.setCameraAndPosition(mCamera, mPreview, cameraFacing);
            }

            // A recorder already recording is left alone. Otherwise a pending resume checks the
            // matching toggle so the button state matches the running mode.
            if (mCameraVideoRecorder != null && mCameraVideoRecorder.isRecording) {
                Log.d(TAG, "camera init complete, resuming recording");
            } else {
                if (startRecordingAfterInit) {
                    Log.d(TAG, "camera init complete, starting recording");
                    if (motionEnabled) {
                        motionButton.setChecked(true);
                        startMotionDetection();
                    } else {
                        recordButton.setChecked(true);
                    }
                    // Consumed so the next init, for example after a flip, does not resume again
                    // unless asked.
                    startRecordingAfterInit = false;
                }
            }

            // A successful open cancels the watchdog and any queued retry.
            stopInitCamera();
        }
    };


    // this stops the initCamera loop if it goes for 10 seconds with no response
    private Runnable cameraLoop = new Runnable() {
        @Override
        public void run() {
            stopInitCamera();
            Log.e(TAG, "could not init camera after 10 seconds.");
        }
    };

    /**
     * Moves the camera to the call. It records what must resume afterwards, stops recording and
     * motion detection, releases the local camera so the call's capturer can open it, and adds the
     * call fragment.
     */
    public void switchToQBCapture() {

        // The resume flags are set before the toggles are unchecked below, because those listeners
        // clear recordingEnabled and motionEnabled.
        if (recordingEnabled) {
            if (!motionEnabled) {
                Log.d(TAG, "setting startRecordingAfterCall to true");
                stopRecording(false);
                startRecordingAfterCall = true;
            }
        }

        if (motionEnabled) {
            Log.d(TAG, "setting startMotionDetectionAfterCall to true");
            stopRecording(false);
            startMotionDetectionAfterCall = true;
        }

        if (mCameraVideoRecorder != null) {
            if (mCameraVideoRecorder.motionDetector != null) {
                mCameraVideoRecorder.motionDetector.onPause();
            }
        }

        // Unchecking fires the toggle listeners, which stop recording and motion detection and
        // save the off state to preferences.
        recordButton.setChecked(false);
        motionButton.setChecked(false);

        Log.d(TAG, "Switching to QB capture");

        if (getCurrentSession() == null) {
            Log.e("QBSessionLocal", "NULL SESSION");
        }

        findViewById(R.id.conversation_view_surface).setVisibility(View.GONE);
        findViewById(R.id.conversation_view_frame).setVisibility(View.VISIBLE);
        // The call's video capturer needs the device, so the local handle is released and the
        // preview reference dropped; switchToCameraCapture finds the surface again through
        // initViews.
        if (mCamera != null) {
            mCamera.release();
        }

        mCamera = null;
        mPreview = null;
        conversationFragment = BaseConversationFragment.newInstance(new CameraConversationFragment(),
                false);

        FragmentExecutor.addFragment(getSupportFragmentManager(), R.id.conversation_view_frame, conversationFragment,
                conversationFragment.getClass().getSimpleName());
        // Audio routing for the call is set up here and closed in onSessionClosed.
        initAudioManager();

    }

    // QUICKBLOX METHODS
    private void initQBRTCClient(){
        // The dialog stays up until initQBRTCCallbacks hides it; a failed login finishes the
        // activity instead.
        showProgressDialog(R.string.init_camera);
        // The login below uses the user with this password; addRoom and removeRoom set it back to
        // null before updating the user.
        currentUser.setPassword("<CHAT_PASSWORD>");
        Log.d(TAG,currentUser.toString());
        if (!QBChatService.getInstance().isLoggedIn()) {
            Log.d(TAG, "logging into the chat service");
            QBChatService.getInstance().login(currentUser, new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void result, Bundle bundle) {
                    startSignalingServer();
                }

                @Override
                public void onError(QBResponseException e) {
                    Log.e(TAG, e.toString());
                    Toaster.longToast("Error when starting camera");
                    finish();
                }
            });
        } else {
            startSignalingServer();
        }
    }

    /**
     * Registers the signaling listener once per process, guarded by signallingServerStarted.
     * Signaling created by the remote side is handed to the RTC client, and every path ends in
     * initQBRTCCallbacks.
     */
    public void startSignalingServer() {
        signalingManagerListener = new QBVideoChatSignalingManagerListener() {
            @Override
            public void signalingCreated(QBSignaling qbSignaling, boolean createdLocally) {
                Log.d(TAG, "Signaling server created locally: " + Boolean.toString(createdLocally));
                // Remote signaling must be added to the RTC client by hand so incoming offers
                // reach the session callbacks.
                if (!createdLocally) {
                    QBRTCClient.getInstance(getApplicationContext()).addSignaling((QBWebRTCSignaling) qbSignaling);
                }
                initQBRTCCallbacks();
            }
        };

        if (!signallingServerStarted) {
            Log.d(TAG, "Adding signaling manager");
            QBChatService.getInstance().getVideoChatWebRTCSignalingManager().addSignalingManagerListener(signalingManagerListener);
            signallingServerStarted = true;
            initQBRTCCallbacks();
        } else {
            Log.d(TAG, "Not adding signaling manager");
            initQBRTCCallbacks();
        }
    }

    /**
     * Prepares the RTC client for calls, registers this activity for session events, resets the
     * deletion listener, and sets camera error handling. It can run more than once, from
     * startSignalingServer and from each signalingCreated.
     */
    public void initQBRTCCallbacks() {
        Log.d(TAG, "initQBRTCCallbacks");
        rtcClient = QBRTCClient.getInstance(context);
        rtcClient.prepareToProcessCalls();
        // context is this activity, so the session callbacks below, such as onReceiveNewSession
        // and onSessionClosed, arrive here.
        rtcClient.addSessionCallbacksListener((QBRTCSessionEventsCallback) context);
        initDeleteListener();
        rtcClient.setCameraErrorHandler(new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String error) {
                Log.d(TAG, "Camera error: " + error);
            }

            @Override
            public void onCameraDisconnected() {
                Log.d(TAG, "Camera onCameraDisconnected: ");
                Log.d(TAG, "Camera onCameraDisconnected: ");
            }

            @Override
            public void onCameraFreezed(String error) {
                Log.d(TAG, "Camera freezed: " + error);
                // A frozen call camera ends the call; the session close path then rebuilds local
                // capture.
                hangUpCurrentSession();
            }

            @Override
            public void onCameraOpening(String cameraName) {
                Log.d(TAG, "Camera aOpening: " + cameraName);
            }

            @Override
            public void onFirstFrameAvailable() {
                Log.d(TAG, "onFirstFrameAvailable: ");
            }

            @Override
            public void onCameraClosed() {
            }
        });
        hideProgressDialog();
    }

    /**
     * Does nothing without an accepted session; the empty map sends no user info with the hang-up.
     */
    public void hangUpCurrentSession() {
        Log.d("CAMERA","HANGING UP");
        if (currentSession != null) {
            currentSession.hangUp(new HashMap<String, String>());
        }
    }

    private QBRTCSession getCurrentSession(){
        return sessionManager.getCurrentSession();
    }

    /**
     * Creates the call's audio manager with the speaker as default. During a call it tracks the
     * chosen device and, on headset unplug, switches back to the earpiece or speaker that was used
     * before.
     */
    private void initAudioManager(){
        audioManager = AppRTCAudioManager.create(this, new AppRTCAudioManager.OnAudioManagerStateListener() {
            @Override
            public void onAudioChangedState(AppRTCAudioManager.AudioDevice currentAudioDevice) {
                // Only earpiece and speaker update the remembered device; other devices, such as a
                // headset, leave the earlier choice in place.
                if (callStarted) {
                    if(audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.EARPIECE) {
                        previousDeviceEarPiece = true;
                    } else if (audioManager.getSelectedAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                        previousDeviceEarPiece = false;
                    }
                    if (showToastAfterHeadsetPlugged) {
                        Toaster.shortToast("Audio device switched to  " + currentAudioDevice);
                    }
                }
            }
        });

        audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);

        audioManager.setOnWiredHeadsetStateListener(new AppRTCAudioManager.OnWiredHeadsetStateListener() {
            @Override
            public void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone) {

                headsetPlugged = plugged;
                if (callStarted) {
                    Toaster.shortToast("Headset " + (plugged ? "plugged" : "unplugged"));
                }

                // Unplug handling and the dynamic toggle update run only when a dynamic-toggle
                // listener is present.
                if (onChangeDynamicCallback != null) {
                    if (!plugged) {
                        showToastAfterHeadsetPlugged = false;
                        // Switching is delayed by setAudioDeviceDelayed, and the toast is muted
                        // until then so the intermediate change is not shown.
                        if (previousDeviceEarPiece) {
                            setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.EARPIECE);
                        } else {
                            setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                        }
                    }
                    onChangeDynamicCallback.enableDynamicToggle(plugged, previousDeviceEarPiece);
                }
            }
        });
        audioManager.init();
    }

    /**
     * After 500 ms the toast flag is set again first, so the switch to the restored device is
     * announced.
     */
    private void setAudioDeviceDelayed(final AppRTCAudioManager.AudioDevice audioDevice) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            showToastAfterHeadsetPlugged = true;
            audioManager.setAudioDevice(audioDevice);
            }
        }, 500);

    }

    /**
     * Full teardown, run from onStop unless a remote logout is under way. It ends the call,
     * unregisters listeners, stops camera init, restores brightness and system audio, stops any
     * recording, releases the camera, and finally removes the room tag so no new calls arrive.
     */
    private void endActivity() {
        if (motionEnabled) {
            motionDetector.stopMotionDetection();
        }
        stopFirebaseTimer();
        hangUpCurrentSession();
        if (sessionManager != null) {
            sessionManager.setCurrentSession(null);
        }
        if (rtcClient != null) {
            rtcClient.removeSessionsCallbacksListener(this);
        }
        if (systemMessagesManager != null) {
            systemMessagesManager.removeSystemMessageListener(systemMessageListener);
        }
        QBChatService.getInstance().getVideoChatWebRTCSignalingManager().removeSignalingManagerListener(signalingManagerListener);
        // Reset so a later start registers the signaling listener again.
        signallingServerStarted = false;
        stopInitCamera();
        // Brightness is restored on every version, but the brightness mode only where writing
        // system settings is allowed.
        changeBrightness(sysBrightness);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && Settings.System.canWrite(getApplicationContext())) {
            Settings.System.putInt(getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, sysBrightnessMode);
        }
        unMuteSystemAudio();

        if (mCameraVideoRecorder != null) {
            if (mCameraVideoRecorder.isRecording) {
                stopRecording(false);
            }
        }

        if (mCamera != null) {
            Log.d(TAG, "releasing camera before exiting");
            mCamera.release();
        }
        mCamera = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        removeRoom();
    }

    /**
     * Announces the room by setting the user's tags to the room name; tagged users are what
     * callers and sendNotification tell apart. String.valueOf turns a null room name into the text
     * null.
     */
    private void addRoom() {                                           // allows users to receive calls
        String room = roomName;
        room = String.valueOf(room);
        StringifyArrayList<String> tags = new StringifyArrayList<>();
        tags.add(room);
        currentUser.setTags(tags);
        // Clearing the password keeps it out of the user update request.
        currentUser.setPassword(null);
        QBUsers.updateUser(currentUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
            }

            @Override
            public void onError(QBResponseException e) {
                Toaster.longToast(R.string.camera_add_error);
            }
        });
    }

    /**
     * Replaces the tags with a single empty string, so the user no longer carries the room name.
     * Skipped when no user was loaded.
     */
    private void removeRoom() {                                        // clears the room tag of the current user
        Log.d(TAG, "Removing Room");
        if (currentUser != null) {
            StringifyArrayList<String> tags = new StringifyArrayList<>();
            String room = "";
            tags.add(room);
            currentUser.setTags(tags);
            currentUser.setPassword(null);
            QBUsers.updateUser(currentUser).performAsync(new QBEntityCallback<QBUser>() {
                @Override
                public void onSuccess(QBUser qbUser, Bundle bundle) {
                }

                @Override
                public void onError(QBResponseException e) {
                    Toaster.longToast(R.string.camera_remove_error);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Disables record, motion and flip for 2 s after a recording starts or stops. Then, with
     * motion on only the motion button returns, with recording on only the record button, and
     * otherwise all three; flip stays disabled while either mode runs.
     */
    public void enableSuitableButtonsAfterDelay() {
        if (motionEnabled) {
            Log.d(TAG, "motion is enabled");
        }
        if (recordingEnabled) {
            Log.d(TAG, "recording is enabled");
        }

        // disable the buttons and enable them after some delay
        enableRecordingButton(false);
        enableMotionButton(false);
        enableFlipCameraButton(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (motionEnabled) {
                    enableMotionButton(true);
                } else if (recordingEnabled) {
                    enableRecordingButton(true);
                } else {
                    enableMotionButton(true);
                    enableRecordingButton(true);
                    enableFlipCameraButton(true);
                }

            }
        }, 2000);


    }


    /**
     * Disabled buttons are dimmed to half opacity. This and the next two helpers differ only in
     * which views they change.
     */
    public void enableFlipCameraButton(Boolean enable) {
        if (enable) {
            flipCameraButton.setAlpha(1.0f);
        } else {
            flipCameraButton.setAlpha(0.5f);
        }
        flipCameraButton.setEnabled(enable);
    }

    /**
     * Both the container and the inner toggle are changed, because a container click toggles the
     * inner button.
     */
    public void enableMotionButton(Boolean enable) {
        if (enable) {
            motionButtonContainer.setAlpha(1.0f);
        } else {
            motionButtonContainer.setAlpha(0.5f);
        }
        motionButtonContainer.setEnabled(enable);
        motionButton.setEnabled(enable);

    }


    public void enableRecordingButton(Boolean enable) {
        if (enable) {
            recordButtonContainer.setAlpha(1.0f);
        } else {
            recordButtonContainer.setAlpha(0.5f);
        }
        recordButtonContainer.setEnabled(enable);
        recordButton.setEnabled(enable);
    }

    /**
     * Attaches all view listeners and finds the preview surface. It runs on each switch back to
     * local capture; each set call replaces the earlier listener, so handlers do not pile up.
     */
    private void initViews() {
        mPreview = findViewById(R.id.conversation_view_surface);

        // Container clicks only toggle the inner button; the real work is in that button's
        // checked-change listener.
        motionButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                motionButton.toggle();
            }
        });

        recordButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordButton.toggle();
            }
        });

        micToggleVideoCallContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                micToggleVideoCall.toggle();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping anywhere on the camera view restores full brightness, 255.
        cameraActivityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeBrightness(255);
            }
        });

        cameraOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenuBar();
            }
        });

        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBrightness();
            }
        });


        // Any checked change flips the camera, then blocks the button for 2 s so a second tap
        // cannot start a flip while the camera is reopening.
        flipCameraButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                flipCamera();

                enableFlipCameraButton(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enableFlipCameraButton(true);
                    }
                }, 2000);

            }
        });

        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBrightness();
            }
        });

        toggleStream.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Turning streaming off removes the room tag and ends any running call; turning it
                // on adds the tag. Incoming sessions check streamingStatus, set at the end.
                if(!isChecked) {
                    removeRoom();
                    Log.d(TAG, "NOT ACCEPTING CALLS");
                    hangUpCurrentSession();
                    compoundButton.setBackgroundResource(R.drawable.start_stream_button);

                } else {
                    addRoom();
                    Log.d(TAG, "ACCEPTING CALLS");
                    compoundButton.setBackgroundResource(R.drawable.stop_stream_button);
                }
                streamingStatus = isChecked;


            }
        });
        // Checking the toggle after its listener is set runs addRoom, so the room is announced on
        // first launch.
        if (firstInit) {
            toggleStream.setChecked(true);
            firstInit = false;
        }

        micToggleVideoCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {


                // Off shows a red OFF label, on a green ON label; the value is stored so
                // initSettings restores it next time.
                if(!isChecked) {
                    micToggleVideoCall.setBackgroundResource(R.drawable.ic_microphone_off_white_24dp);
                    micToggleVideoCallText.setText("OFF");
                    micToggleVideoCallText.setTextColor(ContextCompat.getColor(context, R.color.red));
                    audioEnabled = false;

                } else {
                    micToggleVideoCall.setBackgroundResource(R.drawable.ic_microphone_white_24dp);
                    micToggleVideoCallText.setText("ON");
                    micToggleVideoCallText.setTextColor(ContextCompat.getColor(context, R.color.green));
                    audioEnabled = true;
                }
                sharedPrefsHelper.saveAudioEnabled(audioEnabled);
            }
        });

        recordButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Unchecking stops the recorder; checking starts a manual recording with the
                // current room name. The setting is saved each time.
                if (!isChecked) {
                    recordText.setText("OFF");
                    recordText.setTextColor(ContextCompat.getColor(context, R.color.red));
                    recordingEnabled = false;
                    stopRecording(false);
                } else {
                    recordText.setText("ON");
                    recordText.setTextColor(ContextCompat.getColor(context, R.color.green));
                    recordingEnabled = true;
                    startRecording(false, roomName);
                }
                sharedPrefsHelper.saveRecordingEnabled(recordingEnabled);
            }
        });

        motionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Turning motion off stops a recording it had started, or else re-enables the
                // record button; turning it on disables the record button so only one mode runs.
                if (!isChecked) {
                    motionText.setText("OFF");
                    motionText.setTextColor(ContextCompat.getColor(context, R.color.red));
                    if (isRecording) {
                        stopRecording(false);
                    } else {
                        enableRecordingButton(true);
                    }
                    stopMotionDetection();
                } else {
                    motionText.setText("ON");
                    motionText.setTextColor(ContextCompat.getColor(context, R.color.green));
                    enableRecordingButton(false);
                    startMotionDetection();
                }


                // Saved after the start or stop call above has set motionEnabled to its new value.
                sharedPrefsHelper.saveMotionEnabled(motionEnabled);

            }
        });

        // The two mode toggles are re-enabled after each rebuild, in case a disable from a
        // previous recording was still in effect.
        recordButtonContainer.setEnabled(true);
        recordButton.setEnabled(true);
        recordButton.setAlpha(1.0f);

        motionButtonContainer.setEnabled(true);
        motionButton.setEnabled(true);
        motionButton.setAlpha(1.0f);

    }

    private void initFields() {

        sessionManager = WebRtcSessionManager.getInstance(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras leave isRunForCall unchanged.
            isRunForCall = extras.getBoolean("isRunForCall");
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            isRunForCall = intent.getExtras().getBoolean("isRunForCall");
            if (isRunForCall && sessionManager.getCurrentSession() != null) {
                onReceiveNewSession(sessionManager.getCurrentSession());
            }
        }
    }

    /**
     * NEW_TASK allows starting from a non-activity context; REORDER_TO_FRONT brings an existing
     * instance forward, which then goes through onNewIntent.
     */
    public static void start(Context context, boolean isRunForCall) {
        Log.d("CAMERA","STARTING");
        Intent intent = new Intent(context, CameraActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("isRunForCall", isRunForCall);
        context.startActivity(intent);
    }

    /**
     * Opening places the bar 60 px up and transparent, then slides and fades it in over 250 ms.
     * Closing runs the reverse, and the bar is set INVISIBLE only when the animation ends, which
     * is the state the next call checks.
     */
    private void toggleMenuBar(){

        if (menuBarView.getVisibility() == View.INVISIBLE) {

            menuBarView.setTranslationY(-60.0f);
            menuBarView.setAlpha(0.0f);
            menuBarView.setVisibility(View.VISIBLE);
            menuBarView.animate()
                    .alpha(1.0f)
                    .setDuration(250)
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        } else {

            menuBarView.setTranslationY(0.0f);
            menuBarView.animate()
                    .alpha(0.0f)
                    .setDuration(250)
                    .translationY(-60.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menuBarView.setVisibility(View.INVISIBLE);
                        }
                    });


        }
    }

    private void changeBrightness(int brightness) {

        // From Android M, system brightness can only be written with the write-settings
        // permission, so the mode is forced to manual before the 0 to 255 value is written.
        // Without the permission nothing changes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
// Check if we have write settings permission
            boolean hasPermission = Settings.System.canWrite(getApplicationContext());
            if (hasPermission) {
                ContentResolver cResolver = getApplicationContext().getContentResolver();
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
                Log.d(TAG,String.format("CHANGED BRIGHTNESS TO %d", brightness));
            }
        } else {
                // Before M the value goes into the window's own brightness attribute instead of
                // the system setting.
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = brightness;
                getWindow().setAttributes(params);
        }
    }
    /**
     * Saves the ring and system volumes and lowers them so notification sounds stay off while the
     * camera runs. From M this needs notification policy access and runs only when the global
     * zen_mode value is 0; older versions mute the system stream.
     */
    private void muteSystemAudio() {

        Log.d(TAG, "muting system audio");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
                try {
                    int zen_mode = Settings.Global.getInt(getContentResolver(), "zen_mode");
                    if (zen_mode == 0) {
                        streamVolumeRing = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
                        streamVolumeSystem = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_SYSTEM);
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_SYSTEM, -100, 0);
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            streamVolumeRing = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        }
    }

    /**
     * Restores the volumes saved by muteSystemAudio under the same access and zen_mode check; if
     * none were saved, the stored values are still 0.
     */
    public void unMuteSystemAudio() {

        Log.d(TAG, "un-muting system audio");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted()) {
                try {
                    int zen_mode = Settings.Global.getInt(getContentResolver(), "zen_mode");
                    if (zen_mode == 0) {
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_SYSTEM, streamVolumeSystem, 0);
                        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, streamVolumeRing, 0);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, streamVolumeRing, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Once setup has passed the permission stage, leaving the foreground closes the camera
        // screen.
        if (!settingPermissions) {
            finish();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped when a remote deletion already logged out, since that path has torn down the
        // listeners and is finishing.
        if (!logoutRemote) {
            endActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, with unMuteSystemAudio in endActivity as the
        // counterpart.
        muteSystemAudio();
    }

    /**
     * Asks for camera, microphone and storage from Android M on. If any one is missing, all three
     * are requested together; otherwise, including below M, setup proceeds.
     */
    private void checkDevicePermissions() {
        Log.d(TAG, "checking permissions...");
        Integer PERMISSION_CODE = 1;
        Boolean needPermission = false;
        String permissions[] = {Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // marshmallow and above have runtime permissions where they must be checked at app start
            for (int i = 0; i < permissions.length; i++) {

                if (checkPermission(permissions[i])) {
                    Log.d(TAG, "NEED " + permissions[i]);
                    needPermission = true;
                }

            }
        }

        if (needPermission) {
            ActivityCompat.requestPermissions(CameraActivity.this, permissions, PERMISSION_CODE); // request user triggered permissions dialog
        } else {
            settingPermissions = false;
            resumeStart();
        }
    }

    /**
     * Returns true when the permission is not yet granted, meaning it still has to be requested.
     */
    private boolean checkPermission(String permission) {
        int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
        if (res != PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts at 0, so the first press of the brightness button goes to full brightness.
     */
    private int brightness;
    /**
     * Values below 46 go to 255 and values above 47 go to 0, so presses alternate 255, 0, 255; 46
     * and 47 would stay unchanged.
     */
    private void toggleBrightness() {

        if (brightness < 46) {
            brightness = 255;
        } else if (brightness > 47) {
            brightness = 0;
        }

        changeBrightness(brightness);
    }

    private void getSystemBrightness() {

        // From M only. The mode falls back to manual when unset; if the brightness key is missing,
        // the exception is logged and sysBrightness keeps its last value.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                sysBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                sysBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            Log.d("CAMERA",String.format("CURRENT BRIGHTNESS %d",sysBrightness));
        }

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        finish();
    }

    private int cameraFacing;

    /**
     * Stops a manual recording with the flip flag, stops motion detection and marks it for
     * restart, releases the camera after clearing its preview callback, switches between back and
     * front, and schedules a new initCamera. With motion on, initCamera later restarts detection
     * on the new camera.
     */
    public void flipCamera(){

        if (isRecording) {
            recordingEnabled = false;
            stopRecording(true);
        }

        if (motionEnabled && motionDetector != null) { // it runs on this camera: restart it on the new one
            motionDetector.stopMotionDetection();
            startRecordingAfterInit = true;
        }

        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.release();
        }

        mCamera = null;

        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

        } else {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        startInitCamera();
        // The facing is stored so initSettings opens the same camera next time.
        sharedPrefsHelper.saveCameraFacing(cameraFacing);


    }

    /**
     * Builds a new recorder on the current camera and preview for each recording. The flag is true
     * for motion-triggered recordings, as onMotionDetected passes, and false for the record
     * toggle.
     */
    public void startRecording(Boolean motionEnabled, String roomName) {


        mCameraVideoRecorder = new CameraVideoRecorder(mCamera, mPreview, this, 30.0, cameraFacing);
        mCameraVideoRecorder.setCameraAndPosition(mCamera, mPreview, cameraFacing);
        mCameraVideoRecorder.startRecording(motionEnabled, roomName);

    }

    /**
     * A new detector is created each time for the current camera and facing, with this activity as
     * its callback target.
     */
    public void startMotionDetection() {

        motionEnabled = true;
        motionDetector = new MotionDetector(context, mPreview, mCamera, cameraFacing);
        motionDetector.setMotionDetectorCallback((MotionDetectorCallback) context);
        motionDetector.position = cameraFacing;
        motionDetector.startMotionDetection();

    }

    /**
     * The callback is detached before stopping so no further motion events reach this activity.
     */
    public void stopMotionDetection() {
        motionEnabled = false;
        if (motionDetector != null) {
            motionDetector.setMotionDetectorCallback(null);
            motionDetector.stopMotionDetection();
        }

    }



    public void stopRecording(Boolean flipCamera) {

        if (isRecording) { // check if recording, in case you stop recording in a motion detection video capture process.
               mCameraVideoRecorder.stopRecording(flipCamera);
        }

        // The flip button is made usable again whenever recording stops.
        flipCameraButton.setAlpha(1.0f);
        flipCameraButton.setEnabled(true);

        // Detaching the callback stops motion events from starting another recording; the detector
        // itself is not stopped here.
        if (motionDetector != null) {
            motionDetector.setMotionDetectorCallback(null);
        }



    }

    /**
     * Shows the indicator and fades it between 0 and 1 every 250 ms, reversing forever until
     * stopRecordingIndicator clears the animation.
     */
    public void startRecordingIndicator() {
        recordingIndicator.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250); //You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(AlphaAnimation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        recordingIndicator.startAnimation(anim);
    }

    public void stopRecordingIndicator() {
        recordingIndicator.setVisibility(View.INVISIBLE);
        recordingIndicator.clearAnimation();
    }

    //----------------------------------------------------------------------------------------------
    // QBClient Callbacks - creating sessions from signals and maintaining the QBRTCClient
    //
    @Override
    public void onReceiveNewSession(final QBRTCSession session) {

        Log.d(TAG, "Received new session");

        // Sessions that arrive while streaming is off are ignored. The camera is switched to the
        // call before accepting, so the local camera is released before the call opens it.
        if (this.streamingStatus) {
            currentSession = session;
            Log.d(TAG, "Accepting call");
            sessionManager.setCurrentSession(session);
            switchToQBCapture();
            currentSession.acceptCall(null);
            callStarted = true;
            Bundle params = new Bundle();
            params.putString("email", sharedPrefsHelper.getQbUser().getFullName());
            FirebaseAnalytics.getInstance(this).setUserId(sharedPrefsHelper.getQbUser().getFullName());
            FirebaseAnalytics.getInstance(this).logEvent("camera_receive_call", params);
        }

    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userId) {
        Log.d(TAG, "User did not answer");
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        Log.d(TAG, "You rejected the call");
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        // The other side's hang-up is answered with a local hang-up, which leads to
        // onSessionClosed.
        Log.d(TAG, "User hung up on you");
        if (currentSession != null) {
            currentSession.hangUp(new HashMap<String,String>());
        }
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        Log.d(TAG, "Session closed");
        if (logoutRemote) {
            return;
        }

        if (conversationFragment != null) {
            FragmentExecutor.removeFragment(getSupportFragmentManager(), conversationFragment);
            Log.d(TAG, "QBCapture fragment removed");
        }
        if (audioManager != null) { // made for this call by initAudioManager
            audioManager.close();
            audioManager = null;
        }

        switchToCameraCapture();
    }

    @Override
    public void onUserNoActions(QBRTCSession session, Integer userId) {}
    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {}
    @Override
    public void onSessionStartClose(QBRTCSession session) {}

    @Override
    public void addRTCClientConnectionCallback(QBRTCSessionStateCallback clientConnectionCallbacks) {
        if (currentSession != null) {
            currentSession.addSessionCallbacksListener(clientConnectionCallbacks);
        }

    }

    @Override
    public void addRTCSessionEventsCallback(QBRTCSessionEventsCallback eventsCallback) {
        QBRTCClient.getInstance(this).addSessionCallbacksListener(eventsCallback);
    }

    @Override
    public void removeRTCClientConnectionCallback(QBRTCSessionStateCallback clientConnectionCallbacks) {

        if (currentSession != null) {
            currentSession.removeSessionCallbacksListener(clientConnectionCallbacks);
        }
    }

    @Override
    public void removeRTCSessionEventsCallback(QBRTCSessionEventsCallback eventsCallback) {
        QBRTCClient.getInstance(this).removeSessionsCallbacksListener(eventsCallback);
    }

    @Override
    public void onSetAudioEnabled(boolean isAudioEnabled) {}
    @Override
    public void onSetVideoEnabled(boolean isVideoEnabled) {}
    @Override
    public void onStartScreenSharing() {}
    @Override
    public void onHangUpCurrentSession() {
        Log.d(TAG,"Hung up current session");
    }

    @Override
    public void onSwitchAudio() {}

    @Override
    public void onSwitchCamera(CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        if (currentSession.getMediaStreamManager() != null && currentSession.getMediaStreamManager().getVideoCapturer() != null) {
            ((QBRTCCameraVideoCapturer)currentSession.getMediaStreamManager().getVideoCapturer()).switchCamera(cameraSwitchHandler);
        }
    }


    @Override
    public void recordingStarted() {

        Log.d(TAG,"START RECORDING CALLBACK CALLED");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startRecordingIndicator();
                enableSuitableButtonsAfterDelay();
            }
        });

        isRecording = true;
        if (motionEnabled) {
            motionDetector.stopMotionDetection();
        }
    }

    /**
     * Any earlier listener is removed before a new one is added, so repeated initQBRTCCallbacks
     * calls leave only one. A system message whose deleted property is YES ends the call, drops
     * the signaling listener, and logs the user out.
     */
    public void initDeleteListener() {
        systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();
        systemMessagesManager.removeSystemMessageListener(systemMessageListener);
        systemMessageListener = new QBSystemMessageListener() {
            @Override
            public void processMessage(QBChatMessage qbChatMessage) {
                Log.d(TAG, qbChatMessage.toString());
                String deleting = (String) qbChatMessage.getProperty("deleted");
                if (deleting != null) {
                    if (deleting.equals("YES")) {
                        hangUpCurrentSession();
                        QBChatService.getInstance().getVideoChatWebRTCSignalingManager().removeSignalingManagerListener(signalingManagerListener);
                        signallingServerStarted = false;
                        // Set before logging out so onStop and onSessionClosed skip their own
                        // teardown.
                        logoutRemote = true;
                        logoutAndUnregister();
                    }
                }
            }
            @Override
            public void processError(QBChatException e, QBChatMessage qbChatMessage) {
            }
        };
        systemMessagesManager.addSystemMessageListener(systemMessageListener);
    }

    /**
     * Clears the session through AuthHelper, opens the login screen, and closes this one.
     */
    public void logoutAndUnregister() {

        AuthHelper.logout(this);
        LoginActivity.start(this);
        finish();

    }


    @Override
    public void recordingStopped() {

        Log.d(TAG,"STOP RECORDING CALLBACK CALLED");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRecordingIndicator();
                enableSuitableButtonsAfterDelay();
            }
        });

        isRecording = false;
        if (motionEnabled) {
            motionDetector.startMotionDetection();
        }

    }



    @Override
    public void onMotionDetected() {
        Log.d(TAG,"MOTION DETECTED");
        getUsersAndSendNotifications();
        startRecording(true, roomName);
    }

    @Override
    public void onTooDark() {
        Log.d(TAG,"TOO DARK TO DETECT MOTION");
    }

    /**
     * Loads all users sharing the current user's full name and passes them to sendNotification; a
     * failed load only shows a toast.
     */
    private void getUsersAndSendNotifications() {

        App.getInstance().getQbResRequestExecutor()
                .loadUsersByFullName(currentUser.getFullName(), new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                        sendNotification(users);
                    }

                    @Override
                    public void onError(QBResponseException responseException) {
                        Log.e(TAG, "Failed to get users");
                        Toaster.shortToast(R.string.notify_fetch_error);
                    }
                });
    }

    /**
     * Notifies the listed users other than this one, and only those with no tags. For example,
     * with A tagged with nothing and B tagged with a room, only A receives a push. Each user gets
     * a separate message, and nothing is sent if the room name is null.
     */
    public void sendNotification(ArrayList<QBUser> usersForNotify) {
        usersForNotify.remove(currentUser);
        ArrayList participants = new ArrayList();
        for (int i = 0; i < usersForNotify.size(); i++) {
            Boolean hasTags = false;
            if (usersForNotify.get(i).getTags().size() > 0) {
                hasTags = true;

            }
            if (!hasTags) {
                participants.add(usersForNotify.get(i).getId());
            }
        }
        for (int i = 0; i < participants.size(); i++) {
            ArrayList<Integer> pushMessageForPerson = new ArrayList();
            pushMessageForPerson.add((Integer)participants.get(i));
            String name = roomName;
            if (name == null) {
                Log.e(TAG, "Camera name is null");
                return;
            }
            String message = name + "  has Detected Motion";
            Log.d(TAG,"sending '" + message + "' to " + pushMessageForPerson.get(0).toString());
            PushNotificationSender.sendMotionDetectedMessage(pushMessageForPerson, message);
        }


    }



    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }

}
