/*
 * Drives sign-in and sign-up against QuickBlox as chains of asynchronous requests, each step
 * started from the previous step's callback. Login finds an "accounts" custom object by lowercased
 * email and uppercase MD5 password hex, then signs in a QuickBlox user whose login is the device
 * id and whose password is a fixed literal, creating that user if sign-in fails. A successful
 * login starts CallService, writes the email and device name onto the user, saves the user and the
 * custom object id to shared preferences and subscribes to pushes. Registration signs in a fixed
 * admin user, rejects an email already present, creates the custom object and then the device
 * user. The setters must run before login or register, and the caller must be an Activity that
 * extends BaseActivity and implements AuthHelperInterface, since every chain reports back through
 * mutable fields the whole chain shares.
 */
package com.ralnedor.eyecuraandroid.authHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.BaseActivity;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.qbUtils.QBResRequestExecutor;
import com.ralnedor.eyecuraandroid.services.CallService;
import com.ralnedor.eyecuraandroid.utils.QBEntityCallbackImpl;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.ralnedor.qbcore.utils.Toaster;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quickblox.auth.session.QBSettings;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.SubscribePushStrategy;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.helper.Utils;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.customobjects.model.QBPermissions;
import com.quickblox.messages.services.QBPushManager;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Later callbacks in a chain read fields written by earlier steps, so starting a second flow on
 * the same instance before the first ends overwrites the first flow's email, password and caller.
 */
public class AuthHelper {

    private static String TAG = "AuthHelper";

    private QBResRequestExecutor requestExecutor;

    private String password;
    /**
     * Uppercase MD5 hex of password, computed in loginCustomObject and compared with the stored
     * "password" field of the returned object.
     */
    private String hashedPassword;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Id of the matched accounts object, carried from signInCreatedUser to saveUserData once the
     * user update has returned.
     */
    private String signInCustomObjId;

    private QBUser signInUser;
    /**
     * Kept so the 422 branch can sign in with the same login and password that the sign-up attempt
     * used.
     */
    private QBUser startSignUpUser;

    /**
     * Same object as contextInterface; both are set by setContext or loginQBUser and cleared by
     * resetHelper.
     */
    private Activity context;
    private AuthHelperInterface contextInterface;

    /**
     * Created on the first getInstance call; the public constructor can still make separate
     * instances that share nothing with it.
     */
    private static AuthHelper instance;
    private QBUser admin;
    /**
     * Form data built by register, held until the duplicate check finds no match and
     * pushCustomObject sends it.
     */
    private QBCustomObject checkEmailObject;
    private PendingIntent pendingIntent;
    /**
     * Non-null once a listener has been added to the push manager, which makes later subscribe
     * calls skip adding another.
     */
    private QBPushManager.QBSubscribeListener subscribeListener;

    public static AuthHelper getInstance() {
        if (instance == null) {
            instance = new AuthHelper();
        }
        return instance;
    }

    private SharedPrefsHelper sharedPrefsHelper;



    public AuthHelper() {
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        requestExecutor = new QBResRequestExecutor();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Lowercasing here makes both the login lookup and the duplicate check case-insensitive with
     * respect to what the user typed; a null argument throws NullPointerException.
     */
    public void setEmail(String email) {
        this.email = email.toLowerCase();
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Clears only the form fields and the caller; signInUser, startSignUpUser, admin,
     * signInCustomObjId and the push listener keep their values.
     */
    public void resetHelper(){
        email = null;
        password = null;
        hashedPassword = null;
        firstName = null;
        lastName = null;
        context = null;
        contextInterface = null;
    }

    private void onRegisterSuccess() {
        Log.d(TAG,"onRegisterSuccess");
        contextInterface.registerSuccess();
    }

    private void onLoginSuccess() {
        Log.d(TAG,"onLoginSuccess");
        contextInterface.loginSuccess();
    }

    private void onLoginFailure() {
        Log.d(TAG,"onLoginFailure");
        contextInterface.loginFailure();
    }

    /**
     * The cast throws ClassCastException if the Activity does not implement AuthHelperInterface; a
     * null Activity casts to null, and the checks below only log that case.
     */
    private void setContext(Activity context){
        this.context = context;
        this.contextInterface = (AuthHelperInterface) this.context;

        if(this.context == null){
            Log.d(TAG,"activity null");
        }
        if(this.contextInterface == null){
            Log.d(TAG,"interface null");
        }

    }

    /**
     * The caller must also be a BaseActivity, because the progress dialog is shown and hidden
     * through that cast on every branch.
     */
    public void loginCustomObject(AuthHelperInterface callerInterface) {
        Log.d(TAG, "loginCustomObject called by " + callerInterface.getClass().getSimpleName());
        setContext((Activity)callerInterface);

        ((BaseActivity) context).showProgressDialog(R.string.dlg_signing_in);

        // Stored hashes are uppercase hex, so the digest is uppercased to match; for the password
        // "abc" the query value is 900150983CD24FB0D6963F7D28E17F72.
        hashedPassword = md5(password).toUpperCase();
        QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
        customObjectRequestBuilder.eq("email", email);
        customObjectRequestBuilder.eq("password", hashedPassword);


        Log.d(TAG, "Looking for users with email " + email);
        QBCustomObjects.getObjects("accounts", customObjectRequestBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> result, Bundle params) {

                Log.d(TAG, "Successfully received custom objects");
                // An empty result means no account has this email and password pair, so the dialog
                // is hidden and login_fail is shown.
                if (!result.isEmpty()) {
                    String cObjEmail = result.get(0).get("email").toString();
                    String cObjPassword = result.get(0).get("password").toString();
                    String customObjectId = result.get(0).getCustomObjectId();
                    // Only the first returned object is used; this repeats on the returned values
                    // the email and password match that the query filter already applied.
                    if (cObjEmail.equals(email) && cObjPassword.equals(hashedPassword)) {

                        QBUser userToSignIn = new QBUser();
                        // The QuickBlox login is the device id and every device uses the same
                        // literal password, so the account identity comes from the custom object,
                        // with the email carried in the full name.
                        userToSignIn.setLogin(getCurrentDeviceId());
                        userToSignIn.setFullName(email);
                        userToSignIn.setPassword("YOUR_DEFAULT_USER_PASSWORD");

                        // The custom object is cached before the QuickBlox sign-in has finished.
                        sharedPrefsHelper.saveCustomObject(result.get(0));
                        signInCreatedUser(userToSignIn, customObjectId);
                    }
                } else {
                    ((BaseActivity) context).hideProgressDialog();
                    Toaster.longToast(R.string.login_fail);
                }

            }

            @Override
            public void onError(QBResponseException responseException) {
                Log.d(TAG, "Failed to fetch custom objects");
                ((BaseActivity) context).hideProgressDialog();
                Toaster.longToast(R.string.sign_in_error_with_error);

            }
        });

    }


    /**
     * If sign-in fails, it falls back to signing up a new user with the same device id, email and
     * literal password; that path ends in registerSuccess rather than loginSuccess.
     */
    private void signInCreatedUser(QBUser user, String customObjectId) {

        signInCustomObjId = customObjectId;
        signInUser = user;

        Log.d(TAG, "SIGNING IN WITH: " + signInUser.toString());

        requestExecutor.signInUser(signInUser, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                Log.d(TAG, "Successfully logged in");
                // CallService is started right after sign-in, before the profile update below has
                // returned.
                CallService.start(context, signInUser);
                syncUserEmailAndDeviceToCustomObject(signInUser);
            }

            @Override
            public void onError(QBResponseException responseException) {
                Log.d(TAG, "Could not log in, creating user in Users table");
                startSignUpNewUser(createQBUser(getCurrentDeviceId(), email, "YOUR_DEFAULT_USER_PASSWORD"));
            }
        });

    }


    /**
     * Writes the email into the full name and the device name into custom data, then clears the
     * password on the object that is sent to updateUser.
     */
    private void syncUserEmailAndDeviceToCustomObject(QBUser qbUser) {

        qbUser.setFullName(email);
        qbUser.setCustomData(getDeviceName());
        qbUser.setPassword(null);
        Log.d(TAG, "User: " + qbUser.toString());

        QBUsers.updateUser(qbUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                // Puts the form password, not the literal used for QuickBlox sign-in, onto the
                // returned user before it is saved with the custom object id.
                qbUser.setPassword(password);
                saveUserData(qbUser, signInCustomObjId);
                // Push subscription happens only after the profile update succeeds, and
                // loginSuccess is reported after the dialog is hidden.
                subscribeToQBNotifications();
                ((BaseActivity) context).hideProgressDialog();

                onLoginSuccess();
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, e.toString());
                Log.e(TAG, "Failed to sync user email to custom object");
                ((BaseActivity) context).hideProgressDialog();
                Toaster.longToast(R.string.sign_in_error_with_error);
            }
        });
    }



    private void saveUserData(QBUser qbUser, String customObjectId) {
        Log.d(TAG, "Saving User: " + qbUser.toString());
        Log.d(TAG, "Saving Cust id: " + customObjectId);
        sharedPrefsHelper.saveQbUser(qbUser, customObjectId);
        Log.d(TAG, "YOU SAVED THIS:" + sharedPrefsHelper.getQbUser().toString());
    }


    /**
     * The push strategy is set on every call; only the listener registration is skipped once one
     * exists.
     */
    private void subscribeToQBNotifications() {

        QBSettings.getInstance().setSubscribePushStrategy(SubscribePushStrategy.ALWAYS);

        if (subscribeListener != null) {
            return; // the push manager is process-wide: one listener is enough
        }
        QBPushManager.getInstance().addListener(subscribeListener = new QBPushManager.QBSubscribeListener() {
            @Override
            public void onSubscriptionCreated() {
                Log.d(TAG, "onSubscriptionCreated");
            }

            @Override
            public void onSubscriptionError(Exception e, int resultCode) {
                Log.d(TAG, "onSubscriptionError " + e);
                // A non-negative result code is logged as a Google Play services error; negative
                // codes get only the generic messages.
                if (resultCode >= 0) {
                    Log.d(TAG, "Google play service exception" + resultCode);
                }
                Log.d(TAG, "onSubscriptionError " + e.getMessage());
            }

            @Override
            public void onSubscriptionDeleted(boolean success) {
                Log.d(TAG, "onSubscriptionDeleted");
            }
        });
    }


    /**
     * All four form fields must be non-null; otherwise it only logs, with no dialog, toast or
     * callback to the caller.
     */
    public void register(AuthHelperInterface callerInterface) {

        setContext((Activity)callerInterface);

        Log.d(TAG, "register called by " + callerInterface.getClass().getSimpleName());
        if (password == null || firstName == null || lastName == null || email == null) {
            Log.e(TAG, "Null data submitted");
        } else {
            ((BaseActivity) context).showProgressDialog(R.string.dlg_creating_account);
            loginAsAdmin();
        }

    }

    /**
     * The accounts object is created while this admin session is active, so the admin account owns
     * it, which is what the owner-only delete permission in pushCustomObject refers to.
     */
    private void loginAsAdmin() {

        admin = createQBUser("sample_admin", "sample.admin@mail.example", "YOUR_ADMIN_PASSWORD");


        requestExecutor.signInUser(admin, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                Log.d(TAG, "ADMIN SUCCESS: " + admin.toString());

                // createCustomObject hashes the password the same way loginCustomObject does, so
                // the stored value can later match a login query.
                QBCustomObject customObjectToAdd = createCustomObject(email, firstName, lastName, password, "accounts");
                checkEmailDuplicate(customObjectToAdd);

            }

            @Override
            public void onError(QBResponseException responseException) {
                Log.d(TAG, "ADMIN: FAILURE " + admin.toString());
                Log.d(TAG, "CustomObject Owner SignIn Error: " + responseException.toString());

                ((BaseActivity) context).hideProgressDialog();
                Toaster.longToast(R.string.sign_up_error);
            }
        });
    }

    /**
     * Matches on email alone, so any existing object with that email, whatever its password,
     * rejects the registration with email_taken.
     */
    private void checkEmailDuplicate(QBCustomObject customObject){

        checkEmailObject = customObject;

        QBRequestGetBuilder customObjectRequestBuilder = new QBRequestGetBuilder();
        customObjectRequestBuilder.eq("email", email);

        Log.d(TAG, "Looking for users with email " + email);
        QBCustomObjects.getObjects("accounts", customObjectRequestBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> result, Bundle params) {

                Log.d(TAG, "Successfully received custom objects");
                if (result.isEmpty()) {
                    pushCustomObject(checkEmailObject);
                } else {
                    Log.d(TAG, result.toString());
                    ((BaseActivity) context).hideProgressDialog();
                    Toaster.longToast(R.string.email_taken);
                }

            }

            @Override
            public void onError(QBResponseException responseException) {
                Log.d(TAG, "Failed to fetch custom objects");
                ((BaseActivity) context).hideProgressDialog();
                Toaster.longToast(R.string.sign_in_error_with_error);

            }
        });


    }

    /**
     * Returns the same object it was given, right away, before the create request completes.
     */
    private QBCustomObject pushCustomObject(QBCustomObject customObject){

        //set permissions
        QBPermissions permissions = new QBPermissions();
        permissions.setReadPermission("open");
        permissions.setDeletePermission("owner"); // no device deletes an account; read and update stay open for them
        permissions.setUpdatePermission("open");
        customObject.setPermission(permissions);

        QBCustomObjects.createObject(customObject).performAsync(new QBEntityCallback<QBCustomObject>() {
            @Override
            public void onSuccess(QBCustomObject qbCustomObject, Bundle bundle) {
                Bundle eventParams = new Bundle();
                eventParams.putString("email", email);
                // The Analytics user id is set to the email before the registration event is
                // logged.
                FirebaseAnalytics.getInstance(context).setUserId(email);
                FirebaseAnalytics.getInstance(context).logEvent("register_user",eventParams);
                // The device user is signed up only after the accounts object exists.
                startSignUpNewUser(createQBUser(getCurrentDeviceId(), email, "YOUR_DEFAULT_USER_PASSWORD"));
            }

            @Override
            public void onError(QBResponseException e) {
                ((BaseActivity) context).hideProgressDialog();
                Toaster.longToast(R.string.sign_up_error);
                Log.d(TAG,"Custom object creation error.");
            }
        });
        return customObject;

    }


    /**
     * On success it hides the dialog and reports registerSuccess; it neither signs the user in nor
     * writes anything to shared preferences.
     */
    private void startSignUpNewUser(QBUser newUser) {

        startSignUpUser = newUser;
        requestExecutor.signUpNewUser(startSignUpUser, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                ((BaseActivity) context).hideProgressDialog();
                qbUser.setPassword(startSignUpUser.getPassword());
                onRegisterSuccess();
            }

            @Override
            public void onError(QBResponseException e) {

                // Any status other than 422 ends the flow with sign_up_error.
                if (e.getHttpStatusCode() == 422) { // sign in and change the user's email to the one submitted in the current signup
                    loginAndUpdateEmail();

                } else {
                    ((BaseActivity) context).hideProgressDialog();
                    Toaster.longToast(R.string.sign_up_error);
                }
            }
        });

    }

    /**
     * Signs in with the stored sign-up user, sets its full name to the current email, then reruns
     * loginCustomObject with the same form fields, so this registration path ends in loginSuccess
     * or loginFailure rather than registerSuccess.
     */
    private void loginAndUpdateEmail() {
        QBUsers.signIn(startSignUpUser).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                qbUser.setLogin(getCurrentDeviceId());
                qbUser.setFullName(email);
                QBUsers.updateUser(qbUser).performAsync(new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser qbUser, Bundle bundle) {
                        Log.d(TAG, qbUser.toString());
                        loginCustomObject(contextInterface); // try logging in with new user account info

                    }

                    @Override
                    public void onError(QBResponseException e) {
                        Log.e(TAG, "Failed to update email");
                        ((BaseActivity) context).hideProgressDialog();
                        Toaster.longToast(R.string.sign_up_error);
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "Login to replace email failed");
                Log.e(TAG, e.toString());
                ((BaseActivity) context).hideProgressDialog();
                Toaster.longToast(R.string.sign_up_error);
            }
        });
    }

    /**
     * Signs in a previously saved user directly, without the custom object lookup; the caller
     * Activity and the interface are passed separately here instead of being cast from one object.
     */
    public void loginQBUser(QBUser qbUser, Activity callerActivity, AuthHelperInterface callerInterface){
        context = callerActivity;
        contextInterface = callerInterface;
        Log.d(TAG, "loginQBUser called by "+callerActivity.getClass().getSimpleName());

        // loginToChat reuses this object, so the literal password set here is also the one the
        // chat login sends.
        qbUser.setPassword("YOUR_DEFAULT_USER_PASSWORD");
        Log.d(TAG,"logging in with: "+qbUser.toString());

        requestExecutor.signInUser(qbUser, new QBEntityCallbackImpl<QBUser>() {
            @Override
            public void onSuccess(QBUser user, Bundle bundle) {
                Log.d(TAG, "Successfully logged in");
                loginToChat(qbUser);
            }

            @Override
            public void onError(QBResponseException responseException) {
                Log.d(TAG, "Could not log in");
                onLoginFailure();
            }
        });
    }


    /**
     * CallService starts only after the chat login succeeds, and failures in either sign-in report
     * loginFailure without a toast.
     */
    private void loginToChat(QBUser signedInUser){
        QBChatService.getInstance().login(signedInUser, new QBEntityCallback<Void>() {
            @Override
            public void onSuccess(Void result, Bundle bundle) {
                CallService.start(context, signedInUser);
                onLoginSuccess();
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG, "Could not log in to chat: " + e.toString());
                onLoginFailure();
            }
        });

    }

    private void resetTag(QBUser user){
        StringifyArrayList<String> tags = new StringifyArrayList<String>();
        tags.add("");
        user.setTags(tags);
        user.setPassword(null);
        QBUsers.updateUser(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                Log.d(TAG, "reset user tag");
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e(TAG,"user tag could not be reset: "+e.toString());
            }
        });
    }



    private void getCustomObjectData() {
        final SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();

        final QBUser currentUser = sharedPrefsHelper.getQbUser();

        if (sharedPrefsHelper.getCustomObjectId() == null) {
            Toaster.shortToast(R.string.account_load_fail);
            return;
        }

        QBRequestGetBuilder getBuilder = new QBRequestGetBuilder();
        getBuilder.eq("_id", sharedPrefsHelper.getCustomObjectId());

        Log.d(TAG, currentUser.getFullName() + " is tied to custom object id: " + sharedPrefsHelper.getCustomObjectId());
        QBCustomObjects.getObjects("accounts", getBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> result, Bundle params) {
                Log.d(TAG, "Successfully fetched custom object data");

                if (result.size() == 0) return;

                QBCustomObject customObject = result.get(0);
                sharedPrefsHelper.saveCustomObject(customObject);
                onLoginSuccess();

            }

            @Override
            public void onError(QBResponseException errors) {
                Log.d(TAG, "Could not fetch custom object data");
                Toaster.shortToast(R.string.account_not_found);
                onLoginFailure();
            }
        });

    }

    /**
     * Only delegates to CallService.logout; it does not clear this helper's fields or shared
     * preferences.
     */
    public static void logout(Context callerActivity) {
        Log.d(TAG, "logout called by " + callerActivity.getClass().getSimpleName());
        CallService.logout(callerActivity);
    }

    /**
     * Tags start empty, and the full name holds the email, which is how the QuickBlox user is tied
     * to an account.
     */
    private QBUser createQBUser(String login, String email, String password) {

        //User Tags
        StringifyArrayList<String> tags = new StringifyArrayList<String>();


        QBUser qBUser = new QBUser();
        qBUser.setLogin(login);
        qBUser.setPassword(password);
        qBUser.setTags(tags);
        qBUser.setFullName(email);

        Log.d(TAG,qBUser.toString());
        return qBUser;
    }

    private QBCustomObject createCustomObject(String email, String firstName, String lastName, String password, String className) {

        QBCustomObject customObject = new QBCustomObject();

        // Add field of String type
        customObject.putString("email", email);

        customObject.putString("firstName", firstName);

        customObject.putString("lastName", lastName);

        // Stored as uppercase MD5 hex, the same form loginCustomObject sends in its query.
        customObject.putString("password", md5(password).toUpperCase());

        customObject.putString("platform", "and");

        customObject.putInteger("accountType", 0);


        customObject.setClassName(className);

        return customObject;
    }

    /**
     * Hashes the string's bytes in the platform default charset; if MD5 is unavailable it returns
     * null.
     */
    private String md5(String st) {
        MessageDigest messageDigest = null;
        byte[] digest = new byte[0];

        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(st.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        StringBuffer md5Hex = new StringBuffer();

        for (int i = 0; i < digest.length; i++) {
            // The mask turns the signed byte into 0–255, and OR-ing in 0x100 forces three hex
            // digits, so substring(1, 3) keeps two with any leading zero: byte 0x0A gives 0x10A,
            // "10a", then "0a".
            md5Hex.append(Integer.toHexString(0xFF & digest[i] | 0x100).substring(1, 3));
        }

        return md5Hex.toString();

    }

    /**
     * Needs context to be set first; every step that builds a user from the device id depends on
     * this.
     */
    private String getCurrentDeviceId() {
        return Utils.generateDeviceId(context);
    }

    /**
     * Refreshes the cached accounts object using the id stored in shared preferences; an empty
     * result leaves the cache unchanged, and no result is reported back to the caller.
     */
    public static void updateCustomObject() {
        final SharedPrefsHelper sharedPrefsHelper = SharedPrefsHelper.getInstance();


        final QBUser currentUser = sharedPrefsHelper.getQbUser();

        if (sharedPrefsHelper.getCustomObjectId() == null) {
            Toaster.shortToast(R.string.account_load_fail);
            return;
        }

        QBRequestGetBuilder getBuilder = new QBRequestGetBuilder();
        getBuilder.eq("_id", sharedPrefsHelper.getCustomObjectId());


        QBCustomObjects.getObjects("accounts", getBuilder).performAsync(new QBEntityCallback<ArrayList<QBCustomObject>>() {
            @Override
            public void onSuccess(ArrayList<QBCustomObject> result, Bundle params) {
                Log.d(TAG, "Successfully fetched custom object data");

                if (result.size() == 0) return;

                QBCustomObject customObject = result.get(0);
                sharedPrefsHelper.saveCustomObject(customObject);


            }

            @Override
            public void onError(QBResponseException errors) {
                Log.d(TAG, "Could not fetch custom object data");
                Toaster.shortToast(R.string.account_not_found);
            }
        });
    }

    /**
     * Avoids repeating the maker: manufacturer "maker" with model "maker X1" gives "Maker X1",
     * while model "X1" gives "Maker X1". The prefix check is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Null or empty input gives an empty string; only the first character changes, so "maker"
     * becomes "Maker".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

}
