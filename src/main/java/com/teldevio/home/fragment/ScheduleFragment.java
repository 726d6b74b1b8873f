/*
 * Shows the current device group's watering schedules and events on an agenda calendar, and lets
 * the user filter them and act on them. initCalendarView reloads whatever Cache marks invalid.
 * initScheduleList filters schedules and events into allEvents_list, getScheduleEvents groups them
 * by start day into eventMap, and setAgendaCalendarView or updateThread hands eventMap to the
 * calendar. onEventSelected picks an action sheet by item type. Skip and stop actions start a
 * per-second countdown that ends when an EventBus schedule-reload message redraws the calendar, or
 * when time runs out. Messages that arrive while the fragment is hidden set needUpdate and are
 * replayed once it is shown.
 */
package com.teldevio.home.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.CalendarPickerController;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.activity.ProgramDetailsActivity;
import com.teldevio.home.activity.RegulationActivity;
import com.teldevio.home.activity.RestrictionDetailsActivity;
import com.teldevio.home.activity.SensorDetailsActivity;
import com.teldevio.home.activity.ZonesPreferencesActivity;
import com.teldevio.home.adapter.EventTypeSelectAdapter;
import com.teldevio.home.adapter.EventZoneSelectAdapter;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.DBTypes;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.Constraint;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DBData;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Event;
import com.teldevio.home.spriteData.Info;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.WeatherConstraint;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.ActionSheetDialog;
import com.teldevio.home.utils.ComparatorScheduleDate;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.ScheduleActData;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.UnitManager;
import com.teldevio.home.utils.model.WeatherModel;
import com.teldevio.home.view.DrawableCalendarEvent;
import com.teldevio.home.view.DrawableEventRenderer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the calendar's picker controller, through onEventSelected and onScrollToDate, and as the
 * click listener for the filter dialog's tabs, Clear all and OK buttons.
 */
public class ScheduleFragment extends Fragment implements CalendarPickerController, View.OnClickListener {

    private static final String TAG = "ScheduleFragment";
    /**
     * Set while a calendar rebuild is in progress and cleared when the posted UI step finishes or
     * a load fails. A schedule-reload message that arrives while it is set does not start a second
     * rebuild. Being static, it is shared by every instance of this fragment.
     */
    public static boolean isChangingUi = false;
    ImageButton menu_add, scheduleFilter;
    TextView top_title;
    AgendaCalendarView mAgendaCalendarView;
    private List<Event> sysWeather_events_list = new ArrayList<>();//系统天气事件
    private List<Event> userConstraint_events_list = new ArrayList<>();//用户约束事件
    private List<Event> regulation_events_list = new ArrayList<>();//调控事件
    private List<Event> sysMoisture_events_list = new ArrayList<>();//土壤湿度事件
    /**
     * Combined, filtered list of schedules and events rebuilt by initScheduleList;
     * getScheduleEvents turns each entry into one calendar item.
     */
    private List<DBData> allEvents_list = new ArrayList<>();
    /**
     * Weather icon strings from WeatherModel, refreshed on each rebuild and passed to the calendar
     * by setAgendaCalendarView.
     */
    private Map<String, String> strWeatherData = new HashMap<>();
    /**
     * Calendar items keyed by start day as yyyy-MM-dd. This same map object is given to the
     * calendar view, and it is cleared and refilled on each rebuild.
     */
    private Map<String, List<CalendarEvent>> eventMap = new HashMap<>();
    /**
     * Shared loading dialog created in onCreateView. It is shown before loads and server actions,
     * and dismissed by the UI refresh, an error handler or the countdown timeout.
     */
    private MaterialDialog progress;
    private Context context;
    private Activity scheduleActivity;
    /**
     * Schedule tapped for program settings, set by getProgramSchedule and read by
     * handleProgramSettings.
     */
    private Schedule programSchedule = new Schedule();
    /**
     * Program matched to the tapped schedule in handleProgramSettings, or null when none matched.
     */
    private Program cp = null;
    /**
     * Countdown in seconds while waiting for a recalculated schedule after a skip or stop. It is
     * reset by initTask and decremented once per timer tick.
     */
    private int secondCount = SpriteConfig.mqttTimeout * 2;
    /**
     * Timer for that countdown. stopTimer cancels it and sets it to null, so initTask must create
     * a new one before each schedule call.
     */
    private Timer recallScheduleTimer = new Timer();
    /**
     * Static handler used by setupView to run the calendar setup as a separate message.
     */
    private static Handler agendaCalendarViewHandler = new Handler();
    private TimerTask task;
    /**
     * Program id taken from the tapped schedule's reason field in handleProgramSettings.
     */
    private long ids;
    private View inflate;
    private TextView eventZones, eventTypes, clear_all, sure;
    /**
     * Zone ids chosen in the filter; empty means no zone filter is applied.
     */
    private List<Long> selectZone = new ArrayList<>();
    /**
     * Event types chosen in the filter; empty means every type is shown.
     */
    private List<Event.Reason_type> selectEventType = new ArrayList<>();
    private List<Zone> listZones = new ArrayList<>();
    private ArrayList<Event.Reason_type> listEventTypes = new ArrayList<>();
    /**
     * List positions of the chosen zones, handed back to EventZoneSelectAdapter so a reopened
     * filter dialog shows the same checks.
     */
    private List<Integer> selectZoneInter = new ArrayList<>();
    /**
     * List positions of the chosen event types, handed back to EventTypeSelectAdapter for the same
     * reason.
     */
    private List<Integer> selectEventTypeInter = new ArrayList<>();
    private ListView listview_zones, listview_event_types;
    private EventZoneSelectAdapter eventZoneSelectAdapter;
    private EventTypeSelectAdapter eventTypeSelectAdapter;
    private Dialog selectEventDialog;
    /**
     * Program type chooser opened by the add button, kept in a field so each choice's click
     * handler can close it.
     */
    private AlertDialog addProgramDialog;
    /**
     * Day the calendar last scrolled to, as yyyy-MM-dd, sent as the start day when a program is
     * created from the add menu.
     */
    private String selectDate;
    /**
     * Full list of filterable types in display order; showFilterDialog copies it and then removes
     * the types that do not apply to the group.
     */
    private Event.Reason_type[] reason_types = {Event.Reason_type.SMART_SCHEDULE, Event.Reason_type.FIX_SCHEDULE, Event.Reason_type.MANUAL_SCHEDULE, Event.Reason_type.REGULATION, Event.Reason_type.SYS_WEATHER, Event.Reason_type.USER_CONSTRAINT, Event.Reason_type.SYS_MOISTURE};
    /**
     * Day the calendar shows. It is updated on scroll and passed to initCurrentCalendar on
     * reloads, so the view stays on that day.
     */
    private Calendar currentCalendar = Calendar.getInstance();
    /**
     * True once Clear all was pressed in the open filter dialog, so that OK also empties the
     * adapters' static selection maps.
     */
    private boolean isClearUpAll = false;
    /**
     * Set when a schedule-reload message arrives; stopTimer resets it.
     */
    boolean receiveSchedule = false;
    LinearLayout layout_calendar;
    View statusBarView;
    /**
     * Views of the rain delay entry dialog, reassigned each time that dialog is built and read by
     * its text watcher and by addRainDelayRestriction.
     */
    private EditText rainDelayEdit;
    private CheckBox rainDelayCheck;
    private TextView rainDelayUnit;
    private TextView rainDelayWarn;
    private View rainDelayAction;
    private TextView delayEndDate;

    /**
     * Shows the loading dialog before any data work and registers for EventBus messages, which
     * onDestroyView unregisters. The first calendar build is deferred to mLoadingRunnable, which
     * calls initCalendarView(true).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_schedule, container, false);
        bindView(mView);
        context = getContext();
        scheduleActivity = getActivity();
        progress = new MaterialDialog.Builder(context)
                .content(R.string.homeLoading)
                .canceledOnTouchOutside(false)
                .progress(true, 0).show();
        initMenuView();
        initMenuListener();
        // The calendar starts on today until the view reports a scroll.
        currentCalendar.setTime(new Date());
        EventBus.getDefault().register(this);
        // Posting through the decor view and then mHandler runs the first build as later
        // main-thread messages instead of inside onCreateView.
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                mHandler.post(mLoadingRunnable);
            }
        });
        return mView;
    }

    /**
     * When the fragment becomes visible again, restores the status bar color. If a message arrived
     * while it was hidden, it reruns the menu and calendar refresh through updateRunnable with the
     * loading dialog shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "fragment hidden: " + hidden);
        if (!hidden) {
            statusBarView.setBackgroundColor(getResources().getColor(R.color.color_schedule));
            if (needUpdate) {
                // Cleared before posting, so one pending change leads to one refresh.
                needUpdate = false;
                progress.show();
                getActivity().getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.post(updateRunnable);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Any schedule countdown and EventBus delivery end together with the view.
        super.onDestroyView();
        stopTimer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles broadcast strings on the main thread. Device status changes redraw the calendar.
     * Device add, change or delete and full reloads also refresh the add and filter buttons. A
     * schedule-reload message ends a pending countdown and redraws. While the fragment is hidden,
     * each case only sets needUpdate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        String content = event.getMessage();
        Log.i(TAG, content);
        if (content.equals(getString(R.string.intent_key_device_status))) {
            if (isHidden()) {
                needUpdate = true;
                return;
            }
            // A status update ends any pending countdown before the redraw.
            stopTimer();
            initCalendarView(false);
        } else if (content.equals(getString(R.string.intent_key_delete_device)) ||
                content.equals(getString(R.string.intent_key_change_device)) ||
                content.equals(getString(R.string.key_all_data_reload)) ||
                content.equals(getString(R.string.intent_need_load_all_view)) ||
                content.equals(getString(R.string.intent_key_add_device))) {
            if (isHidden()) {
                needUpdate = true;
                return;
            }
            initMenuView();
            initCalendarView(false);
        } else if (content.equals(getString(R.string.intent_need_load_schedule_view))) {
            if (isHidden()) {
                needUpdate = true;
                return;
            }
            receiveSchedule = true;
            stopTimer();
            // The redraw is skipped while isChangingUi is set, since a rebuild already running
            // will refresh the view.
            if (!isChangingUi) {
                initCalendarView(false);
            }
        }
    }

    /**
     * Finds the views and, whenever insets are applied, sizes the status bar placeholder to the
     * status bar inset height and colors it.
     */
    private void bindView(View mView) {
        top_title = mView.findViewById(R.id.top_title);
        layout_calendar = mView.findViewById(R.id.layout_calendar);
        menu_add = mView.findViewById(R.id.menu_add);
        scheduleFilter = mView.findViewById(R.id.filter);
        mAgendaCalendarView = mView.findViewById(R.id.agenda_calendar_view);
        statusBarView = mView.findViewById(R.id.status_bar_placeholder);
        ViewCompat.setOnApplyWindowInsetsListener(statusBarView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = bars.top;  // 设置为状态栏高度
            v.setLayoutParams(lp);
            v.setBackgroundColor(getResources().getColor(R.color.color_schedule));
            return insets;
        });
    }

    /**
     * Shows the add and filter buttons only for a current group that is not virtual and has at
     * least one enabled zone; otherwise both are hidden.
     */
    private void initMenuView() {
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup != null && !currentDeviceGroup.isVirtual()
                && !currentDeviceGroup.getEnabledZones().isEmpty()) {
            menu_add.setVisibility(View.VISIBLE);
            scheduleFilter.setVisibility(View.VISIBLE);
        } else {
            menu_add.setVisibility(View.GONE);
            scheduleFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the filter button to showFilterDialog. The add button builds a fresh chooser dialog on
     * each tap, offering a repeating program, a one-time program and rain delay.
     */
    private void initMenuListener() {
        scheduleFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });
        menu_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_select_program_type_view, null);
                Button repeat_program = (Button) dialogView.findViewById(R.id.repeat_program);
                repeat_program.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(context, ProgramDetailsActivity.class);
                        // Both program buttons open ProgramDetailsActivity in add mode from the
                        // schedule, with selectDate as the start day. The one-time button also
                        // sets the program-type extra to true.
                        intent.putExtra(getString(R.string.intent_key_program_source), getString(R.string.intent_value_program_from_schedule));
                        intent.putExtra(getString(R.string.intent_key_programs_usage), getString(R.string.intent_value_program_add));
                        intent.putExtra(getString(R.string.intent_key_program_startOn_time), selectDate);
                        startActivity(intent);
                        addProgramDialog.dismiss();
                    }
                });
                Button oneTime_program = (Button) dialogView.findViewById(R.id.oneTime_program);
                CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
                // Groups shared with the PLAYER relationship get only the rain delay choice.
                if (currentDeviceGroup != null && currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
                    oneTime_program.setVisibility(View.GONE);
                    repeat_program.setVisibility(View.GONE);
                }
                oneTime_program.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(context, ProgramDetailsActivity.class);
                        intent.putExtra(getString(R.string.intent_value_program_programType), true);
                        intent.putExtra(getString(R.string.intent_key_program_source), getString(R.string.intent_value_program_from_schedule));
                        intent.putExtra(getString(R.string.intent_key_programs_usage), getString(R.string.intent_value_program_add));
                        intent.putExtra(getString(R.string.intent_key_program_startOn_time), selectDate);
                        startActivity(intent);
                        addProgramDialog.dismiss();
                    }
                });
                Button rain_delay = (Button) dialogView.findViewById(R.id.rain_delay);
                rain_delay.setText(getString(R.string.delaySettingTitle));
                rain_delay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRainDelayDialog();
                        addProgramDialog.dismiss();
                    }
                });
                addProgramDialog = new AlertDialog.Builder(context)
                        .setTitle("").setView(dialogView)
                        .show();
            }
        });
    }


    /**
     * Builds one of two dialogs. If a rain delay exists and SpriteUtils.isAfterByDate does not
     * report today after its end date, it shows the end date with a button that cancels the delay.
     * Otherwise it asks for a delay length in days.
     */
    private void showRainDelayDialog() {
        MaterialDialog dialog;
        //current info
        Info info = Info.get();
        if (info.is_rain_delay_exists && !SpriteUtils.isAfterByDate(SpriteUtils.getTodayDate(), info.rain_delay_end_on)) {
            // The negative button cancels the current delay using Info.rain_delay_cid.
            dialog = new MaterialDialog.Builder(context)
                    .title(R.string.delayedUntilSettingTitle)
                    .customView(R.layout.dialog_cancel_delay, true)
                    .positiveText(R.string.okay)
                    .negativeText(R.string.delayCancelTitle)
                    .onNegative((dialog1, which) ->
                            cancelDelayRestriction(info.rain_delay_cid))
                    .build();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            delayEndDate = (TextView) dialog.getCustomView().findViewById(R.id.delay_end_on);
            delayEndDate.setText(DateStringUtil.getDateString("MM   /   dd   /   yyyy", info.rain_delay_end_on));
        } else {
            dialog = new MaterialDialog.Builder(context)
                    .title(R.string.delaySettingTitle)
                    .customView(R.layout.dialog_rain_delay, true)
                    .positiveText(R.string.okay)
                    .negativeText(R.string.cancel)
                    .onPositive((dialog12, which) -> addRainDelayRestriction())
                    .build();
            // The positive button is kept so the text watcher can enable it only for valid input.
            rainDelayAction = dialog.getActionButton(DialogAction.POSITIVE);
            rainDelayEdit = (EditText) dialog.getCustomView().findViewById(R.id.delay_days);
            rainDelayUnit = (TextView) dialog.getCustomView().findViewById(R.id.delay_days_unit);
            rainDelayUnit.setText(getString(R.string.days));
            rainDelayCheck = (CheckBox) dialog.getCustomView().findViewById(R.id.include_today);
            // The include-today box is hidden while the group is watering, whether automatically
            // or manually.
            rainDelayCheck.setVisibility(CurrentDeviceGroup.getCurrent().isWatering() || CurrentDeviceGroup.getCurrent().isManualWatering() ?
                    View.GONE : View.VISIBLE);
            rainDelayWarn = (TextView) dialog.getCustomView().findViewById(R.id.rain_delay_warn);
            rainDelayEdit.setFocusable(true);
            rainDelayEdit.setFocusableInTouchMode(true);
            rainDelayEdit.requestFocus();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            rainDelayEdit.addTextChangedListener(new TextWatcher() {
                // Enables OK only for a whole number from 1 to 14. "5" enables it, and "15" or "0"
                // shows the warning and disables it. Text that fails to parse leaves days at 0, so
                // the warning also shows. Empty text hides the warning but keeps OK disabled.
                @Override
                public void onTextChanged(CharSequence s, int start, int oldCount, int newCount) {
                    int days = 0;
                    String n = s.toString().trim();
                    if (n.length() > 0) {
                        try {
                            days = Integer.parseInt(n);
                            if (days < 1 || days > 14) {
                                rainDelayWarn.setVisibility(View.VISIBLE);
                                rainDelayAction.setEnabled(false);
                            } else {
                                rainDelayWarn.setVisibility(View.GONE);
                                rainDelayAction.setEnabled(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            rainDelayWarn.setVisibility(View.VISIBLE);
                            rainDelayAction.setEnabled(false);
                        }
                        // Repeats the range check after the try, which covers the parse-failure
                        // case where days stays 0.
                        if (days < 1 || days > 14) {
                            rainDelayWarn.setVisibility(View.VISIBLE);
                            rainDelayAction.setEnabled(false);
                        } else {
                            rainDelayWarn.setVisibility(View.GONE);
                            rainDelayAction.setEnabled(true);
                        }
                    } else {
                        rainDelayWarn.setVisibility(View.GONE);
                        rainDelayAction.setEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int oldCount, int newCount) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // OK starts disabled until the watcher sees a valid value.
            rainDelayAction.setEnabled(false);
        }
        dialog.show();
    }

    /**
     * Sends a delay starting today, or tomorrow if include today is unchecked. The server call
     * receives one less than the entered count, so entering 3 without today starts tomorrow with
     * days 2.
     */
    private void addRainDelayRestriction() {
        // Parsing relies on OK being enabled only for a value from 1 to 14.
        int rain_delay_days = Integer.parseInt(rainDelayEdit.getText().toString().trim());
        boolean include_today = rainDelayCheck.isChecked();
        Date startOn = new Date();
        Calendar startCal = Calendar.getInstance();
        if (!include_today) {
            startCal.add(Calendar.DAY_OF_YEAR, 1);
            startOn = startCal.getTime();
        }
        int days = rain_delay_days - 1;
        progress.show();
        WebAPI.rainDelay(startOn, days,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        ToastUtil.Show(context, getString(R.string.commonSuccess));
                        progress.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showException(context, error);
                        progress.dismiss();
                    }
                });
    }

    /**
     * Cancels the existing rain delay on the server. On success it clears the cached Info delay
     * fields, setting the id to -1 and the end date to now, and shows a success toast.
     */
    private void cancelDelayRestriction(int cid) {
        // Uses its own local loading dialog instead of the shared progress field.
        MaterialDialog progress = new MaterialDialog.Builder(context)
                .content(R.string.homeLoading)
                .canceledOnTouchOutside(false)
                .progress(true, 0).show();
        progress.show();
        WebAPI.cancelSkipSchedule(cid,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        Info info = Cache.getInfo();
                        info.is_rain_delay_exists = false;
                        info.rain_delay_cid = -1;
                        info.rain_delay_end_on = new Date();
                        Cache.update(DBTypes.INFO, info);
                        ToastUtil.Show(context, getString(R.string.commonSuccess));
                        progress.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showException(context, error);
                        progress.dismiss();
                    }
                });
    }

    /**
     * Replaces any previous timer with a new Timer and TimerTask and resets secondCount; the
     * caller must then schedule the task. When the count drops below zero, the dialog is
     * dismissed, the timer is stopped and a timeout toast is shown. With mqttTimeout 15,
     * secondCount starts at 30 and goes negative on the 31st one-second tick.
     */
    private void initTask() {
        if (recallScheduleTimer != null) {
            stopTimer();
        }
        recallScheduleTimer = new Timer();
        secondCount = SpriteConfig.mqttTimeout * 2;
        task = new TimerTask() {
            @Override
            public void run() {
                secondCount--;
                Log.e("==Schedule===", "recLen====" + secondCount);
                if (secondCount < 0) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    stopTimer();
                    // The toast is posted to the UI thread because the TimerTask runs on the
                    // timer's own thread.
                    scheduleActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.Show(context, getString(R.string.scheduleRecalcFailOnTimeout));
                        }
                    });
                }
            }
        };
    }

    /**
     * Cancels the timer and task and drops the timer reference. The null checks let it be called
     * when no countdown is running. It also clears receiveSchedule.
     */
    private void stopTimer() {
        if (recallScheduleTimer != null) {
            recallScheduleTimer.cancel();
            recallScheduleTimer = null;
        }
        if (task != null) {
            task.cancel();
        }
        receiveSchedule = false;
    }

    /**
     * @param isNew: judge if need to reset up UI
     */
    public void initCalendarView(boolean isNew) {
        // Before the view step, reloads whatever Cache marks invalid: both schedule and event data
        // one after the other, or only the invalid one. isNew picks setupView for a full build,
        // otherwise updateThread refreshes events. On a load error it clears isChangingUi,
        // dismisses the dialog and shows the error. With no current group it goes straight to the
        // view step.
        isChangingUi = true;
        if (CurrentDeviceGroup.getCurrent() != null) {
            //schedule and events is all ok
            if (Cache.validSchedule == true && Cache.validEvent == true) {
                if (isNew) {
                    setupView();
                } else {
                    updateThread();
                }
            } else {//at least one of schedule & event is not valid
                if (Cache.validSchedule == false && Cache.validEvent == false) {
                    // both schedule & event are not validate, need reload.
                    Schedule.load(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            Event.load(new Response.Listener<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    if (isNew) {
                                        setupView();
                                    } else {
                                        updateThread();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    isChangingUi = false;
                                    if (progress != null) {
                                        progress.dismiss();
                                    }
                                    ToastUtil.showException(context, error);
                                }
                            });
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isChangingUi = false;
                            if (progress != null) {
                                progress.dismiss();
                            }
                            ToastUtil.showException(context, error);
                        }
                    });
                } else if (Cache.validSchedule == false) {
                    Schedule.load(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            if (isNew) {
                                setupView();
                            } else {
                                updateThread();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isChangingUi = false;
                            if (progress != null) {
                                progress.dismiss();
                            }
                            ToastUtil.showException(context, error);
                        }
                    });
                } else if (Cache.validEvent == false) {
                    Event.load(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            if (isNew) {
                                setupView();
                            } else {
                                updateThread();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            isChangingUi = false;
                            if (progress != null) {
                                progress.dismiss();
                            }
                            ToastUtil.showException(context, error);
                        }
                    });
                }
            }
        } else {
            if (isNew) {
                setupView();
            } else {
                updateThread();
            }
        }
    }

    /**
     * Filters data into eventMap on the calling thread. It then posts the full calendar setup, the
     * dialog dismissal and the isChangingUi reset as one message on agendaCalendarViewHandler.
     */
    private void setupView() {
        isChangingUi = true;
        try {
            initScheduleList();
            agendaCalendarViewHandler.post(new Runnable() {
                @Override
                public void run() {
                    setAgendaCalendarView();
                    if (progress != null) {
                        progress.dismiss();
                    }
                    isChangingUi = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds eventMap on the calling thread. Then, on the UI thread, it moves the calendar back
     * to currentCalendar and reloads events without resetting the date range.
     */
    private void updateThread() {
        initScheduleList();
        scheduleActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAgendaCalendarView.initCurrentCalendar(currentCalendar);
                mAgendaCalendarView.loadEvents(eventMap);
                if (progress != null) {
                    progress.dismiss();
                }
                isChangingUi = false;
            }
        });
    }


    /**
     * Refills listZones with the group's enabled zones for the filter dialog; the list stays empty
     * when there is no current group.
     */
    private void getEnabledZone() {
        listZones.clear();
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup != null) {
            listZones.addAll(currentDeviceGroup.getEnabledZones());
        }
    }


    /**
     * Clears the per-type lists and allEvents_list. It then appends smart, fixed and manual
     * schedules and regulation, system weather, user constraint and soil moisture events, each
     * passed through the current filters, and rebuilds eventMap. With no current group it returns
     * after clearing, before eventMap is touched.
     */
    private void initScheduleList() {
        sysWeather_events_list.clear();
        userConstraint_events_list.clear();
        regulation_events_list.clear();
        sysMoisture_events_list.clear();
        allEvents_list.clear();
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) {
            return;
        }
        List<Schedule> sc = getFilterSchedules(currentDeviceGroup.getWantSchedule(Schedule.ScheduleType.SMART), Event.Reason_type.SMART_SCHEDULE);
        if (sc != null) {
            allEvents_list.addAll(sc);
        }
        List<Schedule> sc2 = getFilterSchedules(currentDeviceGroup.getWantSchedule(Schedule.ScheduleType.FIX), Event.Reason_type.FIX_SCHEDULE);
        if (sc2 != null) {
            allEvents_list.addAll(sc2);
        }
        List<Schedule> sc3 = getFilterSchedules(currentDeviceGroup.getWantSchedule(Schedule.ScheduleType.MANUAL), Event.Reason_type.MANUAL_SCHEDULE);
        if (sc3 != null) {
            allEvents_list.addAll(sc3);
        }
        regulation_events_list = getFilterEvents(currentDeviceGroup.getRegulationEvents(), Event.Reason_type.REGULATION);
        // Regulation events are left out for PLAYER shares, matching the filter dialog, which
        // hides that type for them.
        if (regulation_events_list != null && currentDeviceGroup.relationship() != Share.ShareRelationship.PLAYER) {
            allEvents_list.addAll(regulation_events_list);
        }
        sysWeather_events_list = getFilterEvents(currentDeviceGroup.getSysWeatherEvents(), Event.Reason_type.SYS_WEATHER);
        if (sysWeather_events_list != null) {
            allEvents_list.addAll(sysWeather_events_list);
        }
        userConstraint_events_list = getFilterEvents(currentDeviceGroup.getUserConstraintEvents(), Event.Reason_type.USER_CONSTRAINT);
        allEvents_list.addAll(userConstraint_events_list);
        sysMoisture_events_list = getFilterEvents(currentDeviceGroup.getSysMoistureEvents(), Event.Reason_type.SYS_MOISTURE);
        if (sysMoisture_events_list != null) {
            allEvents_list.addAll(sysMoisture_events_list);
        }
        // Weather icons are refreshed along with the events.
        strWeatherData = WeatherModel.getInstance().getStringWeatherIcon();
        getScheduleEvents();
    }

    /**
     * Returns the schedules of one type that pass the filters. It returns none if types are chosen
     * and this type is not among them, the passed list itself when no zone is chosen, or else a
     * new list of schedules whose zone_id is chosen. With types {FIX_SCHEDULE} and zones {3},
     * smart schedules give an empty list and fixed schedules keep only those for zone 3.
     */
    private List<Schedule> getFilterSchedules(List<Schedule> schedules, Event.Reason_type reason_type) {
        List<Schedule> scheduleList = new ArrayList<>();
        if (selectEventType.size() == 0 || selectEventType.contains(reason_type)) {
            if (selectZone.size() == 0) {
                scheduleList = schedules;
            } else {
                for (Schedule schedule : schedules) {
                    if (selectZone.contains(schedule.zone_id)) {
                        scheduleList.add(schedule);
                    }
                }
            }
        }
        return scheduleList;
    }

    /**
     * Applies the same type and zone rule as getFilterSchedules, except for events with a negative
     * zone_id. Regulation and system weather ones are kept only when at least one chosen zone is
     * SMART; other types are always kept. With zones {2, 5} where only zone 5 is SMART, a system
     * weather event with zone_id -1 is kept; if neither zone were SMART, it would be dropped.
     */
    private List<Event> getFilterEvents(List<Event> events, Event.Reason_type reason_type) {
        List<Event> eventList = new ArrayList<>();
        if (selectEventType.size() == 0 || selectEventType.contains(reason_type)) {
            if (selectZone.size() == 0) {
                eventList = events;
            } else {
                for (Event event : events) {
                    if (event.zone_id < 0) {
                        if (reason_type == Event.Reason_type.REGULATION || reason_type == Event.Reason_type.SYS_WEATHER) {
                            for (Long id : selectZone) {
                                Zone zone = Zone.get(id);
                                if (zone.smart == Zone.SmartType.SMART) {
                                    eventList.add(event);
                                    // One SMART zone is enough, and the break keeps the event from
                                    // being added once per matching zone.
                                    break;
                                }
                            }
                        } else {
                            eventList.add(event);
                        }
                    } else {
                        if (selectZone.contains(event.zone_id)) {
                            eventList.add(event);
                        }
                    }
                }
            }
        }
        return eventList;
    }

    /**
     * Chooses the calendar's date range and initializes the view with eventMap, weather icons and
     * the drawable renderer. The start is the earlier of the first sorted schedule start and the
     * first event start. The end is the later of the last schedule end and the last event end. All
     * four dates start as now, so an empty list leaves now in the comparison. A future end is
     * padded by 8 days, so a last end three days ahead gives 11 days ahead; otherwise the range
     * ends 28 days after today.
     */
    private void setAgendaCalendarView() {
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        Date start = new Date();
        Date end = new Date();
        Date event_start = new Date();
        Date event_end = new Date();
        if (CurrentDeviceGroup.getCurrent() != null) {
            List<Schedule> scheduleList = CurrentDeviceGroup.getCurrent().getSchedules();
            if (scheduleList.size() != 0) {
                // Sorting by ComparatorScheduleDate makes the first and last schedules the range
                // ends; events are read first and last in the order returned.
                Collections.sort(scheduleList, new ComparatorScheduleDate());
                start = scheduleList.get(0).local_start_time;
                end = scheduleList.get(scheduleList.size() - 1).local_end_time;
            }
            List<Event> eventList = CurrentDeviceGroup.getCurrent().getEvents();
            if (eventList.size() != 0) {
                event_start = eventList.get(0).start_time;
                event_end = eventList.get(eventList.size() - 1).end_time;
            }
            start = start.before(event_start) ? start : event_start;
            end = end.after(event_end) ? end : event_end;
        }
        startCal.setTime(start);
        Date today = new Date();
        if (end.after(today)) {
            endCal.setTime(end);
            endCal.add(Calendar.DAY_OF_MONTH, 7 + 1);  // set date in future
        } else {
            endCal.setTime(today);
            endCal.add(Calendar.DAY_OF_MONTH, 4 * 7);// set date in future
        }
        String currentLocale = DateStringUtil.getCurrentLocale(context);
        mAgendaCalendarView.init(eventMap, startCal, endCal, currentLocale, this);
        mAgendaCalendarView.getWeather(strWeatherData);
        mAgendaCalendarView.addEventRenderer(new DrawableEventRenderer());
    }

    /*
     * Build calendar events and group them by start day in eventMap
     * */
    private void getScheduleEvents() {
        String startOn;
        eventMap.clear();
        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        // Each entry is wrapped in a ScheduleActData, which supplies the icon, zone name, type,
        // start and end, duration, volume and the HH:mm label. onEventSelected later reads the
        // item's getColor() value and compares it with ScheduleActData.StrScheduleType values.
        for (int i = 0; i < allEvents_list.size(); i++) {
            ScheduleActData scheduleActData = new ScheduleActData(context);
            scheduleActData.setScheduleInfo(allEvents_list.get(i));
            int imageId = scheduleActData.getScheduleTypeImage();
            String zoneName = scheduleActData.getScheduleZoneName();
            int resType = scheduleActData.getScheduleType();
            Date startDate = scheduleActData.getScheduleStartTime();
            Date endDate = scheduleActData.getScheduleEndTime();
            int duration = scheduleActData.getDurationTimes();
            int volume = scheduleActData.getWaterVolumes();
            String hourly = DateStringUtil.getDateString("HH:mm", scheduleActData.getDateLocations());
            startCalendar.setTime(startDate);
            endCalendar.setTime(endDate);
            DrawableCalendarEvent event = new DrawableCalendarEvent(allEvents_list.get(i).id, zoneName, resType, startCalendar, endCalendar, false, imageId, 0, hourly, duration, volume);
            Calendar drawCal = (Calendar) startCalendar.clone();
            // An item is listed once, under its start day, and only when compareCalendarDay puts
            // its start day on or before its end day. An item whose end day is earlier gets no
            // entry.
            if (compareCalendarDay(drawCal, endCalendar) <= 0) {
                startOn = DateStringUtil.getDateString("yyyy-MM-dd", startCalendar.getTime());
                List<CalendarEvent> eventList = eventMap.get(startOn);
                if (eventList == null) {
                    eventList = new ArrayList<>();
                    eventMap.put(startOn, eventList);
                }
                eventList.add(event);
                // set date in future
                drawCal.add(Calendar.DAY_OF_YEAR, 1);
            }

        }

    }

    /**
     * Compares two calendars by day only, ignoring the time: year first, then day of year,
     * returning 1, 0 or -1. Day 365 of one year against day 1 of the next returns -1 because the
     * years differ, and 09:00 against 18:00 on the same day returns 0.
     */
    private int compareCalendarDay(Calendar cal1, Calendar cal2) {
        if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
            return 1;
        } else {
            if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                if (cal1.get(Calendar.DAY_OF_YEAR) > cal2.get(Calendar.DAY_OF_YEAR)) {
                    return 1;
                } else {
                    return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) ? 0 : -1;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Builds a new filter dialog on each call, sized to 80% of the screen width and 70% of its
     * height, with a zone tab and an event type tab. Pump groups can filter only fixed and manual
     * schedules, and PLAYER shares lose the regulation type. The adapters get the saved position
     * lists so earlier choices appear checked.
     */
    public void showFilterDialog() {
        isClearUpAll = false;
        selectEventDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        inflate = LayoutInflater.from(context).inflate(R.layout.event_listview, null);
        eventZones = (TextView) inflate.findViewById(R.id.event_zones);
        eventTypes = (TextView) inflate.findViewById(R.id.event_types);
        sure = (TextView) inflate.findViewById(R.id.sure);
        listview_zones = (ListView) inflate.findViewById(R.id.listview_zones);
        listview_event_types = (ListView) inflate.findViewById(R.id.listview_event_types);
        clear_all = (TextView) inflate.findViewById(R.id.clear_all);
        // A zone_num of 1 hides the zone tab and opens on the type list.
        if (CurrentDeviceGroup.getCurrent().zone_num == 1) {
            eventZones.setVisibility(View.GONE);
            listview_zones.setVisibility(View.GONE);
            eventTypes.setBackgroundColor(Color.parseColor("#800FB4FF"));
            listview_event_types.setVisibility(View.VISIBLE);
        }
        eventZones.setOnClickListener(this);
        eventTypes.setOnClickListener(this);
        sure.setOnClickListener(this);
        clear_all.setOnClickListener(this);
        selectEventDialog.setContentView(inflate);
        Window dialogWindow = selectEventDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        Display d = scheduleActivity.getWindowManager().getDefaultDisplay(); //获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值
        p.height = (int) (d.getHeight() * 0.7); //高度设置为屏幕的0.7
        p.width = (int) (d.getWidth() * 0.8); //宽度设置为屏幕的0.8
        dialogWindow.setAttributes(p);
        selectEventDialog.show();
        // The zone tab starts highlighted; onClick moves the highlight between the tabs.
        eventZones.setBackgroundColor(Color.parseColor("#800FB4FF"));
        getEnabledZone();
        listEventTypes.clear();
        for (int i = 0; i < reason_types.length; i++) {
            listEventTypes.add(reason_types[i]);
        }
        if (CurrentDeviceGroup.getCurrent() != null && CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP) {
            listEventTypes.remove(Event.Reason_type.SMART_SCHEDULE);
            listEventTypes.remove(Event.Reason_type.REGULATION);
            listEventTypes.remove(Event.Reason_type.SYS_WEATHER);
            listEventTypes.remove(Event.Reason_type.USER_CONSTRAINT);
            listEventTypes.remove(Event.Reason_type.SYS_MOISTURE);
        } else {
            if (CurrentDeviceGroup.getCurrent() != null &&
                    CurrentDeviceGroup.getCurrent().relationship() == Share.ShareRelationship.PLAYER) {
                listEventTypes.remove(Event.Reason_type.REGULATION);
            }
        }
        eventZoneSelectAdapter = new EventZoneSelectAdapter(context, listZones, selectZoneInter);
        listview_zones.setAdapter(eventZoneSelectAdapter);
        eventZoneSelectAdapter.notifyDataSetChanged();
        eventTypeSelectAdapter = new EventTypeSelectAdapter(context, listEventTypes, selectEventTypeInter);
        listview_event_types.setAdapter(eventTypeSelectAdapter);
        eventTypeSelectAdapter.notifyDataSetChanged();
    }

    /**
     * Day taps are ignored; only item taps and scrolling are handled.
     */
    @Override
    public void onDaySelected(DayItem dayItem) {
    }

    /**
     * Dispatches a tapped item by the value its getColor() returns, matched against
     * ScheduleActData.StrScheduleType. Schedule types open action sheets for skipping, stopping,
     * reports or settings, and weather types show a reason dialog. Regulation opens
     * RegulationActivity, user constraints open the constraint or explain why it is gone, and soil
     * moisture opens the linked sensor.
     */
    @Override
    public void onEventSelected(CalendarEvent event) {
        String zoneString;
        int eventID = event.getColor();
        if (eventID == ScheduleActData.StrScheduleType.UnexecutedSmart.toValue()) {
            setUnexecutedSmartSchedule(event);
        } else if (eventID == ScheduleActData.StrScheduleType.WateringSmart.toValue()) {
            setWateringSmartSchedule(event);
        } else if (eventID == ScheduleActData.StrScheduleType.ExecutedSmart.toValue()) {
            // Executed smart schedules offer nothing to PLAYER shares.
            if (CurrentDeviceGroup.getCurrent().relationship() != Share.ShareRelationship.PLAYER)
                setExecutedSmartSchedule(event);
        } else if (eventID == ScheduleActData.StrScheduleType.UnexecutedProgram.toValue()) {
            setUnexecutedProgramSchedule(event);
        } else if (eventID == ScheduleActData.StrScheduleType.WateringProgram.toValue()) {
            setWateringProgramSchedule(event);
        } else if (eventID == ScheduleActData.StrScheduleType.ExecutedProgram.toValue()) {
            setExecutedProgramSchedule(event);
        } else if (eventID == ScheduleActData.StrScheduleType.WateringManual.toValue()) {
            setWateringManualSchedule(event);
        } else if (eventID == ScheduleActData.StrScheduleType.UnexecutedManual.toValue()) {
            // Unexecuted manual schedules show nothing for virtual groups. PIXIE groups get a
            // cancel sheet only while the schedule is VALID, and other groups get the skip sheet.
            if (!CurrentDeviceGroup.getCurrent().isVirtual()) {
                if (CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PIXIE) {
                    Schedule schedule = Schedule.get(event.getId());
                    if (schedule.status == Schedule.ScheduleStatus.VALID) {
                        cancelManualSchedule(event);
                    }
                } else {
                    setUnexecutedWateringManualSchedule(event);
                }
            }
        } else if (eventID == ScheduleActData.StrScheduleType.ExecutedManual.toValue()) {//ExecutedManual
            Schedule schedule = Schedule.get(event.getId());
            // A report is offered when current and voltage are both non-negative and the group is
            // SPARK, or the group is a PUMP with a malfunction recorded. On a SPARK, current 120
            // and voltage 24.0 open the report, while a current of -1 hides it for both types.
            if ((CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.SPARK &&
                    schedule.voltage >= 0 && schedule.current >= 0 || CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP &&
                    schedule.malfunction != Schedule.DeviceMalfunction.NONE) && schedule.current >= 0 && schedule.voltage >= 0) {
                setWateredManualSchedule(event);
            }
        } else if (eventID == ScheduleActData.StrScheduleType.SysWeather.toValue()) {
            Event e = Event.get(event.getId());
            // Negative reason_id values pick the system weather text: -1 winterization, -2 rain,
            // -3 wind, and anything else the generic reason.
            if (e.reason_id == -1) {
                zoneString = getString(R.string.eventWeatherWinterizationReason);
            } else if (e.reason_id == -2) {
                zoneString = getString(R.string.eventWeatherRainReason);
            } else if (e.reason_id == -3) {
                zoneString = getString(R.string.eventWeatherWindReason);
            } else {
                zoneString = getString(R.string.eventWeatherOtherReason);
            }

            new MaterialDialog.Builder(context)
                    .content(zoneString)
                    .positiveText(R.string.okay)
                    .show();

        } else if (eventID == ScheduleActData.StrScheduleType.Regulation.toValue()) {
            startActivity(new Intent(context, RegulationActivity.class));
        } else if (eventID == ScheduleActData.StrScheduleType.UserConstraint.toValue()) {
            Event e = Event.get(event.getId());
            if (e == null) return;
            // When the constraint no longer exists, a positive reason_id shows the
            // deleted-constraint message. Otherwise the event is a user skip, which can be
            // cancelled only while eventIsInFuture holds.
            if (Constraint.get(e.reason_id) == null) {
                if (e.reason_id > 0) {
                    showDeleteConstraintEvent(event.getTitle());
                } else {
                    if (eventIsInFuture(e)) {
                        setUserSkippedConstraintEvent(event.getTitle(), e);
                    } else {
                        showPostConstraintEvent(event.getTitle());
                    }

                }
            } else {
                // An existing constraint opens its details for everyone except PLAYER shares.
                if (CurrentDeviceGroup.getCurrent().relationship() != Share.ShareRelationship.PLAYER) {
                    enterSelectedConstraintView(event);
                }
            }
        } else if (eventID == ScheduleActData.StrScheduleType.UserWeather.toValue()) {
            Event e = Event.get(event.getId());
            WeatherConstraint weatherConstraint = WeatherConstraint.get(e.reason_id);
            if (weatherConstraint == null) return;
            // For user weather constraints, rain and effective rain map to the rain text and wind
            // speed to the wind text; anything else gets the generic text.
            if (weatherConstraint.weather_data == WeatherConstraint.WeatherData.EFF_RAIN || weatherConstraint.weather_data == WeatherConstraint.WeatherData.RAIN) {
                zoneString = getString(R.string.eventWeatherRainReason);
            } else if (weatherConstraint.weather_data == WeatherConstraint.WeatherData.WIND_SPEED) {
                zoneString = getString(R.string.eventWeatherWindReason);
            } else {
                zoneString = getString(R.string.eventWeatherOtherReason);
            }

            new MaterialDialog.Builder(context)
                    .content(zoneString)
                    .positiveText(R.string.okay)
                    .show();

            //UserWeather
        } else if (eventID == ScheduleActData.StrScheduleType.SysMoisture.toValue()) {
            Event e = Event.get(event.getId());
            if (e == null) return;
            // For soil moisture events, reason_id holds the sensor id.
            int sid = e.reason_id;
            Sensor sensor = Sensor.get(sid);
            if (sensor != null) {
                Intent intent = new Intent(context, SensorDetailsActivity.class);
                intent.putExtra(getString(R.string.intent_key_common_sensor_id), sensor.id);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
    }

    /**
     * Sets the title to the localized month name and year. It records the day as selectDate and
     * currentCalendar, for program creation and for reloads.
     */
    @Override
    public void onScrollToDate(Calendar calendar) {
        String mouth = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, context.getResources().getConfiguration().getLocales().get(0));
        top_title.setText(mouth + " , " + calendar.get(Calendar.YEAR));
        //选定的日期
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        selectDate = simpleDateFormat.format(calendar.getTime());
        currentCalendar = calendar;
    }

    /**
     * Opens RestrictionDetailsActivity for the group constraint whose id equals the event's
     * reason_id. It returns without action if there is no group or no match.
     */
    private void enterSelectedConstraintView(CalendarEvent event) {
        final int cid = Event.get(event.getId()).reason_id;
        // find constraint
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) return;
        Constraint constraint = null;
        for (Constraint con : currentDeviceGroup.getConstraints()) {
            if (con.id == cid) {
                constraint = con;
                break;
            }
        }
        if (constraint == null) return;
        Intent intent = new Intent(context, RestrictionDetailsActivity.class);
        intent.putExtra(getString(R.string.intent_key_restriction_data), constraint);
        intent.putExtra(getString(R.string.intent_key_restriction_usage), true);
        startActivity(intent);
    }

    /**
     * Shows the skip reason with a single OK item that only closes the sheet; used for skips whose
     * time has passed.
     */
    private void showPostConstraintEvent(String title) {
        new ActionSheetDialog(context).builder().setTitle(title + "\n" + getString(R.string.eventUserSkipReason))
                .setCancelable(false).setGravityBottom(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem(getString(R.string.okay), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {

                            }
                        })
                .show();
    }

    /**
     * Tells the user the event's constraint was deleted, with an OK item that only closes the
     * sheet.
     */
    private void showDeleteConstraintEvent(String title) {
        new ActionSheetDialog(context).builder().setTitle(title + "\n" + getString(R.string.eventConstraintDeleteReason))
                .setCancelable(false).setGravityBottom(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem(getString(R.string.okay), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {

                            }
                        })
                .show();
    }

    /**
     * Offers to cancel a future user skip. Cancelling calls cancelSkipSchedule with the event's
     * reason_id. On success it starts the countdown, and the dialog stays up until a
     * schedule-reload message redraws or the countdown times out.
     */
    private void setUserSkippedConstraintEvent(String title, Event event) {
        new ActionSheetDialog(context).builder().setTitle(title + "\n" + getString(R.string.eventUserSkipReason))
                .setCancelable(false).setGravityBottom(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem(getString(R.string.constraintEventToCancel), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                progress.show();
                                WebAPI.cancelSkipSchedule(event.reason_id,
                                        new Response.Listener<Void>() {
                                            @Override
                                            public void onResponse(Void response) {
                                                initTask();
                                                // Ticks start after 10 ms and repeat every 1000 ms.
                                                // initTask has to run first because stopTimer leaves
                                                // the timer null.
                                                recallScheduleTimer.schedule(task, 10, 1000);
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (progress != null) {
                                                    progress.dismiss();
                                                }
                                                ToastUtil.showException(context, error);
                                            }
                                        });
                            }
                        }).addSheetItem(getString(R.string.okay), ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) throws ParseException {

                    }
                }).show();
    }

    /**
     * Sheet for a smart schedule that has not run. Single-zone groups get a skip-day item; other
     * groups can skip this zone or all zones. Every group except PLAYER shares also gets zone
     * preferences. Nothing is shown without a zone or group, or for a virtual group.
     */
    private void setUnexecutedSmartSchedule(CalendarEvent event) {
        final Zone zone = getEventZoneInfo(event);
        if (zone == null) return;
        if (CurrentDeviceGroup.getCurrent() == null) return;
        if (CurrentDeviceGroup.getCurrent().isVirtual()) {
            return;
        }
        ActionSheetDialog selectView = new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false);
        // A single-zone group gets one item, labelled as skipping the day, which sends a GROUP
        // skip.
        if (CurrentDeviceGroup.getCurrent().zone_num == 1) {
            selectView.addSheetItem(getString(R.string.scheduleSkipDay), ActionSheetDialog.SheetItemColor.Blue,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) throws ParseException {
                            skipSchedule(event.getId(), Schedule.ScheduleSkipType.GROUP);
                        }
                    });
        } else {
            selectView.addSheetItem(getString(R.string.scheduleSkipZone), ActionSheetDialog.SheetItemColor.Blue,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) throws ParseException {
                            skipSchedule(event.getId(), Schedule.ScheduleSkipType.ZONE);
                        }
                    })
                    .addSheetItem(getString(R.string.scheduleSkipAllZones), ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) throws ParseException {
                                    skipSchedule(event.getId(), Schedule.ScheduleSkipType.GROUP);
                                }
                            });
        }
        if (CurrentDeviceGroup.getCurrent().relationship() != Share.ShareRelationship.PLAYER) {
            selectView.addSheetItem(getString(R.string.scheduleToPreference), ActionSheetDialog.SheetItemColor.Blue,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Intent intent = new Intent();
                            intent.putExtra(getString(R.string.intent_key_preferences_zone), zone);
                            intent.putExtra(getString(R.string.intent_key_preferences_fromSchedule), true);
                            intent.setClass(context, ZonesPreferencesActivity.class);
                            startActivity(intent);
                        }
                    });
        }
        selectView.show();
    }

    /**
     * Sheet for a smart schedule that is watering: stopping it skips the schedule, and zone
     * preferences are offered except to PLAYER shares. Nothing is shown without a zone or group,
     * or for a virtual group.
     */
    private void setWateringSmartSchedule(CalendarEvent event) {
        final Zone zone = getEventZoneInfo(event);
        if (zone == null) return;
        if (CurrentDeviceGroup.getCurrent() == null) return;
        if (CurrentDeviceGroup.getCurrent().isVirtual()) {
            return;
        }
        ActionSheetDialog selectView = new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false)
                .addSheetItem(getString(R.string.scheduleStopWatering), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                stopWatering(event.getId(), false);
                            }
                        });
        if (CurrentDeviceGroup.getCurrent().relationship() != Share.ShareRelationship.PLAYER) {
            selectView.addSheetItem(getString(R.string.scheduleToPreference), ActionSheetDialog.SheetItemColor.Blue,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Intent intent = new Intent();
                            intent.putExtra(getString(R.string.intent_key_preferences_fromSchedule), true);
                            intent.putExtra(getString(R.string.intent_key_preferences_zone), zone);
                            intent.setClass(context, ZonesPreferencesActivity.class);
                            startActivity(intent);
                        }
                    });
        }
        selectView.show();
    }

    /**
     * Sheet for a finished smart schedule, shown only to shares other than PLAYER: a watering
     * report when the device condition holds, then zone preferences.
     */
    private void setExecutedSmartSchedule(CalendarEvent event) {
        final Zone zone = getEventZoneInfo(event);
        if (zone == null) return;
        if (CurrentDeviceGroup.getCurrent() == null) return;
        if (CurrentDeviceGroup.getCurrent().isVirtual()) {
            return;
        }
        if (CurrentDeviceGroup.getCurrent().relationship() != Share.ShareRelationship.PLAYER) {
            ActionSheetDialog selectView = new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                    .setCancelable(true).setCanceledOnTouchOutside(false);
            final Schedule schedule = Schedule.get(event.getId());
            // Here a PUMP needs only a recorded malfunction, and a SPARK needs non-negative
            // voltage and current.
            if (CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.SPARK &&
                    schedule.voltage >= 0 && schedule.current >= 0 || CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP &&
                    schedule.malfunction != Schedule.DeviceMalfunction.NONE) {
                selectView.addSheetItem(getString(R.string.scheduleToValveReport), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                showWateringDetails(schedule);
                            }
                        });
            }
            selectView.addSheetItem(getString(R.string.scheduleToPreference), ActionSheetDialog.SheetItemColor.Blue,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Intent intent = new Intent();
                            intent.putExtra(getString(R.string.intent_key_preferences_fromSchedule), true);
                            intent.putExtra(getString(R.string.intent_key_preferences_zone), zone);
                            intent.setClass(context, ZonesPreferencesActivity.class);
                            startActivity(intent);
                        }
                    });
            selectView.show();
        }
    }

    /**
     * Sheet for a program schedule that has not run. The skip items are added only for a real,
     * non-virtual group; the program settings item is always added.
     */
    private void setUnexecutedProgramSchedule(CalendarEvent event) {
        ActionSheetDialog selectView = new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false);
        if (CurrentDeviceGroup.getCurrent() != null && !CurrentDeviceGroup.getCurrent().isVirtual()) {
            selectView.addSheetItem(getString(R.string.scheduleSkipOne), ActionSheetDialog.SheetItemColor.Blue,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) throws ParseException {
                            skipSchedule(event.getId(), Schedule.ScheduleSkipType.SCHEDULE);
                        }
                    });
            if (CurrentDeviceGroup.getCurrent().zone_num == 1) {
                selectView.addSheetItem(getString(R.string.scheduleSkipDay), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                skipSchedule(event.getId(), Schedule.ScheduleSkipType.GROUP);
                            }
                        });
            } else {
                selectView.addSheetItem(getString(R.string.scheduleSkipZone), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                skipSchedule(event.getId(), Schedule.ScheduleSkipType.ZONE);
                            }
                        }).addSheetItem(getString(R.string.scheduleSkipAllZones), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                skipSchedule(event.getId(), Schedule.ScheduleSkipType.GROUP);
                            }
                        });
            }

        }
        selectView.addSheetItem(getString(R.string.scheduleToSetting), ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        getProgramSchedule(event.getId());
                    }
                });
        selectView.show();
    }

    /**
     * Sheet for a program schedule that is watering: stop it by skipping the schedule, or open the
     * program settings.
     */
    private void setWateringProgramSchedule(CalendarEvent event) {
        new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false)
                .addSheetItem(getString(R.string.scheduleStopWatering), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                stopWatering(event.getId(), false);
                            }
                        }).addSheetItem(getString(R.string.scheduleToSetting), ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        getProgramSchedule(event.getId());
                    }
                }).show();
    }

    /**
     * Sheet for a finished program schedule: a report item under the same device condition as
     * finished smart schedules, then the program settings.
     */
    private void setExecutedProgramSchedule(CalendarEvent event) {
        ActionSheetDialog selectView = new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false);
        final Schedule schedule = Schedule.get(event.getId());
        if (CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.SPARK &&
                schedule.voltage >= 0 && schedule.current >= 0 || CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP &&
                schedule.malfunction != Schedule.DeviceMalfunction.NONE) {
            selectView.addSheetItem(getString(R.string.scheduleToValveReport), ActionSheetDialog.SheetItemColor.Blue,
                    new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            showWateringDetails(schedule);
                        }
                    });
        }
        selectView.addSheetItem(getString(R.string.scheduleToSetting), ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        getProgramSchedule(event.getId());
                    }
                });
        selectView.show();
    }


    /**
     * Skip sheet for an unexecuted manual schedule on groups other than PIXIE. A virtual or
     * missing group sees a sheet with only its title.
     */
    private void setUnexecutedWateringManualSchedule(CalendarEvent event) {
        ActionSheetDialog selectView = new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false);
        if (CurrentDeviceGroup.getCurrent() != null && !CurrentDeviceGroup.getCurrent().isVirtual()) {
            if (CurrentDeviceGroup.getCurrent().zone_num == 1) {
                selectView.addSheetItem(getString(R.string.scheduleSkipDay), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                skipSchedule(event.getId(), Schedule.ScheduleSkipType.GROUP);
                            }
                        });
            } else {
                selectView.addSheetItem(getString(R.string.scheduleSkipZone), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                skipSchedule(event.getId(), Schedule.ScheduleSkipType.ZONE);
                            }
                        }).addSheetItem(getString(R.string.scheduleSkipAllZones), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                skipSchedule(event.getId(), Schedule.ScheduleSkipType.GROUP);
                            }
                        });
            }
        }
        selectView.show();
    }

    /**
     * Stopping a manual schedule that is watering goes through the manual path of stopWatering.
     */
    private void setWateringManualSchedule(CalendarEvent event) {
        new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false)
                .addSheetItem(getString(R.string.scheduleStopWatering), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                stopWatering(event.getId(), true);
                            }
                        }).show();
    }

    /**
     * Finished manual schedule: report only. onEventSelected checks the report condition before
     * calling this.
     */
    private void setWateredManualSchedule(CalendarEvent event) {
        final Schedule schedule = Schedule.get(event.getId());
        new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false).addSheetItem(getString(R.string.scheduleToValveReport), ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        showWateringDetails(schedule);
                    }
                }).show();
    }

    /**
     * For PIXIE manual schedules, the skip item stops watering through the manual path instead of
     * sending a skip.
     */
    private void cancelManualSchedule(CalendarEvent event) {
        new ActionSheetDialog(context).builder().setTitle(event.getTitle())
                .setCancelable(true).setCanceledOnTouchOutside(false)
                .addSheetItem(getString(R.string.scheduleSkipOne), ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                stopWatering(event.getId(), true);
                            }
                        }).show();
    }

    /**
     * Looks up the tapped schedule and opens its program's settings; nothing happens if the
     * schedule is not found.
     */
    private void getProgramSchedule(long durationId) {
        programSchedule = Schedule.get(durationId);
        if (programSchedule == null) return;
        handleProgramSettings();
    }

    /**
     * Sends a skip of the given scope for the schedule. On success the countdown starts, and the
     * loading dialog stays until a schedule-reload message redraws or the countdown times out. On
     * error the dialog closes and the error is shown.
     */
    private void skipSchedule(long durationId, Schedule.ScheduleSkipType type) {
        Schedule schedule = Schedule.get(durationId);
        if (schedule == null) return;
        progress.show();
        schedule.skip(type,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        initTask();
                        recallScheduleTimer.schedule(task, 10, 1000);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        ToastUtil.showException(context, error);
                    }
                });
    }

    /**
     * Automatic schedules are skipped with SCHEDULE scope. Manual ones use Schedule.stopWaterNow,
     * which is not given the schedule id. Success starts the same countdown as skipSchedule, and
     * failure also ends any running countdown.
     */
    private void stopWatering(long durationId, boolean manual) {
        Schedule schedule = Schedule.get(durationId);
        if (schedule == null) return;
        progress.show();
        if (!manual) {
            schedule.skip(Schedule.ScheduleSkipType.SCHEDULE,
                    new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            initTask();
                            recallScheduleTimer.schedule(task, 10, 1000);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progress != null) {
                                progress.dismiss();
                            }
                            stopTimer();
                            ToastUtil.showException(context, error);
                        }
                    });
        } else {
            Schedule.stopWaterNow(new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    initTask();
                    recallScheduleTimer.schedule(task, 10, 1000);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    stopTimer();
                    ToastUtil.showException(context, error);
                }
            });
        }
    }

    /**
     * Treats the schedule's reason as a program id and opens the first matching program in edit
     * mode. Otherwise it explains why there are no program settings, with different text for
     * virtual groups.
     */
    private void handleProgramSettings() {//get program
        ids = programSchedule.reason;
        cp = null;
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (null != currentDeviceGroup) {
            for (Program p : currentDeviceGroup.getPrograms()) {
                if (p.id == ids) {
                    cp = p;
                    Intent intent = new Intent(context, ProgramDetailsActivity.class);
                    intent.putExtra(getString(R.string.intent_key_programs_usage), getString(R.string.intent_value_program_edit));
                    intent.putExtra(getString(R.string.intent_key_programs), cp);
                    startActivity(intent);
                    break;
                }
            }
        }
        if (cp == null) {
            if (currentDeviceGroup.isVirtual()) {
                new android.app.AlertDialog.Builder(context).setMessage(getString(R.string.scheduleSkipFailOnReminder))
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show().setCanceledOnTouchOutside(false);
            } else {
                new android.app.AlertDialog.Builder(context).setMessage(getString(R.string.scheduleSkipFailOnProgram))
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show().setCanceledOnTouchOutside(false);
            }

        }
    }

    /**
     * Zone of the tapped schedule's zone_id, or null when the schedule is not found.
     */
    private Zone getEventZoneInfo(CalendarEvent event) {
        final Schedule schedule = Schedule.get(event.getId());
        if (schedule != null) {
            return Zone.get(schedule.zone_id);
        } else {
            return null;
        }
    }

    /**
     * The SPARK report rounds current to a whole number and voltage to one decimal, with units
     * from UnitManager. Valve status comes from current: below 70 open, above 1000 short,
     * otherwise normal. Current 45 and voltage 23.96 show 45, 24.0 and the open status. The PUMP
     * report shows a status from the malfunction, empty for NONE and for unlisted values.
     */
    private void showWateringDetails(Schedule schedule) {//查看浇水报告
        if (CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.SPARK) {
            String currentUnit = String.format("%.0f", schedule.current) + UnitManager.getCurrent();
            String voltageUnit = String.format("%.1f", schedule.voltage) + UnitManager.getVoltage();
            String status;
            if (schedule.current < 70.0F) {
                status = getString(R.string.ValveStatusOpen);
            } else if (schedule.current > 1000.0F) {
                status = getString(R.string.ValveStatusShort);
            } else {
                status = getString(R.string.ValveStatusNormal);
            }
            String content = getString(R.string.scheduleValveReportCurrent) + " " + currentUnit + "\n" + getString(R.string.scheduleValveReportVoltage) + " " + voltageUnit + "\n" + getString(R.string.scheduleValveReportStatus) + " " + status;
            new MaterialDialog.Builder(context)
                    .title(R.string.scheduleToValveReport)
                    .content(content)
                    .positiveText(R.string.okay)
                    .show();

        } else if (CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP) {
            String pump;
            switch (schedule.malfunction) {
                case NONE:
                    pump = "";
                    break;
                case WATER_SHORTAGE:
                    pump = getString(R.string.ValveStatusOutOfWater);
                    break;
                case WATER_PIPE_BLOCK:
                    pump = getString(R.string.ValveStatusWaterBlock);
                    break;
                default:
                    pump = "";
                    break;
            }
            String content = getString(R.string.scheduleValveReportStatus) + " " + pump;
            new MaterialDialog.Builder(context)
                    .title(R.string.scheduleToValveReport)
                    .content(content)
                    .positiveText(R.string.okay)
                    .show();
        }
    }


    /**
     * Handles the filter dialog. The two tabs switch which list is visible and highlighted, and
     * Clear all unchecks both adapters without applying. OK applies the choices, rebuilds
     * eventMap, reloads the calendar on currentCalendar, turns the filter icon red when any filter
     * is active and closes the dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.event_zones:
                eventZones.setBackgroundColor(Color.parseColor("#800FB4FF"));
                eventTypes.setBackgroundColor(Color.parseColor("#ffffff"));
                listview_zones.setVisibility(View.VISIBLE);
                listview_event_types.setVisibility(View.GONE);
                break;
            case R.id.event_types:
                eventTypes.setBackgroundColor(Color.parseColor("#800FB4FF"));
                eventZones.setBackgroundColor(Color.parseColor("#ffffff"));
                listview_event_types.setVisibility(View.VISIBLE);
                listview_zones.setVisibility(View.GONE);
                break;
            case R.id.clear_all:
                eventZoneSelectAdapter.selectZone.clear();
                eventTypeSelectAdapter.selectEventTypePosition.clear();
                eventZoneSelectAdapter.notifyDataSetChanged();
                eventTypeSelectAdapter.notifyDataSetChanged();
                isClearUpAll = true;
                break;
            case R.id.sure:
                // After Clear all, the static selection maps read by initFilterDatas are emptied
                // too, so OK applies no filter.
                if (isClearUpAll) {
                    EventZoneSelectAdapter.selectedZoneIds.clear();
                    EventTypeSelectAdapter.selectedEventTypes.clear();
                }
                initFilterDatas();
                initScheduleList();
                mAgendaCalendarView.initCurrentCalendar(currentCalendar);
                mAgendaCalendarView.loadEvents(eventMap);
                if (selectEventType.size() <= 0 && selectZone.size() <= 0) {
                    scheduleFilter.setBackgroundResource(R.drawable.filter_white);
                } else {
                    scheduleFilter.setBackgroundResource(R.drawable.filter_red);
                }
                selectEventDialog.dismiss();
                break;
        }
    }

    /**
     * Copies the static adapter maps into the filter lists. Each key is a list position and each
     * value is a zone id or an event type; entries with a null value are skipped. For example, {0:
     * 7L, 2: null} gives selectZone [7] and selectZoneInter [0].
     */
    private void initFilterDatas() {
        HashMap<Integer, Object> selectedZoneIds = EventZoneSelectAdapter.selectedZoneIds;
        selectZone.clear();
        selectZoneInter.clear();
        for (Map.Entry entry : selectedZoneIds.entrySet()) {
            if (entry.getValue() != null) {
                selectZoneInter.add((Integer) entry.getKey());
                selectZone.add((Long) entry.getValue());
            }
        }
        HashMap<Integer, Object> selectedEventTypes = EventTypeSelectAdapter.selectedEventTypes;
        selectEventType.clear();
        selectEventTypeInter.clear();
        for (Map.Entry entry : selectedEventTypes.entrySet()) {
            if (entry.getValue() != null) {
                selectEventType.add((Event.Reason_type) entry.getValue());
                selectEventTypeInter.add((Integer) entry.getKey());
            }
        }
    }

    /**
     * Returns whether the event's display time is after now, using the end time for events of 24
     * hours and the start time otherwise. A 24-hour skip starting at 06:00 counts as future until
     * it ends the next morning.
     */
    private boolean eventIsInFuture(Event event) {
        Date now = new Date();
        int hours = event.getDurationInHours();
        Date disPlay_date = event.start_time;
        if (hours == 24) {
            disPlay_date = event.end_time;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(event.date);
        cal.setTime(disPlay_date);
        if (cal.getTime().after(now)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Main-thread handler for the deferred first build and for the refresh after the fragment
     * becomes visible again.
     */
    private Handler mHandler = new Handler();
    /**
     * First build: initCalendarView(true) sets up the whole calendar.
     */
    private Runnable mLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            initCalendarView(true);
        }
    };
    /**
     * Refresh run when the fragment becomes visible with needUpdate set: menu visibility first,
     * then an events-only reload.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            initMenuView();
            initCalendarView(false);
        }
    };
    /**
     * Set when a message arrives while the fragment is hidden; onHiddenChanged consumes it.
     */
    private boolean needUpdate = false;
}
