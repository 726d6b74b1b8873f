/*
 * Lets the user turn a sensor's self-learning on or off, shows how far the learning has got as a
 * percentage, and can ask the server to start the learning over. The switch only updates
 * slEnabled, which goes back to the caller when the screen closes. A reset goes to the server at
 * once through WebAPI, after a confirm dialog. When the reset succeeds, the local progress is set
 * to zero and redrawn.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

/**
 * A sensor's self-learning: the on/off switch, the learning progress and a reset on the server.
 * Back returns the switch state with result code 1 in intent_key_request_data; the caller saves it.
 */
public class SensorSelfLearningActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private Sensor sensor;
    /**
     * Starts as true, but onCreate always overwrites it from the intent before the switch is
     * drawn.
     */
    private boolean slEnabled = true;
    Switch self_learning_switch;
    TextView self_learning_progress_text;
    View self_learning_reset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_self_learning);
        context = this;
        sensor = (Sensor) getIntent().getSerializableExtra(getString(R.string.intent_key_sensor));
        // An explicit extra wins. Without one, the sensor's own sl_en is used, and with no sensor
        // at all the default is true.
        slEnabled = getIntent().getBooleanExtra(getString(R.string.intent_key_sensor_sl_en), sensor == null || sensor.sl_en);
        setTitle(getString(R.string.sensorSettingSelfLearningCell));

        ImageButton btnBack = (ImageButton) findViewById(R.id.top_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);

        self_learning_switch = (Switch) findViewById(R.id.self_learning_switch);
        self_learning_progress_text = (TextView) findViewById(R.id.self_learning_progress_text);
        self_learning_reset = findViewById(R.id.self_learning_reset);
        // The checked state is set before the listener is attached, so the listener only sees
        // changes the user makes.
        self_learning_switch.setChecked(slEnabled);
        self_learning_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                slEnabled = isChecked;
            }
        });
        self_learning_reset.setOnClickListener(this);
        // A null sensor shows 0%, because showProgress falls back to 0.
        showProgress();
    }

    /**
     * sl_progress is a fraction: 0.42 shows as "42%".
     */
    private void showProgress() {
        float progress = sensor != null ? sensor.sl_progress : 0f;
        // The cast truncates rather than rounds: 0.429 gives 42.9, which shows as 42%.
        self_learning_progress_text.setText((int) (progress * 100) + "%");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_back:
                back();
                break;
            case R.id.self_learning_reset:
                // With no sensor there is nothing to reset, and reset() would dereference it, so
                // no dialog opens.
                if (sensor == null) return;
                new MaterialDialog.Builder(context)
                        .content(R.string.sensorSettingSelfLearningResetDes)
                        .positiveText(R.string.okay)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                reset();
                            }
                        })
                        .show();
                break;
        }
    }

    private void reset() {
        // A modal spinner that an outside touch can't dismiss; each of the two callbacks below
        // hides it.
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogSending)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        WebAPI.sensorResetSelfLearning(sensor, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                SpriteUtils.hideDialog(progress);
                // Learning starts over on the server.
                sensor.sl_progress = 0f;
                showProgress();
                ToastUtil.Show(context, getString(R.string.sensorSettingSelfLearningResetSuccess));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progress);
                // On failure the shown progress is left as it was.
                ToastUtil.showException(context, error);
            }
        });
    }

    private void back() {
        Intent intent = new Intent();
        // The result is always code 1 with the current switch state, even when nothing changed, so
        // the caller can't tell an edit from no edit.
        intent.putExtra(getString(R.string.intent_key_request_data), slEnabled);
        setResult(1, intent);
        finish();
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware Back key goes through back() so the result is set; returning true consumes
        // the key, so the default finish, which would return no result, never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
