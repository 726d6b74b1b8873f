/*
 * Collects sign-up details, checks them on the device and submits them with User.signup. ui wires
 * the form: input types, the styled submit button, and a consent line whose two linked titles open
 * web pages built from SpriteConfig.domain. A tap on the submit button runs onClick, which stops
 * at the first failed check with a toast. When every check passes it shows a progress dialog that
 * both response callbacks dismiss. A successful sign-up stores the credentials in
 * ServerConnection.UserPF and opens WelcomeActivity.
 */
package com.teldevio.home.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.AlwaysOnActivity;
import com.teldevio.home.customView.CustomButton;
import com.teldevio.home.customView.CustomInputView;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity itself is the submit button's listener; onClick ignores views with any other id.
 */
public class CreateAccountActivity extends AlwaysOnActivity implements View.OnClickListener{
    CustomInputView signup_username;
    CustomInputView signup_phone;
    CustomInputView signup_email;
    CustomInputView signup_confirm_email;
    CustomInputView signup_password;
    CustomInputView signup_confirm_password;
    CustomButton signup_button;
    TextView introduce;
    CheckBox agree_checkbox;

    ProgressDialog pro;
    /**
     * Set when the instance is constructed, so it always refers to this activity; used for toasts,
     * colors and the progress dialog.
     */
    Context context = this;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_create_account;
    }

    @Override
    protected void initViewsAndEvents() {

    }

    @Override
    protected void ui() {
        ((ImageButton)findViewById(R.id.top_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fitBothBars();


        signup_username = findViewById(R.id.signup_username);
        signup_username.setInputType(InputType.TYPE_CLASS_TEXT);

        signup_phone = findViewById(R.id.signup_phone);
        signup_phone.setInputType(InputType.TYPE_CLASS_PHONE);

        signup_email = findViewById(R.id.signup_email);
        signup_email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        signup_confirm_email = findViewById(R.id.signup_confirm_email);
        signup_confirm_email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        signup_password = findViewById(R.id.signup_password);
        signup_confirm_password = findViewById(R.id.signup_confirm_password);
        signup_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        signup_confirm_password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        signup_button = findViewById(R.id.signup_button);
        signup_button.setCustomButtonStyle(ContextCompat.getColor(context, R.color.colorPrimary), Color.TRANSPARENT, 0,
            6, ContextCompat.getColor(context, R.color.default_white));

        signup_button.setOnClickListener(this);

        introduce = findViewById(R.id.introduce);
        agree_checkbox = findViewById(R.id.agree_checkbox);
        // Builds the consent sentence: plain text, then two clickable bracketed titles joined by a
        // connector character.
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append("我已同意并阅读");
        SpannableString ss1 = new SpannableString("《隐私政策》");
        ClickableSpan span1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The resource is a format string whose placeholder is filled with
                // SpriteConfig.domain, so the page host follows the configured domain.
                Uri uri =  Uri.parse(String.format(getString(R.string.create_account_url_privacy_policy), SpriteConfig.domain));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                widget.getContext().startActivity(intent);
            }
            // Blue, non-underlined link style; super runs first so the other paint defaults stay
            // in place.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };
        // The span ends at 6, the full length of the bracketed title, so the brackets are
        // clickable too. Editing the title means changing this bound, and a bound past the text
        // length throws.
        ss1.setSpan(span1, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.append(ss1);
        spannable.append("与");
        SpannableString ss2 = new SpannableString("《服务条款》");
        ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Uri uri =  Uri.parse(String.format(getString(R.string.create_account_url_service), SpriteConfig.domain));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                widget.getContext().startActivity(intent);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
            }
        };
        ss2.setSpan(span2, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.append(ss2);

        introduce.setText(spannable);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans, and
        // the links would do nothing.
        introduce.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public boolean isEmail(String strEmail) {
        String strPattern = "^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }

    /**
     * Requires a leading +, a first digit of 1 to 9 followed by up to three digits, an optional
     * single space, then 4 to 14 digits. For example, +86 13800000000 matches, while 13800000000
     * fails for lack of the +.
     */
    public boolean isPhone(String string) {
        String strPattern = "^\\+[1-9]\\d{0,3}[ ]?\\d{4,14}$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(string);
        return m.matches();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.signup_button){

            // Checks run in a fixed order: consent, username, phone, email, confirmation email,
            // password, confirmation password. Each failure shows one toast and returns, so the
            // user sees only the first problem.
            if (!agree_checkbox.isChecked()) {
                ToastUtil.Show(context, getString(R.string.toastAgreePrivacyPolicyAndTermsOfService));
                return;
            }

            String username = signup_username.getText();
            // An empty name gets its own message before the length rule; names of 1 to 3
            // characters get the length warning.
            if (username.isEmpty()) {
                ToastUtil.Show(context, getString(R.string.toastUtilCreateAccountUserNameUnableEmpty));
                return;
            }
            if (username.length() < 4) {
                ToastUtil.Show(context, getString(R.string.toastUtilCreateAccountUserNameLengthWarning));
                return;
            }

            String userPhone = signup_phone.getText();
            if (userPhone.isEmpty()) {
                ToastUtil.Show(context, getString(R.string.toastUtilLoginPhoneUnableEmpty));
                return;
            }
            // The pattern is applied to the whole text from getText, so that text must contain the
            // leading + the pattern requires.
            if(!isPhone(userPhone)){
                ToastUtil.Show(context, getString(R.string.registerPhoneInvalid));
                return;
            }

            // The phone is stored and sent in two parts: the field's left text and its typed
            // input.
            String phoneCode = signup_phone.getLeftText();
            String phone = signup_phone.getInputText();


            String email = signup_email.getText();
            if (email.isEmpty()) {
                ToastUtil.Show(context, getString(R.string.ruleEmptyEmail));
                return;
            }
            if(!isEmail(email)){
                ToastUtil.Show(context, getString(R.string.registerEmailInvalid));
                return;
            }
            if(!email.equals(signup_confirm_email.getText())){
                ToastUtil.Show(context, getString(R.string.registerEmailDiff));
                return;
            }

            String password = signup_password.getText();
            if (password.isEmpty()) {
                ToastUtil.Show(context, getString(R.string.toastUtilCreateAccountPasswordUnableEmpty));
                return;
            }
            // Length counts UTF-16 chars, so 5 fails and 6 passes.
            if (password.length() < 6) {
                ToastUtil.Show(context, getString(R.string.toastUtilCreateAccountPassWordLengthWarning));
                return;
            }
            if(!password.equals(signup_confirm_password.getText())){
                ToastUtil.Show(context, getString(R.string.registerPasswordDiff));
                return;
            }

            // ProgressDialog.show with these arguments makes a non-cancelable dialog. It covers
            // the form until one of the listeners dismisses it, which prevents a second submit.
            pro = ProgressDialog.show(context,"",getString(R.string.progressDialogConnecting));

            // The anonymous listeners read username, phoneCode, phone, email and password, so
            // these locals must stay effectively final.
            User.signup(username, password, email, phone, phoneCode, new Response.Listener<User>() {
                @Override
                public void onResponse(User user) {
                    pro.dismiss();
                    ToastUtil.Show(context, getString(R.string.commonSuccess));

                    // Saves the login marker "0" and the entered details into UserPF, from which
                    // other screens read them.
                    ServerConnection.UserPF.saveLogin("0");
                    ServerConnection.UserPF.saveName(username);
                    ServerConnection.UserPF.savePhoneCode(phoneCode);
                    ServerConnection.UserPF.savePhone(phone);
                    ServerConnection.UserPF.saveEmail(email);
                    ServerConnection.UserPF.savePassword(password);

                    Intent mainIntent = new Intent(CreateAccountActivity.this, WelcomeActivity.class);
                    // CLEAR_TOP closes the activities above WelcomeActivity, this one included,
                    // when WelcomeActivity is already in the task.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pro.dismiss();
                    // The form keeps its contents, so the user can correct them and submit again.
                    ToastUtil.showDialogException(context, error);
                }
            });
        }
    }
}
