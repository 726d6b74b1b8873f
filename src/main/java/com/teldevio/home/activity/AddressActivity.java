/*
 * Lets the user view and edit the postal address of the current device group, then saves it to the
 * server. onCreate builds the views, fills them from CurrentDeviceGroup, and loads the country
 * list asynchronously to show the country name for the stored code. Submitting writes street and
 * city into the group's address and calls update. Outside the regulation flow, a successful update
 * shows a toast and closes the screen. Inside that flow, a countdown timer waits for a reload
 * event from EventBus, and whichever comes first (the event or the end of the countdown) dismisses
 * the progress dialog and finishes. Non-owners get read-only street and city fields and no submit
 * action.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.spriteData.Country;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddressActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceAddressActivity";
    private CurrentDeviceGroup currentDeviceGroup;
    private EditText countryEdit, zipCodeEdit, streetEdit, cityEdit, stateEdit;
    /**
     * Read from the launching intent. When true, a successful save does not finish at once but
     * waits for the reload event or the timeout.
     */
    private boolean isFromRegulation = false;
    private Context context;
    private List<Country> countries = new ArrayList<>();

    /**
     * Created with the activity. initTask cancels and replaces it before each countdown, and
     * stopTimer sets it to null.
     */
    Timer recallTimer = new Timer();
    private TimerTask task;
    /**
     * Countdown in one-second ticks. initTask resets it before every countdown, so this initial
     * value is only a default.
     */
    private int recLen = 2 * SpriteConfig.mqttTimeout;
    private MaterialDialog progressDialog;

    private TextView streetTextName, cityTextName, stateTextName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        context = this;

        setTitle(getString(R.string.deviceSettingAddressCell));
        bindCancel();
        setRightText(getString(R.string.submit), this);

        initView();
        initData();
        listenerEdit();

        // Paired with unregister in onDestroy. onMoonEvent relies on this registration to end the
        // regulation wait.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        isFromRegulation = intent.getBooleanExtra("isFromRegulation", false);
    }

    /**
     * Delivered on the main thread. Only the load-all-view message ends the screen, and only in
     * the regulation flow. It cancels the pending countdown first, so the timeout toast cannot
     * follow this finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        String msg = event.getMessage();
        Log.i(TAG, "receive msg: " + msg);

        if (getString(R.string.intent_need_load_all_view).equals(msg) && isFromRegulation) {
            stopTimer();
            if (progressDialog != null) progressDialog.dismiss();
            finish();
        }
    }

    private void initView() {
        zipCodeEdit = findViewById(R.id.device_zipCode_edit);
        streetEdit = findViewById(R.id.device_street_edit);
        cityEdit = findViewById(R.id.device_city_edit);
        stateEdit = findViewById(R.id.device_state_edit);
        countryEdit = findViewById(R.id.device_country_edit);

        streetTextName = findViewById(R.id.device_street_text_name);
        cityTextName = findViewById(R.id.device_city_text_name);
        stateTextName = findViewById(R.id.device_state_text_name);
    }

    private void initData() {
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // Without a current group the fields stay empty, and onClick ignores submit.
        if (currentDeviceGroup == null) return;
        zipCodeEdit.setText(currentDeviceGroup.setting.address.zipcode);

        // Each caption label is shown only when its field starts with text. Watcher keeps that
        // rule as the user types.
        if (TextUtils.isEmpty(currentDeviceGroup.setting.address.street)) {
            streetTextName.setVisibility(View.GONE);
        } else {
            streetTextName.setVisibility(View.VISIBLE);
            streetEdit.setText(currentDeviceGroup.setting.address.street);
        }
        if (TextUtils.isEmpty(currentDeviceGroup.setting.address.city)) {
            cityTextName.setVisibility(View.GONE);
        } else {
            cityTextName.setVisibility(View.VISIBLE);
            cityEdit.setText(currentDeviceGroup.setting.address.city);
        }
        if (TextUtils.isEmpty(currentDeviceGroup.setting.address.state)) {
            stateTextName.setVisibility(View.GONE);
        } else {
            stateTextName.setVisibility(View.VISIBLE);
            stateEdit.setText(currentDeviceGroup.setting.address.state);
        }

        // Any relationship other than OWNER removes the submit text and its listener, and locks
        // the street and city fields.
        if (currentDeviceGroup.relationship() != Share.ShareRelationship.OWNER) {
            setRightText("", null);
            streetEdit.setEnabled(false);
            streetEdit.setFocusable(false);

            cityEdit.setEnabled(false);
            cityEdit.setFocusable(false);
        }

        // The country list arrives asynchronously, so the country field stays empty until it does.
        // On failure it stays empty and an error toast is shown.
        Country.load(new Response.Listener<List<Country>>() {
            @Override
            public void onResponse(List<Country> response) {
                countries.addAll(response);
                countryEdit.setText(getCountryNameByCode(currentDeviceGroup.setting.address.country));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showException(context, error);
            }
        });
    }

    /**
     * Linear search of the loaded list. It returns an empty string when the list is not loaded
     * yet, the code is null or nothing matches; for example, code "XX" absent from the list gives
     * "".
     */
    private String getCountryNameByCode(String code) {
        for (Country country : countries) {
            if (country.code.equals(code))
                return country.name;
        }
        return "";
    }

    private void listenerEdit() {
        streetEdit.addTextChangedListener(new Watcher(streetEdit));
        cityEdit.addTextChangedListener(new Watcher(cityEdit));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                finish();
                break;
            case R.id.top_back_text:
                finish();
                break;
            case R.id.top_right_text:
                if (currentDeviceGroup == null) return;
                // Street and city are trimmed and written into the group object before validation,
                // so an empty street is already stored on it when the dialog rejects the submit.
                String street = streetEdit.getText().toString().trim();
                String city = cityEdit.getText().toString().trim();

                currentDeviceGroup.setting.address.street = street;
                currentDeviceGroup.setting.address.city = city;

                if (TextUtils.isEmpty(street)) {
                    new MaterialDialog.Builder(this)
                            .content(R.string.dialogInvalidStreet)
                            .positiveText(R.string.okay)
                            .show();
                } else {
                    // Outside touches do not close it, so it stays until success, an error, the
                    // reload event or the timeout dismisses it.
                    progressDialog = new MaterialDialog.Builder(this)
                            .content(R.string.progressDialogSaving)
                            .progress(true, 0)
                            .canceledOnTouchOutside(false)
                            .show();
                    currentDeviceGroup.update(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            if (!isFromRegulation) {
                                ToastUtil.Show(context, getString(R.string.commonSuccess));
                                progressDialog.dismiss();
                                finish();
                            } else {
                                // wait for the reload event, give up after the timeout
                                initTask();
                                // Starts after 10 ms and ticks every second. The activity stays
                                // open until onMoonEvent or the end of the countdown closes it.
                                recallTimer.schedule(task, 10, 1000);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Cancels any running countdown before reporting the error. The screen
                            // stays open so the user can submit again.
                            stopTimer();
                            progressDialog.dismiss();
                            ToastUtil.showException(context, error);
                        }
                    });
                }
                break;


        }
    }


    /**
     * Stops any previous countdown so only one timer runs. For example, with mqttTimeout of 5,
     * recLen starts at 10; the eleventh tick, about 10 s after the first, takes it to -1,
     * dismisses the dialog, stops the timer and finishes with a timeout toast.
     */
    private void initTask() {
        if (recallTimer != null) {
            stopTimer();
        }
        recallTimer = new Timer();
        recLen = SpriteConfig.mqttTimeout * 2;
        task = new TimerTask() {
            @Override
            public void run() {
                recLen--;
                if (recLen < 0) {
                    if (progressDialog != null) progressDialog.dismiss();
                    stopTimer();
                    // The TimerTask runs on the timer's background thread, so the toast and finish
                    // are posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.Show(context, getString(R.string.scheduleRecalcFailOnTimeout));
                            finish();
                        }
                    });
                }
            }
        };
    }

    /**
     * The null checks let this run more than once, from the event handler, the error listener, the
     * countdown and onDestroy. Nulling both fields marks that no countdown is active.
     */
    private void stopTimer() {
        if (recallTimer != null) {
            recallTimer.cancel();
            recallTimer.purge();
            recallTimer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so no tick runs after the activity is gone.
        stopTimer();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps a field's caption label in step with its text: visible when the field has text, hidden
     * with the hint restored when it is empty. Only street and city are attached.
     */
    class Watcher implements TextWatcher {
        private EditText editText;

        public Watcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editText == streetEdit) {
                streetTextName.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(s.toString())) {
                    streetEdit.setHint(getString(R.string.street));
                    streetTextName.setVisibility(View.GONE);
                }
            } else if (editText == cityEdit) {
                cityTextName.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(s.toString())) {
                    cityEdit.setHint(getString(R.string.city));
                    cityTextName.setVisibility(View.GONE);
                }
            }
        }
    }
}
