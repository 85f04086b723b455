/*
 * Exercises the Invite friends screen against the QBBackend test store. setUp credits 40 referral
 * points before opening the screen, so the buttons are enabled by that balance. The tests then
 * share a link, redeem 30 points, and check that both the backend account record and the stored
 * account_type follow the outcome. Two edge cases are covered: the service holding fewer credits
 * than the screen shows, and the screen being removed before the redemption's answer arrives.
 */
package com.ralnedor.eyecuraandroid.fragments.Settings;

import static com.ralnedor.eyecuraandroid.Host.EMAIL;
import static com.ralnedor.eyecuraandroid.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.quickblox.QBBackend;
import com.ralnedor.eyecuraandroid.Host;
import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Invite friends shows the referral points, shares a link and redeems points for a plan. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsFragmentTest {
    private String accountId;
    private NavigateActivity activity;

    @Before
    public void setUp() {
        Host.reset(0);
        Host.storeUser(true, "0");
        accountId = SharedPrefsHelper.getInstance().getCustomObjectId();
        // With 40 points, only rewards costing at most 40 can be redeemed.
        Host.addReferralCredits(EMAIL, 40);
        activity = Host.launchNavigate(0);
        Host.selectTab(activity, R.id.navigation_settings, 0);
        activity.findViewById(R.id.settings_invite_friends).performClick();
        idle();
    }

    private String points() {
        return ((TextView) activity.findViewById(R.id.current_points_textView)).getText().toString();
    }

    /** Taps the 30-point reward and confirms it. */
    private void redeem30() {
        activity.findViewById(R.id.redeem_30_points_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the title of the most recent alert, which is how the redemption's outcome is reported.
     */
    private static String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void pointsShareLinkAndRedeem() throws Exception {
        assertEquals("40", points());
        assertTrue(activity.findViewById(R.id.redeem_30_points_button).isEnabled());
        // 40 points enable the 30-point reward but not the 50-point one.
        assertFalse(activity.findViewById(R.id.redeem_50_points_button).isEnabled());

        activity.findViewById(R.id.share_link_button).performClick();
        idle();
        // Sharing starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        Uri link = Uri.parse(text.substring(text.indexOf("https://")));
        assertEquals(EMAIL, link.getQueryParameter("identity"));
        assertEquals("facebook", link.getQueryParameter("channel"));

        redeem30();
        assertEquals("Reward Claimed", latestAlertTitle());
        // The claim is written to both the backend account and the stored account_type.
        assertEquals(1, QBBackend.getObject("accounts", accountId).get("branchaccountType"));
        assertEquals("1", SharedPrefsHelper.getInstance().get("account_type"));
        // 40 - 30 = 10 points remain, too few for another 30-point reward, so its button turns
        // off.
        assertEquals("10", points());
        assertFalse(activity.findViewById(R.id.redeem_30_points_button).isEnabled());
    }

    @Test
    public void redeemWithShortCreditsFails() {
        // The service takes back 20 credits (a reversed referral) after the screen showed 40.
        Host.addReferralCredits(EMAIL, -20);
        redeem30();
        assertEquals("Reward Error", latestAlertTitle());
        // A failed claim leaves the backend field unset and the stored account type at "0".
        assertEquals(JSONObject.NULL, QBBackend.getObject("accounts", accountId).get("branchaccountType"));
        assertEquals("0", SharedPrefsHelper.getInstance().get("account_type"));
    }

    @Test
    public void rewardClaimedAsTheScreenIsLeftIsKept() {
        // newInstance with any two arguments still yields an InviteFriendsFragment.
        assertEquals(InviteFriendsFragment.class, InviteFriendsFragment.newInstance("a", "b").getClass());
        activity.findViewById(R.id.redeem_30_points_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // left before the answer, as NavigateActivity.onPause takes its screens out
        activity.getSupportFragmentManager().beginTransaction().remove(NavigateActivity.currentFragment).commitNow();
        idle();
        // The plan is still saved even though its screen no longer exists.
        assertEquals("1", SharedPrefsHelper.getInstance().get("account_type"));
    }
}
