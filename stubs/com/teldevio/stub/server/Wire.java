// Plain stand-in for the cloud REST service (not the real service): the wire forms of dates and JSON.
package com.teldevio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Dates travel as zone-less "yyyy-MM-dd'T'HH:mm:ss" text. Fields named local_* and plain dates are
 * the garden's wall clock (this JVM's default zone); "utc" and the schedule start_time/end_time are
 * UTC wall clock. Incoming dates may be epoch milliseconds or text with or without a zone.
 */
final class Wire {
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Keys whose values are dates, normalised to FORMAT when a record is stored. */
    static final Set<String> DATE_KEYS = new HashSet<>(Arrays.asList("start_on", "end_on", "start_time", "end_time",
            "local_start_time", "local_end_time", "date", "local_date", "local_time", "utc", "last_sync", "last_watering"));

    private Wire() {
    }

    static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    static String format(LocalDateTime t) {
        return t.withNano(0).format(FORMAT);
    }

    static String local(Instant i) {
        return format(LocalDateTime.ofInstant(i, zone()));
    }

    static String utc(Instant i) {
        return format(LocalDateTime.ofInstant(i, ZoneOffset.UTC));
    }

    static String day(LocalDate d) {
        return format(d.atStartOfDay());
    }

    static Instant instant(LocalDate d, LocalTime t) {
        return d.atTime(t).atZone(zone()).toInstant();
    }

    /** The DateTime record the app reads: local_date is the local day (at midnight), local_time the full local time. */
    static JsonObject dateTime(Instant i) {
        JsonObject o = new JsonObject();
        String l = local(i == null ? Instant.EPOCH : i);
        o.addProperty("local_date", l.substring(0, 10) + "T00:00:00");
        o.addProperty("local_time", l);
        o.addProperty("utc", utc(i == null ? Instant.EPOCH : i));
        return o;
    }

    /**
     * Reads a date as a wall-clock time. Zone-less text stays as written; epoch milliseconds and
     * text with a zone are seen from the given zone.
     */
    static LocalDateTime wall(JsonElement e, ZoneId seenFrom) {
        if (e == null || e.isJsonNull())
            return null;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(e.getAsLong()), seenFrom);
        return wall(e.getAsString(), seenFrom);
    }

    static LocalDateTime wall(String s, ZoneId seenFrom) {
        if (s == null || s.isEmpty())
            return null;
        s = s.trim();
        if (s.matches("-?\\d{9,}"))
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(s)), seenFrom);
        try {
            if (s.matches(".*T.*([+-]\\d\\d:?\\d\\d|Z)$"))
                return OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).atZoneSameInstant(seenFrom).toLocalDateTime();
            if (s.matches("\\d{4}-\\d\\d-\\d\\d[T ]\\d\\d:\\d\\d(:\\d\\d(\\.\\d+)?)?"))
                return LocalDateTime.parse(s.replace(' ', 'T'));
            if (s.matches("\\d{4}-\\d\\d-\\d\\d"))
                return LocalDate.parse(s).atStartOfDay();
            if (s.matches("\\d\\d?:\\d\\d(:\\d\\d)?"))
                return LocalDate.now(seenFrom).atTime(LocalTime.parse(s.length() < 5 ? "0" + s : s));
            // Gson's own default form, e.g. "Dec 16, 2026, 6:00:00 AM"
            DateFormat f = DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US);
            java.util.Date d;
            try {
                d = f.parse(s);
            } catch (java.text.ParseException pe) {
                d = f.parse(s.indexOf('\u202f') >= 0 ? s.replace('\u202f', ' ') : s.replaceAll(" ([AP]M)$", "\u202f$1"));
            }
            return LocalDateTime.ofInstant(d.toInstant(), seenFrom);
        } catch (Exception ex) {
            throw new ApiError(422, "invalid_date", "Unreadable date: " + s);
        }
    }

    static LocalDateTime localWall(JsonElement e) {
        return wall(e, zone());
    }

    static LocalDate localDay(JsonElement e) {
        LocalDateTime t = localWall(e);
        return t == null ? null : t.toLocalDate();
    }

    static LocalTime localTime(JsonElement e) {
        LocalDateTime t = localWall(e);
        return t == null ? null : t.toLocalTime().withNano(0);
    }

    /** Rewrites every date in a record into FORMAT, in place. "utc" keeps UTC wall clock. */
    static void normaliseDates(JsonElement e) {
        if (e == null)
            return;
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray())
                normaliseDates(c);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                if (DATE_KEYS.contains(en.getKey()) && v.isJsonPrimitive()) {
                    ZoneId seen = en.getKey().equals("utc") || en.getKey().equals("last_watering") ? ZoneOffset.UTC : zone();
                    en.setValue(new JsonPrimitive(format(wall(v, seen))));
                } else {
                    normaliseDates(v);
                }
            }
        }
    }

    /** Copies the values of diff into target; nested objects merge, everything else is replaced. */
    static void merge(JsonObject target, JsonObject diff, Set<String> ignored) {
        for (Map.Entry<String, JsonElement> en : diff.entrySet()) {
            if (ignored.contains(en.getKey()))
                continue;
            JsonElement old = target.get(en.getKey());
            if (old != null && old.isJsonObject() && en.getValue().isJsonObject())
                merge(old.getAsJsonObject(), en.getValue().getAsJsonObject(), ignored);
            else
                target.add(en.getKey(), en.getValue().deepCopy());
        }
    }

    /** A copy without the stand-in's own bookkeeping keys (those starting with "_"). */
    static JsonObject pub(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> en : o.entrySet())
            if (!en.getKey().startsWith("_"))
                c.add(en.getKey(), en.getValue().deepCopy());
        return c;
    }

    static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? def : e.getAsLong();
    }

    static double dbl(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? def : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static long[] longs(JsonObject o, String key) {
        JsonArray a = arr(o, key);
        long[] r = new long[a.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = a.get(i).getAsLong();
        return r;
    }

    static boolean[] flags(JsonObject o, String key, int n) {
        JsonArray a = arr(o, key);
        boolean[] r = new boolean[n];
        for (int i = 0; i < n; i++)
            r[i] = i >= a.size() || a.get(i).getAsBoolean();
        return r;
    }

    static boolean contains(JsonArray a, long v) {
        for (JsonElement e : a)
            if (!(e instanceof JsonNull) && e.getAsLong() == v)
                return true;
        return false;
    }

    static JsonArray array(Iterable<? extends Number> values) {
        JsonArray a = new JsonArray();
        for (Number n : values)
            a.add(n);
        return a;
    }

    static JsonArray bools(boolean... values) {
        JsonArray a = new JsonArray();
        for (boolean b : values)
            a.add(b);
        return a;
    }

    /** Compares dotted version names numerically: "1.10" is newer than "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("[^0-9]+"), y = (b == null ? "" : b).split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q)
                return p < q ? -1 : 1;
        }
        return 0;
    }
}
