/*
 * Collects the first and last name as the second registration step, after LoginActivity has stored
 * the email in the shared AuthHelper. Both names must pass isNameValid before they are written
 * into the helper and RegisterPasswordActivity is started, which reads the first name back for its
 * greeting.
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

public class RegisterNameActivity extends BaseActivity {



    private EditText firstNameEditText;
    private EditText lastNameEditText;


    private Button nextButton;
    /**
     * Hold the last submitted values, but the later screens read the names from the helper, not
     * from these fields.
     */
    private String firstName;
    private String lastName;
    private String email;


    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterNameActivity.class);
        context.startActivity(intent);
    }


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get the helper
        AuthHelper authHelper = AuthHelper.getInstance();

        setContentView(R.layout.register_name);

        setActionBarTitle("Register");


        // Get EditTexts
        firstNameEditText = findViewById(R.id.firstName);
        lastNameEditText = findViewById(R.id.lastName);

        // Buttons
        nextButton = findViewById(R.id.register_button);

        // Listeners

        lastNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Done on the last-name field acts like pressing Next.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    nextButton.performClick();
                    return true;
                }
                return false;
            }
        });


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent is built before validation but only started when both names pass.
                Intent intent = new Intent(getBaseContext(), RegisterPasswordActivity.class);
                firstName = String.valueOf(firstNameEditText.getText());
                lastName = String.valueOf(lastNameEditText.getText());

                // Validate the first name and last name

                if(isNameValid(firstName) && isNameValid(lastName)){
                    // The names are valid

                    // Set the names in the auth helper and move to the password page
                    authHelper.setFirstName(firstName);
                    authHelper.setLastName(lastName);
                    startActivity(intent);
                }
                else{
                    // There was a problem, show a toast
                    Toaster.shortToast(R.string.invalid_name);
                }

            }
        });
    }

    /**
     * Accepts lengths 1 to 99, so an empty field or 100 characters fails. Whitespace counts toward
     * the length, so a single space passes.
     */
    public Boolean isNameValid(String name){
        if(name.length() > 0 && name.length() < 100){
            return true;
        }
        return false;
    }


    @Override
    protected View getSnackbarAnchorView() {
        // This screen supplies no snackbar anchor view.
        return null;
    }
}
