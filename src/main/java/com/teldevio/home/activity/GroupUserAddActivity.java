/*
 * Adds a share for one email address, with the relationship chosen by the opening intent. The
 * title-bar save button checks the trimmed email and shows a non-cancellable progress dialog while
 * Share.save runs. The screen closes only on success; after a failure it stays open with the email
 * still entered.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.utils.ToastUtil;

public class GroupUserAddActivity extends BaseActivity {
    EditText user_email;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_user_add);
        user_email = (EditText) findViewById(R.id.user_email);
        context = this;

        // Enum.valueOf throws if the extra is missing or is not an exact ShareRelationship name,
        // so any caller must supply a valid one.
        Share.ShareRelationship relationship = Share.ShareRelationship.valueOf(getIntent().getStringExtra(getString(R.string.key_relationship)));

        bindCancel();
        setTitle(getString(R.string.addUser));
        setRightText(getString(R.string.save), v -> {
            // The email is trimmed first, so input that is only whitespace counts as empty.
            String email = user_email.getText().toString().trim();
            if (TextUtils.isEmpty(email)) {
                new MaterialDialog.Builder(this)
                        .content(R.string.shareEmptyEmail)
                        .positiveText(R.string.okay)
                        .canceledOnTouchOutside(false)
                        .show();
            } else {
                Share share = new Share();
                share.email = email;
                share.relationship = relationship;
                // Touching outside cannot close it; only the save callbacks dismiss it.
                final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                        .content(R.string.progressDialogSaving)
                        .canceledOnTouchOutside(false)
                        .progress(true, 0)
                        .show();
                share.save(response -> {
                    ToastUtil.Show(context, getString(R.string.commonSuccess));
                    progressDialog.dismiss();
                    finish();
                }, error -> {
                    ToastUtil.showException(context, error);
                    progressDialog.dismiss();
                });
            }
        });
    }
}
