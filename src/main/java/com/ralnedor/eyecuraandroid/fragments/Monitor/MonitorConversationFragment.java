/*
 * Drives the viewing side of a video call: the remote camera's stream fills the screen, and the
 * user can mute its sound locally, ask the remote device to flip its camera or toggle motion
 * detection, start two-way video with the local camera, and record through the hosting
 * MonitorActivity. Remote-control requests go out as chat system messages to the first opponent of
 * currentSession. Incoming system messages that carry all three settings resync the toggles.
 * WebRTC callbacks registered in onStart deliver the tracks that the views render. initViews runs
 * the permission check, which then runs resumeInit to bind views and listeners, and onDestroyView
 * removes the listeners, releases the surfaces and cancels the ten-minute viewing timer started
 * for account types other than "1" and "2".
 */
package com.ralnedor.eyecuraandroid.fragments.Monitor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.MonitorActivity;
import com.ralnedor.eyecuraandroid.fragments.BaseConversationFragment;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.ralnedor.qbcore.utils.Toaster;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBSystemMessagesManager;
import com.quickblox.chat.exception.QBChatException;
import com.quickblox.chat.listeners.QBSystemMessageListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.videochat.webrtc.BaseSession;
import com.quickblox.videochat.webrtc.QBRTCAudioTrack;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientAudioTracksCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionEventsCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionStateCallback;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.SmackException;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Besides the fragment role, this class is the listener for video and audio tracks, session state
 * and events, and recording start and stop reports, so each callback below is invoked by the
 * session or by MonitorActivity rather than by this class.
 */
public class MonitorConversationFragment extends BaseConversationFragment implements Serializable, QBRTCClientVideoTracksCallbacks<QBRTCSession>, QBRTCClientAudioTracksCallback<QBRTCSession>, QBRTCSessionStateCallback<QBRTCSession>, QBRTCSessionEventsCallback, MonitorRecordingCallbacksListener {
    /**
     * Minimum gap in milliseconds between two accepted taps on the full-screen remote view.
     */
    private static final long FULL_SCREEN_CLICK_DELAY =  1000;
    private static final int REQUEST_CODE_ATTACHMENT = 100;
    private String TAG = MonitorConversationFragment.class.getSimpleName();
    /**
     * Set once the remote user connects; onStop reads it to decide whether the callbacks must be
     * registered again on the next onStart.
     */
    private boolean connectionEstablished;
    /**
     * Guards onStart so the connection, event and track listeners are added only once per
     * registration cycle.
     */
    private boolean allCallbacksInit;
    /**
     * DISABLED_FROM_USER, the starting value, keeps onResume and onPause from touching the camera;
     * the local track callback switches it to NONE, after which both lifecycle hooks toggle the
     * camera.
     */
    private enum CameraState {NONE, DISABLED_FROM_USER, ENABLED_FROM_USER}
    private LocalViewOnClickListener localViewOnClickListener;
    private CardView localVideoViewContainer;
    private QBRTCSurfaceView localVideoView;
    private QBRTCSurfaceView remoteFullScreenVideoView;
    private ToggleButton micToggleVideoCall;
    private LinearLayout micToggleVideoCallContainer;
    private TextView micToggleVideoCallText;
    private ToggleButton motionToggle;
    private LinearLayout motionToggleContainer;
    private TextView motionToggleText;
    private ToggleButton remoteFlipToggle;
    private LinearLayout remoteFlipContainer;
    private Map<Integer, QBRTCVideoTrack> videoTrackMap;
    private QBRTCVideoTrack localVideoTrack;
    private QBRTCAudioTrack localAudioTrack;
    private QBRTCAudioTrack remoteAudioTrack;
    private String remoteFacing;
    private CameraState cameraState = CameraState.DISABLED_FROM_USER;
    private ImageView flipFromMonitorButton;
    private ImageView muteFromMonitorButton;
    private TextView connectionStatusLocal;
    private ImageView callFromMonitorButton;
    private ImageView recordFromMonitorButton;
    private ImageView backButton;
    private LinearLayout monitorOptionsButton;
    private RelativeLayout topBar;
    /**
     * Mirrors whether the local video track is sending, so onResume can restore that state after
     * the fragment returns.
     */
    public boolean twoWayStatus = false;
    private Context context = getContext();
    /**
     * Changed only by the startedRecording and stoppedRecording callbacks, never by the record tap
     * itself.
     */
    private Boolean isRecording = false;
    private QBSystemMessagesManager systemMessagesManager;
    private QBSystemMessageListener systemMessageListener;
    /**
     * Last values received from the remote device; remoteAudio is read again when the remote audio
     * track arrives later than the sync message.
     */
    private String remoteAudio;
    private String remoteMotionDetect;
    private RelativeLayout menuBarView;
    private View view;

    /**
     * Keeps the inflated root so it is still available after the base class builds it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * Hides the action bar title; the action bar object itself is later shown or hidden by the
     * full-screen click helper.
     */
    protected void configureActionBar() {
        actionBar = ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * The monitor uses its own top bar from the layout, so the base toolbar is removed from the
     * layout flow with GONE.
     */
    protected void configureToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Creates the click listener that resumeInit attaches to the remote video view.
     */
    protected void initFields() {
        super.initFields();

        localViewOnClickListener = new LocalViewOnClickListener();
    }

    /**
     * Each add and remove helper below skips the call when no session exists, so they can run
     * before a call is set up.
     */
    private void initVideoTracksListener() {
        if (currentSession != null){
            currentSession.addVideoTrackCallbacksListener(this);
        }
    }

    private void removeVideoTracksListener() {
        if (currentSession != null){
            currentSession.removeVideoTrackCallbacksListener(this);
        }
    }

    private void initAudioTracksListener() {
        if (currentSession != null){
            currentSession.addAudioTrackCallbacksListener(this);
        }
    }

    private void removeAudioTracksListener() {
        if (currentSession != null){
            currentSession.removeAudioTrackCallbacksListener(this);
        }
    }


    /**
     * Registering both track listeners lets the session hand over local and remote tracks through
     * the on...TrackReceive callbacks further down.
     */
    private void initAudioVideoTrackListeners() {
        initAudioTracksListener();
        initVideoTracksListener();
    }

    private void removeAudioVideoTrackListeners() {
        removeVideoTracksListener();
        removeAudioTracksListener();
    }

    @Override
    protected void actionButtonsEnabled(boolean enabled) {
        super.actionButtonsEnabled(enabled);
    }


    @Override
    public void onStart() {
        super.onStart();

        Log.i(TAG, "onStart");

        // After a connected session was stopped, onStop clears this flag so returning to the
        // fragment registers everything again; during dialing the flag stays set and nothing is
        // added twice.
        if (!allCallbacksInit) {
            conversationFragmentCallbackListener.addRTCClientConnectionCallback(this);
            conversationFragmentCallbackListener.addRTCSessionEventsCallback(this);
            initAudioVideoTrackListeners();
            allCallbacksInit = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }


    protected void initViews(View view) {
        super.initViews(view);
        // Stored so resumeInit, which may run later from onRequestPermissionsResult, can still
        // look up views.
        fragmentView = view;

        // With the current empty permission lists this goes straight to resumeInit during
        // initViews.
        checkDevicePermissions();

    }

    private View fragmentView;
    /**
     * Binds all monitor views and listeners; everything that touches those fields, from the coach
     * marks to the feature limits, depends on this having run first.
     */
    private void resumeInit() {
        Log.i(TAG, "initViews");
        topBar = fragmentView.findViewById(R.id.top_bar_monitor);
        // Raised above the full-screen video surface so the bar stays visible and clickable.
        topBar.bringToFront();

        menuBarView = fragmentView.findViewById(R.id.monitor_menu_bar);
        // Starts INVISIBLE because toggleMenuBar treats exactly that state as hidden.
        menuBarView.setVisibility(View.INVISIBLE);
        menuBarView.bringToFront();

        monitorOptionsButton = fragmentView.findViewById(R.id.monitor_options);
        monitorOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMenuBar();
            }
        });

        backButton = fragmentView.findViewById(R.id.back_arrow_monitor);
        backButton.bringToFront();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        flipFromMonitorButton = fragmentView.findViewById(R.id.flip_camera_from_monitor);
        muteFromMonitorButton = fragmentView.findViewById(R.id.mute_from_monitor);
        // The flip and mute controls belong to two-way video and are shown only when the call
        // button enables the local track.
        flipFromMonitorButton.setVisibility(View.GONE);
        muteFromMonitorButton.setVisibility(View.GONE);
        TextView roomNameView = fragmentView.findViewById(R.id.room_name);
        roomNameView.setText(MonitorActivity.roomString);

        callFromMonitorButton = fragmentView.findViewById(R.id.call_from_monitor);
        recordFromMonitorButton = fragmentView.findViewById(R.id.record_from_monitor);

        localVideoViewContainer = fragmentView.findViewById(R.id.localVideoContainer);
        localVideoView = fragmentView.findViewById(R.id.local_video_view);
        localVideoView.setVisibility(View.GONE);
        localVideoViewContainer.setVisibility(View.GONE);
        // Sizing must happen after localVideoViewContainer is looked up, since it rewrites that
        // container's layout params.
        initCorrectSizeForLocalView();
        // Places the local camera surface above the full-screen remote surface so the small
        // preview is not hidden behind it.
        localVideoView.setZOrderMediaOverlay(true);

        remoteFullScreenVideoView = fragmentView.findViewById(R.id.remote_video_view);
        // Taps on the remote video go through the debounced LocalViewOnClickListener.
        remoteFullScreenVideoView.setOnClickListener(localViewOnClickListener);


        connectionStatusLocal = fragmentView.findViewById(R.id.connectionStatusLocal);
        micToggleVideoCallContainer = fragmentView.findViewById(R.id.audio_toggle_container);
        micToggleVideoCall = fragmentView.findViewById(R.id.audio_toggle_button);
        micToggleVideoCallText = fragmentView.findViewById(R.id.audio_toggle_text);
        motionToggleContainer = fragmentView.findViewById(R.id.motion_detect_container);
        motionToggle = fragmentView.findViewById(R.id.motion_detect_button);
        motionToggleText = fragmentView.findViewById(R.id.motion_toggle_text);
        remoteFlipContainer = fragmentView.findViewById(R.id.remote_flip_container);
        remoteFlipToggle = fragmentView.findViewById(R.id.remote_flip_button);

        initToggleListeners();
        initChatListener();
        // Action buttons start disabled; the base class decides when they are enabled again.
        actionButtonsEnabled(false);

        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // The coach mark tour runs only on the first visit, tracked by a stored "first_monitor"
        // flag.
        if (!sharedPrefsHelper.has("first_monitor")) {
            showCoachMarks();
            sharedPrefsHelper.save("first_monitor", true);
        }

        String accountType = (String) sharedPrefsHelper.get("account_type");
        Log.d(TAG, "account type: " + accountType);
        setFeatureLimitations();
        // For account types other than "1" and "2" the call button is hidden and a ten-minute
        // viewing timer is started.
        if (!accountType.equals("1") && !accountType.equals("2")) {
            startMonitorCountdown();
        }

    }

    /**
     * Slides the menu bar in or out with a 250 ms fade. INVISIBLE is the only state treated as
     * hidden, so a bar left GONE by hideUI takes the hide branch first: after showUI the first
     * options tap fades it out and sets it INVISIBLE, and a second tap shows it.
     */
    private void toggleMenuBar() {
        if (menuBarView.getVisibility() == View.INVISIBLE) {
            // The bar starts 60 px above its resting place and fully transparent, then animates
            // down to translationY 0 and alpha 1.
            menuBarView.setTranslationY(-60f);
            menuBarView.setAlpha(0f);
            menuBarView.setVisibility(View.VISIBLE);
            menuBarView.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    });
        } else {
            // Resets the offset so the hide animation always starts from the resting position.
            menuBarView.setTranslationY(0f);
            menuBarView.animate()
                    .alpha(0f)
                    .setDuration(250)
                    .translationY(-60f)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Marking the bar INVISIBLE once faded lets the next toggle detect it
                            // as hidden.
                            menuBarView.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    /**
     * Opens the menu bar so its buttons are on screen while the tour highlights them one after
     * another, in the order they are added.
     */
    private void showCoachMarks() {
        toggleMenuBar();

        ShowcaseConfig config = new ShowcaseConfig();
        config.setMaskColor(ContextCompat.getColor(getActivity(), R.color.primary_transparent));
        config.setDelay(100);

        // A random sequence id means the library keeps no per-sequence record between runs; the
        // stored "first_monitor" flag is what stops repeats.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), UUID.randomUUID().toString());
        sequence.setConfig(config);

        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                // Five items are added below, so if positions count from zero this is the last
                // one, and dismissing it closes the menu bar that the tour opened.
                if (position == 4) {
                    toggleMenuBar();
                }
            }
        });
        sequence.addSequenceItem(callFromMonitorButton,
                getString(R.string.sequenceMonitorCall),
                getString(R.string.sequenceConfirm));
        sequence.addSequenceItem(recordFromMonitorButton,
                getString(R.string.sequenceMonitorRecord),
                getString(R.string.sequenceConfirm));
        sequence.addSequenceItem(micToggleVideoCallContainer,
                getString(R.string.sequenceMonitorMuteSpeaker),
                getString(R.string.sequenceConfirm));
        sequence.addSequenceItem(motionToggleContainer,
                getString(R.string.sequenceMonitorRemoteMotion),
                getString(R.string.sequenceConfirm));
        sequence.addSequenceItem(remoteFlipContainer,
                getString(R.string.sequenceMonitorRemoteFlip),
                getString(R.string.sequenceConfirm));
        sequence.start();
    }

    /**
     * Ends the call with an empty user-info map; currentSession must be non-null here.
     */
    public void hangUp(){
        currentSession.hangUp(new HashMap<String, String>());
        Log.d(TAG, "Call is stopped");
    }

    // Permissions Handling
    private void checkDevicePermissions() {
        Log.d(TAG, "checking permissions...");
        // Any permission in perms that checkPermission reports as not granted triggers a request,
        // and the result handler runs this method again; when nothing is missing it proceeds to
        // resumeInit. Both lists are currently empty, so the loop body never runs.
        Integer permsRequestCode = 1;
        String[] perms;
        Boolean permissionsNeeded = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            perms = new String[] {};

            for (int i=0; i < perms.length; i++) {
                if (checkPermission(perms[i])) {
                    Log.d(TAG, "NEED " + perms[i]);
                    permissionsNeeded = true;
                }
            }

        }
        else {
            perms = new String[] {};
        }

        if (permissionsNeeded) {
            ActivityCompat.requestPermissions(getActivity(), perms, permsRequestCode);
        } else {
            resumeInit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkDevicePermissions();
    }

    /**
     * Returns true when the permission is missing, the reverse of what the name might suggest.
     */
    private boolean checkPermission(String perm) {
        return (getActivity().getPackageManager().checkPermission(perm,
                getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Saves a snapshot of the remote video view as the room's thumbnail. The path is external
     * storage, a folder named after the current user's full name, then .cache, and the file is the
     * room name plus ".png".
     */
    private void captureThumbnail() {
        Log.d(TAG, "Capturing thumbnail");
        String filepath = "/RalneDor/" + SharedPrefsHelper.getInstance().getQbUser().getFullName() + "/.cache/";
        String fullFilePath = Environment.getExternalStorageDirectory().
                toString() + filepath;
        OutputStream fOutputStream = null;

        File file = new File(fullFilePath);
        if (!file.exists()) {
            // A failed mkdirs is only logged; the write below then fails and is logged too.
            if(!file.mkdirs()) {

                Log.e("RalneDor", "failed to create directory");
            }
        }


        File image = new File(fullFilePath, MonitorActivity.roomString + ".png");


        try {
            QBRTCSurfaceView v = remoteFullScreenVideoView;
            // The bitmap matches the view's current size, so the view must already be laid out; a
            // zero width or height makes createBitmap throw, which the catch logs.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            v.draw(c);
            fOutputStream = new BufferedOutputStream(new FileOutputStream(image));
            b.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
            // The stream is closed only on success; any exception skips close and is just logged.
            fOutputStream.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * The no-argument constructor ties this handler to the looper of the thread that creates the
     * fragment, so the countdown runnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Cancels a pending countdown; safe to call when none was posted, which onDestroyView relies
     * on.
     */
    public void stopMonitorCountdown() {
        Log.d(TAG, "Removing monitor timer");
        handler.removeCallbacks(initCountdown);
    }

    public void startMonitorCountdown() {
        Log.d(TAG, "Starting monitor timer");
        Toaster.longToast(R.string.free_stream_toast);
        // 600000 ms is ten minutes, after which initCountdown shows the end toast and leaves the
        // screen.
        handler.postDelayed(initCountdown, 600000);
    }

    private Runnable initCountdown = new Runnable() {
        @Override
        public void run() {
            Toaster.longToast(R.string.free_stream_end_toast);
            Log.d(TAG, "Monitor stopped");
            // Uses the activity's back handling to close the monitor, which leads to onPause and
            // hangUp.
            getActivity().onBackPressed();
        }
    };

    /**
     * Same account-type rule as in resumeInit; must run after the buttons are bound.
     */
    private void setFeatureLimitations() {
        String accountType = (String) SharedPrefsHelper.getInstance().get("account_type");
        if (!accountType.equals("1") && !accountType.equals("2")) {
            callFromMonitorButton.setVisibility(View.GONE);
            muteFromMonitorButton.setVisibility(View.GONE);
        }
    }

    /**
     * Locks the motion toggle for 2000 ms at half opacity so repeated taps cannot send a burst of
     * motion messages; a fresh Handler restores it.
     */
    private void disableMotionButton() {
        motionToggle.setEnabled(false);
        motionToggleContainer.setEnabled(false);
        motionToggleContainer.setAlpha(.5f);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                motionToggle.setEnabled(true);
                motionToggleContainer.setEnabled(true);
                motionToggleContainer.setAlpha(1f);
            }
        }, 2000);
    }

    /**
     * Same 2000 ms lock as disableMotionButton, applied to the remote flip control.
     */
    private void disableFlipButton() {
        remoteFlipToggle.setEnabled(false);
        remoteFlipContainer.setEnabled(false);
        remoteFlipContainer.setAlpha(.5f);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                remoteFlipToggle.setEnabled(true);
                remoteFlipContainer.setEnabled(true);
                remoteFlipContainer.setAlpha(1f);
            }
        }, 2000);
    }

    /**
     * Switches the icon and the local audio track together; localAudioTrack must already be set,
     * which both callers ensure.
     */
    private void enableMonitorMic(Boolean enabled) {
        if (enabled) {
            muteFromMonitorButton.setImageResource(R.drawable.ic_monitor_mute_off);
        } else {
            muteFromMonitorButton.setImageResource(R.drawable.ic_monitor_mute_on);
        }
        localAudioTrack.setEnabled(enabled);
    }

    /**
     * Wires the controls. The container clicks only toggle their ToggleButtons, so all real work
     * happens in the checked-change listeners, which also fire when syncWithCamera calls
     * setChecked with a changed value.
     */
    private void initToggleListeners() {
        flipFromMonitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the local camera through the activity's capturer; the result is only
                // logged.
                conversationFragmentCallbackListener.onSwitchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean front) {
                        if (front) {
                            Log.d(TAG, "Camera flipped to front");
                        } else {
                            Log.d(TAG, "Camera flipped to back");
                        }
                    }

                    @Override
                    public void onCameraSwitchError(String error) {
                        Log.d(TAG, "camera switch error " + error);
                        Toaster.shortToast(getString(R.string.camera_swicth_failed) + error);
                        // Re-enables the flip button after a failed switch.
                        flipFromMonitorButton.setEnabled(true);
                    }
                });
            }
        });

        muteFromMonitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the local audio track arrives the tap does nothing; afterwards each tap
                // inverts the track's current enabled flag.
                if (localAudioTrack != null) {
                    Boolean oppositeState = !localAudioTrack.enabled();
                    enableMonitorMic(oppositeState);
                }
            }
        });

        micToggleVideoCallContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                micToggleVideoCall.toggle();
            }
        });

        motionToggleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                motionToggle.toggle();
            }
        });

        remoteFlipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remoteFlipToggle.toggle();
            }
        });

        // Controls only local playback of the remote sound by enabling or disabling the remote
        // audio track; no message is sent to the remote device.
        micToggleVideoCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    micToggleVideoCall.setBackgroundResource(R.drawable.ic_audio_off);
                    micToggleVideoCallText.setText("OFF");
                    micToggleVideoCallText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }

                else {
                    micToggleVideoCall.setBackgroundResource(R.drawable.ic_audio_on);
                    micToggleVideoCallText.setText("ON");
                    micToggleVideoCallText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                }
                Log.d(TAG, "Remote audio track: " + Boolean.toString(isChecked));

                // When the track has not arrived yet, onRemoteAudioTrackReceive applies the
                // setting later from remoteAudio.
                if (remoteAudioTrack != null) {
                    Log.d(TAG, "Remote audio track set to: " + Boolean.toString(isChecked));
                    remoteAudioTrack.setEnabled(isChecked);
                } else {
                    Log.d(TAG, "Remote audio track is null, could not toggle");
                }

            }
        });

        // The checked value is ignored: every change, on or off, asks the remote device to flip,
        // and flipRemotely picks the direction from remoteFacing.
        remoteFlipToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                flipRemotely();
                disableFlipButton();
            }
        });

        motionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    motionToggleText.setText("OFF");
                    motionToggleText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }

                else {
                    motionToggleText.setText("ON");
                    motionToggleText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                }
                // Sends the new state, read from motionToggle, to the remote device, then locks
                // the button for two seconds.
                toggleMotionRemotely();
                disableMotionButton();
            }
        });
    }

    /**
     * Subscribes to incoming system messages so remote setting reports reach syncWithCamera.
     */
    private void initChatListener() {
        Log.d(TAG, "init Chat Listeners");
        systemMessagesManager = QBChatService.getInstance().getSystemMessagesManager();
        systemMessageListener = new QBSystemMessageListener() {
            @Override
            public void processMessage(QBChatMessage qbChatMessage) {
                Log.d(TAG, "Processing Message: " + qbChatMessage.toString());
//               If remote device changed
                syncWithCamera(qbChatMessage);
            }

            @Override
            public void processError(QBChatException e, QBChatMessage qbChatMessage) {
                Log.d(TAG, e.toString());
                Log.d(TAG, "Retrying init chat listener");
                // Registers a fresh listener and overwrites the stored reference, so
                // removeConnectionStateListeners removes the newest one.
                initChatListener();
            }
        };
        systemMessagesManager.addSystemMessageListener(systemMessageListener);
    }

    /**
     * Applies a settings report from the remote device. Only messages carrying all three
     * properties are used, so single-setting messages are ignored. Example: selectedCam "back", MD
     * "NO", audio "on" checks the audio toggle, enables remote playback, unchecks motion, and
     * keeps "back" so the next flip sends "front".
     */
    private void syncWithCamera(QBChatMessage qbChatMessage) {
        remoteFacing = (String) qbChatMessage.getProperty("selectedCam");
        remoteMotionDetect = (String) qbChatMessage.getProperty("MD");
        remoteAudio = (String) qbChatMessage.getProperty("audio");
        // Values are still stored in the fields before this check, even when the message is then
        // ignored.
        if (remoteFacing == null || remoteMotionDetect == null || remoteAudio == null) {
            return;
        }

        // Any audio value other than "on" counts as off.
        if (remoteAudio.equals("on")) {
            micToggleVideoCall.setChecked(true);
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(true);
            }
        } else {
            micToggleVideoCall.setChecked(false);
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(false);
            }

        }

        // Only "YES" turns motion on; the toggle is checked and the state is sent back to the
        // remote device, then the button is locked briefly.
        if (remoteMotionDetect.equals("YES")) {
            motionToggle.setChecked(true);
            toggleMotionRemotely();
            disableMotionButton();
        } else {
            motionToggle.setChecked(false);
        }
        Log.d(TAG, "SyncSettings: " + "Camera Facing: " + remoteFacing + ", Remote Audio Track: " + remoteAudio + ", Motion Detect: "+ remoteMotionDetect);
    }

    /**
     * Alternates between the two cameras and sends the new choice as a "selectedCam" system
     * message. Before any sync remoteFacing is null, so the first flip sends "back"; after a
     * report of "back" it sends "front".
     */
    private void flipRemotely() {
        QBChatMessage remoteFlipMessage = new QBChatMessage();

        if ("back".equals(remoteFacing)) {
            remoteFacing = "front";
            remoteFlipMessage.setProperty("selectedCam", "front");
        } else {
            remoteFacing = "back";
            remoteFlipMessage.setProperty("selectedCam", "back");
        }

        // Always addresses the first opponent of the session; currentSession must be set with at
        // least one opponent.
        remoteFlipMessage.setRecipientId(currentSession.getOpponents().get(0));
        try {
            Log.d(TAG, "flipping remotely");
            systemMessagesManager.sendSystemMessage(remoteFlipMessage);
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sends "MD" as "YES" or "NO" according to the toggle's current checked state.
     */
    private void toggleMotionRemotely() {
        QBChatMessage motionMessage = new QBChatMessage();

        if (motionToggle.isChecked()) {
            motionMessage.setProperty("MD", "YES");
        } else {
            motionMessage.setProperty("MD", "NO");
        }

        motionMessage.setRecipientId(currentSession.getOpponents().get(0));
        try {
            Log.d(TAG, "toggling motion detection remotely");
            systemMessagesManager.sendSystemMessage(motionMessage);
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sends "audio" as "on" or "off" from the audio toggle's checked state, with the same
     * recipient and error handling as the other senders.
     */
    private void toggleAudioRemotely() {
        QBChatMessage audioMessage = new QBChatMessage();

        if (micToggleVideoCall.isChecked()) {
            audioMessage.setProperty("audio", "on");
        } else {
            audioMessage.setProperty("audio", "off");
        }

        audioMessage.setRecipientId(currentSession.getOpponents().get(0));
        try {
            Log.d(TAG, "toggling mute remotely");
            systemMessagesManager.sendSystemMessage(audioMessage);
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Makes the local preview 30% of the screen width with a 2:3 width-to-height ratio.
     */
    private void initCorrectSizeForLocalView() {
        ViewGroup.LayoutParams params = localVideoViewContainer.getLayoutParams();
        int screenWidthPx = getResources().getDisplayMetrics().widthPixels;
        Log.d(TAG,"screenWidthPx " + screenWidthPx);

        params.width = (int) (screenWidthPx * 0.30);
        // Integer division drops the remainder before multiplying: width 300 gives height 150 * 3
        // = 450, and width 301 also gives 450 rather than 451.
        params.height = ((params.width / 2) * 3);

        localVideoViewContainer.setLayoutParams(params);
    }

    /**
     * Creates the map on first use so callers never see null.
     */
    private Map<Integer, QBRTCVideoTrack> getVideoTrackMap() {
        if (videoTrackMap == null) {
            videoTrackMap = new HashMap<>();
        }

        return videoTrackMap;
    }


    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        // The camera is restarted only after the local track has arrived and changed cameraState
        // from its starting value.
        if (cameraState != CameraState.DISABLED_FROM_USER) {
            toggleCamera(true);
        }
        if (localVideoTrack != null) {
            // Restores the two-way state, so a monitor that was not sending stays silent on the
            // video track after resuming.
            localVideoTrack.setEnabled(twoWayStatus);
        }
    }

    @Override
    public void onPause() {
        // When MonitorActivity reports that it started a recording, pausing keeps the call alive;
        // otherwise leaving the screen hangs up.
        if (!MonitorActivity.initiatedRecording){
            hangUp();
            if (cameraState != CameraState.DISABLED_FROM_USER) {
                toggleCamera(false);
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // During dialing the flag stays set; only an established connection resets it so onStart
        // registers the callbacks again.
        if (!connectionEstablished) {
            Log.d(TAG, "We are in dialing process yet!");
        } else {
            allCallbacksInit = false;
        }
    }

    /**
     * Detaches every renderer stored in the video track map from its track; with an empty map
     * nothing happens.
     */
    private void removeVideoTrackRenderers() {
        Log.d(TAG, "removeVideoTrackRenderers");

        Log.d(TAG, "remove opponents video Tracks");
        for (QBRTCVideoTrack videoTrack : getVideoTrackMap().values()) {
            if (videoTrack.getRenderer() != null) {
                Log.d(TAG, "remove opponent video Tracks");
                videoTrack.removeRenderer(videoTrack.getRenderer());
            }
        }

    }
    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "onDestroy");
        // Listeners are removed before the surfaces are released so no track callback draws into a
        // released view; the countdown is cancelled so it cannot close the screen after the view
        // is gone.
        removeConnectionStateListeners();
        removeAudioVideoTrackListeners();
        removeVideoTrackRenderers();

        releaseViews();
        stopMonitorCountdown();
    }

    private void removeConnectionStateListeners() {
        Log.d(TAG, "Releasing conversation fragment listeners");
        conversationFragmentCallbackListener.removeRTCClientConnectionCallback(this);
        conversationFragmentCallbackListener.removeRTCSessionEventsCallback(this);
        // Also drops the system-message listener, so later remote reports no longer reach
        // syncWithCamera.
        systemMessagesManager.removeSystemMessageListener(systemMessageListener);
    }

    /**
     * Releases both rendering surfaces, each only if it was bound.
     */
    private void releaseViews() {
        Log.d(TAG, "Releasing conversation fragment views");

        if (localVideoView != null) {
            localVideoView.release();
        }

        if (remoteFullScreenVideoView != null) {
            remoteFullScreenVideoView.release();
        }

        remoteFullScreenVideoView = null;
    }

    @Override
    protected void configureOutgoingScreen() {

    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_video_conversation;
    }

    /**
     * Attaches the call and record handlers, each only when its button exists.
     */
    protected void initButtonsListener() {
        super.initButtonsListener();

        if (callFromMonitorButton != null) {
            callFromMonitorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle two-way video: show or hide the local camera view and its controls
                    Log.d(TAG, "call button clicked");
                    // Does nothing until the local video track has arrived. Its enabled flag
                    // decides whether this tap starts or ends two-way video.
                    if (localVideoTrack == null) {
                        return;
                    }
                    if (localVideoTrack.enabled()){
                        localVideoViewContainer.setVisibility(View.GONE);
                        localVideoView.setVisibility(View.GONE);
                        flipFromMonitorButton.setVisibility(View.GONE);
                        muteFromMonitorButton.setVisibility(View.GONE);
                        // twoWayStatus is kept in step with the track so onResume restores the
                        // same state.
                        localVideoTrack.setEnabled(false);
                        twoWayStatus = false;
                        callFromMonitorButton.setImageResource(R.drawable.ic_monitor_call);
                    } else {
                        localVideoViewContainer.setVisibility(View.VISIBLE);
                        localVideoView.setVisibility(View.VISIBLE);
                        flipFromMonitorButton.setVisibility(View.VISIBLE);
                        muteFromMonitorButton.setVisibility(View.VISIBLE);
                        localVideoTrack.setEnabled(true);
                        twoWayStatus = true;
                        callFromMonitorButton.setImageResource(R.drawable.ic_monitor_call_end);
                    }
                }
            });
        }

        if (recordFromMonitorButton != null) {
            recordFromMonitorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "record button clicked");
                    // Recording needs Lollipop or later, matching the RequiresApi marks on
                    // startRecording and stopRecording.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Toaster.shortToast(R.string.record_screen_version_error);
                    } else {
                        // Chooses start or stop from isRecording, which changes only when the
                        // activity reports back, so a second tap before that report sends another
                        // start.
                        if (!isRecording) {
                            startRecording();
                        } else {
                            stopRecording();
                        }
                    }
                }
            });
        }
    }

    /**
     * Enters full screen for recording by hiding the window's status bar, the top bar and the menu
     * bar.
     */
    private void hideUI() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        topBar.setVisibility(View.GONE);
        menuBarView.setVisibility(View.GONE);
    }

    /**
     * Restores the status bar and top bar but leaves the menu bar GONE; see toggleMenuBar for how
     * the next taps bring it back.
     */
    public void showUI() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        topBar.setVisibility(View.VISIBLE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startRecording() {
        // Passes this fragment as the recording callbacks listener so the outcome can come back
        // through startedRecording and stoppedRecording.
        MonitorActivity activity = (MonitorActivity) getActivity();
        activity.onToggleScreenShare(true, this);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void stopRecording() {
        MonitorActivity activity = (MonitorActivity) getActivity();
        activity.onToggleScreenShare(false, this);
    }

    /**
     * Runs when recording has begun: the UI is hidden first so the thumbnail and recording show
     * only the video, then the icon and isRecording switch to the recording state.
     */
    @Override
    public void startedRecording() {
        Log.d(TAG, "Started Recording Callback Received");
        hideUI();
        captureThumbnail();
        recordFromMonitorButton.setImageResource(R.drawable.ic_monitor_stop_record);
        isRecording = true;
    }

    /**
     * Reverses startedRecording: restores the UI and the start icon and clears isRecording.
     */
    @Override
    public void stoppedRecording() {
        Log.d(TAG, "Stopped Recording Callback Received");
        showUI();
        recordFromMonitorButton.setImageResource(R.drawable.ic_monitor_start_record);
        isRecording = false;
    }

    private void runOnUiThread(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Asks the activity to turn the camera on or off, only when a session with a media stream
     * manager exists.
     */
    private void toggleCamera(boolean isNeedEnableCam) {
        if (currentSession != null && currentSession.getMediaStreamManager() != null) {
            conversationFragmentCallbackListener.onSetVideoEnabled(isNeedEnableCam);
        }
    }
    // QBRTCClientVideoTracksCallback
    @Override
    public void onLocalVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack) {
        // The local track arrives disabled, so the monitor starts one-way; the call button later
        // enables it. Setting cameraState to NONE lets onResume and onPause manage the camera from
        // now on.
        Log.d(TAG, "onLocalVideoTrackReceive() run");
        localVideoTrack = videoTrack;
        localVideoTrack.setEnabled(false);
        cameraState = CameraState.NONE;
        localVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        // The track is used above before this null check, so a null track would already have
        // failed there.
        if (videoTrack != null) {
            videoTrack.addRenderer(new VideoRenderer(localVideoView));
        }
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack,
                                          Integer userId) {
        Log.d(TAG, "onRemoteVideoTrackReceive for opponent= " + userId);
        // Every remote track is drawn into the same full-screen view; the user id is only logged.
        remoteFullScreenVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        if (videoTrack != null) {
            videoTrack.addRenderer(new VideoRenderer(remoteFullScreenVideoView));
        }
    }

    @Override
    public void onLocalAudioTrackReceive(QBRTCSession session, QBRTCAudioTrack audioTrack) {
        // Keeps the track and starts with the microphone off, which also sets the muted icon.
        Log.d(TAG, "received local audio");
        localAudioTrack = audioTrack;
        enableMonitorMic(false);
    }

    @Override
    public void onRemoteAudioTrackReceive(QBRTCSession session, QBRTCAudioTrack audioTrack,
                                          Integer userId) {
        Log.d(TAG, "received remote audio");
        // Applies the last known remote audio setting, because a sync message may have arrived
        // before this track.
        remoteAudioTrack = audioTrack;

        // Setting the track directly is needed because setChecked fires the listener only when the
        // checked state actually changes.
        if (remoteAudio != null) {
            if (remoteAudio.equals("on")) {
                micToggleVideoCall.setChecked(true);
                remoteAudioTrack.setEnabled(true);
            } else {
                micToggleVideoCall.setChecked(false);
                remoteAudioTrack.setEnabled(false);
            }
        } else {
            Log.d(TAG, "this ran");
            // With no report yet, remote sound starts off.
            micToggleVideoCall.setChecked(false);
            remoteAudioTrack.setEnabled(false);
        }



    }


    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userId,
                                   Map<String, String> userInfo) {
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userId,
                                   Map<String, String> userInfo) {
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userId,
                                        Map<String, String> userInfo) {
        Log.d(TAG, "onReceiveHangUpFromUser userId= " + userId);
    }

    @Override
    public void onSessionClosed(QBRTCSession session) {
    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userId) {
    }

    /**
     * Marks the connection as established, which onStop uses to allow callbacks to be registered
     * again.
     */
    @Override
    public void onConnectedToUser(QBRTCSession session, Integer userId) {
        connectionEstablished = true;
    }

    /**
     * Losing the connection to any user ends the whole session.
     */
    @Override
    public void onConnectionClosedForUser(QBRTCSession session, Integer userId) {
        Log.d(TAG,"connection closed for " + Integer.toString(userId));
        if (currentSession != null){
            currentSession.hangUp(new HashMap<String,String>());
        }
    }

    @Override
    public void onDisconnectedFromUser(QBRTCSession session, Integer userId) {
    }

    @Override
    public void onStateChanged(QBRTCSession session, BaseSession.QBRTCSessionState state) {
    }

    /**
     * Debounces taps on the remote video: taps at 5000 ms and 5600 ms of uptime give a gap of 600,
     * under the 1000 ms delay, so the second is ignored, while a tap at 6100 ms is accepted.
     */
    class LocalViewOnClickListener implements View.OnClickListener {
        private long lastFullScreenClickTime = 0;

        @Override
        public void onClick(View v) {
            if (SystemClock.uptimeMillis() - lastFullScreenClickTime < FULL_SCREEN_CLICK_DELAY) {
                return;
            }

            // The time is recorded only for accepted taps, so ignored taps do not extend the wait.
            lastFullScreenClickTime = SystemClock.uptimeMillis();

            boolean connected = connectionEstablished;
        }

        /**
         * Chooses the next state from whether the action bar is currently showing, and shows or
         * hides it together with the local preview.
         */
        private void setFullScreenOnOff() {
            if (actionBar.isShowing()) {
                hideToolBarAndButtons();
            } else {
                showToolBarAndButtons();
            }

        }

        /**
         * Hides the action bar and the local preview together so only the remote video remains.
         */
        private void hideToolBarAndButtons() {
            actionBar.hide();
            localVideoViewContainer.setVisibility(View.GONE);
            localVideoView.setVisibility(View.GONE);

        }

        /**
         * Brings back the action bar and makes the local preview visible.
         */
        private void showToolBarAndButtons() {
            actionBar.show();
            localVideoViewContainer.setVisibility(View.VISIBLE);
            localVideoView.setVisibility(View.VISIBLE);
        }


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }


}
