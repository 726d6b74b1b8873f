package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.ProgramsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProgramsTest extends AppTest {

    /** Opens a bottom-bar tab by its title. */
    static void tab(MainActivity main, String title) {
        ViewGroup bar = main.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (title.contentEquals(bar.getChildAt(i).getContentDescription()))
                bar.getChildAt(i).performClick();
    }

    /** Taps a row of the settings tab and follows to its screen. */
    Activity setting(int row) {
        MainActivity main = logInAsDemo();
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

    // W18
    @Test
    public void browsePrograms() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        assertEquals("Morning Lawn;Patio Pots;", rows(programs.findViewById(R.id.setting_restrictions_list)));
    }

    // W19
    @Test
    public void deleteProgramFromList() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        programs.findViewById(R.id.top_right_text).performClick();
        ListView list = programs.findViewById(R.id.setting_restrictions_list);
        shadowOf(list).populateItems();
        View row = list.getChildAt(1);
        row.findViewById(R.id.item_delete_image).performClick();
        row.findViewById(R.id.item_delete_text).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the program gone", () -> rows(list).equals("Morning Lawn;"));
        assertEquals(1, rest.programs(101).size());
    }
}
