/*
 * Drives the demo account's settings screens through their UI, then checks what the server stored
 * rather than what the screen shows. Each test opens a screen from the Settings tab with openRow,
 * or one level deeper with openPreference. It then changes values through list rows, wheel pickers
 * or dialogs and saves with submit. setting then reads the garden's "setting" object back from
 * rest. Tests that stay on the first garden read group 101, and those that switch to "Front Porch"
 * read group 601.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

/** Weather provider, watering preferences, sync interval and units. */
public class SettingsTest extends SettingsBase {

    /**
     * Opens the Settings tab, taps the row with the given view id, and returns the screen that tap
     * started, taken from the main screen's queue of started activities by follow.
     */
    Activity openRow(MainActivity main, int row) {
        openSettings(main);
        main.findViewById(row).performClick();
        return follow(main);
    }

    /**
     * Waits only until the screen is finishing, then requires the latest toast to be the common
     * success text, so a screen that closed without a successful save still fails the test.
     */
    void submit(Activity screen) {
        screen.findViewById(R.id.top_right_text).performClick();
        waitUntil("the save", screen::isFinishing);
        assertEquals(app().getString(R.string.commonSuccess), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the JSON object the server keeps under "setting" for the group id, read fresh on
     * each call, so assertions always see the latest save.
     */
    JsonObject setting(long group) {
        return rest.group(group).getAsJsonObject("setting");
    }

    @Test
    public void chooseWeatherProvider() {
        MainActivity main = logInAsDemo();
        Activity weather = openRow(main, R.id.setting_weather);
        tapRow(weather.findViewById(R.id.weather_provider_list), "AccuWeather");
        submit(weather);
        // The server stores the provider as an upper-case code, not as the label of the tapped
        // row.
        assertEquals("ACCUWEATHER", setting(101).get("weather_src").getAsString());
        // back on the home screen (as Android brings it to the front), opened again: Submit keeps it
        back(main);
        // Submitting without touching the list must leave the stored code unchanged, which holds
        // only if the screen preselects the saved provider.
        submit(openRow(main, R.id.setting_weather));
        assertEquals("ACCUWEATHER", setting(101).get("weather_src").getAsString());
    }

    @Test
    public void weatherProviderSaveFails() {
        Activity weather = openRow(logInAsDemo(), R.id.setting_weather);
        tapRow(weather.findViewById(R.id.weather_provider_list), "AccuWeather");
        // Nothing listens on port 1 of the loopback address, so the save request fails with a
        // connection error.
        SpriteConfig.apiDomain = "http://127.0.0.1:1/api";
        weather.findViewById(R.id.top_right_text).performClick();
        // The saving dialog is grabbed right after the tap, before it can close, so the wait below
        // has the right dialog to watch.
        Dialog saving = ShadowDialog.getLatestDialog();
        waitUntil("the saving dialog closed", () -> !saving.isShowing());
        // After the failed save the screen stays open instead of finishing.
        assertFalse(weather.isFinishing());
    }

    /** Types a station ID into the open station dialog and taps Done (the station service takes a key). */
    MaterialDialog typeStation(String id) {
        SpriteConfig.WuApiKey = "test-key";
        // The station dialog must already be open, which tapping the station provider's row does
        // in each caller.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.getCustomView().findViewById(R.id.station_id_edit)).setText(id);
        d.getCustomView().findViewById(R.id.done_button).performClick();
        // The dialog closes once the check has run, whether the ID was accepted or refused, so
        // callers assert on the outcome afterwards.
        waitUntil("the station check", () -> !d.isShowing());
        return d;
    }

    @Test
    public void usePersonalWeatherStation() {
        Activity weather = openRow(logInAsDemo(), R.id.setting_weather);
        tapRow(weather.findViewById(R.id.weather_provider_list), "Underground");
        // The ID is typed with a leading space and a trailing newline; the stored value asserted
        // below has neither, so the input is trimmed before it is saved.
        typeStation(" KILSPRIN12\n");
        submit(weather);
        assertEquals("WUNDERGROUND_PWS", setting(101).get("weather_src").getAsString());
        assertEquals("KILSPRIN12", setting(101).getAsJsonObject("address").get("pws").getAsString());
    }

    @Test
    public void unknownStationIsRefused() {
        Activity weather = openRow(logInAsDemo(), R.id.setting_weather);
        ListView list = weather.findViewById(R.id.weather_provider_list);
        tapRow(list, "Underground");
        typeStation("KNOWHERE1");
        // A refused ID leaves the error text as the content of the latest dialog.
        assertEquals(app().getString(R.string.deviceSettingWeatherPWSStationIdInvalidError),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // The list's checked row is 0 rather than the station row tapped above.
        assertEquals(0, list.getCheckedItemPosition());
    }

    @Test
    public void linkWeatherFlowStation() throws Exception {
        MainActivity main = logInAsDemo();
        // Group 601, reached by switching to this garden, is the one whose settings are checked at
        // the end.
        switchGarden(main, "Front Porch");
        Activity weather = openRow(main, R.id.setting_weather);
        tapRow(weather.findViewById(R.id.weather_provider_list), "Weather Flow");
        // The provider asks for confirmation before opening the link screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        // the valve garden's home screen asked for the Bluetooth permissions first
        while (shadowOf(weather).peekNextStartedActivity().getComponent() == null)
            shadowOf(weather).getNextStartedActivity();
        Activity link = follow(weather);
        String url = shadowOf((WebView) link.findViewById(R.id.weather_flow_web)).getLastLoadedUrl();
        // The link page's URL carries a state parameter that the server receives back in the
        // callback below.
        assertTrue(url, url.endsWith("state=PXW100001"));
        // the sign-in sends the page back to the server with a code, which links the station
        new URL(rest.baseUrl() + "/wf_api?code=signed-in&state=PXW100001").openStream().close();
        link.findViewById(R.id.top_back).performClick();
        // Back only finishes the link screen, so its controller in started is driven through
        // pause, stop and destroy by hand before waiting for the garden to report a bound station.
        started.stream().filter(c -> c.get() == link).forEach(c -> c.pause().stop().destroy());
        waitUntil("the garden reloaded", CurrentDeviceGroup::hasBindWeatherFlow);
        submit(weather);
        // The station id comes from the server's handling of the callback, not from anything typed
        // on screen.
        assertEquals(5001, setting(601).getAsJsonObject("address").get("wf_station_id").getAsInt());
    }

    Activity openPreference(MainActivity main, int row) {
        // Opens the preference menu from the Settings tab, then the entry with the given id inside
        // it.
        Activity menu = openRow(main, R.id.setting_preference);
        menu.findViewById(row).performClick();
        return follow(menu);
    }

    @Test
    public void setWateringWindows() {
        Activity p = openPreference(logInAsDemo(), R.id.preference_valid_time);
        // This toggle turns on the second window, which the server keeps as water_in_two_phases.
        p.findViewById(R.id.preference_frame_enabled).performClick();
        p.findViewById(R.id.preference_start_time).performClick();
        pick("6:00");
        p.findViewById(R.id.preference_end_time).performClick();
        pick("10:00");
        p.findViewById(R.id.preference_start_time2).performClick();
        pick("17:00");
        p.findViewById(R.id.preference_end_time2).performClick();
        pick("20:00");
        p.findViewById(R.id.preference_interval).performClick();
        pick("5 " + app().getString(R.string.minutes));
        // The soak toggle is saved as no_soak_time true.
        p.findViewById(R.id.preference_soak_time_enabled).performClick();
        submit(p);
        JsonObject s = setting(101);
        assertTrue(s.get("water_in_two_phases").getAsBoolean());
        // Numeric JSON values print bare, for example 6, so all five values can be compared as one
        // string; a value stored as a string would print with quotes and fail the match.
        assertEquals("6 10 17 20 5", s.get("prefer_start") + " " + s.get("prefer_end") + " " + s.get("prefer_start2")
                + " " + s.get("prefer_end2") + " " + s.get("min_schedule_gap"));
        assertTrue(s.get("no_soak_time").getAsBoolean());
    }

    @Test
    public void windowEndingBeforeItsStartIsRefused() {
        Activity p = openPreference(logInAsDemo(), R.id.preference_valid_time);
        p.findViewById(R.id.preference_end_time).performClick();
        // 3:00 ends before the window's start, so saving is refused.
        pick("3:00");
        p.findViewById(R.id.top_right_text).performClick();
        assertEquals(app().getString(R.string.ruleEndTimeBeforeStart),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(p.isFinishing());
        // The server still holds the end hour 9, so nothing was sent.
        assertEquals(9, setting(101).get("prefer_end").getAsInt());
    }

    @Test
    public void setRainRule() {
        Activity p = openPreference(logInAsDemo(), R.id.preference_rain_restriction);
        p.findViewById(R.id.preference_detail_rainfall).performClick();
        pick("0.5");
        p.findViewById(R.id.preference_rain_type).performClick();
        p.findViewById(R.id.preference_rainfall_effect_day).performClick();
        Activity days = follow(p);
        ListView list = days.findViewById(R.id.preference_effect_day_list);
        // Rows are tapped by position because they show device names; the days stored below follow
        // from tapping 5 and then 2.
        tapRow(list, 5);
        tapRow(list, 2);
        days.findViewById(R.id.top_back).performClick();
        // Robolectric doesn't pass a finished screen's result back on its own, so the list's
        // result is handed to the rain screen before saving.
        returnResult(p, days);
        submit(p);
        JsonObject s = setting(101);
        assertEquals(0.5, s.get("sys_wc_rain_value").getAsDouble(), 1e-6);
        assertEquals("RAIN", s.get("sys_wc_rain_type").getAsString());
        assertEquals(0, s.get("sys_wc_rain_days").getAsInt());
        assertEquals(2, s.get("sys_wc_rain_days_future").getAsInt());
    }

    @Test
    public void setFreezeLimit() {
        Activity p = openPreference(logInAsDemo(), R.id.preference_temperature_restriction);
        // The temperature screen hides the time and wind rows.
        assertFalse(p.findViewById(R.id.preference_start_time).isShown() || p.findViewById(R.id.preference_wind_enabled).isShown());
        p.findViewById(R.id.preference_temperature_relative).performClick();
        // The picked label "35°F" is stored as the number 35.
        pick("35°F");
        submit(p);
        assertEquals(35, setting(101).get("sys_wc_t_value").getAsDouble(), 1e-6);
    }

    @Test
    public void setWindLimit() {
        Activity p = openPreference(logInAsDemo(), R.id.preference_wind_restriction);
        p.findViewById(R.id.preference_wind_value_relative).performClick();
        pick("20");
        submit(p);
        assertEquals(20, setting(101).get("sys_wc_wind_value").getAsDouble(), 1e-6);
    }

    @Test
    public void windLimitOffIsStoredAboveTheRange() {
        Activity p = openPreference(logInAsDemo(), R.id.preference_wind_restriction);
        p.findViewById(R.id.preference_wind_enabled).performClick();
        // Turning the limit off hides the picker.
        assertFalse(p.findViewById(R.id.preference_wind_value_relative).isShown());
        submit(p);
        // A number above the picker's range is saved in place of a separate off flag; the
        // tolerance is 0.001.
        assertEquals(223.694, setting(101).get("sys_wc_wind_value").getAsDouble(), 1e-3);
    }

    @Test
    public void chooseUnits() {
        // Units live on the account, so this is checked on the user record rather than on a
        // garden.
        Activity account = openRow(logInAsDemo(), R.id.setting_account);
        account.findViewById(R.id.unit).performClick();
        Activity units = follow(account);
        units.findViewById(R.id.unit_setting).performClick();
        pick("SI-w");
        // The stored unit code differs from the label picked on the wheel.
        submit(units);
        assertEquals("CA", rest.user("demo").get("unit").getAsString());
    }

    @Test
    public void setSyncInterval() {
        MainActivity main = logInAsDemo();
        switchGarden(main, "Front Porch");
        Activity sync = openPreference(main, R.id.sync_interval);
        // The same view id names the row in the preference menu and the control that opens the
        // picker on the screen it starts.
        sync.findViewById(R.id.sync_interval).performClick();
        pick("6 hours");
        submit(sync);
        // Six hours is stored in seconds: 6 × 3600 = 21600.
        assertEquals(21600, setting(601).get("sync_interval").getAsInt());
    }
}
