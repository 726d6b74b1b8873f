/*
 * Shows the signed-in user's email, role, language and unit, and handles sign-out, language change
 * and account deactivation. onCreate binds the views and listeners, then fills the labels through
 * initData, which onResume runs again so changes made in the screens opened from here show on
 * return. A language change is sent with User.update, and only once the server accepts it is the
 * code saved, a change event posted, the plants cache cleared and the screen recreated. Sign-out
 * and a successful deactivation both end in logoutAction, which blanks saved credentials, releases
 * the current device group, clears caches, finishes all activities and opens LoginActivity.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.AppManager;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.PlantsCache;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.ReloadAllUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.model.LanguageBean;
import com.teldevio.home.utils.model.LanguageCache;

import org.greenrobot.eventbus.EventBus;

/**
 * Each clickable row uses this activity as its listener, and onClick dispatches on the view id.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout sign_out, change, email_relative, unit_rl, deactivate;
    private TextView action_email, action_account_type,language_text,unit_text;
    private Context context;
    private MaterialDialog progressDialog;
    private RelativeLayout language_rl;
    /**
     * Holds the language code the screen treats as current; it is updated before the server call
     * and reset from stored settings if that call fails.
     */
    private String selectedLanguage;
    private EditText pwdText;
    /**
     * Keeps the text typed into the deactivation password dialog at the moment Done was pressed.
     */
    private String pwdStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        this.context = this;
        setTitle(getString(R.string.settingAccountCell));
        bindExit();
        initView();
        initListener();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs initData again here because onCreate has already filled the labels once and the
        // launched screens can change email, unit or language.
        initData();
    }

    /**
     * User.get() may return null, so email and unit are filled only when a user exists.
     */
    private void initData() {
        User user = User.get();
        if (user != null) {
            action_email.setText(user.email);
        }
        // The role comes from a static call that does not use the user object, so this label is
        // set even when no user is loaded.
        action_account_type.setText(User.getRole().name());

        // Reads the stored code on every call, which also brings selectedLanguage back in line
        // after a recreate or a return from another screen.
        selectedLanguage = LanguageUtil.getLanguage(this.context);
        LanguageBean languageBean = LanguageCache.getLanguageBeanByCode(this.selectedLanguage);
        language_text.setText(languageBean.getFullName());

        if (user != null) {
            unit_text.setText(user.unit.getName());
        }
    }

    private void initListener() {
        sign_out.setOnClickListener(this);
        change.setOnClickListener(this);
        email_relative.setOnClickListener(this);
        language_rl.setOnClickListener(this);
        unit_rl.setOnClickListener(this);
        deactivate.setOnClickListener(this);
    }

    private void initView() {
        sign_out = (RelativeLayout) findViewById(R.id.sign_out);
        change = (RelativeLayout) findViewById(R.id.change);
        email_relative = (RelativeLayout) findViewById(R.id.email_relative);
        action_email = (TextView) findViewById(R.id.action_email);
        action_account_type = (TextView) findViewById(R.id.action_user_role);
        language_rl = findViewById(R.id.language);
        language_text = findViewById(R.id.language_text);
        unit_rl = findViewById(R.id.unit);
        unit_text = findViewById(R.id.unit_text);
        deactivate = findViewById(R.id.deactivate);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_out:
                AlertDialog.Builder signOutAlert = new AlertDialog.Builder(this);
                signOutAlert.setMessage(getString(R.string.accountSignoutConfirm));
                signOutAlert.setNegativeButton(getString(R.string.commonCancelUpper), null);
                signOutAlert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // logoutAction hides this same dialog as its first step, so the field has
                        // to be assigned before that call.
                        progressDialog = new MaterialDialog.Builder(context)
                                .content(R.string.homeLoading)
                                .progress(true, 0)
                                .canceledOnTouchOutside(false)
                                .show();

                        logoutAction();
                    }
                }).show();
                break;
            case R.id.change:
                startActivity(new Intent(this, ChangeActivity.class));
                break;
            case R.id.email_relative:
                startActivity(new Intent(this, EmailDetailActivity.class));
                break;
            case R.id.unit:
                startActivity(new Intent(this, UnitActivity.class));
                break;
            case R.id.language:
                // The preselected entry is found from the displayed full name, and the bean's id
                // is used as the list position, so ids must match positions in
                // getLanguageNameList; the callback maps the chosen position back the same way
                // through getLanguageBeanById.
                final LanguageBean languageBean = LanguageCache.getLanguageBeanByName(this.language_text.getText().toString());
                int selected = languageBean.getId();

                new MaterialDialog.Builder(this)
                        .title(R.string.accountSettingLanguageCell)
                        .items(LanguageCache.getLanguageNameList())//directly fill in data source
                        .itemsCallbackSingleChoice(selected, (dialog, view, which, text) -> {
                            LanguageBean tempBean = LanguageCache.getLanguageBeanById(which);
                            // Choosing the language already in use sends nothing.
                            if (selectedLanguage.equals(tempBean.getLanguageCode())) return true;

                            // Set before the request so later taps compare against the pending
                            // choice; the error listener restores it from the stored setting.
                            selectedLanguage = tempBean.getLanguageCode();
                            MaterialDialog saveProgress = new MaterialDialog.Builder(context).content(R.string.progressDialogSaving)
                                    .progress(true, 0).canceledOnTouchOutside(false).show();
                            Response.Listener<Void> listener = new Response.Listener<Void>() {
                                @Override
                                public void onResponse(Void arg0) {
                                    SpriteUtils.hideDialog(saveProgress);
                                    // The choice is written to the "language" preferences only
                                    // after the server accepts it, so a failed update leaves the
                                    // stored language unchanged.
                                    SharedPreferences sharedPreferences = getSharedPreferences("language",
                                            Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("language", tempBean.getLanguageCode());
                                    editor.apply();
                                    EventBus.getDefault().post(new MessageEvent(getString(R.string.key_change_language)));
                                    language_text.setText(tempBean.getFullName());
                                    PlantsCache.clearCache();
                                    // recreate rebuilds this activity, and initData then reads the
                                    // language again.
                                    recreate();
                                }
                            };

                            Response.ErrorListener errorListener = new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    SpriteUtils.hideDialog(saveProgress);
                                    selectedLanguage = LanguageUtil.getLanguage(AccountActivity.this.context);
                                    ToastUtil.showException(AccountActivity.this.context, error);
                                }
                            };

                            // The code is turned into a User.Language value; update gets null as
                            // its first argument and the language as its second, with the
                            // listeners above handling the result.
                            User.Language language = User.Language.getLanguageByCode(selectedLanguage);
                            User.update(null, language, listener, errorListener);
                            return true;
                        })
                        .positiveText(R.string.okay)
                        .negativeText(R.string.cancel)
                        .show();
                break;
            case R.id.deactivate:
                // Deactivation is refused with a plain notice while any device group, sensor or
                // hub exists; only an empty account reaches the confirmation and the password
                // dialog.
                if (isExistDevicesOrSensorsOrHubs()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(getString(R.string.accountSettingDeactivateFail));
                    alert.setPositiveButton(getString(R.string.okay), null).show();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.accountDeactivateConfirm));
                    builder.setNegativeButton(getString(R.string.commonCancelUpper), null);
                    builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showInputPasswordDialog();

                        }
                    }).show();
                }
                break;
        }
    }


    /**
     * Shared end step for sign-out and deactivation; it hides the progress dialog, clears stored
     * login data, detaches from the current device group and returns the app to the login screen.
     */
    private void logoutAction() {
        SpriteUtils.hideDialog(progressDialog);

        // The login is stored as "-1" and the name, password, access token and expiry are blanked.
        ServerConnection.UserPF.saveLogin("-1");
        ServerConnection.UserPF.saveName("");
        ServerConnection.UserPF.savePassword("");
        ServerConnection.UserPF.saveAccessToken("");
        ServerConnection.UserPF.saveExpiresDate("");

        // With no current group nothing is disconnected; a BLE group is disconnected directly,
        // otherwise every device with a non-empty serial is unsubscribed from MQTT and devices
        // without a serial are skipped.
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (null != currentDeviceGroup) {
            if (currentDeviceGroup.isBle()) {
                BleAPI.disconnect(null);
            } else {
                for (Device device : currentDeviceGroup.getDevices()) {
                    if (!TextUtils.isEmpty(device.serial)) {
                        MqttAPI.unSubscribe(device.serial);
                        Log.e("AccountActivity======", "====unSubscribe========");
                    }
                }
            }
        }
        // Caches are cleared before the activities close.
        Cache.clearCache();
        PlantsCache.clearCache();
        ReloadAllUtil.a = 1;
        // Every activity tracked by AppManager is finished, then LoginActivity is started from
        // this context.
        AppManager.getAppManager().finishAllActivity();
        this.startActivity(new Intent(this.context, LoginActivity.class));
    }

    /**
     * Adds the three counts, so a single item of any kind blocks deactivation; for example 0
     * groups, 2 sensors and 0 hubs give 2, which is more than 0, so this returns true.
     */
    private boolean isExistDevicesOrSensorsOrHubs() {
        int deviceCount = DeviceGroup.get().size();
        int sensorCount = Sensor.getAllSensors().size();
        int hubCount = Hub.get().size();
        return (deviceCount + sensorCount + hubCount) > 0;
    }

    /**
     * Removes every entry in the "account_data" preferences; commit writes synchronously, so the
     * clear is done before logoutAction runs.
     */
    private void clearAccountData() {
        int clearAction = Context.MODE_PRIVATE;
        SharedPreferences sharedPreferences = getSharedPreferences("account_data", clearAction);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Builds the password dialog from a custom layout; the EditText is kept in pwdText so the Done
     * handler can read it after the dialog closes.
     */
    private void showInputPasswordDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_delete_account_pwd,true)
                .build();
            pwdText = dialog.getCustomView().findViewById(R.id.pwd_edit);
         ((Button) dialog.getCustomView().findViewById(R.id.done_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the check, so a wrong password shows an error and the
                // user has to start again from the deactivate row.
                dialog.dismiss();
                pwdStr = pwdText.getText().toString();
                // The typed text is compared exactly with the password stored in UserPF; nothing
                // is sent to the server unless they are equal.
                if (pwdStr.equals(ServerConnection.UserPF.readPassword())){
                    progressDialog = new MaterialDialog.Builder(context)
                            .content(R.string.homeLoading)
                            .progress(true, 0)
                            .canceledOnTouchOutside(false)
                            .show();
                    // On success the account preferences are cleared and logoutAction signs the
                    // user out; on failure only the progress dialog is hidden and an error alert
                    // appears, leaving the user signed in.
                    WebAPI.deactivateAccount(result -> {
                        clearAccountData();
                        logoutAction();
                    }, error -> {
                        SpriteUtils.hideDialog(progressDialog);
                        new AlertDialog.Builder(AccountActivity.this)
                            .setMessage(getString(R.string.accountDeactivateError))
                            .setPositiveButton(getString(R.string.okay), null)
                            .show();
                    });
                }else {
                    new MaterialDialog.Builder(AccountActivity.this)
                            .content(R.string.accountDeactivatePwdError)
                            .positiveText(R.string.okay)
                            .show();
                }
            }
        });
        dialog.show();
    }

}
