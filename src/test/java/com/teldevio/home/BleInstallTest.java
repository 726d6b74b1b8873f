package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.DeviceWifiControllerActivity;
import com.teldevio.home.activity.InstallationControllerActivity;
import com.teldevio.home.activity.LoginActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.TestControllerWaterActivity;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.view.WheelView;
import com.teldevio.stub.ble.BleProduct;
import com.teldevio.stub.device.MqttDevices.Played;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** Products set up over Bluetooth LE: the install wizard and the test-run tool, against BleProduct. */
public class BleInstallTest extends AppTest {

    /**
     * Both statics survive between tests, so a stale adapter or remembered MAC would make the next
     * test's wizard skip scanning or link to a product from an earlier test.
     */
    @Before
    public void newProcess() {
        // the app's Bluetooth statics outlive a test's Application
        BleAPI.release();
        BluetoothClientBLEV2Adapter.connectMac = "";
    }

    @After
    public void unlink() {
        // develop_mode is a static flag that the test-run test switches on; clearing it here keeps
        // it from changing the login screen in later tests.
        SpriteConfig.develop_mode = false;
        try {
            // getAdapter throws IllegalStateException when nothing created the client, which the
            // catch below absorbs.
            BleAPI.getAdapter().cleanAll();
        } catch (IllegalStateException notStarted) {
            // no screen started the shared client
        }
    }

    /** A product fresh from its box: in Bluetooth range, and on MQTT once it has the home Wi-Fi. */
    private BleProduct unbox(String mac, String name, String serial, String model, String category, int zones, String version) throws Exception {
        // The Played record is added only when its serial is missing, so unboxing the same serial
        // twice reuses the MQTT side instead of adding a duplicate.
        if (devices.get(serial) == null)
            devices.add(new Played(serial, category, model, zones, version));
        return new BleProduct(mac, name, devices.get(serial)).advertise(app());
    }

    /** Logs in and picks the product (and model) under the home tab's add entry: the wizard's first page. */
    private Activity firstPage(ProductType type, String model) {
        MainActivity main = logInAsDemo();
        main.findViewById(R.id.home_addDevices).performClick();
        Activity select = follow(main);
        ListView products = select.findViewById(R.id.listView);
        // The first tap selects the product category by its "id" entry; the second, skipped when
        // model is null (the hub has no model list), selects the model by its display name.
        tapItem(products, "id", type.index);
        if (model != null)
            tapItem(products, "itemNames", model);
        return follow(select);
    }

    /** From the first page, begins a new group: the name page. */
    private Activity begin(ProductType type, String model) {
        Activity first = firstPage(type, model);
        first.findViewById(R.id.button_setup).performClick();
        return follow(first);
    }

    /** From the name page: the reset step, then the step that scans, links and reads device_info. */
    private Activity reach(Activity info) {
        // Next leaves the name page for the reset step, and the reset step's button leads to the
        // scan-and-link step; both hops use followTo because system screens such as permission
        // requests can be started in between.
        info.findViewById(R.id.button_next).performClick();
        Activity reset = followTo(info, InstallationControllerActivity.class);
        reset.findViewById(R.id.button_setup).performClick();
        return followTo(reset, InstallationControllerActivity.class);
    }

    /** Waits for the wizard's last step to find the product online. */
    private void online(Activity confirm) {
        TextView done = confirm.findViewById(R.id.button_setup);
        // The step counts as finished only once its bottom button is visible and reads the "done"
        // string; a button that shows different text is still waiting for the product.
        waitUntil("the product online", () -> done.isShown() && confirm.getString(R.string.done).equals(done.getText().toString()));
    }

    /** The account's product with that serial, as the REST stand-in holds it. */
    private JsonObject registered(String serial) {
        // Hubs are listed whole in the index and are returned as they are, while group devices
        // carry only an id there, so their full record is fetched with rest.device; AssertionError
        // is thrown if neither list holds the serial.
        JsonObject index = rest.index("demo", 0);
        for (JsonElement h : index.getAsJsonArray("hubs"))
            if (serial.equals(h.getAsJsonObject().get("serial").getAsString()))
                return h.getAsJsonObject();
        for (JsonElement g : index.getAsJsonArray("groups"))
            for (JsonElement d : g.getAsJsonObject().getAsJsonArray("devices"))
                if (serial.equals(d.getAsJsonObject().get("serial").getAsString()))
                    return rest.device(d.getAsJsonObject().get("id").getAsLong());
        throw new AssertionError(serial + " not registered");
    }

    @Test
    public void addsASparkControllerOverBluetooth() throws Exception {
        BleProduct spark = unbox("C0:FF:EE:00:01:01", "Teldevio_IRC_0101", "SPK8N0001", "SPARK-8", "IRRIGATION_CONTROLLER", 8, "3.2.1");
        Activity info = begin(ProductType.CONTROLLER, "Spark-8");
        // Five fields fill the name page's five edits in order, from the group name to the state.
        String[] fields = {"Front Lawn", "62701", "12 Garden Lane", "Springfield", "IL"};
        int[] ids = {R.id.account_change_edit1, R.id.account_change_edit2, R.id.account_change_edit3, R.id.account_change_edit4, R.id.account_change_edit5};
        for (int i = 0; i < ids.length; i++)
            ((TextView) info.findViewById(ids[i])).setText(fields[i]);
        Activity wifi = followTo(reach(info), DeviceWifiControllerActivity.class);
        ListView networks = wifi.findViewById(R.id.listView);
        // More than one entry is required, so the test waits for the controller's scan results
        // rather than a list with a single entry.
        waitUntil("the networks the controller sees", () -> networks.getAdapter() != null && networks.getAdapter().getCount() > 1);
        tapItem(networks, "personName", "HomeNet");
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.password)).setText("garden-pass");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The credentials travel to the controller over Bluetooth, so the wait is on the product's
        // recorded wifi object rather than on any screen.
        waitUntil("the credentials on the controller", () -> spark.wifi != null);
        assertEquals("HomeNet", spark.wifi.get("ssid").getAsString());
        assertEquals("garden-pass", spark.wifi.get("password").getAsString());
        // Moves time on by 15,000 ms so the wizard's delayed work after sending the credentials
        // has run before the last step is followed.
        advance(15_000);
        online(followTo(wifi, InstallationControllerActivity.class));
        JsonObject device = registered("SPK8N0001");
        assertEquals("SPARK-8", device.get("model").getAsString());
        // The model, zone count and version registered on the server must be the ones the product
        // reported in its device_info reply.
        assertEquals(8, device.get("zone_num").getAsInt());
        assertEquals("3.2.1", device.get("sw_version").getAsString());
        assertTrue(spark.received.toString(), spark.received.contains("device_info"));
    }

    // a controller added to the garden's own group: after Back from the step it opens, Next works again
    @Test
    public void nextWorksAgainAfterBackWhenJoiningTheGroup() {
        Activity first = firstPage(ProductType.CONTROLLER, "Spark-8");
        first.findViewById(R.id.noButton).performClick();
        // Depending on the account, noButton either starts the next screen at once or shows a
        // dialog first; the dialog's expand entry is tapped only when no screen was started.
        if (shadowOf(first).peekNextStartedActivity() == null)
            ShadowDialog.getLatestDialog().findViewById(R.id.install_group_expand).performClick();
        Activity info = follow(first);
        ((TextView) info.findViewById(R.id.account_change_edit1)).setText("Side Lawn");
        TextView next = info.findViewById(R.id.button_next);
        next.performClick();
        followTo(info, InstallationControllerActivity.class).onBackPressed();
        // Going back from the installation step and then from the name page returns to the page
        // whose Next was tapped, where the button must be enabled again.
        back(info);
        assertTrue(next.isEnabled());
    }

    @Test
    public void addsAHubOverEthernet() throws Exception {
        BleProduct hub = unbox("C0:FF:EE:00:01:02", "Teldevio_HUB_0102", "HBZ200001", "HUB-Z1", "HUB", 0, "2.0.0");
        Activity info = begin(ProductType.HUB, null);
        ((TextView) info.findViewById(R.id.account_change_edit1)).setText("Garage Hub");
        Activity scan = reach(info);
        // The link-choice dialog appears only after the hub is found, so both the dialog and its
        // Ethernet entry must exist before tapping.
        waitUntil("the choice of link", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eth_connect) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eth_connect).performClick();
        Activity ethernet = followTo(scan, InstallationControllerActivity.class);
        ethernet.findViewById(R.id.button_setup).performClick();
        advance(15_000);
        online(followTo(ethernet, InstallationControllerActivity.class));
        assertEquals("Garage Hub", registered("HBZ200001").get("name").getAsString());
        assertTrue(hub.received.toString(), hub.received.contains("ethernet_info"));
    }

    @Test
    public void testRunWatersASparksZoneOverBluetooth() {
        BleProduct spark = new BleProduct("C0:FF:EE:00:01:03", "Teldevio_IRC_0103", new Played("SPK8T0001", "IRRIGATION_CONTROLLER", "SPARK-8", 8, "3.2.1"))
                .advertise(app());
        // Without this flag the login screen's test_run entry is not reached.
        SpriteConfig.develop_mode = true; // as the login screen's developer switch sets it
        LoginActivity login = openLogin();
        login.findViewById(R.id.test_run).performClick();
        Activity run = follow(login);
        ListView products = run.findViewById(R.id.test_listView);
        tapItem(products, "id", ProductType.CONTROLLER.index);
        tapItem(products, "itemNames", "Spark-8");
        Activity intro = follow(run);
        intro.findViewById(R.id.button_next).performClick();
        Activity connect = follow(intro);
        connect.findViewById(R.id.button_next).performClick();
        Activity water = followTo(connect, TestControllerWaterActivity.class);
        assertTrue(spark.received.contains("device_info"));
        water.findViewById(R.id.test_controller_select_zone).performClick();
        WheelView zones = ShadowDialog.getLatestDialog().findViewById(R.id.wheel_view_wv);
        // Index 99 is past the eight zones, and the test expects the wheel to settle on its last
        // item, zone 8.
        zones.setSeletion(99);
        assertEquals(water.getString(R.string.commonZone) + " 8", zones.getSeletedItem());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // advance(0) runs the work queued by the dialog's positive button before the on/off button
        // is tapped.
        advance(0);
        water.findViewById(R.id.new_home_offon).performClick();
        waitUntil("zone 8 watering", () -> spark.zonesOn.contains(8));
        advance(60_000); // the minute runs out, and the stop goes over Bluetooth as the button's does
        waitUntil("zone 8 stopped", () -> !spark.isWatering());
    }

    /** Follows to the next screen of the given type, past the system's screens (settings, permissions). */
    private Activity followTo(Activity from, Class<?> type) {
        waitUntil(type.getSimpleName(), () -> {
            Intent i;
            // Started intents are consumed while they have no component (implicit ones such as
            // system settings) or name another class; when one of the wanted class is next in
            // line, it is left for follow to take.
            while ((i = shadowOf(from).peekNextStartedActivity()) != null
                    && (i.getComponent() == null || !i.getComponent().getClassName().equals(type.getName())))
                shadowOf(from).getNextStartedActivity();
            return i != null;
        });
        return follow(from);
    }

}
