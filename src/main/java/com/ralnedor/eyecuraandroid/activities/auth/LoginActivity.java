/*
 * Lets a user either sign in with email and password or begin registration, switching one layout
 * between a register view and a login view. Input is validated here and handed to the shared
 * AuthHelper singleton, which performs login and registration and reports back through the
 * AuthHelperInterface callbacks implemented below. Registration continues in RegisterNameActivity
 * and RegisterPasswordActivity, which each add to the helper. The last of these reopens this
 * screen with START_REGISTER, so register() runs here and registerSuccess chains straight into a
 * login. A successful login logs an analytics event and replaces this screen with
 * NavigateActivity.
 */
package com.ralnedor.eyecuraandroid.activities.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.BaseActivity;
import com.ralnedor.eyecuraandroid.activities.NavigateActivity;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelperInterface;
import com.ralnedor.eyecuraandroid.keyboardHelper.SoftKeyboard;
import com.ralnedor.qbcore.utils.KeyboardUtils;
import com.ralnedor.qbcore.utils.Toaster;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LoginActivity extends BaseActivity implements AuthHelperInterface {
    private String TAG = LoginActivity.class.getSimpleName();


    /**
     * Process-wide singleton shared with the register screens; the email, names and password they
     * collect accumulate in it until register() or loginCustomObject() is called.
     */
    private AuthHelper authHelper;

    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Button registerButton;
    private Button switchToRegisterButton;
    private Button switchToLoginButton;
    private Button forgotButton;

    /**
     * Set only when a login button press passes validation; loginSuccess reads loginEmail for
     * analytics.
     */
    private String loginEmail;
    private String loginPassword;
    /**
     * Either "register" or "login", written by showRegister and showLogin, and read by the
     * keyboard Done handlers to pick which button to press. initUI ends with showRegister, so this
     * is set before any editor action can fire.
     */
    private String screen;


    /**
     * Plain launch with no extras, so onCreate takes the non-register path and resets the helper.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns true only for SUCCESS. For the four listed recoverable results it shows the Play
     * services error dialog and returns false; any other result returns false with no dialog.
     */
    private boolean checkGooglePlayServices()
    {
        Log.d(TAG,"checking google if play services are available");
        final int googlePlayServicesCheck = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                // google play services is installed!
                return true;

            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                // Request code 0 is passed along, and onActivityResult only delegates to super, so
                // the outcome of the dialog's action is not handled here.
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesCheck, this, 0);
                // Cancelling the dialog closes the screen rather than leaving it usable without
                // Play services.
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                errorDialog.show();
                return false;
        }
        return false;
    }

    /**
     * Runs on every resume, so the dialog can reappear after the user comes back from updating or
     * enabling the services.
     */
    protected void onResume() {
        super.onResume();
        checkGooglePlayServices();
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        authHelper = AuthHelper.getInstance();
        // when coming back from the register flow the START_REGISTER extra will be true
        Boolean startRegister = getIntent().getBooleanExtra("START_REGISTER", false);
        // RegisterPasswordActivity sets START_REGISTER once the password is confirmed; this
        // instance then submits the registration and receives registerSuccess.
        if(startRegister){
            // A recreated screen (e.g. after rotation) has submitted it already.
            if(savedInstanceState == null) {
                // By now the helper holds the email from this screen and the names and password
                // from the two register screens.
                authHelper.register(this);
            }
        } else{
            // Any other entry resets the helper before a fresh login or registration starts.
            authHelper.resetHelper();
        }
        initUI();
        initKeyboardListener();








    }


    /**
     * Hides the illustration and the login option row while the soft keyboard is up, giving the
     * inputs room, and shows them again when it closes.
     */
    public void initKeyboardListener(){
        RelativeLayout mainLayout = findViewById(R.id.root_view_login_activity);
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        SoftKeyboard softKeyboard = new SoftKeyboard(mainLayout, im);

        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide()
            {
                // Posting through a main-looper Handler runs the view changes on the UI thread,
                // whichever thread delivers the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        onKeyboardHidden();
                    }
                });
            }

            @Override
            public void onSoftKeyboardShow()
            {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        onKeyboardShow();
                    }
                });
            }

        });
    }

    public void onKeyboardShow(){
        Log.d(TAG,"keyboard shown");
        LinearLayout loginOptions = findViewById(R.id.loginOptions);
        ImageView onBoardingImage = findViewById(R.id.onBoardingImage);
        onBoardingImage.setVisibility(View.GONE);
        loginOptions.setVisibility(View.GONE);

    }
    public void onKeyboardHidden(){
        Log.d(TAG,"keyboard shown");
        LinearLayout loginOptions = findViewById(R.id.loginOptions);
        ImageView onBoardingImage = findViewById(R.id.onBoardingImage);
        onBoardingImage.setVisibility(View.VISIBLE);
        loginOptions.setVisibility(View.VISIBLE);
    }





    /**
     * Hands BaseActivity the root layout as the snackbar anchor.
     */
    @Override
    protected View getSnackbarAnchorView() {
        return findViewById(R.id.root_view_login_activity);
    }


    /**
     * Enabled buttons are fully opaque; disabled ones are drawn at half alpha so they read as
     * inactive.
     */
    private void enableRegisterAndLogin(Boolean enabled){
        if(enabled){
            loginButton.setEnabled(true);
            loginButton.setAlpha(1);
            registerButton.setEnabled(true);
            registerButton.setAlpha(1);
        }
        else{
            loginButton.setEnabled(false);
            loginButton.setAlpha(0.5f);
            registerButton.setEnabled(false);
            registerButton.setAlpha(0.5f);
        }
    }

    /**
     * Binds the views and click handlers, then opens in the register view.
     */
    private void initUI() {
        emailEditText = findViewById(R.id.emailInput);
        passwordEditText = findViewById(R.id.password);
        forgotButton = findViewById(R.id.forgot_password);

        // Opens the password reset page in whatever app handles ACTION_VIEW for that address.
        forgotButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/forgot-password/"));
                startActivity(intent);
            }
        });

        registerButton = findViewById(R.id.register_button);
        // Registration starts from the email alone, because the password field is hidden in this
        // view. The email is validated before it is stored in the helper.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to register flow activity
                String email = String.valueOf(emailEditText.getText());

                if(isValidEmail(email)){
                    hideKeyboard();
                    authHelper.setEmail(email);
                    Intent intent = new Intent(getBaseContext(), RegisterNameActivity.class);
                    startActivity(intent);
                }
            }
        });

        loginButton = findViewById(R.id.login_button);
        // Both fields are checked with a short-circuit &&, so an invalid email shows only the
        // email toast. On success the helper logs in and answers through loginSuccess or
        // loginFailure.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // login
                loginEmail = String.valueOf(emailEditText.getText());
                loginPassword = String.valueOf(passwordEditText.getText());
                if(isValidEmail(loginEmail) && isValidPassword(loginPassword)){
                    hideKeyboard();
                    authHelper.setEmail(loginEmail);
                    authHelper.setPassword(loginPassword);
                    // Log the user in
                    authHelper.loginCustomObject(LoginActivity.this);
                }


            }
        });

        switchToRegisterButton = findViewById(R.id.switch_to_register_button);
        switchToRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegister();
            }
        });

        switchToLoginButton = findViewById(R.id.switch_to_login_button);
        switchToLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin();
            }
        });


        // Done on the password field submits only in the login view, and Done on the email field
        // only in the register view. Both handlers return true, so Done is consumed even when
        // nothing is submitted.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(screen.equals("login")) {
                        loginButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(screen.equals("register")) {
                        registerButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });



        showRegister();
    }

    /**
     * Register view shows the email field with the register button and a switch to login; the
     * email input takes the standalone input background.
     */
    private void showRegister(){
        registerButton.setVisibility(View.VISIBLE);
        passwordEditText.setVisibility(View.GONE);

        switchToLoginButton.setVisibility(View.VISIBLE);
        switchToRegisterButton.setVisibility(View.GONE);

        loginButton.setVisibility(View.GONE);
        forgotButton.setVisibility(View.GONE);

        screen = "register";
        emailEditText.setBackgroundResource(R.drawable.input);

        // Setting a background drawable can replace a view's padding, so the padding is set again
        // afterwards, 16dp on each side.
        int pixels = Math.round(convertDpToPixel(16f,this));
        emailEditText.setPadding(pixels,pixels,pixels,pixels);
        hideKeyboard();
    }

    /**
     * Scales by densityDpi/160, the baseline density. At 480 dpi the factor is 3, so 16dp becomes
     * 48 pixels; at 160 dpi it stays 16.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }



    /**
     * Login view adds the password field, the login and forgot buttons and a switch back to
     * register, and gives the email input the input_top background.
     */
    private void showLogin(){
        passwordEditText.setVisibility(View.VISIBLE);

        registerButton.setVisibility(View.GONE);
        switchToLoginButton.setVisibility(View.GONE);


        switchToRegisterButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        forgotButton.setVisibility(View.VISIBLE);

        screen = "login";
        emailEditText.setBackgroundResource(R.drawable.input_top);
        int pixels = Math.round(convertDpToPixel(16f,this));
        emailEditText.setPadding(pixels,pixels,pixels,pixels);
        hideKeyboard();
    }




    /**
     * The keyboard may belong to either input, so both are asked to hide it.
     */
    private void hideKeyboard(){
        KeyboardUtils.hideKeyboard(emailEditText);
        KeyboardUtils.hideKeyboard(passwordEditText);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns false and shows a toast for empty input or input that does not match Android's
     * EMAIL_ADDRESS pattern, so callers need no error message of their own.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target) || !Patterns.EMAIL_ADDRESS.matcher(target).matches()) {
            Toaster.shortToast(R.string.invalid_email);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts lengths 4 to 99. "abc" (3 characters) and any 100-character string are rejected with
     * a toast, while "abcd" passes.
     */
    public final static boolean isValidPassword(CharSequence target) {
        if (target.length() <= 3 || target.length() >= 100 ) {
            Toaster.shortToast(R.string.invalid_password);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Finishing removes the login screen, so pressing back from navigation does not return here.
     */
    private void startNavigateActivity() {
        NavigateActivity.start(this, false);
        finish();
    }

    /**
     * Reached after a login started either by the login button or by registerSuccess. It sets the
     * analytics user id to loginEmail before leaving.
     */
    @Override
    public void loginSuccess() {
        Log.d(TAG,"LOGIN SUCCESS");
        Bundle bundle = new Bundle();
        bundle.putString("email", loginEmail );
        FirebaseAnalytics.getInstance(this).setUserId(loginEmail);
        FirebaseAnalytics.getInstance(this).logEvent("login_user", bundle);
        startNavigateActivity();
    }

    @Override
    public void loginFailure() {

    }

    /**
     * Logs in right after registering, using the email and password the helper already holds.
     */
    @Override
    public void registerSuccess() {
        Log.d(TAG,"REGISTER SUCCESS");
        Log.d(TAG,"Attempting to login with the new user");
        authHelper.loginCustomObject(this);
    }
}
