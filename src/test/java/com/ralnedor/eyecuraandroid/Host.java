package com.ralnedor.eyecuraandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;

import com.android.vending.billing.PlayStoreService;
import com.quickblox.QBBackend;
import com.quickblox.users.model.QBUser;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.services.CallService;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import purchasebackend.PurchaseServer;

/**
 * Test and start helper for the host's stand-ins: the Play Store's billing service (registered
 * with Robolectric for the intent UpgradeFragment binds) and the purchase backend on loopback.
 * The paid switches live here, among the tests, and nowhere in the app. Also the setup the app's
 * screen tests share: a fresh backend, this phone's stored user, NavigateActivity and its tabs.
 */
public final class Host {
    public static final String EMAIL = "ann@example.com";

    private Host() {
    }

    /** The stand-ins installed on a fresh backend, the main looper idled for ms, no started activity left. */
    public static Application reset(long ms) {
        Application app = RuntimeEnvironment.getApplication();
        install(app);
        QBBackend.reset();
        idle(ms);
        shadowOf(app).clearNextStartedActivities();
        return app;
    }

    /**
     * Stores this phone's user "device-1" of EMAIL as signed in: of its account (Ann Lee, password
     * secret12) when withAccount, else of the account id "1"; with the plan accountType unless null.
     */
    public static QBUser storeUser(boolean withAccount, String accountType) {
        String accountId = withAccount ? QBBackend.createAccount(EMAIL, "Ann", "Lee", "secret12") : "1";
        QBUser user = QBBackend.createUser("device-1", QBBackend.DEFAULT_PASSWORD, EMAIL, null, "Phone");
        SharedPrefsHelper.getInstance().saveQbUser(user, accountId);
        if (accountType != null) {
            SharedPrefsHelper.getInstance().save("account_type", accountType);
        }
        return user;
    }

    /** NavigateActivity started with no screen remembered, the main looper idled for ms. */
    public static NavigateActivity launchNavigate(long ms) {
        NavigateActivity.currentFragment = null;
        NavigateActivity activity = Robolectric.buildActivity(NavigateActivity.class).setup().get();
        idle(ms);
        return activity;
    }

    /** Selects a tab of NavigateActivity's bottom bar, as a tap on it does, and idles for ms. */
    public static void selectTab(Activity activity, int tab, long ms) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(tab);
        idle(ms);
    }

    /** The class name of the next activity started, or null. */
    public static String nextStartedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The next started service is CallService: it is run as the system starts it. */
    public static void runCallService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CallService.class, service).create().startCommand(0, 1);
        idle();
    }

    /** Runs the main looper's tasks that are due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for ms of fake time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Registers the billing binder, starts the purchase server once, and leaves everything unpaid. */
    public static void install(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new PlayStoreService());
        invoke(PlayStoreService.class, "reset");
        invoke(io.branch.referral.Branch.class, "reset");
        setBackendPaid(false);
        try {
            PurchaseServer.start(BuildConfig.API_URL);
        } catch (Exception e) {
            throw new IllegalStateException("purchase server at " + BuildConfig.API_URL
                    + " (set -Deyecura.api.url=http://127.0.0.1:18089/api/androidUserSubscribe)", e);
        }
    }

    /** Tests only: the Play account pays, so a launched billing flow ends with a purchase. */
    public static void setPlayPaid(boolean paid) {
        set(PlayStoreService.class, "paid", paid);
    }

    /** Tests only: the purchase backend accepts purchases and writes the plan on the account. */
    public static void setBackendPaid(boolean paid) {
        set(PurchaseServer.class, "paid", paid);
    }

    /** The verification requests the purchase backend has received in this JVM. */
    public static int backendRequests() {
        try {
            Field field = PurchaseServer.class.getDeclaredField("requests");
            field.setAccessible(true);
            return ((java.util.concurrent.atomic.AtomicInteger) field.get(null)).get();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tests only: the Branch service's referral record credits identity, as referred installs would. */
    @SuppressWarnings("unchecked")
    public static void addReferralCredits(String identity, int credits) {
        try {
            Field field = io.branch.referral.Branch.class.getDeclaredField("referralCredits");
            field.setAccessible(true);
            Map<String, Integer> record = (Map<String, Integer>) field.get(null);
            synchronized (io.branch.referral.Branch.class) {
                Integer earned = record.get(identity);
                record.put(identity, (earned == null ? 0 : earned) + credits);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> owner, String name, boolean value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(Class<?> owner, String name) {
        try {
            Method method = owner.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
