package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.teldevio.home.activity.AccountActivity;
import com.teldevio.home.activity.AddressActivity;
import com.teldevio.home.activity.ChangeActivity;
import com.teldevio.home.activity.EmailDetailActivity;
import com.teldevio.home.activity.LoginActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.SubscriptionActivity;
import com.teldevio.home.activity.UnitActivity;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.view.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class AccountTest extends ScreenTest {

    /**
     * Opens the account screen through the main screen's settings entry.
     */
    private AccountActivity account(MainActivity main) {
        return (AccountActivity) openSetting(main, R.id.setting_account);
    }

    @Test
    public void viewAccount() {
        AccountActivity account = account(logInAsDemo());
        assertEquals("demo@example.com", text(account, R.id.action_email));
        assertEquals("REGULAR", text(account, R.id.action_user_role));
        assertEquals("English", text(account, R.id.language_text));
        assertEquals("US", text(account, R.id.unit_text));
    }

    @Test
    public void signOut() {
        AccountActivity account = account(logInAsDemo());
        account.findViewById(R.id.sign_out).performClick();
        // button1 is the positive button, confirming the sign-out question.
        press(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button1);
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // After sign-out the stored login reads "-1" and the access token is empty.
        assertEquals("-1", ServerConnection.UserPF.readLogin());
        assertEquals("", ServerConnection.UserPF.readAccessToken());
        assertTrue(account.isFinishing());
    }

    @Test
    public void changeLanguage() {
        AccountActivity account = account(logInAsDemo());
        account.findViewById(R.id.language).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Lets the dialog's list lay out, since findViewHolderForAdapterPosition gives null for a
        // row not yet bound.
        advance(10);
        // Row 1 of the language list, which the waits below expect to be German.
        d.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // The server's copy and the phone's "language" preference are each waited for on their
        // own.
        waitUntil("the language saved", () -> "DE".equals(rest.user("demo").get("lang").getAsString()));
        waitUntil("the language set", () -> "de".equals(
                account.getSharedPreferences("language", Context.MODE_PRIVATE).getString("language", "")));
    }

    @Test
    public void changeUnit() {
        UnitActivity unit = (UnitActivity) click(account(logInAsDemo()), R.id.unit);
        unit.findViewById(R.id.unit_setting).performClick();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        advance(10);
        // Moves the unit wheel one row on, from US to SI.
        turn(d.findViewById(R.id.wheel_view_wv), 1);
        press(d, android.R.id.button1);
        assertEquals("SI", text(unit, R.id.unit_text));
        unit.findViewById(R.id.top_right_text).performClick();
        waitUntil("the unit saved", unit::isFinishing);
        assertEquals("SI", rest.user("demo").get("unit").getAsString());
    }

    @Test
    public void changeEmail() {
        EmailDetailActivity email = (EmailDetailActivity) click(account(logInAsDemo()), R.id.email_relative);
        assertEquals("demo@example.com", text(email, R.id.email_detail_current));
        type(email, R.id.email_detail_new, "gardener@example.com");
        type(email, R.id.email_detail_password, "demo1234");
        email.findViewById(R.id.top_right_text).performClick();
        waitUntil("the email saved", email::isFinishing);
        assertEquals("gardener@example.com", rest.user("demo").get("email").getAsString());
    }

    // refused while the account has devices
    @Test
    public void deactivateRefusedWithDevices() {
        AccountActivity account = account(logInAsDemo());
        account.findViewById(R.id.deactivate).performClick();
        assertEquals(account.getString(R.string.accountSettingDeactivateFail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(rest.user("demo") != null);
    }

    @Test
    public void deactivate() throws Exception {
        assertEquals(200, post("signup.json", "{\"name\":\"newbie\",\"email\":\"newbie@example.com\",\"password\":\"newbie1\"}"));
        AccountActivity account = account(logIn(openLogin(), "newbie", "newbie1"));
        account.findViewById(R.id.deactivate).performClick();
        // Confirms the warning; the password dialog comes next.
        press(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button1);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // only the password saved at login is taken
        ((EditText) d.getCustomView().findViewById(R.id.pwd_edit)).setText("newbie2");
        d.getCustomView().findViewById(R.id.done_button).performClick();
        // A wrong password brings the error dialog, and the account can still log in.
        assertEquals(account.getString(R.string.accountDeactivatePwdError),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertTrue(canLogIn("newbie", "newbie1"));
        account.findViewById(R.id.deactivate).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button1);
        d = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.getCustomView().findViewById(R.id.pwd_edit)).setText("newbie1");
        d.getCustomView().findViewById(R.id.done_button).performClick();
        // The right password removes the account and sends the app to the login screen; waited for
        // because it goes through the server.
        waitUntil("the login screen", () -> shadowOf(account).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // The removed account can no longer log in.
        assertFalse(canLogIn("newbie", "newbie1"));
    }

    @Test
    public void changePassword() throws Exception {
        ChangeActivity change = (ChangeActivity) click(account(logInAsDemo()), R.id.change);
        type(change, R.id.account_change_edit1, "demo1234");
        type(change, R.id.account_change_edit2, "garden99");
        type(change, R.id.account_change_edit3, "garden99");
        change.findViewById(R.id.top_right_text).performClick();
        waitUntil("the password saved", change::isFinishing);
        // The new password is also kept on the phone, not only on the server.
        assertEquals("garden99", ServerConnection.UserPF.readPassword());
        assertTrue(canLogIn("demo", "garden99"));
    }

    @Test
    public void emailResetLink() {
        ChangeActivity change = (ChangeActivity) click(account(logInAsDemo()), R.id.change);
        change.findViewById(R.id.forgot_password_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the reset mail", () -> !rest.mails().isEmpty());
        assertEquals("demo@example.com", rest.mails().get(0).get("to").getAsString());
        waitUntil("the toast", () -> change.getString(R.string.passwordChangeSuccess).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editGardenAddress() {
        AddressActivity address = (AddressActivity) openSetting(logInAsDemo(), R.id.setting_location);
        // The street comes from group 101's saved address.
        assertEquals("12 Garden Lane", text(address, R.id.device_street_edit));
        // The edits are typed only once the country field is filled, so the screen has finished
        // loading.
        waitUntil("the country", () -> !text(address, R.id.device_country_edit).isEmpty());
        type(address, R.id.device_street_edit, "3 Orchard Road");
        type(address, R.id.device_city_edit, "Shelbyville");
        address.findViewById(R.id.top_right_text).performClick();
        waitUntil("the address saved", address::isFinishing);
        assertEquals("3 Orchard Road", rest.group(101).getAsJsonObject("setting").getAsJsonObject("address").get("street").getAsString());
        assertEquals("Shelbyville", rest.group(101).getAsJsonObject("setting").getAsJsonObject("address").get("city").getAsString());
    }

    // only the owner may change the address
    @Test
    public void addressLockedForShareUser() {
        // The guest account shares the garden but does not own it.
        AddressActivity address = (AddressActivity) openSetting(logIn(openLogin(), "guest", "guest1234"), R.id.setting_location);
        assertFalse(address.findViewById(R.id.device_street_edit).isEnabled());
        // With no click listener, the save text does nothing when tapped.
        assertFalse(address.findViewById(R.id.top_right_text).hasOnClickListeners());
    }

    @Test
    public void viewSubscription() {
        SubscriptionActivity sub = (SubscriptionActivity) openSetting(logInAsDemo(), R.id.setting_subscribe);
        JsonObject dates = rest.device(101).getAsJsonObject("device_sub");
        assertEquals(day(dates, "next_charge"), text(sub, R.id.next_charge_text));
        assertEquals(day(dates, "service_end"), text(sub, R.id.service_end_text));
    }

    private static String day(JsonObject dates, String key) {
        // The first ten characters of local_date are the ISO year-month-day, formatted as the
        // screen shows them: month abbreviation, two-digit day, four-digit year, in the default
        // locale.
        return LocalDate.parse(dates.getAsJsonObject(key).get("local_date").getAsString().substring(0, 10))
                .format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.getDefault()));
    }

    @Test
    public void manageSubscriptionOnWeb() {
        SubscriptionActivity sub = (SubscriptionActivity) openSetting(logInAsDemo(), R.id.setting_subscribe);
        sub.findViewById(R.id.linear_manage_subscription).performClick();
        Intent web = shadowOf(sub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(rest.baseUrl() + "/subscription/manage?user_id=" + rest.user("demo").get("id").getAsLong(), web.getDataString());
    }

    // the checks before the request, and a wrong current password refused by the server
    @Test
    public void passwordChangeRefused() throws Exception {
        ChangeActivity change = (ChangeActivity) click(account(logInAsDemo()), R.id.change);
        // Each row holds current, new and repeated password and the expected toast: first the two
        // new entries differ, then the new one is too short.
        String[][] tries = {{"demo1234", "garden99", "garden98", change.getString(R.string.registerPasswordDiff)},
                {"demo1234", "abc", "abc", change.getString(R.string.toastUtilChangePasswordShort)}};
        for (String[] t : tries) {
            type(change, R.id.account_change_edit1, t[0]);
            type(change, R.id.account_change_edit2, t[1]);
            type(change, R.id.account_change_edit3, t[2]);
            change.findViewById(R.id.top_right_text).performClick();
            // Checked straight after the tap with no wait: these checks run on the phone before
            // any request.
            assertEquals(t[3], ShadowToast.getTextOfLatestToast());
        }
        // A wrong current password passes the phone's checks and goes to the server.
        type(change, R.id.account_change_edit1, "demo4321");
        type(change, R.id.account_change_edit2, "garden99");
        type(change, R.id.account_change_edit3, "garden99");
        change.findViewById(R.id.top_right_text).performClick();
        // Waits for any toast other than the last check's, which here is the server's refusal.
        waitUntil("the refusal", () -> !tries[1][3].equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays open, and the server and the phone both keep the old password.
        assertFalse(change.isFinishing());
        assertTrue(canLogIn("demo", "demo1234"));
        assertEquals("demo1234", ServerConnection.UserPF.readPassword());
    }

    // a malformed address is not sent; a wrong password leaves the address
    @Test
    public void emailChangeRefused() {
        EmailDetailActivity email = (EmailDetailActivity) click(account(logInAsDemo()), R.id.email_relative);
        // With no "@" the phone refuses it at once, before any request.
        type(email, R.id.email_detail_new, "gardener.example.com");
        type(email, R.id.email_detail_password, "demo1234");
        email.findViewById(R.id.top_right_text).performClick();
        assertEquals(email.getString(R.string.registerEmailInvalid), ShadowToast.getTextOfLatestToast());
        type(email, R.id.email_detail_new, "gardener@example.com");
        type(email, R.id.email_detail_password, "demo4321");
        email.findViewById(R.id.top_right_text).performClick();
        // Waits for a toast other than the invalid-address one, the server's refusal of the wrong
        // password.
        waitUntil("the refusal", () -> !email.getString(R.string.registerEmailInvalid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(email.isFinishing());
        // The server keeps the old email.
        assertEquals("demo@example.com", rest.user("demo").get("email").getAsString());
    }
}
