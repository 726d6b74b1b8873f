/*
 * Lets the user change the account password, or request a password reset. onCreate binds three
 * password fields and puts a submit action in the top bar. On submit, onClick validates the input
 * and calls User.updatePassword, storing the new password locally on success. The forgot-password
 * row asks for confirmation, then calls User.resetPassword with the stored email behind a progress
 * dialog.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.ToastUtil;

public class ChangeActivity extends BaseActivity implements View.OnClickListener {

    EditText current_password, new_password, verify_password;
    RelativeLayout forgot_password_button;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change);
        context = this;
        initView();
        bindCancel();
        // The submit text is registered with this activity as its listener, so a tap arrives in
        // onClick under top_right_text.
        setRightText(getString(R.string.submit),this);
        setTitle(getString(R.string.accountSettingPasswordCell));
    }

    private void initView() {
        current_password = (EditText) findViewById(R.id.account_change_edit1);
        new_password = (EditText) findViewById(R.id.account_change_edit2);
        verify_password = (EditText) findViewById(R.id.account_change_edit3);
        forgot_password_button = findViewById(R.id.forgot_password_button);
        forgot_password_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back_text:
            case R.id.top_back:
                finish();
                break;
            case R.id.top_right_text: {
                // Inputs are trimmed, so a whitespace-only field counts as empty. Checks run in
                // order: old, new and confirmation fields non-empty, new equals confirmation, then
                // length. The first failure shows a toast and stops.
                final String oldPasswdStr = current_password.getText().toString().trim();
                if (oldPasswdStr.isEmpty()){
                    ToastUtil.Show(context, getString(R.string.toastUtilChangeOriginalPasswordNotEmpty));
                    return;
                }

                final String newPasswStr = new_password.getText().toString().trim();
                if (newPasswStr.isEmpty()){
                    ToastUtil.Show(context, getString(R.string.toastUtilChangeNewPasswordNotEmpty));
                    return;
                }
                final String vailPasswStr = verify_password.getText().toString().trim();
                if (vailPasswStr.isEmpty()){
                    ToastUtil.Show(context, getString(R.string.toastUtilChangeSecondPasswordNotEmpty));
                    return;
                }

                if (!newPasswStr.equals(vailPasswStr)){
                    ToastUtil.Show(context, getString(R.string.registerPasswordDiff));
                    return;
                }
                // Runs after the equality check, so the confirmation length is also the new
                // password's length. For example, "abc12" (5) is rejected and "abc123" (6) passes.
                if (vailPasswStr.length() < 6){
                    ToastUtil.Show(context, getString(R.string.toastUtilChangePasswordShort));
                    return;
                }

                User.updatePassword(oldPasswdStr, newPasswStr,
                        new Response.Listener<Void>() {
                            @Override public void onResponse(Void response) {
                                ToastUtil.Show(context, getString(R.string.commonSuccess));
                                // The locally stored password is replaced only after the server
                                // accepts the change, which keeps the saved credentials in step
                                // with the account.
                                ServerConnection.UserPF.savePassword(newPasswStr);
                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override public void onErrorResponse(VolleyError error) {
                                // On failure the error is shown as a toast and the screen stays
                                // open, so the user can retry.
                                ToastUtil.showException(context,error);
                            }
                        });
            } break;
            case R.id.forgot_password_button:
            {

                // The reset request is sent only from the positive button. Cancel just closes the
                // dialog.
                MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                        .content(R.string.accountSettingResetPasswordCell)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.okay)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Indeterminate progress that touching outside cannot dismiss.
                                // Both reset callbacks close it before showing their toast.
                                MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                                        .content(R.string.homeLoading)
                                        .progress(true, 0)
                                        .canceledOnTouchOutside(false)
                                        .show();
                                User.resetPassword(User.getEmail(), new Response.Listener<Void>() {
                                    @Override
                                    public void onResponse(Void response) {
                                        progressDialog.dismiss();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ToastUtil.Show(ChangeActivity.this,
                                                        getString(R.string.passwordChangeSuccess));
                                            }
                                        });
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse( final VolleyError error) {
                                        progressDialog.dismiss();
                                        runOnUiThread(new Runnable() {
                                            @Override public void run() {
                                                // A network time under 1 ms shows the error itself
                                                // through showException. Any longer time shows the
                                                // generic network error text.
                                                if (error.getNetworkTimeMs()<1) {
                                                    ToastUtil.showException(ChangeActivity.this, error);
                                                } else {
                                                    ToastUtil.Show(ChangeActivity.this, getString(R.string.commonNetworkError));
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                builder.show();
            }
            default:break;
        }
    }
}
