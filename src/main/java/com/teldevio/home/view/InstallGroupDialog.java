package com.teldevio.home.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.teldevio.home.R;

/**
 * Asks how a second controller joins a single-controller group: its zones are added to the group
 * (expand), or it is kept as a controller of its own in the group. The chosen listener runs after
 * the dialog closes.
 */
public class InstallGroupDialog extends Dialog implements View.OnClickListener {

    private PromptDialog.OnCloseListener expandListener;
    private PromptDialog.OnCloseListener separateListener;

    public InstallGroupDialog(Context context, PromptDialog.OnCloseListener expandListener,
                              PromptDialog.OnCloseListener separateListener) {
        super(context);
        this.expandListener = expandListener;
        this.separateListener = separateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_installation_group);
        findViewById(R.id.install_group_expand).setOnClickListener(this);
        findViewById(R.id.install_group_separate).setOnClickListener(this);
        findViewById(R.id.install_group_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.install_group_expand) {
            if (expandListener != null) {
                expandListener.onClick(this);
            }
        } else if (v.getId() == R.id.install_group_separate) {
            if (separateListener != null) {
                separateListener.onClick(this);
            }
        }
    }
}
