/*
 * Walks registration through LoginActivity, RegisterNameActivity and RegisterPasswordActivity,
 * building each screen from the intent the previous one started and checking the validation toast
 * at each step. The last step starts LoginActivity with START_REGISTER, and building that screen
 * submits what AuthHelper holds. submit fills AuthHelper directly so that later tests check only
 * the outcome. The outcomes covered are a new account with an md5 password, a refused taken
 * e-mail, a device user moved from another account, a single submission after recreation, and a
 * failed take-over shown as a toast.
 */
package com.ralnedor.eyecuraandroid.activities.auth;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.quickblox.QBBackend;
import com.quickblox.core.helper.Utils;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;
import com.ralnedor.eyecuraandroid.utils.ValidationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register through the e-mail, name and password screens, then log in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.reset(0);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private void assertToast(int stringId) {
        assertEquals(app.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Consumes the next started activity and fails unless it is of the expected class; the intent
     * is returned so the next screen can be built from it.
     */
    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** What the three register screens leave in AuthHelper, then the hand-back to LoginActivity. */
    private ActivityController<LoginActivity> submit(String email) {
        // The same fields the three screens fill, set without their views.
        AuthHelper.getInstance().setEmail(email);
        AuthHelper.getInstance().setFirstName("Ann");
        AuthHelper.getInstance().setLastName("Lee");
        AuthHelper.getInstance().setPassword("secret1");
        // START_REGISTER makes the new LoginActivity submit the registration; the controller is
        // returned so a test can recreate the screen.
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("START_REGISTER", true)).setup();
    }

    private Map<String, Object> account(String email) {
        List<String> ids = QBBackend.findObjects("accounts", Collections.<String, Object>singletonMap("email", email));
        // Null when no account has the e-mail; otherwise the first match.
        return ids.isEmpty() ? null : QBBackend.getObject("accounts", ids.get(0));
    }

    @Test
    public void registerThroughTheScreensCreatesAccountAndLogsIn() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each start helper must open its screen; its intent is consumed so that later next calls
        // see only what the taps start.
        RegisterNameActivity.start(login);
        next(RegisterNameActivity.class);
        RegisterPasswordActivity.start(login);
        next(RegisterPasswordActivity.class);
        EditText email = login.findViewById(R.id.emailInput);
        type(login, R.id.emailInput, "not-an-email");
        assertFalse(ValidationUtils.isEmailValid(login, email));
        // The invalid e-mail shows its toast and starts nothing, so the next screen read below
        // comes from the tap that follows.
        tap(login, R.id.register_button);
        assertToast(R.string.invalid_email);
        type(login, R.id.emailInput, "Ann@Example.com");
        assertTrue(ValidationUtils.isEmailValid(login, email));
        // Mixed case is accepted, and the account is later found under the lower-case address.
        tap(login, R.id.register_button);

        Activity name = Robolectric.buildActivity(RegisterNameActivity.class, next(RegisterNameActivity.class)).setup().get();
        type(name, R.id.firstName, "Ann");
        // With only a first name the screen refuses with invalid_name until the last name is
        // typed.
        tap(name, R.id.register_button);
        assertToast(R.string.invalid_name);
        type(name, R.id.lastName, "Lee");
        tap(name, R.id.register_button);

        Activity password = Robolectric.buildActivity(RegisterPasswordActivity.class,
                next(RegisterPasswordActivity.class)).setup().get();
        // An empty password is refused first, then a confirmation that does not match.
        tap(password, R.id.register_button);
        assertToast(R.string.invalid_password);
        type(password, R.id.password, "secret1");
        type(password, R.id.passwordConfirm, "secret2");
        tap(password, R.id.register_button);
        assertToast(R.string.invalid_password_confirm);
        type(password, R.id.passwordConfirm, "secret1");
        tap(password, R.id.register_button);

        Intent back = next(LoginActivity.class);
        assertTrue(back.getBooleanExtra("START_REGISTER", false));
        Activity finish = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // Lets the submission made by this screen finish before the backend is read.
        idle();

        Map<String, Object> account = account("ann@example.com");
        assertEquals("Ann", account.get("firstName"));
        assertEquals("Lee", account.get("lastName"));
        // The backend holds md5Upper of the password, not the password itself.
        assertEquals(QBBackend.md5Upper("secret1"), account.get("password"));
        // This device's user now carries the new account's e-mail as its full name.
        assertEquals("ann@example.com", QBBackend.findUserByLogin(Utils.generateDeviceId(app)).getFullName());
        next(NavigateActivity.class);
        assertTrue(finish.isFinishing());
    }

    @Test
    public void takenEmailIsRefused() {
        // An existing account with the same e-mail, which registering again must leave unchanged.
        QBBackend.createAccount("ann@example.com", "Other", "Person", "other1");

        submit("ann@example.com");
        idle();

        assertToast(R.string.email_taken);
        assertEquals("Other", account("ann@example.com").get("firstName"));
        // Neither a device user nor a next screen is created.
        assertNull(QBBackend.findUserByLogin(Utils.generateDeviceId(app)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The device already has a user (422 on sign-up): it is taken over by the new account. */
    @Test
    public void deviceUserOfAnotherAccountMovesToTheNewOne() {
        // A device user under this device's id with the default password but another e-mail, so
        // the device user's sign-up meets a login that already exists.
        QBBackend.createUser(Utils.generateDeviceId(app), QBBackend.DEFAULT_PASSWORD, "old@example.com", null, "Phone");

        submit("ann@example.com");
        idle();

        // The same login now belongs to the new account.
        assertEquals("ann@example.com", QBBackend.findUserByLogin(Utils.generateDeviceId(app)).getFullName());
        next(NavigateActivity.class);
    }

    /** Rotated while it submits, the screen does not submit the registration again. */
    @Test
    public void recreatedSubmitScreenRegistersOnce() {
        // recreate destroys and rebuilds the submitting screen before the idle; had the new
        // instance submitted again, the e-mail-taken toast would show.
        submit("ann@example.com").recreate();
        idle();

        assertEquals("Ann", account("ann@example.com").get("firstName"));
        assertEquals(0, ShadowToast.shownToastCount()); // no "e-mail taken" from a second submission
    }

    /** The device user has another password (422, then its sign-in fails): the dialog goes, the user is told. */
    @Test
    public void failedTakeOverOfTheDeviceUserIsShown() {
        // A password other than the default makes the sign-in after the 422 fail.
        QBBackend.createUser(Utils.generateDeviceId(app), "other-password", "old@example.com", null, "Phone");

        submit("ann@example.com");
        idle();

        assertToast(R.string.sign_up_error);
        // The first dialog shown is the submission's progress dialog, which must be closed after
        // the failure.
        assertFalse(((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).isShowing());
    }
}
