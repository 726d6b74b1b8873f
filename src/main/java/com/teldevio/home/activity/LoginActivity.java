/*
 * Runs the sign-in screen. ui() restores the last account identifiers and password from the
 * "account_data" preferences and selects the matching tab, and every tap goes through the one
 * onClick switch. A login tap checks the input, writes the typed values back to those preferences,
 * shows a progress dialog and calls User.login with the app version. On success the account is
 * copied into ServerConnection.UserPF, and the user goes to MainActivity or is offered an upgrade;
 * on error it reports a network problem, blocks with an upgrade prompt, or shows the exception.
 * The usable and needUpdate flags start from the launching intent and are overwritten by server
 * callbacks, and eight quick taps on the logo open a dialog that repoints SpriteConfig at another
 * host.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.AlwaysOnActivity;
import com.teldevio.home.app.AppManager;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.customView.CustomButton;
import com.teldevio.home.customView.CustomInputView;
import com.teldevio.home.customView.LoginSegmentControlView;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.CustomInputType;
import com.teldevio.home.spriteData.UpdateResult;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.InsetsAdapterUtil;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.PackageUtil;
import com.teldevio.home.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registers itself as the click listener for every clickable view set up in ui(), so onClick tells
 * the taps apart by view id.
 */
public class LoginActivity extends AlwaysOnActivity implements View.OnClickListener {
    CustomInputView login_password;
    TextView login_forgot;
    LoginSegmentControlView login_segment_control;
    CustomButton login_create, login_button, test_run;
    ImageView teldevio_logo;
    Context context;
    String user_pass, user_phone, user_phone_code, user_email, user_name;
    String packageName;
    ProgressDialog pro;
    /**
     * Holds the "account_data" preferences that are read in ui() and written by the login branch
     * of onClick; the key strings in both places must match.
     */
    private SharedPreferences sp;
    private final static String TAG = "LoginActivity";
    /**
     * Defaults to true so a missing intent extra never blocks the user. It turns false only from
     * the intent or from the server's "update your APP" error, and checkVersion reads it.
     */
    private boolean usable = true;
    /**
     * Starts from the intent, but only the value from a successful login response decides whether
     * the upgrade offer is shown.
     */
    private boolean needUpdate = false;

    private EditText serverEditText;
    private EditText server_port_editText;

    private LinearLayout serverLayout;
    /**
     * Uptime stamps of the last eight logo taps, oldest at index 0; the array length is the number
     * of taps needed to open the server dialog.
     */
    private long[] mHits = new long[8];

    @Override
    protected void ui() {
        // The empty-string defaults make every later TextUtils.isEmpty check treat a missing key
        // the same as a blank saved value.
        sp = getSharedPreferences("account_data", Context.MODE_PRIVATE);
        user_phone_code = sp.getString("phone_code", "");
        user_phone = sp.getString("phone", "");
        user_email = sp.getString("email", "");
        user_name = sp.getString("username", "");
        user_pass = sp.getString("password", "");
        Log.i(TAG, "ui: " + user_email + user_name);

        context = this;
        InsetsAdapterUtil.fitNavigationBarPadding(findViewById(android.R.id.content));

        //初始化packgaename参数
        packageName = context.getPackageName();

        //版本号获取是否可用
        usable = getIntent().getBooleanExtra(getString(R.string.check_usable_version_key), true);
        // Both keys are string resources, so the launching activity must put its extras under the
        // same resource names.
        needUpdate = getIntent().getBooleanExtra(getString(R.string.check_needUpdate_version_key), false);

        login_segment_control = findViewById(R.id.login_segment_control);
        // The list order fixes the tab order, and selectTab below picks a tab by each type's index
        // value.
        login_segment_control.setTabs(new ArrayList<>(Arrays.asList(CustomInputType.PHONE, CustomInputType.EMAIL, CustomInputType.USERNAME)));

        login_forgot = findViewById(R.id.login_forgot);
        login_forgot.setOnClickListener(this);

        //create account
        login_create = findViewById(R.id.login_create);
        login_create.setCustomButtonStyle("#00000000", 2, "#48bd5b", 6, "#48bd5b");
        login_create.setOnClickListener(this);

        login_button = findViewById(R.id.login_button);
        login_button.setCustomButtonStyle(ContextCompat.getColor(context, R.color.colorPrimary), 0, 0, 6, ContextCompat.getColor(context,R.color.default_white));
        login_button.setOnClickListener(this);

        teldevio_logo = findViewById(R.id.teldevio_logo);
        teldevio_logo.setOnClickListener(this);

        test_run = findViewById(R.id.test_run);
        test_run.setCustomButtonStyle("#00000000", 2, "#c4c4c4", 6, "#c4c4c4");
        test_run.setOnClickListener(this);

        login_password = findViewById(R.id.login_password);
        login_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Picks the tab by a fixed priority: phone (only when both the code and the number are
        // saved), then email, then username. For example, with only an email saved, the email tab
        // is selected; with nothing saved, no tab is selected here.
        if (!TextUtils.isEmpty(user_phone_code) && !TextUtils.isEmpty(user_phone)) {
            login_segment_control.selectTab(CustomInputType.PHONE.index);
        } else if (!TextUtils.isEmpty(user_email)) {
            login_segment_control.selectTab(CustomInputType.EMAIL.index);
        } else if (!TextUtils.isEmpty(user_name)) {
            login_segment_control.selectTab(CustomInputType.USERNAME.index);
        }
        // Fills in the saved password so a returning user only has to tap login.
        if (!TextUtils.isEmpty(user_pass)) {
            login_password.setInputText(user_pass);
        }
        //检查版本号是否可用
        checkVersion(null);
    }

    /**
     * Takes the progress dialog so the error path can close it before the upgrade prompt; ui()
     * passes null because no dialog is open yet. When usable is true, it only dismisses.
     */
    private void checkVersion(ProgressDialog pro) {
        if (pro != null) {
            pro.dismiss();
        }
        if (!usable) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.toastUtilLoginAppOutOfDate)
                    .setPositiveButton(getString(R.string.toastUtilCommonUpgrade), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToGooglePlay();
                        }
                    })
                    .show();
        }
    }

    /**
     * Both URIs carry this app's own package id, so the store opens on this app's listing.
     */
    public void goToGooglePlay() {
        // The app's store page: the store app if one is installed, else the web store.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Applies the saved language and clears the reload flag before opening MainActivity. finish()
     * removes this screen, so Back from the main screen does not return here.
     */
    public void goToMain() {
        LanguageUtil.updateLanguage(context);
        BaseActivity.setNeedReload(false);
        goIntent(MainActivity.class);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //忘记密码
            case R.id.login_forgot:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
            // Each tap shifts the stamps left and appends the current uptime, so mHits[0] becomes
            // the stamp of the tap seven taps earlier.
            case R.id.teldevio_logo:
                //连续点x次
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                //实现数组的移位操作，点击一次，左移一位，末尾补上当前开机时间（cpu的时间）
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                // Opens only when eight taps fit within 2000 ms. For example, taps at 1000, 1200 …
                // 2400 ms leave mHits[0]=1000, which is at least 2400−2000=400, so it opens.
                // Before eight taps, mHits[0] is still 0 and fails the test once uptime is past
                // 2000 ms.
                if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {

                    // Inflates with a throwaway parent so the layout's root parameters are
                    // resolved without attaching it anywhere; the dialog below takes the view.
                    serverLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.change_server, new LinearLayout(LoginActivity.this), false);
                    serverEditText = serverLayout.findViewById(R.id.change_server_editText);
                    server_port_editText = serverLayout.findViewById(R.id.server_port_editText);
                    server_port_editText.setText("80");
                    serverEditText.setText("home.example");
                    // 12 is the length of "home.example", so the cursor starts at the end of the
                    // prefilled host.
                    serverEditText.setSelection(12);

                    //恢复初始值
                    mHits = new long[8];

                    // The dialog is offered only while MqttAPI.initialized() is false; otherwise
                    // the eight taps are used up with no dialog.
                    if (!MqttAPI.initialized()) {
                        new AlertDialog.Builder(this)
                                .setView(serverLayout)
                                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The keyboard is hidden from the layout's window token
                                        // before the dialog closes, in both the Done and Cancel
                                        // handlers.
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(serverLayout.getWindowToken(), 0);
                                        String server = serverEditText.getText().toString();
                                        String port = server_port_editText.getText().toString();

                                        SpriteConfig.debug_server = true;
                                        SpriteConfig.develop_mode = true;
                                        SpriteConfig.web = server;
                                        SpriteConfig.httpPort = port;
                                        SpriteConfig.domain = "http://" + SpriteConfig.web + ":" + port;
                                        SpriteConfig.apiDomain = "http://" + SpriteConfig.web + ":" + port + "/api";
                                        SpriteConfig.mqttDomain = "tcp://" + SpriteConfig.web;
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(serverLayout.getWindowToken(), 0);
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                }
                break;
            case R.id.login_button:
                CustomInputType type = login_segment_control.getType();
                user_pass = login_password.getText();
                // The password is checked before the editor is opened, so a failed check leaves
                // the saved values unchanged.
                if (user_pass.isEmpty()) {
                    ToastUtil.Show(this, getString(R.string.toastUtilLoginNeedPassword));
                    return;
                }
                //存储
                SharedPreferences.Editor editor = sp.edit();
                switch (type) {
                    case PHONE:
                        // For the phone tab, the country code comes from the control's left text
                        // and the number from its input text.
                        user_phone_code = login_segment_control.getLeftText();
                        user_phone = login_segment_control.getInputText();
                        if (user_phone.isEmpty()) {
                            ToastUtil.Show(this, getString(R.string.toastUtilLoginPhoneUnableEmpty));
                            return;
                        }
                        editor.putString("phone", user_phone);
                        editor.putString("phone_code", user_phone_code);
                        editor.putString("password", user_pass);
                        editor.commit();
                    case EMAIL:
                        user_email = login_segment_control.getText();
                        if (user_email.isEmpty()) {
                            ToastUtil.Show(this, getString(R.string.toastUtilLoginNameUnableEmpty));
                            return;
                        }
                        editor.putString("email", user_email);
                        editor.putString("password", user_pass);
                        editor.commit();
                    case USERNAME:
                        user_name = login_segment_control.getText();
                        if (user_name.isEmpty()) {
                            ToastUtil.Show(this, getString(R.string.toastUtilLoginNameUnableEmpty));
                            return;
                        }
                        editor.putString("username", user_name);
                        editor.putString("password", user_pass);
                        editor.commit();
                    default:
                        break;
                }

                // Kept in a field so the success and error callbacks can close it after the
                // asynchronous reply.
                pro = ProgressDialog.show(this, "", getString(R.string.homeLoading));
                //获取当前版本
                String version = PackageUtil.getVersion(context);
                //请求登录到服务器，获取存储账户
                Response.Listener<UpdateResult> successListener = new Response.Listener<UpdateResult>() {
                    @Override
                    public void onResponse(UpdateResult updateResult) {
                        // A reply that reaches this listener means the server accepted this
                        // version, so usable is reset to true.
                        needUpdate = updateResult.need_update;
                        usable = true;
                        ServerConnection.UserPF.saveLogin("0");
                        switch (type) {
                            case PHONE:
                                ServerConnection.UserPF.savePhoneCode(user_phone_code);
                                ServerConnection.UserPF.savePhone(user_phone);
                            case EMAIL:
                                ServerConnection.UserPF.saveEmail(user_email);
                            case USERNAME:
                                ServerConnection.UserPF.saveName(user_name);
                            default:
                                break;
                        }
                        // The password is saved for every tab type, after the tab-specific
                        // identifiers.
                        ServerConnection.UserPF.savePassword(user_pass);
                        // When an update is offered, the progress dialog stays up until a button
                        // is chosen. Cancel continues to the main screen; OK only opens the store
                        // and leaves this screen open.
                        if (needUpdate) {
                            new AlertDialog.Builder(LoginActivity.this)
                                    .setMessage(R.string.loginFoundNewVersion)
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pro.dismiss();
                                            goToMain();
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pro.dismiss();
                                            goToGooglePlay();
                                        }
                                    })
                                    .show();
                        } else {
                            pro.dismiss();
                            goToMain();
                        }
                    }
                };
                // The checks run in order: the isConnectProductWifi() case first, then the "update
                // your APP" message, and only then the generic exception toast.
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pro.dismiss();
                        // When this is true, the user sees a connectivity prompt instead of the
                        // server's error text.
                        if (isConnectProductWifi()) {
                            new MaterialDialog.Builder(context)
                                    .content(R.string.dialogCheckConnectNetwork)
                                    .positiveText(R.string.okay)
                                    .show();
                        } else {
                            // getMessage() may be null, so it is checked before contains(); a
                            // match blocks the user through checkVersion with the upgrade dialog.
                            if (error.getMessage() != null && error.getMessage().contains("update your APP")) {
                                usable = false;
                                checkVersion(pro);
                            } else {
                                ToastUtil.showException(context, error);
                            }
                        }
                    }
                };

                // Sends the control's current text as the identifier along with the password and
                // version, and hands over both listeners, whose outcomes are handled above.
                User.login(login_segment_control.getText(), user_pass, version, successListener, errorListener);
                break;
            case R.id.login_create:
                startActivity(new Intent(this, CreateAccountActivity.class));
                break;
            case R.id.test_run:
                // Opens the test-run screen, which needs no login.
                startActivity(new Intent(this, TestRunActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the whole app is exited through AppManager, since this
        // is the entry screen.
        AppManager.getAppManager().AppExit(this);
    }

    @Override
    protected int getContentViewLayoutID() {
        return R.layout.activity_login;
    }

    @Override
    protected void initViewsAndEvents() {

    }
}
