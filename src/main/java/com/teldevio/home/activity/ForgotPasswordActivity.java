/*
 * Collects a phone number, email or username from a three-tab segment control and asks the server
 * to reset that account's password. initViewsAndEvents() uses send_button and
 * segment_control_view, which ui() assigns, so ui() must run first. On success a dialog clears the
 * stored password and opens the login screen. On failure a toast shows either the exception or a
 * generic network message. The progress dialog is kept in a field so that both callbacks and
 * onPause can hide it.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.AlwaysOnActivity;
import com.teldevio.home.customView.CustomButton;
import com.teldevio.home.customView.LoginSegmentControlView;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.CustomInputType;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class ForgotPasswordActivity extends AlwaysOnActivity {

    /**
     * Supplies both the typed text and the currently selected input type that the send handler
     * reads.
     */
    LoginSegmentControlView segment_control_view;
    CustomButton send_button;
    /**
     * Progress dialog for the reset request; it stays null until the first send, and onPause
     * passes it to hideDialog either way.
     */
    ProgressDialog pro;

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_forgot_password;
    }

    @Override
    protected void ui() {
        fitBothBars();
        ImageButton top_back = (ImageButton) findViewById(R.id.top_back);
        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        segment_control_view = (LoginSegmentControlView) findViewById(R.id.forget_password_segment_control);
        // This list order sets the tab order: phone, email, then username.
        ArrayList<CustomInputType> customInputTypes = new ArrayList<>(Arrays.asList(CustomInputType.PHONE, CustomInputType.EMAIL, CustomInputType.USERNAME));
        segment_control_view.setTabs(customInputTypes);
        send_button = (CustomButton) findViewById(R.id.send_button);
        send_button.setCustomButtonStyle(ContextCompat.getColor(this, R.color.colorPrimary), 0, 0, 6, ContextCompat.getColor(this, R.color.default_white));
    }

    @Override
    protected void initViewsAndEvents() {
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever is typed in the active tab is sent as the username, whichever type is
                // selected.
                String username = segment_control_view.getText();
                // The empty-input message depends on the tab: PHONE gets the phone message, while
                // EMAIL and USERNAME both get the name message.
                if (TextUtils.isEmpty(username)) {
                    if (segment_control_view.getType() == CustomInputType.PHONE) {
                        ToastUtil.Show(ForgotPasswordActivity.this, getString(R.string.toastUtilLoginPhoneUnableEmpty));
                    } else {
                        ToastUtil.Show(ForgotPasswordActivity.this, getString(R.string.toastUtilLoginNameUnableEmpty));
                    }
                    return;
                }

                // Shown before the request starts; each callback hides it before it shows its own
                // feedback.
                pro = ProgressDialog.show(ForgotPasswordActivity.this, "", getString(R.string.progressDialogSending));
                User.resetPassword(
                        username,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                SpriteUtils.hideDialog(pro);
                                // runOnUiThread runs the block at once when already on the UI
                                // thread and otherwise posts it, so the dialog is always built on
                                // the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder dialog = new AlertDialog.Builder(ForgotPasswordActivity.this);
                                        dialog.setMessage(getString(R.string.resetPasswordSuccess));
                                        dialog.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The stored password is overwritten before login,
                                                // so the credential being reset is not reused there.
                                                ServerConnection.UserPF.savePassword("");
                                                Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                                                // This activity is not finished, so it stays on the
                                                // back stack under the login screen.
                                                startActivity(intent);
                                            }
                                        }).show();
                                    }
                                });
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                                SpriteUtils.hideDialog(pro);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A network time below 1 ms, such as 0, sends the error to
                                        // showException. Any measured time, for example 250 ms,
                                        // shows the generic network-error string instead.
                                        if (error.getNetworkTimeMs() < 1) {
                                            ToastUtil.showException(ForgotPasswordActivity.this, error);
                                        } else {
                                            ToastUtil.Show(ForgotPasswordActivity.this, getString(R.string.commonNetworkError));
                                        }
                                    }
                                });
                            }
                        }
                );
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides any open progress dialog when the activity leaves the foreground, so it is not
        // left showing over a paused screen.
        SpriteUtils.hideDialog(pro);
    }
}
