/*
 * Shows tappable text rows in a Dialog. builder inflates the layout and creates the dialog, so it
 * must run before any setter or show. addSheetItem only records items, and show builds one row per
 * item in the order they were added. show clears the rows before adding them, so calling it again
 * rebuilds the same list.
 */
package com.teldevio.home.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of actions under an optional title, with a cancel row. Use: new
 * ActionSheetDialog(context).builder(), then the setters and addSheetItem, then show(). A tapped
 * item closes the sheet and calls its listener with the item's number, counted from 1.
 */
public class ActionSheetDialog {

    /**
     * A null colour passed to addSheetItem falls back to Blue in show.
     */
    public enum SheetItemColor {
        Blue("#037BFF");

        private final String color;

        SheetItemColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }

    public interface OnSheetItemClickListener {
        /**
         * A ParseException thrown here is caught and printed by the row's click handler after the
         * sheet has already closed.
         */
        void onClick(int which) throws ParseException;
    }

    private final Context context;
    /**
     * Created by builder; setCancelable, setCanceledOnTouchOutside and show dereference it, so
     * calling them first throws NullPointerException.
     */
    private Dialog dialog;
    private TextView txt_title;
    private LinearLayout lLayout_content;
    /**
     * Read only in show, so it can be set at any point before show.
     */
    private boolean gravityBottom = true;
    private final List<SheetItem> sheetItemList = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        // Inflated with a null parent, so the root's XML layout params are not applied; show sizes
        // the window instead.
        View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
        txt_title = view.findViewById(R.id.txt_title);
        lLayout_content = view.findViewById(R.id.lLayout_content);
        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        // Only this method makes the title visible; without it the title keeps the visibility the
        // layout gives it.
        txt_title.setVisibility(View.VISIBLE);
        txt_title.setText(title);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * false shows the sheet in the middle of the screen instead of at the bottom.
     */
    public ActionSheetDialog setGravityBottom(boolean gravityBottom) {
        this.gravityBottom = gravityBottom;
        return this;
    }

    public ActionSheetDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
        sheetItemList.add(new SheetItem(name, color, listener));
        return this;
    }

    public void show() {
        // Clearing first keeps a second show from adding every row twice.
        lLayout_content.removeAllViews();
        // 48 dp converted to pixels, e.g. 144 px at density 3.0; every row gets this fixed height.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        for (int i = 0; i < sheetItemList.size(); i++) {
            // Copied into a final per row so each click handler keeps its own number instead of
            // reading the loop variable.
            final int which = i + 1;
            final SheetItem item = sheetItemList.get(i);
            TextView textView = new TextView(context);
            textView.setText(item.name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.parseColor((item.color == null ? SheetItemColor.Blue : item.color).getColor()));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet closes before the listener runs, and a null listener only closes
                    // it.
                    dialog.dismiss();
                    if (item.listener != null) {
                        try {
                            item.listener.onClick(which);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            lLayout_content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(gravityBottom ? Gravity.BOTTOM : Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Keeps one addSheetItem call's arguments until show reads them; a null colour or listener is
     * allowed.
     */
    private static class SheetItem {
        final String name;
        final SheetItemColor color;
        final OnSheetItemClickListener listener;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
            this.name = name;
            this.color = color;
            this.listener = listener;
        }
    }
}
