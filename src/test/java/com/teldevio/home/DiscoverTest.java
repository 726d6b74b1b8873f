/*
 * Checks the Discover tab against statistics read directly from the group 101 endpoint as demo:
 * lifetime savings, the week, month and year rain charts, and the water-used chart. Each test
 * opens the tab through discover, which pauses frames and waits for the first chart before
 * anything is read. Two menu actions are covered as well: correcting today's rainfall through a
 * wheel picker, and reporting wrong weather data, which opens the customer service screen.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.CustomerServiceActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.fragment.DiscoverFragment;
import com.teldevio.home.view.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

/** The Discover tab. */
public class DiscoverTest extends AppTest {

    private View discover(MainActivity main) {
        View v = SettingsAreasTest.tab(main, R.string.navigationDiscoverBarTitle, DiscoverFragment.class).getView();
        // the tab's loading view bounces without end, and Robolectric moves its clock on at each
        // frame, so the main looper would never be idle: from here frames wait for the clock
        ShadowChoreographer.setPaused(true);
        waitUntil("the week's chart", () -> ((BarChart) v.findViewById(R.id.discover_chart1)).getData() != null);
        return v;
    }

    /** The rain the stand-in reports for the garden, day by day or month by month. */
    private static JsonArray rain(LocalDate from, String period) {
        return stat(from, period, "rainfall");
    }

    private static JsonArray stat(LocalDate from, String period, String type) {
        // %5B and %5D are the URL-encoded brackets around the data type, so the query asks for
        // data_types=[type] from the given date through today.
        JsonObject s = HomeTest.api("demo", "demo1234", "GET", "groups/101/statistics.json?scope_type=GROUP&scope_id=101&period=" + period
                + "&start_date=" + from + "&end_date=" + LocalDate.now() + "&data_types=%5B" + type + "%5D", null).getAsJsonObject();
        // Accepts the array either under a statistic object or at the top level.
        return (s.has("statistic") ? s.getAsJsonObject("statistic") : s).getAsJsonArray(type);
    }

    private static float chartTotal(View v) {
        return chartTotal(v, R.id.discover_chart1);
    }

    private static float chartTotal(View v, int id) {
        BarChart chart = v.findViewById(id);
        float t = 0;
        // Only the first data set of the chart is summed.
        for (Entry e : chart.getData().getDataSets().get(0).getEntries()) {
            t += e.getVal();
        }
        return t;
    }

    private static float total(JsonArray a) {
        float t = 0;
        for (int i = 0; i < a.size(); i++) {
            t += a.get(i).getAsFloat();
        }
        return t;
    }

    @Test
    public void seesWaterSavingsAndCharts() {
        MainActivity main = logInAsDemo();
        View v = discover(main);
        JsonObject info = rest.index("demo", 101).getAsJsonObject("current_group").getAsJsonObject("info");
        // The lifetime money is cut to whole dollars, not rounded: 12.9 becomes $12.
        assertEquals("$" + (int) info.get("saved_money_life_time").getAsDouble(), text(v, R.id.water_lifetime));
        BarChart chart = v.findViewById(R.id.discover_chart1);
        // Eight bars: the seven days back plus today, the same range that rain asks for below.
        assertEquals(8, chart.getData().getXValCount());
        assertEquals(total(rain(LocalDate.now().minusDays(7), "DAILY")), chartTotal(v), 0.01);

        // the month tab: 24 days of rain; the year tab: rain and water used, month by month
        JsonArray month = rain(LocalDate.now().minusDays(23), "DAILY"), year = rain(LocalDate.now().minusDays(364), "MONTHLY");
        v.findViewById(R.id.order_text_handle).performClick();
        // Waits on the bar count rather than on data being set, since the week's data is already
        // there when the tab changes.
        waitUntil("the month's chart", () -> chart.getData().getXValCount() == month.size());
        assertEquals(total(month), chartTotal(v), 0.01);
        v.findViewById(R.id.order_text_complete).performClick();
        waitUntil("the year's chart", () -> chart.getData().getXValCount() == year.size());
        assertEquals(total(year), chartTotal(v), 0.01);
        float used = total(stat(LocalDate.now().minusDays(364), "MONTHLY", "used_volume"));
        // A positive sum keeps the next comparison from passing on two empty charts.
        assertTrue(used > 0);
        assertEquals(used, chartTotal(v, R.id.discover_chart2), 0.01);
    }

    @Test
    public void correctsTodaysRainfall() {
        MainActivity main = logInAsDemo();
        View v = discover(main);
        // Today's rain before the change, so the wait below can tell when the new value arrives.
        float before = total(rain(LocalDate.now(), "DAILY"));
        v.findViewById(R.id.menu_add).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).getView().findViewById(R.id.repeat_program).performClick();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wheel_first_view)).setSeletion(1); // today
        ((WheelView) picker.findViewById(R.id.wheel_second_view)).setSeletion(5); // 0.5 in
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the new rainfall", () -> total(rain(LocalDate.now(), "DAILY")) != before);
        assertEquals(0.5f, total(rain(LocalDate.now(), "DAILY")), 0.01);
    }

    @Test
    public void reportsWrongWeatherData() {
        MainActivity main = logInAsDemo();
        View v = discover(main);
        v.findViewById(R.id.menu_add).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).getView().findViewById(R.id.oneTime_program).performClick();
        // The other choice leaves the tab: it starts the customer service screen and closes the
        // dialog.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(CustomerServiceActivity.class.getName(), i.getComponent().getClassName());
        // The screen learns where it came from through an int extra; the default of -1 makes a
        // missing extra fail.
        assertEquals(4, i.getIntExtra("from", -1));
        assertTrue(!choice.isShowing());
    }
}
