/*
 * Final registration step: takes a password twice, checks it, stores it in AuthHelper and reopens
 * LoginActivity with START_REGISTER set. That new login screen then submits the registration. The
 * helper must already hold the names from the previous screen, since the greeting here reads the
 * first name back from it.
 */
package com.ralnedor.eyecuraandroid.activities.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnedor.eyecuraandroid.R;
import com.ralnedor.eyecuraandroid.activities.BaseActivity;
import com.ralnedor.eyecuraandroid.authHelper.AuthHelper;
import com.ralnedor.qbcore.utils.Toaster;

public class RegisterPasswordActivity extends BaseActivity {

    // Variables for our page
    private EditText passwordEditText;
    private EditText passwordConfirmEditText;
    private Button finishButton;
    private TextView infoText;


    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterPasswordActivity.class);
        context.startActivity(intent);
    }


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the helper
        AuthHelper authHelper = AuthHelper.getInstance();

        setContentView(R.layout.register_password);
        setActionBarTitle("Register");

        // Get Fields
        passwordEditText = findViewById(R.id.password);
        passwordConfirmEditText = findViewById(R.id.passwordConfirm);
        finishButton = findViewById(R.id.register_button);
        infoText = findViewById(R.id.informationText);


        // Listeners
        passwordConfirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Done on the confirm field acts like pressing Finish.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    finishButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // Nothing is stored unless both checks pass; isPasswordValid shows its own toast on
        // failure.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = String.valueOf(passwordEditText.getText());
                String secondPassword = String.valueOf(passwordConfirmEditText.getText());
                // Validate password fields
                if(isPasswordValid(password, secondPassword)){
                    // Everything all good

                     Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                     // The password must be in the helper before the login screen starts, because
                     // that screen's onCreate calls register right away.
                     authHelper.setPassword(password);
                     intent.putExtra("START_REGISTER", true);
                     startActivity(intent);
                }
            }
        });
        // Read from the helper at creation, so it shows the first name saved on the previous
        // screen.
        infoText.setText("Hey, " + AuthHelper.getInstance().getFirstName() + "! Now let's just choose a password");

    }

    /**
     * Checks the length (1 to 99) first, then equality. "" fails with the invalid-password toast,
     * "abc" against "abd" fails with the confirm-mismatch toast, and "abc" entered twice passes.
     */
    public Boolean isPasswordValid(String password, String secondPassword){
        // Check the bounds of the password
        if(password.length() > 0 && password.length() < 100){
            if(password.equals(secondPassword)){
                return true;
            }
            else{
                Toaster.shortToast(R.string.invalid_password_confirm);
            }
        }
        else{
            Toaster.shortToast(R.string.invalid_password);
        }
        return false;
    }


    /**
     * This screen supplies no snackbar anchor view.
     */
    @Override
    protected View getSnackbarAnchorView() {
        return null;
    }
}
