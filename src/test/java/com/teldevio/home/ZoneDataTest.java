/*
 * Checks the home tab's garden cards and the zone data screen for zone 1011 against the `rest`
 * server's zone record and the sensor readings for today. gardenCard maps a zone id to its card
 * through Zone.getEnabledZones; openData uses it to open the data screen. The tests recompute the
 * expected percentages from the raw readings and compare them with the labels and values of the
 * line and pie charts.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.ZoneDataActivity;
import com.teldevio.home.activity.ZoneDetailsActivity;
import com.teldevio.home.spriteData.Zone;

import org.junit.Test;

import java.time.LocalDate;

/** The garden cards on the home tab and the data screen of Front Lawn (zone 1011, Lawn Sensor 21). */
public class ZoneDataTest extends ZoneScreens {

    View gardenCard(MainActivity main, long zone) {
        GridView grid = main.findViewById(R.id.home_zone_list);
        waitUntil("the garden", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Assumes the adapter's positions follow the order of Zone.getEnabledZones(); a card for a
        // different zone order would be misread.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (Zone.getEnabledZones().get(i).id == zone)
                return grid.getAdapter().getView(i, null, grid);
        throw new AssertionError("no card for zone " + zone);
    }

    ZoneDataActivity openData() {
        MainActivity main = logInAsDemo();
        gardenCard(main, 1011).findViewById(R.id.data_icon).performClick();
        return (ZoneDataActivity) follow(main);
    }

    /** Today's readings of the Lawn Sensor, as the stand-in keeps them. */
    static JsonArray today() {
        // From today to today, so only today's readings.
        return rest.sensorData(21, LocalDate.now(), LocalDate.now());
    }

    static float entry(LineChart chart, int x) {
        // Scans the first data set for the entry at x; charts with several sets are read only in
        // their first.
        for (Entry e : ((com.github.mikephil.charting.data.DataSet<?>) chart.getData().getDataSets().get(0)).getEntries())
            if (e.getXIndex() == x)
                return e.getVal();
        throw new AssertionError("no value at " + x);
    }

    @Test
    public void gardenItemOnHomeTab() {
        MainActivity main = logInAsDemo();
        View card = gardenCard(main, 1011);
        // The percentage is truncated, not rounded: 0.457 gives 45 and the label "45%".
        int moisture = (int) (rest.zone(1011).get("moisture").getAsDouble() * 100);
        assertEquals(moisture + "%", ((android.widget.TextView) card.findViewById(R.id.moisture_text)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.data_icon).getVisibility());
        card.findViewById(R.id.zone_top).performClick();
        ZoneDetailsActivity details = (ZoneDetailsActivity) follow(main);
        assertEquals(rest.zone(1011).get("name").getAsString(), text(details, R.id.zone_details_name_text));
    }

    @Test
    public void weekAndMonthCharts() {
        ZoneDataActivity data = openData();
        data.findViewById(R.id.my_garden_text_week).performClick();
        LineChart moisture = data.findViewById(R.id.my_garden_chart_lin);
        waitUntil("the week's moisture", () -> moisture.getData() != null);
        // The week chart has eight x values, and the last, index 7, is today.
        assertEquals(8, moisture.getData().getXValCount());
        double sum = 0;
        JsonArray today = today();
        for (JsonElement r : today)
            sum += r.getAsJsonObject().get("moisture").getAsDouble();
        // Today's value is the mean of today's readings times 100, truncated: readings 0.30 and
        // 0.50 give 40.
        assertEquals((int) (sum / today.size() * 100), entry(moisture, 7), 0);
        assertEquals(View.VISIBLE, data.findViewById(R.id.my_garden_chart_bar_watering).getVisibility());

        data.findViewById(R.id.my_garden_text_month).performClick();
        // Switching to month reuses the same chart and waits for it to hold 24 x values.
        waitUntil("the month's moisture", () -> moisture.getData().getXValCount() == 24);
    }

    @Test
    public void todaysPies() {
        ZoneDataActivity data = openData();
        PieChart pie = data.findViewById(R.id.item_my_garden_moisture_pieChart);
        // Waits until the first pie label is filled, not only until data exists.
        waitUntil("today's readings", () -> pie.getData() != null && !pie.getData().getXVals().get(0).isEmpty());
        data.findViewById(R.id.my_garden_am_day).performClick();
        int first = (int) (today().get(0).getAsJsonObject().get("moisture").getAsDouble() * 100);
        // The morning view labels the pie with the first reading of the day as a truncated
        // percentage.
        assertEquals(String.valueOf(first), pie.getData().getXVals().get(0));
        JsonArray today = today();
        // The afternoon view is checked only when there are more than 12 readings, and it shows
        // the reading at index 12.
        if (today.size() > 12) {
            data.findViewById(R.id.my_garden_pm_day).performClick();
            int noon = (int) (today.get(12).getAsJsonObject().get("moisture").getAsDouble() * 100);
            assertEquals(String.valueOf(noon), pie.getData().getXVals().get(0));
        }
    }
}
