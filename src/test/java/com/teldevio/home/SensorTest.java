/*
 * These tests drive the app the way a user would. Each one logs in, goes through the Settings tab
 * to the sensor list, taps a sensor by name and lands on its details screen. From there a field is
 * changed, either in a dialog answered with pick or on a sub-screen whose result is handed back
 * with returnResult. The save button then writes the change, and the test checks the sensor or
 * zone record that `rest` holds. Sensor 21 is the one read back after opening "Lawn Sensor" in the
 * demo garden. Sensor 22 and zone 5011 are the ones read back after switching to the "Herb
 * Planter" garden.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.mattyork.colours.Colour;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.SensorDetailsActivity;
import com.teldevio.home.activity.SensorsActivity;
import com.teldevio.home.view.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sensor list and sensor details, from the app's start against the REST stand-in. */
public class SensorTest extends SettingsBase {

    /** From the app's start to the details of the named sensor in the current garden. */
    SensorDetailsActivity openSensor(MainActivity main, String name) {
        // The sensor row sits on the Settings tab. The cast on follow's result fails at once if
        // that row opened some other screen.
        openSettings(main);
        main.findViewById(R.id.setting_sensor).performClick();
        SensorsActivity list = (SensorsActivity) follow(main);
        tapRow(list.findViewById(R.id.setting_restrictions_list), name);
        return (SensorDetailsActivity) follow(list);
    }

    /**
     * Taps save and waits until the details screen finishes, then checks that the success toast
     * was shown. Callers read `rest` only after this returns, so the saved values are already
     * there.
     */
    void save(SensorDetailsActivity details) {
        details.findViewById(R.id.top_right_text).performClick();
        waitUntil("the save", details::isFinishing);
        assertEquals(app().getString(R.string.commonSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browseSensorsAndViewStatus() {
        // The expected serial, battery and firmware texts are those of the demo garden's Lawn
        // Sensor.
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        assertEquals("WSP100001", text(details.getWindow().getDecorView(), R.id.sensor_details_serial_text));
        assertEquals("90%", text(details.getWindow().getDecorView(), R.id.sensor_details_battery_text));
        assertEquals("1.1.0", text(details.getWindow().getDecorView(), R.id.sensor_details_soft_version));
    }

    @Test
    public void renameSensor() {
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        // The name row opens a separate edit screen. The new name shows on the details screen only
        // after returnResult passes the edit screen's result back. It reaches `rest` only when
        // save runs.
        details.findViewById(R.id.sensor_details_name).performClick();
        Activity edit = follow(details);
        ((EditText) edit.findViewById(R.id.edittext_content)).setText("Front Lawn Probe");
        edit.findViewById(R.id.top_right_text).performClick();
        returnResult(details, edit);
        assertEquals("Front Lawn Probe", text(details.getWindow().getDecorView(), R.id.sensor_details_name_text));
        save(details);
        // The read goes to sensor 21, the server-side record behind the row named "Lawn Sensor".
        assertEquals("Front Lawn Probe", rest.sensor(21).get("name").getAsString());
    }

    @Test
    public void deleteSensorFromList() {
        MainActivity main = logInAsDemo();
        openSettings(main);
        main.findViewById(R.id.setting_sensor).performClick();
        SensorsActivity list = (SensorsActivity) follow(main);
        // The top-right text switches the list into edit mode, which is what makes the delete
        // controls act.
        list.findViewById(R.id.top_right_text).performClick();
        ListView rows = list.findViewById(R.id.setting_restrictions_list);
        // Builds row 0 straight from the adapter, so the test needs no layout pass to reach the
        // row's delete buttons.
        View row = rows.getAdapter().getView(0, null, rows);
        // Deleting takes the image tap, then the text tap, then the positive button of the confirm
        // dialog, in that order.
        row.findViewById(R.id.item_delete_image).performClick();
        row.findViewById(R.id.item_delete_text).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once row 0 is deleted the count falls to 0, so the demo garden lists just this one
        // sensor.
        waitUntil("the sensor gone", () -> rows.getAdapter().getCount() == 0);
        assertNull(rest.sensor(21));
        // After a delete the list reloads, and that reload ends with the same success toast that
        // save checks.
        waitUntil("the reload", () -> app().getString(R.string.commonSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    // a viewer gets no edit action, so no delete
    @Test
    public void viewerCannotEditSensorList() {
        // The guest account logs in with viewer rights in the group.
        MainActivity main = logIn(openLogin(), "guest", "guest1234");
        openSettings(main);
        main.findViewById(R.id.setting_sensor).performClick();
        SensorsActivity list = (SensorsActivity) follow(main);
        // A viewer's list shows an empty label and has no click listener, so edit mode cannot be
        // reached.
        assertEquals("", text(list.getWindow().getDecorView(), R.id.top_right_text));
        assertFalse(list.findViewById(R.id.top_right_text).hasOnClickListeners());
    }

    @Test
    public void setLedColourAndMode() {
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        details.findViewById(R.id.sensor_details_light).performClick();
        // The first child of the dialog's custom view holds the swatch grids. The grid's child at
        // index 1 is the swatch whose colour the final assertion expects, Colour.skyBlueColor().
        ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
        ViewGroup grid = (ViewGroup) swatches.getChildAt(0);
        grid.getChildAt(1).performClick();
        // The auto row turns out as the "NIGHT" light mode in the saved record.
        details.findViewById(R.id.sensor_details_auto).performClick();
        save(details);
        int sky = Colour.skyBlueColor();
        JsonObject s = rest.sensor(21);
        // The colour is stored as a JSON array of its red, green and blue parts, split out of the
        // packed int with Color.red, green and blue.
        assertEquals("[" + Color.red(sky) + "," + Color.green(sky) + "," + Color.blue(sky) + "]",
                s.get("light_color").toString());
        assertEquals("NIGHT", s.get("light_mode").getAsString());
    }

    @Test
    public void setReportAndCollectIntervals() {
        // The collect and report rows are used only with develop_mode on. The finally block turns
        // the static flag back off so it cannot leak into the tests that run later.
        SpriteConfig.develop_mode = true;
        try {
            SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
            details.findViewById(R.id.sensor_details_collect).performClick();
            // "2 hours" is saved as collect_interval 7200, which is 2 × 3600 seconds.
            pick("2 hours");
            details.findViewById(R.id.sensor_details_report).performClick();
            // the wheel opens on the row's value
            assertEquals(text(details.getWindow().getDecorView(), R.id.sensor_details_report_text),
                    ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view_wv)).getSeletedItem());
            // "6 hours" is saved as report_interval 3, not in seconds as the collect interval is.
            pick("6 hours");
            save(details);
        } finally {
            SpriteConfig.develop_mode = false;
        }
        assertEquals(7200, rest.sensor(21).get("collect_interval").getAsInt());
        assertEquals(3, rest.sensor(21).get("report_interval").getAsInt());
    }

    @Test
    public void chooseZonesAndMasterZone() {
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        details.findViewById(R.id.sensor_details_zones).performClick();
        Activity zones = follow(details);
        // Tapping row 1 adds a second zone to the one already chosen, giving [1011,1012]. After
        // that the master-zone row is checked to be visible.
        tapRow(zones.findViewById(R.id.setting_program_zones_list), 1);
        zones.findViewById(R.id.top_back).performClick();
        returnResult(details, zones);
        assertEquals(View.VISIBLE, details.findViewById(R.id.sensor_master_zone).getVisibility());
        details.findViewById(R.id.sensor_master_zone).performClick();
        Activity master = follow(details);
        // On the master-zone screen, row 1 picks zone 1012, the second zone of the two.
        tapRow(master.findViewById(R.id.setting_program_zones_list), 1);
        returnResult(details, master);
        save(details);
        assertEquals("[1011,1012]", rest.sensor(21).get("zones").toString());
        assertEquals(1012, rest.sensor(21).get("master_zone").getAsLong());
    }

    @Test
    public void setWateringThresholds() {
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        details.findViewById(R.id.sensor_details_watering).performClick();
        Activity watering = follow(details);
        watering.findViewById(R.id.moisture_skip_watering).performClick();
        // The percentage is stored as a fraction: "60%" becomes 0.6 and "25%" becomes 0.25.
        pick("60%");
        watering.findViewById(R.id.zone_moisture_add_watering).performClick();
        pick("25%");
        watering.findViewById(R.id.zone_duration).performClick();
        // "15 minutes" is saved as sys_mp_duration 15.
        pick("15 minutes");
        watering.findViewById(R.id.top_back).performClick();
        returnResult(details, watering);
        save(details);
        JsonObject s = rest.sensor(21);
        assertEquals(0.6, s.get("sys_mc_value").getAsDouble(), 1e-6);
        assertEquals(0.25, s.get("sys_mp_value").getAsDouble(), 1e-6);
        assertEquals(15, s.get("sys_mp_duration").getAsInt());
    }

    /**
     * Switches to the "Herb Planter" garden and opens the sensor of the same name there. Tests
     * that start here read back sensor 22 and zone 5011.
     */
    SensorDetailsActivity openStandAlone() {
        MainActivity main = logInAsDemo();
        switchGarden(main, "Herb Planter");
        return openSensor(main, "Herb Planter");
    }

    @Test
    public void setStandAloneAlerts() {
        SensorDetailsActivity details = openStandAlone();
        details.findViewById(R.id.sensor_details_watering).performClick();
        Activity alerts = follow(details);
        ((CompoundButton) alerts.findViewById(R.id.recommendation_switch)).performClick();
        alerts.findViewById(R.id.moisture_notification).performClick();
        pick("35%");
        // The offline and rapid-decrease switches are turned on. Rapid increase is never touched
        // and is saved as false.
        alerts.findViewById(R.id.offline_switch).performClick();
        alerts.findViewById(R.id.rapid_decrease_switch).performClick();
        alerts.findViewById(R.id.top_back).performClick();
        returnResult(details, alerts);
        save(details);
        assertEquals("TIMER", rest.zone(5011).get("smart").getAsString());
        JsonObject s = rest.sensor(22);
        assertEquals(0.35, s.get("notify_low_threshold").getAsDouble(), 1e-6);
        assertTrue(s.get("notify_offline").getAsBoolean());
        assertTrue(s.get("notify_rapid_decrease").getAsBoolean());
        assertFalse(s.get("notify_rapid_increase").getAsBoolean());
    }

    @Test
    public void turnSelfLearningOff() {
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        details.findViewById(R.id.sensor_self_learning).performClick();
        Activity learning = follow(details);
        // One tap on the switch saves sl_en as false on the Lawn Sensor.
        learning.findViewById(R.id.self_learning_switch).performClick();
        learning.findViewById(R.id.top_back).performClick();
        returnResult(details, learning);
        save(details);
        assertFalse(rest.sensor(21).get("sl_en").getAsBoolean());
    }

    @Test
    public void turnContinuousMonitoringOn() {
        SensorDetailsActivity details = openStandAlone();
        details.findViewById(R.id.sensor_continuous_monitoring).performClick();
        Activity monitoring = follow(details);
        // One tap on the switch makes the saved dynamic_interval 10.
        monitoring.findViewById(R.id.continuous_monitoring_switch).performClick();
        monitoring.findViewById(R.id.top_back).performClick();
        returnResult(details, monitoring);
        save(details);
        assertEquals(10, rest.sensor(22).get("dynamic_interval").getAsInt());
    }

    @Test
    public void deleteSensorFromDetails() {
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        details.findViewById(R.id.sensor_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the positive button confirms, the details screen finishes, and sensor 21 is then
        // expected to be gone from `rest`.
        waitUntil("the delete", details::isFinishing);
        assertNull(rest.sensor(21));
        waitUntil("the reload", () -> app().getString(R.string.commonSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void moveToAnotherWifiEntry() {
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        details.findViewById(R.id.sensor_change_wifi).performClick();
        Activity install = follow(details);
        // The install screen opens in its Wi-Fi change flow, which is set through these two intent
        // extras.
        assertEquals("changeProductWifi", install.getIntent().getStringExtra(app().getString(R.string.intent_key_step_type)));
        assertEquals("wifiConnect", install.getIntent().getStringExtra(app().getString(R.string.intent_key_connect_type)));
    }

    @Test
    public void viewerSeesNoOperationsNorDevelopRows() {
        SensorDetailsActivity details = openSensor(logIn(openLogin(), "guest", "guest1234"), "Lawn Sensor");
        // isShown is false if the view or any of its ancestors is not visible, so the rows are
        // hidden from a viewer however they are laid out.
        assertFalse(details.findViewById(R.id.sensor_change_wifi).isShown());
        assertFalse(details.findViewById(R.id.sensor_details_collect).isShown());
    }

    @Test
    public void checkFirmwareFromSensor() {
        SensorDetailsActivity details = openSensor(logInAsDemo(), "Lawn Sensor");
        details.findViewById(R.id.sensor_check_update_firmware).performClick();
        Activity firmware = follow(details);
        // The firmware screen fills in its info after it opens, so the button is pressed only once
        // the new-status view is visible.
        waitUntil("the firmware info", () -> firmware.findViewById(R.id.check_update_status_new).getVisibility() == View.VISIBLE);
        firmware.findViewById(R.id.check_for_updates).performClick();
        // The check finishes by showing a MaterialDialog whose text names version 1.2.0. The test
        // waits for that dialog, then accepts it.
        waitUntil("the offer of 1.2.0", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("1.2.0"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting the offer makes the setup view visible.
        assertEquals(View.VISIBLE, firmware.findViewById(R.id.check_update_setup).getVisibility());
    }

    @Test
    public void editStandAlonePlantProfile() {
        SensorDetailsActivity details = openStandAlone();
        details.findViewById(R.id.sensor_details_plant).performClick();
        Activity zone = follow(details);
        zone.findViewById(R.id.zone_details_container).performClick();
        Activity select = follow(zone);
        // Choosing "Raised bed" saves the zone's container as "BED".
        tapRow(select.findViewById(R.id.zone_details_select_list), "Raised bed");
        returnResult(zone, select);
        zone.findViewById(R.id.top_right_text).performClick();
        // The zone screen saves by itself and finishes, with no save on the sensor's details
        // screen.
        waitUntil("the zone saved", zone::isFinishing);
        assertEquals("BED", rest.zone(5011).get("container").getAsString());
    }

    @Test
    public void standAloneSensorWithRemindersIsKept() {
        SensorDetailsActivity details = openStandAlone();
        details.findViewById(R.id.sensor_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // advance(0) runs the tasks already queued, so the dialog listing the reminders exists
        // before it is read.
        advance(0);
        // the dialog lists the reminders that use the sensor's zone
        assertTrue(rowOf(ShadowDialog.getLatestDialog().findViewById(R.id.item_zone_dilog), "Feed the herbs") >= 0);
        // Sensor 22 is still stored, because the delete stopped at the reminder dialog.
        assertNotNull(rest.sensor(22));
    }
}
