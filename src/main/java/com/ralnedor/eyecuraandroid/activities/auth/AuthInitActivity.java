package com.ralnedor.eyecuraandroid.activities.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelperInterface;
import com.ralnedor.qbcore.utils.SharedPrefsHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * This is the class that is called the Auth initialising phase of our ralnedor app
 *
 * This class handles the redirection to either the nav activity or the login activity
 * depending on whether credentials are found in storage and their validity
 *
 *
 */
public class AuthInitActivity extends Activity implements AuthHelperInterface {
    private static final String TAG = AuthInitActivity.class.getSimpleName();

    private SharedPrefsHelper sharedPrefsHelper;
    /**
     * Holds this activity, and is cast to AuthHelperInterface so loginQBUser reports back through
     * loginSuccess or loginFailure below.
     */
    private Activity context = this;

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        sharedPrefsHelper = SharedPrefsHelper.getInstance();

        // If there is a user stored then authenticate their credentials
        if(sharedPrefsHelper.hasQbUser()) {
            // The result arrives asynchronously in loginSuccess or loginFailure, and both of them
            // finish this activity.
            AuthHelper.getInstance().loginQBUser(sharedPrefsHelper.getQbUser(), context, (AuthHelperInterface) context);
        }
        else{
            // If no user redirect to the login activity
            Log.d(TAG,"NO USER IN STORAGE");
            // finish() keeps this routing screen out of the back stack.
            LoginActivity.start(context);
            finish();
        }


    }

    @Override
    public void loginSuccess() {
        Log.d(TAG,"LOGIN SUCCESS");

        // Log the login to Firebase Analytics
        Bundle bundle = new Bundle();
        // The stored user's full name is used both as the analytics user id and as the "email"
        // event parameter.
        bundle.putString("email", sharedPrefsHelper.getQbUser().getFullName() );
        FirebaseAnalytics.getInstance(this).setUserId(sharedPrefsHelper.getQbUser().getFullName());
        FirebaseAnalytics.getInstance(this).logEvent("login_user", bundle);

        NavigateActivity.start(context, false);
        finish();
    }

    @Override
    public void loginFailure() {
        LoginActivity.start(context);
        finish();
    }

    @Override
    public void registerSuccess() {

    }

    public static void start(Context context, boolean isRunForCall) {
        Intent intent = new Intent(context, AuthInitActivity.class);
        // NEW_TASK allows starting from a non-activity context. REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("isRunForCall", isRunForCall);
        context.startActivity(intent);
    }
}
