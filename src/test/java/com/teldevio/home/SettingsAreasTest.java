/*
 * The tests open the Settings tab on the main screen after logging in as the demo user. They check
 * the summary values it shows against the group record held by `rest`, and that each settings row
 * starts the right screen. A row's tap is checked only through the intent Robolectric recorded, so
 * the main screen stays in front and the next row can be tapped straight away.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.teldevio.home.activity.AboutActivity;
import com.teldevio.home.activity.AccountActivity;
import com.teldevio.home.activity.AddressActivity;
import com.teldevio.home.activity.DevicesActivity;
import com.teldevio.home.activity.GroupUserActivity;
import com.teldevio.home.activity.HubsActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.ProgramsActivity;
import com.teldevio.home.activity.RegulationActivity;
import com.teldevio.home.activity.RestrictionsActivity;
import com.teldevio.home.activity.SensorsActivity;
import com.teldevio.home.activity.SettingPreferencesActivity;
import com.teldevio.home.activity.SubscriptionActivity;
import com.teldevio.home.activity.SupportProductListActivity;
import com.teldevio.home.activity.WeatherProviderActivity;
import com.teldevio.home.activity.WebSupportActivity;
import com.teldevio.home.activity.ZonesActivity;
import com.teldevio.home.fragment.SettingsFragment;

import org.junit.Test;

/** The Settings tab. */
public class SettingsAreasTest extends AppTest {

    /** Taps the bottom bar's tab with the given title and returns the fragment it shows. */
    static Fragment tab(MainActivity main, int title, Class<? extends Fragment> type) {
        // Lets the main looper run what is pending before and after the tab click. The click then
        // meets a laid-out bar, and the fragment switch is done before the fragments are searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewGroup bar = main.findViewById(R.id.bottom_bar);
        // Clicks every child whose content description matches the title, not just the first one
        // found.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (main.getString(title).contentEquals(bar.getChildAt(i).getContentDescription())) {
                bar.getChildAt(i).performClick();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Returns the first fragment that is both of the asked type and visible. It throws when
        // none is shown.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private View settings(MainActivity main) {
        View v = tab(main, R.string.navigationSettingsBarTitle, SettingsFragment.class).getView();
        // The location text is filled in once the summary has loaded. Waiting for it keeps later
        // assertions from reading empty fields.
        waitUntil("the summary", () -> !text(v, R.id.location_text).isEmpty());
        return v;
    }

    @Test
    public void seesTheSetupSummary() {
        MainActivity main = logInAsDemo();
        View v = settings(main);
        assertEquals(main.getString(R.string.settingControllersCell), text(v, R.id.device_title));
        // The expected city is taken from group 101's stored address.
        assertEquals(rest.group(101).getAsJsonObject("setting").getAsJsonObject("address").get("city").getAsString(),
                text(v, R.id.location_text));
        // "5/5" is the zone count shown for the demo garden.
        assertEquals("5/5", text(v, R.id.zones_number));
        assertEquals("demo", text(v, R.id.account_name));
        assertEquals(View.GONE, v.findViewById(R.id.setting_group_owner).getVisibility());
    }

    @Test
    public void opensEachSettingsArea() {
        MainActivity main = logInAsDemo();
        View v = settings(main);
        // Each row pairs a settings entry's id with the activity class its tap should start.
        Object[][] rows = {
                {R.id.setting_controller, DevicesActivity.class},
                {R.id.setting_location, AddressActivity.class},
                {R.id.setting_weather, WeatherProviderActivity.class},
                {R.id.setting_sensor, SensorsActivity.class},
                {R.id.setting_hub, HubsActivity.class},
                {R.id.setting_zones, ZonesActivity.class},
                {R.id.setting_program, ProgramsActivity.class},
                {R.id.setting_restriction, RestrictionsActivity.class},
                {R.id.setting_regulation, RegulationActivity.class},
                {R.id.setting_preference, SettingPreferencesActivity.class},
                {R.id.setting_shares, GroupUserActivity.class},
                {R.id.setting_support, SupportProductListActivity.class},
                {R.id.setting_account, AccountActivity.class},
                {R.id.setting_about, AboutActivity.class},
                {R.id.setting_subscribe, SubscriptionActivity.class},
        };
        for (Object[] row : rows) {
            View entry = v.findViewById((Integer) row[0]);
            String name = main.getResources().getResourceEntryName((Integer) row[0]);
            assertEquals(name + " shown", View.VISIBLE, entry.getVisibility());
            entry.performClick();
            // getNextStartedActivity removes the intent it returns, so each row's check sees only
            // the intent from its own tap.
            Intent i = shadowOf(main).getNextStartedActivity();
            assertNotNull(name, i);
            assertEquals(name, ((Class<?>) row[1]).getName(), i.getComponent().getClassName());
            // Only the weather row carries an extra, and it names the provider it opens with.
            if (row[1] == WeatherProviderActivity.class) {
                assertEquals("TeldevioWeather", i.getStringExtra(main.getString(R.string.key_weather_provider)));
            }
        }
        // a garden of Wi-Fi devices has no plant data of its own
        assertEquals(View.GONE, v.findViewById(R.id.setting_plant_data).getVisibility());
    }

    @Test
    public void refersAFriend() {
        MainActivity main = logInAsDemo();
        View v = settings(main);
        v.findViewById(R.id.setting_refer).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(WebSupportActivity.class.getName(), i.getComponent().getClassName());
        // The refer page URL is built from SpriteConfig.domain followed by "/en/refer".
        assertEquals(SpriteConfig.domain + "/en/refer", i.getStringExtra(main.getString(R.string.support_intent_key_url)));
    }
}
