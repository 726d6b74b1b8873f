/*
 * Plays a Bluetooth product inside Robolectric. advertise registers the device, a scan result and
 * a connection hook. When the app connects, the hook swaps in a callback that forwards to the
 * app's own and also feeds each written value to take. take joins the writes into frames, answer
 * turns a frame into a topic, logs it in received, updates state and builds the reply, and
 * notifyApp sends the reply through the app's callback. The public fields are the product's state,
 * which tests may read or preset. notifyApp and reportStatus need a connection first, because they
 * use the gatt and callback saved when it was made.
 */
package com.teldevio.stub.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldevio.stub.device.MqttDevices.Played;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plain stand-in for a Bluetooth product (controller, valve, pump, sensor or hub), test side
 * because it runs behind Robolectric's Bluetooth shadows. It advertises under the product's name,
 * takes the frames the app writes to its data characteristic (a 2-byte big-endian length before
 * the payload, or a bare JSON object), answers each command from what it was sent and what it
 * holds with one notification, and reports its watering state unsolicited.
 */
public class BleProduct {
    /**
     * Service and characteristic ids use the Bluetooth base UUID form. 0x2902 is the standard
     * client configuration descriptor through which notifications are enabled.
     */
    static final UUID SERVICE = UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Seconds precision with no zone or offset, the same form as lastWatering's default.
     */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public final String mac, name;
    /** The product it plays: its versions, and whether it is on the network. */
    public final Played played;
    /** Each command received, as its text (topic, or the whole object for raw writes). */
    public final List<String> received = new ArrayList<>();
    /** What the app sent it to hold: program_infos, time_info, delay_info, the Wi-Fi credentials. */
    public JsonArray programs = new JsonArray();
    public JsonObject time, delay, wifi;
    /** Zones the app turned on by zone/status writes; watering while any is on. */
    public final List<Integer> zonesOn = new ArrayList<>();
    /**
     * Reported until a watering stops, after which it holds the local time in ISO form.
     */
    public String lastWatering = "2026-01-01T07:00:00";
    /** As the app reads it: a fraction of a full battery. */
    public double battery = 0.8;
    /**
     * Answer to wifi_info: each network name mapped to its signal value.
     */
    public JsonObject networks = new JsonObject();
    public JsonObject sensorData = new JsonObject();

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback app;
    /**
     * Bytes written since the last whole frame. It is reset on each connection and after each
     * answered frame.
     */
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public BleProduct(String mac, String name, Played played) {
        this.mac = mac;
        this.name = name;
        this.played = played;
        networks.addProperty("HomeNet", -48);
        networks.addProperty("Neighbour", -80);
        sensorData.addProperty("t", 21.5);
        sensorData.addProperty("i", 5200);
        sensorData.addProperty("i_v", 120);
        sensorData.addProperty("m_u", 410);
        sensorData.addProperty("m_l", 380);
    }

    /** Turns Bluetooth on with its permissions granted, and puts the product in range. */
    public BleProduct advertise(Application application) {
        // Grants the runtime permissions that the app checks before scanning and connecting.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The remote device for this mac is named here, so the scan result below reports the
        // product's name.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Runs each time the app connects. It publishes the service, lets notifications through,
        // keeps the gatt and the app's callback for notifyApp, and drops any partial frame left
        // from an earlier connection.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            ShadowBluetoothGatt sg = shadowOf(g);
            sg.addDiscoverableService(service);
            sg.allowCharacteristicNotification(characteristic);
            BluetoothGattCallback appCb = sg.getGattCallback();
            gatt = g;
            app = appCb;
            frame.reset();
            // Each listed callback goes to the app unchanged. onCharacteristicWrite reads the
            // value first, confirms the write to the app, and only then hands the value to take,
            // so the app sees its write acknowledged before the reply arrives.
            sg.setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt x, int s, int n) { appCb.onConnectionStateChange(x, s, n); }
                public void onServicesDiscovered(BluetoothGatt x, int s) { appCb.onServicesDiscovered(x, s); }
                public void onMtuChanged(BluetoothGatt x, int m, int s) { appCb.onMtuChanged(x, m, s); }
                public void onDescriptorWrite(BluetoothGatt x, BluetoothGattDescriptor d, int s) { appCb.onDescriptorWrite(x, d, s); }
                public void onCharacteristicWrite(BluetoothGatt x, BluetoothGattCharacteristic c, int s) {
                    byte[] part = c.getValue();
                    appCb.onCharacteristicWrite(x, c, s);
                    take(part);
                }
            });
            sg.notifyConnection(mac);
        });
        // An rssi of -40 with no scan record puts the device in the app's LE scan.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -40, 0));
        return this;
    }

    /** Gathers the written parts into frames and answers each whole one. */
    private void take(byte[] part) {
        frame.write(part, 0, part.length);
        byte[] f = frame.toByteArray();
        String text;
        // A first byte below 0x20 is read as the high byte of a length prefix rather than as text.
        // For example, 0x00 0x1A then 26 payload bytes make one frame: until all 28 bytes have
        // arrived take returns and keeps collecting. Bytes past the declared length are dropped by
        // the reset below.
        if (f.length >= 2 && (f[0] & 0xff) < 0x20) {
            int length = ((f[0] & 0xff) << 8) | (f[1] & 0xff);
            if (f.length < length + 2) {
                return;
            }
            text = new String(f, 2, length, StandardCharsets.UTF_8);
        } else {
            text = new String(f, StandardCharsets.UTF_8);
            // Unprefixed text that starts with { waits until it parses as JSON. Any other text,
            // such as a bare topic, is answered at once.
            if (text.startsWith("{") && !whole(text)) {
                return;
            }
        }
        frame.reset();
        String reply = answer(text);
        if (reply != null) {
            notifyApp(reply);
        }
    }

    /**
     * True when Gson parses the text. An incomplete object throws a runtime exception, which
     * counts as not yet whole.
     */
    private static boolean whole(String json) {
        try {
            JsonParser.parseString(json);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Sends one notification to the app. */
    public void notifyApp(String text) {
        // Uses the onCharacteristicChanged overload that takes the value as an argument, so the
        // app's callback must override that overload to see replies.
        app.onCharacteristicChanged(gatt, characteristic, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reports its watering state, as the product does when it starts or stops watering. */
    public void reportStatus() {
        JsonObject params = new JsonObject();
        // is_watering is 1 while any zone is on, otherwise 0.
        params.addProperty("is_watering", zonesOn.isEmpty() ? 0 : 1);
        params.addProperty("last_watering", lastWatering);
        JsonObject report = new JsonObject();
        report.addProperty("action", "ReportDeviceStatus");
        report.add("params", params);
        notifyApp(report.toString());
    }

    public boolean isWatering() {
        return !zonesOn.isEmpty();
    }

    /**
     * Works out the topic. An object with topic uses it and its param. An object with zone or ssid
     * becomes the param of the zone or wifi topic. Any other object, or plain text, is itself the
     * topic. The reply is a JSON string, or null for no notification.
     */
    String answer(String text) {
        String topic = text;
        JsonElement param = null;
        if (text.startsWith("{")) {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            if (o.has("topic")) {
                topic = o.get("topic").getAsString();
                param = o.get("param");
            } else if (o.has("zone")) {
                topic = "zone";
                param = o;
            } else if (o.has("ssid")) {
                topic = "wifi";
                param = o;
            } else {
                topic = text;
            }
        }
        received.add(topic);
        JsonObject r = new JsonObject();
        switch (topic) {
            case "device_info":
                r.addProperty("serial", played.serial);
                r.addProperty("version", played.hwVersion);
                r.addProperty("sw_version", played.swVersion);
                r.addProperty("model", played.model);
                r.addProperty("category", played.category);
                r.addProperty("zone_num", played.zoneNum);
                // A hub also reports separate Wi-Fi and Zigbee firmware versions.
                if ("HUB".equals(played.category)) {
                    r.addProperty("sw_version_wifi", played.swVersion);
                    r.addProperty("sw_version_zigbee", "2.0.1");
                }
                return r.toString();
            case "device_status":
                r.addProperty("device_status", isWatering() ? "WATERING" : "ONLINE");
                return r.toString();
            case "wifi_info":
                return networks.toString();
            case "wifi":
                wifi = param.getAsJsonObject();
                return null;
            case "ethernet_info":
                r.addProperty("ethernet", played.online ? "connected" : "disconnected");
                return r.toString();
            case "battery_info":
                r.addProperty("battery_level", battery);
                // Voltage follows the level in a straight line from 2.4 when empty to 3.0 when
                // full, so the default 0.8 gives 2.88.
                r.addProperty("battery_voltage", 2.4 + battery * 0.6);
                return r.toString();
            case "last_watering":
                r.addProperty("last_watering", lastWatering);
                return r.toString();
            case "log_info":
                // The count includes this log_info request, which was added to received above.
                // After device_info then log_info, it reads 2 commands since connected.
                r.addProperty("log", received.size() + " commands since connected");
                return r.toString();
            case "sensor_data_info":
                return sensorData.toString();
            case "program_infos":
                // A missing param clears the programs. runManual may then start watering from the
                // new list.
                programs = param == null ? new JsonArray() : param.getAsJsonArray();
                runManual();
                return null;
            case "time_info":
                time = param.getAsJsonObject();
                return null;
            case "delay_info":
                delay = param.getAsJsonObject();
                return null;
            case "cancle_delay":
                delay = null;
                return null;
            case "stop_watering":
                // the app asks for last_watering itself after a stop
                stop();
                return null;
            case "zone": {
                // Status 1 adds the zone once, even if repeated. Any other status removes it, and
                // only removing a zone that was on updates lastWatering. The reply echoes the
                // resulting state, so turning zone 3 on answers {"zone":3,"status":1}.
                int zone = param.getAsJsonObject().get("zone").getAsInt();
                if (param.getAsJsonObject().get("status").getAsInt() == 1) {
                    if (!zonesOn.contains(zone)) {
                        zonesOn.add(zone);
                    }
                } else if (zonesOn.remove((Integer) zone)) {
                    lastWatering = LocalDateTime.now().format(ISO);
                }
                r.addProperty("zone", zone);
                r.addProperty("status", zonesOn.contains(zone) ? 1 : 0);
                return r.toString();
            }
            default:
                return null;
        }
    }

    /** A manual program that starts today and covers now waters its zones now. */
    private void runManual() {
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : programs) {
            JsonObject p = e.getAsJsonObject();
            // Only manual programs whose start_on equals today's ISO date (yyyy-MM-dd) are
            // considered.
            if (!p.has("is_manual") || !p.get("is_manual").getAsBoolean()
                    || !now.toLocalDate().toString().equals(p.get("start_on").getAsString())) {
                continue;
            }
            // start_time must be a time LocalDateTime.parse accepts, such as 07:00 or 07:00:00, or
            // a DateTimeParseException escapes.
            LocalDateTime start = LocalDateTime.parse(p.get("start_on").getAsString() + "T" + p.get("start_time").getAsString());
            JsonArray durations = p.getAsJsonArray("durations");
            double total = 0;
            for (JsonElement d : durations) {
                total += d.getAsDouble();
            }
            // A program runs when it starts no later than a minute from now and ends after now,
            // its end being start plus the sum of its minutes. For example, start 07:00 with
            // durations 5, 0, 10 ends at 07:15, and at 07:10 it turns on zones 1 and 3. Zones are
            // numbered from 1, one for each positive duration. A later matching program replaces
            // an earlier one's zones.
            if (!start.isAfter(now.plusMinutes(1)) && start.plusSeconds((long) (total * 60)).isAfter(now)) {
                zonesOn.clear();
                for (int i = 0; i < durations.size(); i++) {
                    if (durations.get(i).getAsDouble() > 0) {
                        zonesOn.add(i + 1);
                    }
                }
                reportStatus();
            }
        }
    }

    private void stop() {
        // A stop while idle leaves lastWatering unchanged. Only a stop that turns zones off
        // updates it.
        if (!zonesOn.isEmpty()) {
            zonesOn.clear();
            lastWatering = LocalDateTime.now().format(ISO);
        }
    }
}
