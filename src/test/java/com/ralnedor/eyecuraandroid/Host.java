package com.ralnedor.eyecuraandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.PlayStoreService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import purchasebackend.PurchaseServer;

/**
 * Test and start helper for the host's stand-ins: the Play Store's billing service (registered
 * with Robolectric for the intent UpgradeFragment binds) and the purchase backend on loopback.
 * The paid switches live here, among the tests, and nowhere in the app.
 */
public final class Host {
    private Host() {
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
