package com.ralnedor.qbcore.utils;

import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Shows an error as an indefinite Snackbar on the given view. The text is a string resource
 * followed by the exception's message when there is one, and the action button runs the caller's
 * listener.
 */
public class ErrorUtils {

    /**
     * The snackbar stays until its action is tapped. The error's message follows the text.
     */
    public static void showSnackbar(View view, @StringRes int errorMessage, Exception e,
                                    @StringRes int actionLabel, View.OnClickListener clickListener) {
        String message = view.getContext().getString(errorMessage);
        if (e != null && e.getMessage() != null) {
            // For example, the text Login failed and the message timeout give Login failed:
            // timeout.
            message = message + ": " + e.getMessage();
        }
        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionLabel, clickListener)
                .show();
    }
}
