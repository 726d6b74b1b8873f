/*
 * Robolectric tests drive the Home tab of MainActivity against the test REST service `rest`, using
 * the login, wait and text helpers inherited from AppTest. Each test logs in and calls home() to
 * wait until the tab has drawn either zone cards or getting-started cards. It then taps views and
 * checks one of three things: the next started activity's intent, the latest dialog or toast, or
 * the server's stored state read back through `rest`. api() acts as a second phone by sending
 * authenticated HTTP calls, and their effect appears on screen only after pullToRefresh(), which
 * drives the main looper and its fake clock by hand.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldevio.home.activity.DeviceGroupListActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.NotificationActivity;
import com.teldevio.home.activity.SelectItemViewControllerActivity;
import com.teldevio.home.activity.SetupDeviceActivity;
import com.teldevio.home.activity.UserManualActivity;
import com.teldevio.home.activity.WaterNowActivity;
import com.teldevio.home.activity.WebSupportActivity;
import com.teldevio.home.activity.ZoneDataActivity;
import com.teldevio.home.activity.ZoneDetailsActivity;
import com.teldevio.home.activity.ZonesActivity;
import com.teldevio.home.fragment.HomePageFragment;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.view.HomeInfoDialog;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Scanner;

/** The Home tab (HomePageFragment, its zone cards and dialogs). */
public class HomeTest extends AppTest {

    /** The Home tab's view once it has drawn the current garden, or the getting-started cards. */
    private View home(MainActivity main) {
        // The condition accepts either a drawn zone grid or a visible support view, so accounts
        // without a set-up garden also get past this wait instead of timing out.
        // HomePageFragment.instance is re-read on each poll because the fragment may be replaced
        // while the app loads.
        waitUntil("the home tab", () -> HomePageFragment.instance != null && HomePageFragment.instance.getView() != null
                && (((GridView) HomePageFragment.instance.getView().findViewById(R.id.home_zone_list)).getChildCount() > 0
                || HomePageFragment.instance.getView().findViewById(R.id.home_support_view).getVisibility() == View.VISIBLE));
        // The view comes from the static instance, not from `main`, so it is whatever fragment
        // drew last.
        return HomePageFragment.instance.getView();
    }

    /** What another phone of the same account would send: a call to the stand-in with its own login. */
    static JsonElement api(String user, String password, String method, String path, String body) {
        // A null user sends the request without an Authorization header, as login and signup need.
        String token = null;
        if (user != null) {
            // Logs in through a recursive anonymous call, so each call with a user costs one extra
            // login request and gets a fresh token.
            token = api(null, null, "POST", "login.json",
                    "{\"name\":\"" + user + "\",\"password\":\"" + password + "\",\"version\":\"9.9\"}")
                    .getAsJsonObject().get("access_token").getAsString();
        }
        try {
            // `path` is relative to /app/v1/, for example "groups/101/waternow.json".
            HttpURLConnection c = (HttpURLConnection) new URL(rest.apiDomain() + "/app/v1/" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            // With a null body the output stream is never opened and nothing is written.
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode() sends the request if it has not gone yet; any status of 300 or
            // above fails with the path and code in the message.
            assertTrue(path + " answered " + c.getResponseCode(), c.getResponseCode() < 300);
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter makes Scanner return the whole stream as a single token; an
                // empty response body makes next() throw.
                return JsonParser.parseString(s.useDelimiter("\\A").next());
            }
        } catch (java.io.IOException e) {
            // Wraps I/O errors in AssertionError, so tests fail without declaring checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    private Intent next(Activity a) {
        // getNextStartedActivity() removes the intent from the shadow's queue, so successive calls
        // return successive launches; this is how one test can check two taps in a row.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no screen started", i);
        return i;
    }

    private static String cls(Intent i) {
        return i.getComponent().getClassName();
    }

    /**
     * getChildAt() indexes the grid's laid-out child views, so position 0 is the first drawn card.
     */
    private static View zoneCard(View home, int position) {
        return ((GridView) home.findViewById(R.id.home_zone_list)).getChildAt(position);
    }

    @Test
    public void seesTheGardenDashboard() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        // The group as the server stores it for demo, used as the expected source of the weather
        // and moisture values.
        JsonObject group = rest.index("demo", 101).getAsJsonObject("current_group");
        assertEquals("Back Garden", text(home, R.id.home_title_text));
        assertEquals("Online", text(home, R.id.status_text));
        assertEquals("Springfield", text(home, R.id.home_city));
        // Weather dates are keyed as the ISO date followed by "T00:00:00"; only today's entry is
        // checked, and if none matches the loop asserts nothing.
        String today = LocalDate.now() + "T00:00:00";
        for (JsonElement w : group.getAsJsonArray("weathers")) {
            if (w.getAsJsonObject().get("date").getAsString().equals(today)) {
                // Tmax is rounded to the nearest degree: 71.6 gives "H72°F".
                assertEquals("H" + Math.round(w.getAsJsonObject().get("Tmax").getAsDouble()) + "°F", text(home, R.id.home_temp_high));
            }
        }
        // Guards against the wind unit being appended twice.
        assertFalse(text(home, R.id.home_humidity_wind).endsWith("mphmph"));
        // one card a zone, the sensor's readings on the lawn it watches
        assertEquals(5, ((GridView) home.findViewById(R.id.home_zone_list)).getChildCount());
        JsonObject lawn = rest.zone(1011);
        // The server's moisture fraction is scaled and truncated by the int cast: 0.456 gives
        // "45%".
        assertEquals((int) (lawn.get("moisture").getAsDouble() * 100) + "%", text(zoneCard(home, 0), R.id.moisture_text));
        assertEquals("--", text(zoneCard(home, 0), R.id.watered_time_text));
        assertEquals(View.GONE, home.findViewById(R.id.home_zone_watering_layout).getVisibility());

        // live watering: another phone starts the lawn
        api("demo", "demo1234", "POST", "groups/101/waternow.json", "{\"zones\":[1011],\"durations\":[10],\"delay\":0}");
        // The change made by the other phone reaches this screen only through the refresh.
        pullToRefresh(home);
        waitUntil("the watering card", () -> home.findViewById(R.id.home_zone_watering_layout).getVisibility() == View.VISIBLE);
        assertEquals("Front Lawn", text(home, R.id.watering_zone));
        assertEquals(View.VISIBLE, home.findViewById(R.id.stop_watering).getVisibility());
    }

    /**
     * Pulls the page down by touch and lets go. The page's scroll animation posts itself until its
     * time is up, so the main looper runs here one message at a time with its clock going on a
     * frame a step, until the refresh is over and the page is back at the top.
     */
    private void pullToRefresh(View home) {
        // The touch stream is a down at y 50, moves from 70 to 650 in steps of 20, then an up at
        // 650; each event time is offset by its y value in milliseconds.
        PtrFrameLayout ptr = home.findViewById(R.id.material_style_ptr_frame);
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 70; y <= 650; y += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        // Fails early if the drag did not trigger a refresh, since the loop below would otherwise
        // find nothing to wait for.
        assertTrue("the pull starts a refresh", ptr.isRefreshing());
        // The whole wait is capped at 20 s of real time.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // the header closes a while after the refresh ends
        for (int settled = 0; settled < 200; settled = ptr.isRefreshing() || ptr.getContentView().getTop() > ptr.getPaddingTop() ? 0 : settled + 1) {
            assertTrue("timed out refreshing", System.nanoTime() < end);
            // One 16 ms frame on the fake clock makes the next posted animation step due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 100 tasks run per frame, so a task that reposts itself cannot keep this step
            // from returning.
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            // The real-time pause gives the app's background network threads time to deliver their
            // results to the looper.
            sleep(5);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pullsToRefresh() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        // Changes the server-side status before the pull, so only the refresh can bring "Standby"
        // and the unchecked switch to the screen.
        rest.setDeviceStatus(101, "STANDBY");
        pullToRefresh(home);
        waitUntil("the new status", () -> "Standby".equals(text(home, R.id.status_text)));
        assertFalse(((android.widget.Switch) home.findViewById(R.id.enabled_switch)).isChecked());
    }

    @Test
    public void switchesToAnotherGarden() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        // Tapping the title opens the garden list; item 1 is expected to be Balcony.
        home.findViewById(R.id.home_title_layout).performClick();
        ListView list = home.findViewById(R.id.home_title_list);
        waitUntil("the garden list", () -> list.getVisibility() == View.VISIBLE);
        assertEquals("Balcony", ((com.teldevio.home.spriteData.DeviceGroup) list.getAdapter().getItem(1)).name);
        // The row view is built with getView(), so the click does not depend on the list having
        // laid out its rows.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        waitUntil("the Balcony", () -> HomePageFragment.instance.getView() != null
                && "Balcony".equals(text(HomePageFragment.instance.getView(), R.id.home_title_text)));
        // Checks that the switch was stored on the server as well as drawn.
        assertEquals(201, rest.index("demo", -1).getAsJsonObject("current_group").get("id").getAsLong());
    }

    @Test
    public void turnsTheControllerOffAndOn() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        android.widget.Switch sw = home.findViewById(R.id.enabled_switch);
        // Turning the switch off asks for confirmation; turning it back on below succeeds without
        // any dialog being answered.
        sw.performClick();
        AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("standby", () -> "STANDBY".equals(rest.device(101).get("status").getAsString())
                && "Standby".equals(text(home, R.id.status_text)));
        sw.performClick();
        waitUntil("online", () -> "ONLINE".equals(rest.device(101).get("status").getAsString())
                && "Online".equals(text(home, R.id.status_text)));
    }

    @Test
    public void watersNowAndStops() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        home.findViewById(R.id.water_now_view).performClick();
        Intent i = next(main);
        assertEquals(WaterNowActivity.class.getName(), cls(i));
        // The default of true makes a missing extra fail the check.
        assertFalse(i.getBooleanExtra("isBle", true));

        api("demo", "demo1234", "POST", "groups/101/waternow.json", "{\"zones\":[1012],\"durations\":[10],\"delay\":0}");
        pullToRefresh(home);
        waitUntil("the watering card", () -> home.findViewById(R.id.stop_watering).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.home_zone_watering_layout).getVisibility() == View.VISIBLE);
        // The server must report WATERING before the stop is tapped, so the later ONLINE reflects
        // the stop and not a finished run.
        assertEquals("WATERING", rest.device(101).get("status").getAsString());
        home.findViewById(R.id.stop_watering).performClick();
        waitUntil("the stop", () -> "ONLINE".equals(rest.device(101).get("status").getAsString()));
    }

    private MaterialDialog latestMaterialDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a material dialog: " + d, d instanceof MaterialDialog);
        return (MaterialDialog) d;
    }

    @Test
    public void setsAndCancelsARainDelay() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        home.findViewById(R.id.rain_delay_view).performClick();
        MaterialDialog dialog = latestMaterialDialog();
        // 15 days disables the OK button and shows the warning; 3 is then accepted.
        EditText days = dialog.getCustomView().findViewById(R.id.delay_days);
        days.setText("15");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertEquals(View.VISIBLE, dialog.getCustomView().findViewById(R.id.rain_delay_warn).getVisibility());
        days.setText("3");
        ((CheckBox) dialog.getCustomView().findViewById(R.id.include_today)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the delay", () -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject info = rest.index("demo", 101).getAsJsonObject("current_group").getAsJsonObject("info");
        assertTrue(info.get("is_rain_delay_exists").getAsBoolean());
        assertEquals(LocalDate.now().plusDays(2) + "T00:00:00", info.get("rain_delay_end_on").getAsString());

        // the same entry now shows the delay's end and cancels it
        ShadowToast.reset();
        home.findViewById(R.id.rain_delay_view).performClick();
        MaterialDialog cancel = latestMaterialDialog();
        // The dialog shows the end date with spaced slashes, for example "MM   /   dd   /   yyyy".
        assertEquals(new java.text.SimpleDateFormat("MM   /   dd   /   yyyy").format(java.sql.Date.valueOf(LocalDate.now().plusDays(2))),
                ((TextView) cancel.getCustomView().findViewById(R.id.delay_end_on)).getText().toString());
        // In this dialog the negative button cancels the delay; the check below expects no skips
        // left on the server.
        cancel.getActionButton(DialogAction.NEGATIVE).performClick();
        waitUntil("the cancel", () -> "Success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(rest.skips(101).isEmpty());
    }

    @Test
    public void opensNotificationsAndAddDevice() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        home.findViewById(R.id.home_notification).performClick();
        assertEquals(NotificationActivity.class.getName(), cls(next(main)));
        home.findViewById(R.id.home_addDevices).performClick();
        assertEquals(SelectItemViewControllerActivity.class.getName(), cls(next(main)));
    }

    @Test
    public void showsReconnectionHelpWhenOffline() {
        // Both the server status and the device itself are set offline before login, so the first
        // drawing already shows the help entry.
        rest.setDeviceStatus(101, "OFFLINE");
        devices.get("SPR6A0001").online = false;
        try {
            MainActivity main = logInAsDemo();
            View home = home(main);
            waitUntil("the help entry", () -> home.findViewById(R.id.home_help_rl).getVisibility() == View.VISIBLE);
            home.findViewById(R.id.home_help).performClick();
            Dialog help = ShadowDialog.getLatestDialog();
            assertTrue(help.isShowing());
            // The failure message is the dialog's class name.
            assertTrue(help.getClass().getSimpleName(), help instanceof com.teldevio.home.view.PromptDialog);
        } finally {
            // Restores the device in finally, even when an assertion above fails.
            devices.get("SPR6A0001").online = true;
        }
    }

    @Test
    public void viewsEachDevicesStatus() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        home.findViewById(R.id.status_view).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof HomeInfoDialog);
        assertEquals("Status", ((TextView) d.findViewById(R.id.info_title)).getText().toString());
        ListView list = d.findViewById(R.id.info_list);
        // One row is expected for each of the garden's two devices.
        assertEquals(2, list.getAdapter().getCount());
        d.findViewById(R.id.info_button).performClick();
        // The info button dismisses the dialog.
        assertFalse(d.isShowing());
    }

    @Test
    public void opensAZoneAndItsData() {
        MainActivity main = logInAsDemo();
        View home = home(main);
        // The top of the card opens the details with the zone id as a long extra; the data icon
        // passes the whole Zone as a serializable extra.
        zoneCard(home, 0).findViewById(R.id.zone_top).performClick();
        Intent details = next(main);
        assertEquals(ZoneDetailsActivity.class.getName(), cls(details));
        assertEquals(1011, details.getLongExtra("zone_id", -1));
        zoneCard(home, 0).findViewById(R.id.data_icon).performClick();
        Intent data = next(main);
        assertEquals(ZoneDataActivity.class.getName(), cls(data));
        assertEquals(1011, ((Zone) data.getSerializableExtra("zone")).id);
    }

    @Test
    public void gettingStartedCardsForANewAccount() {
        // A fresh account with no devices, so home() settles on the support view instead of zone
        // cards.
        api(null, null, "POST", "signup.json", "{\"name\":\"newbie\",\"password\":\"newbie123\",\"email\":\"newbie@example.com\",\"phone\":\"5550199\",\"phone_code\":\"+1\"}");
        MainActivity main = logIn(openLogin(), "newbie", "newbie123");
        View home = home(main);
        home.findViewById(R.id.home_support_guide).performClick();
        Intent guide = next(main);
        assertEquals(WebSupportActivity.class.getName(), cls(guide));
        // The installation guide URL is built from SpriteConfig.domain, while the video URL comes
        // from a string resource.
        assertEquals(SpriteConfig.domain + "/support/installation", guide.getStringExtra("url"));
        home.findViewById(R.id.home_support_feature).performClick();
        assertEquals(UserManualActivity.class.getName(), cls(next(main)));
        home.findViewById(R.id.home_support_video).performClick();
        Intent video = next(main);
        assertEquals(WebSupportActivity.class.getName(), cls(video));
        assertEquals(main.getString(R.string.support_url_video), video.getStringExtra("url"));
        home.findViewById(R.id.home_support_add).performClick();
        assertEquals(SelectItemViewControllerActivity.class.getName(), cls(next(main)));
    }

    @Test
    public void gettingStartedCardsForAGardenNotSetUp() {
        // A garden in SETUP shows a setup card that resumes Wi-Fi setup for the SPRITE-6 product.
        rest.setDeviceStatus(101, "SETUP");
        MainActivity main = logInAsDemo();
        View home = home(main);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_support_setup).getVisibility());
        home.findViewById(R.id.home_support_setup).performClick();
        Intent setup = next(main);
        assertEquals(SetupDeviceActivity.class.getName(), cls(setup));
        assertEquals("changeProductWifi", setup.getStringExtra(main.getString(R.string.intent_key_step_type)));
        assertEquals("SPRITE-6", setup.getStringExtra(main.getString(R.string.intent_key_product_model)));
    }

    @Test
    public void gettingStartedCardForAGardenWithoutZones() {
        // Disables every listed zone through the API before login, so the home draws the card for
        // a garden without zones.
        for (long z : new long[]{1011, 1012, 1013, 1014, 1021}) {
            api("demo", "demo1234", "PUT", "zones/" + z + ".json", "{\"enabled\":false}");
        }
        MainActivity main = logInAsDemo();
        View home = home(main);
        home.findViewById(R.id.home_setup_zone).performClick();
        assertEquals(ZonesActivity.class.getName(), cls(next(main)));
    }

    @Test
    public void corporateGoesBackToTheSiteList() {
        MainActivity main = logIn(openLogin(), "corp", "corp1234");
        View home = home(main);
        // The notification entry is hidden for this account.
        assertEquals(View.GONE, home.findViewById(R.id.home_notification).getVisibility());
        home.findViewById(R.id.home_back).performClick();
        Intent i = next(main);
        assertEquals(DeviceGroupListActivity.class.getName(), cls(i));
        // CLEAR_TOP returns to the existing site list rather than stacking a new copy.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
