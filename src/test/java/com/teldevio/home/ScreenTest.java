package com.teldevio.home;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teldevio.home.utils.NoDoubleClickUtils;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.view.BottomBar;
import com.teldevio.home.view.WheelView;

import org.junit.Before;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Taps shared by the account, support and notification tests. */
public abstract class ScreenTest extends AppTest {

    /** The double-tap guards' last tap belongs to the last test's clock. */
    @Before
    public void forgetLastTap() throws Exception {
        for (Class<?> guard : new Class<?>[]{NoDoubleClickUtils.class, SpriteUtils.class}) {
            Field last = guard.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, -1000);
        }
    }

    /** Taps the bottom-bar tab with the given title. */
    protected void tab(Activity home, int barId, int titleRes) {
        BottomBar bar = home.findViewById(barId);
        String title = home.getString(titleRes);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (title.contentEquals(bar.getChildAt(i).getContentDescription())) {
                bar.getChildAt(i).performClick();
                advance(10);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Settings tab of the main screen, then a row of it: the screen it opens. */
    protected Activity openSetting(Activity main, int rowId) {
        tab(main, R.id.bottom_bar, R.string.navigationSettingsBarTitle);
        return click(main, rowId);
    }

    /** Taps the view and follows to the screen it started. */
    protected Activity click(Activity screen, int id) {
        View v = screen.findViewById(id);
        assertNotNull("no view " + screen.getResources().getResourceEntryName(id), v);
        // screens the app opened by itself before (permission or alarm settings) are not this tap's
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        v.performClick();
        advance(10);
        return follow(screen);
    }

    /** Taps a button of a platform or AppCompat alert dialog (android.R.id.button1: positive). */
    protected void press(android.app.Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        advance(10);
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Turns the wheel to the row, as a finger would. */
    protected void turn(WheelView wheel, int row) {
        waitUntil("the wheel laid out", () -> wheel.getHeight() > 0);
        View first = ((ViewGroup) wheel.getChildAt(0)).getChildAt(0);
        wheel.scrollTo(0, row * first.getLayoutParams().height);
    }

    /** A plain JSON POST to the REST stand-in's API: the status code. */
    protected static int post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(rest.apiDomain() + "/app/v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /** Whether the stand-in lets the user in with that password. */
    protected static boolean canLogIn(String name, String password) throws IOException {
        return post("login.json", "{\"name\":\"" + name + "\",\"password\":\"" + password + "\",\"version\":\"9.9\"}") == 200;
    }
}
