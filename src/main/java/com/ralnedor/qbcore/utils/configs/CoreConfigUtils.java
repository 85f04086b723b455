package com.ralnedor.qbcore.utils.configs;

import android.util.Log;

import com.ralnedor.qbcore.CoreApp;
import com.ralnedor.qbcore.models.QbConfigs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the QuickBlox settings from a JSON file in the app's assets. readAsset reads the whole
 * file as UTF-8 text, and getCoreConfigsOrNull maps its keys onto a QbConfigs.
 */
public class CoreConfigUtils {
    private static final String TAG = CoreConfigUtils.class.getSimpleName();

    /**
     * Reads the asset named fileName. A missing or unreadable file gives null.
     */
    public static QbConfigs getCoreConfigsOrNull(String fileName) {
        try {
            JSONObject json = new JSONObject(readAsset(fileName));
            // app_id, auth_key, auth_secret and account_key are required: getString throws
            // JSONException when one is missing, and the method then returns null. The two domains
            // use optString and become empty strings when absent.
            return new QbConfigs(json.getString("app_id"), json.getString("auth_key"),
                    json.getString("auth_secret"), json.getString("account_key"),
                    json.optString("api_domain"), json.optString("chat_domain"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not read " + fileName + ": " + e);
            return null;
        }
    }

    private static String readAsset(String fileName) throws IOException {
        InputStream input = CoreApp.getInstance().getAssets().open(fileName);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The file is copied in 4096-byte chunks until read returns -1 at the end of the
            // stream.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }
}
