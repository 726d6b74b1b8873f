/*
 * Runs watering from the water-now screen and checks the outcome both on screen and in the `rest`
 * server. waterNow logs in, waits until the home tile and the app are ready, opens the screen and
 * waits for zone rows. The tests then tap time and start controls and check two things: the stop
 * button becomes visible and device 101 reports WATERING. manualRuns reads back which zones
 * received manual runs.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.WaterNowActivity;

import org.junit.Test;

public class WaterNowTest extends GardenTest {

    WaterNowActivity waterNow() {
        MainActivity main = logInAsDemo();
        // The tile must be shown, not only present, before it is clicked, and waitUntilAppListens
        // returns first.
        waitUntil("home", () -> main.findViewById(R.id.water_now_view) != null && main.findViewById(R.id.water_now_view).isShown());
        waitUntilAppListens();
        main.findViewById(R.id.water_now_view).performClick();
        WaterNowActivity w = (WaterNowActivity) follow(main);
        // Zone rows are filled after the screen opens, so later taps wait for the grid to have
        // children.
        waitUntil("zones", () -> ((GridView) w.findViewById(R.id.item_zone_list)).getChildCount() > 0);
        return w;
    }

    /** The zones of the manual runs the stand-in holds, in order. */
    static String manualRuns() {
        // A TreeSet sorts and removes repeats: runs for 1012, 1011 and 1012 print as "[1011,
        // 1012]", the form the tests compare.
        java.util.TreeSet<Long> zones = new java.util.TreeSet<>();
        for (JsonElement e : rest.schedules(101))
            if ("MANUAL".equals(e.getAsJsonObject().get("source").getAsString()))
                zones.add(e.getAsJsonObject().get("zone_id").getAsLong());
        return zones.toString();
    }

    void startedAndShown(WaterNowActivity w) {
        waitUntil("the stop button", () -> w.findViewById(R.id.btn_view).getVisibility() == View.VISIBLE);
        // The check comes after the stop button is shown, so the device status has been updated by
        // then.
        assertEquals("WATERING", rest.device(101).get("status").getAsString());
    }

    @Test
    public void waterAllZonesNow() {
        WaterNowActivity w = waterNow();
        for (int i = 0; i < 3; i++)
            tap(w.findViewById(R.id.zones_time_plus));
        // Three taps on the all-zones plus control set the shared time to two minutes.
        assertEquals("02:00", text(w.getWindow().getDecorView(), R.id.zones_time_text));
        tap(w.findViewById(R.id.start_water_icon));
        startedAndShown(w);
        // Starting from the all-zones control makes one manual run per enabled zone, five here.
        assertEquals("[1011, 1012, 1013, 1014, 1021]", manualRuns());
    }

    GridView grid(WaterNowActivity w) {
        return w.findViewById(R.id.item_zone_list);
    }

    @Test
    public void waterOneZoneNow() {
        WaterNowActivity w = waterNow();
        // The second row of the grid; its own plus and start controls water only that zone.
        View row = grid(w).getChildAt(1);
        tap(row.findViewById(R.id.item_zone_time_plus));
        tap(row.findViewById(R.id.item_start_water_icon));
        startedAndShown(w);
        assertEquals("[1012]", manualRuns());
    }

    /** Waters all zones for a minute from the water-now screen. */
    WaterNowActivity allZonesForAMinute() {
        WaterNowActivity w = waterNow();
        tap(w.findViewById(R.id.zones_time_plus));
        tap(w.findViewById(R.id.zones_time_plus));
        tap(w.findViewById(R.id.start_water_icon));
        startedAndShown(w);
        return w;
    }

    @Test
    public void stopWatering() {
        // Watering must already be running, so the stop button exists to tap.
        WaterNowActivity w = allZonesForAMinute();
        tap(w.findViewById(R.id.stop_water_btn));
        // Stopping hides the stop button again and the device goes back to ONLINE.
        waitUntil("idle again", () -> w.findViewById(R.id.btn_view).getVisibility() == View.GONE);
        assertEquals("ONLINE", rest.device(101).get("status").getAsString());
    }

    @Test
    public void watchCountdowns() {
        WaterNowActivity w = allZonesForAMinute();
        TextView first = grid(w).getChildAt(0).findViewById(R.id.item_time_text);
        // The row's time turns into a countdown starting "00:" once watering runs.
        waitUntil("a countdown", () -> first.getText().toString().startsWith("00:"));
        String before = first.getText().toString();
        // Two seconds of clock change the shown countdown.
        advance(2000);
        assertNotEquals(before, first.getText().toString());
    }
}
