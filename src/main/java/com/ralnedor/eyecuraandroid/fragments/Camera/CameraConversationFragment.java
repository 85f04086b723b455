/*
 * Runs the in-call screen of a WebRTC video call: it renders the local camera and one remote video
 * into surface views, applies the saved mic and camera-facing settings, and keeps a set of
 * activity-hosted toggles (mic, motion detection, recording, camera flip) in step with the caller
 * through chat system messages. onCreate assumes the capturer starts on the front camera, and
 * onCreateView takes the current session from sessionManager. initViews then binds the views,
 * registers the system-message listener, loads settings and sends them to the caller, and wires
 * the toggles, in that order. onStart registers this fragment for session, connection and track
 * callbacks. Track callbacks attach renderers, and onDestroyView detaches everything and releases
 * the surfaces.
 */
package com.ralnedor.eyecuraandroid.fragments.Camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnedor.eyecuraandroid.App;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.CameraActivity;
import com.ralnedor.eyecuraandroid.fragments.BaseConversationFragment;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.ralnedor.qbcore.utils.Toaster;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.BaseSession;
import com.quickblox.videochat.webrtc.QBRTCAudioTrack;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientAudioTracksCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

/**
 * Implements the session, connection and track callback interfaces so that it can register itself
 * on the current session and with conversationFragmentCallbackListener instead of using separate
 * listener objects.
 */
public class CameraConversationFragment extends BaseConversationFragment  implements Serializable, QBRTCClientAudioTracksCallback, QBRTCClientVideoTracksCallbacks<QBRTCSession>, QBRTCSessionStateCallback<QBRTCSession>, QBRTCSessionEventsCallback {
    /**
     * Pixel amount that defineSize subtracts from each computed tile width, on top of the
     * density-based margin.
     */
    private static final int RECYCLE_VIEW_PADDING = 2;

    private String TAG = CameraConversationFragment.class.getSimpleName();

    /**
     * Created lazily by getVideoTrackMap; removeVideoTrackRenderers walks its values to detach
     * renderers.
     */
    private Map<Integer, QBRTCVideoTrack> videoTrackMap;
    private QBRTCSurfaceView remoteFullScreenVideoView;
    /**
     * Set when the session delivers the local audio track; until then the mic toggle only records
     * the wanted state in audioEnabled.
     */
    private QBRTCAudioTrack localAudioTrack;

    private ToggleButton cameraToggle;
    private ToggleButton micToggleVideoCall;
    private CardView localVideoViewContainer;
    private RelativeLayout streamContainer;
    private LinearLayout remoteVideoViewContainer;
    private ToggleButton motionToggle;
    private ToggleButton recordToggle;
    private TextView micToggleVideoCallText;
    private TextView recordToggleText;
    private TextView motionToggleText;
    private LinearLayout micToggleVideoCallContainer;

    private QBRTCSurfaceView localVideoView;

    /**
     * Wanted camera facing, stored as a boxed Integer; the == comparisons in onStart and
     * syncWithMonitor unbox it against the int constants, while the camera toggle listener
     * compares with equals.
     */
    private Integer cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Preference key read in initSettings for the saved camera facing.
     */
    private static final String CAMERA_FACING = "camera_facing";

    //CHECK BOOLEANS
    private boolean allCallbacksInit;
    /**
     * Becomes true in onConnectedToUser; onStop clears allCallbacksInit only once this is set, so
     * callbacks are registered again on the next onStart only after a connection was made.
     */
    private boolean connectionEstablished;
    /**
     * Facing the capturer really has, as reported by the switch callback, which can differ from
     * the wanted facing in cameraFacing while a switch is pending.
     */
    private boolean isCurrentCameraFront;
    private boolean isLocalVideoFullScreen;

    /**
     * Mic state: false unless a saved value exists, applied to the local audio track when it
     * arrives and updated by the mic toggle.
     */
    private boolean audioEnabled;
    private static final String AUDIO_ENABLED = "audio_enabled";

    /**
     * Seeded from CameraActivity.startMotionDetectionAfterCall in initSettings, not from
     * preferences, and sent to the caller as the "MD" property.
     */
    private boolean motionEnabled;
    private static final String MOTION_ENABLED = "motion_enabled";

    private SharedPrefsHelper sharedPrefsHelper;

    /**
     * DISABLED_FROM_USER blocks camera switches and the pause/resume enabling of video;
     * onLocalVideoTrackReceive sets the state to NONE.
     */
    private enum CameraState {
        NONE, DISABLED_FROM_USER, ENABLED_FROM_USER}

    /**
     * Stays null until the local video track arrives; null is not DISABLED_FROM_USER, so onResume
     * still enables video before that.
     */
    private CameraState cameraState;
    /**
     * Read and flipped by toggleLayout to choose between removeCaller and addCaller.
     */
    private boolean inCall = true;

    private View view;
    private LinearLayout motionButtonContainer;
    private LinearLayout recordButtonContainer;
    /**
     * Both the manager and the exact listener instance are kept so that
     * removeConnectionStateListeners can unregister the same listener in onDestroyView.
     */
    private QBSystemMessagesManager systemMessagesManager;
    private QBSystemMessageListener systemMessageListener;

    // ===============================================================================
    // Lifecycle
    // ===============================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        // May be null when no session is active; every listener helper below checks for null
        // before using it.
        currentSession = sessionManager.getCurrentSession();
        return view;
    }

    @Override
    protected void initFields() {
        super.initFields();
    }

    // ===============================================================================
    // Listeners
    // ===============================================================================

    private void initVideoTracksListener() {
        if (currentSession != null) {
            currentSession.addVideoTrackCallbacksListener(this);
        }
    }

    private void removeVideoTracksListener() {
        if (currentSession != null) {
            currentSession.removeVideoTrackCallbacksListener(this);
        }
    }

    private void initAudioTracksListener() {
        if (currentSession != null) {
            currentSession.addAudioTrackCallbacksListener(this);
        }
    }

    private void removeAudioTracksListener() {
        if (currentSession != null) {
            currentSession.removeAudioTrackCallbacksListener(this);
        }
    }

    /**
     * Audio listener first, then video; the remove helper below undoes them in the opposite order.
     */
    private void initAudioVideoTrackListeners() {
        initAudioTracksListener();
        initVideoTracksListener();
    }

    private void removeAudioVideoTrackListeners() {
        removeVideoTracksListener();
        removeAudioTracksListener();
    }

    // ===============================================================================
    // Lifecycle
    // ===============================================================================

    @Override
    protected void actionButtonsEnabled(boolean enabled) {
        super.actionButtonsEnabled(enabled);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // The flag stops a second onStart from registering the same callbacks twice; onStop resets
        // it only after a connection was made.
        if (!allCallbacksInit) {
            conversationFragmentCallbackListener.addRTCClientConnectionCallback(this);
            conversationFragmentCallbackListener.addRTCSessionEventsCallback(this);
            initAudioVideoTrackListeners();
            allCallbacksInit = true;
        }

        //FLIP TO BACK
        if(cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && isCurrentCameraFront){
            // Reached when the saved preference asks for the back camera while the capturer is
            // still on the front, as onCreate assumes; switchCamera is asynchronous and updates
            // isCurrentCameraFront in its callback.
            Log.d(TAG, "Flipping to back");
            switchCamera();
        }else{
            Log.d(TAG, "Staying front");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCurrentCameraFront = true; // the call's camera starts on the front
        // Makes the host call onCreateOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        streamContainer = view.findViewById(R.id.streamContainer);
        remoteFullScreenVideoView = view.findViewById(R.id.session_remote_video_view);
        remoteVideoViewContainer = view.findViewById(R.id.remoteVideoContainer);
        localVideoView = view.findViewById(R.id.session_local_video_view);
        localVideoViewContainer = view.findViewById(R.id.localVideoContainer);

        // BRING VIEWS TO FRONT
        localVideoView.bringToFront();
        // bringToFront moves the container to the end of its parent's child list so it draws above
        // the remote view.
        localVideoViewContainer.bringToFront();

        // PUT THIS ON TOP OF THE REMOTE VIDEO VIEW
        localVideoView.setZOrderMediaOverlay(true);

        // Sizes the local preview container to 30% of the screen width at a 2:3 portrait ratio
        // before the first layout pass.
        initCorrectSizeForLocalView();

        remoteFullScreenVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Controls hosted by the activity
        micToggleVideoCallContainer = getActivity().findViewById(R.id.audio_toggle_container);
        micToggleVideoCall = getActivity().findViewById(R.id.audio_toggle_button);
        micToggleVideoCallText = getActivity().findViewById(R.id.audio_toggle_text);
        motionButtonContainer = getActivity().findViewById(R.id.motion_detect_container);
        motionToggle = getActivity().findViewById(R.id.motion_detect_button);
        motionToggleText = getActivity().findViewById(R.id.motion_toggle_text);
        recordButtonContainer = getActivity().findViewById(R.id.record_button_container);
        recordToggle = getActivity().findViewById(R.id.record_button);
        recordToggleText = getActivity().findViewById(R.id.record_toggle_text);

        // Must run before syncWithMonitor, because it assigns systemMessagesManager, which
        // syncWithMonitor uses to send.
        initChatListener();

        // Loads the settings first so that the message sent by syncWithMonitor carries the saved
        // camera, motion and audio values.
        initSettings();
        syncWithMonitor();

        // Looked up before initButtonsListener, which attaches the flip listener to this button.
        cameraToggle = getActivity().findViewById(R.id.flip_camera_button);

        // Attaches all toggle listeners; the controls it uses were all looked up above.
        initButtonsListener();
    }

    private void initChatListener() {
        systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();

        systemMessageListener =
                new QBSystemMessageListener() {
                    @Override
                    public void processMessage(QBChatMessage qbChatMessage) {
                        Log.d(TAG, qbChatMessage.toString());
                        // Both properties are cast to String, so a property of another type would
                        // throw ClassCastException inside the listener.
                        String selectedCam = (String) qbChatMessage.getProperty("selectedCam");
                        String motionDetection = (String) qbChatMessage.getProperty("MD");

                        // Either facing value flips the toggle instead of selecting that facing;
                        // the flip fires the toggle's change listener, which switches the camera
                        // and inverts cameraFacing. Example: "back" arrives while the toggle is
                        // unchecked, so it becomes checked and one switch runs.
                        if((selectedCam!= null && selectedCam.equals("back")) || (selectedCam!= null && selectedCam.equals("front"))){
                            cameraToggle.setChecked(!cameraToggle.isChecked());
                        }

                        // Only the exact values "YES" and "NO" change the motion toggle; any other
                        // value or a missing property leaves it alone. setChecked fires the change
                        // listener only when the state really changes.
                        if(motionDetection != null && motionDetection.equals("YES")) {
                            motionToggle.setChecked(true);
                        }else if(motionDetection != null && motionDetection.equals("NO")) {
                            motionToggle.setChecked(false);
                        }
                    }

                    @Override
                    public void processError(QBChatException e, final QBChatMessage qbChatMessage) {

                    }
                };

        // From here on, incoming system messages reach the listener until onDestroyView removes
        // it.
        systemMessagesManager.addSystemMessageListener(systemMessageListener);
    }

    private void syncWithMonitor(){

        // Builds one message with three properties; "selectedCam" and "MD" use the same keys the
        // listener above reads, and "audio" carries the mic state as "on" or "off".
        QBChatMessage outgoingChatMessage = new QBChatMessage();

        if(cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK){
            outgoingChatMessage.setProperty("selectedCam", "back");
        }else{
            outgoingChatMessage.setProperty("selectedCam", "front");
        }

        if(motionEnabled){
            outgoingChatMessage.setProperty("MD", "YES");
        }else{
            outgoingChatMessage.setProperty("MD", "NO");
        }

        if(audioEnabled){
            outgoingChatMessage.setProperty("audio", "on");
        }else{
            outgoingChatMessage.setProperty("audio", "off");
        }

        // The recipient is set only when a session exists; the caller ID of that session is the
        // target.
        if(currentSession != null) {
            outgoingChatMessage.setRecipientId(currentSession.getCallerID());
        }

        // A send failure from a missing connection or an illegal state is only logged; nothing is
        // retried.
        try {
            systemMessagesManager.sendSystemMessage(outgoingChatMessage);
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Each call alternates: the first call (inCall starts true) runs removeCaller, the next runs
     * addCaller, and so on.
     */
    private void toggleLayout(){
        Log.d(TAG, "Swapping local and remote views");

       if(inCall){
           removeCaller();
           inCall = false;
       }else{
           addCaller();
           inCall = true;
       }
    }

    private void addCaller(){

        // Removing and adding the remote view again puts it last in streamContainer, so it draws
        // above its siblings.
        streamContainer.removeView(remoteFullScreenVideoView);
        streamContainer.addView(remoteFullScreenVideoView);

        // Converts 80 dp and 8 dp to pixels, with + 0.5f rounding to nearest. At density 2.0:
        // 80*2+0.5 = 160.5 gives 160, and 8*2+0.5 = 16.5 gives 16.
        float dpi = getContext().getResources().getDisplayMetrics().density;
        int bottomPadding = (int) (80 * dpi + 0.5f);
        int sidePadding = (int)(8 * dpi + 0.5f);

        localVideoViewContainer.setPadding(sidePadding, bottomPadding, 0, 0);
        remoteVideoViewContainer.setPadding(0, 0, 0, 0);
    }

    private void removeCaller(){
        // Mirror of addCaller: the local container is moved last so it draws on top, and the
        // padding moves from the local container to the remote one.
        streamContainer.removeView(localVideoViewContainer);
        streamContainer.addView(localVideoViewContainer);

        float dpi = getContext().getResources().getDisplayMetrics().density;
        int pxBot = (int) (80 * dpi + 0.5f);
        int pxSide = (int)(8 * dpi + 0.5f);

        localVideoViewContainer.setPadding(0, 0, 0, 0);
        remoteVideoViewContainer.setPadding(pxSide, pxBot, 0, 0);
    }

    private void initCorrectSizeForRemoteView() {
        // Stretches the remote view to the full display size in pixels;
        // setZOrderMediaOverlay(false) keeps its surface below the local overlay surface.
        ViewGroup.LayoutParams layoutParams = remoteFullScreenVideoView.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthPx  = displayMetrics.widthPixels;
        int screenHeightPx  = displayMetrics.heightPixels;
        Log.d(TAG, "screenWidthPx "+ screenWidthPx);

        layoutParams.width = screenWidthPx;
        layoutParams.height = screenHeightPx;
        remoteFullScreenVideoView.setLayoutParams(layoutParams);
        remoteFullScreenVideoView.setZOrderMediaOverlay(false);
    }

    private void initCorrectSizeForLocalView() {
        ViewGroup.LayoutParams layoutParams = localVideoViewContainer.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthPx  = displayMetrics.widthPixels;
        Log.d(TAG, "screenWidthPx "+ screenWidthPx);

        // Width is 30% of the screen, truncated. Height halves before tripling, so integer
        // division drops odd pixels: 1080 wide gives 324 and 162*3 = 486, while 325 would give
        // 162*3 = 486 instead of 487.5.
        layoutParams.width = (int)(screenWidthPx*.3);
        layoutParams.height = (layoutParams.width / 2) * 3;

        localVideoViewContainer.setLayoutParams(layoutParams);
    }

    private void shrinkLocalView(){
        // Same 30%-width, 2:3 sizing as initCorrectSizeForLocalView, but applied to the surface
        // view itself, which also stays a media overlay above the remote surface.
        ViewGroup.LayoutParams layoutParams = localVideoView.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthPx  = displayMetrics.widthPixels;
        Log.d(TAG, "screenWidthPx "+ screenWidthPx);

        layoutParams.width = (int)(screenWidthPx*.3);
        layoutParams.height = (layoutParams.width / 2) *3;

        localVideoView.setLayoutParams(layoutParams);
        localVideoView.setZOrderMediaOverlay(true);
    }

    private void enlargeRemoteView(){
        // Same full-display sizing as initCorrectSizeForRemoteView.
        ViewGroup.LayoutParams layoutParams = remoteFullScreenVideoView.getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthPx  = displayMetrics.widthPixels;
        int screenHeightPx  = displayMetrics.heightPixels;
        Log.d(TAG, "screenWidthPx "+ screenWidthPx);

        layoutParams.width = screenWidthPx;
        layoutParams.height = screenHeightPx;
        remoteFullScreenVideoView.setLayoutParams(layoutParams);
        remoteFullScreenVideoView.setZOrderMediaOverlay(false);
    }

    private void initSettings(){

        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Defaults to the back camera; the saved value is used only when one exists and is cast to
        // Integer.
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        if (sharedPrefsHelper.hasCameraFacing()) {
            cameraFacing = (Integer) sharedPrefsHelper.get(CAMERA_FACING);
        }

        // The mic defaults to off; a saved value replaces this and is cast to Boolean.
        audioEnabled = false;
        if (sharedPrefsHelper.hasAudioEnabled()) {
            audioEnabled = (Boolean) sharedPrefsHelper.get(AUDIO_ENABLED);
        }

        // Motion detection takes the static activity flag and writes it back to preferences, so
        // the saved value follows the activity's flag.
        motionEnabled = CameraActivity.startMotionDetectionAfterCall;
        sharedPrefsHelper.saveMotionEnabled(motionEnabled);
    }

    private Map<Integer, QBRTCVideoTrack> getVideoTrackMap() {
        // Lazy creation lets callers iterate the map without a null check.
        if (videoTrackMap == null) {
            videoTrackMap = new HashMap<>();
        }
        return videoTrackMap;
    }

    private int defineSize(int width, int opponentCount, float dpi) {
        // Splits the width evenly among opponents, minus a 2 dp margin and the fixed padding.
        // Example: width 1080, 2 opponents, density 3 gives 540 - 6 - 2 = 532. An opponentCount of
        // zero throws ArithmeticException.
        return (width / opponentCount) - (int) (2 * dpi) - RECYCLE_VIEW_PADDING;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Re-enables outgoing video on resume unless the camera state is DISABLED_FROM_USER,
        // matching onPause.
        if (cameraState != CameraState.DISABLED_FROM_USER) {
            toggleCamera(true);
        }
    }

    @Override
    public void onPause() {
        // Video is turned off before super.onPause, under the same state check as onResume.
        if (cameraState != CameraState.DISABLED_FROM_USER) {
            toggleCamera(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Before a connection exists, allCallbacksInit stays true, so the next onStart does not
        // register the callbacks again.
        if (connectionEstablished) {
            allCallbacksInit = false;
        } else {
            Log.d(TAG, "We are in dialing process yet!");
        }
    }

    private void removeVideoTrackRenderers() {
        Log.d(TAG, "removeVideoTrackRenderers");
        Log.d(TAG, "remove opponents video Tracks");
        // Each track's current renderer is detached; tracks without a renderer are skipped.
        for (QBRTCVideoTrack track: getVideoTrackMap().values()) {
            if (track.getRenderer() != null) {
                Log.d(TAG, "remove opponent video Tracks");
                track.removeRenderer(track.getRenderer());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are removed first so no more session or chat callbacks reach this fragment;
        // then the renderers are detached and the surfaces are released.
        releaseViewHolders();
        removeConnectionStateListeners();
        removeAudioVideoTrackListeners();
        removeVideoTrackRenderers();
        releaseViews();
    }

    private void removeConnectionStateListeners() {
        conversationFragmentCallbackListener.removeRTCClientConnectionCallback(this);
        conversationFragmentCallbackListener.removeRTCSessionEventsCallback(this);
        // Removes the exact listener instance registered in initChatListener.
        systemMessagesManager.removeSystemMessageListener(systemMessageListener);
    }

    private void releaseViews() {
        if (localVideoView != null) {
            localVideoView.release();
        }
        if (remoteFullScreenVideoView != null) {
            remoteFullScreenVideoView.release();
        }
        // Nulling this field is what the asynchronous user lookup in onRemoteVideoTrackReceive
        // checks to skip rendering after teardown.
        remoteFullScreenVideoView = null;
    }

    private void releaseViewHolders() {
    }

    // ===============================================================================
    // Init helpers
    // ===============================================================================

    @Override
    protected void initButtonsListener() {
        super.initButtonsListener();

        // A tap on the container toggles the button, which runs the button's change listener
        // below.
        motionButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                motionToggle.toggle();
            }
        });

        // Recording and motion controls start disabled and dimmed to half opacity; setChecked from
        // incoming chat messages still changes the motion toggle.
        recordButtonContainer.setEnabled(false);
        recordToggle.setEnabled(false);
        recordToggle.setAlpha(0.5f);
        motionButtonContainer.setEnabled(false);
        motionToggle.setEnabled(false);
        motionToggle.setAlpha(0.5f);
        
        recordButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordToggle.toggle();
            }
        });

        // Forwards container taps to the mic button so that its change listener runs.
        micToggleVideoCallContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                micToggleVideoCall.toggle();
            }
        });

        // Updates the icon, label and colour, applies the state to the local audio track if it has
        // arrived, and keeps audioEnabled and the saved preference in step.
        micToggleVideoCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    micToggleVideoCall.setBackgroundResource(R.drawable.ic_microphone_off_white_24dp);
                    micToggleVideoCallText.setText("OFF");
                    micToggleVideoCallText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }else{
                    micToggleVideoCall.setBackgroundResource(R.drawable.ic_microphone_white_24dp);
                    micToggleVideoCallText.setText("ON");
                    micToggleVideoCallText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                }

                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(isChecked);
                    Log.d(TAG, "Local audio track set to: " + Boolean.toString(isChecked));
                }
                audioEnabled = isChecked;
                sharedPrefsHelper.saveAudioEnabled(isChecked);
            }
        });

        // Publishes the recording choice through the static CameraActivity flag and saves it to
        // preferences.
        recordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    recordToggleText.setText("OFF");
                    recordToggleText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }else{
                    recordToggleText.setText("ON");
                    recordToggleText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                }
                CameraActivity.startRecordingAfterCall = isChecked;
                sharedPrefsHelper.saveRecordingEnabled(isChecked);
            }
        });

        // Besides the label, this updates the static activity flag, the local motionEnabled and
        // the saved preference, so a later initSettings reads the same value.
        motionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    motionToggleText.setText("OFF");
                    motionToggleText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }else{
                    motionToggleText.setText("ON");
                    motionToggleText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                }
                CameraActivity.startMotionDetectionAfterCall = isChecked;
                motionEnabled = isChecked;
                sharedPrefsHelper.saveMotionEnabled(isChecked);
            }
        });

        // switchCamera runs asynchronously, while cameraFacing is inverted right away. The switch
        // callback later saves the facing the capturer really reached, overwriting what this
        // listener saved.
        cameraToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "FLIPPING CAMERA");

                if (cameraState != CameraState.DISABLED_FROM_USER) {
                    switchCamera();
                }

                // equals boxes the int constant, so FRONT becomes BACK and anything else, BACK
                // included, becomes FRONT.
                if (cameraFacing.equals(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                    sharedPrefsHelper.saveCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                }else{
                    cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    sharedPrefsHelper.saveCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
            }
        });
    }

    /**
     * The flip button is disabled while a switch is running; toggleCamera enables it again on
     * success, and the error callback enables it on failure.
     */
    private void switchCamera(){
        if (cameraState == CameraState.DISABLED_FROM_USER) {
            Log.d(TAG, "CAMERA IS DISABLED");
        } else {

            Log.d(TAG, "SWITCHING");
            cameraToggle.setEnabled(false);
            conversationFragmentCallbackListener.onSwitchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                    // Saves the facing the capturer actually reached, so preferences match the
                    // real camera even if cameraFacing was inverted separately.
                    isCurrentCameraFront = isFrontCamera;
                    if(isFrontCamera){
                        sharedPrefsHelper.saveCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    }else{
                        sharedPrefsHelper.saveCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                    }
                    Log.d("CAMERAFACE", Boolean.toString(isFrontCamera));
                    // Turns video back on and enables the flip button again.
                    toggleCameraInternal();
                }

                @Override
                public void onCameraSwitchError(String error) {
                    Log.d(TAG, "camera switch error " + error);
                    // The toast text is the localized failure string followed directly by the raw
                    // error text.
                    Toaster.shortToast(getString(R.string.camera_swicth_failed) + error);
                    cameraToggle.setEnabled(true);
                }
            });
        }
    }

    private void updateSwitchCameraIcon(MenuItem item) {
        // Chooses the menu icon from the capturer's real facing, not from the wanted cameraFacing.
        if (isCurrentCameraFront) {
            Log.d(TAG, "CameraFront now!");
            item.setIcon(R.drawable.ic_camera_front);
        } else {
            Log.d(TAG, "CameraRear now!");
            item.setIcon(R.drawable.ic_camera_rear);
        }
    }


    private void toggleCameraInternal() {
        Log.d(TAG, "Camera was switched!");
        toggleCamera(true);
    }

    private void runOnUiThread(Runnable runnable) {
        // Posts to the main-thread handler inherited from the base class; the runnable runs later,
        // not inline.
        mainHandler.post(runnable);
    }

    private void toggleCamera(boolean isNeedEnableCam) {
        // Video is enabled or disabled through the listener only when a session with a media
        // stream manager exists; the flip button is enabled in either case.
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            conversationFragmentCallbackListener.onSetVideoEnabled(isNeedEnableCam);
        }

        if(!cameraToggle.isEnabled()){
            cameraToggle.setEnabled(true);
        }
    }

    // ===============================================================================
    // Callbacks
    // ===============================================================================
    @Override
    public void onLocalVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack) {
        Log.d(TAG, "onLocalVideoTrackReceive() run");
        isLocalVideoFullScreen = true;

        // The arrival of the local track resets the camera state to NONE, so pause, resume and
        // switches act on the camera again.
        cameraState = CameraState.NONE;
        if (videoTrack != null) {
            // A null track is skipped, but the view is still configured for aspect-fit, mirrored
            // display.
            videoTrack.addRenderer(new VideoRenderer(localVideoView));
        }
        // Configure call screen
        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localVideoView.setMirror(true);
        localVideoView.requestLayout();
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack, final Integer opponentId) {
        Log.d(TAG, "onRemoteVideoTrackReceive for opponent= " + opponentId);

        // The opponent's user record is loaded asynchronously before anything is rendered; errors
        // leave the remote view empty.
        App.getInstance().getQbResRequestExecutor()
                .loadUsersByIds(Collections.singleton(opponentId),
                        new QBEntityCallback<ArrayList<QBUser>>() {
                            @Override
                            public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                                if (remoteFullScreenVideoView == null) { // the view was destroyed meanwhile
                                    return;
                                }
                                // Only the first user in the result is examined, since a single ID
                                // was requested.
                                Log.d(TAG, String.valueOf(users.get(0).getTags()));
                                // Only render opponents that have no tags
                                if (users.get(0).getTags() == null || users.get(0).getTags().size() < 1) {
                                    if (videoTrack != null) {
                                        videoTrack.addRenderer(new VideoRenderer(remoteFullScreenVideoView));
                                    }
                                    // Configure call screen
                                    remoteFullScreenVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                                    remoteFullScreenVideoView.setMirror(true);
                                    remoteFullScreenVideoView.requestLayout();
                                }
                            }

                            @Override
                            public void onError(QBResponseException e) {

                            }
                        }
                );
    }

    @Override
    public void onConnectedToUser(QBRTCSession qbrtcSession, final Integer userId) {
        // Marks the call as connected; onStop uses this to decide whether callbacks must be
        // registered again.
        connectionEstablished = true;
    }

    //=========================
    //UNUSED CALLBACKS ========
    //=========================

    @Override
    public void onUserNotAnswer(QBRTCSession qbrtcSession, Integer integer) {

    }

    @Override
    public void onCallRejectByUser(QBRTCSession qbrtcSession, Integer integer, Map<String, String> map) {

    }

    @Override
    public void onCallAcceptByUser(QBRTCSession qbrtcSession, Integer integer, Map<String, String> map) {

    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession qbrtcSession, Integer userId, Map<String, String> map) {
        // Hang-ups are only logged here.
        Log.d(TAG, "onReceiveHangUpFromUser userId= " + userId);
    }

    @Override
    public void onSessionClosed(QBRTCSession qbrtcSession) {
    }

    @Override
    public void onStateChanged(QBRTCSession qbrtcSession, BaseSession.QBRTCSessionState qbrtcSessionState) {
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession qbrtcSession, Integer integer) {

    }

    @Override
    public void onConnectionClosedForUser(QBRTCSession qbrtcSession, Integer integer) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item ID is read but not used; every selection goes to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocalAudioTrackReceive(BaseSession qbrtcSession, QBRTCAudioTrack audioTrack) {
        // Applies the saved mic state to the new track, so the call starts muted or unmuted
        // according to preferences, not the track's default.
        localAudioTrack = audioTrack;
        localAudioTrack.setEnabled(audioEnabled);
        if(audioEnabled){
            Log.d(TAG, "Starting call with mic enabled");
        }else{
            Log.d(TAG, "Starting call with mic disabled");
        }
    }

    @Override
    public void onRemoteAudioTrackReceive(BaseSession qbrtcSession, QBRTCAudioTrack audioTrack, Integer integer) {

    }

    //=====================
    // SCREEN CONFIGURATION
    //=====================

    @Override
    protected void configureActionBar() {

    }

    @Override
    protected void configureOutgoingScreen() {

    }

    @Override
    protected void configureToolbar() {

    }

    @Override
    protected int getFragmentLayout() {
        // Layout that supplies the stream container and the local and remote video views used in
        // initViews.
        return R.layout.fragment_qbsession_local_video;
    }
}
