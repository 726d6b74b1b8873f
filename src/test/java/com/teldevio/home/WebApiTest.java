/*
 * Calls the server layer's static methods (User, WebAPI, Constraint, Schedule, Event, Statistic)
 * with Volley listener pairs, the way screens do, and compares the parsed results and the Cache
 * with what the `rest` server holds. Each call goes through answer, which blocks until either
 * listener fires; ok and refused then require a result or a refusal. A @Before hook installs a
 * no-op notifier so cloud notices do not reload data during a call. Most tests log in as demo
 * first, since the later calls need the saved token and the filled cache.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.Constraint;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Event;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Statistic;
import com.teldevio.home.spriteData.UpdateResult;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.PackageUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;

/** The server layer against the REST stand-in, called as the screens call it. */
public class WebApiTest extends AppTest {

    /** The calls alone: no app hears the cloud's notices here, so no reload meets a call's own cache change. */
    @Before
    public void noNotices() {
        rest.setNotifier((groupId, serial, action) -> { });
    }

    @Test
    public void loginSavesTokenAndFillsCacheFromIndex() {
        UpdateResult result = logInDemo();
        assertFalse(result.need_update);
        assertFalse(ServerConnection.UserPF.readAccessToken().isEmpty());
        // the expiry is kept in the form BaseActivity's session check reads
        Date expires = DateStringUtil.getDateByString("yyyy-MM-dd HH:mm:ss", ServerConnection.UserPF.readExpiresDate());
        // Expects about 24 hours between the saved expiry and now, allowing 120 seconds: 86400 ±
        // 120.
        assertEquals(24 * 3600, (expires.getTime() - System.currentTimeMillis()) / 1000.0, 120);

        JsonObject index = rest.index("demo", -1);
        JsonObject current = index.getAsJsonObject("current_group");
        assertEquals("demo@example.com", User.getEmail());
        // Names are compared as sets, so order does not matter and repeated names collapse.
        assertEquals(names(index.getAsJsonArray("groups")), groupNames());
        assertEquals(current.get("id").getAsLong(), CurrentDeviceGroup.getCurrent().id);
        assertEquals(current.getAsJsonArray("zones").size(), Zone.get().size());
        assertEquals(current.getAsJsonArray("devices").size(), Device.get().size());
    }

    @Test
    public void groupIndexReplacesTheCurrentGroup() {
        logInDemo();
        // Loading group 201's index replaces the current group, its devices and its zones in the
        // cache.
        this.<Void>ok((l, e) -> WebAPI.loadIndex(201, l, e));
        assertEquals(201, CurrentDeviceGroup.getCurrent().id);
        assertTrue(CurrentDeviceGroup.getCurrent().isBle());
        for (Device d : Device.get()) {
            assertEquals(201, d.group_id);
        }
        assertEquals(rest.index("demo", 201).getAsJsonObject("current_group").getAsJsonArray("zones").size(), Zone.get().size());
    }

    @Test
    public void accountCallsComeBackParsed() {
        // Signup returns the created user parsed; the unit comes back as SI.
        User created = ok((l, e) -> User.signup("rosa", "rosa1234", "rosa@example.com", "13800138000", "+86", l, e));
        assertEquals("rosa@example.com", created.email);
        assertEquals(User.Unit.SI, created.unit);

        logInDemo();
        this.<Void>ok((l, e) -> User.update(User.Unit.SI, null, l, e));
        // The unit change reaches both the server's record and the cached user.
        assertEquals("SI", rest.user("demo").get("unit").getAsString());
        assertEquals(User.Unit.SI, Cache.getUser().unit);

        this.<Void>ok((l, e) -> User.updatePassword("demo1234", "demo5678", l, e));
        // After the change the old password is refused with the server's message, and the new one
        // logs in.
        assertEquals("Incorrect user name or password", this.<UpdateResult>refused((l, e) -> User.login("demo", "demo1234", version(), l, e)).getMessage());
        assertNotNull(this.<UpdateResult>ok((l, e) -> User.login("demo", "demo5678", version(), l, e)));
    }

    @Test
    public void itemIsAddedUpdatedAndDestroyed() {
        logInDemo();
        Constraint c = new Constraint();
        c.name = "Mowing day";
        c.zones = new long[]{1011, 1012};
        c.range_opt = Constraint.TimeConditionRange.ALLDAY;
        // save returns the stored constraint with the server-given id; the id must be positive.
        Constraint added = ok(c::save);
        assertTrue(added.id > 0);
        assertEquals("Mowing day", rest.constraint(added.id).get("name").getAsString());
        assertEquals(2, rest.constraint(added.id).getAsJsonArray("zones").size());

        // find returns the cached copy, so the update path starts from what the cache holds after
        // save.
        Constraint edit = find(added.id);
        edit.name = "Party";
        ok(edit::update);
        assertEquals("Party", rest.constraint(added.id).get("name").getAsString());
        assertEquals("Party", find(added.id).name);

        // After destroy the constraint is gone both from the server and from Constraint.get().
        ok(find(added.id)::destroy);
        assertNull(rest.constraint(added.id));
        assertNull(find(added.id));
    }

    @Test
    public void schedulesEventsAndStatisticsComeBackParsed() {
        TimeZone zone = TimeZone.getDefault();
        // a zone away from UTC tells local and UTC wall clocks apart
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            logInDemo();
            long group = CurrentDeviceGroup.getCurrent().id;
            ok(Schedule::load);
            JsonArray sent = rest.schedules(group);
            assertEquals(sent.size(), Schedule.get().size());
            JsonObject first = sent.get(0).getAsJsonObject();
            Schedule parsed = Schedule.get(first.get("id").getAsLong());
            // local_start_time is parsed as a wall clock in the default zone, the same way
            // localDate reads it.
            assertEquals(localDate(first.get("local_start_time").getAsString()), parsed.local_start_time);
            // start_time is UTC wall clock: turned into the real moment it is the local start
            assertEquals(parsed.local_start_time, DateStringUtil.getUtcTime(parsed.start_time));

            ok(Event::load);
            assertEquals(rest.events(group).size(), Cache.getEvents().size());

            Date to = new Date();
            // From six days before to today gives seven daily entries, counting both ends: 6 + 1 =
            // 7.
            Date from = DateStringUtil.getTimeBeforeDay(to, 6);
            Statistic stat = ok((l, e) -> Statistic.load(Statistic.DataScope.GROUP, group, from, to,
                    Statistic.DataPeriod.DAILY, new String[]{"rainfall", "used_volume"}, l, e));
            assertEquals(7, stat.dates.length);
            assertEquals(7, stat.rainfall.length);
            assertEquals(7, stat.used_volume.length);
            // The first date is the from day itself, compared at day precision.
            assertEquals(DateStringUtil.getDayString(from), DateStringUtil.getDayString(stat.dates[0]));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void diffHoldsOnlyChangedKeysAndTheAlwaysSentOnes() throws Exception {
        Device device = Device.fromJson(rest.device(101).toString());
        // Round-tripping through JSON gives a separate copy, so editing it leaves the original for
        // the diff.
        Device edited = Device.fromJson(device.toJson());
        edited.name = "Front Lawn";
        edited.setting.sync_interval = 600;
        JSONObject diff = edited.toDiff(device);
        assertEquals(set("name", "setting"), keys(diff));
        // setting holds the changed sync_interval plus active_windows, which is sent even though
        // unchanged.
        assertEquals(set("sync_interval", "active_windows"), keys(diff.getJSONObject("setting")));
        assertEquals("Front Lawn", diff.getString("name"));

        Zone zone = Zone.fromJson(rest.zone(1011).toString());
        Zone bigger = Zone.fromJson(zone.toJson());
        bigger.area = zone.area + 10;
        // Likewise a zone diff holds area and also plant_species.
        assertEquals(set("area", "plant_species"), keys(bigger.toDiff(zone)));
    }

    @Test
    public void refusalsCarryTheServersMessage() {
        VolleyError wrong = this.<UpdateResult>refused((l, e) -> User.login("demo", "nope", version(), l, e));
        assertEquals("Incorrect user name or password", wrong.getMessage());
        // An old version such as 0.9 is refused with a message asking for an app update.
        VolleyError old = this.<UpdateResult>refused((l, e) -> User.login("demo", "demo1234", "0.9", l, e));
        assertTrue(old.getMessage(), old.getMessage().contains("update your APP"));
        // No token is stored after both refusals.
        assertEquals("", ServerConnection.UserPF.readAccessToken());
    }

    private UpdateResult logInDemo() {
        return ok((l, e) -> User.login("demo", "demo1234", version(), l, e));
    }

    private String version() {
        return PackageUtil.getVersion(app());
    }

    /** Runs the call and waits for its reply; fails on a refusal. */
    @SuppressWarnings("unchecked")
    private <T> T ok(BiConsumer<Response.Listener<T>, Response.ErrorListener> call) {
        Object[] reply = answer(call);
        if (reply[1] != null) {
            throw new AssertionError("refused: " + ((VolleyError) reply[1]).getMessage());
        }
        return (T) reply[0];
    }

    private <T> VolleyError refused(BiConsumer<Response.Listener<T>, Response.ErrorListener> call) {
        Object[] reply = answer(call);
        assertNotNull("accepted", reply[1]);
        return (VolleyError) reply[1];
    }

    /**
     * Slot 0 holds the result, slot 1 the error and slot 2 marks that a reply came; the separate
     * mark is needed because a Listener<Void> only ever receives null.
     */
    private <T> Object[] answer(BiConsumer<Response.Listener<T>, Response.ErrorListener> call) {
        Object[] reply = new Object[3];
        call.accept(r -> {
            reply[0] = r;
            reply[2] = true;
        }, e -> {
            reply[1] = e;
            reply[2] = true;
        });
        // Blocks the test until either listener has fired.
        waitUntil("the reply", () -> reply[2] != null);
        return reply;
    }

    /**
     * Scans the cached constraints and returns null when none has the id, which the destroy check
     * relies on.
     */
    private static Constraint find(long id) {
        for (Constraint c : Constraint.get()) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private static Set<String> groupNames() {
        Set<String> names = new HashSet<>();
        for (DeviceGroup g : DeviceGroup.get()) {
            names.add(g.name);
        }
        return names;
    }

    private static Set<String> names(JsonArray items) {
        Set<String> names = new HashSet<>();
        items.forEach(i -> names.add(i.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    private static Date localDate(String text) {
        // Parses an ISO local date-time and places it in the JVM's default zone.
        return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Set<String> keys(JSONObject o) {
        Set<String> keys = new HashSet<>();
        // JSONObject exposes its keys only as an iterator, so they are copied into a set for
        // comparison.
        for (Iterator<String> i = o.keys(); i.hasNext(); ) {
            keys.add(i.next());
        }
        return keys;
    }

    private static Set<String> set(String... keys) {
        // List.of rejects null elements, so every key must be non-null.
        return new HashSet<>(List.of(keys));
    }
}
