/*
 * Exercises the device, hub, sensor-firmware and sharing screens of demo's garden, checking both
 * what the screens show and what rest records afterwards. Helpers build each path the same way:
 * open the Settings tab, tap a row, follow the started screen, then tap list rows found by their
 * shown text. Each step advances the clock or polls with waitUntil before reading views, because
 * loading and saving finish asynchronously. Results between screens are handed back by hand
 * through the Robolectric shadows.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.view.BottomBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Device and hub details, installing a product, firmware status and shares, from demo's garden. */
public class DevicesTest extends AppTest {

    /** Taps the view and follows to the screen it started. */
    private Activity open(Activity screen, int id) {
        // getNextStartedActivity removes each intent it returns, so this drains intents queued
        // earlier; otherwise follow could open an older screen instead of the one the click
        // starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // screens the app opened by itself before (permission or alarm settings)
        }
        screen.findViewById(id).performClick();
        advance(10);
        return follow(screen);
    }

    /** The Settings tab of the main screen, then one of its rows. */
    private Activity setting(MainActivity main, int rowId) {
        BottomBar bar = main.findViewById(R.id.bottom_bar);
        String title = main.getString(R.string.navigationSettingsBarTitle);
        // Tabs are matched by content description against the localized title, and every match is
        // clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (title.contentEquals(bar.getChildAt(i).getContentDescription())) {
                bar.getChildAt(i).performClick();
            }
        }
        // Lets the tab's content load before the row is looked up.
        advance(10);
        return open(main, rowId);
    }

    /** Taps the row of the list that shows the text. */
    private void tapRow(Activity screen, int listId, String shown) {
        // Gives the list time to fill; rows not yet laid out have no child views to search.
        advance(10);
        AbsListView list = screen.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), shown)) {
                // The child index is passed as the position, which matches the adapter position
                // only while the list shows its first item at the top.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                advance(10);
                return;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    /**
     * Searches the view tree depth first for a TextView whose text contains the given text, so
     * "Valve" also matches "Patio Valve".
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Presses the positive button of the most recent dialog, which must be a MaterialDialog or the
     * cast fails.
     */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Demo's garden has two devices: Settings, the device list, then the named device's details. */
    private Activity deviceDetails(MainActivity main, String name) {
        Activity devices = setting(main, R.id.setting_controller);
        tapRow(devices, R.id.devices_list, name);
        return follow(devices);
    }

    /** Types a new text on the text screen the given one opened, saves it, and hands the result back. */
    private void rename(Activity screen, int rowId, String name) {
        Activity edit = open(screen, rowId);
        ((EditText) edit.findViewById(R.id.edittext_content)).setText(name);
        edit.findViewById(R.id.top_right_text).performClick();
        // Robolectric does not deliver activity results by itself, so the edit screen's result
        // code and data are passed to the opener under the request it started.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The opener's own save button then sends the name, and its finishing marks the save as
        // done.
        screen.findViewById(R.id.top_right_text).performClick();
        waitUntil("the saved name", screen::isFinishing);
    }

    @Test
    public void viewDeviceDetails() {
        Activity details = deviceDetails(logInAsDemo(), "Patio Valve");
        assertEquals("Patio Valve", text(details.findViewById(android.R.id.content), R.id.name_text));
        assertEquals("PXZ100001", text(details.findViewById(android.R.id.content), R.id.serial_number));
        assertEquals("1.2.0", text(details.findViewById(android.R.id.content), R.id.software_version));
        assertTrue(text(details.findViewById(android.R.id.content), R.id.device_percentage).startsWith("80"));
    }

    @Test
    public void renameDevice() {
        Activity details = deviceDetails(logInAsDemo(), "Back Garden");
        rename(details, R.id.device_name, "Front Garden");
        // Checks both the record rest holds and the app's Device cache, so a rename that updates
        // only one side fails.
        assertEquals("Front Garden", rest.device(101).get("name").getAsString());
        assertEquals("Front Garden", Device.get(101).name);
    }

    @Test
    public void removeDevice() {
        Activity details = deviceDetails(logInAsDemo(), "Patio Valve");
        details.findViewById(R.id.device_remove).performClick();
        confirm();
        // Peeks so the intent stays queued for the check below, which consumes it.
        waitUntil("the main screen", () -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Device 102 must be gone from rest and from the app's cache.
        assertNull(rest.device(102));
        assertNull(Device.get(102));
    }

    private static String extra(Activity from, Intent intent, int key) {
        // Intent extra keys are string resources, so the key is read from the activity's resources
        // before the extra is looked up.
        return intent.getStringExtra(from.getString(key));
    }

    @Test
    public void chooseZigbeeValveAndHubToInstall() {
        MainActivity main = logInAsDemo();
        Activity select = open(main, R.id.home_addDevices);
        // The same list is tapped three times, its rows changing between taps; the third tap, on
        // the hub, starts the link screen.
        tapRow(select, R.id.listView, "Valve");
        tapRow(select, R.id.listView, "Pixie-Z1");
        tapRow(select, R.id.listView, "Garden Hub");
        Intent link = shadowOf(select).getNextStartedActivity();
        assertTrue(link.getComponent().getClassName().endsWith("LinkZigbeeDeviceActivity"));
        assertEquals("ZIGBEEVALVE", extra(select, link, R.string.intent_key_product_type));
        // The device handed to the link screen carries hub_id 11, the hub that the hub tests
        // rename and remove.
        assertEquals(11, ((Device) link.getSerializableExtra(select.getString(R.string.intent_key_device))).hub_id);
    }

    @Test
    public void reconnectControllerToWifi() {
        // Set before logging in, so the status is already in the data the app loads at login.
        rest.setDeviceStatus(101, "SETUP");
        MainActivity main = logInAsDemo();
        Activity setup = open(main, R.id.home_support_setup);
        Intent wizard = open(setup, R.id.setup_begin).getIntent();
        assertEquals("changeProductWifi", extra(setup, wizard, R.string.intent_key_step_type));
        assertEquals("CONTROLLER", extra(setup, wizard, R.string.intent_key_product_type));
        assertEquals("wifiConnect", extra(setup, wizard, R.string.intent_key_connect_type));
        // Defaults to 0, so a missing page number fails instead of passing.
        assertEquals(3, wizard.getIntExtra(setup.getString(R.string.intent_key_page_num), 0));
    }

    /** Settings, hubs: the hub list of demo's garden. */
    private Activity hubs() {
        Activity hubs = setting(logInAsDemo(), R.id.setting_hub);
        // Lets the hub grid and the linked-device list fill before callers read them.
        advance(10);
        return hubs;
    }

    private Activity hubDetails(Activity hubs) {
        AbsListView grid = hubs.findViewById(R.id.hub_items);
        // Opens the first hub's details from its own details button rather than from the row; the
        // grid must hold at least one hub.
        grid.getChildAt(0).findViewById(R.id.hub_details).performClick();
        return follow(hubs);
    }

    @Test
    public void viewHubsAndLinkedDevices() {
        Activity hubs = hubs();
        assertTrue(shows(hubs.findViewById(R.id.hub_items), "Garden Hub"));
        assertTrue(shows(hubs.findViewById(R.id.linked_item_list), "Patio Valve"));
        Activity details = hubDetails(hubs);
        assertEquals("HBZ100001", text(details.findViewById(android.R.id.content), R.id.serial_number));
    }

    @Test
    public void renameHub() {
        Activity hubs = hubs();
        rename(hubDetails(hubs), R.id.hub_name, "Shed Hub");
        assertEquals("Shed Hub", rest.hub(11).get("name").getAsString());
        advance(10);
        assertTrue(shows(hubs.findViewById(R.id.hub_items), "Shed Hub"));
    }

    @Test
    public void removeHub() {
        Activity hubs = hubs();
        Activity details = hubDetails(hubs);
        details.findViewById(R.id.hub_remove).performClick();
        // A hub with a linked Zigbee device is refused with this message rather than removed.
        assertEquals(details.getString(R.string.hubSettingRemoveFailOnZigbeeDevice),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // the linked valve goes first
        List<Boolean> gone = new ArrayList<>();
        // The valve is destroyed through the app's Device model; the list serves as a flag the
        // callback can set, since a lambda cannot assign a local.
        Device.get(102).destroy(v -> gone.add(true), e -> { });
        waitUntil("the valve removed", () -> !gone.isEmpty());
        // The details screen is opened again so that it reads the hub without the valve.
        details = hubDetails(hubs);
        details.findViewById(R.id.hub_remove).performClick();
        confirm();
        // A fresh copy is needed because details was reassigned, and the lambda below needs an
        // effectively final variable.
        Activity removing = details;
        waitUntil("the hub removed", removing::isFinishing);
        assertNull(rest.hub(11));
        advance(10);
        // After the removal, the hub list on the first screen is empty.
        assertEquals(0, ((AbsListView) hubs.findViewById(R.id.hub_items)).getAdapter().getCount());
    }

    @Test
    public void checkSensorFirmware() {
        Activity sensors = setting(logInAsDemo(), R.id.setting_sensor);
        tapRow(sensors, R.id.setting_restrictions_list, "Lawn Sensor");
        // follow(sensors) opens the sensor screen the tap started, and open then taps its firmware
        // check.
        Activity firmware = open(follow(sensors), R.id.sensor_check_update_firmware);
        View status = firmware.findViewById(R.id.check_update_status_new);
        View latest = firmware.findViewById(R.id.check_update_latest_version);
        // both show until the check answers
        waitUntil("the firmware status", () -> status.getVisibility() == View.VISIBLE && latest.getVisibility() == View.GONE);
        assertTrue(text(firmware.findViewById(android.R.id.content), R.id.check_update_firmware).endsWith("1.1.0"));
    }

    @Test
    public void listSharedUsers() {
        Activity users = setting(logInAsDemo(), R.id.setting_shares);
        advance(10);
        assertTrue(shows(users.findViewById(R.id.player_list), "guest@example.com"));
        // Demo's one share is a player, so the manager list has none.
        assertEquals(0, ((AbsListView) users.findViewById(R.id.manager_list)).getAdapter().getCount());
    }

    @Test
    public void removeSharedUser() {
        Activity users = setting(logInAsDemo(), R.id.setting_shares);
        // The top-right action is tapped before the row controls, then the clock is advanced so
        // the rows are drawn.
        users.findViewById(R.id.top_right_text).performClick();
        advance(10);
        View row = ((AbsListView) users.findViewById(R.id.player_list)).getChildAt(0);
        row.findViewById(R.id.item_device_user_image).performClick();
        row.findViewById(R.id.item_device_user_delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits on rest first and then on the list, so both the server change and the redraw are
        // checked.
        waitUntil("the share removed", () -> rest.shares(101).isEmpty());
        waitUntil("the emptied list", () -> ((AbsListView) users.findViewById(R.id.player_list)).getAdapter().getCount() == 0);
    }

    @Test
    public void shareWithManagerByEmail() {
        Activity users = setting(logInAsDemo(), R.id.setting_shares);
        Activity add = open(users, R.id.manager_add);
        ((EditText) add.findViewById(R.id.user_email)).setText("alice@example.com");
        add.findViewById(R.id.top_right_text).performClick();
        waitUntil("the share saved", add::isFinishing);
        List<JsonObject> shares = rest.shares(101);
        // Two shares: the one demo's device already has plus the new one.
        assertEquals(2, shares.size());
        // Matches the email anywhere in the share's JSON text, so the check does not depend on
        // which field holds it.
        JsonObject alice = shares.stream().filter(o -> o.toString().contains("alice@example.com")).findFirst().orElse(null);
        assertNotNull(alice);
        assertEquals("MANAGER", alice.get("relationship").getAsString());
    }

    // what is refused stays on the stand-in
    @Test
    public void refusesRemovingDeviceWithSensorAndSharingNoEmail() {
        MainActivity main = logInAsDemo();
        Activity details = deviceDetails(main, "Back Garden");
        details.findViewById(R.id.device_remove).performClick();
        assertEquals(details.getString(R.string.deviceSettingRemoveFailOnSensor),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // The refused removal leaves device 101 in rest.
        assertNotNull(rest.device(101));
        Activity add = open(setting(main, R.id.setting_shares), R.id.player_add);
        ((EditText) add.findViewById(R.id.user_email)).setText("  ");
        add.findViewById(R.id.top_right_text).performClick();
        assertEquals(add.getString(R.string.shareEmptyEmail),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertEquals(1, rest.shares(101).size());
    }

    // a player's view is read-only
    @Test
    public void playerSeesDeviceWithoutRemoveOrSave() {
        Activity details = deviceDetails(logIn(openLogin(), "guest", "guest1234"), "Back Garden");
        assertEquals("SPR6A0001", text(details.findViewById(android.R.id.content), R.id.serial_number));
        assertEquals(View.GONE, details.findViewById(R.id.device_remove).getVisibility());
        // An empty top-right text means no save action is offered.
        assertEquals("", text(details.findViewById(android.R.id.content), R.id.top_right_text));
    }
}
