/*
 * Tests NavigateActivity's tabs, settings sub-screens and interstitial ad. setUp resets the host,
 * stores a user, and clears the static currentFragment and showAdOnCameras, since static fields
 * outlive one activity. assertScreen checks the shown fragment, the action bar title, the up arrow
 * and the bottom navigation together. The navigation is hidden exactly on sub-screens.
 */
package com.ralnedor.eyecuraandroid.activities;

import static com.ralnedor.eyecuraandroid.Host.EMAIL;
import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;
import com.quickblox.QBBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.fragments.Settings.AccountFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.AboutFragment;
import com.ralnedor.eyecuraandroid.fragments.Tabs.AppSettingsFragment;
import com.ralnedor.eyecuraandroid.fragments.Tabs.OpponentsFragment;
import com.ralnedor.eyecuraandroid.fragments.Tabs.RecordingsFragment;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import io.branch.referral.Branch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The tabs, the settings screens with up and back, and the ad after a multi-camera session. */
@RunWith(RobolectricTestRunner.class)
public class NavigateActivityTest {
    private Application app;
    private QBUser user;
    private ActivityController<NavigateActivity> controller;
    private NavigateActivity activity;

    @Before
    public void setUp() {
        app = Host.reset(300);
        user = Host.storeUser(true, "0");
        NavigateActivity.currentFragment = null;
        NavigateActivity.showAdOnCameras = false;
    }

    /**
     * Builds a fresh activity through setup and idles; called again after destroy to see what a
     * recreated activity shows.
     */
    private void launch() {
        controller = Robolectric.buildActivity(NavigateActivity.class).setup();
        activity = controller.get();
        idle(300);
    }

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /**
     * Tests the DISPLAY_HOME_AS_UP bit of the display options, which is set when the up arrow is
     * shown.
     */
    private boolean upShown() {
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private void assertScreen(Class<? extends Fragment> shown, int titleId, boolean sub) {
        // The fragment's class name is the failure message, so a wrong screen names the expected
        // one.
        assertTrue(shown.getSimpleName(), shown.isInstance(NavigateActivity.currentFragment));
        assertTrue(NavigateActivity.currentFragment.isVisible());
        assertEquals(activity.getString(titleId), title());
        assertEquals(sub, upShown());
        // Sub-screens hide the bottom navigation (GONE), and tabs show it (VISIBLE).
        assertEquals(sub ? View.GONE : View.VISIBLE, activity.findViewById(R.id.navigation).getVisibility());
    }

    @Test
    public void tabsAndSettingsScreensWithUpAndBack() {
        launch();
        assertScreen(OpponentsFragment.class, R.string.title_cameras, false);
        // The install's first Branch session counts as an install.
        assertEquals(Arrays.asList("custom_install"), Branch.getInstance().getCompletedActions());
        Fragment cameras = NavigateActivity.currentFragment;

        Host.selectTab(activity, R.id.navigation_recordings, 300);
        assertScreen(RecordingsFragment.class, R.string.title_recordings, false);
        // Switching tabs hides the previous fragment rather than removing it.
        assertTrue(cameras.isHidden());

        Host.selectTab(activity, R.id.navigation_settings, 300);
        assertScreen(AppSettingsFragment.class, R.string.title_settings, false);
        // Back on a tab stays in the app.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.settings_account).performClick();
        idle(300);
        assertScreen(AccountFragment.class, R.string.title_my_account, true);
        activity.onBackPressed();
        idle(300);
        assertScreen(AppSettingsFragment.class, R.string.title_settings, false);

        activity.findViewById(R.id.settings_about).performClick();
        idle(300);
        assertScreen(AboutFragment.class, R.string.title_about, true);
        // The up arrow arrives as the android.R.id.home menu item and returns to Settings as back
        // does, with the Settings tab still selected.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle(300);
        assertScreen(AppSettingsFragment.class, R.string.title_settings, false);
        assertEquals(R.id.navigation_settings,
                ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());

        // Recreated, the activity reopens the last screen.
        controller.pause().stop().destroy();
        launch();
        assertScreen(AppSettingsFragment.class, R.string.title_settings, false);
        // The second launch records no further Branch action, so the install remains the only one.
        assertEquals(Arrays.asList("custom_install"), Branch.getInstance().getCompletedActions());
    }

    @Test
    public void freeAccountsSeeAnAdAfterAMultiCameraSession() throws Exception {
        QBBackend.addDevice(EMAIL, "Kitchen");
        QBBackend.addDevice(EMAIL, "Garage");
        // The stored user gets the backend's default password before the chat login.
        user.setPassword(QBBackend.DEFAULT_PASSWORD);
        QBChatService.getInstance().login(user);
        // account_type is set before launch and overwritten on each loop pass.
        SharedPrefsHelper.getInstance().save("account_type", "1");
        launch();
        int ads = InterstitialAd.getShownCount();

        for (String type : new String[] {"1", "0"}) {
            SharedPrefsHelper.getInstance().save("account_type", type);
            ListView list = (ListView) activity.findViewById(R.id.list_opponents);
            // Clicking the first two rows selects two cameras, and the start menu item then opens
            // MultiMonitorActivity.
            list.getChildAt(0).performClick();
            list.getChildAt(1).performClick();
            shadowOf(activity).clickMenuItem(R.id.start_video_call);
            Intent watch = shadowOf(app).getNextStartedActivity();
            assertEquals(MultiMonitorActivity.class.getName(), watch.getComponent().getClassName());
            // The multi-camera screen is only created and destroyed while the navigation activity
            // is stopped; restart and resume then bring the navigation activity back.
            ActivityController<MultiMonitorActivity> multi = Robolectric.buildActivity(MultiMonitorActivity.class, watch).create();
            controller.pause().stop();
            multi.destroy();
            controller.restart().resume();
            idle(300);
            // The loop runs "1" then "0": the count stays at ads after the first pass and reaches
            // ads + 1 after the second.
            assertEquals(type.equals("0") ? ads + 1 : ads, InterstitialAd.getShownCount());
        }
        // Shown once: coming back again shows none.
        controller.pause().resume();
        idle(300);
        assertEquals(ads + 1, InterstitialAd.getShownCount());
    }
}
