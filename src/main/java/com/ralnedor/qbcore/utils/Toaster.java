package com.ralnedor.qbcore.utils;

import android.support.annotation.StringRes;
import android.widget.Toast;

import com.ralnedor.qbcore.CoreApp;

/**
 * Shows short or long toasts from anywhere through the CoreApp application context, so no activity
 * is needed. The resource-id overloads resolve the text and hand it to the string overloads.
 */
public class Toaster {

    public static void shortToast(@StringRes int text) {
        shortToast(CoreApp.getInstance().getString(text));
    }

    public static void shortToast(String text) {
        Toast.makeText(CoreApp.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(@StringRes int text) {
        longToast(CoreApp.getInstance().getString(text));
    }

    public static void longToast(String text) {
        Toast.makeText(CoreApp.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
