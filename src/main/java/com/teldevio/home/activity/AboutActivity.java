/*
 * Shows the installed version and lets the user test the server. A tap on the check row opens an
 * indeterminate progress dialog and calls WebAPI.checkServerHttps. Its success and error listeners
 * both close the dialog, then show a success toast or the error.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.PackageUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

/**
 * Shows the app version and checks whether the server answers.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the activity itself so the anonymous listeners can reach it.
     */
    private Context context;
    TextView about_version_text;
    View about_check_server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        context = this;
        setTitle(getString(R.string.settingAboutCell));
        bindExit();

        about_version_text = (TextView) findViewById(R.id.about_version_text);
        about_version_text.setText(PackageUtil.getVersion(context));
        about_check_server = findViewById(R.id.about_check_server);
        about_check_server.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other view that uses this listener is ignored.
        if (v.getId() != R.id.about_check_server) return;
        // A tap outside the dialog does not close it while the request runs.
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogConnecting)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        WebAPI.checkServerHttps(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // Each path closes the dialog first, so it does not stay open after the answer.
                SpriteUtils.hideDialog(progress);
                ToastUtil.Show(context, getString(R.string.commonSuccess));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progress);
                // The VolleyError is handed whole to ToastUtil.showException.
                ToastUtil.showException(context, error);
            }
        });
    }
}
