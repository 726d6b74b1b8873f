/*
 * Drives the app under Robolectric from the demo login to a zone's screens and back, for the zone
 * tests that extend this class. openZones goes through the Settings tab to the zone list, tapZone
 * picks a row by zone id, and openZone chains the two. followForResult, back and save move between
 * a screen and the screens it starts. text, str and type read or fill views, or read a stored zone
 * from rest.
 */
package com.teldevio.home;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.ZoneDetailsActivity;
import com.teldevio.home.activity.ZonesActivity;
import com.teldevio.home.spriteData.Zone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Steps to the zone screens of demo's Back Garden (group 101) that the zone tests share. */
public abstract class ZoneScreens extends AppTest {

    /**
     * Clicks each bottom-bar child whose content description equals the given string resource. It
     * then idles the main looper so the work the click posted runs before the caller looks at the
     * screen.
     */
    static void tab(MainActivity main, int title) {
        ViewGroup bar = main.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (main.getString(title).contentEquals(bar.getChildAt(i).getContentDescription()))
                bar.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    ZonesActivity openZones() {
        MainActivity main = logInAsDemo();
        tab(main, R.string.navigationSettingsBarTitle);
        main.findViewById(R.id.setting_zones).performClick();
        return (ZonesActivity) follow(main);
    }

    /** Taps the row of the zone (rows show the device's name in a garden of several devices). */
    static void tapZone(ListView list, long id) {
        // Row i is matched against the i-th zone of Zone.getEnabledZones(), so the adapter must
        // list zones in that order. A zone beyond the adapter's count, or absent, fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (Zone.getEnabledZones().get(i).id == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError("no row for zone " + id);
    }

    ZoneDetailsActivity openZone(long id) {
        ZonesActivity zones = openZones();
        tapZone(zones.findViewById(R.id.zones_list1), id);
        return (ZoneDetailsActivity) follow(zones);
    }

    /** Starts the screen that the given one started for a result, knowing its caller as Android would. */
    Activity followForResult(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        try {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            // Without this the started screen's getCallingActivity() returns null, unlike a screen
            // a device starts for a result.
            shadowOf(c.get()).setCallingActivity(from.getComponentName());
            started.add(c.setup());
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished screen's result to the screen that started it. */
    static void back(Activity caller, Activity screen) {
        // The screen must already be finishing. Its result code and data are then delivered to the
        // caller against the screen's own start intent, and the looper is idled so the caller's
        // handling of the result lands before the next check.
        assertTrue(screen.getClass().getSimpleName() + " still open", screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    void save(ZoneDetailsActivity details) {
        details.findViewById(R.id.top_right_text).performClick();
        // save waits on isFinishing through waitUntil rather than asserting it right after the
        // click.
        waitUntil("the zone saved", details::isFinishing);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String str(long zone, String key) {
        return rest.zone(zone).get(key).getAsString();
    }

    static void type(Activity screen, int id, String text) {
        EditText e = screen.findViewById(id);
        e.requestFocus();
        e.setText(text);
    }
}
