// Plain stand-in for a product's setup network (not a real device): the HTTP server and the sensor
// WebSocket that a controller, valve or sensor offers on its own Wi-Fi access point, on loopback.
package com.teldevio.stub.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teldevio.stub.device.MqttDevices.Played;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One product in setup mode at a time (plug): its access point serves
 * GET /device_info (serial, category, model, version, sw_version, zone_num);
 * GET /wifi_info (the networks it sees, SSID to RSSI) and POST /wifi_info {ssid, password, ...}:
 * with the password of a network it sees it joins it, leaves setup mode and comes online on the
 * cloud's MQTT side (played by the garden's MqttDevices, or by its own when the garden lacks it);
 * POST /set_zone_status {zone, status} (1 waters, 0 stops);
 * POST /moisture_max and /moisture_min: the moisture readings now become that calibration point,
 * answered as {upper, lower};
 * POST /update (multipart "file"): installs the image, whose last word is its version.
 * The WebSocket sends the sensor's readings (Played.readings) each half second once a client has
 * said "connect success". Start: {@code new SetupNetworkDevice(garden, brokerUri)}, then point the
 * app's controller, sensor and socket settings at {@link #httpUrl()} and {@link #socketUrl()}; or
 * main: broker URI, the product (serial,category,model,zones,swVersion), then ssid,rssi,password
 * per network it sees.
 */
public final class SetupNetworkDevice {

    private final HttpServer http;
    private final WebSocketServer socket;
    private final ScheduledExecutorService ticks = Executors.newSingleThreadScheduledExecutor();
    private final MqttDevices garden;
    private final String brokerUri;
    private final Map<String, MqttDevices> ownClouds = new ConcurrentHashMap<>();

    private volatile Played product;
    /** The networks the product sees: SSID to RSSI, and SSID to password. */
    public final Map<String, Integer> networks = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** The last credentials it was sent, and the network it joined with them (null: none). */
    public volatile JsonObject credentials;
    public volatile String joined;
    /** Zone to status (1 watering, 0 stopped) as last set. */
    public final Map<Integer, Integer> zones = new ConcurrentHashMap<>();
    /** Moisture calibration points: "max"/"min" to {upper, lower}. */
    public final Map<String, int[]> calibration = new ConcurrentHashMap<>();
    /** Messages the WebSocket clients sent. */
    public final Map<String, Integer> socketMessages = new ConcurrentHashMap<>();

    public SetupNetworkDevice(MqttDevices garden, String brokerUri) throws IOException, InterruptedException {
        this.garden = garden;
        this.brokerUri = brokerUri;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        CountDownLatch up = new CountDownLatch(1);
        socket = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                socketMessages.merge(message, 1, Integer::sum);
                if ("connect success".equals(message))
                    ticks.scheduleAtFixedRate(() -> sendReadings(conn), 0, 500, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                up.countDown();
            }
        };
        socket.setReuseAddr(true);
        socket.start();
        up.await(10, TimeUnit.SECONDS);
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + socket.getPort();
    }

    /** The product is reset into setup mode: off the cloud, its access point up, nothing sent yet. */
    public synchronized void plug(Played p) {
        product = p;
        p.online = false;
        credentials = null;
        joined = null;
        zones.clear();
        calibration.clear();
        socketMessages.clear();
    }

    /** A network the product sees, with its password. */
    public void sees(String ssid, int rssi, String password) {
        networks.put(ssid, rssi);
        passwords.put(ssid, password);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            Played p = product;
            if (p == null) {
                reply(ex, 404, "{}");
                return;
            }
            switch (path) {
                case "/device_info":
                    reply(ex, 200, info(p).toString());
                    return;
                case "/wifi_info":
                    reply(ex, 200, post ? join(p, parse(body)).toString() : seen().toString());
                    return;
                case "/set_zone_status":
                    JsonObject z = parse(body);
                    int zone = z.get("zone").getAsInt();
                    if (zone < 1 || zone > Math.max(1, p.zoneNum)) {
                        reply(ex, 400, "{\"error\":\"no such zone\"}");
                        return;
                    }
                    zones.put(zone, z.get("status").getAsInt());
                    reply(ex, 200, z.toString());
                    return;
                case "/moisture_max":
                case "/moisture_min":
                    int[] point = {reading(p, "m_u"), reading(p, "m_l")};
                    calibration.put(path.substring("/moisture_".length()), point);
                    reply(ex, 200, "{\"upper\":" + point[0] + ",\"lower\":" + point[1] + "}");
                    return;
                case "/update":
                    String version = firmwareVersion(new String(body, StandardCharsets.ISO_8859_1), ex.getRequestHeaders().getFirst("Content-Type"));
                    if (!post || version == null) {
                        reply(ex, 400, "no image");
                        return;
                    }
                    p.swVersion = version;
                    reply(ex, 200, "update ok");
                    return;
                default:
                    reply(ex, 404, "{}");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static JsonObject info(Played p) {
        JsonObject o = new JsonObject();
        o.addProperty("serial", p.serial);
        o.addProperty("category", p.category);
        o.addProperty("model", p.model);
        o.addProperty("version", p.hwVersion);
        o.addProperty("sw_version", p.swVersion);
        o.addProperty("zone_num", String.valueOf(p.zoneNum));
        return o;
    }

    private JsonObject seen() {
        JsonObject o = new JsonObject();
        networks.forEach(o::addProperty);
        return o;
    }

    /** Joins the network when the password fits, and the product reports to the cloud from there. */
    private JsonObject join(Played p, JsonObject sent) {
        credentials = sent;
        String ssid = sent.get("ssid").getAsString();
        JsonObject o = new JsonObject();
        boolean fits = networks.containsKey(ssid) && passwords.get(ssid).equals(sent.get("password").getAsString());
        o.addProperty("result", fits ? "ok" : "fail");
        if (fits) {
            joined = ssid;
            p.online = true;
            if (garden.get(p.serial) == null)
                ownClouds.computeIfAbsent(p.serial, s -> {
                    try {
                        return new MqttDevices(brokerUri, p);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
        }
        return o;
    }

    private static int reading(Played p, String name) {
        Number n = p.readings.get(name);
        return n == null ? 0 : n.intValue();
    }

    private void sendReadings(WebSocket conn) {
        if (!conn.isOpen())
            throw new IllegalStateException("closed"); // ends this client's schedule
        JsonObject o = new JsonObject();
        product.readings.forEach(o::addProperty);
        conn.send(o.toString());
    }

    /** The file part of a multipart body; the image's last word is its version. */
    private static String firmwareVersion(String body, String contentType) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + contentType.substring(b + "boundary=".length());
        int start = body.indexOf("\r\n\r\n");
        int end = body.indexOf("\r\n" + boundary, start);
        if (start < 0 || end < 0) return null;
        String[] words = body.substring(start + 4, end).trim().split("\\s+");
        return words[words.length - 1].isEmpty() ? null : words[words.length - 1];
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        SetupNetworkDevice d = new SetupNetworkDevice(new MqttDevices(args[0]), args[0]);
        String[] f = args[1].split(",");
        d.plug(new Played(f[0], f[1], f[2], Integer.parseInt(f[3]), f[4]));
        for (int i = 2; i < args.length; i++) {
            String[] n = args[i].split(",");
            d.sees(n[0], Integer.parseInt(n[1]), n[2]);
        }
        System.out.println("Setup network of " + f[0] + ": -Dteldevio.controller=" + d.httpUrl() + " -Dteldevio.sensor="
                + d.httpUrl() + " -Dteldevio.sensorSocket=" + d.socketUrl());
    }
}
