/*
 * Checks the launch path from the manifest's launcher entry. The first test follows
 * started-activity intents from SplashActivity through AuthInitActivity to LoginActivity. The
 * second checks that a session created after the splash is destroyed starts no activity. Both read
 * started intents from the application's shadow queue, so each step must drain or clear that queue
 * before the next assertion reads from it.
 */
package com.ralnedor.eyecuraandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quickblox.auth.QBAuth;
import com.ralnedor.eyecuraandroid.activities.SplashActivity;
import com.ralnedor.eyecuraandroid.activities.auth.AuthInitActivity;
import com.ralnedor.eyecuraandroid.activities.auth.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The launcher reads qb_config.json, creates a session and, with no stored user, ends on LoginActivity. */
    @Test
    public void launchCreatesSessionAndReachesLogin() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        // The launcher intent must name SplashActivity, or the chain below would be built from the
        // wrong entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // Idling the main looper runs the work the splash posted, so its start of AuthInitActivity
        // is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent authInit = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthInitActivity.class.getName(), authInit.getComponent().getClassName());

        Robolectric.buildActivity(AuthInitActivity.class, authInit).setup();
        // Intents naming AuthInitActivity are skipped until another target or null comes up; a
        // null here makes the final assertion throw a NullPointerException.
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && next.getComponent().getClassName().equals(AuthInitActivity.class.getName()));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Once the splash is gone, a later session (e.g. after expiry) routes again neither from it nor from App. */
    @Test
    public void finishedSplashLeavesLaterSessionsAlone() {
        Host.idle(); // App's own first session
        // Clearing the queue drops whatever App's own session started, so the next read sees only
        // what this splash starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.idle();
        assertEquals(AuthInitActivity.class.getName(), Host.nextStartedActivity());
        // The splash must be gone before the next session, which is the case the final assertion
        // covers.
        splash.destroy();

        // A fresh session with no callback; the assertion below expects it to start no activity
        // now that the splash is destroyed.
        QBAuth.createSession().performAsync(null);
        Host.idle();
        assertNull(Host.nextStartedActivity());
    }
}
