// Plain stand-in for the cloud REST service (not the real service): an HTTP server on loopback that
// answers the app's calls from records it keeps in memory.
package com.teldevio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.teldevio.stub.server.State.Reading;
import com.teldevio.stub.server.State.Run;
import com.teldevio.stub.server.State.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in for the cloud REST service that commands the controllers. It serves every path
 * WebAPI builds ({apiDomain}/app/v1/..., whatever comes before "/app/v1"), the sensor firmware
 * check ({apiDomain}/hw/pls/v1/...), the support mail (/v3/{domain}/messages), the weather-station
 * check (/v2/pws/dailysummary/7day), geocoding (/maps/api/geocode/json), the WeatherFlow link
 * (/wf_api), zone photos and firmware files. Replies are worked out from what was sent and stored.
 * <p>
 * Sample accounts (password after the slash):
 * <ul>
 * <li>demo / demo1234 (demo@example.com, phone +86 5550100): garden "Back Garden" (group 101: Wi-Fi controller 101 with
 * zones 1011-1014, hub 11 with Zigbee valve 102, soil sensor 21, programs 31 and 32, restriction 41,
 * regulation 51, notifications), Bluetooth valve group "Balcony" (group 201, valve 201 "PIXIE-B1"),
 * the stand-alone soil sensor "Herb Planter" (group 501 with virtual device 501 and zone 5011, sensor 22
 * "WHISPERER-2", reminder program 35) and Wi-Fi valve group "Front Porch" (group 601, valve 601 "PIXIE-1", zone 6011).</li>
 * <li>guest / guest1234: may view demo's Back Garden (PLAYER share).</li>
 * <li>carol / carol1234: garden "Front Yard" (group 701, SPARK-8 controller 701 "SPK8A0001", zones 7011-7013
 * with 7012's valve shorted and 7013's open, program 38).</li>
 * <li>corp / corp1234 (CORPORATION): manages the customer sites "Oak Street Park" (group 301, owner
 * alice / alice1234) and "Riverside School" (group 401, owner bob / bob1234, controller offline).</li>
 * <li>grower / grower1234: "Greenhouse" (group 801, SPARK controller 801 with zones 8011-8012, program 36).</li>
 * <li>herbs / herbs1234: "Herb Pots" (group 901, a soil sensor 23 on its own: virtual device 901, zone 9011).</li>
 * </ul>
 * The app must send version 1.0 or newer (setMinimumAppVersion); older versions are told to
 * "update your APP". Weather stations it knows: KILSPRIN12, KORPORTL88, KTXAUSTI55.
 * Start: {@code RestStandIn.start(port)} (0 = any free port), or {@code main} with the port
 * (default 8080).
 */
public final class RestStandIn {
    /** Told, after the reply went out, when the stand-in changed what a group waters (as the cloud tells the group's apps). */
    public interface Notifier {
        void changed(long groupId, String masterSerial, String action);
    }

    private interface Handler {
        JsonElement handle(Req q);
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.open = open;
            this.handler = handler;
        }
    }

    /** One request as the handlers see it. */
    private static final class Req {
        String method;
        String path;
        Matcher m;
        Map<String, String> query = new LinkedHashMap<>();
        String body;
        HttpExchange ex;
        JsonObject user;

        long id(int group) {
            return Long.parseLong(m.group(group));
        }

        JsonObject json() {
            if (body == null || body.trim().isEmpty())
                return new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(body);
                if (!e.isJsonObject())
                    throw new ApiError(400, "invalid_body", "The body must be a JSON object");
                return e.getAsJsonObject();
            } catch (com.google.gson.JsonParseException ex) {
                throw new ApiError(400, "invalid_body", "The body is not JSON");
            }
        }

        String q(String key) {
            return query.get(key);
        }
    }

    private static final Set<String> GROUP_FIXED = set("id", "filterList", "device_num", "zone_num", "user_name", "user_email",
            "current_watering_schedules", "devices", "shares");
    private static final Set<String> DEVICE_FIXED = set("id", "filterList", "serial", "zone_num", "version", "group_id", "user_id",
            "device_sub", "last_active", "last_sync", "next_sync", "last_run", "next_run", "sensors", "setting");
    private static final Set<String> ZONE_FIXED = set("id", "filterList", "device_id", "ith", "last_run", "next_run", "sunlight",
            "temperature", "moisture");
    private static final Set<String> SENSOR_FIXED = set("id", "filterList", "serial", "group_id", "user_id", "last_report", "master_device");
    private static final Set<String> HUB_FIXED = set("id", "filterList", "serial", "group_id", "devices", "sensors", "last_active");
    private static final Set<String> RULE_FIXED = set("id", "filterList");
    private static final List<String> STATUSES = Arrays.asList("DISABLED", "STANDBY", "SETUP", "ONLINE", "WATERING", "SLEEPING",
            "POWEROFF", "OFFLINE", "ERROR");

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private State st;
    private Planner planner;
    private String minVersion = "1.0";
    private String latestVersion = "1.0";
    private volatile Notifier notifier;
    private final List<Object[]> pending = new ArrayList<>();

    private RestStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rest-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::exchange);
        reset();
        defineRoutes();
    }

    /** Starts on loopback; port 0 takes any free port. */
    public static RestStandIn start(int port) throws IOException {
        RestStandIn s = new RestStandIn(port);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        RestStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("REST stand-in on " + s.baseUrl() + " (API " + s.apiDomain() + "); sample login demo / demo1234");
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    /** The value SpriteConfig.apiDomain takes to reach this stand-in. */
    public String apiDomain() {
        return baseUrl() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    // ---------------------------------------------------------------- for tests

    /** Drops everything and loads the sample accounts again. */
    public synchronized void reset() {
        pending.clear();
        minVersion = "1.0";
        latestVersion = "1.0";
        st = new State();
        st.loadSample();
        planner = new Planner(st);
        planner.catchUp(Instant.now());
    }

    public synchronized void setMinimumAppVersion(String version) {
        minVersion = version;
    }

    public synchronized void setLatestAppVersion(String version) {
        latestVersion = version;
    }

    public void setNotifier(Notifier n) {
        notifier = n;
    }

    /** A device reporting a new state, as the controller would tell the cloud. */
    public synchronized void setDeviceStatus(long deviceId, String status) {
        JsonObject d = need(st.devices, deviceId, "device");
        d.addProperty("status", status);
        d.addProperty("_active", Instant.now().toEpochMilli());
    }

    /** A device, hub or sensor telling the cloud the firmware version it now runs. */
    public synchronized void setSoftwareVersion(String serial, String version) {
        for (Map<Long, JsonObject> m : Arrays.asList(st.devices, st.sensors))
            for (JsonObject o : m.values())
                if (serial.equalsIgnoreCase(Wire.str(o, "serial", "")))
                    o.addProperty("sw_version", version);
        for (JsonObject h : st.hubs.values())
            if (serial.equalsIgnoreCase(Wire.str(h, "serial", "")))
                h.addProperty("sw_version_wifi", version);
    }

    /** A reading a sensor sent. */
    public synchronized void addSensorReading(long sensorId, Instant time, double moisture, double temperature, double illumination) {
        need(st.sensors, sensorId, "sensor");
        List<Reading> l = st.readings.computeIfAbsent(sensorId, k -> new ArrayList<>());
        l.add(new Reading(time, moisture, temperature, illumination));
        l.sort((a, b) -> a.time.compareTo(b.time));
    }

    /** A sensor that the user set up on its own: a garden of its own with one virtual zone. Returns the sensor. */
    public synchronized JsonObject addStandAloneSensor(String userName, String name, String serial) {
        Req q = new Req();
        q.user = findUser(userName);
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        b.addProperty("serial", serial);
        b.add("address", Wire.obj(st.groups.get(101L).getAsJsonObject("setting"), "address").deepCopy());
        q.body = b.toString();
        return addSensor(q).getAsJsonObject().getAsJsonObject("sensor");
    }

    public synchronized JsonObject user(String name) {
        JsonObject u = findUser(name);
        return u == null ? null : Wire.pub(u);
    }

    public synchronized JsonObject group(long id) {
        JsonObject g = st.groups.get(id);
        return g == null ? null : deviceGroup(g);
    }

    public synchronized JsonObject device(long id) {
        return st.devices.containsKey(id) ? devicePub(st.devices.get(id), Instant.now()) : null;
    }

    public synchronized JsonObject zone(long id) {
        return st.zones.containsKey(id) ? zonePub(st.zones.get(id), false) : null;
    }

    public synchronized JsonObject hub(long id) {
        return st.hubs.containsKey(id) ? hubPub(st.hubs.get(id)) : null;
    }

    public synchronized JsonObject sensor(long id) {
        return st.sensors.containsKey(id) ? sensorPub(st.sensors.get(id)) : null;
    }

    public synchronized JsonObject program(long id) {
        return st.programs.containsKey(id) ? programPub(st.programs.get(id)) : null;
    }

    public synchronized JsonObject constraint(long id) {
        return st.constraints.containsKey(id) ? Wire.pub(st.constraints.get(id)) : null;
    }

    public synchronized JsonObject regulation(long id) {
        return st.regulations.containsKey(id) ? Wire.pub(st.regulations.get(id)) : null;
    }

    public synchronized List<JsonObject> programs(long groupId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : planner.ofGroup(st.programs, groupId))
            l.add(programPub(p));
        return l;
    }

    public synchronized List<JsonObject> constraints(long groupId) {
        return pubs(planner.ofGroup(st.constraints, groupId));
    }

    /** Skips and rain delays (no_water records) of a group. */
    public synchronized List<JsonObject> skips(long groupId) {
        return pubs(planner.ofGroup(st.skips, groupId));
    }

    public synchronized List<JsonObject> shares(long groupId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject s : planner.ofGroup(st.shares, groupId))
            l.add(sharePub(s));
        return l;
    }

    public synchronized List<JsonObject> notifications(String userName) {
        JsonObject u = findUser(userName);
        List<JsonObject> l = new ArrayList<>();
        if (u != null)
            for (JsonElement n : notificationsOf(Wire.num(u, "id", -1)))
                l.add(n.getAsJsonObject());
        return l;
    }

    /** What schedules.json answers for the group. */
    public synchronized JsonArray schedules(long groupId) {
        return schedulesOf(need(st.groups, groupId, "group"), false);
    }

    /** What events.json answers for the group. */
    public synchronized JsonArray events(long groupId) {
        return eventsOf(need(st.groups, groupId, "group"));
    }

    /** What sensor_data.json answers for the sensor's readings from one day to another (metric). */
    public synchronized JsonArray sensorData(long sensorId, LocalDate from, LocalDate to) {
        return planner.sensorData(sensorId, from, to, false);
    }

    /** What index.json answers the user (groupId 0 or less: the account-wide index). */
    public synchronized JsonObject index(String userName, long groupId) {
        return index(findUser(userName), groupId);
    }

    /** The support mails received, oldest first (also the password-recovery mails sent). */
    public synchronized List<JsonObject> mails() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : st.mails)
            l.add(m.deepCopy());
        return l;
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            Req q = new Req();
            q.ex = ex;
            q.method = ex.getRequestMethod().toUpperCase();
            q.path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null)
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0)
                        q.query.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                }
            q.body = read(ex.getRequestBody());
            byte[] file = fileFor(q);
            if (file != null) {
                out = file;
                type = q.path.endsWith(".jpg") ? "image/jpeg" : q.path.endsWith(".html") || q.path.endsWith("/wf_api") ? "text/html; charset=utf-8" : "application/octet-stream";
            } else {
                JsonElement reply;
                synchronized (this) {
                    planner.catchUp(Instant.now());
                    reply = dispatch(q);
                }
                out = (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.status;
            JsonObject o = new JsonObject();
            o.addProperty("error", e.code);
            o.addProperty("message", e.getMessage());
            out = o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            JsonObject o = new JsonObject();
            o.addProperty("error", "server_error");
            o.addProperty("message", String.valueOf(e));
            out = o.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        tellNotifier();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    private JsonElement dispatch(Req q) {
        String path = q.path;
        int app = path.indexOf("/app/v1/");
        String key;
        if (app >= 0)
            key = "app:" + path.substring(app + "/app/v1/".length());
        else if (path.contains("/hw/pls/v1/"))
            key = "hw:" + path.substring(path.indexOf("/hw/pls/v1/") + "/hw/pls/v1/".length());
        else
            key = "ext:" + path;
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(key);
            if (!m.matches())
                continue;
            pathKnown = true;
            if (!r.method.equals(q.method))
                continue;
            q.m = m;
            if (!r.open)
                q.user = authorise(q);
            return r.handler.handle(q);
        }
        throw new ApiError(pathKnown ? 405 : 404, "not_found", "No such endpoint: " + q.method + " " + path);
    }

    private JsonObject authorise(Req q) {
        String auth = q.ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Session s = st.sessions.get(token);
        if (s == null || s.expires.isBefore(Instant.now()))
            throw new ApiError(401, "invalid_token", "Please log in again");
        JsonObject u = st.users.get(s.user);
        if (u == null || !Wire.bool(u, "_active", false))
            throw new ApiError(401, "invalid_token", "Please log in again");
        return u;
    }

    private void defineRoutes() {
        // account
        route("POST", "app:login\\.json", true, this::login);
        route("POST", "app:signup\\.json", true, this::signup);
        route("POST", "app:recover\\.json", true, this::recover);
        route("GET", "app:test\\.json", true, q -> status("ok"));
        route("POST", "app:profile\\.json", false, this::profile);
        route("POST", "app:password\\.json", false, this::password);
        route("POST", "app:email\\.json", false, this::email);
        route("POST", "app:phones\\.json", false, this::addPushToken);
        route("DELETE", "app:phones/([^/]+)\\.json", false, q -> {
            if (st.pushTokens.remove(decode(q.m.group(1))) == null)
                throw new ApiError(404, "not_found", "Unknown phone token");
            return status("deleted");
        });
        route("DELETE", "app:deactivate\\.json", false, this::deactivate);
        // index and groups
        route("GET", "app:index\\.json", false, q -> index(q.user, -1));
        route("GET", "app:groups/(\\d+)/index\\.json", false, q -> index(q.user, q.id(1)));
        route("PUT", "app:groups/(\\d+)\\.json", false, this::updateGroup);
        route("POST", "app:groups/(\\d+)/status\\.json", false, this::groupStatus);
        route("GET", "app:groups/(\\d+)/schedules\\.json", false, q -> single("schedules", schedulesOf(access(q, q.id(1), false), false)));
        route("GET", "app:groups/(\\d+)/events\\.json", false, q -> single("events", eventsOf(access(q, q.id(1), false))));
        route("GET", "app:groups/(\\d+)/statistics\\.json", false, this::statistics);
        route("POST", "app:groups/(\\d+)/rains\\.json", false, this::rainfall);
        route("POST", "app:groups/(\\d+)/share\\.json", false, this::addShare);
        route("DELETE", "app:groups/(\\d+)/share\\.json", false, this::removeShare);
        route("POST", "app:groups/(\\d+)/regulations/status\\.json", false, this::regulationStatus);
        route("POST", "app:groups/(\\d+)/no_water\\.json", false, this::noWater);
        route("DELETE", "app:groups/(\\d+)/no_water\\.json", false, this::cancelNoWater);
        route("POST", "app:groups/(\\d+)/waternow\\.json", false, this::waterNow);
        route("DELETE", "app:groups/(\\d+)/waternow\\.json", false, this::stopWaterNow);
        // devices, zones, hubs, sensors
        route("POST", "app:devices\\.json", false, this::addDevice);
        route("PUT", "app:devices/(\\d+)\\.json", false, this::updateDevice);
        route("DELETE", "app:devices/(\\d+)\\.json", false, this::removeDevice);
        route("POST", "app:devices/(\\d+)/backup\\.json", false, this::bleBackup);
        route("PUT", "app:zones/(\\d+)\\.json", false, this::updateZone);
        route("GET", "app:zones/(\\d+)/model\\.json", false, this::zoneModel);
        route("POST", "app:zones/(\\d+)/photo\\.json", false, this::zonePhoto);
        route("POST", "app:hubs\\.json", false, this::addHub);
        route("PUT", "app:hubs/(\\d+)\\.json", false, this::updateHub);
        route("DELETE", "app:hubs/(\\d+)\\.json", false, this::removeHub);
        route("POST", "app:sensors\\.json", false, this::addSensor);
        route("PUT", "app:sensors/(\\d+)\\.json", false, this::updateSensor);
        route("DELETE", "app:sensors/(\\d+)\\.json", false, this::removeSensor);
        route("DELETE", "app:sensors/(\\d+)/reset_sl\\.json", false, this::resetSelfLearning);
        route("GET", "app:sensors/(\\d+)/sensor_data\\.json", false, this::sensorData);
        // programs and restrictions
        route("POST", "app:programs\\.json", false, q -> addRule(q, st.programs, "program"));
        route("PUT", "app:programs/(\\d+)\\.json", false, q -> updateRule(q, st.programs, "program"));
        route("DELETE", "app:programs/(\\d+)\\.json", false, q -> removeRule(q, st.programs, "program"));
        route("POST", "app:constraints\\.json", false, q -> addRule(q, st.constraints, "constraint"));
        route("PUT", "app:constraints/(\\d+)\\.json", false, q -> updateRule(q, st.constraints, "constraint"));
        route("DELETE", "app:constraints/(\\d+)\\.json", false, q -> removeRule(q, st.constraints, "constraint"));
        route("POST", "app:weather_constraints\\.json", false, q -> addRule(q, st.weatherConstraints, "weather_constraint"));
        route("PUT", "app:weather_constraints/(\\d+)\\.json", false, q -> updateRule(q, st.weatherConstraints, "weather_constraint"));
        route("DELETE", "app:weather_constraints/(\\d+)\\.json", false, q -> removeRule(q, st.weatherConstraints, "weather_constraint"));
        // notifications
        route("GET", "app:notifications\\.json", false, q -> single("notifications", notificationsOf(Wire.num(q.user, "id", -1))));
        route("POST", "app:notifications/read\\.json", false, this::readAll);
        route("POST", "app:notifications/(\\d+)/read\\.json", false, this::readNotification);
        route("DELETE", "app:notifications/(\\d+)\\.json", false, q -> {
            ownNotification(q);
            st.notifications.remove(q.id(1));
            return status("deleted");
        });
        // reference data and firmware
        route("GET", "app:countries\\.json", true, q -> single("countries", countries()));
        route("GET", "app:zipcode_infos/([^/]+)\\.json", false, this::zipcode);
        route("POST", "app:zipcode_infos\\.json", false, this::addZipcode);
        route("GET", "app:plants\\.json", false, this::plants);
        route("GET", "app:plants/(\\d+)\\.json", false, this::plant);
        route("GET", "app:upgradeinfo/(-?\\d+)\\.json", false, this::upgradeInfo);
        route("GET", "hw:([^/]+)/update\\.json", true, this::sensorFirmware);
        // other hosts the app calls, through settings that point at this stand-in
        route("POST", "ext:.*/v3/([^/]+)/messages", true, this::mail);
        route("GET", "ext:.*/v2/pws/dailysummary/7day", true, this::pwsSummary);
        route("GET", "ext:.*/maps/api/geocode/json", true, this::geocode);
    }

    private void route(String method, String path, boolean open, Handler h) {
        routes.add(new Route(method, path, open, h));
    }

    private static JsonObject single(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject status(String s) {
        JsonObject o = new JsonObject();
        o.addProperty("status", s);
        o.addProperty("time", Wire.utc(Instant.now()));
        return o;
    }

    private static Set<String> set(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    private static JsonObject need(Map<Long, JsonObject> table, long id, String what) {
        JsonObject o = table.get(id);
        if (o == null)
            throw new ApiError(404, "not_found", "No " + what + " with id " + id);
        return o;
    }

    private static String required(JsonObject body, String key) {
        String v = Wire.str(body, key, "").trim();
        if (v.isEmpty())
            throw new ApiError(422, "invalid_" + key, key + " is required");
        return v;
    }

    private static String oneOf(String value, String what, String... allowed) {
        if (!Arrays.asList(allowed).contains(value))
            throw new ApiError(422, "invalid_" + what, "Unknown " + what + ": " + value);
        return value;
    }

    private static List<JsonObject> pubs(List<JsonObject> l) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : l)
            r.add(Wire.pub(o));
        return r;
    }

    /** Queues a notice; the notifier hears it once the request is answered and the lock is free. */
    private void changed(long groupId, String action) {
        JsonObject master = st.devices.get(groupId);
        pending.add(new Object[]{groupId, master == null ? null : Wire.str(master, "serial", null), action});
    }

    private void tellNotifier() {
        List<Object[]> todo;
        synchronized (this) {
            todo = new ArrayList<>(pending);
            pending.clear();
        }
        Notifier n = notifier;
        if (n != null)
            for (Object[] c : todo)
                n.changed((Long) c[0], (String) c[1], (String) c[2]);
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject findUser(String name) {
        if (name == null)
            return null;
        String n = name.trim();
        // the app sends a phone login as "code number"
        String digits = n.replace(" ", "");
        for (JsonObject u : st.users.values()) {
            String phone = Wire.str(u, "_phone", "");
            if (n.equalsIgnoreCase(Wire.str(u, "name", "")) || n.equalsIgnoreCase(Wire.str(u, "email", ""))
                    || !phone.isEmpty() && (n.equals(phone) || digits.equals(Wire.str(u, "_phone_code", "") + phone)))
                return u;
        }
        return null;
    }

    private JsonElement login(Req q) {
        JsonObject b = q.json();
        String version = Wire.str(b, "version", "");
        if (version.isEmpty() || Wire.compareVersions(version, minVersion) < 0)
            throw new ApiError(426, "update_required", "This version is no longer supported, please update your APP to version " + minVersion + " or newer");
        JsonObject u = findUser(Wire.str(b, "name", ""));
        if (u == null || !Wire.str(u, "_password", "").equals(Wire.str(b, "password", null)))
            throw new ApiError(401, "invalid_grant", "Incorrect user name or password");
        if (!Wire.bool(u, "_active", false))
            throw new ApiError(403, "account_deactivated", "This account has been deactivated");
        String token = UUID.randomUUID().toString().replace("-", "");
        int expires = 24 * 3600;
        st.sessions.put(token, new Session(Wire.num(u, "id", -1), Instant.now().plusSeconds(expires)));
        u.addProperty("_source", Wire.str(b, "source", ""));
        u.addProperty("_app_version", version);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", expires);
        o.addProperty("need_update", Wire.compareVersions(version, latestVersion) < 0);
        o.addProperty("latest_version", latestVersion);
        o.add("user", Wire.pub(u));
        return o;
    }

    private JsonElement signup(Req q) {
        JsonObject b = q.json();
        String name = required(b, "name"), email = required(b, "email"), password = Wire.str(b, "password", "");
        String phone = Wire.str(b, "phone", "").trim(), code = Wire.str(b, "phone_code", "").trim();
        if (password.length() < 6)
            throw new ApiError(422, "invalid_password", "The password must have at least 6 characters");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new ApiError(422, "invalid_email", "The email address is not valid");
        for (JsonObject u : st.users.values()) {
            if (name.equalsIgnoreCase(Wire.str(u, "name", "")))
                throw new ApiError(409, "name_taken", "The user name " + name + " is already taken");
            if (email.equalsIgnoreCase(Wire.str(u, "email", "")))
                throw new ApiError(409, "email_taken", "The email address " + email + " is already registered");
            if (!phone.isEmpty() && phone.equals(Wire.str(u, "_phone", "")))
                throw new ApiError(409, "phone_taken", "The phone number is already registered");
        }
        JsonObject u = new JsonObject();
        long id = st.id();
        u.addProperty("id", id);
        u.addProperty("name", name);
        u.addProperty("email", email);
        u.addProperty("first_name", "");
        u.addProperty("last_name", "");
        u.addProperty("role", "REGULAR");
        u.addProperty("unit", code.equals("+1") || code.equals("1") ? "US" : "SI");
        u.addProperty("lang", "EN");
        u.addProperty("default_lang", true);
        u.addProperty("_password", password);
        u.addProperty("_phone", phone);
        u.addProperty("_phone_code", code);
        u.addProperty("_active", true);
        st.users.put(id, u);
        return Wire.pub(u);
    }

    private JsonElement recover(Req q) {
        JsonObject u = findUser(required(q.json(), "name"));
        if (u == null || !Wire.bool(u, "_active", false))
            throw new ApiError(404, "not_found", "No account uses this name or email");
        String code = UUID.randomUUID().toString().substring(0, 8);
        u.addProperty("_reset_code", code);
        JsonObject m = new JsonObject();
        m.addProperty("from", "no-reply@stand-in.local");
        m.addProperty("to", Wire.str(u, "email", ""));
        m.addProperty("subject", "Reset your password");
        m.addProperty("text", "Use the code " + code + " to choose a new password for " + Wire.str(u, "name", "") + ".");
        m.addProperty("time", Wire.utc(Instant.now()));
        st.mails.add(m);
        return status("sent");
    }

    private JsonElement profile(Req q) {
        JsonObject b = q.json();
        if (b.has("unit"))
            q.user.addProperty("unit", oneOf(Wire.str(b, "unit", ""), "unit", "US", "SI", "CA"));
        if (b.has("lang")) {
            q.user.addProperty("lang", oneOf(Wire.str(b, "lang", ""), "lang", "EN", "ES", "FR", "DE", "IT", "PT", "ZH", "ZH_TW", "PL", "RU", "NL"));
            q.user.addProperty("default_lang", false);
        }
        return single("user", Wire.pub(q.user));
    }

    private void checkPassword(Req q, JsonObject b) {
        if (!Wire.str(q.user, "_password", "").equals(Wire.str(b, "password", null)))
            throw new ApiError(403, "wrong_password", "The password is not correct");
    }

    private JsonElement password(Req q) {
        JsonObject b = q.json();
        checkPassword(q, b);
        String n = Wire.str(b, "new_password", "");
        if (n.length() < 6)
            throw new ApiError(422, "invalid_password", "The password must have at least 6 characters");
        q.user.addProperty("_password", n);
        return status("changed");
    }

    private JsonElement email(Req q) {
        JsonObject b = q.json();
        checkPassword(q, b);
        if (b.has("email")) {
            String email = Wire.str(b, "email", "").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new ApiError(422, "invalid_email", "The email address is not valid");
            for (JsonObject u : st.users.values())
                if (u != q.user && email.equalsIgnoreCase(Wire.str(u, "email", "")))
                    throw new ApiError(409, "email_taken", "The email address " + email + " is already registered");
            q.user.addProperty("email", email);
        }
        return single("user", Wire.pub(q.user));
    }

    private JsonElement addPushToken(Req q) {
        JsonObject b = q.json();
        st.pushTokens.put(required(b, "token"), Wire.num(q.user, "id", -1));
        return status("registered");
    }

    private JsonElement deactivate(Req q) {
        long id = Wire.num(q.user, "id", -1);
        q.user.addProperty("_active", false);
        st.sessions.values().removeIf(s -> s.user == id);
        st.pushTokens.values().removeIf(u -> u == id);
        return status("deactivated");
    }

    // ---------------------------------------------------------------- groups and the index

    private List<JsonObject> groupsOf(JsonObject user) {
        long uid = Wire.num(user, "id", -1);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject g : st.groups.values())
            if (Wire.num(g, "_owner", -1) == uid)
                l.add(g);
        for (JsonObject s : st.shares.values())
            if (Wire.num(s, "_user", -1) == uid && st.groups.containsKey(Wire.num(s, "_group", -1)))
                l.add(st.groups.get(Wire.num(s, "_group", -1)));
        return l;
    }

    /** The caller's relationship to a group: OWNER, MANAGER, PLAYER or null. */
    private String relationship(JsonObject user, JsonObject group) {
        long uid = Wire.num(user, "id", -1);
        if (Wire.num(group, "_owner", -1) == uid)
            return "OWNER";
        for (JsonObject s : st.shares.values())
            if (Wire.num(s, "_user", -1) == uid && Wire.num(s, "_group", -1) == Wire.num(group, "id", -2))
                return Wire.str(s, "relationship", null);
        return null;
    }

    private JsonObject access(Req q, long gid, boolean write) {
        JsonObject g = need(st.groups, gid, "group");
        String rel = relationship(q.user, g);
        if (rel == null)
            throw new ApiError(403, "forbidden", "This garden is not shared with you");
        if (write && rel.equals("PLAYER"))
            throw new ApiError(403, "forbidden", "Only the owner or a manager can change this garden");
        return g;
    }

    private JsonObject groupOfDevice(Req q, long deviceId, boolean write) {
        JsonObject d = need(st.devices, deviceId, "device");
        access(q, Wire.num(d, "group_id", -1), write);
        return d;
    }

    private boolean us(JsonObject user) {
        return user != null && "US".equals(Wire.str(user, "unit", "SI"));
    }

    private JsonObject index(JsonObject user, long gid) {
        if (user == null)
            throw new ApiError(404, "not_found", "No such user");
        List<JsonObject> mine = groupsOf(user);
        JsonObject current = null;
        if (gid > 0) {
            current = need(st.groups, gid, "group");
            if (relationship(user, current) == null)
                throw new ApiError(403, "forbidden", "This garden is not shared with you");
        } else {
            long last = Wire.num(user, "_last_group", -1);
            for (JsonObject g : mine)
                if (Wire.num(g, "id", -1) == last)
                    current = g;
            if (current == null && !mine.isEmpty())
                current = mine.get(0);
        }
        JsonObject o = new JsonObject();
        o.add("user", Wire.pub(user));
        o.add("current_group", current == null ? new JsonObject() : currentGroup(current, user));
        if (current != null)
            user.addProperty("_last_group", Wire.num(current, "id", -1));
        JsonArray groups = new JsonArray(), hubs = new JsonArray(), sensors = new JsonArray();
        Set<Long> ids = new HashSet<>();
        for (JsonObject g : mine)
            if (ids.add(Wire.num(g, "id", -1)))
                groups.add(deviceGroup(g));
        for (JsonObject h : st.hubs.values())
            if (ids.contains(Wire.num(h, "group_id", -1)) || Wire.num(h, "_owner", -2) == Wire.num(user, "id", -1))
                hubs.add(hubPub(h));
        for (JsonObject s : st.sensors.values())
            if (ids.contains(Wire.num(s, "group_id", -1)) || Wire.num(s, "user_id", -2) == Wire.num(user, "id", -1))
                sensors.add(sensorPub(s));
        o.add("groups", groups);
        o.add("hubs", hubs);
        o.add("sensors", sensors);
        return o;
    }

    private void groupHeader(JsonObject o, JsonObject g) {
        long gid = Wire.num(g, "id", -1);
        JsonObject owner = st.users.get(Wire.num(g, "_owner", -1));
        o.addProperty("id", gid);
        o.addProperty("name", Wire.str(g, "name", ""));
        o.addProperty("device_num", planner.devicesOf(gid).size());
        o.addProperty("zone_num", planner.zonesOf(gid).size());
        o.addProperty("group_type", Wire.str(g, "group_type", "ORGANIZE"));
        o.addProperty("device_type", Wire.str(g, "device_type", "SPRITE"));
        o.addProperty("user_name", Wire.str(owner, "name", ""));
        o.addProperty("user_email", Wire.str(owner, "email", ""));
        o.add("setting", Wire.obj(g, "setting").deepCopy());
    }

    /** A group as the groups list carries it (DeviceGroup). */
    private JsonObject deviceGroup(JsonObject g) {
        JsonObject o = new JsonObject();
        groupHeader(o, g);
        long gid = Wire.num(g, "id", -1);
        JsonArray shares = new JsonArray(), devices = new JsonArray();
        for (JsonObject s : planner.ofGroup(st.shares, gid))
            shares.add(sharePub(s));
        Instant now = Instant.now();
        for (JsonObject d : planner.devicesOf(gid)) {
            JsonObject full = devicePub(d, now), info = new JsonObject();
            for (String k : new String[]{"id", "user_id", "name", "model", "serial", "category", "status", "last_active"})
                info.add(k, full.get(k));
            devices.add(info);
        }
        o.add("shares", shares);
        o.add("devices", devices);
        return o;
    }

    /** The current group with everything inside it, as Cache.load reads it. */
    private JsonObject currentGroup(JsonObject g, JsonObject user) {
        long gid = Wire.num(g, "id", -1);
        boolean us = us(user);
        Instant now = Instant.now();
        JsonObject o = new JsonObject();
        groupHeader(o, g);
        JsonArray current = new JsonArray(), devices = new JsonArray(), zones = new JsonArray(), programs = new JsonArray(),
                sensors = new JsonArray(), hubs = new JsonArray(), shares = new JsonArray();
        for (Run r : planner.runs(g))
            if (r.end.isAfter(now) && LocalDateTime.ofInstant(r.start, Wire.zone()).toLocalDate().equals(LocalDate.now(Wire.zone())))
                current.add(planner.schedule(r, us, true));
        o.add("current_watering_schedules", current);
        for (JsonObject d : planner.devicesOf(gid))
            devices.add(devicePub(d, now));
        for (JsonObject z : planner.zonesOf(gid))
            zones.add(zonePub(z, us));
        for (JsonObject p : planner.ofGroup(st.programs, gid))
            programs.add(programPub(p));
        for (JsonObject s : planner.ofGroup(st.sensors, gid))
            sensors.add(sensorPub(s));
        for (JsonObject h : st.hubs.values())
            if (Wire.num(h, "group_id", -1) == gid)
                hubs.add(hubPub(h));
        for (JsonObject s : planner.ofGroup(st.shares, gid))
            shares.add(sharePub(s));
        o.add("devices", devices);
        o.add("zones", zones);
        o.add("schedules", schedulesOf(g, us));
        o.add("programs", programs);
        JsonArray constraints = new JsonArray();
        for (JsonObject c : planner.ofGroup(st.constraints, gid))
            constraints.add(Wire.pub(c));
        o.add("constraints", constraints);
        JsonArray weatherConstraints = new JsonArray();
        for (JsonObject c : planner.ofGroup(st.weatherConstraints, gid))
            weatherConstraints.add(Wire.pub(c));
        o.add("weather_constraints", weatherConstraints);
        o.add("sensors", sensors);
        o.add("weathers", planner.weathers(g, us));
        JsonArray regulations = new JsonArray();
        for (JsonObject r : planner.ofGroup(st.regulations, gid))
            regulations.add(Wire.pub(r));
        o.add("regulations", regulations);
        o.add("events", eventsOf(g));
        o.add("shares", shares);
        o.add("hubs", hubs);
        o.add("info", info(g, user));
        return o;
    }

    private JsonObject info(JsonObject g, JsonObject user) {
        long gid = Wire.num(g, "id", -1);
        LocalDate today = LocalDate.now(Wire.zone());
        LocalDate created = LocalDateTime.ofInstant(Instant.ofEpochMilli(Wire.num(g, "_created", 0)), Wire.zone()).toLocalDate();
        LocalDate monthStart = today.withDayOfMonth(1).minusMonths(1);
        double month = planner.savedLitres(g, monthStart, today.withDayOfMonth(1).minusDays(1));
        double life = planner.savedLitres(g, created.isBefore(today.minusDays(400)) ? today.minusDays(400) : created, today);
        double all = 0;
        for (JsonObject other : groupsOf(user)) {
            LocalDate since = LocalDateTime.ofInstant(Instant.ofEpochMilli(Wire.num(other, "_created", 0)), Wire.zone()).toLocalDate();
            all += other == g ? life : planner.savedLitres(other, since.isBefore(today.minusDays(400)) ? today.minusDays(400) : since, today);
        }
        boolean us = us(user);
        JsonObject o = new JsonObject();
        o.addProperty("saved_volume_last_month", Planner.volume(month, us));
        o.addProperty("saved_volume_life_time", Planner.volume(life, us));
        o.addProperty("saved_volume_all_devices", Planner.volume(all, us));
        o.addProperty("saved_money_last_month", Math.round(month * 0.004 * 100) / 100.0);
        o.addProperty("saved_money_life_time", Math.round(life * 0.004 * 100) / 100.0);
        o.add("now", Wire.dateTime(Instant.now()));
        o.add("valid_to", Wire.dateTime(Instant.ofEpochMilli(Wire.num(g, "_created", 0)).plus(365 * 2, ChronoUnit.DAYS)));
        int unread = 0;
        for (JsonObject n : st.notifications.values())
            if (Wire.num(n, "user_id", -1) == Wire.num(user, "id", -2) && "UNREAD".equals(Wire.str(n, "status", "")))
                unread++;
        o.addProperty("new_notification_num", unread);
        JsonObject delay = null;
        for (JsonObject s : planner.ofGroup(st.skips, gid))
            if (Wire.num(s, "days", 0) > 0 && !Wire.localDay(s.get("date")).plusDays(Wire.num(s, "days", 0)).isBefore(today.plusDays(1)))
                delay = s;
        o.addProperty("is_rain_delay_exists", delay != null);
        o.addProperty("rain_delay_cid", delay == null ? -1 : Wire.num(delay, "cid", -1));
        if (delay != null) {
            LocalDate from = Wire.localDay(delay.get("date"));
            o.addProperty("rain_delay_start_on", Wire.day(from));
            o.addProperty("rain_delay_end_on", Wire.day(from.plusDays(Wire.num(delay, "days", 1) - 1)));
        }
        return o;
    }

    private JsonArray schedulesOf(JsonObject g, boolean us) {
        JsonArray a = new JsonArray();
        for (Run r : planner.runs(g))
            a.add(planner.schedule(r, us, false));
        return a;
    }

    private JsonArray eventsOf(JsonObject g) {
        JsonArray a = new JsonArray();
        for (JsonObject e : planner.events(g))
            a.add(e);
        return a;
    }

    private JsonElement updateGroup(Req q) {
        JsonObject g = access(q, q.id(1), true);
        JsonObject diff = q.json();
        Wire.normaliseDates(diff);
        if (diff.has("group_type"))
            oneOf(Wire.str(diff, "group_type", ""), "group_type", "ORGANIZE", "EXPAND");
        if (diff.has("name") && Wire.str(diff, "name", "").trim().isEmpty())
            throw new ApiError(422, "invalid_name", "Name cannot be empty");
        JsonElement address = Wire.obj(Planner.setting(g), "address").deepCopy();
        Wire.merge(g, diff, GROUP_FIXED);
        changed(q.id(1), "GetSchedulesAndEvents");
        // another address can bring other regulations: the apps load everything again
        if (!address.equals(Wire.obj(Planner.setting(g), "address")))
            changed(q.id(1), "GetIndex");
        return single("group", currentGroup(g, q.user));
    }

    private JsonElement groupStatus(Req q) {
        JsonObject g = access(q, q.id(1), true);
        String status = Wire.str(q.json(), "status", "");
        if (!STATUSES.contains(status))
            throw new ApiError(422, "invalid_status", "Unknown status: " + status);
        for (JsonObject d : planner.devicesOf(Wire.num(g, "id", -1)))
            d.addProperty("status", status);
        changed(q.id(1), "ReportDeviceStatus");
        return single("status", new com.google.gson.JsonPrimitive(status));
    }

    // ---------------------------------------------------------------- devices

    private JsonObject devicePub(JsonObject d, Instant now) {
        JsonObject o = Wire.pub(d);
        long id = Wire.num(d, "id", -1), gid = Wire.num(d, "group_id", -1);
        JsonObject g = st.groups.get(gid);
        o.addProperty("user_id", Wire.num(g, "_owner", -1));
        Instant last = null, next = null;
        boolean watering = false;
        if (g != null)
            for (Run r : planner.runs(g)) {
                if (r.device != id)
                    continue;
                if (!r.start.isAfter(now) && (last == null || r.start.isAfter(last)))
                    last = r.start;
                if (r.start.isAfter(now) && (next == null || r.start.isBefore(next)))
                    next = r.start;
                watering |= !r.start.isAfter(now) && r.end.isAfter(now);
            }
        if (d.has("_last_watering")) {
            Instant ble = Instant.ofEpochMilli(Wire.num(d, "_last_watering", 0));
            if (last == null || ble.isAfter(last))
                last = ble;
        }
        String status = Wire.str(d, "status", "SETUP");
        if (watering && status.equals("ONLINE"))
            o.addProperty("status", "WATERING");
        o.add("last_run", Wire.dateTime(last));
        o.add("next_run", Wire.dateTime(next));
        Instant active = status.equals("ONLINE") ? now : Instant.ofEpochMilli(Wire.num(d, "_active", 0));
        o.add("last_active", Wire.dateTime(active));
        Instant sync = Instant.ofEpochMilli(Wire.num(d, "_sync", 0));
        o.add("last_sync", Wire.dateTime(sync));
        o.add("next_sync", Wire.dateTime(sync.plusSeconds(Wire.num(Planner.setting(g), "sync_interval", 3600))));
        JsonObject sub = new JsonObject();
        Instant end = Instant.ofEpochMilli(Wire.num(g, "_created", 0)).plus(365 * 2, ChronoUnit.DAYS);
        sub.add("next_charge", Wire.dateTime(end));
        sub.add("service_end", Wire.dateTime(end));
        o.add("device_sub", sub);
        JsonArray sensors = new JsonArray();
        for (JsonObject s : st.sensors.values())
            for (JsonObject z : planner.zonesOfDevice(id))
                if (Wire.contains(Wire.arr(s, "zones"), Wire.num(z, "id", -1))) {
                    if (!Wire.contains(sensors, Wire.num(s, "id", -1)))
                        sensors.add(Wire.num(s, "id", -1));
                }
        o.add("sensors", sensors);
        o.add("setting", Planner.setting(g).deepCopy());
        return o;
    }

    private JsonObject zonePub(JsonObject z, boolean us) {
        JsonObject o = Wire.pub(z);
        long zid = Wire.num(z, "id", -1);
        JsonObject device = st.devices.get(Wire.num(z, "device_id", -1));
        JsonObject g = device == null ? null : st.groups.get(Wire.num(device, "group_id", -1));
        Instant now = Instant.now(), last = null, next = null;
        if (g != null)
            for (Run r : planner.runs(g)) {
                if (r.zone != zid)
                    continue;
                if (!r.start.isAfter(now) && (last == null || r.start.isAfter(last)))
                    last = r.start;
                if (r.start.isAfter(now) && (next == null || r.start.isBefore(next)))
                    next = r.start;
            }
        // a zone that never ran (or has nothing planned) gets null, as the app's zone cards expect
        o.add("last_run", last == null ? com.google.gson.JsonNull.INSTANCE : Wire.dateTime(last));
        o.add("next_run", next == null ? com.google.gson.JsonNull.INSTANCE : Wire.dateTime(next));
        for (JsonObject s : st.sensors.values()) {
            Reading r = planner.latest(Wire.num(s, "id", -1));
            if (r != null && Wire.contains(Wire.arr(s, "zones"), zid)) {
                o.addProperty("moisture", r.moisture);
                o.addProperty("temperature", Planner.temp(r.temperature, us));
                o.addProperty("sunlight", r.illumination);
            }
        }
        return o;
    }

    private JsonObject sensorPub(JsonObject s) {
        JsonObject o = Wire.pub(s);
        Reading r = planner.latest(Wire.num(s, "id", -1));
        o.add("last_report", Wire.dateTime(r == null ? null : r.time));
        if (!o.has("address"))
            o.add("address", Wire.obj(Planner.setting(st.groups.get(Wire.num(s, "group_id", -1))), "address").deepCopy());
        return o;
    }

    private JsonObject hubPub(JsonObject h) {
        JsonObject o = Wire.pub(h);
        long id = Wire.num(h, "id", -1);
        JsonArray devices = new JsonArray(), sensors = new JsonArray();
        for (JsonObject d : st.devices.values())
            if (Wire.num(d, "hub_id", -1) == id)
                devices.add(Wire.num(d, "id", -1));
        for (JsonObject s : st.sensors.values())
            if (Wire.num(s, "hub_id", -1) == id)
                sensors.add(Wire.num(s, "id", -1));
        o.add("devices", devices);
        o.add("sensors", sensors);
        o.add("last_active", Wire.dateTime("ONLINE".equals(Wire.str(h, "status", "")) ? Instant.now() : Instant.ofEpochMilli(Wire.num(h, "_active", 0))));
        return o;
    }

    private JsonObject sharePub(JsonObject s) {
        JsonObject u = st.users.get(Wire.num(s, "_user", -1));
        JsonObject o = new JsonObject();
        o.addProperty("id", Wire.num(s, "id", -1));
        o.addProperty("name", Wire.str(u, "name", ""));
        o.addProperty("email", Wire.str(u, "email", ""));
        o.addProperty("relationship", Wire.str(s, "relationship", "PLAYER"));
        return o;
    }

    private JsonObject programPub(JsonObject p) {
        JsonObject o = Wire.pub(p);
        LocalTime t = Wire.localTime(p.get("start_time"));
        if (t != null)
            o.addProperty("start_time", Wire.format(LocalDate.now(Wire.zone()).atTime(t)));
        return o;
    }

    private static String groupTypeFor(String category, String model, boolean virtual) {
        if (virtual)
            return "SENSOR";
        if ("VALVE_TIMER".equals(category))
            return "PIXIE";
        if ("PUMP".equals(category))
            return "PUMP";
        return model != null && model.toUpperCase().contains("SPARK") ? "SPARK" : "SPRITE";
    }

    private JsonElement addDevice(Req q) {
        JsonObject b = q.json();
        Wire.normaliseDates(b);
        String name = required(b, "name"), serial = required(b, "serial");
        String category = oneOf(Wire.str(b, "category", "IRRIGATION_CONTROLLER"), "category", "IRRIGATION_CONTROLLER", "VALVE_TIMER", "PUMP");
        String model = Wire.str(b, "model", "");
        boolean virtual = Wire.bool(b, "virtual", false);
        long zoneNum = Wire.num(b, "zone_num", 0);
        if (zoneNum <= 0 && !virtual || zoneNum > 32)
            throw new ApiError(422, "invalid_zone_num", "Number of zones must be between 1 and 32");
        for (JsonObject d : st.devices.values())
            if (serial.equalsIgnoreCase(Wire.str(d, "serial", "")))
                throw new ApiError(409, "serial_taken", "Device " + serial + " is already registered");
        long hub = Wire.num(b, "hub_id", -1);
        if (hub > 0 && !st.hubs.containsKey(hub))
            throw new ApiError(404, "not_found", "No hub with id " + hub);
        long gid = Wire.num(b, "group_id", -1), id = st.id();
        JsonObject g;
        if (gid > 0) {
            g = access(q, gid, true);
            if ("EXPAND".equals(Wire.str(b, "group_type", "")))
                g.addProperty("group_type", "EXPAND");
        } else {
            gid = id;
            JsonObject setting = State.setting(State.address("", "", "", "", "US", 0, 0));
            Wire.merge(setting, Wire.obj(b, "setting"), set("active_windows"));
            st.group(gid, Wire.num(q.user, "id", -1), name, groupTypeFor(category, model, virtual), Wire.obj(setting, "address").deepCopy(), Instant.now());
            g = st.groups.get(gid);
            Wire.merge(Wire.obj(g, "setting"), setting, set("address", "active_windows"));
        }
        boolean ble = model.contains("-B");
        st.device(id, gid, name, model, serial, category, (int) zoneNum, Wire.str(b, "sw_version", "1.0.0"), hub, ble ? "SETUP" : "ONLINE", Instant.now());
        JsonObject d = st.devices.get(id);
        d.addProperty("version", Wire.str(b, "version", "1.0"));
        d.addProperty("virtual", virtual);
        d.addProperty("group_type", Wire.str(g, "group_type", "ORGANIZE"));
        int first = planner.zonesOf(gid).size();
        for (int i = 1; i <= zoneNum; i++)
            st.zone(st.id(), id, i, "Zone " + (first + i), "VALVE_TIMER".equals(category) || "PUMP".equals(category) ? "TIMER" : "SMART",
                    "COOL_GRASS", "FIX_SPRAY_HEAD", 100, "GROUND");
        st.notification(st.id(), Wire.num(q.user, "id", -1), "DEVICE", id, "DEVICE_STATUS", name + " was added",
                name + " (" + serial + ") is now part of " + Wire.str(g, "name", "") + ".", "UNREAD", Instant.now());
        changed(gid, "GetDevices");
        return single("device", devicePub(d, Instant.now()));
    }

    private JsonElement updateDevice(Req q) {
        JsonObject d = groupOfDevice(q, q.id(1), true);
        JsonObject diff = q.json();
        Wire.normaliseDates(diff);
        if (diff.has("status") && !STATUSES.contains(Wire.str(diff, "status", "")))
            throw new ApiError(422, "invalid_status", "Unknown status");
        if (diff.has("name") && Wire.str(diff, "name", "").trim().isEmpty())
            throw new ApiError(422, "invalid_name", "Name cannot be empty");
        Wire.merge(d, diff, DEVICE_FIXED);
        if (diff.has("setting"))
            Wire.merge(Wire.obj(st.groups.get(Wire.num(d, "group_id", -1)), "setting"), diff.getAsJsonObject("setting"), set("id", "filterList"));
        changed(Wire.num(d, "group_id", -1), "GetDevices");
        return single("device", devicePub(d, Instant.now()));
    }

    private JsonElement removeDevice(Req q) {
        JsonObject d = groupOfDevice(q, q.id(1), true);
        long id = q.id(1), gid = Wire.num(d, "group_id", -1);
        List<JsonObject> all = planner.devicesOf(gid);
        if (id == gid && all.size() > 1)
            throw new ApiError(409, "has_expansions", "Remove the other devices of this garden first");
        List<Long> zoneIds = new ArrayList<>();
        for (JsonObject z : planner.zonesOfDevice(id))
            zoneIds.add(Wire.num(z, "id", -1));
        st.zones.keySet().removeAll(zoneIds);
        st.devices.remove(id);
        for (Map<Long, JsonObject> t : Arrays.asList(st.programs, st.constraints, st.weatherConstraints))
            for (JsonObject r : t.values())
                dropZones(r, zoneIds);
        for (JsonObject s : st.sensors.values())
            dropZones(s, zoneIds);
        st.waterNow.values().removeIf(r -> r.device == id);
        if (all.size() == 1) {
            st.groups.remove(gid);
            for (Map<Long, JsonObject> t : Arrays.asList(st.programs, st.constraints, st.weatherConstraints, st.regulations, st.shares, st.skips))
                t.values().removeIf(r -> Wire.num(r, "_group", -1) == gid);
            for (JsonObject h : st.hubs.values())
                if (Wire.num(h, "group_id", -1) == gid)
                    h.addProperty("group_id", -1);
            for (JsonObject s : st.sensors.values())
                if (Wire.num(s, "group_id", -1) == gid)
                    s.addProperty("group_id", -1);
            st.rainfall.remove(gid);
            st.pastDays.keySet().removeIf(k -> k.startsWith(gid + "|"));
        }
        changed(gid, "GetDevices");
        return status("deleted");
    }

    private static void dropZones(JsonObject rule, List<Long> zoneIds) {
        JsonArray zs = Wire.arr(rule, "zones"), ds = Wire.arr(rule, "durations"), keptZ = new JsonArray(), keptD = new JsonArray();
        for (int i = 0; i < zs.size(); i++)
            if (!zoneIds.contains(zs.get(i).getAsLong())) {
                keptZ.add(zs.get(i));
                if (i < ds.size())
                    keptD.add(ds.get(i));
            }
        if (rule.has("zones"))
            rule.add("zones", keptZ);
        if (rule.has("durations"))
            rule.add("durations", keptD);
        if (rule.has("master_zone") && zoneIds.contains(Wire.num(rule, "master_zone", -1)))
            rule.addProperty("master_zone", keptZ.size() > 0 ? keptZ.get(0).getAsLong() : -1);
    }

    /** What a Bluetooth valve told the app: its state, log, last watering and battery. */
    private JsonElement bleBackup(Req q) {
        JsonObject d = groupOfDevice(q, q.id(1), true);
        JsonObject b = q.json();
        JsonObject o = new JsonObject();
        if (b.has("status")) {
            String s = Wire.str(b, "status", "");
            if (!STATUSES.contains(s))
                throw new ApiError(422, "invalid_status", "Unknown status: " + s);
            d.addProperty("status", s);
            o.addProperty("status", s);
        }
        if (b.has("log") && !Wire.str(b, "log", "").isEmpty()) {
            JsonArray log = Wire.arr(d, "_log");
            log.add(Wire.str(b, "log", ""));
            d.add("_log", log);
        }
        if (b.has("last_watering")) {
            LocalDateTime utc = Wire.wall(b.get("last_watering"), java.time.ZoneOffset.UTC);
            Instant t = utc.toInstant(java.time.ZoneOffset.UTC);
            d.addProperty("_last_watering", t.toEpochMilli());
            o.add("last_watering", Wire.dateTime(t));
        }
        if (b.has("last_sync")) {
            LocalDateTime local = Wire.localWall(b.get("last_sync"));
            Instant t = local.atZone(Wire.zone()).toInstant();
            if (t.isBefore(Instant.ofEpochSecond(86400)))
                t = Instant.now();
            d.addProperty("_sync", t.toEpochMilli());
            o.add("last_sync", Wire.dateTime(t));
        }
        if (b.has("battery_level") || b.has("battery_voltage")) {
            if (b.has("battery_level"))
                d.addProperty("battery_level", Wire.dbl(b, "battery_level", -1));
            if (b.has("battery_voltage"))
                d.addProperty("battery_voltage", Wire.dbl(b, "battery_voltage", -1));
            o.addProperty("battery_level", Wire.dbl(d, "battery_level", -1));
            o.addProperty("battery_voltage", Wire.dbl(d, "battery_voltage", -1));
        }
        d.addProperty("_active", Instant.now().toEpochMilli());
        return o;
    }

    // ---------------------------------------------------------------- zones

    private JsonObject zoneForWrite(Req q, long id, boolean write) {
        JsonObject z = need(st.zones, id, "zone");
        groupOfDevice(q, Wire.num(z, "device_id", -1), write);
        return z;
    }

    private JsonElement updateZone(Req q) {
        JsonObject z = zoneForWrite(q, q.id(1), true);
        JsonObject diff = q.json();
        if (diff.has("name") && Wire.str(diff, "name", "").trim().isEmpty())
            throw new ApiError(422, "invalid_name", "Name cannot be empty");
        if (diff.has("area") && Wire.dbl(diff, "area", 0) <= 0)
            throw new ApiError(422, "invalid_area", "The area must be positive");
        Wire.merge(z, diff, ZONE_FIXED);
        changed(groupIdOfZone(z), "GetSchedulesAndEvents");
        return single("zone", zonePub(z, us(q.user)));
    }

    private long groupIdOfZone(JsonObject z) {
        return Wire.num(st.devices.get(Wire.num(z, "device_id", -1)), "group_id", -1);
    }

    private JsonElement zoneModel(Req q) {
        JsonObject z = zoneForWrite(q, q.id(1), false).deepCopy();
        for (String k : new String[]{"recipe", "AD", "RL", "PR", "boost_factor"})
            if (q.q(k) != null && !q.q(k).isEmpty()) {
                if (k.equals("recipe"))
                    z.addProperty(k, q.q(k));
                else
                    try {
                        z.addProperty(k, Double.parseDouble(q.q(k)));
                    } catch (NumberFormatException e) {
                        throw new ApiError(422, "invalid_" + k, k + " must be a number");
                    }
            }
        return single("model", Planner.model(z));
    }

    private JsonElement zonePhoto(Req q) {
        JsonObject z = zoneForWrite(q, q.id(1), true);
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(required(q.json(), "photo"));
        } catch (IllegalArgumentException e) {
            throw new ApiError(422, "invalid_photo", "The photo is not base64");
        }
        String path = "photos/zones/" + q.id(1) + "-" + st.id() + ".jpg";
        st.files.put("/" + path, bytes);
        z.addProperty("photo", path);
        return single("photo", new com.google.gson.JsonPrimitive(path));
    }

    // ---------------------------------------------------------------- hubs and sensors

    private long headerGroup(Req q) {
        String h = q.ex.getRequestHeaders().getFirst("group-id");
        try {
            return h == null ? -1 : Long.parseLong(h.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JsonElement addHub(Req q) {
        JsonObject b = q.json();
        String name = required(b, "name"), serial = required(b, "serial");
        for (JsonObject h : st.hubs.values())
            if (serial.equalsIgnoreCase(Wire.str(h, "serial", "")))
                throw new ApiError(409, "serial_taken", "Hub " + serial + " is already registered");
        long gid = Wire.num(b, "group_id", headerGroup(q));
        if (gid > 0)
            access(q, gid, true);
        long id = st.id();
        JsonObject h = new JsonObject();
        h.addProperty("id", id);
        h.addProperty("group_id", gid > 0 ? gid : -1);
        h.addProperty("name", name);
        h.addProperty("status", "ONLINE");
        h.addProperty("serial", serial);
        for (String k : new String[]{"version", "sw_version_wifi", "sw_version_zigbee", "model"})
            h.addProperty(k, Wire.str(b, k, ""));
        h.addProperty("_owner", Wire.num(q.user, "id", -1));
        h.addProperty("_active", Instant.now().toEpochMilli());
        st.hubs.put(id, h);
        st.notification(st.id(), Wire.num(q.user, "id", -1), "HUB", id, "HUB_STATUS", name + " was added", "The hub " + serial + " is online.", "UNREAD", Instant.now());
        return single("hub", hubPub(h));
    }

    private JsonObject hubForWrite(Req q) {
        JsonObject h = need(st.hubs, q.id(1), "hub");
        long gid = Wire.num(h, "group_id", -1);
        if (gid > 0)
            access(q, gid, true);
        else if (Wire.num(h, "_owner", -1) != Wire.num(q.user, "id", -2))
            throw new ApiError(403, "forbidden", "This hub is not yours");
        return h;
    }

    private JsonElement updateHub(Req q) {
        JsonObject h = hubForWrite(q);
        JsonObject diff = q.json();
        if (diff.has("status"))
            oneOf(Wire.str(diff, "status", ""), "status", "DISABLED", "SETUP", "ONLINE", "ERROR", "OFFLINE");
        Wire.merge(h, diff, HUB_FIXED);
        return single("hub", hubPub(h));
    }

    private JsonElement removeHub(Req q) {
        hubForWrite(q);
        long id = q.id(1);
        st.hubs.remove(id);
        for (JsonObject d : st.devices.values())
            if (Wire.num(d, "hub_id", -1) == id)
                d.addProperty("hub_id", -1);
        for (JsonObject s : st.sensors.values())
            if (Wire.num(s, "hub_id", -1) == id)
                s.addProperty("hub_id", -1);
        return status("deleted");
    }

    private JsonElement addSensor(Req q) {
        JsonObject b = q.json();
        String name = required(b, "name"), serial = required(b, "serial");
        for (JsonObject s : st.sensors.values())
            if (serial.equalsIgnoreCase(Wire.str(s, "serial", "")))
                throw new ApiError(409, "serial_taken", "Sensor " + serial + " is already registered");
        long[] zoneIds = Wire.longs(b, "zones");
        long gid = -1;
        for (long z : zoneIds) {
            JsonObject zone = need(st.zones, z, "zone");
            long zg = groupIdOfZone(zone);
            if (gid > 0 && zg != gid)
                throw new ApiError(422, "invalid_zones", "The zones belong to different gardens");
            gid = zg;
        }
        if (gid < 0 && !b.has("address"))
            gid = headerGroup(q);
        long id = st.id();
        if (gid < 0 && b.has("address")) {
            // a sensor on its own: a garden of its own with one virtual device and zone
            JsonObject a = State.address("", "", "", "", "US", 0, 0);
            Wire.merge(a, Wire.obj(b, "address"), set());
            gid = st.id();
            st.group(gid, Wire.num(q.user, "id", -1), name, "SENSOR", a, Instant.now());
            st.device(gid, gid, name, Wire.str(b, "model", "WHISPERER-1"), serial, "IRRIGATION_CONTROLLER", 1, "1.0.0", -1, "ONLINE", Instant.now());
            st.devices.get(gid).addProperty("virtual", true);
            long zid = st.id();
            st.zone(zid, gid, 1, name, "SMART", "COOL_GRASS", "FIX_SPRAY_HEAD", 100, "GROUND");
            zoneIds = new long[]{zid};
        } else if (gid > 0) {
            access(q, gid, true);
        }
        st.sensor(id, gid, name, serial, zoneIds, Instant.now());
        JsonObject s = st.sensors.get(id);
        s.addProperty("user_id", Wire.num(q.user, "id", -1));
        s.addProperty("hub_id", Wire.num(b, "hub_id", -1));
        s.addProperty("master_zone", Wire.num(b, "master_zone", zoneIds.length > 0 ? zoneIds[0] : -1));
        for (String k : new String[]{"model", "version", "sw_version"})
            if (b.has(k))
                s.addProperty(k, Wire.str(b, k, ""));
        if (b.has("address"))
            s.add("address", Wire.obj(b, "address").deepCopy());
        st.notification(st.id(), Wire.num(q.user, "id", -1), "SENSOR", id, "SENSOR_STATUS", name + " was added", "The sensor " + serial + " reports every hour.", "UNREAD", Instant.now());
        changed(gid, "GetDevices");
        return single("sensor", sensorPub(s));
    }

    private JsonObject sensorFor(Req q, boolean write) {
        JsonObject s = need(st.sensors, q.id(1), "sensor");
        long gid = Wire.num(s, "group_id", -1);
        if (gid > 0)
            access(q, gid, write);
        else if (Wire.num(s, "user_id", -1) != Wire.num(q.user, "id", -2))
            throw new ApiError(403, "forbidden", "This sensor is not yours");
        return s;
    }

    private JsonElement updateSensor(Req q) {
        JsonObject s = sensorFor(q, true);
        JsonObject diff = q.json();
        if (diff.has("status"))
            oneOf(Wire.str(diff, "status", ""), "status", "DISABLED", "SETUP", "ONLINE", "DISCONNECT", "ERROR", "OFFLINE");
        if (diff.has("zones"))
            for (JsonElement z : diff.getAsJsonArray("zones"))
                if (groupIdOfZone(need(st.zones, z.getAsLong(), "zone")) != Wire.num(s, "group_id", -1))
                    throw new ApiError(422, "invalid_zones", "A zone of another garden");
        Wire.merge(s, diff, SENSOR_FIXED);
        changed(Wire.num(s, "group_id", -1), "GetSchedulesAndEvents");
        return single("sensor", sensorPub(s));
    }

    private JsonElement removeSensor(Req q) {
        sensorFor(q, true);
        st.sensors.remove(q.id(1));
        st.readings.remove(q.id(1));
        return status("deleted");
    }

    private JsonElement resetSelfLearning(Req q) {
        JsonObject s = sensorFor(q, true);
        s.addProperty("sl_progress", 0.0);
        s.addProperty("sl_en", true);
        s.addProperty("sl_model_k", 0.0183804);
        s.addProperty("sl_model_b", -3.6760957);
        return single("sensor", sensorPub(s));
    }

    private static LocalDate dateParam(Req q, String key) {
        String v = q.q(key);
        try {
            return LocalDate.parse(v);
        } catch (Exception e) {
            throw new ApiError(400, "invalid_" + key, key + " must be yyyy-MM-dd");
        }
    }

    private JsonElement sensorData(Req q) {
        sensorFor(q, false);
        LocalDate from = dateParam(q, "start_date"), to = dateParam(q, "end_date");
        if (to.isBefore(from))
            throw new ApiError(400, "invalid_range", "end_date is before start_date");
        return single("sensor_data", planner.sensorData(q.id(1), from, to, us(q.user)));
    }

    // ---------------------------------------------------------------- programs and restrictions

    private long ruleGroup(Req q, JsonObject body) {
        long gid = -1;
        for (long z : Wire.longs(body, "zones")) {
            long zg = groupIdOfZone(need(st.zones, z, "zone"));
            if (gid > 0 && zg != gid)
                throw new ApiError(422, "invalid_zones", "The zones belong to different gardens");
            gid = zg;
        }
        if (gid < 0)
            gid = headerGroup(q);
        if (gid < 0)
            throw new ApiError(422, "invalid_zones", "No zone is selected");
        access(q, gid, true);
        return gid;
    }

    private void checkRule(JsonObject r, long gid, long id, Map<Long, JsonObject> table, String what) {
        if (Wire.str(r, "name", "").trim().isEmpty())
            throw new ApiError(422, "invalid_name", "Name cannot be empty");
        if (!what.equals("weather_constraint") && Wire.arr(r, "zones").size() == 0)
            throw new ApiError(422, "invalid_zones", "No zone is selected");
        for (long z : Wire.longs(r, "zones"))
            if (!st.zones.containsKey(z) || groupIdOfZone(st.zones.get(z)) != gid)
                throw new ApiError(422, "invalid_zones", "Zone " + z + " is not in this garden");
        if (what.equals("program")) {
            if (Wire.arr(r, "durations").size() != Wire.arr(r, "zones").size())
                throw new ApiError(422, "invalid_durations", "Zones and durations size do not match");
            for (JsonElement d : Wire.arr(r, "durations"))
                if (d.getAsDouble() <= 0 || d.getAsDouble() > 240)
                    throw new ApiError(422, "invalid_durations", "A duration must be between 0 and 240 minutes");
            oneOf(Wire.str(r, "repeat_opt", "WEEKLY"), "repeat_opt", "NONE", "WEEKLY", "INTERVAL", "EVENDAY", "ODDDAY");
            if ("INTERVAL".equals(Wire.str(r, "repeat_opt", "")) && Wire.num(r, "interval_days", 0) < 1)
                throw new ApiError(422, "invalid_interval_days", "interval_days must be at least 1");
        }
        LocalDate from = Wire.localDay(r.get("start_on")), to = Wire.localDay(r.get("end_on"));
        if (from != null && to != null && to.isBefore(from))
            throw new ApiError(422, "invalid_dates", "End on is earlier than start on");
        String name = Wire.str(r, "name", "");
        for (JsonObject o : planner.ofGroup(table, gid))
            if (Wire.num(o, "id", -1) != id && name.equals(Wire.str(o, "name", "")) && !Wire.bool(r, "is_manual", false))
                throw new ApiError(409, "name_taken", "The name \"" + name + "\" is already in use");
    }

    private JsonElement addRule(Req q, Map<Long, JsonObject> table, String what) {
        JsonObject r = q.json();
        Wire.normaliseDates(r);
        r.remove("filterList");
        long gid = ruleGroup(q, r), id = st.id();
        checkRule(r, gid, id, table, what);
        r.addProperty("id", id);
        r.addProperty("_group", gid);
        table.put(id, r);
        changed(gid, "GetSchedulesAndEvents");
        return single(what, what.equals("program") ? programPub(r) : Wire.pub(r));
    }

    private JsonElement updateRule(Req q, Map<Long, JsonObject> table, String what) {
        JsonObject r = need(table, q.id(1), what.replace('_', ' '));
        long gid = Wire.num(r, "_group", -1);
        access(q, gid, true);
        JsonObject diff = q.json();
        Wire.normaliseDates(diff);
        JsonObject next = r.deepCopy();
        Wire.merge(next, diff, RULE_FIXED);
        checkRule(next, gid, q.id(1), table, what);
        table.put(q.id(1), next);
        changed(gid, "GetSchedulesAndEvents");
        return single(what, what.equals("program") ? programPub(next) : Wire.pub(next));
    }

    private JsonElement removeRule(Req q, Map<Long, JsonObject> table, String what) {
        JsonObject r = need(table, q.id(1), what.replace('_', ' '));
        access(q, Wire.num(r, "_group", -1), true);
        table.remove(q.id(1));
        changed(Wire.num(r, "_group", -1), "GetSchedulesAndEvents");
        return status("deleted");
    }

    private JsonElement regulationStatus(Req q) {
        long gid = q.id(1);
        access(q, gid, true);
        JsonArray scopes = Wire.arr(q.json(), "scopes");
        List<Object[]> changes = new ArrayList<>();
        for (JsonElement e : scopes) {
            JsonObject s = e.getAsJsonObject();
            JsonObject r = need(st.regulations, Wire.num(s, "regulation_id", -1), "regulation");
            if (Wire.num(r, "_group", -1) != gid)
                throw new ApiError(404, "not_found", "No regulation " + Wire.num(s, "regulation_id", -1) + " in this garden");
            String status = oneOf(Wire.str(s, "status", ""), "status", "SYS_YES", "SYS_MAYBE", "SYS_NO", "USER_YES", "USER_NO");
            changes.add(new Object[]{r, s.has("restriction_id") ? Wire.num(s, "restriction_id", -1) : null, status});
        }
        for (Object[] c : changes) {
            JsonObject r = (JsonObject) c[0];
            if (c[1] == null) {
                r.addProperty("status", (String) c[2]);
                continue;
            }
            JsonObject found = null;
            for (JsonElement e : Wire.arr(r, "restriction_status"))
                if (Wire.num(e.getAsJsonObject(), "restriction_id", -1) == (Long) c[1])
                    found = e.getAsJsonObject();
            if (found == null) {
                found = new JsonObject();
                found.addProperty("id", st.id());
                found.addProperty("restriction_type", "DAY");
                found.addProperty("restriction_id", (Long) c[1]);
                r.getAsJsonArray("restriction_status").add(found);
            }
            found.addProperty("status", (String) c[2]);
        }
        changed(gid, "GetSchedulesAndEvents");
        JsonArray out = new JsonArray();
        for (JsonObject r : planner.ofGroup(st.regulations, gid))
            out.add(Wire.pub(r));
        return single("regulations", out);
    }

    private JsonElement rainfall(Req q) {
        JsonObject g = access(q, q.id(1), true);
        JsonObject b = q.json();
        if (!b.has("precip"))
            throw new ApiError(422, "invalid_precip", "precip is required");
        double precip = Wire.dbl(b, "precip", 0);
        if (precip < 0)
            throw new ApiError(422, "invalid_precip", "Rain cannot be negative");
        long offset = Wire.num(b, "date", 0);
        if (offset > 0 || offset < -7)
            throw new ApiError(422, "invalid_date", "Rain can be entered for the last 7 days only");
        LocalDate day = LocalDate.now(Wire.zone()).plusDays(offset);
        double mm = us(q.user) ? precip * 25.4 : precip;
        st.rainfall.computeIfAbsent(q.id(1), k -> new TreeMap<>()).put(day, mm);
        st.pastDays.remove(q.id(1) + "|" + day);
        changed(Wire.num(g, "id", -1), "GetSchedulesAndEvents");
        JsonObject o = new JsonObject();
        o.addProperty("date", Wire.day(day));
        o.addProperty("precip", precip);
        return single("rainfall", o);
    }

    // ---------------------------------------------------------------- shares

    private JsonElement addShare(Req q) {
        JsonObject g = access(q, q.id(1), true);
        JsonObject b = q.json();
        String email = required(b, "email");
        String rel = oneOf(Wire.str(b, "relationship", "PLAYER"), "relationship", "MANAGER", "PLAYER");
        JsonObject u = null;
        for (JsonObject x : st.users.values())
            if (email.equalsIgnoreCase(Wire.str(x, "email", "")) && Wire.bool(x, "_active", false))
                u = x;
        if (u == null)
            throw new ApiError(404, "not_found", "No account uses the email " + email);
        if (relationship(u, g) != null)
            throw new ApiError(409, "already_shared", Wire.str(u, "name", "") + " can already see this garden");
        long id = st.id();
        st.share(id, q.id(1), Wire.num(u, "id", -1), rel);
        st.notification(st.id(), Wire.num(u, "id", -1), "USER", q.id(1), "DEVICE_STATUS", Wire.str(q.user, "name", "") + " shared a garden with you",
                Wire.str(g, "name", "") + " is now in your garden list.", "UNREAD", Instant.now());
        return single("share", sharePub(st.shares.get(id)));
    }

    private JsonElement removeShare(Req q) {
        JsonObject g = need(st.groups, q.id(1), "group");
        String email = q.q("email");
        if (email == null || email.isEmpty())
            email = Wire.str(q.json(), "email", "");
        JsonObject found = null;
        for (JsonObject s : planner.ofGroup(st.shares, q.id(1)))
            if (email.equalsIgnoreCase(Wire.str(st.users.get(Wire.num(s, "_user", -1)), "email", "")))
                found = s;
        if (found == null)
            throw new ApiError(404, "not_found", "The garden is not shared with " + email);
        if (Wire.num(found, "_user", -1) != Wire.num(q.user, "id", -2))
            access(q, Wire.num(g, "id", -1), true);
        st.shares.remove(Wire.num(found, "id", -1));
        return status("deleted");
    }

    // ---------------------------------------------------------------- skips, rain delays, water now

    private JsonElement noWater(Req q) {
        long gid = q.id(1);
        JsonObject g = access(q, gid, false);
        JsonObject b = q.json();
        Wire.normaliseDates(b);
        String scope = oneOf(Wire.str(b, "scope_type", ""), "scope_type", "ZONE", "DEVICE", "GROUP");
        long scopeId = Wire.num(b, "scope_id", -1);
        if (scope.equals("ZONE") && (!st.zones.containsKey(scopeId) || groupIdOfZone(st.zones.get(scopeId)) != gid)
                || scope.equals("DEVICE") && Wire.num(st.devices.get(scopeId), "group_id", -1) != gid
                || scope.equals("GROUP") && scopeId != gid)
            throw new ApiError(404, "not_found", "No " + scope.toLowerCase() + " " + scopeId + " in this garden");
        if (Wire.localDay(b.get("date")) == null)
            throw new ApiError(422, "invalid_date", "date is required");
        long cid = st.id();
        JsonObject s = new JsonObject();
        s.addProperty("cid", cid);
        s.addProperty("scope_type", scope);
        s.addProperty("scope_id", scopeId);
        s.addProperty("date", Wire.day(Wire.localDay(b.get("date"))));
        if (b.has("start_time") && b.has("end_time")) {
            s.addProperty("start_time", Wire.format(Wire.localWall(b.get("start_time"))));
            s.addProperty("end_time", Wire.format(Wire.localWall(b.get("end_time"))));
        }
        s.addProperty("_group", gid);
        JsonObject o = new JsonObject();
        if (b.has("days")) {
            // the app sends the days that follow the start date (3 days from today: today and 2)
            long days = Wire.num(b, "days", -1) + 1;
            if (days < 1 || days > 30)
                throw new ApiError(422, "invalid_days", "A rain delay lasts 1 to 30 days");
            st.skips.values().removeIf(x -> Wire.num(x, "_group", -1) == gid && Wire.num(x, "days", 0) > 0);
            s.addProperty("days", days);
            LocalDate from = Wire.localDay(b.get("date"));
            o.addProperty("is_rain_delay_exists", true);
            o.addProperty("rain_delay_cid", cid);
            o.addProperty("rain_delay_start_on", from.toString());
            o.addProperty("rain_delay_end_on", from.plusDays(days - 1).toString());
        }
        st.skips.put(cid, s);
        o.addProperty("cid", cid);
        o.add("no_water", Wire.pub(s));
        changed(Wire.num(g, "id", -1), "GetSchedulesAndEvents");
        return o;
    }

    private JsonElement cancelNoWater(Req q) {
        long gid = q.id(1);
        access(q, gid, false);
        long cid;
        try {
            cid = Math.abs(Long.parseLong(q.q("cid")));
        } catch (Exception e) {
            throw new ApiError(400, "invalid_cid", "cid is required");
        }
        JsonObject s = st.skips.get(cid);
        if (s == null || Wire.num(s, "_group", -1) != gid)
            throw new ApiError(404, "not_found", "No skip " + cid + " in this garden");
        st.skips.remove(cid);
        changed(gid, "GetSchedulesAndEvents");
        JsonObject o = status("cancelled");
        if (Wire.num(s, "days", 0) > 0) {
            o.addProperty("is_rain_delay_exists", false);
            o.addProperty("rain_delay_cid", -1);
        }
        return o;
    }

    private JsonElement waterNow(Req q) {
        long gid = q.id(1);
        JsonObject g = access(q, gid, false);
        JsonObject b = q.json();
        long[] zs = Wire.longs(b, "zones");
        JsonArray ds = Wire.arr(b, "durations");
        long delay = Wire.num(b, "delay", 0);
        if (zs.length == 0 || ds.size() < zs.length)
            throw new ApiError(422, "invalid_zones", "Zones and durations are required");
        if (delay < 0 || delay > 24 * 60)
            throw new ApiError(422, "invalid_delay", "The delay must be between 0 and 1440 minutes");
        for (int i = 0; i < zs.length; i++) {
            JsonObject z = st.zones.get(zs[i]);
            if (z == null || groupIdOfZone(z) != gid)
                throw new ApiError(422, "invalid_zones", "Zone " + zs[i] + " is not in this garden");
            if (!Wire.bool(z, "enabled", true))
                throw new ApiError(422, "zone_disabled", Wire.str(z, "name", "") + " is disabled");
            double d = ds.get(i).getAsDouble();
            if (d <= 0 || d > 240)
                throw new ApiError(422, "invalid_durations", "A duration must be between 0 and 240 minutes");
            String status = Wire.str(st.devices.get(Wire.num(z, "device_id", -1)), "status", "");
            if (status.equals("OFFLINE") || status.equals("STANDBY") || status.equals("POWEROFF"))
                throw new ApiError(409, "device_unavailable", "The device of " + Wire.str(z, "name", "") + " is " + status.toLowerCase());
        }
        Instant now = Instant.now();
        stopRuns(gid, now);
        boolean organize = !"EXPAND".equals(Wire.str(g, "group_type", "ORGANIZE"));
        Map<Long, Instant> cursor = new LinkedHashMap<>();
        JsonArray out = new JsonArray();
        boolean us = us(q.user);
        for (int i = 0; i < zs.length; i++) {
            long device = Wire.num(st.zones.get(zs[i]), "device_id", -1), lane = organize ? device : 0;
            Instant s = cursor.getOrDefault(lane, now.plusSeconds(delay * 60).truncatedTo(ChronoUnit.SECONDS));
            Instant e = s.plusSeconds(Math.round(ds.get(i).getAsDouble() * 60));
            Run r = new Run(st.id(), gid, device, zs[i], "MANUAL", 0, s, e);
            st.waterNow.put(r.id, r);
            cursor.put(lane, e);
            out.add(planner.schedule(r, us, false));
        }
        changed(gid, "ReportDeviceStatus");
        return single("schedules", out);
    }

    /** Ends the water-now runs of a group: running ones stop now, waiting ones are dropped. */
    private void stopRuns(long gid, Instant now) {
        st.waterNow.values().removeIf(r -> r.group == gid && r.start.isAfter(now));
        for (Run r : st.waterNow.values())
            if (r.group == gid && r.end.isAfter(now))
                r.end = now.truncatedTo(ChronoUnit.SECONDS);
    }

    private JsonElement stopWaterNow(Req q) {
        access(q, q.id(1), false);
        stopRuns(q.id(1), Instant.now());
        changed(q.id(1), "ReportDeviceStatus");
        return status("stopped");
    }

    // ---------------------------------------------------------------- statistics

    private JsonElement statistics(Req q) {
        JsonObject g = access(q, q.id(1), false);
        String scope = oneOf(q.q("scope_type") == null ? "GROUP" : q.q("scope_type"), "scope_type", "GROUP", "DEVICE", "ZONE");
        long scopeId;
        try {
            scopeId = Long.parseLong(q.q("scope_id"));
        } catch (Exception e) {
            throw new ApiError(400, "invalid_scope_id", "scope_id is required");
        }
        if (scope.equals("ZONE") && (!st.zones.containsKey(scopeId) || groupIdOfZone(st.zones.get(scopeId)) != q.id(1))
                || scope.equals("DEVICE") && Wire.num(st.devices.get(scopeId), "group_id", -1) != q.id(1))
            throw new ApiError(404, "not_found", "No " + scope.toLowerCase() + " " + scopeId + " in this garden");
        LocalDate from = dateParam(q, "start_date"), to = dateParam(q, "end_date");
        if (to.isBefore(from) || from.plusDays(800).isBefore(to))
            throw new ApiError(400, "invalid_range", "The dates must be in order and at most 800 days apart");
        String period = oneOf(q.q("period") == null ? "DAILY" : q.q("period"), "period", "HOURLY", "DAILY", "MONTHLY", "TOTALLY");
        String asked = q.q("data_types") == null ? "" : q.q("data_types");
        List<String> types = new ArrayList<>();
        for (String t : asked.replace("[", "").replace("]", "").split(","))
            if (!t.trim().isEmpty())
                types.add(t.trim());
        // The list travels as "[a, b]"; a client that leaves the space unencoded cuts the request
        // line there, so a list without its "]" gets every type.
        if (asked.startsWith("[") && !asked.endsWith("]"))
            types = Arrays.asList("moisture", "temperature", "sunlight", "rainfall", "irrigation", "used_volume");
        return planner.statistics(g, scope, scopeId, from, to, period, types, us(q.user));
    }

    // ---------------------------------------------------------------- notifications

    private JsonArray notificationsOf(long user) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject n : st.notifications.values())
            if (Wire.num(n, "user_id", -1) == user)
                l.add(n);
        l.sort((a, b) -> Long.compare(Wire.num(b, "_time", 0), Wire.num(a, "_time", 0)));
        JsonArray a = new JsonArray();
        for (JsonObject n : l) {
            JsonObject o = Wire.pub(n);
            o.add("notify_time", Wire.dateTime(Instant.ofEpochMilli(Wire.num(n, "_time", 0))));
            a.add(o);
        }
        return a;
    }

    private JsonObject ownNotification(Req q) {
        JsonObject n = need(st.notifications, q.id(1), "notification");
        if (Wire.num(n, "user_id", -1) != Wire.num(q.user, "id", -2))
            throw new ApiError(404, "not_found", "No notification with id " + q.id(1));
        return n;
    }

    private JsonElement readNotification(Req q) {
        JsonObject n = ownNotification(q);
        n.addProperty("status", oneOf(Wire.str(q.json(), "status", "READ"), "status", "READ", "UNREAD"));
        return status(Wire.str(n, "status", ""));
    }

    private JsonElement readAll(Req q) {
        int n = 0;
        for (JsonObject o : st.notifications.values())
            if (Wire.num(o, "user_id", -1) == Wire.num(q.user, "id", -2) && "UNREAD".equals(Wire.str(o, "status", ""))) {
                o.addProperty("status", "READ");
                n++;
            }
        JsonObject o = status("read");
        o.addProperty("count", n);
        return o;
    }

    // ---------------------------------------------------------------- reference data and firmware

    private static JsonArray countries() {
        JsonArray a = new JsonArray();
        for (String[] c : Catalog.COUNTRIES) {
            JsonObject o = new JsonObject();
            o.addProperty("code", c[0]);
            o.addProperty("name", c[1]);
            a.add(o);
        }
        return a;
    }

    private JsonElement zipcode(Req q) {
        String zip = decode(q.m.group(1)).replace(" ", "").toUpperCase(), country = q.q("country") == null ? "US" : q.q("country").toUpperCase();
        JsonObject z = st.zipcodes.get(country + "|" + zip);
        if (z == null)
            throw new ApiError(404, "not_found", "Unknown zip code " + zip + " in " + country);
        return single("zipcode_info", z.deepCopy());
    }

    private JsonElement addZipcode(Req q) {
        JsonObject b = q.json();
        String zip = required(b, "zipcode"), country = required(b, "country");
        st.zipcode(zip, country.toUpperCase(), Wire.str(b, "state", ""), Wire.str(b, "city", ""));
        return st.zipcodes.get(country.toUpperCase() + "|" + zip.replace(" ", "").toUpperCase()).deepCopy();
    }

    private JsonElement plants(Req q) {
        String category = q.q("category");
        JsonArray a = new JsonArray();
        for (JsonObject p : Catalog.plants(q.q("language")))
            if (category == null || category.isEmpty() || category.equals("ALL") || category.equals(Wire.str(p, "category", "")))
                a.add(p);
        return single("plants", a);
    }

    private JsonElement plant(Req q) {
        for (JsonObject p : Catalog.plants(q.q("language")))
            if (Wire.num(p, "id", -1) == q.id(1))
                return single("plant", p);
        throw new ApiError(404, "not_found", "No plant with id " + q.id(1));
    }

    private JsonObject firmware(String model, String current) {
        String latest = Catalog.latestFirmware(model);
        JsonObject o = new JsonObject();
        o.addProperty("need_update", Wire.compareVersions(current, latest) < 0);
        o.addProperty("version", latest);
        o.addProperty("url", baseUrl() + "/firmware/" + Catalog.family(model).toLowerCase() + "-" + latest + ".bin");
        return o;
    }

    private JsonElement upgradeInfo(Req q) {
        String type = oneOf(q.q("device_type") == null ? "DEVICE" : q.q("device_type"), "device_type", "DEVICE", "SENSOR", "POST", "USER", "HUB");
        long id = Long.parseLong(q.m.group(1));
        JsonObject o;
        switch (type) {
            case "SENSOR":
                o = sensorForId(q, id);
                return single("update", firmware(Wire.str(o, "model", ""), Wire.str(o, "sw_version", "")));
            case "HUB":
                o = need(st.hubs, id, "hub");
                return single("update", firmware(Wire.str(o, "model", ""), Wire.str(o, "sw_version_wifi", "")));
            case "DEVICE":
                o = groupOfDevice(q, id, false);
                return single("update", firmware(Wire.str(o, "model", ""), Wire.str(o, "sw_version", "")));
            default:
                throw new ApiError(404, "not_found", "No firmware for " + type);
        }
    }

    private JsonObject sensorForId(Req q, long id) {
        JsonObject s = need(st.sensors, id, "sensor");
        if (Wire.num(s, "group_id", -1) > 0)
            access(q, Wire.num(s, "group_id", -1), false);
        return s;
    }

    private JsonElement sensorFirmware(Req q) {
        String version = q.q("version");
        if (version == null || version.isEmpty())
            throw new ApiError(400, "invalid_version", "version is required");
        String model = "WHISPERER-1";
        for (JsonObject s : st.sensors.values())
            if (decode(q.m.group(1)).equalsIgnoreCase(Wire.str(s, "serial", "")))
                model = Wire.str(s, "model", model);
        return single("data", firmware(model, version));
    }

    /** Files: zone photos the app sent, firmware images, and the WeatherFlow link page. */
    private byte[] fileFor(Req q) {
        if (!q.method.equals("GET"))
            return null;
        synchronized (this) {
            if (q.path.startsWith("/photos/")) {
                byte[] b = st.files.get(q.path);
                if (b == null)
                    throw new ApiError(404, "not_found", "No such photo");
                return b;
            }
            Matcher m = Pattern.compile("/firmware/([a-z]+)-([0-9.]+)\\.bin").matcher(q.path);
            if (m.matches()) {
                if (!Catalog.latestFirmware(m.group(1)).equals(m.group(2)))
                    throw new ApiError(404, "not_found", "No such firmware");
                return ("TELDEVIO-STAND-IN-FIRMWARE " + m.group(1) + " " + m.group(2) + "\n").getBytes(StandardCharsets.UTF_8);
            }
            if (q.path.endsWith("/wf_api"))
                return weatherFlowLink(q).getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The page WeatherFlow's sign-in sends the browser back to: links the station to the garden. */
    private String weatherFlowLink(Req q) {
        String serial = q.q("state"), code = q.q("code");
        JsonObject device = null;
        for (JsonObject d : st.devices.values())
            if (serial != null && serial.equalsIgnoreCase(Wire.str(d, "serial", "")))
                device = d;
        if (device == null || code == null || code.isEmpty())
            throw new ApiError(400, "invalid_request", "Unknown device or missing code");
        JsonObject s = Planner.setting(st.groups.get(Wire.num(device, "group_id", -1)));
        String[] station = Catalog.WEATHERFLOW[Math.abs(code.hashCode()) % Catalog.WEATHERFLOW.length];
        JsonObject a = Wire.obj(s, "address");
        a.addProperty("wf_station_id", Integer.parseInt(station[0]));
        a.addProperty("wf_station_name", station[1]);
        a.addProperty("wf_device_id", Integer.parseInt(station[2]));
        a.addProperty("wf_device_name", station[3]);
        s.addProperty("weather_src", "WEATHERFLOW_PWS");
        return "<html><body><p>WeatherFlow station " + station[1] + " is linked. You can close this page.</p></body></html>";
    }

    // ---------------------------------------------------------------- mail, weather station, geocoding

    private JsonElement mail(Req q) {
        String auth = q.ex.getRequestHeaders().getFirst("Authorization");
        String key = "";
        if (auth != null && auth.startsWith("Basic ")) {
            String plain = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            if (plain.startsWith("api:"))
                key = plain.substring(4);
        }
        // Any key that follows "api:" in the Basic header is accepted. The mail API whose path
        // this follows answers 401 Forbidden to a key it does not know.
        if (key.isEmpty())
            throw new ApiError(401, "forbidden", "Forbidden");
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : q.body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                form.put(formDecode(pair.substring(0, i)), formDecode(pair.substring(i + 1)));
        }
        // Only from and to are checked, and the message is stored even with no body. The mail API
        // this copies also rejects a message that has neither text nor html.
        for (String f : new String[]{"from", "to"})
            if (form.getOrDefault(f, "").isEmpty())
                throw new ApiError(400, "missing_" + f, "'" + f + "' parameter is missing");
        String id = "<" + Instant.now().toEpochMilli() + "." + st.id() + "@" + q.m.group(1) + ">";
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("domain", q.m.group(1));
        for (Map.Entry<String, String> e : form.entrySet())
            m.addProperty(e.getKey(), e.getValue());
        m.addProperty("time", Wire.utc(Instant.now()));
        st.mails.add(m);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("message", "Queued. Thank you.");
        return o;
    }

    private JsonElement pwsSummary(Req q) {
        // Any non-empty apiKey passes here. The PWS API this copies answers 401 to a key it does
        // not recognise.
        if (q.q("apiKey") == null || q.q("apiKey").isEmpty())
            throw new ApiError(401, "unauthorized", "Invalid apiKey.");
        String id = q.q("stationId");
        String[] station = null;
        for (String[] s : Catalog.PWS)
            if (s[0].equalsIgnoreCase(id))
                station = s;
        if (station == null)
            throw new ApiError(400, "invalid_station", "Unknown station " + id);
        // Every units value except m gives imperial figures under "imperial". The real API also
        // takes h and s, and returns those figures under uk_hybrid and metric_si.
        boolean imperial = !"m".equals(q.q("units"));
        JsonObject place = new JsonObject();
        JsonObject setting = new JsonObject();
        setting.add("address", State.address("", "", "", "", "US", Double.parseDouble(station[1]), Double.parseDouble(station[2])));
        place.add("setting", setting);
        JsonArray summaries = new JsonArray();
        LocalDate today = LocalDate.now(Wire.zone());
        for (int i = 6; i >= 0; i--) {
            LocalDate d = today.minusDays(i);
            Planner.Weather w = planner.weather(place, d);
            JsonObject s = new JsonObject(), units = new JsonObject();
            s.addProperty("stationID", station[0]);
            s.addProperty("obsTimeLocal", d + " 23:59:59");
            s.addProperty("epoch", Wire.instant(d, LocalTime.of(23, 59, 59)).getEpochSecond());
            s.addProperty("lat", Double.parseDouble(station[1]));
            s.addProperty("lon", Double.parseDouble(station[2]));
            s.addProperty("humidityAvg", w.humidity);
            units.addProperty("tempHigh", Planner.temp(w.tmax, imperial));
            units.addProperty("tempLow", Planner.temp(w.tmin, imperial));
            units.addProperty("tempAvg", Planner.temp((w.tmin + w.tmax) / 2, imperial));
            units.addProperty("windspeedHigh", imperial ? Planner.round(w.wind * 2.23694) : w.wind);
            units.addProperty("precipTotal", Planner.rain(w.precip, imperial));
            s.add(imperial ? "imperial" : "metric", units);
            summaries.add(s);
        }
        return single("summaries", summaries);
    }

    private JsonElement geocode(Req q) {
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        o.add("results", results);
        // Only the presence of a key is checked. Google's Geocoding API also answers
        // REQUEST_DENIED to a key it does not accept.
        if (q.q("key") == null || q.q("key").isEmpty()) {
            o.addProperty("status", "REQUEST_DENIED");
            o.addProperty("error_message", "You must use an API key to authenticate each request.");
            return o;
        }
        double lat, lng;
        try {
            // Only reverse lookups by latlng are served. A request that sends address instead gets
            // INVALID_REQUEST here, where the Geocoding API would look the address up.
            String[] p = q.q("latlng").split(",");
            lat = Double.parseDouble(p[0].trim());
            lng = Double.parseDouble(p[1].trim());
        } catch (Exception e) {
            o.addProperty("status", "INVALID_REQUEST");
            return o;
        }
        String[] best = null;
        double bestKm = Double.MAX_VALUE;
        for (String[] p : Catalog.PLACES) {
            double km = distanceKm(lat, lng, Double.parseDouble(p[6]), Double.parseDouble(p[7]));
            if (km < bestKm) {
                bestKm = km;
                best = p;
            }
        }
        if (best == null || bestKm > 300) {
            o.addProperty("status", "ZERO_RESULTS");
            return o;
        }
        JsonArray components = new JsonArray();
        if (bestKm < 1) {
            components.add(component(best[0], "street_number"));
            components.add(component(best[1], "route"));
        }
        components.add(component(best[2], "sublocality_level_1", "sublocality", "political"));
        components.add(component(best[2], "locality", "political"));
        components.add(component(best[3], "administrative_area_level_1", "political"));
        components.add(component(best[5], "country", "political"));
        components.add(component(best[4], "postal_code"));
        JsonObject r = new JsonObject(), geometry = new JsonObject(), location = new JsonObject();
        r.add("address_components", components);
        r.addProperty("formatted_address", (bestKm < 1 ? best[0] + " " + best[1] + ", " : "") + best[2] + ", " + best[3] + " " + best[4] + ", " + best[5]);
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        geometry.add("location", location);
        r.add("geometry", geometry);
        results.add(r);
        o.addProperty("status", "OK");
        return o;
    }

    private static JsonObject component(String name, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", name);
        c.addProperty("short_name", name);
        JsonArray t = new JsonArray();
        for (String s : types)
            t.add(s);
        c.add("types", t);
        return c;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.toRadians(lat1 - lat2), b = Math.toRadians(lng1 - lng2);
        double s = Math.pow(Math.sin(a / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(b / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(s));
    }
}
