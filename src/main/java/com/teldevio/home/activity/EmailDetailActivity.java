/*
 * A single form screen: onCreate fills the current address and registers the activity itself as
 * the title bar's Submit handler, so onClick is the one entry point for the change. onClick checks
 * the input in a fixed order and stops at the first failure with a toast. It then shows a progress
 * dialog and hands the request to User.updateEmail. The success callback closes the dialog, stores
 * the address and finishes; the error callback closes the dialog and leaves the form filled for
 * another try.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

/**
 * Changes the account email. The server wants the password with the new address; on success the
 * cached user and the saved login email take the new one.
 */
public class EmailDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept so the Volley callbacks and toasts, which run inside anonymous classes, can reach the
     * activity as a Context.
     */
    private Context context;
    TextView email_detail_current;
    EditText email_detail_new, email_detail_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_detail);
        context = this;
        setTitle(getString(R.string.accountSettingChangeEmailNav));
        bindExit();
        setRightText(getString(R.string.submit), this);

        email_detail_current = (TextView) findViewById(R.id.email_detail_current);
        email_detail_new = (EditText) findViewById(R.id.email_detail_new);
        email_detail_password = (EditText) findViewById(R.id.email_detail_password);
        // The current address is filled in only when a user is cached; otherwise the label keeps
        // whatever the layout gave it.
        if (User.get() != null) {
            email_detail_current.setText(User.getEmail());
        }
    }

    @Override
    public void onClick(View v) {
        // setRightText registered this listener, and only the Submit text's id gets past this
        // check.
        if (v.getId() != R.id.top_right_text) return;
        // The new address is trimmed before it is checked and saved, while the password is sent
        // exactly as typed, spaces included.
        final String email = email_detail_new.getText().toString().trim();
        String password = email_detail_password.getText().toString();
        if (email.isEmpty()) {
            ToastUtil.Show(context, getString(R.string.ruleEmptyEmail));
            return;
        }
        // Uses Android's built-in address pattern, so for example "name@host" without a dotted
        // domain is refused.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtil.Show(context, getString(R.string.registerEmailInvalid));
            return;
        }
        if (password.isEmpty()) {
            ToastUtil.Show(context, getString(R.string.ruleEmptyPassword));
            return;
        }
        // Outside taps cannot dismiss the indicator while the request is running.
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogSaving)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        User.updateEmail(password, email, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                SpriteUtils.hideDialog(progress);
                // email is final so this callback can read it; only the saved login email is
                // written here.
                ServerConnection.UserPF.saveEmail(email);
                ToastUtil.Show(context, getString(R.string.commonSuccess));
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The typed values stay in place so the user can correct them and submit again.
                SpriteUtils.hideDialog(progress);
                ToastUtil.showException(context, error);
            }
        });
    }
}
