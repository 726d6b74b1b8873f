/*
 * One Constraint object is the working copy for the whole screen. onCreate loads it from the
 * intent or creates a blank one. Each row opens a dialog or a sub-screen whose result is written
 * straight into that object, and every write is followed by showConstraint, which repaints all
 * rows from it. Zones and the name are the exceptions: they are kept in selectedZones and the text
 * field while editing and copied into the constraint only by save. save picks update or create by
 * isEdit; on success it notifies over MQTT and closes, and on failure the screen stays open with
 * its edits.
 */
package com.teldevio.home.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.spriteData.Constraint;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Creates a restriction (a constraint: zones that must not water in a date span, a time range
 * and a repeat), or edits the one passed in intent_key_restriction_data when
 * intent_key_restriction_usage is true. Save sends it with WebAPI.addConstraint or
 * updateConstraint, which check it first, and tells the device over MQTT.
 */
public class RestrictionDetailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that tell onActivityResult which sub-screen is answering.
     */
    private static final int ZONES = 1, MONTHS = 2;

    private Context context;
    /**
     * The working copy every control writes into; it reaches the server only through save.
     */
    private Constraint constraint;
    /**
     * True only when the caller asked for editing and also supplied a constraint.
     */
    private boolean isEdit = false;
    /**
     * Zone ids edited as a list; they are copied into constraint.zones only when saving.
     */
    private List<Long> selectedZones = new ArrayList<>();
    /**
     * Month names from resources, index-aligned with constraint.monthly for both the summary and
     * the month picker.
     */
    private String[] monthData;
    /**
     * Short weekday names, index-aligned with constraint.weekly for both the summary and the
     * weekday dialog.
     */
    private String[] weekData;

    EditText restriction_name;
    Switch restriction_enabled, restriction_all_day;
    TextView restriction_zones_text, restriction_start_day_text, restriction_end_day_text,
            restriction_start_time_text, restriction_end_time_text, restriction_repeat_text,
            restriction_weekdays_text, restriction_interval_text, restriction_months_text;
    View restriction_start_time, restriction_end_time, restriction_weekdays, restriction_interval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restriction_details);
        context = this;

        isEdit = getIntent().getBooleanExtra(getString(R.string.intent_key_restriction_usage), false);
        constraint = (Constraint) getIntent().getSerializableExtra(getString(R.string.intent_key_restriction_data));
        // A missing constraint forces create mode even when the edit flag was set, so update is
        // never called on a blank object.
        if (constraint == null) {
            isEdit = false;
            constraint = new Constraint();
        }
        // Boxed into a list so it can be passed to and returned from the zone picker as an
        // ArrayList.
        for (long id : constraint.zones) {
            selectedZones.add(id);
        }
        monthData = getResources().getStringArray(R.array.monthType);
        // Constraint.weekly starts on Monday.
        weekData = new String[]{getString(R.string.weekShortMon), getString(R.string.weekShortTue),
                getString(R.string.weekShortWed), getString(R.string.weekShortThu), getString(R.string.weekShortFri),
                getString(R.string.weekShortSat), getString(R.string.weekShortSun)};

        setTitle(getString(isEdit ? R.string.constraintFormEditNav : R.string.constraintFormNewNav));
        bindExit();
        setRightText(getString(R.string.save), this);
        // Must run before the next two lines, which write into these views.
        bindView();
        // The name is set once here, not in showConstraint, so repainting after a picker does not
        // overwrite text the user is typing.
        restriction_name.setText(constraint.name);
        showConstraint();
    }

    private void bindView() {
        restriction_name = (EditText) findViewById(R.id.restriction_name);
        restriction_enabled = (Switch) findViewById(R.id.restriction_enabled);
        restriction_all_day = (Switch) findViewById(R.id.restriction_all_day);
        restriction_zones_text = (TextView) findViewById(R.id.restriction_zones_text);
        restriction_start_day_text = (TextView) findViewById(R.id.restriction_start_day_text);
        restriction_end_day_text = (TextView) findViewById(R.id.restriction_end_day_text);
        restriction_start_time_text = (TextView) findViewById(R.id.restriction_start_time_text);
        restriction_end_time_text = (TextView) findViewById(R.id.restriction_end_time_text);
        restriction_repeat_text = (TextView) findViewById(R.id.restriction_repeat_text);
        restriction_weekdays_text = (TextView) findViewById(R.id.restriction_weekdays_text);
        restriction_interval_text = (TextView) findViewById(R.id.restriction_interval_text);
        restriction_months_text = (TextView) findViewById(R.id.restriction_months_text);
        restriction_start_time = findViewById(R.id.restriction_start_time);
        restriction_end_time = findViewById(R.id.restriction_end_time);
        restriction_weekdays = findViewById(R.id.restriction_weekdays);
        restriction_interval = findViewById(R.id.restriction_interval);

        // All rows share this activity as their click listener, and onClick dispatches on the view
        // id.
        int[] rows = {R.id.restriction_zones, R.id.restriction_start_day, R.id.restriction_end_day,
                R.id.restriction_start_time, R.id.restriction_end_time, R.id.restriction_repeat,
                R.id.restriction_weekdays, R.id.restriction_interval, R.id.restriction_months};
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }
        // Writes the switch straight into the constraint; the setChecked call in showConstraint
        // passes the stored value, so it cannot change it.
        restriction_enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                constraint.enabled = isChecked;
            }
        });
        // showConstraint calls setChecked with the value already stored, so when this listener
        // calls showConstraint again the switch does not change, the listener does not fire again,
        // and the repaint stops.
        restriction_all_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                constraint.range_opt = isChecked ? Constraint.TimeConditionRange.ALLDAY : Constraint.TimeConditionRange.SPECIFIC;
                showConstraint();
            }
        });
    }

    /**
     * Shows every field of the constraint as it stands; rows that do not apply are hidden.
     */
    private void showConstraint() {
        restriction_enabled.setChecked(constraint.enabled);
        restriction_all_day.setChecked(constraint.range_opt == Constraint.TimeConditionRange.ALLDAY);

        // Ids with no known Zone are left out of the summary but stay in selectedZones and are
        // still saved.
        List<String> names = new ArrayList<>();
        for (Long id : selectedZones) {
            Zone zone = Zone.get(id);
            if (zone != null) names.add(zone.getName());
        }
        restriction_zones_text.setText(join(names));

        // Formatters are built on each repaint: days as year-month-day and times as 24-hour hours
        // and minutes, e.g. 07:05.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
        restriction_start_day_text.setText(day.format(constraint.start_on));
        restriction_end_day_text.setText(day.format(constraint.end_on));
        restriction_start_time_text.setText(time.format(constraint.start_time));
        restriction_end_time_text.setText(time.format(constraint.end_time));
        // The time rows are hidden unless the range is SPECIFIC, but the stored times are kept, so
        // switching all-day off brings the old times back.
        int timeRows = constraint.range_opt == Constraint.TimeConditionRange.SPECIFIC ? View.VISIBLE : View.GONE;
        restriction_start_time.setVisibility(timeRows);
        restriction_end_time.setVisibility(timeRows);

        // Indexed by ordinal, so repeatNames must list one name per RepeatOpt in declaration
        // order.
        restriction_repeat_text.setText(repeatNames()[constraint.repeat_opt.ordinal()]);
        restriction_weekdays.setVisibility(constraint.repeat_opt == Constraint.RepeatOpt.WEEKLY ? View.VISIBLE : View.GONE);
        restriction_interval.setVisibility(constraint.repeat_opt == Constraint.RepeatOpt.INTERVAL ? View.VISIBLE : View.GONE);
        // The weekday and interval summaries are filled in even while their rows are hidden, so
        // they are correct as soon as the repeat type shows them.
        restriction_weekdays_text.setText(join(picked(weekData, constraint.weekly)));
        restriction_interval_text.setText(constraint.interval_days + " " + getString(R.string.daysLowerCase));

        List<String> months = picked(monthData, constraint.monthly);
        // When every month is ticked the row reads as all months rather than a list; three ticked
        // months show as their names joined by commas.
        restriction_months_text.setText(months.size() == monthData.length ? getString(R.string.monthAll) : join(months));
    }

    /**
     * Names in the order of Constraint.RepeatOpt.
     */
    private String[] repeatNames() {
        return new String[]{getString(R.string.commonNone), getString(R.string.ruleFormRepeatWeeklyRowCell),
                getString(R.string.ruleFormRepeatIntervalRowCell), getString(R.string.ruleFormRepeatEvenDaysRowCell),
                getString(R.string.ruleFormRepeatOddDaysRowCell)};
    }

    /**
     * Returns the names whose flag is set and stops at the shorter array, so mismatched lengths
     * cannot run past either array. Example: flags set at 0 and 4 over the weekday names give Mon,
     * Fri.
     */
    private static List<String> picked(String[] names, boolean[] flags) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < names.length && i < flags.length; i++) {
            if (flags[i]) result.add(names[i]);
        }
        return result;
    }

    /**
     * Comma-separated join; an empty list gives an empty string, so the row shows blank.
     */
    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String s : items) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        // Built before the switch and used only by the cases that start a sub-screen.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.top_right_text:
                save();
                break;
            case R.id.restriction_zones:
                intent.setClass(this, ProgramZonesActivity.class);
                // Sends a copy of the current selection; selectedZones changes only when
                // onActivityResult receives the picker's result.
                intent.putExtra(getString(R.string.intent_key_selected_zone), (Serializable) new ArrayList<>(selectedZones));
                startActivityForResult(intent, ZONES);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.restriction_months:
                intent.setClass(this, MultiSelectActivity.class);
                // Sends a clone, so the month flags change only when the picker returns a result.
                intent.putExtra(getString(R.string.intent_key_select_list), constraint.monthly.clone());
                intent.putExtra(getString(R.string.intent_key_list_data), monthData);
                intent.putExtra(getString(R.string.intent_key_select_title), getString(R.string.commonMonths));
                startActivityForResult(intent, MONTHS);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.restriction_start_day:
                pickDay(true);
                break;
            case R.id.restriction_end_day:
                pickDay(false);
                break;
            case R.id.restriction_start_time:
                pickTime(true);
                break;
            case R.id.restriction_end_time:
                pickTime(false);
                break;
            case R.id.restriction_repeat:
                new AlertDialog.Builder(context)
                        .setTitle(R.string.ruleFormRepeatSection)
                        .setSingleChoiceItems(repeatNames(), constraint.repeat_opt.ordinal(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position in the dialog, mapped back through
                                // values(); this works only because repeatNames follows the enum
                                // order.
                                constraint.repeat_opt = Constraint.RepeatOpt.values()[which];
                                // Choosing interval repeat while the stored interval is 0 or less
                                // sets it to 1 day, the lowest value the interval picker offers.
                                if (constraint.repeat_opt == Constraint.RepeatOpt.INTERVAL && constraint.interval_days < 1) {
                                    constraint.interval_days = 1;
                                }
                                dialog.dismiss();
                                showConstraint();
                            }
                        }).show();
                break;
            case R.id.restriction_weekdays:
                // The dialog edits a clone: Cancel discards it, and OK replaces the constraint's
                // array with it.
                final boolean[] weekly = constraint.weekly.clone();
                new AlertDialog.Builder(context)
                        .setTitle(R.string.ruleFormRunDayCell)
                        .setMultiChoiceItems(weekData, weekly, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                weekly[which] = isChecked;
                            }
                        })
                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                constraint.weekly = weekly;
                                showConstraint();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case R.id.restriction_interval:
                final NumberPicker picker = new NumberPicker(context);
                picker.setMinValue(1);
                picker.setMaxValue(30);
                // Clamps the stored value into the picker's range of 1 to 30, so 45 opens at 30
                // and 0 at 1; the value is stored only on OK.
                picker.setValue(Math.max(1, Math.min(30, constraint.interval_days)));
                new AlertDialog.Builder(context)
                        .setTitle(R.string.ruleFormRepeatIntervalRowCell)
                        .setView(picker)
                        .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                constraint.interval_days = picker.getValue();
                                showConstraint();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
        }
    }

    private void pickDay(final boolean start) {
        final Calendar cal = Calendar.getInstance();
        // Starts from the stored date so the dialog opens on it; only year, month and day are
        // replaced, and the time of day in the stored value is kept.
        cal.setTime(start ? constraint.start_on : constraint.end_on);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based like Calendar's, so the month is passed through
                // without an offset.
                cal.set(year, month, dayOfMonth);
                if (start) {
                    constraint.start_on = cal.getTime();
                } else {
                    constraint.end_on = cal.getTime();
                }
                showConstraint();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final boolean start) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(start ? constraint.start_time : constraint.end_time);
        // The dialog opens in 24-hour mode on the stored hour and minute; the date part of the
        // stored value is kept, and seconds are set to zero.
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                Date date = cal.getTime();
                if (start) {
                    constraint.start_time = date;
                } else {
                    constraint.end_time = date;
                }
                showConstraint();
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker left without a result changes nothing.
        if (data == null) return;
        // Results are told apart by request code; for any other code the screen is only repainted.
        switch (requestCode) {
            case ZONES:
                List<Long> zones = (List<Long>) data.getSerializableExtra(getString(R.string.intent_key_request_data));
                if (zones != null) {
                    // Replaced rather than merged, since the picker returns the full selection.
                    selectedZones = new ArrayList<>(zones);
                }
                break;
            case MONTHS:
                boolean[] months = (boolean[]) data.getSerializableExtra(getString(R.string.intent_key_request_data));
                if (months != null) {
                    // The returned array replaces the month flags as a whole.
                    constraint.monthly = months;
                }
                break;
        }
        // Repaints after either result so the summary rows show the change.
        showConstraint();
    }

    private void save() {
        // The name and zones are copied in only here, because they are edited outside the
        // constraint object.
        constraint.name = restriction_name.getText().toString().trim();
        // Rebuilt as a fresh array in list order; an empty selection gives an empty array.
        constraint.zones = new long[selectedZones.size()];
        for (int i = 0; i < selectedZones.size(); i++) {
            constraint.zones[i] = selectedZones.get(i);
        }
        final MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogSaving)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .show();
        // One error handler serves both paths: it closes the progress dialog and leaves the screen
        // open with all edits kept.
        Response.ErrorListener failed = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpriteUtils.hideDialog(progress);
                ToastUtil.showException(context, error);
            }
        };
        // Edit mode updates the existing record; otherwise save creates one, and the Constraint it
        // returns is not used here.
        if (isEdit) {
            constraint.update(new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    saved(progress);
                }
            }, failed);
        } else {
            constraint.save(new Response.Listener<Constraint>() {
                @Override
                public void onResponse(Constraint response) {
                    saved(progress);
                }
            }, failed);
        }
    }

    /**
     * Shared success path: the device is notified over MQTT only after the server has accepted the
     * change, and then the screen closes.
     */
    private void saved(MaterialDialog progress) {
        SpriteUtils.hideDialog(progress);
        MqttAPI.notifyConstraintUpdate();
        ToastUtil.Show(context, getString(R.string.commonSuccess));
        finish();
        overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
    }
}
