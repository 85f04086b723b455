/*
 * Lists the other accounts returned for the current user's full name as selectable cameras, lets
 * the user start a video call to the selected ones, and enforces per-tier camera and stream limits
 * read from shared preferences. After the view is created, startLoadUsers fetches users,
 * proceedInitUsersList filters them and builds the adapter, and selection changes refresh the
 * title and the options menu. When start_video_call is chosen, startCall runs at once if chat is
 * logged in. Otherwise tryReLoginToChat runs first, and the AuthHelperInterface callbacks either
 * resume startCall or retry the login.
 */
package com.ralnedor.eyecuraandroid.fragments.Tabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.App;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.MonitorActivity;
import com.ralnedor.eyecuraandroid.activities.MultiMonitorActivity;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.activities.RoomNameActivity;
import com.ralnedor.eyecuraandroid.adapters.OpponentsAdapter;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelperInterface;
import com.ralnedor.eyecuraandroid.qbUtils.QBResRequestExecutor;
import com.ralnedor.eyecuraandroid.utils.CollectionsUtils;
import com.ralnedor.eyecuraandroid.utils.WebRtcSessionManager;
import com.ralnedor.qbcore.utils.ErrorUtils;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.ralnedor.qbcore.utils.Toaster;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;

/**
 * Implements AuthHelperInterface so that AuthHelper.loginQBUser, called from tryReLoginToChat,
 * reports its result back through loginSuccess or loginFailure.
 */
public class OpponentsFragment extends Fragment implements AuthHelperInterface{
    private static final String ARG_PARAM1 = "user";
    private String TAG = OpponentsFragment.class.getSimpleName();

    protected QBResRequestExecutor requestExecutor;

    private ScrollView instructions;
    private FloatingActionButton cameraButton;
    private FloatingActionButton cameraButton2;

    private QBUser currentUser;
    private ArrayList<QBUser> currentOpponentsList;
    /**
     * Counts consecutive failed chat re-logins; it is reset only by loginSuccess.
     */
    private int retryAttempt = 0;

    private ListView opponentsListView;
    private OpponentsAdapter opponentsAdapter;
    /**
     * Adapter whose selection startCall reads; it is fixed when the call item is pressed, so a
     * call resumed after re-login uses that same selection.
     */
    private OpponentsAdapter adapterOnCall;

    /**
     * Both limits come from account_type in onViewCreated; startCamera checks maxCameras and
     * startCall checks maxStreams.
     */
    private Integer maxCameras;
    private Integer maxStreams;

    private String accountType;

    /**
     * Last user list delivered by the loader; proceedInitUsersList filters this same list object
     * in place.
     */
    private ArrayList<QBUser> opponents;

    private SwipeRefreshLayout swipeLayout;
    private SwipeRefreshLayout swipeLayoutNoDevices;

    private ActionBar actionBar;
    private SharedPrefsHelper sharedPrefsHelper;
    private AppCompatDelegate mDelegate;

    private OnFragmentInteractionListener mListener;

    private RelativeLayout upgradeInfoContainer;
    private TextView upgradeInfoTextView;


    /**
     * Because the instance is retained, fields such as currentOpponentsList and opponentsAdapter
     * keep their values when the host activity is recreated.
     */
    public OpponentsFragment() { setRetainInstance(true); }

    public static OpponentsFragment newInstance() {
        OpponentsFragment fragment = new OpponentsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "view created");

        opponentsListView = view.findViewById(R.id.list_opponents);
        instructions = view.findViewById(R.id.no_devices);
        swipeLayout = view.findViewById(R.id.swipeRefresh);
        swipeLayoutNoDevices = view.findViewById(R.id.swipeRefreshNoDevices);


        cameraButton = view.findViewById(R.id.camera_button);
        cameraButton2 = view.findViewById(R.id.camera_button2);

        Button howToUseTutorialsButton = view.findViewById(R.id.howtousetutorials_button);
        howToUseTutorialsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.support.example/help/"));
                startActivity(i);
            }
        });

        sharedPrefsHelper = SharedPrefsHelper.getInstance();

        requestExecutor = App.getInstance().getQbResRequestExecutor();
        currentUser = sharedPrefsHelper.getQbUser();
        actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        Log.d(TAG, currentUser.toString());

        // Both lists and the add button start hidden; proceedInitUsersList decides which ones to
        // show once the users arrive.
        swipeLayout.setVisibility(View.GONE);
        swipeLayoutNoDevices.setVisibility(View.GONE);
        cameraButton.setVisibility(View.GONE);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes false because the swipe spinner already shows progress, so no dialog is
                // opened.
                startLoadUsers(false);
            }
        });

        swipeLayoutNoDevices.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startLoadUsers(false);
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });

        cameraButton2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                startCamera();
            }
        });

        upgradeInfoContainer = view.findViewById(R.id.upgradeInfoContainer);
        upgradeInfoTextView = view.findViewById(R.id.upgradeInfoText);

        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeLayoutNoDevices.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        Log.d(TAG, "Account Expiry: " + sharedPrefsHelper.get("account_expiry"));
        // The token's value is not logged, only whether one is stored.
        Log.d(TAG, "Purchase Token: " + (sharedPrefsHelper.get("purchase_token") != null ? "[set]" : "null"));
        Log.d(TAG, "Account Type: " + sharedPrefsHelper.get("account_type"));
        Log.d(TAG, "Account Period: " + sharedPrefsHelper.get("period"));

        // For example, "1" gives 2 cameras and 2 streams, "2" gives 6 cameras and 4 streams, and a
        // missing value, "null" or "0" gives 1 and 1.
        accountType = (String) sharedPrefsHelper.get("account_type");

        if (accountType == null || accountType.equals("null") || accountType.equals("0")) { //free account, only 1 monitor one camera
            maxCameras = 1;
            maxStreams = 1;
        } else if (accountType.equals("1")) { //tier1 account (2 cameras, 2 monitors)
            maxCameras = 2;
            maxStreams = 2;
        } else if (accountType.equals("2")) { //tier2 account (6 cameras, 4 monitors)
            maxCameras = 6;
            maxStreams = 4;
        }

        initDefaultActionBar();

        // On a fresh instance the list is still null here, so the banner stays hidden until the
        // load finishes; a retained instance may show it from the previous list.
        showUpgradeInfo();

        startLoadUsers(true);
    }

    /**
     * Shows the upgrade banner only when at least one camera is listed and the tier is free or
     * tier 1; tier 2 hides it, and so does an empty list. Tapping the banner asks the host
     * NavigateActivity to switch to its upgrade screen.
     */
    public void showUpgradeInfo(){
        if (currentOpponentsList != null && currentOpponentsList.size() > 0) {
            if (accountType == null || accountType.equals("null") || accountType.equals("0")) { //free account, only 1 monitor one camera
                upgradeInfoContainer.setVisibility(View.VISIBLE);
                upgradeInfoTextView.setText(R.string.upgrade_alert);
            } else if (accountType.equals("1")) { //tier1 account (2 cameras, 2 monitors)
                upgradeInfoContainer.setVisibility(View.VISIBLE);
                upgradeInfoTextView.setText(R.string.upgrade_alert);
            } else {
                upgradeInfoContainer.setVisibility(View.GONE);
            }

            upgradeInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((NavigateActivity) getActivity()).switchToUpgrade();
                }
            });
        } else {
            upgradeInfoContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_opponents, container, false);
    }

    /**
     * Forwards the uri to the host's listener, which onAttach sets and onDetach clears.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d(TAG, Integer.toString(this.hashCode()));

        switch (id) {
            case R.id.update_opponents_list:
                startLoadUsers(true);
                return true;
            case R.id.start_video_call:
                Log.d(TAG, "start video");
                // Captures the current adapter before the login check, because re-login completes
                // asynchronously and a reload could replace opponentsAdapter in the meantime.
                adapterOnCall = opponentsAdapter;
                if (isLoggedInChat()) {
                    startCall(true);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Blocks adding a camera once the list has reached the tier limit. For example, on a free
     * account maxCameras is 1, so one listed camera gives 1 >= 1 and only the error toast appears.
     * Otherwise RoomNameActivity is opened.
     */
    public void startCamera(){
        Log.d(TAG, Integer.toString(maxCameras));
        if (currentOpponentsList != null && currentOpponentsList.size() >= maxCameras){
            Log.d(TAG, Integer.toString(currentOpponentsList.size()) + " cameras in list");
            Toaster.shortToast(R.string.error_max_cameras);
        } else {
            Intent intent = new Intent(getActivity(), RoomNameActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Returns without acting when the fragment has no activity. Otherwise it checks the selection
     * size, creates a WebRTC session with the selected user ids, stores it in
     * WebRtcSessionManager, and opens MultiMonitorActivity for two or more users or
     * MonitorActivity for exactly one.
     */
    private void startCall(boolean isVideoCall) {
        if (getActivity() == null) {
            return;
        }
        // Also closes the dialog left open by isLoggedInChat when the call came through a
        // re-login, whichever return below is taken.
        hideProgressDialog();

        // For example, on tier 1 (maxStreams 2), selecting 3 users shows the max-streams toast and
        // no session is created.
        if (adapterOnCall.getSelectedItems().size() == 0) {
            return;
        } else if (adapterOnCall.getSelectedItems().size() > maxStreams) {
            Toaster.shortToast(R.string.error_max_streams);
            return;
        } else if (adapterOnCall.getSelectedItems().size() > 6) {
            Toaster.longToast(String.format(getString(R.string.error_max_opponents_count),
                    6));
            return;
        }

            Log.d(TAG, "startCall()");
            ArrayList<Integer> opponentsIds = CollectionsUtils.getIdsSelectedOpponents(adapterOnCall.getSelectedItems());
            QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                    ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                    : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
            // The session is created and registered before either monitor activity starts.
            QBRTCSession newQbRtcSession = QBRTCClient.getInstance(getActivity().getApplicationContext()).createNewSessionWithOpponents(opponentsIds, conferenceType);
            WebRtcSessionManager.getInstance(getActivity()).setCurrentSession(newQbRtcSession);

        // The adapter's selection is cast to ArrayList so it can be passed directly to
        // MultiMonitorActivity.start.
        ArrayList<QBUser> selectedUsers = (ArrayList) adapterOnCall.getSelectedItems();


        if (adapterOnCall.getSelectedItems().size() > 1) {
            Log.d(TAG, "Starting multi call with " + Integer.toString(adapterOnCall.getSelectedItems().size()) + " other people.");
            MultiMonitorActivity.start(getActivity(), false, selectedUsers);
        } else if (adapterOnCall.getSelectedItems().size() == 1) {
            Log.d(TAG, "Starting call with 1 other person.");
            // proceedInitUsersList keeps only users whose first tag is present and non-empty, so
            // the single selected user always has a tag at index 0.
            String tag = selectedUsers.get(0).getTags().get(0); //Get name of camera
            MonitorActivity.start(getActivity(), false, tag);
        }

    }

    /**
     * Returns false and starts an asynchronous re-login when chat is disconnected; the progress
     * dialog opened here is closed either by startCall or after the final failed attempt.
     */
    private boolean isLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            showProgressDialog(R.string.dlg_signal_error);
            tryReLoginToChat();
            return false;
        }
        return true;
    }

    /**
     * Attempts a login only when a user is stored in shared preferences; the result arrives in
     * loginSuccess or loginFailure.
     */
    private void tryReLoginToChat() {
        Log.d(TAG, "trying to log in again");
        SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            AuthHelper.getInstance().loginQBUser(qbUser, getActivity(), this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        mListener = null;
        // Swaps the adapter's listener for a no-op, so a selection change after detach no longer
        // reaches invalidateOptionsMenu, which needs an attached activity.
        removeSelectedItemsListener();
    }

    private void removeSelectedItemsListener() {
        if (opponentsAdapter != null) {
            opponentsAdapter.setSelectedItemsCountsChangedListener(new OpponentsAdapter.SelectedItemsCountsChangedListener() {
                @Override
                public void onCountSelectedItemsChanged(int count) {

                }
            });
        }
    }

    @Override
    public void registerSuccess() {
        //do nothing
    }

    @Override
    public void loginSuccess() {
         // A successful login resets the counter so later disconnections get the full set of
         // retries again, then resumes the pending call.
         retryAttempt = 0;
         startCall(true);
    }

    @Override
    public void loginFailure() {
        // The first login plus up to three retries gives four attempts in all. Failures arrive
        // with the counter at 0, 1 and 2, and each retries; the fourth arrives at 3 and gives up.
        if (retryAttempt >= 3) {
            hideProgressDialog();
            Toaster.shortToast(R.string.login_attempt_error_max);
        } else {
            retryAttempt++;
            tryReLoginToChat();
            Toaster.shortToast(R.string.login_attempt_error);
        }
    }

    /**
     * Delegates to the host, which must be a NavigateActivity; does nothing while the fragment is
     * detached.
     */
    void showProgressDialog(@StringRes int messageId) {
        NavigateActivity navigateActivity = (NavigateActivity) getActivity();
        if (navigateActivity != null) {
            navigateActivity.showProgressDialog(messageId);
        }
    }

    void hideProgressDialog() {
        NavigateActivity navigateActivity = (NavigateActivity) getActivity();
        if (navigateActivity != null) {
            navigateActivity.hideProgressDialog();
        }
    }

    /**
     * Requests users by the current user's full name. On success it stops both spinners, closes
     * the dialog, rebuilds the list and resets the title and menu to the no-selection state. On
     * error it offers a retry snackbar.
     */
    private void startLoadUsers(final Boolean showProgress) {
        if (showProgress) {
            showProgressDialog(R.string.dlg_loading_opponents);
        }
        requestExecutor.loadUsersByFullName(currentUser.getFullName(), new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
                // The response can arrive after the fragment has been detached; the views and
                // activity used below would then be unusable.
                if (!isAdded()) {
                    return;
                }

                swipeLayout.setRefreshing(false);
                swipeLayoutNoDevices.setRefreshing(false);
                hideProgressDialog();
                opponents = users;
                initUsersList();
                updateActionBar(0);
                invalidateOptionsMenu();
            }

            @Override
            public void onError(QBResponseException e) {
                if (!isAdded()) {
                    return;
                }
                swipeLayout.setRefreshing(false);
                swipeLayoutNoDevices.setRefreshing(false);
                hideProgressDialog();
                showErrorSnackbar(R.string.loading_users_error, e,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retries with the same showProgress flag as the failed request.
                                startLoadUsers(showProgress);
                            }
                        });
            }
        });
    }

    @Override
    public void onResume() {
        Log.d(TAG , "onResume Called" );

        super.onResume();
    }


    /**
     * The snackbar is anchored to the list view looked up through the activity; the lookup returns
     * null when that view is not present.
     */
    protected View getSnackbarAnchorView() {
        return getActivity().findViewById(R.id.list_opponents);
    }

    protected void showErrorSnackbar(@StringRes int resId, Exception e, View.OnClickListener clickListener) {
        if (getSnackbarAnchorView() != null) {
            ErrorUtils.showSnackbar(getSnackbarAnchorView(), resId, e, R.string.dlg_retry, clickListener);
        }
    }

    private void initUsersList() {
        proceedInitUsersList();
    }

    /**
     * Filters the loaded users in place, then shows either the list with its add button or the
     * empty-state layout, and sets the matching adapter. For example, [self, A with tags [cam1], B
     * with no tags, C with tags [""]] becomes [A].
     */
    private void proceedInitUsersList() {
        // This is the same list object as opponents, so the removals below change both fields.
        currentOpponentsList = opponents;
        // Removal depends on QBUser equality between the stored user and the loaded one.
        currentOpponentsList.remove(sharedPrefsHelper.getQbUser()); //Remove self from list
        // Iterates over a clone because removing from the list being iterated would throw
        // ConcurrentModificationException.
        for (QBUser user : (ArrayList<QBUser>)currentOpponentsList.clone()) { //loop through clone of opponents list
            if (user.getTags().size() == 0){ //no tags, hide
                currentOpponentsList.remove(user); //remove from original
            } else if (user.getTags().get(0).equals("")) { //tag is empty, hide
                currentOpponentsList.remove(user);
            }
        }

        if (currentOpponentsList != null && currentOpponentsList.size() > 0) {
            Log.d(TAG, currentOpponentsList.toString());
            Log.d(TAG, "showing new opponents");
            swipeLayout.setVisibility(View.VISIBLE);
            swipeLayoutNoDevices.setVisibility(View.GONE);
            cameraButton.setVisibility(View.VISIBLE);
            // A new adapter is built on every load, so any earlier selection is dropped.
            opponentsAdapter = new OpponentsAdapter(getActivity(), currentOpponentsList);

            opponentsAdapter.setSelectedItemsCountsChangedListener(
                    new OpponentsAdapter.SelectedItemsCountsChangedListener() {
                        @Override
                        public void onCountSelectedItemsChanged(int count) {
                            // Keeps the title and menu in step with the selection: for example, a
                            // count of 0 restores the default title and menu, and a count of 2
                            // shows the plural title and the selected-items menu.
                            updateActionBar(count);
                            invalidateOptionsMenu();
                        }
                    });

        } else {
            Log.d(TAG, "hiding opponents view");
            // No camera is left to select or call, so the old adapter and its selection go.
            opponentsAdapter = null;
            swipeLayout.setVisibility(View.GONE);
            swipeLayoutNoDevices.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
        }
        // Runs after the filtering so the banner reflects the new list size.
        showUpgradeInfo();
        // When no cameras remain, the adapter is null and the list view is cleared.
        opponentsListView.setAdapter(opponentsAdapter);
    }

    public void initDefaultActionBar() {
        setActionBarTitle(getString(R.string.title_cameras));
    }

    public void setActionBarTitle(CharSequence title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Any count below 1, including 0, restores the default title.
     */
    private void updateActionBar(int countSelectedUsers) {
        if (countSelectedUsers < 1) {
            initDefaultActionBar();
        } else {
            initActionBarWithSelectedUsers(countSelectedUsers);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the previously inflated menu from piling up when the
        // menu is rebuilt after selection changes.
        menu.clear();
        // The menu choice depends on the current selection, so invalidateOptionsMenu must run
        // after each selection change for it to be rebuilt.
        if (opponentsAdapter != null && !opponentsAdapter.getSelectedItems().isEmpty()) {
            inflater.inflate(R.menu.activity_selected_opponents, menu);
        } else {
            inflater.inflate(R.menu.activity_opponents, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Picks the singular or plural string and formats the count into it; for example, 1 uses
     * title_one_user_selected and 3 uses tile_many_users_selected with 3.
     */
    private void initActionBarWithSelectedUsers(int countSelectedUsers) {
        String titleBase = (countSelectedUsers > 1)
                ? getString(R.string.tile_many_users_selected)
                : getString(R.string.title_one_user_selected);
        setActionBarTitle(String.format(titleBase, countSelectedUsers));
    }

    /**
     * Goes through the AppCompat delegate so onCreateOptionsMenu is called again; it requires an
     * attached AppCompatActivity.
     */
    public void invalidateOptionsMenu() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getDelegate().invalidateOptionsMenu();
    }

    /**
     * Trims each list to the elements they share. It returns true only when neither retainAll
     * removed anything, meaning every element of each list is also in the other. Both lists are
     * modified as a side effect.
     */
    private boolean isCurrentOpponentsListActual(ArrayList<QBUser> newOpponentsList) {
        boolean isUserCountChanged = newOpponentsList.retainAll(currentOpponentsList);
        boolean isUserDataChanged = currentOpponentsList.retainAll(newOpponentsList);

        return !(isUserCountChanged || isUserDataChanged);
    }


    /**
     * Hosts must implement this interface; onAttach throws a RuntimeException for any context that
     * does not.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
