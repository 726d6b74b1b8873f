/*
 * Tests the watering-program screens reached through setting(R.id.setting_program): listing
 * programs, creating repeating, one-time, backup and reminder programs, editing them, running them
 * and deleting them. Each test drives the UI and saves through save or a confirmation dialog. It
 * then reads the rest helper's program records (garden 101 for the default login, 801 and 901 for
 * two other accounts) to check what reached the server. rows renders a list as each name followed
 * by a semicolon, and the list assertions compare against that form.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldevio.home.activity.ProgramsActivity;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.teldevio.home.activity.ProgramDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProgramsTest extends GardenTest {
    @Test
    public void browsePrograms() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        assertEquals("Morning Lawn;Patio Pots;", rows(programs.findViewById(R.id.setting_restrictions_list)));
    }

    @Test
    public void deleteProgramFromList() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        programs.findViewById(R.id.top_right_text).performClick();
        ListView list = programs.findViewById(R.id.setting_restrictions_list);
        // populateItems lays out the list's rows so that getChildAt returns a real row view once
        // edit mode is on.
        shadowOf(list).populateItems();
        View row = list.getChildAt(1);
        // Deleting takes two taps, image then text, followed by confirming the alert. The second
        // row is removed, leaving one program on the server.
        row.findViewById(R.id.item_delete_image).performClick();
        row.findViewById(R.id.item_delete_text).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the program gone", () -> rows(list).equals("Morning Lawn;"));
        assertEquals(1, rest.programs(101).size());
    }






    /**
     * Returns the first program of garden 101 with exactly that name, or null if there is none.
     */
    static JsonObject named(String name) {
        for (JsonObject p : rest.programs(101))
            if (p.get("name").getAsString().equals(name))
                return p;
        return null;
    }


    @Test
    public void createRepeatingProgram() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        ProgramDetailsActivity d = newProgram(programs, R.id.setting_programs_add, "Evening Beds");
        d.findViewById(R.id.program_details_time).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        // The time wheels are set to 19 and 30; the saved start_time must contain 19:30.
        wheels(time, "19", "30");
        tapText(time, "OK");
        // These two taps lead to the repeat_opt WEEKLY checked after saving.
        d.findViewById(R.id.program_details_text1).performClick();
        d.findViewById(R.id.weekly_layout3).performClick();
        ListView zones = d.findViewById(R.id.setting_programs_details_list);
        // Tapping the first zone opens a duration wheel. Choosing 5 minutes is saved as the first
        // duration, 5.0.
        shadowOf(zones).performItemClick(0);
        Dialog wheel = ShadowDialog.getLatestDialog();
        wheels(wheel, "5 minutes");
        ok(wheel);
        save(d);
        JsonObject p = named("Evening Beds");
        assertEquals("WEEKLY", p.get("repeat_opt").getAsString());
        assertEquals(5.0, p.getAsJsonArray("durations").get(0).getAsDouble(), 0);
        assertTrue(p.get("start_time").getAsString(), p.get("start_time").getAsString().contains("19:30"));
        back(programs);
        assertEquals("Morning Lawn;Patio Pots;Evening Beds;", rows(programs.findViewById(R.id.setting_restrictions_list)));
    }

    /**
     * Taps the row at position in the given list and returns the details screen that the tap
     * starts.
     */
    ProgramDetailsActivity open(ProgramsActivity programs, int listId, int position) {
        shadowOf((ListView) programs.findViewById(listId)).performItemClick(position);
        return (ProgramDetailsActivity) follow(programs);
    }

    @Test
    public void editAndDisableProgram() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        ProgramDetailsActivity d = open(programs, R.id.setting_restrictions_list, 0);
        assertEquals("Morning Lawn", ((EditText) d.findViewById(R.id.text_program_name)).getText().toString());
        ((EditText) d.findViewById(R.id.text_program_name)).setText("Lawn");
        ((Switch) d.findViewById(R.id.program_details_toogle)).setChecked(false);
        // The new name and the switch turned off must both reach program 31. The list then shows
        // Lawn in place of Morning Lawn.
        save(d);
        JsonObject p = rest.program(31);
        assertEquals("Lawn", p.get("name").getAsString());
        assertEquals(false, p.get("enabled").getAsBoolean());
        back(programs);
        assertEquals("Lawn;Patio Pots;", rows(programs.findViewById(R.id.setting_restrictions_list)));
    }

    @Test
    public void createOneTimeProgram() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        ProgramDetailsActivity d = newProgram(programs, R.id.setting_programs_oneTime_add, "Soak");
        // The returned date is compared as a yyyy-MM-dd prefix of start_on, the form
        // LocalDate.toString produces.
        LocalDate tomorrow = startsTomorrow(d);
        save(d);
        JsonObject p = named("Soak");
        assertEquals("NONE", p.get("repeat_opt").getAsString());
        assertTrue(p.get("start_on").getAsString().startsWith(tomorrow.toString()));
        back(programs);
        assertEquals("Soak;", rows(programs.findViewById(R.id.setting_programs_oneTime_list)));
    }

    @Test
    public void runProgramZonesNow() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        ProgramDetailsActivity d = open(programs, R.id.setting_restrictions_list, 0);
        d.findViewById(R.id.program_water_now).performClick();
        // The toast appears once the run starts; the device then reports WATERING, and the
        // schedules include a MANUAL run for zone 1012.
        waitUntil("watering started", () -> "Start Watering".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("WATERING", rest.device(101).get("status").getAsString());
        String runs = rest.schedules(101).toString();
        assertTrue(runs, runs.contains("\"zone_id\":1012") && runs.contains("MANUAL"));
    }

    // the wait for the controller's answer runs out, and its timer thread is not left behind
    @Test
    public void runProgramZonesNowWithoutAnAnswer() throws InterruptedException {
        // Timer threads already in a Looper before the test are recorded, so only those left by
        // this run count.
        Set<Thread> before = timersInLooper();
        // mqttTimeout is static and shared, so the finally block puts it back to 30 even when an
        // assertion fails; otherwise later tests would run with no wait.
        SpriteConfig.mqttTimeout = 0; // the wait runs out before the controller's answer
        try {
            ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
            ProgramDetailsActivity d = open(programs, R.id.setting_restrictions_list, 0);
            d.findViewById(R.id.program_water_now).performClick();
            waitUntil("watering started", () -> "Start Watering".equals(ShadowToast.getTextOfLatestToast()));
            // One second gives a timer whose wait has run out time to end its thread before the
            // check.
            Thread.sleep(1000);
            Set<Thread> left = timersInLooper();
            left.removeAll(before);
            assertTrue(left.toString(), left.isEmpty());
        } finally {
            SpriteConfig.mqttTimeout = 30;
        }
    }

    /** Timer threads held in a Looper of their own. */
    private static Set<Thread> timersInLooper() {
        Set<Thread> found = new HashSet<>();
        // A thread counts if its name starts with Timer- and any frame of its current stack is
        // Looper.loop. The stacks are a single snapshot, so a thread that ends after it is still
        // reported.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (thread.getName().startsWith("Timer-") && Arrays.stream(stack)
                    .anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().equals("loop")))
                found.add(thread);
        });
        return found;
    }

    @Test
    public void deleteProgram() {
        ProgramsActivity programs = (ProgramsActivity) setting(R.id.setting_program);
        ProgramDetailsActivity d = open(programs, R.id.setting_restrictions_list, 1);
        d.findViewById(R.id.program_delete).performClick();
        // Deleting finishes the details screen; program 32 is then absent, so rest.program returns
        // null.
        waitUntil("deleted", d::isFinishing);
        assertEquals(null, rest.program(32));
        back(programs);
        assertEquals("Morning Lawn;", rows(programs.findViewById(R.id.setting_restrictions_list)));
    }

    @Test
    public void createBackupProgram() {
        // Logs in to another account whose garden is 801. After one backup program exists, its add
        // button is hidden.
        ProgramsActivity programs = (ProgramsActivity) setting(logIn(openLogin(), "grower", "grower1234"), R.id.setting_program);
        ProgramDetailsActivity d = newProgram(programs, R.id.setting_programs_backup_add, "Backup");
        save(d);
        JsonObject p = null;
        for (JsonObject e : rest.programs(801))
            if (e.get("name").getAsString().equals("Backup"))
                p = e;
        assertEquals(true, p.get("is_backup").getAsBoolean());
        back(programs);
        assertEquals("Backup;", rows(programs.findViewById(R.id.setting_programs_backup_list)));
        assertEquals(View.GONE, programs.findViewById(R.id.setting_programs_backup_add).getVisibility());
    }

    @Test
    public void createReminder() {
        ProgramsActivity programs = (ProgramsActivity) setting(logIn(openLogin(), "herbs", "herbs1234"), R.id.setting_program);
        // For this account the screen's title reads Reminders, and a new reminder is saved with a
        // first duration of 60.
        assertEquals("Reminders", ((TextView) programs.findViewById(R.id.top_title)).getText().toString());
        ProgramDetailsActivity d = newProgram(programs, R.id.setting_programs_add, "Check herbs");
        save(d);
        JsonObject p = rest.programs(901).get(0);
        assertEquals("Check herbs", p.get("name").getAsString());
        assertEquals(60.0, p.getAsJsonArray("durations").get(0).getAsDouble(), 0);
        back(programs);
        assertEquals("Check herbs;", rows(programs.findViewById(R.id.setting_restrictions_list)));
    }
}
