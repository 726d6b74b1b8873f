package com.teldevio.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.view.BottomBar;
import com.teldevio.home.view.WheelView;

import org.robolectric.shadows.ShadowDialog;

/** What the garden-settings tests do as a user: tabs, list rows, wheel pickers, results, garden switch. */
abstract class SettingsBase extends AppTest {

    /** Opens the Settings tab of the main screen. */
    void openSettings(MainActivity main) {
        BottomBar bar = main.findViewById(R.id.bottom_bar);
        // a garden switch rebuilds the bar, which may land after a tap
        waitUntil("the settings tab", () -> {
            if (main.findViewById(R.id.setting_sensor) != null)
                return true;
            bar.getChildAt(bar.getChildCount() - 1).performClick();
            return false;
        });
    }

    /** Position of the list's first row whose text holds the given words, or -1. */
    static int rowOf(ListView list, String words) {
        for (int i = 0; i < list.getCount(); i++)
            if (holds(list.getAdapter().getView(i, null, list), words))
                return i;
        return -1;
    }

    /** Taps the row of the list whose text holds the given words. */
    static void tapRow(ListView list, String words) {
        int i = rowOf(list, words);
        assertTrue("no row " + words, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** Taps the list's row at the position (rows that show a device's name rather than the zone's). */
    static void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    static boolean holds(View v, String words) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (holds(((ViewGroup) v).getChildAt(i), words))
                    return true;
        return false;
    }

    /** Scrolls the wheel of the open picker to the item and taps OK. */
    void pick(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        WheelView wv = d.findViewById(R.id.wheel_view_wv);
        ViewGroup rows = (ViewGroup) wv.getChildAt(0);
        int offset = 0;
        while (((TextView) rows.getChildAt(offset)).getText().length() == 0)
            offset++;
        for (int i = offset; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(item)) {
                wv.setSeletion(i - offset);
                (d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                        : ((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
                advance(0);
                return;
            }
        throw new AssertionError("no item " + item);
    }

    /** Hands the finished screen's result back to the screen that started it, copied as Android does. */
    static void returnResult(Activity from, Activity screen) {
        assertTrue(screen.isFinishing());
        Parcel p = Parcel.obtain();
        shadowOf(screen).getResultIntent().writeToParcel(p, 0);
        p.setDataPosition(0);
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), Intent.CREATOR.createFromParcel(p));
        p.recycle();
    }

    /** Switches the home screen to the named garden. */
    void switchGarden(MainActivity main, String name) {
        View title = main.findViewById(R.id.home_title_layout);
        waitUntil("the garden picker", title::hasOnClickListeners);
        title.performClick();
        advance(1000);
        tapRow(main.findViewById(R.id.home_title_list), name);
        waitUntil("the garden " + name, () -> CurrentDeviceGroup.getCurrent() != null
                && name.equals(CurrentDeviceGroup.getCurrent().name));
        advance(1000);
    }

}
