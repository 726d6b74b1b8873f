package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.InstallationControllerActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.stub.device.MqttDevices.Played;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** The jobs that reach the garden's devices through the MQTT broker. */
public class MqttJobsTest extends AppTest {

    // Home: the controller's Wi-Fi signal on the home tab
    @Test
    public void signalStrengthOnHomeTab() throws Exception {
        devices.get("SPR12B001").rssi = -45;
        // the corporate account opens on its first site, Oak Street Park: one controller
        Activity home = loginTo("corp", "corp1234");
        waitUntil("the controller's report", () -> CurrentDeviceGroup.getCurrent().getMasterDeviceRssi(301) == -45);
        // the home draws the signal that the controller's next report finds stored (here: it reconnects)
        devices.restart("SPR12B001");
        ImageView icon = home.findViewById(R.id.status_icon);
        waitUntil("two bars", () -> icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null
                && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.wifi_connected_rssi2);
    }

    // GetDevices from another phone: this phone reloads the garden and redraws home
    @Test
    public void otherPhonesChangeReloadsHome() throws Exception {
        MainActivity main = logInAsDemo();
        rest.setDeviceStatus(101, "STANDBY");
        otherPhone("SPR6A0001/user", "GetDevices");
        TextView status = main.findViewById(R.id.status_text);
        String standby = CurrentDeviceGroup.getCurrent().getWifiStatusString(com.teldevio.home.spriteData.Device.DeviceStatus.STANDBY);
        waitUntil("standby on home", () -> standby.equals(status.getText().toString()));
    }

    // the address opened from the regulations closes when another phone's change reloads the garden
    @Test
    public void otherPhonesChangeClosesRegulationAddress() throws Exception {
        Activity regulations = settings(logInAsDemo(), R.id.setting_regulation);
        waitUntil("the regulations", () -> ((ViewGroup) regulations.findViewById(R.id.regulation_items)).getChildCount() > 1);
        regulations.findViewById(R.id.regulation_address).performClick();
        Activity address = follow(regulations);
        waitUntilAppListens();
        otherPhone("SPR6A0001/user", "GetDevices");
        waitUntil("the address closed", address::isFinishing);
    }

    // GetZones from another phone that turned a zone off: the home's zone cards follow
    @Test
    public void otherPhonesZoneChangeReloadsZones() throws Exception {
        MainActivity main = logInAsDemo();
        android.widget.GridView zones = main.findViewById(R.id.home_zone_list);
        waitUntil("the zone cards", () -> zones.getAdapter() != null && zones.getAdapter().getCount() == 5);
        String token = http("POST", "/app/v1/login.json", null, "{\"name\":\"demo\",\"password\":\"demo1234\",\"version\":\"9.0\"}")
                .get("access_token").getAsString();
        http("PUT", "/app/v1/zones/1014.json", token, "{\"enabled\":false}");
        otherPhone("SPR6A0001/user", "GetZones");
        waitUntil("four zone cards", () -> zones.getAdapter().getCount() == 4);
    }

    // valve diagnostic of a SPARK controller
    @Test
    public void valveDiagnostic() throws Exception {
        if (devices.get("SPK8A0001") == null)
            devices.add(new Played("SPK8A0001", "IRRIGATION_CONTROLLER", "SPARK-8", 3, "3.2.0"));
        // as the REST stand-in keeps the Front Yard's valves: the lawn's shorted, the flower bed's open
        devices.get("SPK8A0001").wiring.put(2, 1);
        devices.get("SPK8A0001").wiring.put(3, 2);
        MainActivity main = (MainActivity) loginTo("carol", "carol1234");
        Activity details = settings(main, R.id.setting_controller);
        details.findViewById(R.id.device_valve_test).performClick();
        waitUntil("the test result", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("Lawn"));
        String result = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
        assertTrue(result, result.contains("Hedge: " + app().getString(R.string.ValveStatusNormal)));
        assertTrue(result, result.contains("Lawn: " + app().getString(R.string.ValveStatusShort)));
    }

    // the wizard confirms the new controller online, asking again until it answers
    @Test
    public void newProductConfirmedOnline() throws Exception {
        Activity wizard = confirmNewProduct("SPR6A0002");
        TextView button = wizard.findViewById(R.id.button_setup);
        // the first ask goes unanswered; the product is plugged in before the next one, 10 s later
        runFor(5000);
        devices.get("SPR6A0002").online = true;
        waitLong("done", 20, () -> button.isShown() && app().getString(R.string.done).equals(button.getText().toString()));
    }

    // a product that never answers within the minute: "Try again" sets it up once more from the reset step
    @Test
    public void newProductOfflineOffersRetry() throws Exception {
        Activity wizard = confirmNewProduct("SPR6A0003");
        TextView button = wizard.findViewById(R.id.button_setup);
        waitLong("try again", 75, () -> button.isShown());
        assertEquals(app().getString(R.string.installationStepTryAgain), button.getText().toString());
        button.performClick();
        Intent again = shadowOf(wizard).getNextStartedActivity();
        assertEquals(3, again.getIntExtra(app().getString(R.string.intent_key_page_num), 0));
        assertEquals("repeatInstallProduct", again.getStringExtra(app().getString(R.string.intent_key_step_type)));
    }

    /** Logs in and opens the wizard's last step for a controller that is not online yet. */
    private Activity confirmNewProduct(String serial) throws Exception {
        if (devices.get(serial) == null)
            devices.add(new Played(serial, "IRRIGATION_CONTROLLER", "SPRITE-6", 6, "3.2.0"));
        devices.get(serial).online = false;
        logInAsDemo();
        // as DeviceWifiControllerActivity starts it once the product is registered
        Intent next = new Intent(app(), InstallationControllerActivity.class)
                .putExtra(app().getString(R.string.intent_key_common_serial), serial)
                .putExtra(app().getString(R.string.intent_key_step_type), "installProduct")
                .putExtra(app().getString(R.string.intent_key_connect_type), "wifiConnect")
                .putExtra(app().getString(R.string.intent_key_product_type), "CONTROLLER")
                .putExtra(app().getString(R.string.intent_key_product_model), "SPRITE-6")
                .putExtra(app().getString(R.string.intent_key_page_num), 5);
        return launch(InstallationControllerActivity.class, next);
    }

    // link a new Zigbee valve to the garden's hub
    @Test
    public void linkZigbeeValveThroughHub() throws Exception {
        devices.add(new Played("PXZ100002", "VALVE_TIMER", "PIXIE-Z1", 1, "1.3.0").waitingToJoin("HBZ100001"));
        // the user lets the app fill the valve's address from the phone's location
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = logInAsDemo();
        main.findViewById(R.id.home_addDevices).performClick();
        Activity select = follow(main);
        ListView products = select.findViewById(R.id.listView);
        tapItem(products, "id", com.teldevio.home.spriteData.ProductType.VALVE.index);
        tapItem(products, "itemNames", "Pixie-Z1");
        tapItem(products, "hubId", 11L);
        Activity link = follow(select);
        link.findViewById(R.id.button_setup).performClick();
        Activity info = follow(link);
        String[] fields = {"Shed Valve", "62701", "12 Garden Lane", "Springfield", "IL"};
        int[] ids = {R.id.account_change_edit1, R.id.account_change_edit2, R.id.account_change_edit3, R.id.account_change_edit4, R.id.account_change_edit5};
        for (int i = 0; i < ids.length; i++)
            ((TextView) info.findViewById(ids[i])).setText(fields[i]);
        info.findViewById(R.id.button_next).performClick();
        waitUntil("the hub check", () -> shadowOf(info).peekNextStartedActivity() != null);
        link = follow(info);
        for (int page = 3; page <= 5; page++) {
            View next = link.findViewById(R.id.button_setup);
            waitLong("page " + page, 20, () -> next.isShown());
            next.performClick();
            link = follow(link);
        }
        TextView done = link.findViewById(R.id.button_setup);
        // the app asks the hub after 30 s and the new valve after 30 s more, in real time
        waitLong("the valve online", 80, () -> done.isShown() && app().getString(R.string.done).equals(done.getText().toString()));
        JsonObject added = null;
        for (long id = 1000; id < 1100 && added == null; id++)
            if (rest.device(id) != null && "PXZ100002".equals(rest.device(id).get("serial").getAsString()))
                added = rest.device(id);
        assertEquals(11, added.get("hub_id").getAsLong());
    }

    // over-the-air update of the soil sensor, tracked until the cloud has the new version
    @Test
    public void firmwareUpdateTrackedToTheEnd() throws Exception {
        devices.onFirmwareInstalled(rest::setSoftwareVersion);
        Activity sensor = sensorDetails();
        sensor.findViewById(R.id.sensor_check_update_firmware).performClick();
        Activity update = follow(sensor);
        waitUntil("update offered", () -> update.findViewById(R.id.check_update_status_new).getVisibility() == View.VISIBLE
                && update.findViewById(R.id.check_update_latest_version).getVisibility() == View.GONE);
        update.findViewById(R.id.check_for_updates).performClick();
        waitUntil("confirm", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        devices.restart("WSP100001");
        waitUntil("success", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && app().getString(R.string.checkUpdateSuccess).equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        assertEquals("1.2.0", rest.sensor(21).get("sw_version").getAsString());
    }

    // two-point calibration of the soil sensor, in air then in wet soil
    @Test
    public void soilSensorCalibration() throws Exception {
        Played wsp = devices.get("WSP100001");
        wsp.readings.put("m_u", 50);
        wsp.readings.put("m_l", 50);
        Activity sensor = sensorDetails();
        sensor.findViewById(R.id.sensor_calibrate).performClick();
        Activity calibrate = follow(sensor);
        View step = calibrate.findViewById(R.id.step_button);
        TextView instruction = calibrate.findViewById(R.id.text_instruction);
        step.performClick();
        step.performClick();
        waitUntil("air done", () -> app().getString(R.string.sensorCalibrateSoilPrepareInstruction).equals(instruction.getText().toString()));
        wsp.readings.put("m_u", 300);
        wsp.readings.put("m_l", 300);
        step.performClick();
        waitUntil("soil done", () -> app().getString(R.string.sensorCalibrateCompletelInstruction).equals(instruction.getText().toString()));
        step.performClick();
        waitUntil("saved", calibrate::isFinishing);
        // the averages of the readings in air and in wet soil
        assertTrue(rest.sensor(21).toString(), Math.abs(rest.sensor(21).get("air_upper").getAsInt() - 50) <= 1);
        assertTrue(rest.sensor(21).toString(), Math.abs(rest.sensor(21).get("wet_lower").getAsInt() - 300) <= 1);
    }

    // live readings of the zone's sensor on the zone data screen
    @Test
    public void liveReadingsOnZoneData() throws Exception {
        devices.get("WSP100001").readings.put("m_u", 300);
        devices.get("WSP100001").readings.put("m_l", 300);
        MainActivity main = logInAsDemo();
        View root = main.findViewById(android.R.id.content);
        waitUntil("the zone cards", () -> find(root, R.id.sensor_icon) != null);
        // the card of the zone the sensor serves
        ((View) find(root, R.id.sensor_icon).getParent()).findViewById(R.id.data_icon).performClick();
        Activity zone = follow(main);
        zone.findViewById(R.id.my_garden_live).performClick();
        LineChart moisture = zone.findViewById(R.id.sensor_realtime_chart_moi);
        waitUntil("a live point", () -> moisture.getData() != null && !entries(moisture).isEmpty() && entries(moisture).get(0).getVal() == 97f);
    }

    private static java.util.List<?extends com.github.mikephil.charting.data.Entry> entries(LineChart chart) {
        return ((com.github.mikephil.charting.data.DataSet<?>) chart.getData().getDataSets().get(0)).getEntries();
    }


    /** The home tab connects the app to the broker; a device screen subscribes only once it is up. */
    @Override
    protected MainActivity logInAsDemo() {
        MainActivity main = super.logInAsDemo();
        waitUntil("the app's MQTT connection", MqttAPI::isReady);
        return main;
    }

    private Activity loginTo(String name, String password) {
        com.teldevio.home.activity.LoginActivity login = openLogin();
        com.teldevio.home.customView.LoginSegmentControlView segment = login.findViewById(R.id.login_segment_control);
        segment.selectTab(2);
        typeInto(segment, name);
        ((com.teldevio.home.customView.CustomInputView) login.findViewById(R.id.login_password)).setInputText(password);
        login.findViewById(R.id.login_button).performClick();
        waitUntil("the first screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity first = follow(login);
        waitUntil("the app's MQTT connection", MqttAPI::isReady);
        return first;
    }

    /** Opens the Settings tab and taps one of its rows. */
    private Activity settings(MainActivity main, int row) {
        ViewGroup bar = main.findViewById(R.id.bottom_bar);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        waitUntil("the settings tab", () -> main.findViewById(row) != null && main.findViewById(row).isShown());
        main.findViewById(row).performClick();
        return follow(main);
    }

    private Activity sensorDetails() {
        Activity sensors = settings(logInAsDemo(), R.id.setting_sensor);
        ListView list = sensors.findViewById(R.id.setting_restrictions_list);
        waitUntil("the sensors", () -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        return follow(sensors);
    }

    private static View find(View root, int id) {
        if (root.getId() == id && root.isShown())
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        return null;
    }

    /** Another phone of the garden tells its apps that it changed something. */
    private static void otherPhone(String topic, String action) throws Exception {
        MqttClient phone = new MqttClient(brokerUri, "other_phone", new MemoryPersistence());
        phone.connect();
        phone.publish(topic, ("{\"action\":\"" + action + "\",\"params\":{},\"sender\":\"user_android_other\"}").getBytes(StandardCharsets.UTF_8), 1, false);
        phone.disconnect();
        phone.close();
    }

    /** A request of the other phone to the REST service. */
    private static JsonObject http(String method, String path, String token, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(rest.apiDomain() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return com.google.gson.JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** waitUntil for waits that the app takes in real time on its own threads. */
    private void waitLong(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            runFor(50);
        }
    }

    private void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            advance(50);
        }
    }
}
