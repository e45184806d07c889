/*
 * Validates user-entered text and returns an error message that names the field, or null when the
 * value passes. The combined validators run the emptiness check first and run the pattern check
 * only when that returned null, so a caller gets at most one message. Patterns and message
 * templates come from the given Context, so each call needs a Context and a non-null name.
 */
package com.meltador.rateyourdate.Util;

import android.content.Context;

import com.meltador.rateyourdate.R;

public class Utils {
    public static String validateLettersOnlyAndEmpty(Context context,String name, String title) {
        String message = isFieldEmpty(context,name, title);

        // Null means valid, so an empty name reports the required-field error rather than the
        // letters-only one.
        if (message == null) {
            message = validateLettersOnly(context,name, title);
        }
        return message;
    }

    public static String validateLettersAndDigitsOnlyAndEmpty(Context context,String name, String title) {
        String message = isFieldEmpty(context,name, title);

        if (message == null) {
            message = validateLettersAndDigitsOnly(context,name, title);
        }
        return message;
    }

    public static String isFieldEmpty(Context context,String name, String title) {
        return isFieldEmptyCommon(context,name, title, R.string.error_single_required);
    }

    private static String isFieldEmptyCommon(Context context,String name, String title, int p_iResourceId) {
        String message = null;
        // Both tests hold only for a zero-length string, so whitespace-only text passes here and
        // is caught by the trim checks in the pattern validators.
        if (name.equalsIgnoreCase("") || name.length() == 0) {
            message = String.format(context.getString(p_iResourceId),
                    title);
        }
        return message;
    }

    public static String validateLettersOnly(Context context,String name, String title) {
        String message = null;
        String p_sRegx = context.getString(R.string.general_validate_letters_only);

        // matches requires the whole name to fit the resource pattern, and the trim test rejects
        // whitespace-only input even if the pattern accepts it.
        if (!name.matches(p_sRegx) || name.trim().equals("")) {
            message = String.format(context.getString(R.string.error_letters_only),
                    title);
        }
        return message;
    }

    public static String validateLettersAndDigitsOnly(Context context,String name, String title) {
        String message = null;
        String p_sRegx = context.getString(R.string.general_validate_letters_and_digits_only);

        if (!name.matches(p_sRegx) || name.trim().equals("")) {
            message = String.format(context.getString(R.string.error_letters_and_digits_only),
                    title);
        }
        return message;
    }

    public static String validateTextLength(Context context,String name, String title){
        String message = null;
        int maxLength=10;

        // A name longer than 10 characters, such as 11, gets the letters-and-digits message
        // formatted with the title.
        if (name.length()>maxLength){
            message = String.format(context.getString(R.string.error_letters_and_digits_only),
                    title);
        }
        return message;
    }

}
