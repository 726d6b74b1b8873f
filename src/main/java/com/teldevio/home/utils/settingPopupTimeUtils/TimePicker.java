/*
 * Builds a bottom-sheet dialog with an hour and a minute WheelView, each preselected from the
 * strings given to setSelectedItem. On OK the chosen items go straight to the listener. Settings
 * are read when show() runs, so they must be set first, and every call creates a new dialog.
 * Cancel only closes it. Unlike DatePicker, nothing is parsed on OK, since the wheel items are
 * already two-digit strings.
 */
package com.teldevio.home.utils.settingPopupTimeUtils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.R;
import com.teldevio.home.view.WheelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Bottom popup with hour (00-23) and minute (00-59) wheels. OK reports "HH", "mm".
 */
public class TimePicker {

    public interface OnTimePickListener {
        void onTimePicked(String hour, String minute);
    }

    private final Activity activity;
    private boolean topLineVisible = true;
    /**
     * Default selection is midnight, "00" and "00", matching the first item of each wheel.
     */
    private String selectedHour = "00";
    private String selectedMinute = "00";
    private OnTimePickListener listener;

    /**
     * mode 0, the only one callers use, is the 24-hour day.
     */
    public TimePicker(Activity activity, int mode) {
        this.activity = activity;
    }

    /**
     * The line between the button bar and the wheels.
     */
    public void setTopLineVisible(boolean visible) {
        topLineVisible = visible;
    }

    public void setSelectedItem(String hour, String minute) {
        selectedHour = hour;
        selectedMinute = minute;
    }

    public void setOnTimePickListener(OnTimePickListener listener) {
        this.listener = listener;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(activity);
        TextView cancel = barButton(bar, activity.getString(R.string.cancel));
        // A weighted zero-width spacer pushes Cancel to the left and OK to the right.
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        TextView ok = barButton(bar, activity.getString(R.string.okay));
        root.addView(bar);
        // A 1-pixel light grey divider, drawn only if topLineVisible is true at the time show()
        // runs.
        if (topLineVisible) {
            View line = new View(activity);
            line.setBackgroundColor(Color.LTGRAY);
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(wheels);
        // The hour wheel is followed by a ":" label and the minute wheel by an empty one, so the
        // row reads as HH:mm.
        final WheelView hourWheel = addWheel(wheels, numbers(0, 23), selectedHour, ":");
        final WheelView minuteWheel = addWheel(wheels, numbers(0, 59), selectedMinute, "");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener is called; with no listener, OK only
                // closes it.
                dialog.dismiss();
                if (listener != null) {
                    // The items come straight from the wheels, so the hour is always one of
                    // "00".."23" and the minute one of "00".."59".
                    listener.onTimePicked(hourWheel.getSeletedItem(), minuteWheel.getSeletedItem());
                }
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private TextView barButton(LinearLayout bar, String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(16);
        button.setPadding(ConvertUtils.toPx(16), ConvertUtils.toPx(12), ConvertUtils.toPx(16), ConvertUtils.toPx(12));
        bar.addView(button);
        return button;
    }

    /**
     * A wheel of items with selected chosen (the first item if absent, e.g. a one-digit "7"
     * counts as "07"), followed by label.
     */
    private WheelView addWheel(LinearLayout row, List<String> items, String selected, String label) {
        WheelView wheel = new WheelView(activity);
        wheel.setOffset(2);
        wheel.setItems(items);
        // The exact match is tried first, so an already two-digit value such as "45" is found
        // directly.
        int index = items.indexOf(selected);
        if (index < 0) {
            try {
                // Otherwise the text is trimmed, parsed and re-padded: " 5" becomes "05" at index
                // 5. A number outside the list, such as "75" on the hour wheel, still gives -1 and
                // is turned into 0 below.
                index = items.indexOf(String.format(Locale.US, "%02d", Integer.parseInt(selected.trim())));
            } catch (NumberFormatException e) {
                // Text that is not a number, such as "ab", selects the first item.
                index = 0;
            }
        }
        wheel.setSeletion(Math.max(index, 0));
        row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextSize(18);
        row.addView(text);
        return wheel;
    }

    private static List<String> numbers(int from, int to) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            // Locale.US keeps ASCII digits, so the items match the padded strings built in
            // addWheel.
            list.add(String.format(Locale.US, "%02d", i));
        }
        return list;
    }
}
