// Stand-in for the Branch SDK and its service (io.branch.referral.Branch): sessions, identity, actions, a credits ledger and links, kept on the device.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static final String TAG = "Branch";
    private static Branch instance;
    /** The service's referral record: credits earned by each identity. Only test code fills it (by reflection). */
    static final Map<String, Integer> referralCredits = new HashMap<>();
    private static final Map<String, Integer> redeemedCredits = new HashMap<>();

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> completedActions = new ArrayList<>();
    private JSONObject latestReferringParams = new JSONObject();
    private String identity = "";
    private int credits;

    private Branch(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("branch_stand_in", Context.MODE_PRIVATE);
    }

    /** One instance per application (a new process starts a new one). */
    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Branch(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized Branch getInstance() {
        return instance;
    }

    /** Test code clears the service's records between runs (by reflection). */
    static synchronized void reset() {
        referralCredits.clear();
        redeemedCredits.clear();
    }

    /** Only the install's first session is marked "+is_first_session". */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        boolean firstSession = !prefs.getBoolean("session_started", false);
        prefs.edit().putBoolean("session_started", true).apply();
        final JSONObject params = new JSONObject();
        try {
            params.put("+is_first_session", firstSession);
            // Any non-null data counts as a clicked link here, and no referral data is looked up.
            // The Branch SDK sets +clicked_branch_link only when a Branch link opened the app, and
            // it adds that link's parameters.
            params.put("+clicked_branch_link", data != null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        latestReferringParams = params;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(params, null);
            }
        });
        return true;
    }

    public void setIdentity(String userIdentity, final BranchReferralInitListener callback) {
        identity = userIdentity;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(latestReferringParams, null);
            }
        });
    }

    public JSONObject getLatestReferringParams() {
        return latestReferringParams;
    }

    public void userCompletedAction(String action) {
        // The action is only logged and kept in this process's list. The Branch SDK reports it to
        // Branch's service instead.
        Log.i(TAG, "action " + action + " by " + identity);
        completedActions.add(action);
    }

    /** The actions recorded in this process, oldest first. */
    public List<String> getCompletedActions() {
        return new ArrayList<>(completedActions);
    }

    private static synchronized int balance(String identity) {
        Integer earned = referralCredits.get(identity);
        Integer spent = redeemedCredits.get(identity);
        return (earned == null ? 0 : earned) - (spent == null ? 0 : spent);
    }

    public void loadRewards(final BranchReferralStateChangedListener callback) {
        post(new Runnable() {
            @Override
            public void run() {
                // The balance comes from the in-process ledger, credits earned minus credits
                // redeemed, rather than from Branch's service as in the Branch SDK. For example, 5
                // earned and 2 redeemed gives 3.
                int loaded = balance(identity);
                boolean changed = loaded != credits;
                credits = loaded;
                callback.onStateChanged(changed, null);
            }
        });
    }

    /** The credits as of the last loadRewards or redeemRewards. */
    public int getCredits() {
        return credits;
    }

    public void redeemRewards(final int count, final BranchReferralStateChangedListener callback) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (Branch.class) {
                    int available = balance(identity);
                    if (count > available) {
                        credits = available;
                        callback.onStateChanged(false, new BranchError("Trouble redeeming rewards: "
                                + count + " credits asked, " + available + " available"));
                        return;
                    }
                    Integer spent = redeemedCredits.get(identity);
                    redeemedCredits.put(identity, (spent == null ? 0 : spent) + count);
                    credits = available - count;
                }
                callback.onStateChanged(true, null);
            }
        });
    }

    /** Builds the link from its tags and the identity that shares it. */
    public void generateShortUrl(LinkProperties linkProperties, final BranchLinkCreateListener callback) {
        // The link is built on the device from the package name, the tags and the identity. The
        // Branch SDK instead asks Branch's service for a short link.
        final String url = Uri.parse("https://" + context.getPackageName() + ".app.link/r").buildUpon()
                .appendQueryParameter("channel", linkProperties.getChannel())
                .appendQueryParameter("feature", linkProperties.getFeature())
                .appendQueryParameter("campaign", linkProperties.getCampaign())
                .appendQueryParameter("identity", identity)
                .build().toString();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, null);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchReferralStateChangedListener {
        void onStateChanged(boolean changed, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
