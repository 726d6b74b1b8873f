/*
 * Covers the app's start from a cold launch to the main screen. That includes the privacy prompt,
 * automatic login from saved credentials, the login form's tabs and side links, sign-up, password
 * reset, the developer server switch, the out-of-date refusal, and the main screen's tabs,
 * permission requests and back handling. next waits for the given screen to start another and then
 * starts it, while follow is used where the start is already queued. Credentials reach the app
 * either typed through submitLogin or saved ahead by savedLogin, so the welcome screen logs in by
 * itself. Assertions read saved preferences, ServerConnection.UserPF, Cache and what rest
 * recorded.
 */
package com.teldevio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teldevio.home.activity.CreateAccountActivity;
import com.teldevio.home.activity.ForgotPasswordActivity;
import com.teldevio.home.activity.LoginActivity;
import com.teldevio.home.activity.MainActivity;
import com.teldevio.home.activity.TestRunActivity;
import com.teldevio.home.activity.WelcomeActivity;
import com.teldevio.home.customView.CustomInputView;
import com.teldevio.home.customView.LoginSegmentControlView;
import com.teldevio.home.fragment.CommunityFragment;
import com.teldevio.home.fragment.DiscoverFragment;
import com.teldevio.home.fragment.HomePageFragment;
import com.teldevio.home.fragment.ScheduleFragment;
import com.teldevio.home.fragment.SettingsFragment;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.serverAPI.ServerConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The app's start: welcome, login and its side screens, sign-up, password reset, the main shell. */
public class StartTest extends AppTest {

    @Test
    public void privacyPolicyDeclinedQuitsAndAcceptedGoesOn() {
        WelcomeActivity first = launchApp();
        // Declining finishes the welcome screen and leaves the agreement flag false.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(first.isFinishing());
        assertFalse(prefs("app_prefs").getBoolean("privacy_agreed", false));

        // Because nothing was stored, a second launch shows the prompt again; agreeing stores the
        // flag and moves on to login.
        WelcomeActivity again = launchApp();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btn_agree).performClick();
        assertTrue(prefs("app_prefs").getBoolean("privacy_agreed", false));
        assertTrue(next(again) instanceof LoginActivity);
    }

    // saved credentials the server now refuses lead to the login screen, cleared
    @Test
    public void autoLoginRefusedGoesToLogin() {
        // The saved password is one the server refuses for this user.
        savedLogin("demo", "old-password");
        WelcomeActivity welcome = launchApp();
        assertTrue(next(welcome) instanceof LoginActivity);
        // After the refusal the saved login type reads back as -1 and the password as empty.
        assertEquals("-1", ServerConnection.UserPF.readLogin());
        assertEquals("", ServerConnection.UserPF.readPassword());
    }

    @Test
    public void welcomeLogsInWithSavedCredentials() {
        savedLogin("demo", "demo1234");
        WelcomeActivity welcome = launchApp();
        assertTrue(next(welcome) instanceof MainActivity);
        assertFalse(ServerConnection.UserPF.readAccessToken().isEmpty());
        assertEquals("demo", Cache.getUser().name);
        // The groups loaded into Cache match, by count, the groups the server's index lists for
        // the user.
        assertEquals(rest.index("demo", -1).getAsJsonArray("groups").size(), Cache.getDeviceGroups().size());
    }

    // by phone (code picked beside the number)
    @Test
    public void logInWithPhone() {
        LoginActivity login = openLogin();
        // Tab 0 takes a phone number.
        submitLogin(login, 0, "5550100", "demo1234");
        // The segment's left label holds the dial code shown beside the number.
        assertEquals("+86", ((LoginSegmentControlView) login.findViewById(R.id.login_segment_control)).getLeftText());
        assertTrue(next(login) instanceof MainActivity);
        // A phone login saves the number that was typed.
        assertEquals("5550100", ServerConnection.UserPF.readPhone());
        assertEquals("demo", Cache.getUser().name);
    }

    @Test
    public void openSignUp() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_create).performClick();
        assertTrue(follow(login) instanceof CreateAccountActivity);
    }

    @Test
    public void openForgotPassword() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_forgot).performClick();
        assertTrue(follow(login) instanceof ForgotPasswordActivity);
    }

    @Test
    public void runTestToolWithoutAccount() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.test_run).performClick();
        TestRunActivity run = (TestRunActivity) follow(login);
        // The test tool opens from the login screen and lists at least one entry.
        assertTrue(((ListView) run.findViewById(R.id.test_listView)).getAdapter().getCount() > 0);
        // An empty access token shows that no login happened on the way.
        assertEquals("", ServerConnection.UserPF.readAccessToken());
    }

    // the app's server setting points nowhere until the hidden switch names the stand-in
    @Test
    public void developerSwitchesServer() throws Exception {
        // appMqtt gives a static field, so a fresh connection replaces the live one for the test,
        // and the finally block puts the old one back.
        Field mqtt = appMqtt();
        Object connected = mqtt.get(null);
        mqtt.set(null, new MqttConnection()); // as in a fresh process: no MQTT yet
        String port = SpriteConfig.httpPort;
        try {
            LoginActivity login = openLogin();
            // Pointing the API nowhere means the login below can succeed only if the hidden switch
            // sets a working address.
            SpriteConfig.apiDomain = "http://127.0.0.1:1/api";
            // Seven taps on the logo open nothing; the dialog appears on the eighth.
            for (int i = 0; i < 7; i++) {
                login.findViewById(R.id.teldevio_logo).performClick();
            }
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            login.findViewById(R.id.teldevio_logo).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.change_server_editText)).setText("127.0.0.1");
            ((EditText) dialog.findViewById(R.id.server_port_editText)).setText(String.valueOf(rest.port()));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            advance(0);
            // Host and port typed into the dialog become the API domain that rest reports.
            assertEquals(rest.apiDomain(), SpriteConfig.apiDomain);
            // Tab 2 takes a user name.
            submitLogin(login, 2, "demo", "demo1234");
            waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertEquals("demo", Cache.getUser().name);
        } finally {
            mqtt.set(null, connected);
            SpriteConfig.httpPort = port;
            SpriteConfig.debug_server = false;
            SpriteConfig.develop_mode = false;
        }
    }

    @Test
    public void outOfDateAppIsSentToTheStore() {
        // A minimum of 99.0 is above the app's version, so the server refuses the login.
        rest.setMinimumAppVersion("99.0");
        LoginActivity login = openLogin();
        submitLogin(login, 2, "demo", "demo1234");
        String outOfDate = login.getString(R.string.toastUtilLoginAppOutOfDate);
        // the progress dialog is an AlertDialog too: wait for the one that says why
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && outOfDate.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal's positive button sends the user to the app's store page for its own
        // package.
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + login.getPackageName(), store.getDataString());
        // No access token is saved for a refused login.
        assertEquals("", ServerConnection.UserPF.readAccessToken());
    }

    @Test
    public void createAccountAndLogIn() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_create).performClick();
        CreateAccountActivity signup = (CreateAccountActivity) follow(login);
        type(signup, R.id.signup_username, "rosa");
        type(signup, R.id.signup_phone, "13800138000");
        type(signup, R.id.signup_email, "rosa@example.com");
        type(signup, R.id.signup_confirm_email, "rosa@example.com");
        type(signup, R.id.signup_password, "rosa1234");
        type(signup, R.id.signup_confirm_password, "rosa1234");
        ((CheckBox) signup.findViewById(R.id.agree_checkbox)).setChecked(true);
        signup.findViewById(R.id.signup_button).performClick();
        // The next screen is started only after the server replies, so this waits for it.
        waitUntil("the account", () -> shadowOf(signup).peekNextStartedActivity() != null);
        assertEquals(signup.getString(R.string.commonSuccess), ShadowToast.getTextOfLatestToast());
        // The server recorded the new user with the typed email.
        assertEquals("rosa@example.com", rest.user("rosa").get("email").getAsString());
        Activity welcome = follow(signup);
        // Sign-up leads to the welcome screen, which then logs the new account in.
        assertTrue(next(welcome) instanceof MainActivity);
        assertEquals("rosa", Cache.getUser().name);
    }

    @Test
    public void readPrivacyPolicyAndTerms() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_create).performClick();
        CreateAccountActivity signup = (CreateAccountActivity) follow(login);
        TextView introduce = signup.findViewById(R.id.introduce);
        // The spans are taken in text order: the first opens the privacy policy, the second the
        // terms.
        ClickableSpan[] links = ((Spanned) introduce.getText()).getSpans(0, introduce.length(), ClickableSpan.class);
        links[0].onClick(introduce);
        assertEquals(SpriteConfig.domain + "/privacy-policy", shadowOf(signup).getNextStartedActivity().getDataString());
        links[1].onClick(introduce);
        Intent terms = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(SpriteConfig.domain + "/terms-of-service", terms.getDataString());
    }

    // by email
    @Test
    public void requestPasswordReset() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_forgot).performClick();
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) follow(login);
        LoginSegmentControlView segment = forgot.findViewById(R.id.forget_password_segment_control);
        // Tab 1 takes an email address.
        segment.selectTab(1);
        typeInto(segment, "demo@example.com");
        forgot.findViewById(R.id.send_button).performClick();
        String sent = forgot.getString(R.string.resetPasswordSuccess);
        // The matching message is waited for, since another dialog may be the latest one first.
        waitUntil("the reset reply", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && sent.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The server recorded exactly one mail, sent to the typed address.
        assertEquals(1, rest.mails().size());
        assertEquals("demo@example.com", rest.mails().get(0).get("to").getAsString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        // Closing the success dialog goes back to the login screen.
        assertTrue(follow(forgot) instanceof LoginActivity);
    }

    @Test
    public void switchMainTabs() {
        MainActivity main = logInAsDemo();
        ViewGroup bar = main.findViewById(R.id.bottom_bar);
        Class<?>[] tabs = {HomePageFragment.class, ScheduleFragment.class, DiscoverFragment.class,
                CommunityFragment.class, SettingsFragment.class};
        assertEquals(tabs.length, bar.getChildCount());
        // Tabs are tapped from last to first, so the first tap already moves away from the home
        // tab shown at start.
        for (int i = tabs.length - 1; i >= 0; i--) {
            bar.getChildAt(i).performClick();
            advance(100);
            // The fragment in the container is the default; any visible fragment replaces it,
            // since tabs may be shown and hidden rather than swapped, and when several are visible
            // the last one in the list wins.
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.isVisible()) {
                    shown = f;
                }
            }
            assertEquals(tabs[i], shown.getClass());
        }
    }

    @Test
    public void asksForNotificationsAndExactAlarms() {
        // Denying notifications and exact alarms makes the main screen ask for both: a runtime
        // permission request and a settings screen for alarms.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity main = logInAsDemo();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void exitWithDoubleBack() {
        MainActivity main = logInAsDemo();
        // The first back press only shows a toast and keeps the screen; the second finishes it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.toastUtilMainClickAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static void submitLogin(LoginActivity login, int tab, String name, String password) {
        LoginSegmentControlView segment = login.findViewById(R.id.login_segment_control);
        // The tab is chosen before typing, because the tab decides what kind of identifier the
        // field takes.
        segment.selectTab(tab);
        typeInto(segment, name);
        ((CustomInputView) login.findViewById(R.id.login_password)).setInputText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    private void savedLogin(String name, String password) {
        // Accepting the privacy prompt beforehand lets the welcome screen go straight to logging
        // in with the saved values.
        privacyAccepted();
        ServerConnection.UserPF.saveLogin("0");
        ServerConnection.UserPF.saveName(name);
        ServerConnection.UserPF.savePassword(password);
    }

    /** Waits for the screen the given one opens next, and starts it. */
    private Activity next(Activity from) {
        // The next screen may be started only after a background reply, so this waits for a queued
        // start before following it.
        waitUntil("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    private android.content.SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void type(Activity screen, int id, String text) {
        ((CustomInputView) screen.findViewById(id)).setInputText(text);
    }
}
