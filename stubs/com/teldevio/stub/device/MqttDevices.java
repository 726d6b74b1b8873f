// Plain stand-in for the controllers/valves/hubs/sensors' MQTT side (not real devices): one Paho
// client that plays the devices it is given and answers the app's commands from what it was sent.
package com.teldevio.stub.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * A device listens on "serial/device" (controllers, valves, pumps), "serial/hub" or "serial/sensor"
 * and answers on "serial/user" with {"action", "params", "sender": "device_|hub_|sensor_" + serial}:
 * GetNetworkStatus -> ReportNetworkStatus {rssi, status}; DiagnoseValve -> ReportDiagnosticStatus
 * {results: [{zone, status 0 normal|1 short|2 open}]}; EnableJoin -> ConfirmEnableJoin, then the
 * Zigbee devices waiting for that hub join and the hub sends ReportEndDeviceInfo for each (again on
 * GetEndDeviceInfo); DisableJoin -> ConfirmDisableJoin; GetSensorData -> ReportSensorData {readings};
 * UpdateFirmware {command: url} -> downloads the image, reports its version to the firmware hook,
 * restarts and sends ReportNetworkStatus. setStatus sends ReportDeviceStatus when the state changes.
 * Start: {@code new MqttDevices(brokerUri, devices...)}, or main: broker URI, then
 * serial,category,model,zones,swVersion per device.
 */
public final class MqttDevices {

    /** One device as it stands in the garden. */
    public static final class Played {
        public final String serial;
        /** IRRIGATION_CONTROLLER, VALVE_TIMER, PUMP, HUB or PLANT_SENSOR. */
        public final String category;
        public final String model;
        public final int zoneNum;
        public volatile String swVersion;
        public volatile String hwVersion = "1.0";
        /** A device that is off answers nothing. */
        public volatile boolean online = true;
        public volatile String status = "ONLINE";
        public volatile int rssi = -55;
        /** What a valve test finds per zone index, when not normal: 1 short, 2 open. */
        public final Map<Integer, Integer> wiring = new ConcurrentHashMap<>();
        /** The sensor's current readings, under the names of the app's SensorRealTimeData. */
        public final Map<String, Number> readings = new ConcurrentHashMap<>();
        /** Hub a Zigbee device waits to join (null: on the network). */
        volatile String joining;

        public Played(String serial, String category, String model, int zoneNum, String swVersion) {
            this.serial = serial;
            this.category = category;
            this.model = model;
            this.zoneNum = zoneNum;
            this.swVersion = swVersion;
        }

        /** The device is powered up near the hub and joins when the hub opens its network. */
        public Played waitingToJoin(String hubSerial) {
            joining = hubSerial;
            return this;
        }

        String kind() {
            if (category.equals("HUB")) return "hub";
            return category.contains("SENSOR") ? "sensor" : "device";
        }
    }

    private final MqttAsyncClient client;
    private final Map<String, Played> devices = new ConcurrentHashMap<>();
    /** End devices that joined each hub since it last opened its network. */
    private final Map<String, List<Played>> joined = new ConcurrentHashMap<>();
    private volatile BiConsumer<String, String> firmwareHook = (serial, version) -> { };

    public MqttDevices(String brokerUri, Played... played) throws MqttException {
        client = new MqttAsyncClient(brokerUri, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                try {
                    handle(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                } catch (RuntimeException | MqttException e) {
                    // A message the device can't read is dropped, as firmware would.
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setMaxInflight(100);
        client.connect(options).waitForCompletion();
        for (Played d : played) {
            devices.put(d.serial, d);
            if (d.joining == null)
                listen(d).waitForCompletion();
        }
    }

    /** Told (serial, version) when a device has installed new firmware, as it tells the cloud. */
    public void onFirmwareInstalled(BiConsumer<String, String> hook) {
        firmwareHook = hook;
    }

    public Played get(String serial) {
        return devices.get(serial);
    }

    /** A device taken out of its box: it listens from now on, or waits for its hub's network. */
    public void add(Played d) throws MqttException {
        devices.put(d.serial, d);
        if (d.joining == null)
            listen(d).waitForCompletion();
    }

    /** The user powers the device off and on: it comes back online and says so. */
    public void restart(String serial) throws MqttException {
        Played d = devices.get(serial);
        d.online = true;
        reportOnline(d);
    }

    /** The device's state changed (e.g. WATERING, ONLINE): it sends ReportDeviceStatus. */
    public void setStatus(String serial, String status) throws MqttException {
        Played d = devices.get(serial);
        if (d == null || status.equals(d.status)) return;
        d.status = status;
        JsonObject p = new JsonObject();
        p.addProperty("status", status);
        report(d, "ReportDeviceStatus", p);
    }

    public void close() throws MqttException {
        client.disconnect().waitForCompletion();
        client.close();
    }

    /** Not waited for inside Paho's callback, which would never see the answer. */
    private IMqttToken listen(Played d) throws MqttException {
        return client.subscribe(d.serial + "/" + d.kind(), 1);
    }

    private void handle(String topic, String body) throws MqttException {
        Played d = devices.get(topic.substring(0, topic.lastIndexOf('/')));
        if (d == null || !d.online || d.joining != null) return;
        JsonObject msg = JsonParser.parseString(body).getAsJsonObject();
        JsonObject params = msg.has("params") && msg.get("params").isJsonObject() ? msg.getAsJsonObject("params") : new JsonObject();
        switch (msg.get("action").getAsString()) {
            case "GetNetworkStatus":
                reportOnline(d);
                break;
            case "DiagnoseValve":
                JsonArray results = new JsonArray();
                for (int zone = 1; zone <= d.zoneNum; zone++) {
                    JsonObject r = new JsonObject();
                    r.addProperty("zone", zone);
                    r.addProperty("status", d.wiring.getOrDefault(zone, 0));
                    results.add(r);
                }
                JsonObject diag = new JsonObject();
                diag.add("results", results);
                report(d, "ReportDiagnosticStatus", diag);
                break;
            case "EnableJoin":
                List<Played> now = new ArrayList<>();
                joined.put(d.serial, now);
                report(d, "ConfirmEnableJoin", new JsonObject());
                for (Played end : devices.values()) {
                    if (d.serial.equals(end.joining)) {
                        end.joining = null;
                        listen(end);
                        now.add(end);
                        report(d, "ReportEndDeviceInfo", endDeviceInfo(end));
                    }
                }
                break;
            case "GetEndDeviceInfo":
                for (Played end : joined.getOrDefault(d.serial, new ArrayList<>()))
                    report(d, "ReportEndDeviceInfo", endDeviceInfo(end));
                break;
            case "DisableJoin":
                report(d, "ConfirmDisableJoin", new JsonObject());
                break;
            case "GetSensorData":
                JsonObject data = new JsonObject();
                for (Map.Entry<String, Number> e : d.readings.entrySet())
                    data.addProperty(e.getKey(), e.getValue());
                report(d, "ReportSensorData", data);
                break;
            case "UpdateFirmware":
                String version = download(params.has("command") ? params.get("command").getAsString() : "");
                if (version != null) {
                    d.swVersion = version;
                    firmwareHook.accept(d.serial, version);
                }
                // Restarted, with or without the new image.
                reportOnline(d);
                break;
            default:
                // GetSensorSettings: the sensor reads its settings from the cloud; nothing to answer.
                break;
        }
    }

    private void reportOnline(Played d) throws MqttException {
        JsonObject p = new JsonObject();
        p.addProperty("rssi", String.valueOf(d.rssi));
        p.addProperty("status", d.status);
        report(d, "ReportNetworkStatus", p);
    }

    private static JsonObject endDeviceInfo(Played end) {
        JsonObject o = new JsonObject();
        o.addProperty("category", end.category);
        o.addProperty("serial", end.serial);
        o.addProperty("model", end.model);
        o.addProperty("zone_num", end.zoneNum);
        o.addProperty("hw_version", end.hwVersion);
        o.addProperty("sw_version", end.swVersion);
        return o;
    }

    /** Fetches the firmware image; its last word is its version. Null when it can't be had. */
    private static String download(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                String[] words = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+");
                return words[words.length - 1].isEmpty() ? null : words[words.length - 1];
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Publishes on the device's app topic "serial/user". */
    private void report(Played d, String action, JsonElement params) throws MqttException {
        JsonObject msg = new JsonObject();
        msg.addProperty("action", action);
        msg.add("params", params);
        msg.addProperty("sender", d.kind() + "_" + d.serial);
        client.publish(d.serial + "/user", msg.toString().getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public static void main(String[] args) throws Exception {
        List<Played> l = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] f = args[i].split(",");
            l.add(new Played(f[0], f[1], f[2], Integer.parseInt(f[3]), f[4]));
        }
        new MqttDevices(args[0], l.toArray(new Played[0]));
        System.out.println("Devices " + l.size() + " on " + args[0]);
        Thread.currentThread().join();
    }
}
