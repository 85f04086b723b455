/*
 * Checks what AuthInitActivity does at start-up with a stored user and without one; launch builds
 * it, idles and returns the controller so the test can see that it finishes. With a known stored
 * user, the backend records the REST sign-in and, once the call service runs, the chat login, and
 * NavigateActivity opens. With no stored user, or one the backend does not know, LoginActivity
 * opens and no service is started.
 */
package com.ralnedor.eyecuraandroid.activities.auth;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static com.ralnedor.eyecuraandroid.Host.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.quickblox.QBBackend;
import com.quickblox.users.model.QBUser;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The auto sign-in that AuthInitActivity makes with the stored user. */
@RunWith(RobolectricTestRunner.class)
public class AuthInitActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // A fresh host for each test, with no stored user unless the test stores one.
        app = Host.reset(0);
    }

    private ActivityController<AuthInitActivity> launch() {
        ActivityController<AuthInitActivity> controller = Robolectric.buildActivity(AuthInitActivity.class).setup();
        idle();
        return controller;
    }

    @Test
    public void storedUserIsSignedInLoggedIntoChatAndNavigated() {
        // storeUser returns the user it stored, and that user's id is what the sign-in and the
        // chat login must report.
        QBUser user = Host.storeUser(false, null);

        ActivityController<AuthInitActivity> controller = launch();

        // The chat login is made by the call service, so it runs before the chat user id is
        // checked.
        Host.runCallService();
        assertEquals(user.getId(), QBBackend.thisDeviceUserId());
        assertEquals(user.getId(), QBBackend.thisDeviceChatUserId());
        assertEquals(NavigateActivity.class.getName(), nextStartedActivity());
        // The activity finishes after starting the next screen.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void noStoredUserOrFailedSignInOpensLogin() {
        ActivityController<AuthInitActivity> controller = launch();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity());
        assertTrue(controller.get().isFinishing());

        // Saved only in the preferences and never created in the reset backend, so its sign-in
        // fails and the activity falls back to login.
        QBUser gone = new QBUser();
        gone.setId(4242);
        gone.setLogin("removed-device");
        gone.setFullName("ann@example.com");
        SharedPrefsHelper.getInstance().saveQbUser(gone, "1");
        controller = launch();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity());
        assertTrue(controller.get().isFinishing());
        // A failed sign-in starts no service, so the call service never runs.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
