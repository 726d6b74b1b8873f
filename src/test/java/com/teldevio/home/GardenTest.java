package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.ProgramDetailsActivity;
import com.teldevio.home.activity.ProgramsActivity;
import com.teldevio.home.view.WheelView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the garden tests (programs, watering, rules, calendar): tabs, settings rows, dialogs. */
public abstract class GardenTest extends AppTest {

    /** Opens a bottom-bar tab by its title. */
    static void tab(MainActivity main, String title) {
        ViewGroup bar = main.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (title.contentEquals(bar.getChildAt(i).getContentDescription()))
                bar.getChildAt(i).performClick();
    }

    /** Taps a row of the settings tab and follows to its screen. */
    Activity setting(int row) {
        return setting(logInAsDemo(), row);
    }

    Activity setting(MainActivity main, int row) {
        tab(main, "Settings");
        waitUntil("settings", () -> main.findViewById(row) != null && main.findViewById(row).isShown());
        main.findViewById(row).performClick();
        return follow(main);
    }

    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_text)).getText()).append(';');
        return b.toString();
    }

    /** Sets the wheels of a dialog, in order, to the given items. */
    static void wheels(Dialog dialog, String... items) {
        List<WheelView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), WheelView.class, found);
        for (int i = 0; i < items.length; i++) {
            WheelView w = found.get(i);
            for (int k = 0; ; k++) {
                w.setSeletion(k);
                if (items[i].equals(w.getSeletedItem()))
                    break;
            }
        }
    }

    static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v))
            out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Taps OK on an alert dialog of either kind. */
    static void ok(Dialog d) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the text view of a dialog that shows the given text. */
    static void tapText(Dialog dialog, String text) {
        List<TextView> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), TextView.class, found);
        for (TextView t : found)
            if (text.contentEquals(t.getText())) {
                t.performClick();
                return;
            }
        throw new AssertionError("no " + text);
    }

    /** Hands the result of a finished screen back to the one that started it. */
    void returnResult(Activity from, Activity screen) {
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps a view and lets the screen redraw. */
    void tap(View v) {
        v.performClick();
        advance(50);
    }

    /** Opens a new program's screen from the programs screen's add button and names the program. */
    ProgramDetailsActivity newProgram(ProgramsActivity programs, int add, String name) {
        programs.findViewById(add).performClick();
        ProgramDetailsActivity d = (ProgramDetailsActivity) follow(programs);
        ((EditText) d.findViewById(R.id.text_program_name)).setText(name);
        return d;
    }

    /** Sets a one-time program to start tomorrow on the date wheels. */
    LocalDate startsTomorrow(ProgramDetailsActivity d) {
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        d.findViewById(R.id.program_details_starton).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        wheels(date, String.valueOf(tomorrow.getYear()), String.format("%02d", tomorrow.getMonthValue()), String.format("%02d", tomorrow.getDayOfMonth()));
        tapText(date, "OK");
        return tomorrow;
    }

    /** Taps Save and waits for the screen to close on success. */
    void save(Activity d) {
        d.findViewById(R.id.top_right_text).performClick();
        try { waitUntil("saved", d::isFinishing); } catch (AssertionError e) { throw new AssertionError(ShadowToast.getTextOfLatestToast() + " " + ShadowDialog.getLatestDialog(), e); }
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }
}
