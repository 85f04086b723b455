/*
 * Singleton over the private qb preferences file. Typed save, get, has and delete are the base,
 * and the named methods for the signed-in user, the account plan and the call settings are built
 * on them. saveQbUser and getQbUser round-trip a QBUser through five keys, and hasQbUser decides
 * whether a user is stored. saveCustomObject reduces a fetched accounts record to the account
 * type, expiry, period and purchase token, normalising numbers, dates and JSON nulls first. Every
 * write commits synchronously.
 */
package com.ralnedor.qbcore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnedor.qbcore.CoreApp;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.users.model.QBUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The app's preferences. Values keep their type, so callers cast what get returns to the type
 * they saved.
 */
public class SharedPrefsHelper {
    private static final String SHARED_PREFS_NAME = "qb";

    private static final String QB_USER_ID = "qb_user_id";
    private static final String QB_USER_LOGIN = "qb_user_login";
    private static final String QB_USER_PASSWORD = "qb_user_password";
    private static final String QB_USER_FULL_NAME = "qb_user_full_name";
    private static final String QB_CUSTOM_OBJECT_ID = "qb_custom_object_id";

    private static final String ACCOUNT_TYPE = "account_type";
    private static final String ACCOUNT_EXPIRY = "account_expiry";
    private static final String PERIOD = "period";
    private static final String PURCHASE_TOKEN = "purchase_token";

    private static final String AUDIO_ENABLED = "audio_enabled";
    private static final String CAMERA_FACING = "camera_facing";
    private static final String MOTION_ENABLED = "motion_enabled";
    private static final String RECORDING_ENABLED = "recording_enabled";

    private static SharedPrefsHelper instance;

    /**
     * The preferences are read through the current CoreApp at each call.
     */
    public static synchronized SharedPrefsHelper getInstance() {
        if (instance == null) {
            instance = new SharedPrefsHelper();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        // The preferences are looked up again on each call, so CoreApp must exist before the
        // helper is first used.
        return CoreApp.getInstance().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public void save(String key, Object value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // The order of the branches matters. Boolean, Integer, Long and Float keep their type, and
        // anything else, such as a Double or a Date, is stored as its toString text.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // commit writes on the calling thread and blocks until the write is done.
        editor.commit();
    }

    public Object get(String key) {
        // A missing key gives null. The caller's cast must match the type that save stored, or it
        // throws ClassCastException.
        return getPrefs().getAll().get(key);
    }

    public boolean has(String key) {
        return getPrefs().contains(key);
    }

    public void delete(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public void saveQbUser(QBUser qbUser, String customObjectId) {
        save(QB_USER_ID, qbUser.getId());
        save(QB_USER_LOGIN, qbUser.getLogin());
        save(QB_USER_PASSWORD, qbUser.getPassword());
        save(QB_USER_FULL_NAME, qbUser.getFullName());
        save(QB_CUSTOM_OBJECT_ID, customObjectId);
    }

    /**
     * Logout clears the stored user, so the next launch asks to log in again.
     */
    public void removeQbUser() {
        delete(QB_USER_ID);
        delete(QB_USER_LOGIN);
        delete(QB_USER_PASSWORD);
        delete(QB_USER_FULL_NAME);
        delete(QB_CUSTOM_OBJECT_ID);
    }

    public boolean hasQbUser() {
        // Only the login and the id count, so the password and full name may be absent.
        return has(QB_USER_LOGIN) && has(QB_USER_ID);
    }

    public QBUser getQbUser() {
        if (!hasQbUser()) {
            return null;
        }
        QBUser user = new QBUser();
        // These casts assume the types saveQbUser wrote: the id as an Integer and the rest as
        // strings. A user saved with a null id has no id key, so hasQbUser is false and this
        // method returns null.
        user.setId((Integer) get(QB_USER_ID));
        user.setLogin((String) get(QB_USER_LOGIN));
        user.setPassword((String) get(QB_USER_PASSWORD));
        user.setFullName((String) get(QB_USER_FULL_NAME));
        return user;
    }

    public String getCustomObjectId() {
        return (String) get(QB_CUSTOM_OBJECT_ID);
    }

    /**
     * Stores the account fields of an "accounts" record. The account type is kept as text
     * ("null" when the record has none). A branch plan counts while its expiry is ahead, where its
     * type is higher.
     */
    public void saveCustomObject(QBCustomObject customObject) {
        Object type = customObject.get("accountType");
        // A numeric type is cut to its integer text, so 2.0 is stored as 2. A missing or JSON-null
        // field becomes the text null through String.valueOf.
        String accountType = type instanceof Number
                ? String.valueOf(((Number) type).intValue()) : String.valueOf(type);
        Object branchType = customObject.get("branchaccountType");
        Date branchExpiry = toDate(customObject.get("branchaccountExpiry"));
        // For example, an account type of 1 with a branch type of 3 that expires tomorrow stores
        // 3. With an expired or unparseable date, or with a branch type of 0, the stored type
        // stays 1.
        if (branchType != null && branchExpiry != null && branchExpiry.after(new Date())
                && toInt(branchType) > toInt(accountType)) {
            accountType = String.valueOf(toInt(branchType));
        }
        save(ACCOUNT_TYPE, accountType);
        // JSON nulls become null, which save treats as removing the key.
        save(ACCOUNT_EXPIRY, valueOrNull(customObject.get("accountExpiry")));
        save(PERIOD, valueOrNull(customObject.get("period")));
        save(PURCHASE_TOKEN, valueOrNull(customObject.get("purchaseToken")));
    }

    /**
     * A field without a value reads back as JSONObject.NULL.
     */
    private static Object valueOrNull(Object value) {
        return JSONObject.NULL.equals(value) ? null : value;
    }

    private static int toInt(Object value) {
        try {
            // The value is parsed as a double first, so both 2 and 2.0 give 2. Text that is not a
            // number, including null, gives 0.
            return (int) Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A date field comes back as a Date, as milliseconds or as UTC ISO-8601 text.
     */
    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        } else if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        } else if (value != null) {
            // Only the seconds-precision form is read. parse stops at the end of the pattern, so a
            // trailing fraction or Z is ignored, while text that does not match the pattern gives
            // null.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value.toString());
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    public boolean hasAudioEnabled() {
        // This checks only that the key is present, not the stored value.
        return has(AUDIO_ENABLED);
    }

    public void saveAudioEnabled(boolean audioEnabled) {
        save(AUDIO_ENABLED, audioEnabled);
    }

    public boolean hasCameraFacing() {
        return has(CAMERA_FACING);
    }

    public void saveCameraFacing(int cameraFacing) {
        save(CAMERA_FACING, cameraFacing);
    }

    public void saveMotionEnabled(boolean motionEnabled) {
        save(MOTION_ENABLED, motionEnabled);
    }

    public void saveRecordingEnabled(boolean recordingEnabled) {
        save(RECORDING_ENABLED, recordingEnabled);
    }
}
