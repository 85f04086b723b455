/*
 * Runs one monitoring call on the session already stored in WebRtcSessionManager. onCreate checks
 * that the session exists, prepares the RTC client and loudspeaker audio and adds
 * MonitorConversationFragment; onStart then places the outgoing call once, after the fragment has
 * hooked its listeners through the ConversationFragmentCallbackListener methods. Session callbacks
 * finish the screen when its session closes and answer a camera's hang-up with a hang-up of its
 * own. Screen recording goes through the system capture prompt and onActivityResult to a
 * MediaRecorder fed by a virtual display; stopScreenRecording releases it all, and onDestroy calls
 * it while a recorder exists.
 */
package com.ralnedor.eyecuraandroid.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.fragments.BaseConversationFragment;
import com.ralnedor.eyecuraandroid.fragments.ConversationFragmentCallbackListener;
import com.ralnedor.eyecuraandroid.fragments.Monitor.MonitorConversationFragment;
import com.ralnedor.eyecuraandroid.fragments.Monitor.MonitorRecordingCallbacksListener;
import com.ralnedor.eyecuraandroid.utils.FragmentExecutor;
import com.ralnedor.eyecuraandroid.utils.WebRtcSessionManager;
import com.ralnedor.qbcore.utils.Toaster;
import com.quickblox.videochat.webrtc.AppRTCAudioManager;
import com.quickblox.videochat.webrtc.QBRTCCameraVideoCapturer;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.CameraVideoCapturer;

/**
 * Watches one camera: calls the session that OpponentsFragment put in WebRtcSessionManager and
 * shows it in MonitorConversationFragment. The screen closes when the session closes.
 */
public class MonitorActivity extends BaseActivity implements QBRTCClientSessionCallbacks, ConversationFragmentCallbackListener {
    private static final String TAG = MonitorActivity.class.getSimpleName();
    private static final String EXTRA_IS_INCOMING_CALL = "conversation_reason";
    private static final String EXTRA_ROOM_NAME = "room_name";
    /**
     * Request code that lets onActivityResult tell the capture prompt's answer from any other
     * result.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 1001;

    /**
     * Name of the camera being watched; the screen recording is saved as <roomString>.mp4.
     */
    public static String roomString;
    /**
     * True while the system's screen capture dialog is up, so the conversation fragment does not
     * hang up when it pauses.
     */
    public static boolean initiatedRecording = false;

    private WebRtcSessionManager sessionManager;
    private QBRTCSession currentSession;
    private QBRTCClient rtcClient;
    private AppRTCAudioManager audioManager;
    /**
     * Read from the launching intent; when true, onStart places no call.
     */
    private boolean isIncomingCall;
    /**
     * Set once the call is placed, so a later onStart, after the screen returns from the
     * background, does not call again.
     */
    private boolean callStarted;

    private MediaProjectionManager projectionManager;
    /**
     * Granted in onActivityResult; non-null from a successful prompt until stopScreenRecording.
     */
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * Non-null while a recording is prepared or running; onDestroy uses it to decide whether to
     * stop recording.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Replaced on every toggle; told when recording starts and when it stops.
     */
    private MonitorRecordingCallbacksListener recordingCallbacksListener;

    public interface OnChangeDynamicToggle {
        void enableDynamicToggle(boolean plugged, boolean wasEarpiece);
    }

    /**
     * Both extras are read back in onCreate; a missing incoming flag reads as false, meaning an
     * outgoing call.
     */
    public static void start(Context context, boolean isIncomingCall, String roomName) {
        Intent intent = new Intent(context, MonitorActivity.class);
        intent.putExtra(EXTRA_IS_INCOMING_CALL, isIncomingCall);
        intent.putExtra(EXTRA_ROOM_NAME, roomName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE); // its own toolbar is the action bar
        setContentView(R.layout.activity_monitor);
        // Keeps the display from sleeping while the monitor is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Raises NavigateActivity's static showAdOnCameras flag each time a monitor opens.
        NavigateActivity.showAdOnCameras = true;

        Toolbar toolbar = findViewById(R.id.toolbar_call);
        setSupportActionBar(toolbar);

        isIncomingCall = getIntent().getBooleanExtra(EXTRA_IS_INCOMING_CALL, false);
        // Static, so each new monitor overwrites it; the recording file is named from it.
        roomString = getIntent().getStringExtra(EXTRA_ROOM_NAME);

        sessionManager = WebRtcSessionManager.getInstance(this);
        // The session must already exist; without one the screen finishes before any client or
        // fragment setup, leaving rtcClient null, which onDestroy checks.
        currentSession = sessionManager.getCurrentSession();
        if (currentSession == null) {
            Log.e(TAG, "No session to monitor");
            finish();
            return;
        }

        rtcClient = QBRTCClient.getInstance(this);
        rtcClient.prepareToProcessCalls();
        // Registers this activity for client-level events such as hang-ups and session closing,
        // handled in the callbacks below.
        rtcClient.addSessionCallbacksListener(this);
        initAudioManager();

        // newInstance stores isIncomingCall in the fragment's arguments, and the fragment reads it
        // back in initFields.
        BaseConversationFragment conversationFragment = BaseConversationFragment.newInstance(new MonitorConversationFragment(), isIncomingCall);
        FragmentExecutor.addFragment(getSupportFragmentManager(), R.id.fragment_container, conversationFragment,
                conversationFragment.getClass().getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the fragment has registered its track and state listeners by now
        if (currentSession != null && !callStarted && !isIncomingCall) {
            // Placed only for outgoing calls and only once, with an empty user info map.
            Log.d(TAG, "Calling camera " + roomString);
            currentSession.startCall(new HashMap<String, String>());
            callStarted = true;
        }
    }

    private void initAudioManager() {
        audioManager = AppRTCAudioManager.create(this, new AppRTCAudioManager.OnAudioManagerStateListener() {
            @Override
            public void onAudioChangedState(AppRTCAudioManager.AudioDevice currentAudioDevice) {
                Log.d(TAG, "Audio device: " + currentAudioDevice);
            }
        });
        // Output defaults to the loudspeaker before init starts managing audio devices.
        audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        audioManager.init();
    }

    @Override
    protected void onDestroy() {
        // Recording is stopped before teardown so the file is finalized and the projection is
        // released while the activity still exists.
        if (mediaRecorder != null) {
            stopScreenRecording();
        }
        super.onDestroy();
        if (rtcClient != null) {
            rtcClient.removeSessionsCallbacksListener(this);
        }
        // Clears the shared session only if it is still the one this screen used, so a session set
        // by another screen is left alone.
        if (sessionManager != null && sessionManager.getCurrentSession() == currentSession) {
            sessionManager.setCurrentSession(null);
        }
    }

    private void hangUpCurrentSession() {
        if (currentSession != null) {
            // Hangs up with an empty info map; does nothing without a session.
            currentSession.hangUp(new HashMap<String, String>());
        }
    }

    //----------------------------------------------------------------------------------------------
    // Screen recording
    //
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onToggleScreenShare(boolean start, MonitorRecordingCallbacksListener listener) {
        // Kept even for a stop, so stopScreenRecording can report to it.
        recordingCallbacksListener = listener;
        if (start) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Set before the prompt opens, so the fragment's pause that the prompt causes is not
            // taken as leaving the call; cleared again in onActivityResult.
            initiatedRecording = true;
            // The answer comes back in onActivityResult under REQUEST_SCREEN_CAPTURE.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } else {
            stopScreenRecording();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCREEN_CAPTURE) {
            return;
        }
        // Cleared on any answer, refusal included, since the prompt has closed either way.
        initiatedRecording = false;
        if (resultCode != RESULT_OK) {
            Log.d(TAG, "Screen capture refused");
            return;
        }
        // startScreenRecording needs this projection to create its virtual display.
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        startScreenRecording();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScreenRecording() {
        // The file goes to <external storage>/RalneDor/<user full name>/<roomString>.mp4, so a
        // second recording of the same camera replaces the first.
        File folder = new File(Environment.getExternalStorageDirectory().toString()
                + "/RalneDor/" + sharedPrefsHelper.getQbUser().getFullName());
        folder.mkdirs();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        mediaRecorder = new MediaRecorder();
        // The setters follow MediaRecorder's state order: source, then output format, then output
        // file and encoder settings, then prepare; calling them out of order throws
        // IllegalStateException.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(new File(folder, roomString + ".mp4").getPath());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The video matches the screen's pixel size; a 1080 x 1920 display gives a 1080 x 1920
        // video.
        mediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
        mediaRecorder.setVideoFrameRate(30);
        // 5 * 1024 * 1024 = 5,242,880 bits per second.
        mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            Toaster.shortToast(R.string.record_screen_error);
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        // Mirrors the screen into the recorder's input surface at the screen's size and density;
        // that surface exists only after prepare, which is why this step follows it.
        virtualDisplay = mediaProjection.createVirtualDisplay(TAG, metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
        mediaRecorder.start();
        // The listener hears of the start only after the recorder has started.
        recordingCallbacksListener.startedRecording();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScreenRecording() {
        // Each resource is checked and released on its own, so a partial start, or a stop with
        // nothing recording, also works.
        if (mediaRecorder != null) {
            try {
                // stop throws RuntimeException when no valid data was recorded; catching it lets
                // the release below still run.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Recording stopped before any frame: " + e.toString());
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            // Stopping the projection ends the capture grant, so the next recording needs the
            // prompt again.
            mediaProjection.stop();
            mediaProjection = null;
        }
        if (recordingCallbacksListener != null) {
            // The listener hears this on every stop, even when no recording was running.
            recordingCallbacksListener.stoppedRecording();
        }
    }

    //----------------------------------------------------------------------------------------------
    // QBRTCClientSessionCallbacks
    //
    @Override
    public void onReceiveNewSession(QBRTCSession session) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userId) {
        Log.d(TAG, "Camera did not answer");
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        Log.d(TAG, "Camera rejected the call");
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        Log.d(TAG, "Call accepted by: " + userId);
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId, Map<String, String> userInfo) {
        Log.d(TAG, "Camera hung up: " + userId);
        // Only a hang-up on this screen's own session is answered, by hanging up in turn.
        if (session == currentSession) {
            hangUpCurrentSession();
        }
    }

    @Override
    public void onUserNoActions(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
        Log.d(TAG, "Session closed");
        // Other sessions closing leave this screen open.
        if (session == currentSession) {
            finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    // ConversationFragmentCallbackListener
    //
    @Override
    public void addRTCClientConnectionCallback(QBRTCSessionStateCallback clientConnectionCallbacks) {
        // State listeners go on the session itself; without a session nothing is registered.
        if (currentSession != null) {
            currentSession.addSessionCallbacksListener(clientConnectionCallbacks);
        }
    }

    @Override
    public void addRTCSessionEventsCallback(QBRTCSessionEventsCallback eventsCallback) {
        // Event listeners are registered on the client rather than on the session.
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

    /**
     * Audio, video, screen sharing and audio switching requests are accepted and ignored on this
     * screen.
     */
    @Override
    public void onSetAudioEnabled(boolean isAudioEnabled) {}
    @Override
    public void onSetVideoEnabled(boolean isVideoEnabled) {}
    @Override
    public void onStartScreenSharing() {}

    @Override
    public void onHangUpCurrentSession() {
        hangUpCurrentSession();
    }

    @Override
    public void onSwitchAudio() {}

    @Override
    public void onSwitchCamera(CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        // Switches only when the session has a media stream manager with a capturer, which is then
        // cast to the camera capturer type.
        if (currentSession.getMediaStreamManager() != null && currentSession.getMediaStreamManager().getVideoCapturer() != null) {
            ((QBRTCCameraVideoCapturer) currentSession.getMediaStreamManager().getVideoCapturer()).switchCamera(cameraSwitchHandler);
        }
    }

    @Override
    protected View getSnackbarAnchorView() {
        // This screen has no snackbar anchor.
        return null;
    }
}
