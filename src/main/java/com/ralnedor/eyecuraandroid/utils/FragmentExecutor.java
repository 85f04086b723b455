/*
 * Wraps single-step fragment transactions on a given manager and container, each committed with
 * commitAllowingStateLoss so it still runs after the activity has saved its state, at the cost
 * that the change may be lost if that state is later restored; the tag lets callers find the
 * fragment again by tag.
 */
package com.ralnedor.eyecuraandroid.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentExecutor {

    /**
     * Despite the name this replaces whatever fragments sit in the container, so they are removed
     * rather than kept underneath.
     */
    public static void addFragment(FragmentManager fragmentManager, int fragmentContainer, Fragment fragment, String TAG) {
        fragmentManager.beginTransaction()
                .replace(fragmentContainer, fragment, TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Adds without removing anything, so earlier fragments in the container stay beneath the new
     * one.
     */
    public static void addFragmentAtTop(FragmentManager fragmentManager, int fragmentContainer, Fragment fragment, String TAG) {
        fragmentManager.beginTransaction()
                .add(fragmentContainer, fragment, TAG)
                .commitAllowingStateLoss();
    }

    public static void addFragmentWithBackStack(FragmentManager fragmentManager, int fragmentContainer, Fragment fragment, String TAG) {
        // The replacement is recorded on the back stack under no name, so Back pops it and brings
        // back the previous fragment.
        fragmentManager.beginTransaction()
                .replace(fragmentContainer, fragment, TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
    }
}
