package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.LoginActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.TestControllerWaterActivity;
import com.teldevio.home.activity.UserManualActivity;
import com.teldevio.home.activity.ZonesActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.view.WheelView;
import com.teldevio.stub.device.MqttDevices.Played;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Jobs that talk to a product over its own setup network: the phone joins the product's access
 * point (Robolectric's Wi-Fi state) and the app reaches the stand-in device there.
 */
public class NetworkDeviceTest extends AppTest {

    private Played plugged;

    @After
    public void unplug() {
        if (plugged != null) {
            plugged.online = true;
        }
        SpriteConfig.develop_mode = false;
    }

    /** The product is reset into setup mode with its access point up. */
    private Played plug(Played p) {
        setupNetwork.plug(p);
        plugged = p;
        return p;
    }

    /** The phone has joined the given Wi-Fi network, and may read its name. */
    private void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * From the wizard's reset page, with the phone on the product's access point: reads the
     * product, sends it the home Wi-Fi it sees, and returns the confirm page once it is online.
     */
    private Activity sendHomeWifi(Activity reset, String accessPoint) {
        setupNetwork.sees("HomeNet", -48, "garden123");
        setupNetwork.sees("Neighbour", -82, "other");
        reset.findViewById(R.id.button_setup).performClick();
        Activity reach = follow(reset);
        joinWifi(accessPoint);
        reach.findViewById(R.id.button_setup).performClick();
        Activity wifi = awaitScreen(reach, "the Wi-Fi list");
        ListView networks = wifi.findViewById(R.id.listView);
        waitUntil("the product's networks", () -> networks.getAdapter() != null && networks.getAdapter().getCount() == 3);
        int home = 0;
        while (!((Map<?, ?>) networks.getAdapter().getItem(home)).get("personName").equals("HomeNet")) {
            home++;
        }
        tapRow(wifi, R.id.listView, home);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.password)).setText("garden123");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the product on the home Wi-Fi", () -> "HomeNet".equals(setupNetwork.joined));
        advance(15_000);
        Activity confirm = awaitScreen(wifi, "the confirm page");
        waitUntil("the product online", () -> text(confirm.getWindow().getDecorView(), R.id.button_setup).equals(confirm.getString(R.string.done)));
        return confirm;
    }

    /** Logs in and opens an entry of the Settings tab. */
    private Activity openFromSettings(int entry) {
        MainActivity main = logInAsDemo();
        ((ViewGroup) main.findViewById(R.id.bottom_bar)).getChildAt(4).performClick();
        advance(100);
        main.findViewById(entry).performClick();
        return follow(main);
    }

    /** Logs in, chooses a Sprite-6 controller to add and begins: the name and site page. */
    private Activity openSiteScreen() {
        MainActivity main = logInAsDemo();
        main.findViewById(R.id.home_addDevices).performClick();
        Activity select = follow(main);
        tapRow(select, R.id.listView, 0);
        tapRow(select, R.id.listView, 0);
        Activity begin = follow(select);
        begin.findViewById(R.id.button_setup).performClick();
        return follow(begin);
    }

    /** The next screen the given one started, past system screens (settings, permissions); or null. */
    private static Intent nextScreen(Activity from) {
        Intent next;
        while ((next = shadowOf(from).peekNextStartedActivity()) != null && next.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    private Activity awaitScreen(Activity from, String what) {
        waitUntil(what, () -> nextScreen(from) != null);
        return follow(from);
    }

    /** Sends it and lets the main thread take it: the screen waits for the sensor without holding the main thread. */
    private boolean broadcast(Intent intent) {
        long before = System.nanoTime();
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.nanoTime() - before < 2_000_000_000L);
        return true;
    }

    private static void tapRow(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * From the login screen, test-runs a new controller of the serial: the phone joins the named
     * network and the connect step's next is tapped; gives that step.
     */
    Activity testRunController(String serial, String wifi) {
        plug(new Played(serial, "IRRIGATION_CONTROLLER", "SPRITE-6", 6, "3.1.0"));
        LoginActivity login = openLogin();
        login.findViewById(R.id.test_run).performClick();
        Activity run = follow(login);
        tapRow(run, R.id.test_listView, 0);
        Activity intro = follow(run);
        intro.findViewById(R.id.button_next).performClick();
        joinWifi(wifi);
        Activity connect = follow(intro);
        connect.findViewById(R.id.button_next).performClick();
        return connect;
    }

    // test-run a controller from the login screen: connect over its network,
    // water the chosen zone for 60 s, stop
    @Test
    public void testRunWatersAZoneOverTheControllersNetwork() {
        Activity connect = testRunController("SPR6T0001", "Teldevio_IRC_7F3A");
        TestControllerWaterActivity water = (TestControllerWaterActivity) awaitScreen(connect, "the water screen");

        water.findViewById(R.id.test_controller_select_zone).performClick();
        androidx.appcompat.app.AlertDialog wheel = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        WheelView zones = wheel.findViewById(R.id.wheel_view_wv);
        zones.setSeletion(5);
        wheel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        water.findViewById(R.id.new_home_offon).performClick();
        waitUntil("zone 6 watering", () -> Integer.valueOf(1).equals(setupNetwork.zones.get(6)));
        assertEquals(View.VISIBLE, water.findViewById(R.id.countdowntext).getVisibility());

        advance(60_000);
        waitUntil("zone 6 stopped", () -> Integer.valueOf(0).equals(setupNetwork.zones.get(6)));
        assertEquals(View.INVISIBLE, water.findViewById(R.id.countdowntext).getVisibility());
        assertTrue(water.findViewById(R.id.test_controller_select_zone).isClickable());
    }

    // test-run a new sensor over its network (developer mode, where the Wi-Fi sensor is
    // offered): its live readings show, and calibrating takes its moisture now as the max point
    @Test
    public void testRunShowsANewSensorsLiveDataAndCalibrates() {
        Played sensor = plug(new Played("WSP1T0001", "PLANT_SENSOR", "WHISPERER-1", 0, "1.1.0"));
        sensor.readings.put("i", 5230);
        sensor.readings.put("t", 21.5f);
        sensor.readings.put("m_u", 612);
        sensor.readings.put("m_l", 587);
        SpriteConfig.develop_mode = true; // as the login screen's developer switch sets it
        LoginActivity login = openLogin();
        login.findViewById(R.id.test_run).performClick();
        Activity run = follow(login);
        tapRow(run, R.id.test_listView, 2);
        tapRow(run, R.id.test_listView, 0);
        Activity set = follow(run);
        set.findViewById(R.id.next).performClick();
        joinWifi("Teldevio_PLS_51C0");
        set.findViewById(R.id.next).performClick();
        View data = awaitScreen(set, "the readings screen").getWindow().getDecorView();
        waitUntil("live readings", () -> text(data, R.id.data_sunlight).equals("5230"));
        assertEquals("612", text(data, R.id.data_moisture_upper));
        assertEquals(1, (int) setupNetwork.socketMessages.get("connect success"));

        sensor.readings.put("m_u", 655);
        data.findViewById(R.id.calibrate_max).performClick();
        waitUntil("the max point", () -> text(data, R.id.max_upper).equals("655"));
        assertEquals("587", text(data, R.id.max_lower));
        assertEquals(655, setupNetwork.calibration.get("max")[0]);
    }

    /**
     * Adds a Sprite-6 controller as a new garden, Pool Corner: chooses it, names it and fills the
     * address from the zip code, then sends it the home Wi-Fi. Returns the last page, the product online.
     */
    private Activity installController() {
        plug(new Played("SPR6N0001", "IRRIGATION_CONTROLLER", "SPRITE-6", 6, "3.2.0"));
        Activity info = openSiteScreen();
        ((EditText) info.findViewById(R.id.account_change_edit1)).setText("Pool Corner");
        ((EditText) info.findViewById(R.id.account_change_edit3)).setText("12 Oak St");
        ((EditText) info.findViewById(R.id.account_change_edit2)).setText("97205");
        waitUntil("the city from the zip code", () -> text(info.getWindow().getDecorView(), R.id.account_change_edit4).equals("Portland"));
        assertEquals("OR", text(info.getWindow().getDecorView(), R.id.account_change_edit5));
        info.findViewById(R.id.button_next).performClick();
        return sendHomeWifi(awaitScreen(info, "the reset page"), "Teldevio_IRC_9B21");
    }

    /** Installs the controller, taps "Done" and takes one of the offered choices (R.id.btn_pos: zones). */
    private Activity afterInstall(int choice) {
        Activity confirm = installController();
        confirm.findViewById(R.id.button_setup).performClick();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        return awaitScreen(confirm, "the screen after the install");
    }

    // add a Wi-Fi controller: choose it, name it and fill the address from
    // the zip code, read its device_info over its network, send it the home Wi-Fi, register it
    @Test
    public void installAWifiControllerThroughItsNetwork() {
        installController();
        JsonObject site = null;
        for (JsonElement g : rest.index("demo", 0).getAsJsonArray("groups")) {
            if (g.getAsJsonObject().get("name").getAsString().equals("Pool Corner")) {
                site = g.getAsJsonObject();
            }
        }
        assertEquals("Portland", site.getAsJsonObject("setting").getAsJsonObject("address").get("city").getAsString());
        assertTrue(rest.index("demo", site.get("id").getAsLong()).toString().contains("\"serial\":\"SPR6N0001\""));
    }

    // once the controller is online, set up its zones, then finish: the group reloads
    // and the controller's user manual opens
    @Test
    public void finishZoneSetupAtTheEndOfTheInstall() {
        ZonesActivity zones = (ZonesActivity) afterInstall(R.id.btn_pos);
        ListView enabled = zones.findViewById(R.id.zones_list1);
        assertEquals(6, enabled.getAdapter().getCount());
        assertEquals("Pool Corner", CurrentDeviceGroup.getCurrent().name);
        zones.findViewById(R.id.top_finish_all).performClick();
        Activity manual = awaitScreen(zones, "the user manual");
        assertTrue(manual instanceof UserManualActivity);
        assertEquals(ProductType.CONTROLLER.index, manual.getIntent().getIntExtra(manual.getString(R.string.support_intent_product_category), -1));
    }

    // skip the zones, take the post-install tour of the controller's manual and go home
    @Test
    public void finishThePostInstallTourAndGoHome() {
        Activity manual = afterInstall(R.id.btn_neg);
        ViewPager pages = manual.findViewById(R.id.manual_pager);
        assertEquals(7, pages.getAdapter().getCount());
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        manual.findViewById(R.id.manual_back).performClick();
        MainActivity home = (MainActivity) awaitScreen(manual, "home");
        waitUntil("the new garden", () -> text(home.getWindow().getDecorView(), R.id.home_title_text).equals("Pool Corner"));
    }

    // add a Wi-Fi sensor to a zone and leave the wizard: home shows how to
    // test the sensor
    @Test
    public void installAWifiSensorAndSeeHowToTestIt() {
        plug(new Played("WSP1N0001", "PLANT_SENSOR", "WHISPERER-1", 0, "1.1.0"));
        MainActivity main = logInAsDemo();
        main.findViewById(R.id.home_addDevices).performClick();
        Activity select = follow(main);
        tapItem(select.findViewById(R.id.listView), "id", ProductType.SENSOR.index);
        tapItem(select.findViewById(R.id.listView), "itemNames", "Whisperer");
        tapRow(select, R.id.listView, 0);
        Activity begin = follow(select);
        begin.findViewById(R.id.button_setup).performClick();
        Activity info = follow(begin);
        ((EditText) info.findViewById(R.id.account_change_edit1)).setText("Rose Bed Sensor");
        info.findViewById(R.id.button_next).performClick();
        Activity confirm = sendHomeWifi(awaitScreen(info, "the reset page"), "Teldevio_PLS_N001");
        confirm.findViewById(R.id.button_setup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
        awaitScreen(confirm, "home");
        assertEquals(main.getString(R.string.testSensorInstructionTitle), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.prompt_title));
    }

    // move the garden's controller to another Wi-Fi from its details
    @Test
    public void changeAControllersWifi() {
        Played controller = plug(devices.get("SPR6A0001"));
        Activity list = openFromSettings(R.id.setting_controller);
        tapRow(list, R.id.devices_list, 0);
        Activity details = follow(list);
        assertEquals("SPR6A0001", text(details.getWindow().getDecorView(), R.id.serial_number));
        details.findViewById(R.id.device_change_wifi).performClick();
        Activity confirm = sendHomeWifi(follow(details), "Teldevio_IRC_0001");
        assertTrue(controller.online);
        assertEquals("garden123", setupNetwork.credentials.get("password").getAsString());
        confirm.findViewById(R.id.button_setup).performClick();
        assertTrue(awaitScreen(confirm, "home") instanceof MainActivity);
    }

    // move the garden's sensor to another Wi-Fi from its details
    @Test
    public void changeASensorsWifi() {
        Played sensor = plug(devices.get("WSP100001"));
        Activity list = openFromSettings(R.id.setting_sensor);
        tapRow(list, R.id.setting_restrictions_list, 0);
        Activity details = follow(list);
        details.findViewById(R.id.sensor_change_wifi).performClick();
        Activity confirm = sendHomeWifi(follow(details), "Teldevio_PLS_0001");
        assertTrue(sensor.online);
        confirm.findViewById(R.id.button_setup).performClick();
        assertTrue(awaitScreen(confirm, "home") instanceof MainActivity);
    }

    // update a sensor's firmware (developer mode): download the image, upload it over the
    // sensor's network, see the new version once the phone is back on it
    @Test
    public void updateASensorsFirmwareOverItsNetwork() throws Exception {
        Played sensor = plug(devices.get("WSP100001"));
        SpriteConfig.develop_mode = true; // as the login screen's developer switch sets it
        Activity list = openFromSettings(R.id.setting_sensor);
        tapRow(list, R.id.setting_restrictions_list, 0);
        Activity details = follow(list);
        details.findViewById(R.id.sensor_check_update).performClick();
        waitUntil("the update offer", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).isShown());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Android's download manager fetches the image and says so
        DownloadManager downloads = app().getSystemService(DownloadManager.class);
        waitUntil("the download queued", () -> shadowOf(downloads).getRequestCount() == 1);
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        ShadowDownloadManager.ShadowRequest file = shadowOf(shadowOf(downloads).getRequest(id));
        try (InputStream in = new URL(file.getUri().toString()).openStream()) {
            Files.write(Paths.get(file.getDestination().getPath()), in.readAllBytes());
        }
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Activity update = awaitScreen(details, "the update screen");
        update.findViewById(R.id.next).performClick();
        joinWifi("Teldevio_PLS_0001");
        update.findViewById(R.id.next).performClick();
        String version = file.getUri().getLastPathSegment().replaceAll(".*-|\\.bin", "");
        waitUntil("the image on the sensor", () -> version.equals(sensor.swVersion));
        // the sensor restarts and the phone joins its network again
        Intent back = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        waitUntil("the offer to change its Wi-Fi", () -> broadcast(back) && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText()
                .toString().equals(update.getString(R.string.dialogSensorChangeWifi)));
    }

    // the new product's site address filled from the phone's location (a Berlin garden)
    @Test
    public void addressFromTheLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity screen = openSiteScreen();
        View info = screen.getWindow().getDecorView();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.531);
        here.setLongitude(13.385);
        waitUntil("the search for a location fix", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog
                .getLatestDialog()).getContentView().getText().toString().equals(screen.getString(R.string.progressDialogPositioning)));
        shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(here);
        waitUntil("the address", () -> text(info, R.id.account_change_edit3).equals("1 Invalidenstrasse"));
        assertEquals("10115", text(info, R.id.account_change_edit2));
        assertEquals("Berlin", text(info, R.id.account_change_edit4));
        assertEquals("BE", text(info, R.id.account_change_edit5));
    }

    // the wrong network or the wrong product is refused before anything is sent to it
    @Test
    public void wrongNetworkOrProductIsRefused() {
        Activity connect = testRunController("SPR6T0002", "HomeNet");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("HomeNet"));
        advance(1000);
        assertNull(nextScreen(connect));

        Activity list = openFromSettings(R.id.setting_controller);
        tapRow(list, R.id.devices_list, 0);
        Activity details = follow(list);
        details.findViewById(R.id.device_change_wifi).performClick();
        Activity reset = follow(details);
        reset.findViewById(R.id.button_setup).performClick();
        Activity reach = follow(reset);
        joinWifi("Teldevio_IRC_0002");
        reach.findViewById(R.id.button_setup).performClick();
        waitUntil("the mismatch", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(reach.getString(R.string.changWiFiSerialMismatch)));
        assertNull(nextScreen(reach));
    }
}
