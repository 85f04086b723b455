/*
 * Exercises LoginActivity through its real views: logIn builds the screen, brings up the login
 * form, types the e-mail and password, taps log in and idles. Accounts are created through
 * QBBackend, and after a login the tests read what SharedPrefsHelper stored and the device user
 * the backend holds under this device's generated id. One test maps plan fields to account_type
 * and the related preferences. Another shows that a push to the signed-in device becomes a
 * notification opening SplashActivity.
 */
package com.ralnedor.eyecuraandroid.activities.auth;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static com.ralnedor.eyecuraandroid.Host.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.quickblox.QBBackend;
import com.quickblox.core.helper.Utils;
import com.quickblox.users.model.QBUser;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.activities.SplashActivity;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in, the account fields the login leaves in the preferences, and a push to the signed-in device
 * shown as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * One day in milliseconds, used to put branch expiries one or thirty days from now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Application app;
    private SharedPrefsHelper prefs;

    @Before
    public void setUp() {
        app = Host.reset(0);
        prefs = SharedPrefsHelper.getInstance();
    }

    /** Types the e-mail and password on the login screen as a person does, and taps log in. */
    private LoginActivity logIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Tapped first, as a person would, to bring up the login fields that are filled next.
        activity.findViewById(R.id.switch_to_login_button).performClick();
        ((EditText) activity.findViewById(R.id.emailInput)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        // Lets the sign-in work finish before the caller checks its results.
        idle();
        return activity;
    }

    @Test
    public void logInSavesUserAndAccountAndOpensNavigate() {
        // The id returned here is what the login must store as the custom object id.
        String accountId = QBBackend.createAccount("ann@example.com", "Ann", "Lee", "secret1");

        // Mixed-case e-mail: the login still matches, and the device user is stored with the
        // lower-case address.
        LoginActivity activity = logIn("Ann@Example.com", "secret1");

        assertEquals(NavigateActivity.class.getName(), nextStartedActivity());
        assertTrue(activity.isFinishing());
        // The device user is found by the login generated from this device's id; its full name
        // holds the account e-mail and its custom data the device name from AuthHelper.
        QBUser device = QBBackend.findUserByLogin(Utils.generateDeviceId(app));
        assertEquals("ann@example.com", device.getFullName());
        assertEquals(AuthHelper.getInstance().getDeviceName(), device.getCustomData());
        assertEquals(device.getId(), prefs.getQbUser().getId());
        assertEquals("ann@example.com", prefs.getQbUser().getFullName());
        assertEquals(accountId, prefs.getCustomObjectId());
        // An account with no plan fields leaves account_type 0.
        assertEquals("0", prefs.get("account_type"));
        // The push subscription uses the device user right after login, while the chat login only
        // happens once the call service runs.
        assertEquals(device.getId(), QBBackend.thisDevicePushUserId());
        Host.runCallService();
        assertEquals(device.getId(), QBBackend.thisDeviceChatUserId());
    }

    @Test
    public void wrongPasswordOrBadInputStaysOnLogin() {
        QBBackend.createAccount("ann@example.com", "Ann", "Lee", "secret1");

        // Three failures, each with its own toast: a wrong password, an address with no domain
        // suffix, and the three-character abc, while secret1 passes.
        logIn("ann@example.com", "secret2");
        assertEquals(app.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        logIn("ann@example", "secret1");
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        LoginActivity activity = logIn("ann@example.com", "abc");
        assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());

        // None of them starts a screen or stores a user, and the onboarding image stays visible.
        assertNull(nextStartedActivity());
        assertFalse(prefs.hasQbUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.onBoardingImage).getVisibility());
        activity.findViewById(R.id.forgot_password).performClick();
        // Forgot password opens an ACTION_VIEW intent rather than a screen of this app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** A branch plan counts while it lasts and where it is higher than the paid plan. */
    @Test
    public void accountFieldsFollowThePlanAndALiveBranchPlan() {
        // accountType is the paid plan; branchaccountType counts only while branchaccountExpiry,
        // in milliseconds, is later than now.
        Map<String, Object> plan = new HashMap<String, Object>();
        plan.put("accountType", 1);
        plan.put("period", 1);
        plan.put("accountExpiry", "2031-01-01T00:00:00Z");
        plan.put("purchaseToken", "token-1");
        plan.put("branchaccountType", 2);
        plan.put("branchaccountExpiry", System.currentTimeMillis() + 30 * DAY);
        // Each case uses a new account, so each login reads only its own plan.
        QBBackend.updateObject("accounts", QBBackend.createAccount("ann@example.com", "Ann", "Lee", "secret1"), plan);
        logIn("ann@example.com", "secret1");
        // Branch 2 is live and above paid 1, so account_type becomes 2, while expiry, period and
        // purchase token come from the paid fields.
        assertEquals("2", prefs.get("account_type"));
        assertEquals("2031-01-01T00:00:00Z", prefs.get("account_expiry"));
        // String.valueOf lets the check pass whatever type the stored period has.
        assertEquals("1", String.valueOf(prefs.get("period")));
        assertEquals("token-1", prefs.get("purchase_token"));

        // Expired a day ago, the branch plan is ignored and the paid 1 remains.
        plan.put("branchaccountExpiry", System.currentTimeMillis() - DAY);
        QBBackend.updateObject("accounts", QBBackend.createAccount("bob@example.com", "Bob", "Ray", "secret1"), plan);
        logIn("bob@example.com", "secret1");
        assertEquals("1", prefs.get("account_type"));

        // Paid 2 with a live, lower branch 1: the paid plan stays, so the result is the greater of
        // the two while the branch lasts.
        plan.put("accountType", 2);
        plan.put("branchaccountType", 1);
        plan.put("branchaccountExpiry", System.currentTimeMillis() + DAY);
        QBBackend.updateObject("accounts", QBBackend.createAccount("cy@example.com", "Cy", "Ray", "secret1"), plan);
        logIn("cy@example.com", "secret1");
        assertEquals("2", prefs.get("account_type"));
    }

    @Test
    public void pushToThisDeviceBecomesNotificationOnChannel1() throws Exception {
        QBBackend.createAccount("ann@example.com", "Ann", "Lee", "secret1");
        logIn("ann@example.com", "secret1");
        // A second device, a camera named Kitchen, on the same account; it addresses its push to
        // the signed-in user's id.
        QBBackend.Device camera = QBBackend.addDevice("ann@example.com", "Kitchen");

        camera.sendPush("Kitchen  has Detected Motion", prefs.getQbUser().getId());
        // Lets the push reach the app and the notification be posted before the manager is read.
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Earlier tests' applications stay registered with the process-wide LocalBroadcastManager,
        // so one push may post more than once here; the app itself has one application.
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertFalse(notifications.isEmpty());
        // The last notification is the one checked, since copies from other applications may come
        // before it.
        Notification notification = notifications.get(notifications.size() - 1);
        // Posted on channel_1, titled with the push message, with the open-in-app text, and
        // opening SplashActivity when tapped.
        assertEquals("channel_1", notification.getChannelId());
        assertEquals("Kitchen  has Detected Motion", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.open_in_app), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
