/*
 * Exercises the My Account screen against the QBBackend test store. setUp opens the screen from
 * the Settings tab for a stored user, and update fills the form, taps update and checks the toast.
 * After the rejected updates, the account record is read back to show nothing was written. After
 * the accepted ones, the record is read back to show the change.
 */
package com.ralnedor.eyecuraandroid.fragments.Settings;

import static com.ralnedor.eyecuraandroid.Host.EMAIL;
import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.quickblox.QBBackend;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** My Account shows the account and changes names and password once the current one matches. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    private Application app;
    private NavigateActivity activity;
    private String accountId;

    @Before
    public void setUp() {
        app = Host.reset(0);
        Host.storeUser(true, "0");
        // The custom object id is the key of the account record the test reads back from
        // QBBackend.
        accountId = SharedPrefsHelper.getInstance().getCustomObjectId();
        activity = Host.launchNavigate(0);
        Host.selectTab(activity, R.id.navigation_settings, 0);
        activity.findViewById(R.id.settings_account).performClick();
        idle();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Every call requires the update button to be enabled again afterwards, so neither a rejected
     * nor an accepted update may leave the form locked.
     */
    private void update(String current, String first, String newPassword, int toast) {
        field(R.id.account_current_password).setText(current);
        field(R.id.account_firstName).setText(first);
        field(R.id.account_new_password).setText(newPassword);
        activity.findViewById(R.id.account_update_button).performClick();
        idle();
        // Each case is identified by which string resource the latest toast shows.
        assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.account_update_button).isEnabled());
    }

    @Test
    public void updatesNamesAndPasswordAfterTheCurrentPasswordMatches() {
        assertEquals("Ann", field(R.id.account_firstName).getText().toString());
        assertEquals("Lee", field(R.id.account_lastName).getText().toString());
        assertEquals(EMAIL, field(R.id.account_email).getText().toString());
        // newInstance with any two arguments still yields an AccountFragment.
        assertEquals(AccountFragment.class, AccountFragment.newInstance("a", "b").getClass());

        // Three rejections in turn: a wrong current password, a two-letter new password, and a new
        // password equal to the current one. None of them changes the record, as the reads below
        // check.
        update("wrong1", "Anna", "", R.string.account_incorrect_password);
        update("secret12", "Anna", "ab", R.string.invalid_password);
        update("secret12", "Anna", "secret12", R.string.account_password_duplicate);
        Map<String, Object> account = QBBackend.getObject("accounts", accountId);
        assertEquals("Ann", account.get("firstName"));
        // The record holds QBBackend.md5Upper of the password, so the hash of secret12 shows the
        // password is unchanged.
        assertEquals(QBBackend.md5Upper("secret12"), account.get("password"));

        // An accepted update changes the first name and the password together. A later call with
        // an empty new password changes only the name.
        update("secret12", "Anna", "newpass1", R.string.account_update_success);
        account = QBBackend.getObject("accounts", accountId);
        assertEquals("Anna", account.get("firstName"));
        // A field left as loaded, such as the last name, keeps its value.
        assertEquals("Lee", account.get("lastName"));
        assertEquals(QBBackend.md5Upper("newpass1"), account.get("password"));
        // Both password fields are cleared after a successful update.
        assertEquals("", field(R.id.account_current_password).getText().toString());
        assertEquals("", field(R.id.account_new_password).getText().toString());

        // The old password no longer matches.
        update("secret12", "Annie", "", R.string.account_incorrect_password);
        update("newpass1", "Annie", "", R.string.account_update_success);
        assertEquals("Annie", QBBackend.getObject("accounts", accountId).get("firstName"));
    }
}
