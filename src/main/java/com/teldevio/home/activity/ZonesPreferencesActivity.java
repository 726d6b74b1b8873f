/*
 * Edits one Zone object in place: each control writes straight into the zone's fields and then
 * calls changed(), which enables Save and redraws every row through showZone(). Values come from
 * list dialogs, from the number dialog in editValue, or from two child screens whose answers
 * arrive in onActivityResult. save() then either returns the whole zone to the caller or, when
 * launched from the schedule, calls zone.update. After a successful update it posts a zone-update
 * event on EventBus, notifies MqttAPI and closes.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * A zone's smart watering: on or off (TIMER), the smart level, the recipe, and for the recipe
 * the boost factor or, for CUSTOMIZED, the allowed depletion (AD), root length (RL) and
 * precipitation rate (PR, which ZonePRCalculateActivity can work out). The zone comes in
 * intent_key_preferences_zone. From the zone details, Save hands the edited zone back with result
 * code 1 in intent_key_request_data, and the details save it. From the schedule
 * (intent_key_preferences_fromSchedule), Save sends it to the server itself.
 */
public class ZonesPreferencesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult matches on them to tell the
     * recipe answer from the calculator's.
     */
    private static final int RECIPE = 1, PR_CALCULATE = 2;
    /**
     * ZoneDetailsSelectImageActivity's recipe list; ZonePRCalculateActivity answers with code 7.
     */
    private static final int SELECT_RECIPE = 0x06, PR_RESULT = 7;
    /**
     * Eleven factors from 50% to 150% in 10% steps; the index picked in the list dialog is the
     * index into this array.
     */
    private static final float[] BOOST_FACTORS = {0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f};

    private Context context;
    private Zone zone;
    /**
     * Chooses the save path: false returns the zone to the caller, true sends it to the server
     * here.
     */
    private boolean fromSchedule;

    Switch zone_smart_enabled;
    View zone_smart_type, zone_smart_recipe, zone_boost_factor, zone_customized_ad, zone_customized_rl,
            zone_customized_pr, zone_customized_pr_calculate;
    TextView zone_smart_type_text, zone_smart_recipe_text, zone_boost_factor_text, zone_customized_ad_text,
            zone_customized_rl_text, zone_customized_pr_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_preferences);
        context = this;
        zone = (Zone) getIntent().getSerializableExtra(getString(R.string.intent_key_preferences_zone));
        fromSchedule = getIntent().getBooleanExtra(getString(R.string.intent_key_preferences_fromSchedule), false);
        // Every later method dereferences zone, so without one the screen closes before any view
        // is bound.
        if (zone == null) {
            finish();
            return;
        }
        setTitle(getString(R.string.zoneSmartZoneNav));
        bindExit();
        // onClick handles Save under the id top_right_text.
        setRightText(getString(R.string.save), this);
        // Save is live at once when the zone already carries unsaved edits, else from the first
        // edit here.
        controlRightText(getIntent().getBooleanExtra(getString(R.string.intent_key_preferences_need_update_zone), false));
        // bindView must run before showZone, which reads the fields it fills.
        bindView();
        showZone();
    }

    private void bindView() {
        zone_smart_enabled = (Switch) findViewById(R.id.zone_smart_enabled);
        zone_smart_type = findViewById(R.id.zone_smart_type);
        zone_smart_recipe = findViewById(R.id.zone_smart_recipe);
        zone_boost_factor = findViewById(R.id.zone_boost_factor);
        zone_customized_ad = findViewById(R.id.zone_customized_ad);
        zone_customized_rl = findViewById(R.id.zone_customized_rl);
        zone_customized_pr = findViewById(R.id.zone_customized_pr);
        zone_customized_pr_calculate = findViewById(R.id.zone_customized_pr_calculate);
        zone_smart_type_text = (TextView) findViewById(R.id.zone_smart_type_text);
        zone_smart_recipe_text = (TextView) findViewById(R.id.zone_smart_recipe_text);
        zone_boost_factor_text = (TextView) findViewById(R.id.zone_boost_factor_text);
        zone_customized_ad_text = (TextView) findViewById(R.id.zone_customized_ad_text);
        zone_customized_rl_text = (TextView) findViewById(R.id.zone_customized_rl_text);
        zone_customized_pr_text = (TextView) findViewById(R.id.zone_customized_pr_text);

        // On for any type other than TIMER, so both ASSISTANT and SMART show as on. It is set
        // before the listener is attached, so loading doesn't call changed() and enable Save.
        zone_smart_enabled.setChecked(zone.smart != Zone.SmartType.TIMER);
        zone_smart_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on always picks SMART, so an ASSISTANT zone switched off and
                // on again comes back as SMART.
                zone.smart = isChecked ? Zone.SmartType.SMART : Zone.SmartType.TIMER;
                changed();
            }
        });
        // All seven rows share onClick, which tells them apart by view id.
        View[] rows = {zone_smart_type, zone_smart_recipe, zone_boost_factor, zone_customized_ad,
                zone_customized_rl, zone_customized_pr, zone_customized_pr_calculate};
        for (View row : rows) {
            row.setOnClickListener(this);
        }
    }

    /**
     * Every edit path ends here: Save becomes active and all rows redraw from the zone.
     */
    private void changed() {
        controlRightText(true);
        showZone();
    }

    /**
     * TIMER hides everything but the switch. CUSTOMIZED shows AD, RL and PR; other recipes show
     * the boost factor, the same split the server's zone model makes.
     */
    private void showZone() {
        boolean smart = zone.smart != Zone.SmartType.TIMER;
        boolean customized = zone.recipe == Zone.Recipe.CUSTOMIZED;
        // Example: SMART with CUSTOMIZED shows type, recipe, AD, RL, PR and the calculator but
        // hides the boost factor; TIMER hides all seven rows.
        zone_smart_type.setVisibility(smart ? View.VISIBLE : View.GONE);
        zone_smart_recipe.setVisibility(smart ? View.VISIBLE : View.GONE);
        zone_boost_factor.setVisibility(smart && !customized ? View.VISIBLE : View.GONE);
        int custom = smart && customized ? View.VISIBLE : View.GONE;
        zone_customized_ad.setVisibility(custom);
        zone_customized_rl.setVisibility(custom);
        zone_customized_pr.setVisibility(custom);
        zone_customized_pr_calculate.setVisibility(custom);

        // Only ASSISTANT shows the basic title; SMART, and TIMER whose row is hidden anyway, show
        // advanced.
        zone_smart_type_text.setText(getString(zone.smart == Zone.SmartType.ASSISTANT
                ? R.string.zoneSmartLevelBasicTitle : R.string.zoneSmartLevelAdvancedTitle));
        // The recipe's name is the entry at recipe.index in the string-array resource recipe.res.
        zone_smart_recipe_text.setText(SpriteUtils.getItemFromArray(context, zone.recipe.res, zone.recipe.index));
        // Math.round gives the nearest whole percent, so a factor of 1.1 shows as 110%.
        zone_boost_factor_text.setText(Math.round(zone.boost_factor * 100) + "%");
        // Only positive values count as set, so 0 and -1 both show the default label.
        zone_customized_ad_text.setText(valueText(zone.AD, zone.AD > 0));
        zone_customized_rl_text.setText(valueText(zone.RL, zone.RL > 0));
        zone_customized_pr_text.setText(valueText(zone.PR, zone.PR > 0));
    }

    /**
     * Unset values (AD and RL 0, PR -1) leave the choice to the server.
     */
    private String valueText(float value, boolean set) {
        // String.valueOf prints a float with at least one decimal, so 2 shows as 2.0.
        return set ? String.valueOf(value) : getString(R.string.zoneCustomizedDefaultValue);
    }

    @Override
    public void onClick(View v) {
        // One Intent per click; only the recipe and calculator cases use it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.top_right_text:
                save();
                break;
            case R.id.zone_smart_type:
                String[] levels = {getString(R.string.zoneSmartLevelBasicTitle), getString(R.string.zoneSmartLevelAdvancedTitle)};
                new AlertDialog.Builder(context)
                        .setTitle(R.string.zoneSmartLevelTitle)
                        .setSingleChoiceItems(levels, zone.smart == Zone.SmartType.ASSISTANT ? 0 : 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                zone.smart = which == 0 ? Zone.SmartType.ASSISTANT : Zone.SmartType.SMART;
                                dialog.dismiss();
                                changed();
                            }
                        }).show();
                break;
            case R.id.zone_smart_recipe:
                // The picker gets the current recipe index and SELECT_RECIPE for which list to
                // show; its answer comes back under RECIPE.
                intent.setClass(this, ZoneDetailsSelectImageActivity.class);
                intent.putExtra(getString(R.string.intent_key_zone_select_index), zone.recipe.index);
                intent.putExtra(getString(R.string.intent_key_zone_select_type), SELECT_RECIPE);
                startActivityForResult(intent, RECIPE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.zone_boost_factor:
                String[] factors = new String[BOOST_FACTORS.length];
                // When no entry lies within 0.01 of the zone's factor (1.05, say), the first
                // entry, 50%, is preselected. The tolerance copes with stored floats that don't
                // equal the array values exactly.
                int selected = 0;
                for (int i = 0; i < BOOST_FACTORS.length; i++) {
                    factors[i] = Math.round(BOOST_FACTORS[i] * 100) + "%";
                    if (Math.abs(BOOST_FACTORS[i] - zone.boost_factor) < 0.01f) selected = i;
                }
                new AlertDialog.Builder(context)
                        .setTitle(R.string.zoneBoostFactorTitle)
                        .setSingleChoiceItems(factors, selected, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                zone.boost_factor = BOOST_FACTORS[which];
                                dialog.dismiss();
                                changed();
                            }
                        }).show();
                break;
            case R.id.zone_customized_ad:
                // Only positive values prefill the field; null leaves it empty.
                editValue(R.string.zoneCustomizedAd, R.id.zone_customized_ad, zone.AD > 0 ? zone.AD : null);
                break;
            case R.id.zone_customized_rl:
                editValue(R.string.zoneCustomizedRl, R.id.zone_customized_rl, zone.RL > 0 ? zone.RL : null);
                break;
            case R.id.zone_customized_pr:
                editValue(R.string.zoneCustomizedSprinklerTitle, R.id.zone_customized_pr, zone.PR > 0 ? zone.PR : null);
                break;
            case R.id.zone_customized_pr_calculate:
                intent.setClass(this, ZonePRCalculateActivity.class);
                // The calculator's result comes back under PR_CALCULATE with result code
                // PR_RESULT.
                intent.putExtra(getString(R.string.intent_key_zone_area), zone.area);
                startActivityForResult(intent, PR_CALCULATE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }
    }

    /**
     * A number typed in a dialog; an empty field puts the value back to unset.
     */
    private void editValue(int title, final int target, Float value) {
        final EditText input = new EditText(context);
        // Number with the decimal flag but no sign flag, so the keyboard offers no minus sign.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (value != null) input.setText(String.valueOf(value));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        float number;
                        try {
                            // An empty field becomes -1, which means unset. Text that won't parse,
                            // such as a lone ".", leaves the zone unchanged while the dialog still
                            // closes.
                            number = text.isEmpty() ? -1f : Float.parseFloat(text);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // AD and RL store unset as 0, PR as -1. Example: an empty field gives AD 0
                        // or PR -1; "0" gives the same; "2.5" stores 2.5 in either.
                        if (target == R.id.zone_customized_ad) {
                            zone.AD = Math.max(number, 0f);
                        } else if (target == R.id.zone_customized_rl) {
                            zone.RL = Math.max(number, 0f);
                        } else {
                            // Only three rows call editValue, so this branch is PR.
                            zone.PR = number > 0 ? number : -1f;
                        }
                        changed();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen closed without data leaves the zone untouched.
        if (data == null) return;
        if (requestCode == RECIPE) {
            // Any result code is taken here. A missing extra keeps the current index, yet
            // changed() still runs and enables Save.
            zone.recipe = Zone.Recipe.getByIndex(data.getIntExtra(getString(R.string.intent_key_request_data), zone.recipe.index));
            changed();
        } else if (requestCode == PR_CALCULATE && resultCode == PR_RESULT) {
            // -1 comes back when nothing was worked out.
            float pr = data.getFloatExtra(getString(R.string.intent_key_request_data), -1f);
            // Only a positive rate replaces the stored one; the -1 "nothing worked out" answer is
            // ignored.
            if (pr > 0) {
                zone.PR = pr;
                changed();
            }
        }
    }

    private void save() {
        // On this path nothing is saved here; the zone travels back as a Serializable extra and
        // the details screen saves it.
        if (!fromSchedule) {
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.intent_key_request_data), zone);
            setResult(1, intent);
            finish();
            overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
            return;
        }
        // A modal spinner that outside touches can't dismiss, hidden by either callback below.
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogSaving)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        zone.update(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                SpriteUtils.hideDialog(progress);
                // Other screens get the change through this EventBus event, and MqttAPI is told as
                // well.
                EventBus.getDefault().post(new MessageEvent(getString(R.string.key_zone_update)));
                MqttAPI.notifyZoneUpdate();
                ToastUtil.Show(context, getString(R.string.commonSuccess));
                // This path finishes without setResult, so the schedule screen relies on the event
                // rather than a result.
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progress);
                // On failure the screen stays open with the edits kept, so Save can be tried
                // again.
                ToastUtil.showException(context, error);
            }
        });
    }
}
