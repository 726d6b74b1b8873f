package com.teldevio.home;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.teldevio.home.activity.ActiveWindowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActiveWindowTest extends GardenTest {

    static JsonArray windows() {
        return rest.group(101).getAsJsonObject("setting").getAsJsonArray("active_windows");
    }

    // W32
    @Test
    public void limitWateringToWindows() {
        Activity prefs = setting(R.id.setting_preference);
        prefs.findViewById(R.id.active_window).performClick();
        ActiveWindowActivity w = (ActiveWindowActivity) follow(prefs);
        ((Switch) w.findViewById(R.id.window_two_enabled_switch)).setChecked(true);
        w.findViewById(R.id.top_right_text).performClick();
        waitUntil("the windows saved", () -> windows().get(1).getAsJsonObject().get("enabled").getAsBoolean());
        // the screen closes, or first tells when the windows take effect
        waitUntil("closed or told", () -> w.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog effective = ShadowAlertDialog.getLatestAlertDialog();
        if (!w.isFinishing() && effective != null && effective.isShowing())
            effective.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("closed", w::isFinishing);
        assertTrue(windows().get(0).getAsJsonObject().get("enabled").getAsBoolean());
        assertTrue(windows().toString(), windows().get(1).getAsJsonObject().get("local_start_time").getAsString().contains("18:00"));
    }
}
