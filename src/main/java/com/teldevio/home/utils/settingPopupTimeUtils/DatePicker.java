/*
 * Builds and shows a bottom-sheet dialog holding three WheelView columns for year, month and day.
 * The columns are filled from the range, labels and preselected date stored by the setters. show()
 * reads those fields when it is called, so setters must run before it, and each call builds a
 * fresh dialog. On OK the wheel strings are parsed back to numbers, the day is capped to the real
 * length of the chosen month, and the result goes to the listener as zero-padded strings. Cancel
 * only closes the dialog.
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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Bottom popup with year, month and day wheels. OK reports the date as "yyyy", "MM", "dd"; a day
 * past the end of the chosen month becomes the month's last day.
 */
public class DatePicker {

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    private final Activity activity;
    private String yearLabel = "";
    private String monthLabel = "";
    private String dayLabel = "";
    /**
     * Both ends of the year range are inclusive; the defaults give 131 wheel items, 1970 through
     * 2100.
     */
    private int startYear = 1970;
    private int endYear = 2100;
    /**
     * Preselected date. Month counts from 1, and day is not checked against the month here, since
     * OK caps it later.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private OnYearMonthDayPickListener listener;

    public DatePicker(Activity activity) {
        this.activity = activity;
        Calendar today = Calendar.getInstance();
        selectedYear = today.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to keep selectedMonth in the 1-12 range
        // the month wheel uses.
        selectedMonth = today.get(Calendar.MONTH) + 1;
        selectedDay = today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Texts shown after the year, month and day wheels.
     */
    public void setLabel(String yearLabel, String monthLabel, String dayLabel) {
        this.yearLabel = yearLabel;
        this.monthLabel = monthLabel;
        this.dayLabel = dayLabel;
    }

    public void setRange(int startYear, int endYear) {
        this.startYear = startYear;
        this.endYear = endYear;
    }

    /**
     * month counts from 1.
     */
    public void setSelectedItem(int year, int month, int day) {
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(activity);
        TextView cancel = barButton(bar, activity.getString(R.string.cancel));
        // A zero-width spacer with weight 1 takes all spare width, pushing Cancel to the left edge
        // and OK to the right.
        bar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        TextView ok = barButton(bar, activity.getString(R.string.okay));
        root.addView(bar);

        LinearLayout wheels = new LinearLayout(activity);
        wheels.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(wheels);
        // The preselected value is formatted exactly like the wheel items so indexOf can find it:
        // month 3 becomes "03". A year outside the range is not found, and the wheel falls back to
        // startYear.
        final WheelView yearWheel = addWheel(wheels, numbers(startYear, endYear, "%d"), String.valueOf(selectedYear), yearLabel);
        final WheelView monthWheel = addWheel(wheels, numbers(1, 12, "%02d"), String.format(Locale.US, "%02d", selectedMonth), monthLabel);
        // The day wheel always lists 01 to 31 whatever month is shown; the mismatch is settled
        // when OK is pressed.
        final WheelView dayWheel = addWheel(wheels, numbers(1, 31, "%02d"), String.format(Locale.US, "%02d", selectedDay), dayLabel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss comes first, so the listener runs while the dialog is already closing.
                dialog.dismiss();
                int year = Integer.parseInt(yearWheel.getSeletedItem());
                int month = Integer.parseInt(monthWheel.getSeletedItem());
                Calendar calendar = Calendar.getInstance();
                // clear() drops the current date and time fields, so only the year and month set
                // below decide the month length; day 1 is valid in every month.
                calendar.clear();
                calendar.set(year, month - 1, 1);
                // Caps the wheel's day to the month's length: 31 in February 2023 gives 28, 31 in
                // February 2024 gives 29, and 15 stays 15.
                int day = Math.min(Integer.parseInt(dayWheel.getSeletedItem()),
                        calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                // Without a listener, OK just closes the dialog.
                if (listener != null) {
                    listener.onDatePicked(String.valueOf(year), String.format(Locale.US, "%02d", month),
                            String.format(Locale.US, "%02d", day));
                }
            }
        });

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            // Bottom gravity, full width and content height together make the dialog sit across
            // the bottom edge of the screen.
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
     * A wheel of items with selected chosen (the first item if absent), followed by label.
     */
    private WheelView addWheel(LinearLayout row, List<String> items, String selected, String label) {
        WheelView wheel = new WheelView(activity);
        wheel.setOffset(2);
        wheel.setItems(items);
        // indexOf returns -1 when selected is not among the items; max turns that into 0, the
        // first item.
        wheel.setSeletion(Math.max(items.indexOf(selected), 0));
        row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextSize(18);
        row.addView(text);
        return wheel;
    }

    private static List<String> numbers(int from, int to, String format) {
        List<String> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            // Locale.US keeps ASCII digits in every device locale, so Integer.parseInt on OK can
            // read the items back.
            list.add(String.format(Locale.US, format, i));
        }
        return list;
    }
}
