/*
 * Hosts the main screen: a bottom navigation bar switches between three tabs (cameras, recordings,
 * settings), and the settings sub-screens (upgrade, account, support, invite friends, about) are
 * shown full-screen without the bar and with an up arrow. Every screen change goes through
 * switchFragment, which hides every fragment already added to the container and then adds or shows
 * the target. onPause removes all added fragments, and onResume rebuilds the screen named by the
 * static currentFragment, so the last screen is restored after the activity returns. onCreate also
 * starts a Branch session, and showing the cameras tab may trigger an interstitial ad.
 */
package com.ralnedor.eyecuraandroid.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.fragments.Settings.AboutFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.AccountFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.InviteFriendsFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.SupportFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.UpgradeFragment;
import com.ralnedor.eyecuraandroid.fragments.Tabs.AppSettingsFragment;
import com.ralnedor.eyecuraandroid.fragments.Tabs.OpponentsFragment;
import com.ralnedor.eyecuraandroid.fragments.Tabs.RecordingsFragment;
import com.ralnedor.eyecuraandroid.utils.SettingsUtil;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigateActivity extends AppCompatActivity implements
    SupportFragment.OnFragmentInteractionListener,
    AboutFragment.OnFragmentInteractionListener,
    UpgradeFragment.OnFragmentInteractionListener,
    AccountFragment.OnFragmentInteractionListener,
    OpponentsFragment.OnFragmentInteractionListener,
    RecordingsFragment.OnFragmentInteractionListener,
    AppSettingsFragment.OnFragmentInteractionListener,
    InviteFriendsFragment.OnFragmentInteractionListener,
    BottomNavigationView.OnNavigationItemSelectedListener{
  /**
   * Set in onCreate; setActionBarTitle and onBackPressed use it, and onBackPressed reads its
   * display options to tell a sub-screen from a tab.
   */
  protected android.support.v7.app.ActionBar actionBar;
  private FragmentManager manager = getSupportFragmentManager();
  /**
   * Static, so it outlives any one activity instance; onResume uses its class name to pick which
   * screen to restore.
   */
  public static Fragment currentFragment;
  /**
   * Points to the most recently created instance, assigned at the start of onCreate.
   */
  public static NavigateActivity navigator;
  private String TAG = NavigateActivity.class.getSimpleName();
  private ProgressDialog progressDialog;
  BottomNavigationView navigation;

  private OpponentsFragment opponentsFragment;
  private AppSettingsFragment settingsFragment;
  private RecordingsFragment recordingsFragment;
  private UpgradeFragment upgradeFragment;
  private AccountFragment accountFragment;
  private SupportFragment supportFragment;
  private InviteFriendsFragment inviteFriendsFragment;
  private AboutFragment aboutFragment;
  /**
   * Gate for the cameras-tab interstitial, read by initAds and set back to false once an ad is
   * shown.
   */
  public static Boolean showAdOnCameras = false;

  /**
   * Fragments currently added to the content container, in the order they were first shown;
   * switchFragment appends to it and onPause empties it.
   */
  private ArrayList<Fragment> fragmentsLoaded;

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    Log.d(TAG, Integer.toString(menuItem.getItemId()));
    switch (menuItem.getItemId()) {
      // The action bar's up arrow arrives as android.R.id.home and is routed through
      // onBackPressed, so it follows the same sub-screen-to-settings logic as the hardware back
      // key.
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        return super.onOptionsItemSelected(menuItem);
    }

    // Only reached for the home item, marking that event as handled.
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    this.navigator = this;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_navigate);
    actionBar = getSupportActionBar();
    navigation = findViewById(R.id.navigation);
    navigation.setOnNavigationItemSelectedListener(this);

    // A fresh set of fragment instances is built on every onCreate, so fragment objects are never
    // shared between activity instances.
    opponentsFragment = new OpponentsFragment();
    recordingsFragment = new RecordingsFragment();
    settingsFragment = new AppSettingsFragment();
    upgradeFragment = new UpgradeFragment();
    accountFragment = new AccountFragment();
    supportFragment = new SupportFragment();
    aboutFragment = new AboutFragment();
    inviteFriendsFragment = new InviteFriendsFragment();
    fragmentsLoaded = new ArrayList<Fragment>();
    // Defaults to the cameras tab only when no earlier instance has set a screen; an existing
    // value is kept for onResume to restore.
    if (currentFragment == null) {
      currentFragment = opponentsFragment;
    }
    initBranch();
  }


  @Override
  public void onNewIntent(Intent newIntent) {
    // Stores the newest intent so that later getIntent calls see it; this matters when start
    // brings an existing instance to the front instead of creating a new one.
    setIntent(newIntent);
  }


  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem item) {

    // Returning true lets the bar mark the tapped item as selected; false for any other id leaves
    // the selection unchanged.
    switch (item.getItemId()) {
      case R.id.navigation_cameras:
        switchToCameras();
        return true;
      case R.id.navigation_recordings:
        switchToRecordings();
        return true;
      case R.id.navigation_settings:
        switchToSettings();
        return true;
      default:
        return false;
    }

  }

  public void onResume() {
    super.onResume();
    // Matching uses the class's simple name rather than object identity, because currentFragment
    // may still hold an instance from an earlier activity. The name maps it to this instance's
    // field, e.g. an old RecordingsFragment leads to switchToRecordings and the new
    // recordingsFragment.
    String fragId = currentFragment.getClass().getSimpleName();
    Log.d(TAG, "CURRENT FRAGMENT: " + fragId);
    if(currentFragment == null) {
      switchToCameras();
    } else if (fragId.equals("RecordingsFragment")) {
      switchToRecordings();
    } else if (fragId.equals("AppSettingsFragment")) {
      switchToSettings();
    } else if(fragId.equals("UpgradeFragment")) {
      switchToUpgrade();
    } else if(fragId.equals("AccountFragment")) {
      switchToAccount();
    } else if(fragId.equals("SupportFragment")) {
      switchToSupport();
    } else if(fragId.equals("InviteFriendsFragment")) {
      switchToInviteFriends();
    } else if(fragId.equals("AboutFragment")) {
      switchToAbout();
    } else {
      // OpponentsFragment and any unmatched class name both end up on the cameras tab.
      switchToCameras();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Every added fragment is removed rather than hidden, so onResume starts from an empty
    // container and re-adds only the screen it restores.
    FragmentTransaction transaction = manager.beginTransaction();

    for(int i = 0; i < fragmentsLoaded.size(); i++) {
      transaction.remove(fragmentsLoaded.get(i));
      Log.d(TAG, "removing: " + fragmentsLoaded.get(i).getClass().getSimpleName());
    }

    // commitAllowingStateLoss is used because onPause can run close to state saving, and a plain
    // commit then would throw.
    transaction.commitAllowingStateLoss();
    // Resetting the list keeps it in step with the now-empty container, so switchFragment adds
    // again instead of trying to show a removed fragment.
    fragmentsLoaded = new ArrayList<Fragment>();
    hideProgressDialog();
  }

  public void initAds() {
    String accountType = (String)SharedPrefsHelper.getInstance().get("account_type");
    // Ads apply only when account_type is missing, the text "null" or "0", and only while
    // showAdOnCameras is set; any other account type skips this entirely.
    if(((accountType == null) || (accountType.equals("null")) || (accountType.equals("0") )) && showAdOnCameras) {
      BaseActivity.mInterstitialAd.loadAd(new AdRequest.Builder().build());
      BaseActivity.mInterstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdLoaded() {
          // Code to be executed when an ad finishes loading.
          if (BaseActivity.mInterstitialAd.isLoaded()) {
            BaseActivity.mInterstitialAd.show();
            showAdOnCameras = false;
          }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdClosed() {
        }
      });
    }
  }



  public void initBranch() {
    // Uses the full name of the stored QuickBlox user as the identity sent to Branch.
    String userID = SharedPrefsHelper.getInstance().getQbUser().getFullName();
    final Branch branch = Branch.getAutoInstance(this);

    Log.d(TAG, "Starting Branch with ID: " + userID);
    // The intent's data URI is passed to initSession so that a deep link that opened this activity
    // is attributed to the session.
    branch.initSession(new Branch.BranchReferralInitListener(){
      @Override
      public void onInitFinished(JSONObject referringParams, BranchError error) {
        // params are the deep linked params associated with the link that the user clicked before showing up
        if (error == null) {
          Log.i("BRANCH SDK", referringParams.toString());
          // Identity is set only after the session starts without an error; the nested callback
          // then reads the latest referring parameters.
          branch.setIdentity(userID, new Branch.BranchReferralInitListener(){
            @Override
            public void onInitFinished(JSONObject params, BranchError error) {
              JSONObject latestParams = branch.getLatestReferringParams();
              Log.d(TAG, "LATEST REFERRING PARAMS: " + latestParams.toString());
              try {
                // getBoolean throws JSONException when the +is_first_session key is absent; that
                // case is only logged, so no custom_install action is recorded.
                if(latestParams.getBoolean("+is_first_session")) {
                  branch.userCompletedAction("custom_install");
                }
              } catch(JSONException exception) {
                Log.e(TAG, exception.toString());
              }


            }
          });
        } else {
          Log.i("BRANCH SDK", error.getMessage());
        }
      }
    }, this.getIntent().getData(), this);
  }

  public void showProgressDialog(@StringRes int messageId) {
    // The dialog is built once and reused; later calls only change its message and show it again.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);

      DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          // Returning true for the back key consumes it, so together with setCancelable(false) the
          // user cannot dismiss the dialog; hideProgressDialog is the only way it closes.
          return keyCode == KeyEvent.KEYCODE_BACK;
        }
      };
      progressDialog.setOnKeyListener(keyListener);
    }
    progressDialog.setMessage(getString(messageId));
    progressDialog.show();
  }

  public void hideProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  public void hideBottomBar() {
    navigation.clearAnimation();
    navigation.setEnabled(false);
    // Slides the bar down by its own height over 200 ms and disables it, so taps during the slide
    // are not taken as tab changes.
    navigation.animate().translationY(navigation.getHeight()).setDuration(200).setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The view becomes GONE only after the slide ends, so the content area expands into the
        // freed space once the animation has finished.
        navigation.setVisibility(View.GONE);

      }
    });
  }

  public void showBottomBar() {
    navigation.clearAnimation();
    // Visibility is restored before animating back to translation 0; otherwise a bar left GONE by
    // hideBottomBar would slide in unseen.
    navigation.setVisibility(View.VISIBLE);
    navigation.setEnabled(true);
    navigation.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter(){
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);

      }
    });
  }

  public void switchToCameras() {
    showBottomBar();
    switchFragment(opponentsFragment);
    setActionBarTitle(R.string.title_cameras);
    // initAds runs on every switch to the cameras tab, including restores from onResume, and
    // showAdOnCameras decides whether anything happens.
    initAds();
  }

  public void switchToRecordings() {
    showBottomBar();
    switchFragment(recordingsFragment);
    setActionBarTitle(R.string.title_recordings);
  }

  public void switchToSettings() {
    showBottomBar();
    switchFragment(settingsFragment);
    setActionBarTitle(R.string.title_settings);
  }

  public void switchToUpgrade() {
    hideBottomBar();
    switchFragment(upgradeFragment);
    setActionBarTitle(R.string.title_change_plan);
    // The up arrow must be enabled after switchFragment, because switchFragment always turns it
    // off; onBackPressed then relies on this flag to recognise a sub-screen. The same order holds
    // in the other sub-screen methods below.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }
  public void switchToAccount() {
    hideBottomBar();
    switchFragment(accountFragment);
    setActionBarTitle(R.string.title_my_account);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }
  public void switchToSupport() {
    hideBottomBar();
    switchFragment(supportFragment);
    setActionBarTitle(R.string.title_support);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  public void switchToInviteFriends() {
    hideBottomBar();
    switchFragment(inviteFriendsFragment);
    setActionBarTitle(R.string.title_invite_friends);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  public void switchToAbout() {
    hideBottomBar();
    switchFragment(aboutFragment);
    setActionBarTitle(R.string.title_about);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void switchFragment(Fragment fragment) {
    String fragId = fragment.getClass().getSimpleName();
    Log.d(TAG, "switching to fragment: " + fragId);

    // The keyboard is hidden first so it does not stay open over the next screen.
    SettingsUtil.hideKeyboard(this);
    FragmentTransaction transaction = manager.beginTransaction();

    // Hiding everything first means at most one fragment is visible, even when the target was
    // already showing.
    for (int i = 0; i < fragmentsLoaded.size(); i++) {
      transaction.hide(fragmentsLoaded.get(i));
    }

    // A fragment is added to the container the first time it is shown and only shown after that,
    // so its view and state are kept while the activity stays resumed.
    if(!fragmentsLoaded.contains(fragment)) {
      fragmentsLoaded.add(fragment);
      transaction.add(R.id.contentFragment, fragment);
    } else {
      transaction.show(fragment);
    }
    transaction.commitAllowingStateLoss();
    this.currentFragment = fragment;
    // Tabs get no up arrow; sub-screen callers turn it back on after this call.
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    Log.d(TAG, "LOADED FRAGS: " + fragmentsLoaded.toString());
  }


  public static void start(Context context, boolean isRunForCall) {
    Intent intent = new Intent(context, NavigateActivity.class);
    // NEW_TASK allows a start from a non-activity context, and REORDER_TO_FRONT brings an existing
    // instance forward, which then receives the intent through onNewIntent.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.putExtra("isRunForCall", isRunForCall);
    context.startActivity(intent);
  }

  public void setActionBarTitle(int titleResourceId) {
    // The action bar can be null when the theme has none; titles are then skipped.
    if(this.actionBar != null) {
      this.actionBar.setTitle(titleResourceId);
    }
  }

  @Override
  public void onBackPressed() {
    SettingsUtil.hideKeyboard(this);
    // A sub-screen is recognised only by the DISPLAY_HOME_AS_UP bit in the action bar options,
    // which the sub-screen switch methods set.
    boolean subView = (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    Log.d(TAG, "on back pressed called");

    //if back press is pressed while on subviews of settings.
    if(subView) {
      // From any settings sub-screen, back returns to the settings tab and also marks that tab as
      // selected in the bar. When no up arrow is shown, the press is consumed and the activity
      // stays open.
      if(currentFragment == upgradeFragment || currentFragment == accountFragment || currentFragment == supportFragment || currentFragment == inviteFriendsFragment || currentFragment == aboutFragment) {
        showBottomBar();
        switchToSettings();
        navigation.setSelectedItemId(R.id.navigation_settings);
      }
    }
  }
  /**
   * Shared callback for the fragments' OnFragmentInteractionListener interfaces; it takes no
   * action here.
   */
  public void onFragmentInteraction(Uri uri) {

  }
  public void onPointerCaptureChanged(boolean hasCapture) {

  }
}
