package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.ProgramDetailsActivity;

import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ScheduleTest extends GardenTest {

    MainActivity main;

    ListView calendar() {
        return (ListView) ((ViewGroup) main.findViewById(R.id.agenda_calendar_view)).getChildAt(0);
    }

    MainActivity schedule() {
        return schedule(logInAsDemo());
    }

    MainActivity schedule(MainActivity m) {
        main = m;
        tab(main, "Schedule");
        waitUntil("the calendar", () -> main.findViewById(R.id.agenda_calendar_view) != null && calendar().getAdapter().getCount() > 0);
        return main;
    }

    /** The texts a calendar row shows, joined by " | ". */
    String row(int i) {
        ListView l = calendar();
        List<TextView> texts = new ArrayList<>();
        collect(l.getAdapter().getView(i, null, l), TextView.class, texts);
        StringBuilder b = new StringBuilder();
        for (TextView t : texts)
            if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0)
                b.append(t.getText()).append(" | ");
        return b.toString();
    }

    int rowWith(String text) {
        for (int i = 0; i < calendar().getAdapter().getCount(); i++)
            if (row(i).contains(text))
                return i;
        return -1;
    }

    /** The first row after tomorrow's header whose texts contain the given one. */
    int upcoming(String text) {
        String today = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.UK));
        int start = rowWith(today);
        for (int i = start + 1; i < calendar().getAdapter().getCount(); i++)
            if (row(i).contains(text) && !row(i).contains("All day"))
                return i;
        return -1;
    }

    int count(String text) {
        int n = 0;
        for (int i = 0; i < calendar().getAdapter().getCount(); i++)
            if (row(i).contains(text))
                n++;
        return n;
    }

    void tapRow(int i) {
        shadowOf(calendar()).performItemClick(i);
    }

    /** Opens the add menu's dialog and taps one of its buttons. */
    void add(int button) {
        main.findViewById(R.id.menu_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    String skips() {
        return rest.skips(101).toString();
    }

    // W41
    @Test
    public void viewCalendar() {
        schedule();
        assertTrue(rowWith("Restriction") >= 0);
        assertTrue(upcoming("Patio Valve") > 0);
        JsonObject next = null;
        for (com.google.gson.JsonElement e : rest.schedules(101))
            if (e.getAsJsonObject().get("status").getAsString().equals("VALID"))
                next = e.getAsJsonObject();
        assertTrue(String.valueOf(next), next != null);
    }

    // W43
    @Test
    public void addProgramFromDate() {
        schedule();
        add(R.id.repeat_program);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("programFromSchedule", next.getStringExtra(main.getString(R.string.intent_key_program_source)));
    }

    void rainDelay() {
        add(R.id.rain_delay);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.getCustomView().findViewById(R.id.delay_days)).setText("3");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        int runs = count("Patio Valve");
        waitUntil("the rain delay", () -> skips().contains("\"days\":3"));
        waitUntil("the calendar without those runs", () -> count("Patio Valve") < runs);
    }

    // W44
    @Test
    public void setRainDelay() {
        schedule();
        rainDelay();
    }

    void skipOne() {
        int row = upcoming("Patio Valve");
        tapRow(row);
        tapText(ShadowDialog.getLatestDialog(), "Skip This Watering");
        waitUntil("the skip", () -> !rest.skips(101).isEmpty());
        waitUntil("the run gone", () -> upcoming("Patio Valve") != row);
    }

    // W46
    @Test
    public void skipOneRun() {
        schedule();
        skipOne();
        assertTrue(skips(), skips().contains("\"scope_type\":\"ZONE\"") || skips().contains("start_time"));
    }

    // W51
    @Test
    public void jumpToProgramSetting() {
        schedule();
        tapRow(upcoming("Patio Valve"));
        tapText(ShadowDialog.getLatestDialog(), "Settings");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(main.getString(R.string.intent_value_program_edit), next.getStringExtra(main.getString(R.string.intent_key_programs_usage)));
    }

    // W45
    @Test
    public void cancelRainDelay() {
        schedule();
        rainDelay();
        int runs = count("Patio Valve");
        add(R.id.rain_delay);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getActionButton(DialogAction.NEGATIVE).performClick();
        waitUntil("the delay cancelled", () -> rest.skips(101).isEmpty());
        waitUntil("the runs back", () -> count("Patio Valve") > runs);
    }

    // W48
    @Test
    public void undoSkip() {
        schedule();
        skipOne();
        tapRow(upcoming("Restriction") + 1);
        tapText(ShadowDialog.getLatestDialog(), "Cancel this event?");
        waitUntil("the skip undone", () -> rest.skips(101).isEmpty());
    }

    // W50
    @Test
    public void whyWateringIsSuppressed() {
        schedule();
        tapRow(rowWith("All smart zones"));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.getContentView().getText().toString(), d.getContentView().getText().toString().startsWith("Skipped for "));
    }

    // W42
    @Test
    public void filterByEventType() {
        schedule();
        main.findViewById(R.id.filter).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.event_types).performClick();
        ListView types = d.findViewById(R.id.listview_event_types);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            android.widget.CheckBox cb = types.getAdapter().getView(i, null, types).findViewById(R.id.cb);
            if (cb.isChecked() != (i == 1))
                cb.performClick();
        }
        d.findViewById(R.id.sure).performClick();
        waitUntil("only programs", () -> count("All smart zones") == 0 && count("Restriction") == 0);
        assertTrue(count("Patio Valve") > 0);
    }

    // W49
    @Test
    public void valveReportOfPastRun() {
        schedule(logIn(openLogin(), "grower", "grower1234"));
        tapRow(rowWith("06:30"));
        tapText(ShadowDialog.getLatestDialog(), "Valve Report");
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        String report = d.getContentView().getText().toString();
        assertTrue(report, report.contains("250") && report.contains("24.0") && report.contains("Normal"));
    }

    // W47
    @Test
    public void stopWateringFromCalendar() {
        MainActivity m = logInAsDemo();
        waitUntil("home", () -> m.findViewById(R.id.water_now_view) != null && m.findViewById(R.id.water_now_view).isShown());
        m.findViewById(R.id.water_now_view).performClick();
        com.teldevio.home.activity.WaterNowActivity w = (com.teldevio.home.activity.WaterNowActivity) follow(m);
        waitUntil("zones", () -> ((android.widget.GridView) w.findViewById(R.id.item_zone_list)).getChildCount() > 0);
        tap(w.findViewById(R.id.zones_time_plus));
        tap(w.findViewById(R.id.zones_time_plus));
        tap(w.findViewById(R.id.start_water_icon));
        waitUntil("watering", () -> "WATERING".equals(rest.device(101).get("status").getAsString()));
        w.finish();
        schedule(m);
        waitUntil("the water-now run", () -> rowWith("Manual") >= 0);
        tapRow(rowWith("Manual") + 1);
        tapText(ShadowDialog.getLatestDialog(), "Stop Watering");
        waitUntil("stopped", () -> "ONLINE".equals(rest.device(101).get("status").getAsString()));
    }
}
