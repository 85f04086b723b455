/*
 * Shows the remote camera feeds of the current WebRTC session as a list. It is started with an
 * incoming-call flag and a list of users. onCreate keeps the screen on, then requests permissions
 * on Android M and later; the layout is built only after the permission result arrives, or at once
 * on older versions. The setup then reads the extras, registers this activity for call callbacks,
 * starts the call and builds one row per user. Remote video tracks are attached to the row whose
 * ID matches the sender, and hang-ups remove that row. Local tracks and remote audio are disabled,
 * so only remote video plays.
 */
package com.ralnedor.eyecuraandroid.activities;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.adapters.CameraListAdapter;
import com.ralnedor.eyecuraandroid.adapters.CameraListItem;
import com.ralnedor.eyecuraandroid.utils.WebRtcSessionManager;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.BaseSession;
import com.quickblox.videochat.webrtc.QBRTCAudioTrack;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientAudioTracksCallback;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiMonitorActivity extends BaseActivity implements QBRTCClientSessionCallbacks,
        QBRTCClientVideoTracksCallbacks,
        QBRTCClientAudioTracksCallback {
    private static String TAG = "MultiMonitorActivity";
    private RecyclerView mRecyclerView;
    private List<CameraListItem> cameraList;
    private CameraListAdapter adapter;
    public List<QBUser> opponentsList;
    private boolean isInCommingCall;
    private QBRTCClient qbrtcClient;
    private QBRTCSession currentSession;
    private WebRtcSessionManager sessionManager;

    /**
     * The extra keys here must match those read in parseIntentExtras. The list is passed as an
     * ArrayList so it can travel as a Serializable extra.
     */
    public static void start(Context context, boolean isIncomingCall, ArrayList<QBUser> opponentsList) {
        Intent intent = new Intent(context, MultiMonitorActivity.class);
        intent.putExtra("conversation_reason", isIncomingCall);
        intent.putExtra("opponents_list", opponentsList);
        context.startActivity(intent);
    }

    private void parseIntentExtras() {
        isInCommingCall = getIntent().getExtras().getBoolean("conversation_reason");
        opponentsList = (ArrayList<QBUser>) getIntent().getSerializableExtra("opponents_list");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The flag is set on NavigateActivity before permissions are requested, so it holds even
        // if setup never finishes.
        NavigateActivity.showAdOnCameras = true;
        checkDevicePermissions();
    }

    private void checkDevicePermissions() {
        Integer permsRequestCode = 1;
        String[] perms = {
                permission.CAMERA,
                permission.RECORD_AUDIO,
                permission.WRITE_EXTERNAL_STORAGE,
                permission.INTERNET,
                permission.WRITE_SETTINGS};
        // Below Android M, permissions are granted at install time, so setup continues straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, perms, permsRequestCode);
        } else {
            resumeOnCreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Setup runs here whatever the request code, and whether each permission was granted or
        // denied.
        resumeOnCreate();
    }

    public void resumeOnCreate() {
        // The layout must be set before findViewById, and the extras must be parsed before
        // displayCameras walks opponentsList.
        setContentView(R.layout.activity_multi_monitor);
        parseIntentExtras();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.text_color_primary)));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mRecyclerView = findViewById(R.id.recycler_cameras);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        initQB();
        displayCameras();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void initQB() {
        // The current session must already be held by WebRtcSessionManager; initQB uses it without
        // a null check.
        sessionManager = WebRtcSessionManager.getInstance(this);
        currentSession = sessionManager.getCurrentSession();

        qbrtcClient = QBRTCClient.getInstance(this);

        qbrtcClient.prepareToProcessCalls();

        QBRTCClient.getInstance(this).addSessionCallbacksListener(this);
        currentSession.addVideoTrackCallbacksListener(this);
        currentSession.addAudioTrackCallbacksListener(this);

        // The call is started with the session's own user info map.
        currentSession.startCall(currentSession.getUserInfo());
    }

    public void destroyQB() {
        // currentSession is still null if the activity is destroyed before resumeOnCreate runs,
        // for example while the permission dialog is open, so both uses are guarded.
        if (null != currentSession) {
            Log.d(TAG, "HANGING UP");
            currentSession.hangUp(new HashMap<String, String>());
        }

        QBRTCClient.getInstance(this).removeSessionsCallbacksListener(this);
        if (null != currentSession) {
            currentSession.removeVideoTrackCallbacksListener(this);
            currentSession.removeAudioTrackCallbacksListener(this);
        }
    }

    /**
     * Each user becomes one row, titled by the user's first tag and keyed by the user's ID so
     * later track and hang-up callbacks can find it. For example, users 11 and 12 give rows at
     * index 0 and 1.
     */
    public void displayCameras() {
        cameraList = new ArrayList<>();
        CameraListItem item = null;
        for (QBUser user : opponentsList) {
            item =  new CameraListItem();
            item.setTitle(user.getTags().get(0)); //Name of camera
            item.setID(user.getId());
            cameraList.add(item);
        }
        adapter = new CameraListAdapter(this, cameraList);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {

    }

    @Override
    public void onUserNotAnswer(QBRTCSession session, Integer userID) {
    }

    @Override
    public void onCallRejectByUser(QBRTCSession session, Integer userID, Map<String, String> userInfo) {
    }

    @Override
    public void onCallAcceptByUser(QBRTCSession session, Integer userID, Map<String, String> userInfo) {
        Log.d(TAG, "Call accepted by: " + Integer.toString(userID));
    }

    @Override
    public void onReceiveHangUpFromUser(QBRTCSession session, Integer userID, Map<String, String> userInfo) {
        Log.d(TAG, "User hung up, user: : " + Integer.toString(userID));
        Integer matchedIndex = null;
        // A linear search finds the row whose ID equals the sender. Integer.equals compares
        // values, not references.
        for (Integer i = 0; i < cameraList.size(); i++) {
            if (cameraList.get(i).getID().equals(userID)) {
                matchedIndex = i;
                break;
            }
        }
        // A hang-up from a user with no row is ignored.
        if (matchedIndex == null) {
            return;
        }
        Log.d(TAG, "MATCHED " + Integer.toString(matchedIndex));
        cameraList.remove(matchedIndex);
        adapter.removeItem(matchedIndex);
    }

    @Override
    public void onUserNoActions(QBRTCSession session, Integer userID) {

    }

    @Override
    public void onSessionStartClose(QBRTCSession session) {

    }

    @Override
    public void onSessionClosed(QBRTCSession session) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyQB();
    }

    @Override
    public void onLocalVideoTrackReceive(BaseSession qbrtcSession, QBRTCVideoTrack videoTrack) {
        // This device only watches, so its own camera track is switched off.
        videoTrack.setEnabled(false);
    }

    @Override
    public void onRemoteVideoTrackReceive(BaseSession qbrtcSession, QBRTCVideoTrack videoTrack,
                                          Integer userID) {
        Log.d(TAG, "Receiving video track: " + Integer.toString(userID));
        Integer matchedIndex = null;
        for (Integer i = 0; i < cameraList.size(); i++) {
            if (cameraList.get(i).getID().equals(userID)) {
                matchedIndex = i;
                break;
            }
        }
        // A track from a user with no row is dropped.
        if (matchedIndex == null) {
            return;
        }
        cameraList.get(matchedIndex).setVideoTrack(videoTrack);
        // The item is passed as the payload so only that row is rebound. A track from user 12 in
        // the example above updates row 1.
        adapter.notifyItemChanged(matchedIndex, cameraList.get(matchedIndex));
    }

    @Override
    public void onLocalAudioTrackReceive(BaseSession qbrtcSession, QBRTCAudioTrack audioTrack) {
        // The local microphone track is muted.
        audioTrack.setEnabled(false);
    }

    @Override
    public void onRemoteAudioTrackReceive(BaseSession qbrtcSession, QBRTCAudioTrack audioTrack,
                                          Integer userID) {
        // Remote audio is muted too, so the list plays video only.
        audioTrack.setEnabled(false);
    }

    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
