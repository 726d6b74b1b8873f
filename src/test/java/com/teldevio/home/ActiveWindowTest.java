package com.teldevio.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;

import com.google.gson.JsonArray;
import com.teldevio.home.activity.ActiveWindowActivity;
import com.teldevio.home.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ActiveWindowTest extends GardenTest {

    static JsonArray windows() {
        return rest.group(601).getAsJsonObject("setting").getAsJsonArray("active_windows");
    }

    @Test
    public void limitWateringToWindows() {
        // the row shows for a Wi-Fi valve's garden
        MainActivity main = logInAsDemo();
        switchGarden(main, 601);
        Activity prefs = setting(main, R.id.setting_preference);
        prefs.findViewById(R.id.active_window).performClick();
        ActiveWindowActivity w = (ActiveWindowActivity) follow(prefs);
        // One tap on each switch, which the final checks expect to leave window one off and window
        // two on.
        w.findViewById(R.id.window_one_enabled_switch).performClick();
        w.findViewById(R.id.window_two_enabled_switch).performClick();
        // window two starts a minute after window one (5:00): at any hour the notice names 05:01
        // only when it takes the window that is on
        w.findViewById(R.id.window_two_start_time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(5, 1);
        ok(ShadowDialog.getLatestDialog());
        w.findViewById(R.id.top_right_text).performClick();
        // The notice after the save is waited for rather than expected at once.
        waitUntil("the notice", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        String notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The notice must start with the resource text and end with the start time as hh:mm:ss;
        // the message itself is the failure text.
        assertTrue(notice, notice.startsWith(app().getString(R.string.deviceSettingActiveWindowEffetiveTime)) && notice.endsWith(" 05:01:00"));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        waitUntil("closed", w::isFinishing);
        assertFalse(windows().get(0).getAsJsonObject().get("enabled").getAsBoolean());
        assertTrue(windows().get(1).getAsJsonObject().get("enabled").getAsBoolean());
        // The stored start time must hold the chosen 05:01; the whole array is the failure text.
        assertTrue(windows().toString(), windows().get(1).getAsJsonObject().get("local_start_time").getAsString().contains("05:01"));
    }
}
