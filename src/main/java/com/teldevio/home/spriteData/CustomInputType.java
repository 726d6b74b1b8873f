/*
 * Lists the kinds of input field used on the account forms and gives each one its UI details:
 * title, fixed prefix, icon, hint text and Android keyboard input type. Callers read the right
 * detail from a constant, and each getter falls back to an empty string or -1 for a constant it
 * has no case for.
 */
package com.teldevio.home.spriteData;

import android.content.Context;
import android.text.InputType;

import com.teldevio.home.R;

public enum CustomInputType {
    PHONE(0),
    EMAIL(1),
    USERNAME(2),
    PASSWORD(3),
    CONFIRMEMAIL(4),
    CONFIRMPASSWORD(5);

    /**
     * The index matches each constant's declared position, 0 to 5.
     */
    public int index;
    private CustomInputType(int index) {
        this.index = index;
    }

    public String getTitles(Context context) {
        // Only PHONE, EMAIL and USERNAME have titles; the password and confirm constants fall
        // through to an empty string.
        switch (this)
        {
            case PHONE:
            {
                return context.getResources().getString(R.string.segmentTypeOfPhone);
            }
            case EMAIL:
            {
                return context.getResources().getString(R.string.segmentTypeOfEmail);
            }
            case USERNAME:
            {
                return context.getResources().getString(R.string.segmentTypeOfUsername);
            }
        }
        return "";
    }

    public String getPreText() {
        switch (this)
        {
            case PHONE:
            {
                // PHONE is the only constant with a non-empty prefix, and this country code is
                // fixed rather than chosen by locale.
                return "+86";
            }
            case EMAIL:
            {
                return "";
            }
            case USERNAME:
            {
                return "";
            }
        }
        return "";
    }

    public int getImageResource() {
        // -1 means no icon, which applies to PHONE and both confirm constants, so callers must
        // check for -1 before using the value as a drawable id.
        switch (this)
        {
            case PHONE:
            {
                return -1;
            }
            case EMAIL:
            {
                return R.drawable.login_in_email;
            }
            case USERNAME:
            {
                return R.drawable.login_in_user;
            }
            case PASSWORD:
            {
                return R.drawable.login_in_password;
            }
            case CONFIRMEMAIL:
            {
                return -1;
            }
            case CONFIRMPASSWORD:
            {
                return -1;
            }
        }
        return -1;
    }

    public String getInputHint(Context context) {
        switch (this)
        {
            case PHONE:
            {
                return context.getResources().getString(R.string.userRegisterPhonePlaceholder);
            }
            case EMAIL:
            {
                return context.getResources().getString(R.string.userRegisterEmailPlaceholder);
            }
            case USERNAME:
            {
                return context.getResources().getString(R.string.userRegisterUserNamePlaceholder);
            }
            case PASSWORD:
            {
                return context.getResources().getString(R.string.userRegisterPasswordPlaceholder);
            }
            case CONFIRMEMAIL:
            {
                return context.getResources().getString(R.string.userRegisterComfirmEmailPlaceholder);
            }
            case CONFIRMPASSWORD:
            {
                return context.getResources().getString(R.string.userRegisterComfirmPasswordPlaceholder);
            }
        }
        return "";
    }

    public int getInputType() {
        // Each value combines an InputType class with a variation flag. Confirm fields use the
        // same types as the fields they repeat, and the final -1 is reached only if a constant has
        // no case here.
        switch (this)
        {
            case PHONE:
            {
                return InputType.TYPE_CLASS_PHONE;
            }
            case EMAIL:
            {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            }
            case USERNAME:
            {
                return InputType.TYPE_CLASS_TEXT;
            }
            case PASSWORD:
            case CONFIRMPASSWORD:
            {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            case CONFIRMEMAIL:
            {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            }
        }
        return -1;
    }

}
