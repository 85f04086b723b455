package com.ralnedor.eyecuraandroid.fragments.Settings;

import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;

import com.quickblox.QBBackend;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The Upgrade screen, Play Billing and the purchase verification with its retries. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeFragmentTest {
    private Application app;
    private String accountId;
    private NavigateActivity activity;

    @Before
    public void setUp() {
        app = Host.reset(0);
        Host.storeUser(true, "0");
        accountId = SharedPrefsHelper.getInstance().getCustomObjectId();
        activity = Host.launchNavigate(0);
        openUpgrade();
    }

    /** Settings tab, then its Upgrade entry, as the user goes. */
    private void openUpgrade() {
        Host.selectTab(activity, R.id.navigation_settings, 0);
        activity.findViewById(R.id.settings_upgrade).performClick();
        idle();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Upgrade to standard, monthly, from the free plan's button. */
    private void buyStandardMonthly() {
        activity.findViewById(R.id.register_upgrade_button_standard).performClick();
        AlertDialog plans = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(plans).clickOnItem(0);
        idle();
    }

    /** The verification answers on Volley's threads: idle the main looper until the toast comes. */
    private void waitForToast(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            if (System.currentTimeMillis() > end) {
                fail("no toast \"" + text + "\", last: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void freePlanPurchaseEndsUnpaid() throws Exception {
        assertEquals(true, shown(R.id.register_remain_button_free));
        assertEquals(true, shown(R.id.register_upgrade_button_standard));
        assertEquals(true, shown(R.id.register_upgrade_button_premium));
        assertEquals(false, shown(R.id.register_disabled_button_free));
        assertEquals(false, shown(R.id.register_switch_button_standard));

        // Play answers unpaid: the flow ends with no purchase, nothing is verified.
        int before = Host.backendRequests();
        buyStandardMonthly();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(before, Host.backendRequests());

        // A purchase the backend does not accept: four tries, then the error toast with its code.
        Host.setPlayPaid(true);
        before = Host.backendRequests();
        buyStandardMonthly();
        waitForToast(app.getString(R.string.purchase_error) + " Code: 402");
        assertEquals(4, Host.backendRequests() - before);
        // The tries share one request queue: its four network threads, not four more per try.
        int dispatchers = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            dispatchers += thread instanceof com.android.volley.NetworkDispatcher ? 1 : 0;
        }
        assertEquals(4, dispatchers);
        assertEquals(0, QBBackend.getObject("accounts", accountId).get("accountType"));
        assertEquals("0", SharedPrefsHelper.getInstance().get("account_type"));
    }

    @Test
    public void paidPurchaseUpgradesTheAccount() throws Exception {
        Host.setPlayPaid(true);
        Host.setBackendPaid(true);
        buyStandardMonthly();
        waitForToast(app.getString(R.string.purchase_success));
        idle();

        Map<String, Object> account = QBBackend.getObject("accounts", accountId);
        assertEquals(1, account.get("accountType"));
        assertEquals(0, account.get("period"));
        assertEquals("1", SharedPrefsHelper.getInstance().get("account_type"));
        assertEquals("0", String.valueOf(SharedPrefsHelper.getInstance().get("period")));

        // Back to Settings and in again: the standard plan's buttons, with the owned subscription.
        activity.onBackPressed();
        idle();
        openUpgrade();
        assertEquals(true, shown(R.id.register_disabled_button_free));
        assertEquals(true, shown(R.id.register_switch_button_standard));
        assertEquals(true, shown(R.id.register_upgrade_button_premium));
        assertEquals(false, shown(R.id.register_upgrade_button_standard));
    }
}
