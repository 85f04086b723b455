/*
 * Opens each entry of the Settings tab from NavigateActivity and checks which fragment becomes
 * current and the title it sets. It then checks that logout ends the chat session and removes the
 * stored user. setUp logs the stored user into chat first, so logout has a session to end. It also
 * clears the started-activity queue, so later checks only see what the taps start.
 */
package com.ralnedor.eyecuraandroid.fragments.Tabs;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static com.ralnedor.eyecuraandroid.Host.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.quickblox.QBBackend;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.ralnedor.eyecuraandroid.BuildConfig;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.activities.auth.LoginActivity;
import com.ralnedor.eyecuraandroid.fragments.Settings.AboutFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.AccountFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.InviteFriendsFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.SupportFragment;
import com.ralnedor.eyecuraandroid.fragments.Settings.UpgradeFragment;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Settings tab's entries, the Support and About screens, and logout. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsFragmentTest {
    private Application app;
    private QBUser user;
    private NavigateActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Host.reset(0);
        user = Host.storeUser(true, "0");
        // The chat login below is made with the test backend's default password.
        user.setPassword(QBBackend.DEFAULT_PASSWORD);
        QBChatService.getInstance().login(user);
        activity = Host.launchNavigate(0);
        Host.selectTab(activity, R.id.navigation_settings, 0);
        // Launching and switching tabs may queue started activities; clearing them keeps the
        // Support intent the next one read.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Taps an entry, then requires the given fragment to be NavigateActivity's current one,
     * visible, with the action bar showing the given title.
     */
    private void open(int entry, Class<?> screen, int title) {
        activity.findViewById(entry).performClick();
        idle();
        assertTrue(screen.isInstance(NavigateActivity.currentFragment));
        assertTrue(NavigateActivity.currentFragment.isVisible());
        assertEquals(activity.getString(title), String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void entriesOpenTheSettingsScreens() {
        open(R.id.settings_upgrade, UpgradeFragment.class, R.string.title_change_plan);
        // Back returns to the Settings list, so the next entry can be tapped.
        activity.onBackPressed();
        open(R.id.settings_account, AccountFragment.class, R.string.title_my_account);
        activity.onBackPressed();
        open(R.id.settings_invite_friends, InviteFriendsFragment.class, R.string.title_invite_friends);
        activity.onBackPressed();

        open(R.id.settings_about, AboutFragment.class, R.string.title_about);
        // The About screen shows the build's version name and code, formatted as "Version name
        // (code)".
        assertEquals("Version " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")",
                ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
        activity.onBackPressed();

        open(R.id.settings_support, SupportFragment.class, R.string.title_support);
        // The support link opens the support URL from resources with an ACTION_VIEW intent.
        activity.findViewById(R.id.support_link).performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(app.getString(R.string.support_url), browse.getDataString());
    }

    @Test
    public void logoutLeavesChatAndOpensLogin() {
        // Logout is expected to start LoginActivity, finish this activity, log out of chat, clear
        // this device's chat user id and drop the stored user from preferences.
        activity.findViewById(R.id.settings_logout).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity());
        assertTrue(activity.isFinishing());
        assertFalse(QBChatService.getInstance().isLoggedIn());
        assertNull(QBBackend.thisDeviceChatUserId());
        assertFalse(SharedPrefsHelper.getInstance().hasQbUser());
    }
}
