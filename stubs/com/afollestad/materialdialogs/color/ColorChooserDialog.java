// Stand-in for material-dialogs commons' ColorChooserDialog, whose served copy can only be shown from a
// support-library activity: a dialog that shows the given colours as round swatches, marks the preselected one and
// reports the tapped colour (or, when allowed, a typed #RRGGBB value) to the activity's ColorCallback.
package com.afollestad.materialdialogs.color;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;

public class ColorChooserDialog {

    public interface ColorCallback {
        void onColorSelection(ColorChooserDialog dialog, int selectedColor);

        void onColorChooserDismissed(ColorChooserDialog dialog);
    }

    public static class Builder {

        private final Context mContext;
        private final int mTitle;
        private int[] mColors = new int[0];
        private Integer mPreselect;
        private boolean mAllowUserColorInput = true;

        public Builder(Context context, int title) {
            mContext = context;
            mTitle = title;
        }

        /** The colours offered; sub-palettes are not offered by this stand-in (its caller passes none). */
        public Builder customColors(int[] colors, int[][] subColors) {
            mColors = colors != null ? colors : new int[0];
            return this;
        }

        public Builder preselect(int color) {
            mPreselect = color;
            return this;
        }

        /** Whether a colour may also be typed in as #RRGGBB. */
        public Builder allowUserColorInput(boolean allow) {
            mAllowUserColorInput = allow;
            return this;
        }

        /** Shows the dialog over the activity, which must implement ColorCallback. */
        public ColorChooserDialog show(Activity activity) {
            // An activity that does not implement ColorCallback fails here with a
            // ClassCastException, while the library checks for ColorCallback when the dialog
            // attaches and throws an IllegalStateException.
            ColorChooserDialog dialog = new ColorChooserDialog((ColorCallback) activity);
            dialog.show(activity, this);
            return dialog;
        }
    }

    private final ColorCallback mCallback;
    private AlertDialog mDialog;

    private ColorChooserDialog(ColorCallback callback) {
        mCallback = callback;
    }

    private void show(Activity activity, Builder builder) {
        float density = activity.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(4);
        for (final int color : builder.mColors) {
            View swatch = new View(activity);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            if (builder.mPreselect != null && builder.mPreselect == color) {
                circle.setStroke((int) (4 * density), Color.DKGRAY);
            }
            swatch.setBackground(circle);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap selects the colour and closes the dialog at once. In the library, a
                    // tap only marks the swatch, and the colour is reported when the Done button
                    // is pressed.
                    select(color);
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, lp);
        }

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(margin * 2, margin, margin * 2, 0);
        content.addView(grid);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(builder.mTitle)
                .setView(content);
        if (builder.mAllowUserColorInput) {
            final EditText input = new EditText(activity);
            input.setHint("#RRGGBB");
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.addView(input);
            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        select(Color.parseColor(input.getText().toString().trim()));
                    } catch (IllegalArgumentException e) {
                        // Not a colour: nothing is selected.
                    }
                }
            });
        }
        mDialog = dialogBuilder.create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCallback.onColorChooserDismissed(ColorChooserDialog.this);
            }
        });
        mDialog.show();
    }

    private void select(int color) {
        mCallback.onColorSelection(this, color);
        mDialog.dismiss();
    }
}
