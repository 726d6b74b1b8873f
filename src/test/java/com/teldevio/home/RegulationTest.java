/*
 * Checks the watering-regulations screen. regulations opens it from settings and waits until its
 * grid holds more than one item. The tests then read the restrictions shown, opt in to regulation
 * 51 and one of its rules, change the address the regulations depend on, and follow the grid's
 * source link and support item. Server-side effects are read back through rest, and started
 * screens are read from the activity's next started intent.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldevio.home.activity.AddressActivity;
import com.teldevio.home.activity.CustomerServiceActivity;
import com.teldevio.home.activity.RegulationActivity;
import com.teldevio.home.activity.WebSupportActivity;
import com.teldevio.home.view.RestrictionItemView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RegulationTest extends GardenTest {

    RegulationActivity regulations() {
        RegulationActivity r = (RegulationActivity) setting(R.id.setting_regulation);
        // More than one child is needed because contactSupportAboutRegulations taps grid position
        // 1.
        waitUntil("the regulations", () -> grid(r).getChildCount() > 1);
        return r;
    }

    static GridView grid(RegulationActivity r) {
        return r.findViewById(R.id.regulation_items);
    }

    /** A finger lifted on the view (the grid's switches and links act on ACTION_UP). */
    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void reviewRegulations() {
        RegulationActivity r = regulations();
        assertEquals("Springfield summer watering", text(grid(r).getChildAt(0), R.id.regulation_name));
        List<TextView> texts = new ArrayList<>();
        // collect gathers every TextView under the restrictions panel. Only the ones shown are
        // joined, each followed by '|', so hidden texts are left out of the comparison.
        collect(r.findViewById(R.id.restrictions_show), TextView.class, texts);
        StringBuilder shown = new StringBuilder();
        for (TextView t : texts)
            if (t.isShown())
                shown.append(t.getText()).append('|');
        assertTrue(shown.toString(), shown.toString().contains("Even house numbers") && shown.toString().contains("Odd house numbers"));
        // the run-time row shows its name, which gives the limit: no week, parity or switch
        assertTrue(shown.toString(), shown.toString().contains("At most 30 minutes a run|" + r.getString(R.string.regulationDaySectionTitle) + "|"));
    }

    // opt in, and choose the customer's rule of even days
    @Test
    public void optInAndSave() {
        RegulationActivity r = regulations();
        // The switch on the first grid item opts in to the regulation. Then only the restriction
        // named "Even days, if chosen" has its own switch pressed.
        touch(grid(r).getChildAt(0).findViewById(R.id.regulation_enable));
        LinearLayout rules = r.findViewById(R.id.restrictions_show);
        for (int i = 0; i < rules.getChildCount(); i++)
            if (rules.getChildAt(i) instanceof RestrictionItemView && "Even days, if chosen".equals(text(rules.getChildAt(i), R.id.restriction_name)))
                rules.getChildAt(i).findViewById(R.id.restriction_enable).performClick();
        r.findViewById(R.id.top_right_text).performClick();
        waitUntil("saved", r::isFinishing);
        assertEquals("USER_YES", rest.regulation(51).get("status").getAsString());
        String chosen = "";
        // Appends the id of every restriction whose status is USER_YES. The expected "55" comes
        // from restriction 55 alone, and any further chosen id would lengthen the string.
        for (com.google.gson.JsonElement s : rest.regulation(51).getAsJsonArray("restriction_status"))
            if (s.getAsJsonObject().get("status").getAsString().equals("USER_YES"))
                chosen += s.getAsJsonObject().get("restriction_id").getAsLong();
        assertEquals("55", chosen);
    }

    @Test
    public void fixAddressForRegulations() {
        RegulationActivity r = regulations();
        assertEquals("Springfield, IL 62701", text(r.getWindow().getDecorView(), R.id.regulation_address));
        r.findViewById(R.id.regulation_address).performClick();
        AddressActivity a = (AddressActivity) follow(r);
        // The isFromRegulation extra is what tells the address screen it was opened from the
        // regulations.
        assertTrue(a.getIntent().getBooleanExtra("isFromRegulation", false));
        ((EditText) a.findViewById(R.id.device_street_edit)).setText("14 Garden Lane");
        // from the regulations, the screen closes on the cloud's word that the schedule was redone
        waitUntilAppListens();
        // The app must be listening before the save, or the reply that closes the screen could be
        // missed.
        a.findViewById(R.id.top_right_text).performClick();
        waitUntil("the address saved", a::isFinishing);
        assertEquals("14 Garden Lane", rest.group(101).getAsJsonObject("setting").getAsJsonObject("address").get("street").getAsString());
    }

    @Test
    public void openSourcePage() {
        RegulationActivity r = regulations();
        touch(grid(r).getChildAt(0).findViewById(R.id.regulation_source));
        Intent web = shadowOf(r).getNextStartedActivity();
        assertEquals(WebSupportActivity.class.getName(), web.getComponent().getClassName());
        // The web screen receives the regulation's source field under the support url key.
        assertEquals(rest.regulation(51).get("source").getAsString(), web.getStringExtra(r.getString(R.string.support_intent_key_url)));
    }

    @Test
    public void contactSupportAboutRegulations() {
        RegulationActivity r = regulations();
        // Grid position 1, after the regulation item, opens customer service with the from extra
        // set to 1.
        shadowOf(grid(r)).performItemClick(1);
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(CustomerServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("from", 0));
    }
}
