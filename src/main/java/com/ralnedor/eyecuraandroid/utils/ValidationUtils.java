/*
 * Checks text typed into an EditText, trimmed, against a pattern; on a mismatch it sets a
 * localized error on the field and returns false, else true. The name rule is built from a maximum
 * length and a space flag; the e-mail rule uses Android's address pattern.
 */
package com.ralnedor.eyecuraandroid.utils;

import android.content.Context;
import android.util.Patterns;
import android.widget.EditText;

import com.ralnedor.eyecuraandroid.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidationUtils {

    private static boolean isEnteredTextValid(Context context, EditText et, int resFieldName, int maxCharactersLengthAllowed,
            boolean spaceIsAllowed) {
        Pattern pattern;
        if (spaceIsAllowed) {
            // A letter first, then 2 to max-1 more characters, so 3 to max characters in all; with
            // max 20 the quantifier is {2,19}.
            pattern = Pattern.compile("^[a-zA-Z][a-zA-Z 0-9]{2," + (maxCharactersLengthAllowed - 1) + "}+$");
        } else {
            pattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9]{2," + (maxCharactersLengthAllowed - 1) + "}+$");
        }

        Matcher matcher = pattern.matcher(et.getText().toString().trim());
        if (!matcher.matches()) {
            // The message template gets the field's display name and the maximum length.
            String error =
                    String.format(context.getString(R.string.error_name_must_not_contain_special_characters_from_app),
                            context.getString(resFieldName),
                            maxCharactersLengthAllowed);
            et.setError(error);
            return false;
        } else {
            return true;
        }
    }

    public static boolean isEmailValid(Context context, EditText et) {
        // The e-mail rule of the login screen: Android's e-mail address pattern on the trimmed text.
        if (!Patterns.EMAIL_ADDRESS.matcher(et.getText().toString().trim()).matches()) {
            et.setError(context.getString(R.string.invalid_email));
            return false;
        }
        return true;
    }
}
