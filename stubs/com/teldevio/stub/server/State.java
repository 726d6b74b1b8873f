// Plain stand-in for the cloud REST service (not the real service): the records it keeps in memory.
package com.teldevio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every table of the stand-in, keyed by id. Records are held in the app's wire form; keys that
 * start with "_" are the stand-in's own (owner, group, password) and never leave it.
 */
final class State {
    /** One watering run, planned or kept (water-now runs are kept as they were asked for). */
    static final class Run {
        long id;
        long group;
        long device;
        long zone;
        long reason;
        String source;
        Instant start;
        Instant end;
        long nextZone = -1;

        Run(long id, long group, long device, long zone, String source, long reason, Instant start, Instant end) {
            this.id = id;
            this.group = group;
            this.device = device;
            this.zone = zone;
            this.source = source;
            this.reason = reason;
            this.start = start;
            this.end = end;
        }
    }

    /** One sensor reading. */
    static final class Reading {
        final Instant time;
        final double moisture;
        final double temperature;
        final double illumination;

        Reading(Instant time, double moisture, double temperature, double illumination) {
            this.time = time;
            this.moisture = moisture;
            this.temperature = temperature;
            this.illumination = illumination;
        }
    }

    static final class Session {
        final long user;
        final Instant expires;

        Session(long user, Instant expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    long nextId = 1000;
    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    final Map<Long, JsonObject> groups = new LinkedHashMap<>();
    final Map<Long, JsonObject> devices = new LinkedHashMap<>();
    final Map<Long, JsonObject> zones = new LinkedHashMap<>();
    final Map<Long, JsonObject> hubs = new LinkedHashMap<>();
    final Map<Long, JsonObject> sensors = new LinkedHashMap<>();
    final Map<Long, JsonObject> programs = new LinkedHashMap<>();
    final Map<Long, JsonObject> constraints = new LinkedHashMap<>();
    final Map<Long, JsonObject> weatherConstraints = new LinkedHashMap<>();
    final Map<Long, JsonObject> regulations = new LinkedHashMap<>();
    final Map<Long, JsonObject> shares = new LinkedHashMap<>();
    final Map<Long, JsonObject> notifications = new LinkedHashMap<>();
    /** no_water records (skips and rain delays), keyed by cid. */
    final Map<Long, JsonObject> skips = new LinkedHashMap<>();
    /** Water-now runs as started (and cut short by a stop). */
    final Map<Long, Run> waterNow = new LinkedHashMap<>();
    /** Days that have passed, as they were watered; later edits do not rewrite them. */
    final Map<String, Planner.DayPlan> pastDays = new HashMap<>();
    final Map<Long, List<Reading>> readings = new HashMap<>();
    /** Rain measured by the user (rains.json), mm per local day, per group. */
    final Map<Long, TreeMap<LocalDate, Double>> rainfall = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Long> pushTokens = new HashMap<>();
    final Map<String, JsonObject> zipcodes = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<JsonObject> mails = new ArrayList<>();

    long id() {
        return nextId++;
    }

    // ---------------------------------------------------------------- sample data

    /** The sample accounts named in RestStandIn's javadoc. */
    void loadSample() {
        Instant now = Instant.now();
        LocalDate today = LocalDate.now(Wire.zone());
        user(1, "demo", "demo@example.com", "5550100", "demo1234", "REGULAR", "US");
        user(2, "guest", "guest@example.com", "5550101", "guest1234", "REGULAR", "US");
        user(3, "corp", "corp@example.com", "5550102", "corp1234", "CORPORATION", "US");
        user(4, "alice", "alice@example.com", "5550103", "alice1234", "REGULAR", "US");
        user(5, "bob", "bob@example.com", "5550104", "bob1234", "REGULAR", "SI");
        user(6, "carol", "carol@example.com", "5550105", "carol1234", "REGULAR", "US");
        user(7, "grower", "grower@example.com", "5550106", "grower1234", "REGULAR", "US");
        user(8, "herbs", "herbs@example.com", "5550107", "herbs1234", "REGULAR", "US");

        // demo's garden: a Wi-Fi controller, a hub with a Zigbee valve, a soil sensor
        group(101, 1, "Back Garden", "SPRITE", address("12 Garden Lane", "Springfield", "IL", "62701", "US", 39.7817, -89.6501), now.minus(400, ChronoUnit.DAYS));
        device(101, 101, "Back Garden", "SPRITE-6", "SPR6A0001", "IRRIGATION_CONTROLLER", 4, "3.1.0", -1, "ONLINE", now);
        zone(1011, 101, 1, "Front Lawn", "SMART", "COOL_GRASS", "FIX_SPRAY_HEAD", 60, "GROUND");
        zone(1012, 101, 2, "Back Lawn", "TIMER", "COOL_GRASS", "ROTOR_HEAD", 120, "GROUND");
        zone(1013, 101, 3, "Vegetable Bed", "TIMER", "ANNUAL", "BUBBLER", 12, "BED");
        zone(1014, 101, 4, "Roses", "SMART", "SHRUBS", "BUBBLER", 8, "GROUND");
        JsonObject hub = new JsonObject();
        hub.addProperty("id", 11);
        hub.addProperty("group_id", 101);
        hub.addProperty("name", "Garden Hub");
        hub.addProperty("status", "ONLINE");
        hub.addProperty("serial", "HBZ100001");
        hub.addProperty("version", "1.0");
        hub.addProperty("sw_version_wifi", "2.0.0");
        hub.addProperty("sw_version_zigbee", "1.0.5");
        hub.addProperty("model", "HUB-Z1");
        hub.addProperty("_owner", 1);
        hub.addProperty("_active", now.toEpochMilli());
        hubs.put(11L, hub);
        device(102, 101, "Patio Valve", "PIXIE-Z1", "PXZ100001", "VALVE_TIMER", 1, "1.2.0", 11, "ONLINE", now);
        devices.get(102L).addProperty("battery_voltage", 3.0);
        devices.get(102L).addProperty("battery_level", 0.8);
        zone(1021, 102, 1, "Patio Pots", "TIMER", "ANNUAL", "MISTER", 2, "POT");
        sensor(21, 101, "Lawn Sensor", "WSP100001", new long[]{1011}, now.minus(30, ChronoUnit.DAYS));
        program(31, 101, "Morning Lawn", today.minusDays(60), today.plusDays(305), LocalTime.of(6, 0), "WEEKLY", 0,
                new boolean[]{true, false, true, false, true, false, false}, new long[]{1012, 1013}, new double[]{10, 8}, false);
        program(32, 101, "Patio Pots", today.minusDays(60), today.plusDays(305), LocalTime.of(7, 0), "INTERVAL", 2,
                new boolean[7], new long[]{1021}, new double[]{5}, false);
        JsonObject c = new JsonObject();
        c.addProperty("id", 41);
        c.addProperty("name", "No watering on Sundays");
        c.add("zones", Wire.array(java.util.Arrays.asList(1011L, 1012L, 1013L, 1014L)));
        c.addProperty("enabled", true);
        c.addProperty("start_on", Wire.day(today.minusDays(60)));
        c.addProperty("end_on", Wire.day(today.plusDays(305)));
        c.addProperty("start_time", Wire.day(today));
        c.addProperty("end_time", Wire.day(today));
        c.addProperty("repeat_opt", "WEEKLY");
        c.addProperty("interval_days", 0);
        c.addProperty("range_opt", "ALLDAY");
        c.add("monthly", Wire.bools(true, true, true, true, true, true, true, true, true, true, true, true));
        c.add("weekly", Wire.bools(false, false, false, false, false, false, true));
        c.addProperty("_group", 101);
        constraints.put(41L, c);
        regulation(51, 101, today.getYear());
        notification(61, 1, "DEVICE", 101, "DEVICE_STATUS", "Back Garden is online", "The controller connected to the cloud.", "READ", now.minus(2, ChronoUnit.DAYS));
        notification(62, 1, "DEVICE", 102, "DEVICE_LOW_POWER", "Patio Valve battery is low", "Replace the batteries soon.", "UNREAD", now.minus(5, ChronoUnit.HOURS));
        notification(63, 1, "SENSOR", 21, "SENSOR_STATUS", "Lawn Sensor is online", "The sensor reports every hour.", "UNREAD", now.minus(1, ChronoUnit.HOURS));
        share(71, 101, 2, "PLAYER");

        // demo's Bluetooth valve group
        group(201, 1, "Balcony", "PIXIE", address("12 Garden Lane", "Springfield", "IL", "62701", "US", 39.7817, -89.6501), now.minus(90, ChronoUnit.DAYS));
        device(201, 201, "Balcony Valve", "PIXIE-B1", "PXB100001", "VALVE_TIMER", 1, "1.2.0", -1, "ONLINE", now);
        devices.get(201L).addProperty("uuid", "C0:FF:EE:00:00:01");
        devices.get(201L).addProperty("battery_voltage", 2.9);
        devices.get(201L).addProperty("battery_level", 0.7);
        zone(2011, 201, 1, "Balcony Boxes", "TIMER", "ANNUAL", "MISTER", 3, "POT");
        program(33, 201, "Balcony Evening", today.minusDays(30), today.plusDays(335), LocalTime.of(19, 0), "WEEKLY", 0,
                new boolean[]{true, true, true, true, true, true, true}, new long[]{2011}, new double[]{4}, false);
        // a Bluetooth valve's garden holds its manual program, off until water now arms it
        program(37, 201, "Manual", today, today.plusDays(1), LocalTime.of(0, 0), "NONE", 0,
                new boolean[]{true, true, true, true, true, true, true}, new long[]{2011}, new double[]{0}, true);
        programs.get(37L).addProperty("enabled", false);

        // demo's soil sensor on its own: a garden of its own with one virtual device and zone
        group(501, 1, "Herb Planter", "SENSOR", address("12 Garden Lane", "Springfield", "IL", "62701", "US", 39.7817, -89.6501), now.minus(60, ChronoUnit.DAYS));
        device(501, 501, "Herb Planter", "WHISPERER-2", "WSP200001", "IRRIGATION_CONTROLLER", 1, "1.0.0", -1, "ONLINE", now);
        devices.get(501L).addProperty("virtual", true);
        zone(5011, 501, 1, "Herb Planter", "SMART", "ANNUAL", "FIX_SPRAY_HEAD", 2, "POT");
        sensor(22, 501, "Herb Planter", "WSP200001", new long[]{5011}, now.minus(60, ChronoUnit.DAYS));
        sensors.get(22L).addProperty("model", "WHISPERER-2");
        sensors.get(22L).addProperty("version", "2.1");
        sensors.get(22L).addProperty("sw_version", "1.2.0");
        program(35, 501, "Feed the herbs", today.minusDays(10), today.plusDays(355), LocalTime.of(8, 0), "WEEKLY", 0,
                new boolean[]{false, false, false, false, false, false, true}, new long[]{5011}, new double[]{1}, false);

        // demo's Wi-Fi valve group
        group(601, 1, "Front Porch", "PIXIE", address("12 Garden Lane", "Springfield", "IL", "62701", "US", 39.7817, -89.6501), now.minus(30, ChronoUnit.DAYS));
        device(601, 601, "Porch Valve", "PIXIE-1", "PXW100001", "VALVE_TIMER", 1, "1.2.0", -1, "ONLINE", now);
        zone(6011, 601, 1, "Porch Planters", "TIMER", "ANNUAL", "BUBBLER", 4, "POT");

        // carol's garden: a SPARK controller whose firmware can test its valves
        group(701, 6, "Front Yard", "SPARK", address("9 Elm Street", "Springfield", "IL", "62702", "US", 39.7990, -89.6440), now.minus(60, ChronoUnit.DAYS));
        device(701, 701, "Front Yard", "SPARK-8", "SPK8A0001", "IRRIGATION_CONTROLLER", 3, "3.2.0", -1, "ONLINE", now);
        zone(7011, 701, 1, "Hedge", "TIMER", "SHRUBS", "BUBBLER", 20, "GROUND");
        zone(7012, 701, 2, "Lawn", "TIMER", "COOL_GRASS", "ROTOR_HEAD", 90, "GROUND");
        zone(7013, 701, 3, "Flower Bed", "TIMER", "ANNUAL", "BUBBLER", 10, "BED");
        // the lawn's valve is shorted and the flower bed's open (_wiring as the valve test reports it)
        zones.get(7012L).addProperty("_wiring", 1);
        zones.get(7013L).addProperty("_wiring", 2);
        program(38, 701, "Front Yard", today.minusDays(30), today.plusDays(335), LocalTime.of(6, 0), "WEEKLY", 0,
                new boolean[]{true, true, true, true, true, true, true}, new long[]{7011, 7012, 7013}, new double[]{10, 20, 10}, false);

        // two customer sites managed by the corporate account
        group(301, 4, "Oak Street Park", "SPRITE", address("400 Oak Street", "Portland", "OR", "97205", "US", 45.5190, -122.6800), now.minus(200, ChronoUnit.DAYS));
        device(301, 301, "Oak Street Park", "SPRITE-12", "SPR12B001", "IRRIGATION_CONTROLLER", 3, "3.2.0", -1, "ONLINE", now);
        zone(3011, 301, 1, "North Lawn", "SMART", "COOL_GRASS", "ROTOR_HEAD", 400, "GROUND");
        zone(3012, 301, 2, "South Lawn", "SMART", "COOL_GRASS", "ROTOR_HEAD", 380, "GROUND");
        zone(3013, 301, 3, "Shrub Border", "TIMER", "SHRUBS", "BUBBLER", 60, "GROUND");
        program(34, 301, "Border", today.minusDays(100), today.plusDays(265), LocalTime.of(5, 30), "INTERVAL", 3,
                new boolean[7], new long[]{3013}, new double[]{15}, false);
        group(401, 5, "Riverside School", "SPRITE", address("77 River Road", "Austin", "TX", "78701", "US", 30.2672, -97.7431), now.minus(150, ChronoUnit.DAYS));
        device(401, 401, "Riverside School", "SPRITE-6", "SPR6C0001", "IRRIGATION_CONTROLLER", 2, "3.0.0", -1, "OFFLINE", now.minus(3, ChronoUnit.DAYS));
        zone(4011, 401, 1, "Playing Field", "SMART", "WARM_GRASS", "ROTOR_HEAD", 900, "GROUND");
        zone(4012, 401, 2, "Courtyard", "TIMER", "PERENNIAL", "FIX_SPRAY_HEAD", 80, "GROUND");
        share(72, 301, 3, "MANAGER");
        share(73, 401, 3, "MANAGER");

        // a greenhouse on a SPARK controller (it offers a backup program)
        group(801, 7, "Greenhouse", "SPARK", address("5 Glass Row", "Springfield", "IL", "62701", "US", 39.7817, -89.6501), now.minus(120, ChronoUnit.DAYS));
        device(801, 801, "Greenhouse", "SPARK-4", "SPK4A0001", "IRRIGATION_CONTROLLER", 2, "1.4.0", -1, "ONLINE", now);
        zone(8011, 801, 1, "Seed Trays", "TIMER", "ANNUAL", "MISTER", 6, "BED");
        zone(8012, 801, 2, "Tomatoes", "TIMER", "ANNUAL", "BUBBLER", 10, "BED");
        program(36, 801, "Trays", today.minusDays(20), today.plusDays(345), LocalTime.of(6, 30), "INTERVAL", 1,
                new boolean[7], new long[]{8011, 8012}, new double[]{4, 12}, false);

        // a soil sensor on its own (a garden with one virtual device and zone), whose programs are reminders
        group(901, 8, "Herb Pots", "SENSOR", address("9 Mint Court", "Springfield", "IL", "62701", "US", 39.7817, -89.6501), now.minus(60, ChronoUnit.DAYS));
        device(901, 901, "Herb Pots", "WHISPERER-1", "WSP100002", "IRRIGATION_CONTROLLER", 1, "1.0.0", -1, "ONLINE", now);
        devices.get(901L).addProperty("virtual", true);
        zone(9011, 901, 1, "Herb Pots", "SMART", "ANNUAL", "MISTER", 2, "POT");
        sensor(23, 901, "Herb Sensor", "WSP100002", new long[]{9011}, now.minus(60, ChronoUnit.DAYS));

        zipcode("62701", "US", "IL", "Springfield");
        zipcode("97205", "US", "OR", "Portland");
        zipcode("78701", "US", "TX", "Austin");
        zipcode("10115", "DE", "BE", "Berlin");
        zipcode("75001", "FR", "IDF", "Paris");
        zipcode("M5H2N2", "CA", "ON", "Toronto");
    }

    private void user(long id, String name, String email, String phone, String password, String role, String unit) {
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("name", name);
        u.addProperty("email", email);
        u.addProperty("first_name", name.substring(0, 1).toUpperCase() + name.substring(1));
        u.addProperty("last_name", "Sample");
        u.addProperty("role", role);
        u.addProperty("unit", unit);
        u.addProperty("lang", "EN");
        u.addProperty("default_lang", true);
        u.addProperty("_password", password);
        u.addProperty("_phone", phone);
        u.addProperty("_phone_code", "+86");
        u.addProperty("_active", true);
        users.put(id, u);
    }

    static JsonObject address(String street, String city, String state, String zip, String country, double lat, double lng) {
        JsonObject a = new JsonObject();
        a.addProperty("zipcode", zip);
        a.addProperty("country", country);
        a.addProperty("state", state);
        a.addProperty("city", city);
        a.addProperty("street", street);
        a.addProperty("latitude", lat);
        a.addProperty("longitude", lng);
        a.addProperty("pws", "");
        a.addProperty("sameLocationWithId", -1);
        a.addProperty("wf_station_id", 0);
        a.addProperty("wf_station_name", "");
        a.addProperty("wf_device_id", 0);
        a.addProperty("wf_device_name", "");
        return a;
    }

    /** A group's settings as a new garden gets them. */
    static JsonObject setting(JsonObject address) {
        JsonObject s = new JsonObject();
        s.addProperty("weather_src", "DEFAULT");
        s.addProperty("water_in_two_phases", false);
        s.addProperty("prefer_start", 5);
        s.addProperty("prefer_end", 9);
        s.addProperty("prefer_start2", 18);
        s.addProperty("prefer_end2", 21);
        s.addProperty("min_schedule_gap", 1);
        s.addProperty("sync_interval", 3600);
        s.addProperty("no_soak_time", false);
        s.addProperty("sys_wc_rain_value", 6.0);
        s.addProperty("sys_wc_rain_days", -1);
        s.addProperty("sys_wc_rain_days_future", 0);
        s.addProperty("sys_wc_rain_type", "EFF_RAIN");
        s.addProperty("sys_wc_t_value", 2.0);
        s.addProperty("sys_wc_wind_value", 12.0);
        s.addProperty("sys_mc_value", 0.8);
        s.add("address", address);
        JsonArray windows = new JsonArray();
        windows.add(window(LocalTime.of(5, 0), LocalTime.of(9, 0), true));
        windows.add(window(LocalTime.of(18, 0), LocalTime.of(21, 0), false));
        s.add("active_windows", windows);
        return s;
    }

    private static JsonObject window(LocalTime start, LocalTime end, boolean enabled) {
        JsonObject w = new JsonObject();
        LocalDate d = LocalDate.now(Wire.zone());
        w.addProperty("enabled", enabled);
        w.addProperty("local_start_time", Wire.format(d.atTime(start)));
        w.addProperty("local_end_time", Wire.format(d.atTime(end)));
        w.add("monthly", Wire.bools(true, true, true, true, true, true, true, true, true, true, true, true));
        return w;
    }

    void group(long id, long owner, String name, String deviceType, JsonObject address, Instant created) {
        JsonObject g = new JsonObject();
        g.addProperty("id", id);
        g.addProperty("name", name);
        g.addProperty("group_type", "ORGANIZE");
        g.addProperty("device_type", deviceType);
        g.add("setting", setting(address));
        g.addProperty("_owner", owner);
        g.addProperty("_created", created.toEpochMilli());
        groups.put(id, g);
    }

    void device(long id, long group, String name, String model, String serial, String category, int zoneNum, String sw, long hub, String status, Instant active) {
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("group_id", group);
        d.addProperty("hub_id", hub);
        d.addProperty("name", name);
        d.addProperty("zone_num", zoneNum);
        d.addProperty("status", status);
        d.addProperty("serial", serial);
        d.addProperty("version", "2.0");
        d.addProperty("sw_version", sw);
        d.addProperty("virtual", false);
        d.addProperty("category", category);
        d.addProperty("model", model);
        d.addProperty("ip_address", "192.0.2." + (id % 250));
        d.addProperty("uuid", "");
        d.addProperty("battery_voltage", -1);
        d.addProperty("battery_level", -1);
        d.addProperty("group_type", "ORGANIZE");
        d.addProperty("_active", active.toEpochMilli());
        d.addProperty("_sync", active.toEpochMilli());
        d.add("_log", new JsonArray());
        devices.put(id, d);
    }

    void zone(long id, long device, int ith, String name, String smart, String plant, String sprinkler, double area, String container) {
        JsonObject z = new JsonObject();
        z.addProperty("id", id);
        z.addProperty("ith", ith);
        z.addProperty("name", name);
        z.addProperty("device_id", device);
        z.addProperty("enabled", true);
        z.addProperty("smart", smart);
        z.add("plant_species", new JsonArray());
        z.addProperty("soil", "LOAM");
        z.addProperty("plant", plant);
        z.addProperty("sprinkler", sprinkler);
        z.addProperty("slope", "FLAT");
        z.addProperty("shade", "NONE");
        z.addProperty("density", "GRASS");
        z.addProperty("area", area);
        z.addProperty("photo", "");
        z.addProperty("recipe", "DEFAULT");
        z.addProperty("AD", 0.0);
        z.addProperty("RL", 0.0);
        z.addProperty("PR", -1.0);
        z.addProperty("boost_factor", 1.0);
        z.addProperty("location", "OUTDOOR");
        z.addProperty("container", container);
        zones.put(id, z);
    }

    void sensor(long id, long group, String name, String serial, long[] zoneIds, Instant since) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("user_id", Wire.num(groups.get(group), "_owner", -1));
        s.addProperty("group_id", group);
        s.addProperty("hub_id", -1);
        s.addProperty("master_device", group);
        JsonArray zs = new JsonArray();
        for (long z : zoneIds)
            zs.add(z);
        s.add("zones", zs);
        s.addProperty("master_zone", zoneIds.length > 0 ? zoneIds[0] : -1);
        s.addProperty("name", name);
        s.addProperty("serial", serial);
        s.addProperty("barcode", serial);
        s.addProperty("version", "1.0");
        s.addProperty("sw_version", "1.1.0");
        s.addProperty("model", "WHISPERER-1");
        s.addProperty("status", "ONLINE");
        s.add("light_color", Wire.array(java.util.Arrays.asList(0x38, 0xED, 0x38)));
        s.addProperty("light_mode", "OFF");
        s.addProperty("collect_interval", 3600);
        s.addProperty("report_interval", 1);
        s.addProperty("sys_mc_value", 0.8);
        s.addProperty("sys_mp_value", 0.0);
        s.addProperty("sys_mp_duration", 10);
        s.addProperty("dynamic_interval", 0);
        s.addProperty("battery_level", 0.9);
        s.addProperty("battery_voltage", 3.1);
        s.addProperty("sl_progress", 0.0);
        s.addProperty("sl_en", true);
        s.addProperty("sl_model_k", 0.0183804);
        s.addProperty("sl_model_b", -3.6760957);
        s.addProperty("air_upper", -1);
        s.addProperty("air_lower", -1);
        s.addProperty("wet_upper", -1);
        s.addProperty("wet_lower", -1);
        s.addProperty("notify_low_threshold", 0.2);
        s.addProperty("notify_offline", false);
        s.addProperty("notify_rapid_decrease", false);
        s.addProperty("notify_rapid_increase", false);
        s.addProperty("_since", since.toEpochMilli());
        sensors.put(id, s);
    }

    void program(long id, long group, String name, LocalDate from, LocalDate to, LocalTime start, String repeat, int interval,
                 boolean[] weekly, long[] zoneIds, double[] durations, boolean manual) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("name", name);
        JsonArray zs = new JsonArray(), ds = new JsonArray();
        for (int i = 0; i < zoneIds.length; i++) {
            zs.add(zoneIds[i]);
            ds.add(durations[i]);
        }
        p.add("zones", zs);
        p.addProperty("enabled", true);
        p.addProperty("start_on", Wire.day(from));
        p.addProperty("end_on", Wire.day(to));
        p.addProperty("start_time", Wire.format(from.atTime(start)));
        p.add("durations", ds);
        p.addProperty("repeat_opt", repeat);
        p.addProperty("interval_days", interval);
        p.addProperty("is_backup", false);
        p.addProperty("is_manual", manual);
        p.add("weekly", Wire.bools(weekly));
        p.add("monthly", Wire.bools(true, true, true, true, true, true, true, true, true, true, true, true));
        p.addProperty("_group", group);
        programs.put(id, p);
    }

    private void regulation(long id, long group, int year) {
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("name", "Springfield summer watering");
        r.addProperty("source", "https://www.springfield.example/water-regulations");
        r.addProperty("start_on", Wire.day(LocalDate.of(year, 1, 1)));
        r.addProperty("end_on", Wire.day(LocalDate.of(year, 12, 31)));
        r.addProperty("penalty", "A warning, then a fine of $50");
        r.addProperty("desc", "Even house numbers water on even days, odd house numbers on odd days, or the customer chooses even days or weekends; at most 30 minutes a run.");
        r.addProperty("status", "SYS_NO");
        JsonArray days = new JsonArray();
        // parity_day names the days without watering, as the app shows it
        days.add(dayRestriction(52, "Even house numbers", "LDI_EVEN", "ODD_DAY"));
        days.add(dayRestriction(53, "Odd house numbers", "LDI_ODD", "EVEN_DAY"));
        days.add(dayRestriction(55, "Even days, if chosen", "LDI_CUSTOMER", "ODD_DAY"));
        JsonObject weekends = dayRestriction(56, "Weekends, if chosen", "LDI_CUSTOMER", null);
        weekends.addProperty("day_type", "BY_WEEKLY");
        weekends.add("weekly", Wire.bools(false, false, false, false, false, true, true));
        days.add(weekends);
        r.add("day_restrictions", days);
        r.add("time_restrictions", new JsonArray());
        r.add("rain_restrictions", new JsonArray());
        r.add("maxdays_restrictions", new JsonArray());
        JsonArray runtime = new JsonArray();
        JsonObject rt = new JsonObject();
        rt.addProperty("id", 54);
        rt.addProperty("name", "At most 30 minutes a run");
        rt.addProperty("value", 30.0);
        runtime.add(rt);
        r.add("runtime_restrictions", runtime);
        JsonArray status = new JsonArray();
        for (long rid : new long[]{52, 53, 55, 56}) {
            JsonObject s = new JsonObject();
            s.addProperty("id", rid + 100);
            s.addProperty("restriction_type", "DAY");
            s.addProperty("restriction_id", rid);
            s.addProperty("status", "SYS_NO");
            status.add(s);
        }
        r.add("restriction_status", status);
        r.addProperty("_group", group);
        regulations.put(id, r);
    }

    private static JsonObject dayRestriction(long id, String name, String house, String parity) {
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("name", name);
        d.addProperty("house_number", house);
        d.addProperty("day_type", "BY_PARITY");
        d.addProperty("parity_day", parity);
        d.add("weekly", Wire.bools(true, true, true, true, true, true, true));
        d.addProperty("sameNameWithId", -1);
        return d;
    }

    void notification(long id, long user, String deviceType, long deviceId, String category, String title, String text, String status, Instant time) {
        JsonObject n = new JsonObject();
        n.addProperty("id", id);
        n.addProperty("user_id", user);
        n.addProperty("device_type", deviceType);
        n.addProperty("device_id", deviceId);
        n.addProperty("category", category);
        n.addProperty("title", title);
        n.addProperty("text", text);
        n.addProperty("desc", text);
        n.addProperty("status", status);
        n.addProperty("_time", time.toEpochMilli());
        notifications.put(id, n);
    }

    void share(long id, long group, long user, String relationship) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("relationship", relationship);
        s.addProperty("_group", group);
        s.addProperty("_user", user);
        shares.put(id, s);
    }

    void zipcode(String zip, String country, String state, String city) {
        JsonObject z = new JsonObject();
        z.addProperty("zipcode", zip);
        z.addProperty("country", country);
        z.addProperty("state", state);
        z.addProperty("city", city);
        zipcodes.put(country + "|" + zip.replace(" ", "").toUpperCase(), z);
    }
}
