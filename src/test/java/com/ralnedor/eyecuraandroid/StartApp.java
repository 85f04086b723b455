/*
 * Walks the app's screens one after another. Starting from the launcher intent, it builds each
 * named activity, idles the main looper, prints the screen name with its visible texts, then takes
 * the next intent the application started. The set of reached names means a screen that starts
 * itself or an earlier screen is printed only once. The walk ends when no further intent is
 * queued.
 */
package com.ralnedor.eyecuraandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app as Android does, under
 * Robolectric with the host's stand-ins, and prints each screen it reaches with its visible texts.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric has created the manifest's Application (App) and run its onCreate.
        Application app = RuntimeEnvironment.getApplication();
        Host.install(app);
        System.out.println("Application: " + app.getClass().getName());
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Set<String> reached = new HashSet<>();
        while (next != null) {
            // An intent without a component is implicit, such as one for another app; it is
            // printed and never built.
            String name = next.getComponent() == null ? null : next.getComponent().getClassName();
            if (name == null) {
                System.out.println("(intent for another app: " + next + ")");
            } else if (reached.add(name)) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(name).asSubclass(Activity.class), next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                // isFinishing marks screens that finished themselves during setup, typically after
                // passing control to the next one.
                System.out.println("== Screen: " + name + (activity.isFinishing() ? " (finished)" : ""));
                print(activity.getWindow().getDecorView());
            }
            // Intents are taken one at a time; null ends the loop.
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    /**
     * Yields " #entryName" for a view with an id and an empty string for one without.
     * getResourceEntryName throws for ids absent from the resources, such as ids generated at
     * runtime, and those views are also printed without a name.
     */
    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException generatedId) {
            return "";
        }
    }

    /**
     * Depth-first recursion in child order. A view that is not shown stops the descent, so
     * children of a hidden group are never printed.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view.getClass().getSimpleName() + idName(view);
            // An empty TextView that is not an EditText, or an empty EditText with no hint, prints
            // nothing.
            if (text.length() > 0) {
                System.out.println("   " + kind + ": \"" + text.getText() + "\"");
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("   " + kind + " (hint): \"" + text.getHint() + "\"");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
