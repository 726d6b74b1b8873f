package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.BluetoothConnectActivity;
import com.teldevio.home.activity.ConnectBleDeviceActivity;
import com.teldevio.home.activity.DeviceWifiControllerActivity;
import com.teldevio.home.activity.LoginActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.ProgramDetailsActivity;
import com.teldevio.home.activity.ProgramsActivity;
import com.teldevio.home.activity.TestBleSensorDataShowActivity;
import com.teldevio.home.activity.WaterNowActivity;
import com.teldevio.home.fragment.HomePageFragment;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.stub.ble.BleProduct;
import com.teldevio.stub.device.MqttDevices.Played;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;

/** Bluetooth products: the Balcony's valve and new ones, played behind Robolectric's Bluetooth shadows. */
public class BleTest extends GardenTest {
    /**
     * The Balcony's valve, recreated and advertised for each test; tests read its received
     * commands, programs, delay and watering state.
     */
    BleProduct valve;

    /**
     * Runs before each test so the Bluetooth statics are reset before the valve is advertised into
     * the new Application.
     */
    @Before
    public void valveInRange() {
        // the app's Bluetooth statics outlive a test's Application: start each test as a new process
        BleAPI.release();
        BluetoothClientBLEV2Adapter.connectMac = "";
        valve = new BleProduct("C0:FF:EE:00:00:01", "Teldevio_HFT_0001", new Played("PXB100001", "VALVE_TIMER", "PIXIE-B1", 1, "1.2.0"))
                .advertise(app());
    }

    @After
    public void unlink() {
        try {
            // getAdapter throws IllegalStateException when no screen created the client, the case
            // the catch below covers.
            BleAPI.getAdapter().cleanAll();
        } catch (IllegalStateException notStarted) {
            // no Bluetooth screen ran
        }
    }

    /** Logs in and opens the Balcony from the home tab's garden list; the home tab links to its valve. */
    MainActivity balcony() {
        MainActivity main = logInAsDemo();
        // Garden 201 is the Balcony; the wait below confirms the home fragment has switched by its
        // title text, not merely that the call returned.
        switchGarden(main, 201);
        waitUntil("the Balcony", () -> HomePageFragment.instance.getView() != null
                && "Balcony".equals(text(HomePageFragment.instance.getView(), R.id.home_title_text)));
        return main;
    }

    @Test
    public void homeReconnectsAndSyncs() { // home tab: reconnect and sync the Balcony's valve
        balcony();
        // The battery value only reaches the server after the app has linked to the valve and read
        // it, so this wait stands for a completed sync.
        waitUntil("the valve's battery on the server", () -> rest.device(201).get("battery_level").getAsDouble() == 0.8);
        assertTrue(valve.received.toString(), valve.time != null && valve.received.contains("log_info"));
    }

    /** Taps the bottom button of a pairing step and follows to the next screen. */
    Activity next(Activity step) {
        step.findViewById(R.id.button_setup).performClick();
        return follow(step);
    }

    /** Follows to the next screen of the given type, past the system's screens (permission requests). */
    Activity followTo(Activity from, Class<?> type) {
        // Same draining as the install tests' followTo, except that passing Activity.class accepts
        // the next explicit intent of any class while still skipping implicit ones.
        waitUntil(type.getSimpleName(), () -> {
            android.content.Intent i;
            while ((i = shadowOf(from).peekNextStartedActivity()) != null
                    && (i.getComponent() == null || type != Activity.class && !i.getComponent().getClassName().equals(type.getName())))
                shadowOf(from).getNextStartedActivity();
            return i != null;
        });
        return follow(from);
    }

    /** Picks the product in the scan list and waits for the confirm step that it leads to. */
    ConnectBleDeviceActivity pick(Activity scan, String name) {
        ListView list = scan.findViewById(R.id.listView);
        // The scan list's items are maps; the wait holds until one has the product's name under
        // "name", since the entry appears only after the scan finds the advertisement.
        waitUntil("the valve in the scan list", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (name.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("name")))
                    return true;
            return false;
        });
        tapItem(list, "name", name);
        ConnectBleDeviceActivity confirm = (ConnectBleDeviceActivity) followTo(scan, ConnectBleDeviceActivity.class);
        // The confirm step is ready once its bottom button reads the "done" string, which it shows
        // after the link and status exchange finish.
        waitUntil("the status", () -> confirm.getString(R.string.done).equals(
                ((TextView) confirm.findViewById(R.id.button_setup)).getText().toString()));
        return confirm;
    }

    @Test
    public void rePairsTheValve() {
        MainActivity main = balcony();
        ZoneScreens.tab(main, R.string.navigationSettingsBarTitle);
        main.findViewById(R.id.setting_controller).performClick();
        Activity details = follow(main);
        waitUntil("the valve's page", () -> details.findViewById(R.id.device_rematch).isShown());
        details.findViewById(R.id.device_rematch).performClick();
        // From the valve's details, the re-match screen leads through two pairing steps to the
        // scan list, where the valve is picked by name.
        ConnectBleDeviceActivity confirm = pick(next(next(follow(details))), valve.name);
        assertTrue(valve.received.contains("device_status"));
        assertEquals("ONLINE", rest.device(201).get("status").getAsString());
        confirm.findViewById(R.id.button_setup).performClick();
        // The screen after the confirm step shows the serial of the product that was linked, which
        // must be the valve's.
        assertEquals(valve.played.serial, text(follow(confirm).getWindow().getDecorView(), R.id.serial_number));
    }

    @Test
    public void watersNowAndStopsOverBluetooth() { // on the Balcony's valve
        MainActivity main = balcony();
        waitUntil("the link", () -> rest.device(201).get("battery_level").getAsDouble() == 0.8);
        main.findViewById(R.id.water_now_view).performClick();
        WaterNowActivity w = (WaterNowActivity) follow(main);
        GridView grid = w.findViewById(R.id.item_zone_list);
        waitUntil("the zone", () -> grid.getChildCount() > 0);
        // Three taps on the first zone's plus button raise its run time before watering starts.
        for (int i = 0; i < 3; i++)
            grid.getChildAt(0).findViewById(R.id.item_zone_time_plus).performClick();
        grid.getChildAt(0).findViewById(R.id.item_start_water_icon).performClick();
        waitUntil("the valve watering", () -> valve.isWatering());
        // A manual run is recorded on the server by enabling program 37, which the stop button
        // later turns off again.
        assertTrue(rest.program(37).get("enabled").getAsBoolean());
        waitUntil("the stop button", () -> w.findViewById(R.id.btn_view).getVisibility() == View.VISIBLE);
        w.findViewById(R.id.stop_water_btn).performClick();
        waitUntil("the manual program off", () -> !rest.program(37).get("enabled").getAsBoolean());
        // The valve must already have stopped by the time the server shows the manual program
        // disabled.
        assertFalse(valve.isWatering());
        waitUntil("the start button", () -> w.findViewById(R.id.btn_view).getVisibility() == View.GONE);
    }

    @Test
    public void sendsTheRainDelayToTheValve() { // rain delay on a Bluetooth valve's garden
        MainActivity main = balcony();
        waitUntil("the link", () -> rest.device(201).get("battery_level").getAsDouble() == 0.8);
        main.findViewById(R.id.rain_delay_view).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.delay_days)).setText("3");
        ((CheckBox) dialog.getCustomView().findViewById(R.id.include_today)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the delay on the valve", () -> valve.delay != null);
        assertEquals(LocalDate.now().toString(), valve.delay.get("start_on").getAsString());
        String end = rest.index("demo", 201).getAsJsonObject("current_group").getAsJsonObject("info").get("rain_delay_end_on").getAsString();
        // Only the first ten characters are compared, the date part of the server's value, which
        // matches the valve's date-only format shown by start_on.
        assertEquals(end.substring(0, 10), valve.delay.get("end_on").getAsString());
        waitUntil("done", () -> "Success".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.rain_delay_view).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        waitUntil("the delay cancelled on the valve", () -> valve.received.contains("cancle_delay") && valve.delay == null);
        assertTrue(rest.skips(201).isEmpty());
    }

    /** The Balcony's programs, once its valve is linked. */
    ProgramsActivity balconyPrograms() {
        MainActivity main = balcony();
        // Programs are opened only after the link has synced, so saving can be sent to the valve
        // straight away.
        waitUntil("the link", () -> rest.device(201).get("battery_level").getAsDouble() == 0.8);
        ZoneScreens.tab(main, R.string.navigationSettingsBarTitle);
        main.findViewById(R.id.setting_program).performClick();
        return (ProgramsActivity) follow(main);
    }

    @Test
    public void sendsProgramsToTheValve() { // on a Bluetooth valve's garden
        ProgramsActivity programs = balconyPrograms();
        // The first row is the Balcony's existing program 33, named Balcony Evening.
        shadowOf((ListView) programs.findViewById(R.id.setting_restrictions_list)).performItemClick(0);
        ProgramDetailsActivity d = (ProgramDetailsActivity) follow(programs);
        EditText name = d.findViewById(R.id.text_program_name);
        assertEquals("Balcony Evening", name.getText().toString());
        name.setText("Evening");
        // This option sets the repeat to even days, which the valve must receive as EVENDAY.
        d.findViewById(R.id.program_details_text3).performClick(); // even days
        d.findViewById(R.id.top_right_text).performClick();
        // The details screen finishes only after the save completes, so waiting for it orders the
        // asserts after the server and valve updates.
        waitUntil("saved", d::isFinishing);
        assertEquals("Evening", rest.program(33).get("name").getAsString());
        assertEquals(1, valve.programs.size());
        assertEquals(33, valve.programs.get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals("EVENDAY", valve.programs.get(0).getAsJsonObject().get("repeat_opt").getAsString());
        ListView list = programs.findViewById(R.id.setting_restrictions_list);
        // populateItems builds the list's rows so the first row's next-run text can be read.
        shadowOf(list).populateItems();
        assertTrue(text(list.getChildAt(0), R.id.item_next_water_time).startsWith(programs.getString(R.string.nextIn)));
        // The start time is unchanged by the edit, so the valve still holds 19:00:00.
        assertEquals("19:00:00", valve.programs.get(0).getAsJsonObject().get("start_time").getAsString());

        shadowOf((ListView) programs.findViewById(R.id.setting_restrictions_list)).performItemClick(0);
        ProgramDetailsActivity again = (ProgramDetailsActivity) follow(programs);
        again.findViewById(R.id.program_delete).performClick();
        waitUntil("deleted", again::isFinishing);
        // Deleting removes the program from both the server and the valve, leaving the valve with
        // none.
        assertEquals(null, rest.program(33));
        assertEquals(0, valve.programs.size());
    }

    @Test
    public void deletesAProgramFromTheListOffTheValve() { // on the Balcony's valve
        ProgramsActivity programs = balconyPrograms();
        ListView list = programs.findViewById(R.id.setting_restrictions_list);
        // The top-right button switches the list into its delete mode, which shows each row's
        // delete icon and then its delete text.
        programs.findViewById(R.id.top_right_text).performClick();
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.item_delete_image).performClick();
        list.getChildAt(0).findViewById(R.id.item_delete_text).performClick();
        // Messages from before the confirmation are dropped so that program_infos below can only
        // come from the delete.
        valve.received.clear();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the list without it", () -> list.getAdapter().getCount() == 0);
        assertEquals(null, rest.program(33));
        assertTrue(valve.received.contains("program_infos"));
        assertEquals(0, valve.programs.size());
    }

    /** Starts a new program hours from now, clear of the Balcony Evening (19:00): a start that overlaps is refused. */
    String startsAt(ProgramDetailsActivity d) {
        // Before noon it picks 15:00, otherwise 03:00; at 10:30 that is 15:00, at 14:00 it is
        // 03:00, both hours away from the 19:00 evening program.
        String hour = LocalTime.now().getHour() < 12 ? "15" : "03";
        d.findViewById(R.id.program_details_time).performClick();
        Dialog time = ShadowDialog.getLatestDialog();
        wheels(time, hour, "00");
        tapText(time, "OK");
        return hour + ":00:00";
    }

    /** What the valve holds of the Balcony's program of that name on the REST stand-in. */
    JsonObject onValve(String name) {
        // Matches the server's program by name, then finds the valve's copy by the same id;
        // AssertionError lists the valve's programs when none matches.
        for (JsonObject p : rest.programs(201))
            if (name.equals(p.get("name").getAsString()))
                for (JsonElement e : valve.programs)
                    if (e.getAsJsonObject().get("id").equals(p.get("id")))
                        return e.getAsJsonObject();
        throw new AssertionError(name + " not on the valve: " + valve.programs);
    }

    @Test
    public void sendsANewRepeatingProgramToTheValve() { // on the Balcony's valve
        ProgramDetailsActivity d = newProgram(balconyPrograms(), R.id.setting_programs_add, "Morning");
        String start = startsAt(d);
        // This option sets the weekly repeat that the valve must receive as WEEKLY.
        d.findViewById(R.id.program_details_text6).performClick();
        save(d);
        JsonObject sent = onValve("Morning");
        assertEquals("WEEKLY", sent.get("repeat_opt").getAsString());
        assertEquals(start, sent.get("start_time").getAsString());
        // Two programs: the existing evening one plus the new one.
        assertEquals(2, valve.programs.size());
    }

    @Test
    public void sendsAOneTimeProgramToTheValve() { // on the Balcony's valve
        ProgramsActivity programs = balconyPrograms();
        ProgramDetailsActivity d = newProgram(programs, R.id.setting_programs_oneTime_add, "Soak");
        String start = startsAt(d);
        LocalDate tomorrow = startsTomorrow(d);
        save(d);
        JsonObject sent = onValve("Soak");
        assertEquals("NONE", sent.get("repeat_opt").getAsString());
        assertEquals(tomorrow.toString(), sent.get("start_on").getAsString());
        assertEquals(start, sent.get("start_time").getAsString());
        back(programs);
        // After returning to the list, the one-time list holds exactly the new program.
        assertEquals(1, ((ListView) programs.findViewById(R.id.setting_programs_oneTime_list)).getAdapter().getCount());
    }

    @Test
    public void addsABluetoothValve() {
        BleProduct added = new BleProduct("C0:FF:EE:00:00:02", "Teldevio_HFT_0002", new Played("PXB100002", "VALVE_TIMER", "PIXIE-B1", 1, "1.2.0"))
                .advertise(app());
        MainActivity main = balcony();
        main.findViewById(R.id.home_addDevices).performClick();
        Activity select = follow(main);
        ListView products = select.findViewById(R.id.listView);
        tapItem(products, "id", com.teldevio.home.spriteData.ProductType.VALVE.index);
        tapItem(products, "itemNames", "Pixie-B1");
        Activity info = next(follow(select));
        String[] fields = {"Porch Valve", "62701", "12 Garden Lane", "Springfield", "IL"};
        int[] ids = {R.id.account_change_edit1, R.id.account_change_edit2, R.id.account_change_edit3, R.id.account_change_edit4, R.id.account_change_edit5};
        for (int i = 0; i < ids.length; i++)
            ((TextView) info.findViewById(ids[i])).setText(fields[i]);
        info.findViewById(R.id.button_next).performClick();
        Activity step = followTo(info, ConnectBleDeviceActivity.class);
        // The pairing flow can show a varying number of steps before the Bluetooth scan, so the
        // button is tapped until that screen is reached.
        while (!(step instanceof BluetoothConnectActivity))
            step = next(step);
        ConnectBleDeviceActivity confirm = pick(step, added.name);
        assertTrue(added.received.toString(), added.received.contains("device_status"));
        JsonObject device = null;
        // The new device's id is not known ahead, so ids 1000 to 1099 are searched for the one
        // whose serial matches the added valve.
        for (long id = 1000; id < 1100 && device == null; id++)
            if (rest.device(id) != null && "PXB100002".equals(rest.device(id).get("serial").getAsString()))
                device = rest.device(id);
        assertEquals("ONLINE", device.get("status").getAsString());
        assertEquals("PIXIE-B1", device.get("model").getAsString());
        assertEquals(confirm.getString(R.string.installationAddValveSuccessInstruction), text(confirm.getWindow().getDecorView(), R.id.install_text));
    }

    @Test
    public void showsANewSensorsLiveDataOverBluetooth() {
        BleProduct sensor = new BleProduct("C0:FF:EE:00:00:03", "Teldevio_PLS_0003", new Played("WSP200001", "PLANT_SENSOR", "WHISPERER-B1", 0, "1.1.0"))
                .advertise(app());
        LoginActivity login = openLogin();
        login.findViewById(R.id.test_run).performClick();
        Activity testRun = follow(login);
        tapItem(testRun.findViewById(R.id.test_listView), "id", com.teldevio.home.spriteData.ProductType.SENSOR.index);
        Activity set = follow(testRun);
        set.findViewById(R.id.next).performClick();
        set.findViewById(R.id.next).performClick();
        // The wizard either links to the sensor (its MAC becomes the adapter's connectMac) or
        // moves on by itself; one more Next is tapped only when no screen was started.
        waitUntil("the sensor linked", () -> sensor.mac.equals(BluetoothClientBLEV2Adapter.connectMac) || shadowOf(set).peekNextStartedActivity() != null);
        if (shadowOf(set).peekNextStartedActivity() == null)
            set.findViewById(R.id.next).performClick();
        Activity show = followTo(set, TestBleSensorDataShowActivity.class);
        // The reading shown must begin with 21.50, the temperature the simulated sensor reports.
        waitUntil("the readings", () -> text(show.getWindow().getDecorView(), R.id.temperature_text).startsWith("21.50"));
        assertTrue(sensor.received.contains("device_info") && sensor.received.contains("sensor_data_info"));
    }

    @Test
    public void changesAHubsWifiOverBluetooth() {
        // The hub product reuses the account's existing hub record, so the app finds it as an
        // already known device.
        BleProduct hub = new BleProduct("C0:FF:EE:00:00:04", "Teldevio_HUB_0004", devices.get("HBZ100001")).advertise(app());
        MainActivity main = logInAsDemo();
        ZoneScreens.tab(main, R.string.navigationSettingsBarTitle);
        main.findViewById(R.id.setting_hub).performClick();
        Activity hubs = follow(main);
        GridView items = hubs.findViewById(R.id.hub_items);
        waitUntil("the hub", () -> items.getAdapter() != null && items.getAdapter().getCount() > 0);
        // The adapter builds the first cell directly because the grid may not have laid out its
        // children yet.
        items.getAdapter().getView(0, null, items).findViewById(R.id.hub_details).performClick();
        Activity details = follow(hubs);
        details.findViewById(R.id.hub_change_wifi).performClick();
        Activity step = follow(details);
        // At most ten taps through the steps, stopping at the Wi-Fi screen; moved is an array so
        // the lambda can set it.
        for (int i = 0; i < 10 && !(step instanceof DeviceWifiControllerActivity); i++) {
            Activity s = step;
            boolean[] moved = {false};
            s.findViewById(R.id.button_setup).performClick();
            try {
                // An AssertionError from waitUntil means the tap started no screen, so the same
                // step is tapped again.
                waitUntil("the next step", () -> moved[0] = shadowOf(s).peekNextStartedActivity() != null);
            } catch (AssertionError stillHere) {
                // a step that arms itself on the first tap
            }
            if (moved[0])
                step = followTo(s, Activity.class);
        }
        Activity wifi = step;
        ListView networks = wifi.findViewById(R.id.listView);
        waitUntil("the hub's networks", () -> networks.getAdapter() != null && networks.getAdapter().getCount() > 1);
        // The first network is picked, and the asserts below expect it to be HomeNet.
        networks.performItemClick(null, 0, 0);
        android.app.AlertDialog form = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.password)).setText("garden-pass");
        form.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the credentials on the hub", () -> hub.wifi != null);
        assertEquals("HomeNet", hub.wifi.get("ssid").getAsString());
        assertEquals("garden-pass", hub.wifi.get("password").getAsString());
    }
}
