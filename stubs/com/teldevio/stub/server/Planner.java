// Plain stand-in for the cloud REST service (not the real service): works out schedules, events,
// weather, sensor readings and statistics from the stored records.
package com.teldevio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.teldevio.stub.server.State.Reading;
import com.teldevio.stub.server.State.Run;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Watering is planned per group and local day: program runs (weekly, interval, even/odd days, once)
 * and smart runs, less what regulations, restrictions, skips, rain delays, weather and soil
 * moisture rule out, plus water-now runs. A day that has passed is kept as it was planned.
 */
final class Planner {
    static final int DAYS_BACK = 7;
    static final int DAYS_AHEAD = 13;

    /** What one group does on one day. */
    static final class DayPlan {
        final List<Run> runs = new ArrayList<>();
        final List<Run> skipped = new ArrayList<>();
        final List<JsonObject> events = new ArrayList<>();
    }

    /** The weather of one place and day (SI units). */
    static final class Weather {
        double tmin, tmax, precip, precipProb, wind, humidity;
        boolean measured;
    }

    private final State st;

    Planner(State st) {
        this.st = st;
    }

    // ---------------------------------------------------------------- lookups

    List<JsonObject> devicesOf(long group) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject d : st.devices.values())
            if (Wire.num(d, "group_id", -1) == group)
                l.add(d);
        return l;
    }

    List<JsonObject> zonesOf(long group) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject d : devicesOf(group))
            l.addAll(zonesOfDevice(Wire.num(d, "id", -1)));
        return l;
    }

    List<JsonObject> zonesOfDevice(long device) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject z : st.zones.values())
            if (Wire.num(z, "device_id", -1) == device)
                l.add(z);
        l.sort(Comparator.comparingLong(z -> Wire.num(z, "ith", 0)));
        return l;
    }

    List<JsonObject> ofGroup(java.util.Map<Long, JsonObject> table, long group) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : table.values())
            if (Wire.num(o, "_group", Wire.num(o, "group_id", -1)) == group)
                l.add(o);
        return l;
    }

    static JsonObject setting(JsonObject group) {
        return Wire.obj(group, "setting");
    }

    // ---------------------------------------------------------------- weather

    /** Weather worked out from the place and the day of the year; measured rain replaces the rain. */
    Weather weather(JsonObject group, LocalDate d) {
        JsonObject a = Wire.obj(setting(group), "address");
        double lat = Wire.dbl(a, "latitude", 40), lng = Wire.dbl(a, "longitude", 0);
        double season = Math.cos(2 * Math.PI * (d.getDayOfYear() - 200) / 365.0) * (lat >= 0 ? 1 : -1);
        double mean = 25 - Math.abs(lat) * 0.35 + season * (6 + Math.abs(lat) * 0.2);
        long h = (d.toEpochDay() * 31 + Math.round(lat) * 131 + Math.round(lng) * 17) * 2654435761L;
        int r = (int) ((h >>> 8) & 0xff);
        Weather w = new Weather();
        w.tmax = Math.round((mean + 5 + (r % 5)) * 10) / 10.0;
        w.tmin = Math.round((mean - 5 - (r % 3)) * 10) / 10.0;
        w.precipProb = (r % 100) / 100.0;
        w.precip = r % 4 == 0 ? 1 + (r % 13) : 0;
        w.wind = 2 + (r % 9);
        w.humidity = 40 + (r % 50);
        TreeMap<LocalDate, Double> measured = st.rainfall.get(Wire.num(group, "id", -1));
        if (measured != null && measured.containsKey(d)) {
            w.precip = measured.get(d);
            w.measured = true;
        }
        return w;
    }

    JsonArray weathers(JsonObject group, boolean us) {
        JsonArray a = new JsonArray();
        LocalDate today = LocalDate.now(Wire.zone());
        for (int i = -1; i < 7; i++) {
            LocalDate d = today.plusDays(i);
            Weather w = weather(group, d);
            JsonObject o = new JsonObject();
            o.addProperty("id", d.toEpochDay());
            o.addProperty("date", Wire.day(d));
            o.addProperty("unit", us ? "US_UNIT" : "SI_UNIT");
            o.addProperty("icon", w.precip > 0 ? (w.tmax < 1 ? "SNOW" : "RAIN") : w.wind > 9 ? "WIND" : w.precipProb > 0.6 ? "CLOUDY"
                    : w.precipProb > 0.3 ? "PARTLY_CLOUDY_DAY" : "CLEAR_DAY");
            o.addProperty("T", temp((w.tmin + w.tmax) / 2, us));
            o.addProperty("Tmin", temp(w.tmin, us));
            o.addProperty("Tmax", temp(w.tmax, us));
            o.addProperty("precip", rain(w.precip, us));
            o.addProperty("precip_prob", w.precipProb);
            o.addProperty("precip_type", w.precip > 0 ? (w.tmax < 1 ? "PRECIP_SNOW" : "PRECIP_RAIN") : "PRECIP_NONE");
            o.addProperty("wind_speed", us ? round(w.wind * 2.23694) : w.wind);
            o.addProperty("humidity", w.humidity / 100.0);
            a.add(o);
        }
        return a;
    }

    static double temp(double c, boolean us) {
        return round(us ? c * 9 / 5 + 32 : c);
    }

    static double rain(double mm, boolean us) {
        return us ? Math.round(mm / 25.4 * 100) / 100.0 : round(mm);
    }

    static double round(double v) {
        return Math.round(v * 10) / 10.0;
    }

    // ---------------------------------------------------------------- repeat rules

    /** Program.java's repeat options; weekly[0] is Monday, monthly[0] January. */
    static boolean occurs(JsonObject rule, LocalDate d) {
        LocalDate from = Wire.localDay(rule.get("start_on")), to = Wire.localDay(rule.get("end_on"));
        if (from != null && d.isBefore(from) || to != null && d.isAfter(to))
            return false;
        if (!Wire.flags(rule, "monthly", 12)[d.getMonthValue() - 1])
            return false;
        switch (Wire.str(rule, "repeat_opt", "WEEKLY")) {
            case "NONE":
                return d.equals(from);
            case "WEEKLY":
                return Wire.flags(rule, "weekly", 7)[d.getDayOfWeek().getValue() - 1];
            case "INTERVAL":
                long every = Math.max(1, Wire.num(rule, "interval_days", 1));
                return from == null || ChronoUnit.DAYS.between(from, d) % every == 0;
            case "EVENDAY":
                return d.getDayOfMonth() % 2 == 0;
            case "ODDDAY":
                return d.getDayOfMonth() % 2 != 0;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- smart watering

    private static double weeklyNeedMm(JsonObject zone) {
        double need;
        switch (Wire.str(zone, "plant", "ANNUAL")) {
            case "COOL_GRASS": case "WARM_GRASS": case "ANNUAL": need = 25; break;
            case "PERENNIAL": need = 20; break;
            case "SHRUBS": need = 15; break;
            case "TREES": need = 12; break;
            case "XERISCAPE": need = 6; break;
            default: need = 18;
        }
        switch (Wire.str(zone, "shade", "NONE")) {
            case "SOME": need *= 0.85; break;
            case "HALF": need *= 0.8; break;
            case "LOTS": need *= 0.7; break;
            case "FULL": need *= 0.5; break;
            default:
        }
        switch (Wire.str(zone, "recipe", "DEFAULT")) {
            case "LESS_WATER": need *= 0.8; break;
            case "MORE_WATER": need *= 1.2; break;
            case "CUSTOMIZED": if (Wire.dbl(zone, "AD", 0) > 0) need = Wire.dbl(zone, "AD", 0) * 7; break;
            default:
        }
        return need * Wire.dbl(zone, "boost_factor", 1);
    }

    /** Sprinkler application rate in mm per hour; a custom PR wins. */
    private static double rateMmPerHour(JsonObject zone) {
        double pr = Wire.dbl(zone, "PR", -1);
        if (pr > 0)
            return pr;
        switch (Wire.str(zone, "sprinkler", "BUBBLER")) {
            case "MISTER": return 10;
            case "FIX_SPRAY_HEAD": return 40;
            case "ROTOR_HEAD": return 15;
            case "ROTARY_NOZZLE": return 12;
            case "ROTARY_EMITTER": return 8;
            default: return 25;
        }
    }

    /** Litres a minute that a zone uses. */
    static double flowLitresPerMinute(JsonObject zone) {
        return Math.max(1, rateMmPerHour(zone) * Wire.dbl(zone, "area", 100) * 0.0929 / 60);
    }

    static int smartInterval(JsonObject zone) {
        int days;
        switch (Wire.str(zone, "plant", "ANNUAL")) {
            case "SHRUBS": days = 4; break;
            case "TREES": case "XERISCAPE": days = 7; break;
            case "PERENNIAL": days = 3; break;
            default: days = 2;
        }
        switch (Wire.str(zone, "recipe", "DEFAULT")) {
            case "MORE_FREQUENT": return Math.max(1, days - 1);
            case "LESS_FREQUENT": return days + 1;
            case "NEW_PLANT": return 1;
            default: return days;
        }
    }

    static double smartMinutes(JsonObject zone) {
        double perRun = weeklyNeedMm(zone) * smartInterval(zone) / 7.0;
        return Math.max(1, Math.min(60, Math.round(perRun / rateMmPerHour(zone) * 60)));
    }

    /** The model.json reply: how the stand-in would water this zone. */
    static JsonObject model(JsonObject zone) {
        JsonObject m = new JsonObject();
        m.addProperty("zone_id", Wire.num(zone, "id", -1));
        m.addProperty("recipe", Wire.str(zone, "recipe", "DEFAULT"));
        m.addProperty("weekly_need", round(weeklyNeedMm(zone)));
        m.addProperty("interval_days", smartInterval(zone));
        m.addProperty("duration", smartMinutes(zone));
        m.addProperty("rate", rateMmPerHour(zone));
        m.addProperty("AD", Wire.dbl(zone, "AD", 0));
        m.addProperty("RL", Wire.dbl(zone, "RL", 0));
        m.addProperty("PR", Wire.dbl(zone, "PR", -1));
        m.addProperty("boost_factor", Wire.dbl(zone, "boost_factor", 1));
        return m;
    }

    private static LocalTime smartStart(JsonObject setting) {
        for (JsonElement w : Wire.arr(setting, "active_windows")) {
            JsonObject o = w.getAsJsonObject();
            if (Wire.bool(o, "enabled", false) && Wire.localTime(o.get("local_start_time")) != null)
                return Wire.localTime(o.get("local_start_time"));
        }
        return LocalTime.of((int) Math.max(0, Math.min(23, Wire.num(setting, "prefer_start", 5))), 0);
    }

    // ---------------------------------------------------------------- day plans

    DayPlan plan(JsonObject group, LocalDate d) {
        String key = Wire.num(group, "id", -1) + "|" + d;
        DayPlan kept = st.pastDays.get(key);
        if (kept != null)
            return kept;
        DayPlan p = compute(group, d);
        if (d.isBefore(LocalDate.now(Wire.zone())))
            st.pastDays.put(key, p);
        return p;
    }

    private DayPlan compute(JsonObject group, LocalDate d) {
        long gid = Wire.num(group, "id", -1);
        JsonObject setting = setting(group);
        long gap = Math.max(0, Wire.num(setting, "min_schedule_gap", 1));
        boolean organize = !"EXPAND".equals(Wire.str(group, "group_type", "ORGANIZE"));
        double maxMinutes = runtimeLimit(gid, d);
        DayPlan p = new DayPlan();
        List<Run> planned = new ArrayList<>();

        for (JsonObject prog : ofGroup(st.programs, gid)) {
            if (!Wire.bool(prog, "enabled", true) || Wire.bool(prog, "is_backup", false) || !occurs(prog, d))
                continue;
            LocalTime start = Wire.localTime(prog.get("start_time"));
            long[] zs = Wire.longs(prog, "zones");
            JsonArray ds = Wire.arr(prog, "durations");
            Map<Long, Instant> cursor = new HashMap<>();
            for (int i = 0; i < zs.length && i < ds.size(); i++) {
                JsonObject zone = st.zones.get(zs[i]);
                if (zone == null || !Wire.bool(zone, "enabled", true))
                    continue;
                long device = Wire.num(zone, "device_id", -1);
                long lane = organize ? device : 0;
                Instant s = cursor.getOrDefault(lane, Wire.instant(d, start == null ? LocalTime.of(6, 0) : start));
                double minutes = Math.min(ds.get(i).getAsDouble(), maxMinutes);
                Instant e = s.plusSeconds(Math.round(minutes * 60));
                planned.add(new Run(runId(gid, d, prog, i), gid, device, zs[i], Wire.bool(prog, "is_manual", false) ? "MANUAL" : "FIX",
                        Wire.num(prog, "id", -1), s, e));
                cursor.put(lane, e.plusSeconds(gap * 60));
            }
        }

        Map<Long, Instant> cursor = new HashMap<>();
        for (JsonObject zone : zonesOf(gid)) {
            long zid = Wire.num(zone, "id", -1);
            if (!"SMART".equals(Wire.str(zone, "smart", "")) || !Wire.bool(zone, "enabled", true)
                    || (d.toEpochDay() + zid) % smartInterval(zone) != 0)
                continue;
            long device = Wire.num(zone, "device_id", -1);
            long lane = organize ? device : 0;
            Instant s = cursor.getOrDefault(lane, Wire.instant(d, smartStart(setting)));
            Instant e = s.plusSeconds(Math.round(Math.min(smartMinutes(zone), maxMinutes) * 60));
            planned.add(new Run(runId(gid, d, zone, 0), gid, device, zid, "SMART", zid, s, e));
            cursor.put(lane, e.plusSeconds(gap * 60));
        }

        excludeByRegulations(group, d, planned, p);
        excludeByConstraints(gid, d, planned, p);
        excludeBySkips(gid, d, planned, p);
        excludeByWeather(group, d, planned, p);
        excludeByMoisture(gid, d, planned, p);
        p.runs.addAll(planned);

        for (Run r : st.waterNow.values())
            if (r.group == gid && LocalDateTime.ofInstant(r.start, Wire.zone()).toLocalDate().equals(d))
                p.runs.add(r);
        p.runs.sort(Comparator.comparing((Run r) -> r.start).thenComparingLong(r -> r.zone));
        for (int i = 0; i < p.runs.size(); i++) {
            Run r = p.runs.get(i);
            r.nextZone = -1;
            for (int j = i + 1; j < p.runs.size(); j++) {
                Run n = p.runs.get(j);
                if (n.source.equals(r.source) && n.reason == r.reason && n.device == r.device) {
                    r.nextZone = n.zone;
                    break;
                }
            }
        }
        return p;
    }

    private static long runId(long gid, LocalDate d, JsonObject rule, int i) {
        return Math.abs((d.toEpochDay() * 1_000_003L + Wire.num(rule, "id", 0) * 101 + i) * 31 + gid) % 1_000_000_000L + 1;
    }

    private static void drop(List<Run> planned, DayPlan p, java.util.function.Predicate<Run> hit) {
        for (int i = planned.size() - 1; i >= 0; i--)
            if (hit.test(planned.get(i)))
                p.skipped.add(planned.remove(i));
    }

    private JsonObject event(long device, long zone, long reason, LocalDate d, Instant start, Instant end, String operation, String type) {
        JsonObject e = new JsonObject();
        e.addProperty("id", (d.toEpochDay() * 7919 + reason * 131 + zone * 17 + device + type.hashCode()) & 0x3fffffffL);
        e.addProperty("device_id", device);
        e.addProperty("zone_id", zone);
        e.addProperty("reason_id", reason);
        e.addProperty("date", Wire.day(d));
        e.addProperty("start_time", Wire.local(start));
        e.addProperty("end_time", Wire.local(end));
        e.addProperty("operation", operation);
        e.addProperty("reason_type", type);
        return e;
    }

    private static Instant dayStart(LocalDate d) {
        return Wire.instant(d, LocalTime.MIDNIGHT);
    }

    private static Instant dayEnd(LocalDate d) {
        return Wire.instant(d, LocalTime.of(23, 59, 59));
    }

    // ---------------------------------------------------------------- regulations

    static boolean inForce(String status) {
        return "SYS_YES".equals(status) || "USER_YES".equals(status);
    }

    private List<JsonObject> regulationsInForce(long gid, LocalDate d) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject r : ofGroup(st.regulations, gid)) {
            LocalDate from = Wire.localDay(r.get("start_on")), to = Wire.localDay(r.get("end_on"));
            if (inForce(Wire.str(r, "status", "")) && (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to)))
                l.add(r);
        }
        return l;
    }

    private double runtimeLimit(long gid, LocalDate d) {
        double max = Double.MAX_VALUE;
        for (JsonObject r : regulationsInForce(gid, d))
            for (JsonElement rt : Wire.arr(r, "runtime_restrictions"))
                if (Wire.dbl(rt.getAsJsonObject(), "value", 0) > 0)
                    max = Math.min(max, Wire.dbl(rt.getAsJsonObject(), "value", 0));
        return max;
    }

    /** The house number's last digit, or -1 when the street has none. */
    private static int houseDigit(JsonObject group) {
        String street = Wire.str(Wire.obj(setting(group), "address"), "street", "").trim();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)").matcher(street);
        return m.find() ? m.group(1).charAt(m.group(1).length() - 1) - '0' : -1;
    }

    private static boolean housesMatch(String house, int digit) {
        if (digit < 0 || house == null || house.equals("LDI_ANY") || house.equals("LDI_CUSTOMER") || house.equals("LDI_OTHER"))
            return true;
        switch (house) {
            case "LDI_EVEN": return digit % 2 == 0;
            case "LDI_ODD": return digit % 2 == 1;
            default:
                String[] names = {"LDI_ZERO", "LDI_ONE", "LDI_TWO", "LDI_THREE", "LDI_FOUR", "LDI_FIVE", "LDI_SIX", "LDI_SEVEN", "LDI_EIGHT", "LDI_NINE"};
                return house.equals(names[digit]);
        }
    }

    private void excludeByRegulations(JsonObject group, LocalDate d, List<Run> planned, DayPlan p) {
        long gid = Wire.num(group, "id", -1);
        int digit = houseDigit(group);
        for (JsonObject r : regulationsInForce(gid, d)) {
            boolean allowed = true;
            for (JsonElement e : Wire.arr(r, "day_restrictions")) {
                JsonObject day = e.getAsJsonObject();
                String status = Wire.str(r, "status", "");
                for (JsonElement s : Wire.arr(r, "restriction_status"))
                    if (Wire.num(s.getAsJsonObject(), "restriction_id", -2) == Wire.num(day, "id", -1))
                        status = Wire.str(s.getAsJsonObject(), "status", status);
                if (!inForce(status) || !housesMatch(Wire.str(day, "house_number", null), digit))
                    continue;
                if ("BY_PARITY".equals(Wire.str(day, "day_type", ""))) // parity_day names the days without watering
                    allowed &= ("EVEN_DAY".equals(Wire.str(day, "parity_day", "")) != (d.getDayOfMonth() % 2 == 0));
                else
                    allowed &= Wire.flags(day, "weekly", 7)[d.getDayOfWeek().getValue() - 1];
            }
            if (!allowed) {
                drop(planned, p, run -> !run.source.equals("MANUAL"));
                p.events.add(event(-1, -1, Wire.num(r, "id", -1), d, dayStart(d), dayEnd(d), "MUST_NOT", "REGULATION"));
            }
        }
    }

    // ---------------------------------------------------------------- restrictions and skips

    /** The windows of one day that a restriction covers. */
    private static List<Instant[]> windows(JsonObject c, LocalDate d) {
        List<Instant[]> w = new ArrayList<>();
        switch (Wire.str(c, "range_opt", "SPECIFIC")) {
            case "ALLDAY":
                w.add(new Instant[]{dayStart(d), dayEnd(d)});
                break;
            case "DAYTIME":
                w.add(new Instant[]{Wire.instant(d, LocalTime.of(6, 0)), Wire.instant(d, LocalTime.of(18, 0))});
                break;
            case "NIGHTTIME":
                w.add(new Instant[]{dayStart(d), Wire.instant(d, LocalTime.of(6, 0))});
                w.add(new Instant[]{Wire.instant(d, LocalTime.of(18, 0)), dayEnd(d)});
                break;
            default:
                LocalTime s = Wire.localTime(c.get("start_time")), e = Wire.localTime(c.get("end_time"));
                if (s != null && e != null && e.isAfter(s))
                    w.add(new Instant[]{Wire.instant(d, s), Wire.instant(d, e)});
                else if (s != null && e != null) {
                    w.add(new Instant[]{Wire.instant(d, s), dayEnd(d)});
                    w.add(new Instant[]{dayStart(d), Wire.instant(d, e)});
                }
        }
        return w;
    }

    private static boolean overlaps(Run r, Instant[] w) {
        return r.start.isBefore(w[1]) && r.end.isAfter(w[0]);
    }

    private void excludeByConstraints(long gid, LocalDate d, List<Run> planned, DayPlan p) {
        for (JsonObject c : ofGroup(st.constraints, gid)) {
            if (!Wire.bool(c, "enabled", true) || !occurs(c, d))
                continue;
            JsonArray zs = Wire.arr(c, "zones");
            for (Instant[] w : windows(c, d)) {
                drop(planned, p, r -> !r.source.equals("MANUAL") && Wire.contains(zs, r.zone) && overlaps(r, w));
                p.events.add(event(-1, zs.size() == 1 ? zs.get(0).getAsLong() : -1, Wire.num(c, "id", -1), d, w[0], w[1], "MUST_NOT", "USER_CONSTRAINT"));
            }
        }
    }

    /** The days a no_water record covers: one, or a rain delay's run of days. */
    static boolean covers(JsonObject skip, LocalDate d) {
        LocalDate from = Wire.localDay(skip.get("date"));
        long days = Math.max(1, Wire.num(skip, "days", 1));
        return from != null && !d.isBefore(from) && d.isBefore(from.plusDays(days));
    }

    private void excludeBySkips(long gid, LocalDate d, List<Run> planned, DayPlan p) {
        for (JsonObject s : ofGroup(st.skips, gid)) {
            if (!covers(s, d))
                continue;
            String scope = Wire.str(s, "scope_type", "GROUP");
            long id = Wire.num(s, "scope_id", -1);
            Instant[] w = {dayStart(d), dayEnd(d)};
            if (s.has("start_time") && s.has("end_time"))
                w = new Instant[]{Wire.instant(d, Wire.localTime(s.get("start_time"))), Wire.instant(d, Wire.localTime(s.get("end_time")))};
            Instant[] win = w;
            drop(planned, p, r -> !r.source.equals("MANUAL") && overlapsOrStarts(r, win)
                    && (scope.equals("GROUP") || scope.equals("ZONE") && r.zone == id || scope.equals("DEVICE") && r.device == id));
            p.events.add(event(scope.equals("DEVICE") ? id : -1, scope.equals("ZONE") ? id : -1, -Wire.num(s, "cid", 0), d, w[0], w[1], "MUST_NOT", "USER_CONSTRAINT"));
        }
    }

    private static boolean overlapsOrStarts(Run r, Instant[] w) {
        return overlaps(r, w) || r.start.equals(w[0]);
    }

    private void excludeByWeather(JsonObject group, LocalDate d, List<Run> planned, DayPlan p) {
        long gid = Wire.num(group, "id", -1);
        Weather w = weather(group, d);
        for (JsonObject c : ofGroup(st.weatherConstraints, gid)) {
            LocalDate from = Wire.localDay(c.get("start_on")), to = Wire.localDay(c.get("end_on"));
            if (!Wire.bool(c, "enabled", true) || from != null && d.isBefore(from) || to != null && d.isAfter(to))
                continue;
            double v = Wire.dbl(c, "value", 0);
            boolean hit;
            switch (Wire.str(c, "weather_data", "EFF_RAIN")) {
                case "T": hit = (w.tmin + w.tmax) / 2 <= v; break;
                case "TMIN": hit = w.tmin <= v; break;
                case "TMAX": hit = w.tmax >= v; break;
                case "WIND_SPEED": hit = w.wind >= v; break;
                default: hit = w.precip >= v && w.precip > 0;
            }
            if (hit) {
                JsonArray zs = Wire.arr(c, "zones");
                drop(planned, p, r -> !r.source.equals("MANUAL") && Wire.contains(zs, r.zone));
                p.events.add(event(-1, zs.size() == 1 ? zs.get(0).getAsLong() : -1, Wire.num(c, "id", -1), d, dayStart(d), dayEnd(d), "MUST_NOT", "USER_WEATHER"));
            }
        }
        JsonObject s = setting(group);
        long reason = 0;
        if (Wire.dbl(s, "sys_wc_rain_value", 0) > 0 && w.precip >= Wire.dbl(s, "sys_wc_rain_value", 0))
            reason = -2;
        else if (Wire.dbl(s, "sys_wc_t_value", 0) != 0 && w.tmin <= Wire.dbl(s, "sys_wc_t_value", 0))
            reason = -1;
        else if (Wire.dbl(s, "sys_wc_wind_value", 0) > 0 && w.wind >= Wire.dbl(s, "sys_wc_wind_value", 0))
            reason = -3;
        if (reason != 0) {
            drop(planned, p, r -> r.source.equals("SMART"));
            p.events.add(event(-1, -1, reason, d, dayStart(d), dayEnd(d), "MUST_NOT", "SYS_WEATHER"));
        }
    }

    private void excludeByMoisture(long gid, LocalDate d, List<Run> planned, DayPlan p) {
        for (JsonObject sensor : ofGroup(st.sensors, gid)) {
            if (!"ONLINE".equals(Wire.str(sensor, "status", "")))
                continue;
            JsonArray zs = Wire.arr(sensor, "zones");
            double limit = Wire.dbl(sensor, "sys_mc_value", 0.8);
            List<Run> wet = new ArrayList<>();
            for (Run r : planned) {
                Reading last = readingBefore(Wire.num(sensor, "id", -1), r.start);
                if (r.source.equals("SMART") && Wire.contains(zs, r.zone) && last != null && last.moisture >= limit)
                    wet.add(r);
            }
            if (!wet.isEmpty()) {
                planned.removeAll(wet);
                p.skipped.addAll(wet);
                p.events.add(event(-1, Wire.num(sensor, "master_zone", -1), Wire.num(sensor, "id", -1), d, dayStart(d), dayEnd(d), "MUST_NOT", "SYS_MOISTURE"));
            }
        }
    }

    Reading readingBefore(long sensor, Instant t) {
        List<Reading> l = st.readings.get(sensor);
        Reading best = null;
        if (l != null)
            for (Reading r : l)
                if (!r.time.isAfter(t))
                    best = r;
                else
                    break;
        return best;
    }

    Reading latest(long sensor) {
        List<Reading> l = st.readings.get(sensor);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    // ---------------------------------------------------------------- ranges

    /** Runs of a group over the days around today that the calendar shows. */
    List<Run> runs(JsonObject group) {
        List<Run> l = new ArrayList<>();
        LocalDate today = LocalDate.now(Wire.zone());
        for (int i = -DAYS_BACK; i <= DAYS_AHEAD; i++)
            l.addAll(plan(group, today.plusDays(i)).runs);
        return l;
    }

    List<JsonObject> events(JsonObject group) {
        List<JsonObject> l = new ArrayList<>();
        LocalDate today = LocalDate.now(Wire.zone());
        for (int i = -DAYS_BACK; i <= DAYS_AHEAD; i++)
            l.addAll(plan(group, today.plusDays(i)).events);
        return l;
    }

    static String status(Run r, Instant now) {
        if (!r.end.isAfter(now))
            return "EXECUTED";
        return r.start.isAfter(now) ? "VALID" : "EXECUTING";
    }

    JsonObject schedule(Run r, boolean us, boolean current) {
        JsonObject zone = st.zones.get(r.zone);
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("device_id", r.device);
        o.addProperty("zone_id", r.zone);
        if (current)
            o.addProperty("next_watering_zone_id", r.nextZone);
        o.addProperty("start_time", Wire.utc(r.start));
        o.addProperty("end_time", Wire.utc(r.end));
        o.addProperty("local_date", Wire.day(LocalDateTime.ofInstant(r.start, Wire.zone()).toLocalDate()));
        o.addProperty("local_start_time", Wire.local(r.start));
        o.addProperty("local_end_time", Wire.local(r.end));
        o.addProperty("reason", r.reason);
        o.addProperty("source", r.source);
        if (!current) {
            Instant now = Instant.now();
            o.addProperty("status", status(r, now));
            o.addProperty("malfunction", Wire.str(zone, "_malfunction", "NONE")); // a pump's WATER_SHORTAGE or WATER_PIPE_BLOCK
            double minutes = Duration.between(r.start, r.end).getSeconds() / 60.0;
            o.addProperty("volume", zone == null ? -1 : volume(minutes * flowLitresPerMinute(zone), us));
            boolean ran = !r.start.isAfter(now);
            // the zone's valve as the valve test finds it (_wiring 0 normal, 1 short, 2 open): a 94-ohm
            // coil, or 0.5 ohm, or none, behind the controller's 24 V supply and its 2 ohms
            long wiring = Wire.num(zone, "_wiring", 0);
            double amps = 24 / (2 + (wiring == 1 ? 0.5 : wiring == 2 ? Double.POSITIVE_INFINITY : 94));
            o.addProperty("current", ran ? Math.round(amps * 1000) : -1);
            o.addProperty("voltage", ran ? round(24 - 2 * amps) : -1);
        }
        return o;
    }

    static double volume(double litres, boolean us) {
        return round(us ? litres / 3.78541 : litres);
    }

    // ---------------------------------------------------------------- sensor readings

    /** Adds the hourly readings each online sensor would have sent up to now. */
    void catchUp(Instant now) {
        for (JsonObject sensor : st.sensors.values()) {
            long id = Wire.num(sensor, "id", -1);
            if (!"ONLINE".equals(Wire.str(sensor, "status", "")))
                continue;
            List<Reading> l = st.readings.computeIfAbsent(id, k -> new ArrayList<>());
            Instant since = Instant.ofEpochMilli(Wire.num(sensor, "_since", now.toEpochMilli()));
            Instant t = l.isEmpty() ? since.truncatedTo(ChronoUnit.HOURS) : l.get(l.size() - 1).time.plus(1, ChronoUnit.HOURS);
            if (t.isBefore(now.minus(60, ChronoUnit.DAYS)))
                t = now.minus(60, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);
            JsonObject group = st.groups.get(Wire.num(sensor, "group_id", -1));
            double m = l.isEmpty() ? 0.35 : l.get(l.size() - 1).moisture;
            JsonArray zs = Wire.arr(sensor, "zones");
            Map<LocalDate, DayPlan> plans = new HashMap<>();
            for (; !t.isAfter(now); t = t.plus(1, ChronoUnit.HOURS)) {
                LocalDateTime wall = LocalDateTime.ofInstant(t, Wire.zone());
                double temp = 15, light = 0, wateredMinutes = 0, rain = 0;
                if (group != null) {
                    Weather w = weather(group, wall.toLocalDate());
                    temp = w.tmin + (w.tmax - w.tmin) * (0.5 - 0.5 * Math.cos(2 * Math.PI * (wall.getHour() - 5) / 24.0));
                    rain = w.precip / 24;
                    light = wall.getHour() >= 6 && wall.getHour() < 18 ? 100 * Math.sin(Math.PI * (wall.getHour() - 6) / 12) * (w.precip > 0 ? 0.3 : 1) : 0;
                    DayPlan p = plans.computeIfAbsent(wall.toLocalDate(), day -> plan(group, day));
                    Instant hourStart = t.minus(1, ChronoUnit.HOURS), tt = t;
                    for (Run r : p.runs)
                        if (Wire.contains(zs, r.zone) && r.start.isBefore(tt) && r.end.isAfter(hourStart))
                            wateredMinutes += Duration.between(r.start.isAfter(hourStart) ? r.start : hourStart, r.end.isBefore(tt) ? r.end : tt).getSeconds() / 60.0;
                }
                m = m - (0.0005 + 0.00015 * Math.max(0, temp)) * (light > 0 ? 1.5 : 1) + rain * 0.01 + wateredMinutes * 0.02;
                m = Math.max(0.05, Math.min(0.95, m));
                l.add(new Reading(t, Math.round(m * 1000) / 1000.0, round(temp), round(light)));
            }
        }
    }

    JsonArray sensorData(long sensor, LocalDate from, LocalDate to, boolean us) {
        JsonArray a = new JsonArray();
        List<Reading> l = st.readings.get(sensor);
        if (l == null)
            return a;
        for (Reading r : l) {
            LocalDateTime wall = LocalDateTime.ofInstant(r.time, Wire.zone());
            if (wall.toLocalDate().isBefore(from) || wall.toLocalDate().isAfter(to))
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", r.time.getEpochSecond() / 3600);
            o.addProperty("sensor_id", sensor);
            o.addProperty("local_date", Wire.format(wall));
            o.addProperty("local_time", Wire.format(wall));
            o.addProperty("moisture", r.moisture);
            o.addProperty("temperature", temp(r.temperature, us));
            o.addProperty("illumination", r.illumination);
            a.add(o);
        }
        return a;
    }

    // ---------------------------------------------------------------- statistics

    /**
     * One value per period between the two dates: watering minutes and volume that have happened,
     * rain, and the averages of the scope's sensor readings.
     */
    JsonObject statistics(JsonObject group, String scope, long scopeId, LocalDate from, LocalDate to, String period, List<String> types, boolean us) {
        List<LocalDateTime[]> buckets = new ArrayList<>();
        switch (period) {
            case "HOURLY":
                for (LocalDateTime t = from.atStartOfDay(); t.isBefore(to.plusDays(1).atStartOfDay()); t = t.plusHours(1))
                    buckets.add(new LocalDateTime[]{t, t.plusHours(1)});
                break;
            case "MONTHLY":
                for (LocalDate m = from.withDayOfMonth(1); !m.isAfter(to); m = m.plusMonths(1))
                    buckets.add(new LocalDateTime[]{m.atStartOfDay(), m.plusMonths(1).atStartOfDay()});
                break;
            case "TOTALLY":
                buckets.add(new LocalDateTime[]{from.atStartOfDay(), to.plusDays(1).atStartOfDay()});
                break;
            default:
                for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1))
                    buckets.add(new LocalDateTime[]{d.atStartOfDay(), d.plusDays(1).atStartOfDay()});
        }
        long gid = Wire.num(group, "id", -1);
        List<Long> zoneIds = new ArrayList<>();
        for (JsonObject z : zonesOf(gid))
            if (scope.equals("GROUP") || scope.equals("ZONE") && Wire.num(z, "id", -1) == scopeId
                    || scope.equals("DEVICE") && Wire.num(z, "device_id", -1) == scopeId)
                zoneIds.add(Wire.num(z, "id", -1));
        List<Long> sensorIds = new ArrayList<>();
        for (JsonObject s : ofGroup(st.sensors, gid))
            for (long z : zoneIds)
                if (Wire.contains(Wire.arr(s, "zones"), z) && !sensorIds.contains(Wire.num(s, "id", -1)))
                    sensorIds.add(Wire.num(s, "id", -1));
        Instant now = Instant.now();
        LocalDate today = LocalDate.now(Wire.zone());
        int n = buckets.size();
        double[] minutes = new double[n], litres = new double[n], rainMm = new double[n];
        double[][] sums = new double[3][n];
        int[] counts = new int[n];
        for (int b = 0; b < n; b++) {
            LocalDateTime[] bucket = buckets.get(b);
            Instant bs = bucket[0].atZone(Wire.zone()).toInstant(), be = bucket[1].atZone(Wire.zone()).toInstant();
            for (LocalDate d = bucket[0].toLocalDate(); d.atStartOfDay().isBefore(bucket[1]); d = d.plusDays(1)) {
                if (!d.isAfter(today)) {
                    for (Run r : plan(group, d).runs) {
                        if (!zoneIds.contains(r.zone))
                            continue;
                        Instant s = r.start.isAfter(bs) ? r.start : bs;
                        Instant e = min(min(r.end, be), now);
                        if (e.isAfter(s)) {
                            double m = Duration.between(s, e).getSeconds() / 60.0;
                            minutes[b] += m;
                            litres[b] += m * flowLitresPerMinute(st.zones.get(r.zone));
                        }
                    }
                    if (!period.equals("HOURLY"))
                        rainMm[b] += weather(group, d).precip;
                    else if (bucket[0].getHour() == 0)
                        rainMm[b] += weather(group, d).precip;
                }
            }
            for (long sid : sensorIds) {
                List<Reading> l = st.readings.get(sid);
                if (l != null)
                    for (Reading r : l)
                        if (!r.time.isBefore(bs) && r.time.isBefore(be)) {
                            sums[0][b] += r.moisture;
                            sums[1][b] += r.temperature;
                            sums[2][b] += r.illumination;
                            counts[b]++;
                        }
            }
        }
        // without readings, temperature and light come from the weather of the bucket's first day
        double[][] fallback = new double[2][n];
        for (int b = 0; b < n; b++) {
            Weather w = weather(group, buckets.get(b)[0].toLocalDate());
            fallback[0][b] = (w.tmin + w.tmax) / 2;
            fallback[1][b] = 100 / Math.PI * (w.precip > 0 ? 0.3 : 1);
        }
        JsonObject o = new JsonObject();
        JsonArray dates = new JsonArray();
        for (LocalDateTime[] bucket : buckets)
            dates.add(Wire.format(bucket[0]));
        o.add("dates", dates);
        for (String t : types) {
            JsonArray a = new JsonArray();
            for (int b = 0; b < n; b++) {
                double avg = counts[b] == 0 ? 0 : 1.0 / counts[b];
                switch (t) {
                    case "irrigation": a.add(round(minutes[b])); break;
                    case "used_volume": a.add(volume(litres[b], us)); break;
                    case "rainfall": a.add(rain(rainMm[b], us)); break;
                    case "moisture": a.add(Math.round(sums[0][b] * avg * 1000) / 1000.0); break;
                    case "temperature": a.add(temp(counts[b] == 0 ? fallback[0][b] : sums[1][b] * avg, us)); break;
                    case "sunlight": a.add(round(counts[b] == 0 ? fallback[1][b] : sums[2][b] * avg)); break;
                    default: throw new ApiError(400, "invalid_data_type", "Unknown data type: " + t);
                }
            }
            o.add(t, a);
        }
        return o;
    }

    private static Instant min(Instant a, Instant b) {
        return a.isBefore(b) ? a : b;
    }

    /** Litres that weather, moisture, restrictions and skips kept from running between two days. */
    double savedLitres(JsonObject group, LocalDate from, LocalDate to) {
        double l = 0;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1))
            for (Run r : plan(group, d).skipped) {
                JsonObject zone = st.zones.get(r.zone);
                if (zone != null)
                    l += Duration.between(r.start, r.end).getSeconds() / 60.0 * flowLitresPerMinute(zone);
            }
        return l;
    }
}
