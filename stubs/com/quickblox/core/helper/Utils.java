// Stand-in for the QuickBlox SDK: device id helper (an id made once per install and kept in preferences).
package com.quickblox.core.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Utils {
    private static final String PREFS = "quickblox_device";
    private static final String KEY = "device_id";

    public static synchronized String generateDeviceId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, id).commit();
        }
        return id;
    }
}
