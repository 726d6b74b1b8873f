/*
 * Drives the support screens from the settings list and checks what each one starts, loads or
 * sends. The product rows lead to a SupportActivity, whose rows either start WebSupportActivity
 * with a per-product URL, open UserManualActivity, or open the CustomerServiceActivity form. Sent
 * forms are read back from the mails that the `rest` server records, so lastMail only works after
 * a send has finished. The helpers rely on ScreenTest's navigation (openSetting, click, follow)
 * and its waiting and typing calls; the weather test reuses them for the Weather Flow sign-in
 * page.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldevio.home.activity.CustomerServiceActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.SupportActivity;
import com.teldevio.home.activity.UserManualActivity;
import com.teldevio.home.activity.WebSupportActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SupportTest extends ScreenTest {

    /**
     * Opens the support settings entry from the main screen and clicks one product row; the cast
     * holds because each product row leads to a SupportActivity.
     */
    private SupportActivity support(MainActivity main, int productRow) {
        return (SupportActivity) click(openSetting(main, R.id.setting_support), productRow);
    }

    /**
     * Reads the URL that the WebView with this id loaded last, through its Robolectric shadow.
     */
    private static String loaded(Activity web, int id) {
        return shadowOf((WebView) web.findViewById(id)).getLastLoadedUrl();
    }

    /**
     * The web-support URL travels as an intent extra whose key is a string resource, so the key is
     * looked up through the activity.
     */
    private static String url(Intent i, Activity a) {
        return i.getStringExtra(a.getString(R.string.support_intent_key_url));
    }

    /** The mail the support address got last, with its JSON body. */
    private static JsonObject lastMail() {
        // Takes the entry at size minus one, so it throws on an empty list; call it only after a
        // send has been accepted.
        return rest.mails().get(rest.mails().size() - 1);
    }

    private static View sendButton(Activity form) {
        // Assumes the form's layout puts the send button as the last child of the content view's
        // first child; reordering the layout changes which view is clicked.
        ViewGroup root = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Types the message, presses send, waits for the progress dialog to go away, and then requires
     * an alert with the received text, so a refused or failed send fails here.
     */
    private CustomerServiceActivity send(CustomerServiceActivity form, String message) {
        type(form, R.id.message_Edit, message);
        sendButton(form).performClick();
        // The progress dialog is the latest dialog while the request runs; once another dialog or
        // none is latest, the reply has come.
        waitUntil("the reply", () -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(form.getString(R.string.customerMessageReceived),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        return form;
    }

    @Test
    public void chooseProduct() {
        Activity products = openSetting(logInAsDemo(), R.id.setting_support);
        // The row must show the product's name before it is clicked, so a reordered product list
        // fails here rather than opening the wrong product.
        assertTrue(SettingsBase.holds(products.findViewById(R.id.support_item_whisperer), "Whisperer"));
        SupportActivity support = (SupportActivity) click(products, R.id.support_item_whisperer);
        support.findViewById(R.id.support_installation).performClick();
        // The installation row starts the web screen through an intent rather than opening it, so
        // the test reads the intent; the product appears upper-cased in the path, e.g. WHISPERER.
        Intent web = shadowOf(support).getNextStartedActivity();
        assertEquals(rest.baseUrl() + "/support/WHISPERER/installation-manual?lang=en", url(web, support));
    }

    @Test
    public void openUserManual() {
        UserManualActivity manual = (UserManualActivity) click(support(logInAsDemo(), R.id.support_item_pixie), R.id.support_user_manual);
        // The Pixie manual's point row has seven children, and the manual opens on the timer
        // water-now step text.
        assertEquals(7, ((LinearLayout) manual.findViewById(R.id.manual_point_ll)).getChildCount());
        assertEquals(manual.getString(R.string.manualSettingTimerWaterNowStep), text(manual, R.id.manual_page_content));
    }

    @Test
    public void openWebHelp() {
        SupportActivity support = support(logInAsDemo(), R.id.support_item_spark);
        String base = rest.baseUrl() + "/support/SPARK/";
        // rows and urls are parallel arrays: the row at index i must lead to the URL at index i.
        int[] rows = {R.id.support_installation, R.id.support_video, R.id.support_troubleshooting, R.id.support_faq};
        // Video help is one fixed address outside the server's base URL, with no product or lang
        // query; the other three rows are base plus a path plus ?lang=en.
        String[] urls = {base + "installation-manual?lang=en", "https://home.example/support/videos",
                base + "troubleshooting?lang=en", base + "faq?lang=en"};
        for (int i = 0; i < rows.length; i++) {
            // The clock moves one second before each row is clicked, so the four clicks on the
            // same screen are spaced apart.
            advance(1000);
            support.findViewById(rows[i]).performClick();
            Intent web = shadowOf(support).getNextStartedActivity();
            assertEquals(WebSupportActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(urls[i], url(web, support));
        }
    }

    @Test
    public void contactSupport() {
        CustomerServiceActivity form = (CustomerServiceActivity) click(support(logInAsDemo(), R.id.support_item_sprite), R.id.support_contact);
        assertEquals(View.VISIBLE, form.findViewById(R.id.user_phone_layout).getVisibility());
        // The email field shows the title string with the signed-in user's address appended, not
        // the address alone.
        assertEquals(form.getString(R.string.settingContactEmailTitle) + "demo@example.com", text(form, R.id.email_adress_Edit));
        // an empty message is not sent
        sendButton(form).performClick();
        assertEquals(form.getString(R.string.customerMessageEmpty), ShadowToast.getTextOfLatestToast());
        // No mail at all is recorded for the empty message.
        assertTrue(rest.mails().isEmpty());
    }

    // a general question
    @Test
    public void sendGeneralMessage() {
        CustomerServiceActivity form = (CustomerServiceActivity) click(support(logInAsDemo(), R.id.support_item_pixie), R.id.support_contact);
        type(form, R.id.user_phone_number, "5550100");
        // The type row opens a wheel dialog; turning it one step and pressing the positive button
        // picks the next type, which is what the subject below checks.
        form.findViewById(R.id.email_type_relative).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        turn(wheel.findViewById(R.id.wheel_view_wv), 1);
        press(wheel, android.R.id.button1);
        send(form, "The valve leaks.");
        JsonObject mail = lastMail();
        assertEquals("support@home.example", mail.get("to").getAsString());
        // The subject is the user name followed by the chosen type.
        assertEquals("demo Problem", mail.get("subject").getAsString());
        // The mail's text is itself a JSON document held as a string, so it is parsed a second
        // time to reach the form fields.
        JsonObject body = JsonParser.parseString(mail.get("text").getAsString()).getAsJsonObject();
        assertEquals("The valve leaks.", body.get("message").getAsString());
        assertEquals("SPR6A0001", body.get("serial").getAsString());
        assertEquals("5550100", body.get("phone").getAsString());
        // Pixie's contact form sends Valve as the product type.
        assertEquals("Valve", body.get("product_type").getAsString());
    }

    // a regulation report
    @Test
    public void reportRegulation() {
        Activity regulation = openSetting(logInAsDemo(), R.id.setting_regulation);
        android.widget.GridView grid = regulation.findViewById(R.id.regulation_items);
        waitUntil("the regulations", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1);
        // Position count minus one is the last item; with five items the click goes to position 4,
        // which opens the contact form for reporting a regulation.
        int extra = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, extra, extra);
        // The report is sent through the same form as a question, so send also checks the received
        // alert here.
        CustomerServiceActivity form = send((CustomerServiceActivity) follow(regulation), "Our town allows two days a week.");
        assertEquals("demo " + form.getString(R.string.customerReportRegulationTitle), lastMail().get("subject").getAsString());
    }

    @Test
    public void readSupportPage() {
        SupportActivity support = support(logInAsDemo(), R.id.support_item_sprite);
        WebSupportActivity faq = (WebSupportActivity) click(support, R.id.support_faq);
        assertEquals(rest.baseUrl() + "/support/SPRITE/faq?lang=en", loaded(faq, R.id.home_web));
        // Pages on the server's own base URL are loaded with a Bearer token header.
        assertTrue(shadowOf((WebView) faq.findViewById(R.id.home_web)).getLastAdditionalHttpHeaders()
                .get("Authorization").startsWith("Bearer "));
        // As in openWebHelp, the clock moves a second before the second row is clicked.
        advance(1000);
        WebSupportActivity video = (WebSupportActivity) click(support, R.id.support_video);
        assertEquals("https://home.example/support/videos", loaded(video, R.id.home_web));
        // The external video page gets no extra headers, so the token is not sent off the server.
        assertNull(shadowOf((WebView) video.findViewById(R.id.home_web)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void browseManualPages() {
        UserManualActivity manual = (UserManualActivity) click(support(logInAsDemo(), R.id.support_item_whisperer), R.id.support_user_manual);
        LinearLayout dots = manual.findViewById(R.id.manual_point_ll);
        assertEquals(5, dots.getChildCount());
        manual.findViewById(R.id.manual_more).performClick();
        Dialog more = ShadowDialog.getLatestDialog();
        // The more button on the first page shows the plant sensor detail in a prompt dialog, read
        // from the dialog's decor view.
        assertEquals(manual.getString(R.string.featurePlantSensorHomepageDetail), text(more.getWindow().getDecorView(), R.id.prompt_content));
        more.dismiss();
        ((ViewPager) manual.findViewById(R.id.manual_pager)).setCurrentItem(1);
        // Moving to the second page hides the more button.
        assertEquals(View.GONE, manual.findViewById(R.id.manual_more).getVisibility());
        manual.findViewById(R.id.manual_back).performClick();
        assertTrue(manual.isFinishing());
    }

    @Test
    public void weatherFlowSignIn() {
        Activity providers = openSetting(logIn(openLogin(), "alice", "alice1234"), R.id.setting_weather);
        ListView list = providers.findViewById(R.id.weather_provider_list);
        // Needs at least five providers, since the Weather Flow row is at position 4.
        waitUntil("the providers", () -> list.getCount() > 4);
        list.setSelection(4);
        waitUntil("the Weather Flow row", () -> list.getLastVisiblePosition() >= 4);
        // Item clicks need the row's child view, and children are indexed from the first visible
        // position: with positions 2 to 6 visible, position 4 is child 2.
        list.performItemClick(list.getChildAt(4 - list.getFirstVisiblePosition()), 4, 4);
        // Confirms the dialog with its positive button, which opens the sign-in page.
        press(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button1);
        Activity page = follow(providers);
        // The authorize URL carries the app's redirect and the user's serial as the state
        // parameter.
        assertEquals("https://tempestwx.com/authorize.html?response_type=code&redirect_uri=https://home-app.example/wf_api"
                + "&client_id=YOUR_CLIENT_ID&state=SPR12B001", loaded(page, R.id.weather_flow_web));
    }
}
