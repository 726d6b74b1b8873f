/*
 * Tests the Schedule tab of the main screen, whose agenda calendar is a ListView of day headers
 * and event rows. schedule logs in, opens the tab, waits for the calendar and for the app to
 * listen, and stores the screen in main, which the other helpers read; each test therefore calls
 * it first. row renders a row as its visible texts, and rowWith, upcoming, count and runsOn search
 * those strings. tapRow, add, open and valveReport drive the rows' sheets and the add menu.
 * Assertions compare the calendar with the skips, schedules and device status that rest reads for
 * garden 101.
 */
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
import com.teldevio.home.activity.RegulationActivity;
import com.teldevio.home.activity.RestrictionDetailsActivity;
import com.teldevio.home.activity.SensorDetailsActivity;
import com.teldevio.home.activity.ZonesPreferencesActivity;
import com.teldevio.home.spriteData.Constraint;
import com.teldevio.home.spriteData.Zone;

import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;


import java.util.ArrayList;
import java.util.List;

public class ScheduleTest extends GardenTest {

    /**
     * Set by schedule and read by every helper; it is null until schedule has run.
     */
    MainActivity main;

    ListView calendar() {
        // The calendar list is the agenda view's first child.
        return (ListView) ((ViewGroup) main.findViewById(R.id.agenda_calendar_view)).getChildAt(0);
    }

    MainActivity schedule() {
        return schedule(logInAsDemo());
    }

    MainActivity schedule(MainActivity m) {
        main = m;
        tab(main, "Schedule");
        waitUntil("the calendar", () -> main.findViewById(R.id.agenda_calendar_view) != null && calendar().getAdapter().getCount() > 0);
        // the cloud's word that the schedule was worked out again is lost until the app listens
        waitUntilAppListens();
        return main;
    }

    /** The texts a calendar row shows, joined by " | ". */
    String row(int i) {
        ListView l = calendar();
        List<TextView> texts = new ArrayList<>();
        // Each row is built fresh from the adapter, so rows off screen can be read too. Texts that
        // are hidden or empty are dropped, so a row showing A and B gives "A | B | ".
        collect(l.getAdapter().getView(i, null, l), TextView.class, texts);
        StringBuilder b = new StringBuilder();
        for (TextView t : texts)
            if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0)
                b.append(t.getText()).append(" | ");
        return b.toString();
    }

    /**
     * Returns the first index whose row text contains the given text, or -1. Callers add 1 to act
     * on the row that follows the match.
     */
    int rowWith(String text) {
        for (int i = 0; i < calendar().getAdapter().getCount(); i++)
            if (row(i).contains(text))
                return i;
        return -1;
    }

    /** The first row after tomorrow's header whose texts contain the given one. */
    int upcoming(String text) {
        // The variable holds tomorrow's date in the headers' form: day name, day, month name and
        // year, with UK names.
        String today = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.UK));
        // If tomorrow has no header, start is -1 and the search begins at row 0.
        int start = rowWith(today);
        for (int i = start + 1; i < calendar().getAdapter().getCount(); i++)
            if (row(i).contains(text) && !row(i).contains("All day"))
                return i;
        return -1;
    }

    /**
     * Counts the rows containing the text. Each call re-renders every row, so a wait that calls it
     * repeatedly sees the calendar change.
     */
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
        // The add menu opens a dialog, and the button is looked up in that dialog by id.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    String skips() {
        return rest.skips(101).toString();
    }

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
        // The run count is taken before the waits, so the second wait can see runs leave the
        // calendar once the server holds a 3-day delay.
        int runs = count("Patio Valve");
        waitUntil("the rain delay", () -> skips().contains("\"days\":3"));
        waitUntil("the calendar without those runs", () -> count("Patio Valve") < runs);
    }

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
        // row is captured before the skip. The wait ends when the first upcoming Patio Valve run
        // is at a different index.
        waitUntil("the run gone", () -> upcoming("Patio Valve") != row);
    }

    @Test
    public void skipOneRun() {
        schedule();
        skipOne();
        // Either a zone-scoped skip or a skip with a start_time satisfies this check.
        assertTrue(skips(), skips().contains("\"scope_type\":\"ZONE\"") || skips().contains("start_time"));
    }

    /** The runs (rows with a volume) of the day whose header holds the given date. */
    int runsOn(String date) {
        int n = 0;
        // Counts rows containing " oz ", starting after the date's header and stopping at the next
        // row that matches a header such as "Monday, ...". If the date is not found, rowWith gives
        // -1 and counting starts at row 0.
        for (int i = rowWith(date) + 1; i < calendar().getAdapter().getCount() && !row(i).matches("\\w+day, .*"); i++)
            if (row(i).contains(" oz "))
                n++;
        return n;
    }

    // skip one zone's day, then all zones' day
    @Test
    public void skipZoneDayAndAllZonesDay() {
        schedule();
        // h walks back from the run to the header of its day.
        int r = upcoming("Back Garden"), h = r;
        while (!row(h).matches("\\w+day, .*"))
            h--;
        // The header text is cut at the first double space or " |", so date keeps only the part
        // used to find the header again.
        String date = row(h).split(" {2}| \\|")[0];
        int runs = runsOn(date);
        tapRow(r);
        tapText(ShadowDialog.getLatestDialog(), "Skip Zone");
        waitUntil("the zone's day skipped", () -> skips().contains("\"scope_type\":\"ZONE\""));
        assertTrue(skips(), !skips().contains("start_time"));
        // A zone skip removes exactly one run from that day; the all-zones skip for group 101 that
        // follows removes the rest.
        waitUntil("its run gone", () -> runsOn(date) == runs - 1);
        tapRow(upcoming("Back Garden"));
        tapText(ShadowDialog.getLatestDialog(), "Skip All Zones");
        waitUntil("the garden's day skipped", () -> skips().contains("\"scope_type\":\"GROUP\",\"scope_id\":101"));
        waitUntil("all runs of the day gone", () -> runsOn(date) == 0);
    }

    @Test
    public void jumpToProgramSetting() {
        schedule();
        tapRow(upcoming("Patio Valve"));
        tapText(ShadowDialog.getLatestDialog(), "Settings");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(main.getString(R.string.intent_value_program_edit), next.getStringExtra(main.getString(R.string.intent_key_programs_usage)));
    }

    /** Taps a row, then the sheet's item if one is given, and returns the screen that this starts. */
    Intent open(int row, String item) {
        tapRow(row);
        if (item != null)
            tapText(ShadowDialog.getLatestDialog(), item);
        return shadowOf(main).getNextStartedActivity();
    }

    // a restriction, a soil sensor's skip, a smart run and a regulation open their settings
    @Test
    public void jumpToOtherSettings() {
        // no weather skips, so smart runs show; a wet soil sensor skips the lawn's
        HomeTest.api("demo", "demo1234", "PUT", "groups/101.json", "{\"setting\":{\"sys_wc_t_value\":0,\"sys_wc_rain_value\":0}}");
        // Records a reading for sensor 21 at the current time, so the calendar shows a Moisture
        // row whose next row opens that sensor's details.
        rest.addSensorReading(21, java.time.Instant.now(), 0.95, 10, 100);
        schedule();
        // Each open taps the row after the labelled one and returns the intent it starts. A smart
        // run needs the sheet's Preferences item first.
        Intent i = open(rowWith("Restriction") + 1, null);
        assertEquals(RestrictionDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(41, ((Constraint) i.getSerializableExtra(main.getString(R.string.intent_key_restriction_data))).id);
        i = open(rowWith("Moisture") + 1, null);
        assertEquals(SensorDetailsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(21, i.getLongExtra(main.getString(R.string.intent_key_common_sensor_id), -1));
        i = open(rowWith("Smart") + 1, "Preferences");
        assertEquals(ZonesPreferencesActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Zone.SmartType.SMART, ((Zone) i.getSerializableExtra(main.getString(R.string.intent_key_preferences_zone))).smart);
        // Opting in to regulation 51 and its restriction 52 through the api makes a Regulation row
        // appear in the calendar.
        HomeTest.api("demo", "demo1234", "POST", "groups/101/regulations/status.json", "{\"scopes\":[{\"regulation_id\":51,\"status\":\"USER_YES\"},"
                + "{\"regulation_id\":51,\"restriction_id\":52,\"status\":\"USER_YES\"}]}");
        waitUntil("the regulation", () -> rowWith("Regulation") >= 0);
        int day = rowWith("Regulation");
        while (!row(day).matches("\\w+day, .*"))
            day--;
        // Splitting the header on spaces makes the second token the day of the month. The
        // assertion requires that day to be odd.
        assertEquals(row(day), 1, Integer.parseInt(row(day).split(" ")[1]) % 2); // 52: no watering on odd days
        assertEquals(RegulationActivity.class.getName(), open(rowWith("Regulation") + 1, null).getComponent().getClassName());
    }

    @Test
    public void cancelRainDelay() {
        schedule();
        rainDelay();
        int runs = count("Patio Valve");
        add(R.id.rain_delay);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The rain-delay dialog's negative button cancels the existing delay: the skips empty and
        // the runs come back.
        d.getActionButton(DialogAction.NEGATIVE).performClick();
        waitUntil("the delay cancelled", () -> rest.skips(101).isEmpty());
        waitUntil("the runs back", () -> count("Patio Valve") > runs);
    }

    @Test
    public void undoSkip() {
        schedule();
        skipOne();
        // Opens the row after the first upcoming Restriction row; its sheet's cancel item removes
        // the skip just made.
        tapRow(upcoming("Restriction") + 1);
        tapText(ShadowDialog.getLatestDialog(), "Cancel this event?");
        waitUntil("the skip undone", () -> rest.skips(101).isEmpty());
    }

    @Test
    public void whyWateringIsSuppressed() {
        schedule();
        tapRow(rowWith("All smart zones"));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The sheet of the suppressed smart zones row explains the skip, and its text starts with
        // "Skipped for ".
        assertTrue(d.getContentView().getText().toString(), d.getContentView().getText().toString().startsWith("Skipped for "));
    }

    @Test
    public void filterByEventType() {
        schedule();
        main.findViewById(R.id.filter).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.event_types).performClick();
        ListView types = d.findViewById(R.id.listview_event_types);
        // Every event type except index 1 is unchecked, by clicking only the boxes in the wrong
        // state. Smart-zone and restriction rows then disappear while program runs stay.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            android.widget.CheckBox cb = types.getAdapter().getView(i, null, types).findViewById(R.id.cb);
            if (cb.isChecked() != (i == 1))
                cb.performClick();
        }
        d.findViewById(R.id.sure).performClick();
        waitUntil("only programs", () -> count("All smart zones") == 0 && count("Restriction") == 0);
        assertTrue(count("Patio Valve") > 0);
    }

    /** The valve report of the first run whose row shows the given text. */
    String valveReport(String text) {
        tapRow(rowWith(text));
        tapText(ShadowDialog.getLatestDialog(), "Valve Report");
        // The report replaces the sheet as the latest dialog, so its content is read right after
        // the tap.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    // the Front Yard's hedge valve is sound, the lawn's shorted and the flower bed's open
    @Test
    public void valveReportOfPastRun() {
        schedule(logIn(openLogin(), "carol", "carol1234"));
        // Logs in to another account with past runs. Each report is checked only for substrings,
        // so the values may appear anywhere in its text.
        String hedge = valveReport("Hedge"), lawn = valveReport("Lawn"), flowerBed = valveReport("Flower Bed");
        assertTrue(hedge, hedge.contains("250") && hedge.contains("23.5") && hedge.contains("Normal"));
        assertTrue(lawn, lawn.contains("9600") && lawn.contains("4.8") && lawn.contains("Short"));
        assertTrue(flowerBed, flowerBed.contains(" 0") && flowerBed.contains("24.0") && flowerBed.contains("Open"));
    }

    @Test
    public void stopWateringFromCalendar() {
        MainActivity m = logInAsDemo();
        waitUntil("home", () -> m.findViewById(R.id.water_now_view) != null && m.findViewById(R.id.water_now_view).isShown());
        m.findViewById(R.id.water_now_view).performClick();
        com.teldevio.home.activity.WaterNowActivity w = (com.teldevio.home.activity.WaterNowActivity) follow(m);
        waitUntil("zones", () -> ((android.widget.GridView) w.findViewById(R.id.item_zone_list)).getChildCount() > 0);
        // Two taps on plus raise the run time before watering starts; the device then reports
        // WATERING.
        tap(w.findViewById(R.id.zones_time_plus));
        tap(w.findViewById(R.id.zones_time_plus));
        tap(w.findViewById(R.id.start_water_icon));
        waitUntil("watering", () -> "WATERING".equals(rest.device(101).get("status").getAsString()));
        // The water-now screen is closed so the Schedule tab opens on the same main activity.
        w.finish();
        schedule(m);
        waitUntil("the water-now run", () -> rowWith("Manual") >= 0);
        // The row after the Manual one offers Stop Watering, and the device then returns to
        // ONLINE.
        tapRow(rowWith("Manual") + 1);
        tapText(ShadowDialog.getLatestDialog(), "Stop Watering");
        waitUntil("stopped", () -> "ONLINE".equals(rest.device(101).get("status").getAsString()));
    }
}
