/*
 * Wraps a Dialog whose title, message and two buttons come from an inflated layout. builder stores
 * those views and creates the dialog, so it must run before any setter or show. Each setter fills
 * its view and makes it visible. Both button setters go through setButton, which binds the click
 * handler. show then sizes the window and displays it.
 */
package com.teldevio.home.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teldevio.home.R;

/**
 * A title, a message and up to two buttons. Use: new CustomAlertDialog(context).builder(), then
 * the setters, then show(). A button closes the dialog after running its listener.
 */
public class CustomAlertDialog {

    private final Context context;
    /**
     * Set by builder; every setter and show dereference it or the views beside it, so calling them
     * before builder throws NullPointerException.
     */
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private Button btn_neg;
    private Button btn_pos;

    public CustomAlertDialog(Context context) {
        this.context = context;
    }

    public CustomAlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
        txt_title = view.findViewById(R.id.txt_title);
        txt_msg = view.findViewById(R.id.txt_msg);
        btn_neg = view.findViewById(R.id.btn_neg);
        btn_pos = view.findViewById(R.id.btn_pos);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return this;
    }

    public CustomAlertDialog setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        txt_msg.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        setButton(btn_pos, text, listener);
        return this;
    }

    public CustomAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        setButton(btn_neg, text, listener);
        return this;
    }

    /**
     * Calling a setter twice replaces the text and click handler rather than adding a second one.
     */
    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Dismissed after the listener, so the listener runs while the dialog is still
                // showing; a null listener only closes it.
                dialog.dismiss();
            }
        });
    }

    public void show() {
        // Without any button an OK button closes the dialog.
        if (btn_pos.getVisibility() != View.VISIBLE && btn_neg.getVisibility() != View.VISIBLE) {
            setButton(btn_pos, context.getString(R.string.okay), null);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // E.g. a 1080-pixel-wide screen gives a 918-pixel dialog; the cast drops any fraction.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }
}
