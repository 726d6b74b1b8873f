/*
 * Provides the screen that creates or edits a watering program: the chosen zones with a run time
 * for each, a start time, a repeat mode, active months, a day interval, a start date and an on/off
 * switch. onCreate reads intent extras into fields, then initDate builds the picker labels,
 * initView finds the views and fills the form through setEditData or setAddData, and initList
 * attaches the click listeners. selectedZones, zoneList and zoneID2DurationMap hold the zone
 * choice and are shared with the list adapter. Each change to a zone or time calls initEndTimeView
 * to recompute the end time. save checks the form, copies it into program, sends it over Bluetooth
 * (BLE) or to the cloud, and then notifyProgramUpdate closes the screen.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import autovalue.shaded.com.google.common.common.collect.ObjectArrays;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.adapter.ProgramDetailsAdapter;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.Device.DeviceStatus;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.DeviceGroup.GroupType;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Program.RepeatOpt;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.DeviceUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ViewUtil;
import com.teldevio.home.utils.WateringTaskManager;
import com.teldevio.home.utils.WateringTaskManager.WateringTask;
import com.teldevio.home.utils.ble.BluetoothEvent;
import com.teldevio.home.utils.settingPopupTimeUtils.DatePicker;
import com.teldevio.home.utils.settingPopupTimeUtils.TimePicker;
import com.teldevio.home.view.ListViewForScrollView;
import com.teldevio.home.view.WheelView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static com.teldevio.home.utils.ComparatorDate.secondPlus;
import static com.teldevio.home.utils.DateStringUtil.getDateByString;
import static com.teldevio.home.utils.DateStringUtil.getDateString;
import static com.teldevio.home.utils.DateStringUtil.getSecondInt;
import static com.teldevio.home.utils.DateStringUtil.getTimeFromText;
import static com.teldevio.home.utils.DateStringUtil.months;

/**
 * A single onClick switches on the view id to handle every tap, including the save text in the top
 * bar. onItemClick opens the duration wheel for one zone row.
 */
public class ProgramDetailsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ProgramsDetail";
    /**
     * Request codes that onActivityResult matches on. PROGRAM_MONTHS, with value 3, is declared
     * further down with the other fields.
     */
    final public int PROGRAM_NAME = 1;
    final public int PROGRAM_ZONES = 2;
    /**
     * Ids of the chosen zones, in selection order. save and waterNow copy them into long arrays.
     * onActivityResult replaces the whole list with the one returned by the zone picker.
     */
    List<Long> selectedZones = new ArrayList<>();
    /**
     * Zone objects shown by the duration list, in the same order as selectedZones. The adapter is
     * built from this instance in initView, so every refill clears it and adds to it in place,
     * then calls notifyDataSetChanged.
     */
    List<Zone> zoneList = new ArrayList<>();
    /**
     * Run time per zone id, in minutes. A seconds choice is stored as a fraction, so 15 seconds
     * becomes 0.25. getTotalDuration treats a zone with no entry as defaultDurations (10 minutes).
     */
    private Map<Long, Double> zoneID2DurationMap = new HashMap<>();
    Context context;
    RelativeLayout program_details_name;
    TextView program_details_name_text;
    EditText text_program_name;
    RelativeLayout program_details_zones;
    TextView program_details_zones_text, zones_text;
    TextView program_duration;
    private ListViewForScrollView setting_programs_details_list;
    RelativeLayout program_details_time;
    TextView program_details_time_text;
    RelativeLayout program_details_endTime;
    private TextView program_details_endTime_text;
    RelativeLayout program_details_months;
    TextView program_details_months_text;
    TextView program_details_text1, program_details_text2, program_details_text3, program_details_text4, program_details_text5, program_details_text6;
    LinearLayout program_details_weekday;
    CheckBox program_details_checkbox1, program_details_checkbox2, program_details_checkbox3, program_details_checkbox4, program_details_checkbox5, program_details_checkbox6, program_details_checkbox7;
    LinearLayout weekly_layout1, weekly_layout2, weekly_layout3, weekly_layout4, weekly_layout5, weekly_layout6, weekly_layout7;
    RelativeLayout program_details_interval;
    TextView program_details_every_text;
    RelativeLayout program_details_startOn;
    TextView program_details_startOn_text;
    TextView start_on_text;
    Switch program_details_enabled;
    TextView programs_repeat_view;
    RelativeLayout relative_enabled;
    LinearLayout water_now, program_repeat_all, program_ble_repeat_all;
    TextView program_delete;
    TextView program_footer_title_view;
    /**
     * In edit mode this is the program being changed. onCreate replaces it with the intent extra,
     * so it can be null when adding.
     */
    Program editProgram = new Program();
    /**
     * Number of whole-minute choices on the duration wheel. onCreate raises it to 120 for TESTER
     * users before DURATION is sized from it.
     */
    public int MAX_DURATION_MINUTES = 60;
    /**
     * Seconds choices for PUMP groups, given as fractions of a minute. initDate multiplies each by
     * 60 and rounds, so 0.17 becomes 10, 0.33 (19.8) becomes 20, and 0.92 (55.2) becomes 55. This
     * gives the labels 10 to 55 seconds in steps of 5.
     */
    public double[] DURATION_SECONDS = {0.17, 0.25, 0.33, 0.42, 0.5, 0.58, 0.67, 0.75, 0.83, 0.92};
    /**
     * Labels for the duration wheel, "N minute(s)", with the ten seconds labels placed first for
     * PUMP groups. That gives 60 or 120 entries, or 70 or 130 for pumps. onItemClick compares a
     * row's text against these labels to preselect the wheel.
     */
    public String[] DURATION;

    WheelView wv;
    private MaterialDialog progress, progressDialog, bleErrorDialog;
    /**
     * Countdown timer for the water-now wait. initTask always swaps in a fresh Timer before
     * scheduling.
     */
    private Timer waterTimer = new Timer();
    private TimerTask task;
    /**
     * Seconds left in the water-now wait. The timer task lowers it once per tick.
     */
    private int recLen;
    /**
     * Row id of the zone whose duration dialog is open. onItemClick sets it, and the dialog's OK
     * handler uses it as the key into zoneID2DurationMap.
     */
    public static long select_id;
    /**
     * Repeat mode stored into program.repeat_opt at the end of save. Clicking a repeat tab in
     * onClick sets it, and one-time programs force it to NONE.
     */
    Program.RepeatOpt repeatType = Program.RepeatOpt.INTERVAL;
    /**
     * isRunTimeProgram marks a one-time program (repeat NONE). It comes from the intent, and
     * initView overwrites it from editProgram in edit mode. isBackupProgram is only read for
     * titles and for setting is_backup in save.
     */
    private boolean isRunTimeProgram = false, isBackupProgram = false;

    public final int MAX_INTERVAL_DAYS = 30;
    /**
     * Interval labels from "1 day" to "30 days". save reads the leading number back out of the
     * chosen label.
     */
    public String[] everyData = new String[MAX_INTERVAL_DAYS];

    private ProgramDetailsAdapter programs_detailsAdapter;
    /**
     * View holder of the row last tapped in onItemClick. The dialog's OK handler writes the chosen
     * label into it.
     */
    ProgramDetailsAdapter.ViewHolder holder;
    /**
     * The program that save fills in and sends. It comes from the intent_key_add_program extra, or
     * is a new Program if that extra is absent. In edit mode save copies id and is_backup into it
     * from editProgram.
     */
    Program program;
    public final int PROGRAM_MONTHS = 3;
    //通過獲取array的數組的形式拿到monthType的value值(String類型)  two
    String[] monthData;
    //通過boolean類型判斷是否需要打開相應的item項目  one
    boolean[] monthly = new boolean[12];
    private CurrentDeviceGroup currentDeviceGroup;
    //是否是手機端（ble），或者雲端（）
    private boolean isBle = false;
    /**
     * 启动intent的key
     */
    private String programSource = null;

    //用于开启页面后，自动修改按钮的颜色
    private boolean isBleConnect = false;
    /**
     * Run time in minutes given to each preselected zone in add mode, and used for any zone
     * missing from zoneID2DurationMap.
     */
    private final double defaultDurations = 10.0;
    /**
     * A yyyy-MM-dd start date from the intent. It is used only when programSource is
     * "programFromSchedule".
     */
    private String programStartOn = null;
    /**
     * "programsEdit" selects edit mode in initView and save. The intent_value_program_add string
     * sends save down the Program.save path; any other value uses update.
     */
    private String programsUsage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program_details);
        context = this;
        // The TESTER check must come before DURATION is sized on the next line, so that the longer
        // 120-minute list takes effect.
        if (User.get().role == User.UserRole.TESTER) {
            MAX_DURATION_MINUTES = 120;
        }
        DURATION = new String[MAX_DURATION_MINUTES];
        // Registers for MessageEvent and BluetoothEvent. onDestroy unregisters.
        EventBus.getDefault().register(this);

        programSource = getIntent().getStringExtra(getString(R.string.intent_key_program_source));
        programStartOn = getIntent().getStringExtra(getString(R.string.intent_key_program_startOn_time));
        programsUsage = getIntent().getStringExtra(getString(R.string.intent_key_programs_usage));
        isBackupProgram = getIntent().getBooleanExtra(getString(R.string.intent_value_program_backup), false);
        //如果是onetime就為true 其他類型就是false
        isRunTimeProgram = getIntent().getBooleanExtra(getString(R.string.intent_value_program_programType), false);
        // Null when adding a program. Code that reads editProgram only runs in edit mode, apart
        // from the delete click, which checks for null.
        editProgram = (Program) getIntent().getSerializableExtra(getString(R.string.intent_key_programs));
        program = (Program) getIntent().getSerializableExtra(getString(R.string.intent_key_add_program));
        if (program == null) {
            program = new Program();
        }
        monthData = getResources().getStringArray(R.array.monthType);
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // isBle stays false when there is no current device group.
        isBle = currentDeviceGroup != null && currentDeviceGroup.isBle();
        setRightText(getString(R.string.save), this);
        // Order matters. initDate fills everyData, which setAddData reads during initView.
        // initView creates the adapter and looks up the views that initList then attaches
        // listeners to.
        initDate();
        initView();
        initList();
        // For Bluetooth groups, reads the current connection once so that initBleView can set the
        // save and delete controls to match. Later changes arrive as BluetoothEvent.
        if (isBle) {
            isBleConnect = BleAPI.isConnect();
            initBleView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so events stop reaching this finished screen.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. intent_need_load_all_view closes the screen.
     * intent_key_device_status ends the water-now wait through successWaterOperation, the same
     * path the timeout takes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent messageEvent) {
        String message = messageEvent.getMessage();
        Log.i(TAG, "receive msg: " + message);
        if (getString(R.string.intent_need_load_all_view).equals(message)) {
            finish();
        } else if (getString(R.string.intent_key_device_status).equals(message)) {
            successWaterOperation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(BluetoothEvent event) {
        // Bluetooth off and disconnect move the screen to disconnected, and connect to connected.
        // Each acts only on a change of state, so repeated events do not stack dialogs.
        switch (event.getEventType()) {
            case BluetoothEvent.STATE_OFF:
            case BluetoothEvent.DEVICE_DISCONNECTED:
                if (isBleConnect) {
                    isBleConnect = false;
                    // The dialog is kept in a field so that a later DEVICE_CONNECTED can dismiss
                    // it if it is still showing.
                    bleErrorDialog = new MaterialDialog.Builder(context)
                            .content(getString(R.string.reconnectBleDevice))
                            .positiveText(R.string.okay).show();
                    initBleView();
                }
                break;
            case BluetoothEvent.DEVICE_CONNECTED:
                if (!isBleConnect) {
                    isBleConnect = true;
                    initBleView();
                    // The dialog may already have been closed by the user, so dismiss is only
                    // called while it is showing.
                    if (bleErrorDialog != null && bleErrorDialog.isShowing()) {
                        bleErrorDialog.dismiss();
                    }
                }
                break;
        }
    }

    /**
     * Builds the wheel labels with singular and plural units: 1 gives "1 minute", 2 gives "2
     * minutes", and the same for days. DURATION must already be sized, which onCreate does.
     */
    private void initDate() {
        //获取应该显示的时间
        for (int i = 1; i <= MAX_DURATION_MINUTES; i++) {
            if (i == 1) {
                DURATION[i - 1] = i + " " + getString(R.string.minute);
            } else {
                DURATION[i - 1] = i + " " + getString(R.string.minutes);
            }
        }
        // For PUMP groups, the seconds labels are put in front of the minute labels with Guava's
        // ObjectArrays.concat, so the wheel starts at "10 seconds". DURATION then points to the
        // new, longer array.
        if (currentDeviceGroup.device_type == DeviceGroup.GroupSerial.PUMP) {
            String[] seconds = new String[DURATION_SECONDS.length];
            for (int j = 0; j < DURATION_SECONDS.length; j++) {
                seconds[j] = Math.round(DURATION_SECONDS[j] * 60) + " " + getString(R.string.seconds);
            }
            DURATION = ObjectArrays.concat(seconds, DURATION, String.class);
        }
        for (int i = 1; i <= MAX_INTERVAL_DAYS; i++) {
            if (i == 1) {
                everyData[i - 1] = i + " " + getString(R.string.day);
            } else {
                everyData[i - 1] = i + " " + getString(R.string.days);
            }
        }
    }

    /**
     * Description:ble设备检测状态进行处理
     */
    private void initBleView() {
        controlRightText(isBleConnect);
        program_delete.setVisibility(isBleConnect ? View.VISIBLE : View.GONE);
    }


    /**
     * Description:根据开始时间与总时长计算并显示结束时间
     */
    private void initEndTimeView() {
        program.start_time = getTimeFromText(program_details_time_text);
        int totalDuration = getTotalDuration();
        Date date = secondPlus(program.start_time, totalDuration);
        if (getSecondInt(date) == 0) {
            program_details_endTime_text.setText(getDateString("HH:mm", date));
        } else {
            program_details_endTime_text.setText(getDateString("HH:mm:ss", date));
        }

    }

    /**
     * Returns the run length in seconds. min_schedule_gap is in minutes and falls between zones,
     * not after the last one. For non-ORGANIZE groups with zones of 10 and 10 minutes and a gap of
     * 1: 60*11 + 60*11 - 60 = 1260. ORGANIZE groups get that sum per device and return the
     * largest. Device A with 10 and 5 gives 960, device B with 20 gives 1200, so the result is
     * 1200. A device with no zones scores minus one gap and never wins, because result starts at
     * 0.
     */
    private int getTotalDuration() {
        int result = 0;
        if (currentDeviceGroup.group_type == GroupType.ORGANIZE) {
            for (Device device : Device.get()) {
                int restult = 0;
                for (Zone zone : zoneList) {
                    if (zone.device_id == device.id) {
                        // A zone missing from the map counts as defaultDurations (10 minutes). The
                        // += on an int truncates each added product toward zero.
                        Double duration = zoneID2DurationMap.get(zone.id) == null ? (Double) defaultDurations : zoneID2DurationMap.get(zone.id);
                        restult += 60 * (duration + currentDeviceGroup.setting.min_schedule_gap);
                    }
                }
                restult -= (currentDeviceGroup.setting.min_schedule_gap) * 60;
                if (restult > result) {
                    result = restult;
                }
            }
        } else {
            for (Zone zone : zoneList) {
                Double duration = zoneID2DurationMap.get(zone.id) == null ? defaultDurations : zoneID2DurationMap.get(zone.id);
                result += 60 * (duration + currentDeviceGroup.setting.min_schedule_gap);
            }
            // With an empty zoneList this branch returns minus one gap in seconds.
            result -= (currentDeviceGroup.setting.min_schedule_gap) * 60;
        }
        return result;
    }


    private void save() {
        // The group is read again because it may have changed while the screen was open. With no
        // group, save returns before any dialog is shown.
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) {
            return;
        }
        // The progress dialog cannot be cancelled by an outside touch. Every early return below
        // dismisses it before leaving.
        progress = new MaterialDialog.Builder(context)
                .content(R.string.progressDialogSaving)
                .canceledOnTouchOutside(false)
                .progress(true, 0).show();

        // In edit mode the program keeps its id and backup flag, and that id is excluded from the
        // duplicate-name check below. When adding, programId is 0.
        long programId;
        if (programsUsage.equals("programsEdit")) {
            programId = editProgram.id;
            program.id = editProgram.id;
            program.is_backup = editProgram.is_backup;
        } else {
            programId = 0;
        }
        // The intent flag can only set is_backup to true. It never clears the flag copied from an
        // edited program.
        if (isBackupProgram) {
            program.is_backup = isBackupProgram;
        }
        String name = text_program_name.getText().toString().trim();
        if (name.isEmpty()) {
            ToastUtil.Show(context, getString(R.string.ruleEmptyName));
            progress.dismiss();
            return;
        }
        // Names are compared exactly with equals, so case and inner spaces count. Only the entered
        // name is trimmed.
        for (Program e : Program.get())
            if (name.equals(e.name) && e.id != programId) {
                ToastUtil.Show(context, getString(R.string.ruleNameUsed));
                progress.dismiss();
                return;
            }

        program.name = name;
        // Virtual groups pick sensors instead of zones, so they get a different empty-selection
        // message.
        if (selectedZones.isEmpty()) {
            if (currentDeviceGroup.isVirtual()) {
                ToastUtil.Show(context, getString(R.string.toastUtilProgramsDetailNoSelectSensors));
            } else {
                ToastUtil.Show(context, getString(R.string.ruleEmptyZone));
            }
            progress.dismiss();
            return;
        }
        long[] intZoneId = new long[selectedZones.size()];
        for (int j = 0; j < selectedZones.size(); j++) {
            intZoneId[j] = selectedZones.get(j);
        }
        program.zones = intZoneId;
        program.enabled = true;
        // Must run before the limit and time checks, because the durations are read from the list
        // rows as they are displayed now.
        program.durations = getDuration();
        if (isProgramLimitReached()) {
            progress.dismiss();
            return;
        }
        // Virtual groups have no time row, so the start is today's date with hour, minute and
        // second set to zero.
        if (currentDeviceGroup.isVirtual()) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 00);
            cal.set(Calendar.SECOND, 00);
            cal.set(Calendar.MINUTE, 00);
            program.start_time = cal.getTime();
        } else {
            program.start_time = getTimeFromText(program_details_time_text);
        }
        program.monthly = monthly;

        // Start plus total seconds must pass SpriteUtils.isToday. For example, with start_time
        // dated today, 23:30 plus 40 minutes would end at 00:10 the next day and be refused with
        // programAcrossDay.
        int totalDuration = getTotalDuration();
        if (!SpriteUtils.isToday(
                secondPlus(program.start_time, totalDuration))) {
            ToastUtil.Show(context, getString(R.string.programAcrossDay));
            progress.dismiss();
            return;
        }
        // Index 0 takes checkbox2, and checkbox1 goes last at index 6. setEditData reads the array
        // back with the same mapping, so the two must change together.
        boolean[] weekData = new boolean[]{
                program_details_checkbox2.isChecked(),
                program_details_checkbox3.isChecked(),
                program_details_checkbox4.isChecked(),
                program_details_checkbox5.isChecked(),
                program_details_checkbox6.isChecked(),
                program_details_checkbox7.isChecked(),
                program_details_checkbox1.isChecked()
        };
        program.weekly = weekData;

        // Takes the number in front of the interval label, so "3 days" gives 3. The label must
        // start with a number, or parseInt throws.
        String[] nums = program_details_every_text.getText().toString().trim().split(" ");
        if (nums != null) {
            program.interval_days = Integer.parseInt(nums[0]);
        } else {
            program.interval_days = 1;
        }
        // start_on is read from the yyyy-MM-dd label, and end_on is set 50 years later. If parsing
        // fails, only the stack trace is printed, and both fields keep whatever values program
        // already had.
        String body = program_details_startOn_text.getText().toString().trim();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date start_on = df.parse(body);
            program.start_on = start_on;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start_on);
            calendar.add(Calendar.YEAR, 50);
            Date endOn = calendar.getTime();
            program.end_on = endOn;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        program.enabled = program_details_enabled.isChecked();

        // On Bluetooth an enabled program is refused while WateringTaskManager reports its
        // watering task as running. The message shows the current time.
        if (isBle) {
            if (program.enabled) {
                WateringTask wateringTask = program.getWateringTask();
                if (WateringTaskManager.getInstance().isWateringNow(wateringTask)) {
                    Date curruntDate = new Date();
                    String textDescription = getString(R.string.programEarlierThanCurrentTimer) + curruntDate;
                    new MaterialDialog.Builder(context).content(textDescription).positiveText(R.string.okay).show();
                    progress.dismiss();
                    return;
                }
            }
        } else {
            // A cloud one-time program gets repeat NONE and must start strictly later, to the
            // minute, than a reference time. For the first device type, the reference is the
            // present moment when the master device is a Zigbee model or ONLINE. For PUMP it is
            // the present moment when the master is ONLINE. Otherwise the reference is the group's
            // next sync time. Every other device type always compares against the present moment.
            if (isRunTimeProgram) {
                repeatType = RepeatOpt.NONE;
                String date = DateStringUtil.getFullStringFromDateTime(currentDeviceGroup.next_sync().local_date, currentDeviceGroup.next_sync().local_time);
                String formatterStr = "yyyy-MM-dd HH:mm:ss";
                Date nextSycTimer = getDateByString(formatterStr, date);
                switch (currentDeviceGroup.device_type) {
                    //Pixie
                    case PIXIE:
                        //判斷是否是雙模 混合設備
                        if (currentDeviceGroup.getMasterDevice().isZigbeeDevice(currentDeviceGroup.getMasterDevice().model) || currentDeviceGroup.getMasterDevice().status == DeviceStatus.ONLINE) {
                            Date currentDate = new Date();
                            if (!startIsLaterThan(currentDate)) {
                                String textDescription = getString(R.string.programOneTimeEarlierThanNextSyncTimer) + " " + currentDate;
                                new MaterialDialog.Builder(context).content(textDescription).positiveText(R.string.okay).show();
                                progress.dismiss();
                                return;
                            }
                        } else {
                            if (!startIsLaterThan(nextSycTimer)) {
                                String textDescription = getString(R.string.programOneTimeEarlierThanNextSyncTimer) + " " + date;
                                new MaterialDialog.Builder(context).content(textDescription).positiveText(R.string.okay).show();
                                progress.dismiss();
                                return;
                            }
                        }
                        break;
                    case PUMP:
                        if (currentDeviceGroup.getMasterDevice().status == DeviceStatus.ONLINE) {
                            Date currentDate = new Date();
                            if (!startIsLaterThan(currentDate)) {
                                String textDescription = getString(R.string.programOneTimeEarlierThanNextSyncPump) + " " + currentDate;
                                new MaterialDialog.Builder(context).content(textDescription).positiveText(R.string.okay).show();
                                progress.dismiss();
                                return;
                            }
                        } else {
                            if (!startIsLaterThan(nextSycTimer)) {
                                String textDescription = getString(R.string.programOneTimeEarlierThanNextSyncPump) + " " + date;
                                new MaterialDialog.Builder(context).content(textDescription).positiveText(R.string.okay).show();
                                progress.dismiss();
                                return;
                            }
                        }
                        break;
                    // Jasmine Lotus 等控制器
                    default:
                        Date currentDate = new Date();
                        boolean isLate = startIsLaterThan(currentDate);
                        Log.i("nextSyc", Boolean.toString(isLate));
                        if (!isLate) {
                            String textDescription = getString(R.string.programOneTimeEarlierThanNextSyncController) + " " + currentDate;
                            new MaterialDialog.Builder(context).content(textDescription).positiveText(R.string.okay).show();
                            progress.dismiss();
                            return;
                        }
                }
            }
        }
        // The repeat mode is written last, after the one-time branch may have set repeatType to
        // NONE.
        program.repeat_opt = repeatType;
        // Passes a null listener while the request runs. Both error callbacks below set this
        // activity as the listener again.
        setRightText(getString(R.string.save), null);

        // The add path calls Program.save and the edit path calls update. Both go over Bluetooth
        // or the network depending on isBle, and on success notifyProgramUpdate closes the screen.
        if (programsUsage != null && programsUsage.equals(getString(R.string.intent_value_program_add))) {
            program.save(isBle, new Response.Listener<Program>() {
                @Override
                public void onResponse(Program response) {
                    progress.dismiss();
                    notifyProgramUpdate();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setRightText(getString(R.string.save), ProgramDetailsActivity.this);
                    ToastUtil.showException(context, error);
                    progress.dismiss();
                }
            });
        } else {
            program.update(isBle, new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    progress.dismiss();
                    notifyProgramUpdate();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    setRightText(getString(R.string.save), ProgramDetailsActivity.this);
                    ToastUtil.showException(context, error);
                }
            });
        }
    }

    /**
     * Only Bluetooth groups have a limit. It counts enabled, non-manual programs other than this
     * one by id, plus this one if it is enabled, and refuses any total above 8. With 8 others
     * enabled, the total is 9 and a dialog is shown. With 7, the total is 8 and the save is
     * allowed.
     */
    public boolean isProgramLimitReached() {
        if (!isBle) {
            return false;
        }
        List<Program> enabledProgramList = new ArrayList<Program>();
        for (Program e : Program.get()) {
            if (e.enabled && !e.is_manual && e.id != program.id) {
                enabledProgramList.add(e);
            }
        }
        int programNum = enabledProgramList.size();
        if (this.program.enabled) {
            programNum = programNum + 1;
        }
        boolean reached = programNum > 8;
        if (reached) {
            new MaterialDialog.Builder(context)
                    .content(String.format(getString(R.string.programLimitMax), 8))
                    .positiveText(R.string.okay)
                    .show();
        }
        return reached;
    }


    /**
     * Bluetooth pushes the program list through BleAPI.updatePrograms and finishes on success; a
     * failure shows a dialog whose OK also finishes. The cloud path sends an MQTT notice, then
     * shows the success toast and closes without waiting for a reply.
     */
    private void notifyProgramUpdate() {
        if (isBle) {
            BleAPI.updatePrograms(result -> {
                if (!result) {
                    new MaterialDialog.Builder(context)
                            .content(getString(R.string.bleUpdateFailed))
                            .positiveText(R.string.okay)
                            .onPositive((dialog, which) -> finish())
                            .show();
                } else {
                    ToastUtil.Show(context, getString(R.string.commonSuccess));
                    finish();
                }
            });
        } else {
            MqttAPI.notifyProgramUpdate();
            ToastUtil.Show(context, getString(R.string.commonSuccess));
            finish();
        }
    }


    /**
     * Returns one value per adapter row, in minutes and in adapter order, which save pairs with
     * selectedZones. Virtual groups get 60 for every row. Other rows are read from the y-th child
     * view, so every row must be laid out and its child index must equal its position. A label
     * such as "15 seconds" gives 0.25, and "5 minutes" gives 5.0.
     */
    private double[] getDuration() {
        int count = programs_detailsAdapter.getCount();
        double duration[] = new double[count];
        for (int y = 0; y < count; y++) {
            if (currentDeviceGroup.isVirtual()) {
                duration[y] = 60;
            } else {
                View View = setting_programs_details_list.getChildAt(y);
                ProgramDetailsAdapter.ViewHolder tag = (ProgramDetailsAdapter.ViewHolder) View.getTag();
                String text = tag.item_details_zones_text2.getText().toString().trim();
                String[] strings = text.split(" ");
                // The unit is compared with the localized seconds string. "minute" and "minutes"
                // both fall to the else branch and are kept as whole minutes.
                if (strings[1].equals(getString(R.string.seconds))) {
                    duration[y] = Double.parseDouble(strings[0]) / 60;
                } else {
                    duration[y] = Double.parseDouble(strings[0]);
                }
            }
        }
        return duration;

    }


    /**
     * Builds the start moment from the date in program.start_on and the hour and minute in
     * program.start_time. It compares year, month, day, hour and minute in that order, so seconds
     * are ignored and an equal minute counts as not later. With the reference at 14:30:45 on the
     * same day, a 14:30 start gives false and 14:31 gives true.
     */
    private boolean startIsLaterThan(Date currruntTimer) {
        boolean isLater;
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(currruntTimer);
        Calendar cal = Calendar.getInstance();
        cal.setTime(program.start_on);
        Calendar time2 = Calendar.getInstance();
        time2.setTime(program.start_time);
        if (cal.get(Calendar.YEAR) > currentCal.get(Calendar.YEAR)) {
            isLater = true;
        } else if (cal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR) &&
                (cal.get(Calendar.MONTH) > currentCal.get(Calendar.MONTH)
                        || (cal.get(Calendar.MONTH) == currentCal.get(Calendar.MONTH)
                        && (cal.get(Calendar.DATE) > currentCal.get(Calendar.DATE)
                        || (cal.get(Calendar.DATE) == currentCal.get(Calendar.DATE)
                        && (time2.get(Calendar.HOUR_OF_DAY) > currentCal.get(Calendar.HOUR_OF_DAY)
                        || (time2.get(Calendar.HOUR_OF_DAY) == currentCal.get(Calendar.HOUR_OF_DAY)
                        && time2.get(Calendar.MINUTE) > currentCal.get(Calendar.MINUTE)))))))) {
            isLater = true;
        } else {
            isLater = false;
        }
        return isLater;
    }


    //設置界面上顯示的數據信息
    private void setEditData() {
        text_program_name.setText(editProgram.name);
        if (currentDeviceGroup != null) {
            selectedZones.clear();
            zoneList.clear();
            zoneID2DurationMap.clear();
            // zones and durations in editProgram share one index, so each zone's run time goes
            // into the map under its own id. The three collections are cleared first so they
            // rebuild in order.
            for (int i = 0; i < editProgram.zones.length; i++) {
                Zone item = Zone.get(editProgram.zones[i]);
                selectedZones.add(item.id);
                zoneList.add(item);
                zoneID2DurationMap.put(item.id, editProgram.durations[i]);
            }
            // The adapter holds zoneList and the map, so the rows show the refilled data only
            // after this call.
            programs_detailsAdapter.notifyDataSetChanged();
            zonesText();
        }
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date time = editProgram.start_time;
        program_details_time_text.setText(df.format(time));

        // The end time comes from the saved program rather than from getTotalDuration, and seconds
        // appear only when they are nonzero.
        Date date = editProgram.end_time();
        if (getSecondInt(date) == 0) {
            program_details_endTime_text.setText(getDateString("HH:mm", date));
        } else {
            program_details_endTime_text.setText(getDateString("HH:mm:ss", date));
        }

        boolean[] month_status = editProgram.monthly;
        // The month flags now refer to the edited program's own array, which months() turns into
        // the summary text.
        monthly = month_status;
        months(monthData, month_status, program_details_months_text, context);
        // One-time programs have no month filter, so the months row is hidden.
        if (editProgram.repeat_opt == RepeatOpt.NONE) {
            program_details_months.setVisibility(View.GONE);
        }
        // Reads the weekday flags back in the order save wrote them: indices 0 to 5 go to
        // checkboxes 2 to 7, and index 6 goes to checkbox 1.
        boolean[] booleans = editProgram.weekly;
        program_details_checkbox2.setChecked(booleans[0]);
        program_details_checkbox3.setChecked(booleans[1]);
        program_details_checkbox4.setChecked(booleans[2]);
        program_details_checkbox5.setChecked(booleans[3]);
        program_details_checkbox6.setChecked(booleans[4]);
        program_details_checkbox7.setChecked(booleans[5]);
        program_details_checkbox1.setChecked(booleans[6]);
        int weekName = editProgram.interval_days;
        if (weekName == 1) {
            program_details_every_text.setText(weekName + " " + (getString(R.string.day)));
        } else {
            program_details_every_text.setText(weekName + " " + (getString(R.string.days)));
        }
        Date startOn = editProgram.start_on;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String statString = simpleDateFormat.format(startOn);
        program_details_startOn_text.setText(statString);
        program_details_enabled.setChecked(editProgram.enabled);
        program_details_text3.setBackgroundResource(R.drawable.programs_tab_interval1);
        program_details_text4.setBackgroundResource(R.drawable.programs_tab_even1);
        relative_enabled.setVisibility(View.VISIBLE);

        // Water now is offered only for an ONLINE, non-virtual, non-Bluetooth group, and not for a
        // backup program.
        DeviceStatus deviceStatus = DeviceUtil.getDeviceStatus();
        if (currentDeviceGroup == null || deviceStatus != DeviceStatus.ONLINE
                || currentDeviceGroup.isVirtual()
                || isBle
                || editProgram.is_backup) {
            water_now.setVisibility(View.GONE);
        } else {
            water_now.setVisibility(View.VISIBLE);
        }

        // Calls onClick on the matching tab, which highlights it and sets repeatType. This works
        // before initList because the call is direct, not through a listener. Bluetooth groups use
        // their own interval tab (text5) and weekly tab (text6). NONE keeps the repeatType that
        // initView already set and hides all repeat controls.
        switch (editProgram.repeat_opt) {
            case INTERVAL:
                if (isBle) {
                    onClick(program_details_text5);
                } else {
                    onClick(program_details_text2);
                }
                break;
            case WEEKLY:
                if (isBle) {
                    onClick(program_details_text6);
                } else {
                    onClick(program_details_text1);
                }
                break;
            case ODDDAY:
                onClick(program_details_text4);
                break;
            case EVENDAY:
                onClick(program_details_text3);
                break;
            case NONE:
                program_repeat_all.setVisibility(View.GONE);
                programs_repeat_view.setVisibility(View.GONE);
                program_details_interval.setVisibility(View.GONE);
                break;
        }
    }

    //設置界面上顯示的數據信息
    private void setAddData() {
        // Formats the incoming start time, then parses the label back, so that program.start_time
        // holds exactly the value the time row shows.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date time = program.start_time;
        program_details_time_text.setText(df.format(time));
        program.start_time = getTimeFromText(program_details_time_text);
        if (currentDeviceGroup != null) {
            // A new program starts with every enabled zone selected, each at defaultDurations. The
            // end time is computed straight away from these values.
            List<Zone> zones = Zone.getEnabledZones();
            selectedZones.clear();
            zoneList.clear();
            zoneID2DurationMap.clear();
            for (Zone zone : zones) {
                selectedZones.add(zone.id);
                zoneList.add(zone);
                zoneID2DurationMap.put(zone.id, defaultDurations);
            }
            int totalDuration = getTotalDuration();
            Date date = secondPlus(program.start_time, totalDuration);
            if (getSecondInt(date) == 0) {
                program_details_endTime_text.setText(getDateString("HH:mm", date));
            } else {
                program_details_endTime_text.setText(getDateString("HH:mm:ss", date));
            }
        }
        programs_detailsAdapter.notifyDataSetChanged();
        zonesText();
        // Every month is on by default.
        for (int k = 0; k < monthly.length; k++) {
            monthly[k] = true;
        }
        months(monthData, monthly, program_details_months_text, this);
        program_details_enabled.setChecked(true);
        // everyData[2] is "3 days", the default interval.
        program_details_every_text.setText(everyData[2]);

        // One-time programs hide all repeat, month and interval controls and use repeat NONE.
        if (isRunTimeProgram) {
            program_repeat_all.setVisibility(View.GONE);
            programs_repeat_view.setVisibility(View.GONE);
            program_details_months.setVisibility(View.GONE);
            program_details_interval.setVisibility(View.GONE);
            repeatType = RepeatOpt.NONE;
        }
        // Programs opened from the schedule show the even and odd tabs. They use the start date
        // passed in the intent, or today if none was passed. All other sources start today.
        if (programSource != null && programSource.equals("programFromSchedule")) {
            program_details_text3.setVisibility(View.VISIBLE);
            program_details_text4.setVisibility(View.VISIBLE);
            if (programStartOn != null) {
                program_details_startOn_text.setText(programStartOn);
            } else {
                Date now = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String timeString = simpleDateFormat.format(now);
                program_details_startOn_text.setText(timeString);
            }
        } else {
            Date now = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String timeString = simpleDateFormat.format(now);
            program_details_startOn_text.setText(timeString);
        }
    }

    /**
     * Two or more selections show a count with the sensors or zones label, for example "3 " plus
     * settingZonesCell. One shows that zone's name from zoneList, and none clears the text.
     */
    private void zonesText() {
        if (selectedZones.size() >= 2) {
            if (currentDeviceGroup.isVirtual()) {
                program_details_zones_text.setText(selectedZones.size() + " " + getString(R.string.settingSensorsCell));
            } else {
                program_details_zones_text.setText(selectedZones.size() + " " + getString(R.string.settingZonesCell));
            }
        }
        if (selectedZones.size() == 1) {
            String name = zoneList.get(0).getName();
            program_details_zones_text.setText(name);
        }
        if (selectedZones.size() == 0) {
            program_details_zones_text.setText("");
        }
    }

    private void initView() {
        program_details_name = (RelativeLayout) findViewById(R.id.program_details_name);
        text_program_name = (EditText) findViewById(R.id.text_program_name);
        program_details_zones = (RelativeLayout) findViewById(R.id.program_details_zones);
        program_details_zones_text = (TextView) findViewById(R.id.programs_detail_zones_text);
        zones_text = (TextView) findViewById(R.id.zones_title);
        program_duration = (TextView) findViewById(R.id.program_duration);
        setting_programs_details_list = (ListViewForScrollView) findViewById(R.id.setting_programs_details_list);
        // The adapter gets the same list and map that the rest of this screen changes in place.
        programs_detailsAdapter = new ProgramDetailsAdapter(zoneList, zoneID2DurationMap);
        setting_programs_details_list.setAdapter(programs_detailsAdapter);
        program_details_time = (RelativeLayout) findViewById(R.id.program_details_time);
        program_details_time_text = (TextView) findViewById(R.id.programs_details_time_text);
        program_details_endTime = (RelativeLayout) findViewById(R.id.program_details_endTime);
        program_details_endTime_text = (TextView) findViewById(R.id.program_details_endTime_text);
        program_details_months = (RelativeLayout) findViewById(R.id.program_details_months);
        program_details_months_text = (TextView) findViewById(R.id.program_details_months_text);
        program_details_text1 = (TextView) findViewById(R.id.program_details_text1);
        program_details_text2 = (TextView) findViewById(R.id.program_details_text2);
        program_details_text3 = (TextView) findViewById(R.id.program_details_text3);
        program_details_text4 = (TextView) findViewById(R.id.program_details_text4);
        program_details_text5 = (TextView) findViewById(R.id.program_details_text5);
        program_details_text6 = (TextView) findViewById(R.id.program_details_text6);
        program_details_weekday = (LinearLayout) findViewById(R.id.program_details_weekday);
        program_details_checkbox1 = (CheckBox) findViewById(R.id.program_details_chekbox1);
        program_details_checkbox2 = (CheckBox) findViewById(R.id.program_details_chekbox2);
        program_details_checkbox3 = (CheckBox) findViewById(R.id.program_details_chekbox3);
        program_details_checkbox4 = (CheckBox) findViewById(R.id.program_details_chekbox4);
        program_details_checkbox5 = (CheckBox) findViewById(R.id.program_details_chekbox5);
        program_details_checkbox6 = (CheckBox) findViewById(R.id.program_details_chekbox6);
        program_details_checkbox7 = (CheckBox) findViewById(R.id.program_details_chekbox7);

        weekly_layout1 = findViewById(R.id.weekly_layout1);
        weekly_layout2 = findViewById(R.id.weekly_layout2);
        weekly_layout3 = findViewById(R.id.weekly_layout3);
        weekly_layout4 = findViewById(R.id.weekly_layout4);
        weekly_layout5 = findViewById(R.id.weekly_layout5);
        weekly_layout6 = findViewById(R.id.weekly_layout6);
        weekly_layout7 = findViewById(R.id.weekly_layout7);

        program_details_interval = (RelativeLayout) findViewById(R.id.program_details_interval);
        program_details_every_text = (TextView) findViewById(R.id.program_details_every_text);
        program_details_startOn = (RelativeLayout) findViewById(R.id.program_details_starton);
        program_details_startOn_text = (TextView) findViewById(R.id.program_details_starton_text);
        start_on_text = (TextView) findViewById(R.id.start_on_text);
        program_details_enabled = (Switch) findViewById(R.id.program_details_toogle);
        program_repeat_all = (LinearLayout) findViewById(R.id.program_repeat_all);
        program_ble_repeat_all = (LinearLayout) findViewById(R.id.program_ble_repeat_all);
        programs_repeat_view = (TextView) findViewById(R.id.program_repeat_view);
        relative_enabled = (RelativeLayout) findViewById(R.id.relative_enabled);
        water_now = (LinearLayout) this.findViewById(R.id.program_water_now);
        program_delete = (TextView) this.findViewById(R.id.program_delete);
        program_footer_title_view = findViewById(R.id.program_footer_title_view);

        // A group with a single zone gets no zone picker row.
        if (currentDeviceGroup.zone_num == 1) {
            program_details_zones.setVisibility(View.GONE);
        }
        // The Next key hides the keyboard. Returning false leaves the default action to run as
        // well.
        text_program_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });

        // In edit mode, repeatType and isRunTimeProgram come from the saved program and override
        // the intent flag. The title depends on one-time, virtual, backup or regular, in that
        // order.
        if (programsUsage.equals("programsEdit")) {
            repeatType = editProgram.repeat_opt;
            if (repeatType == RepeatOpt.NONE) {
                setTitle(getString(R.string.onetimeFormEditNav));
                isRunTimeProgram = true;
            } else {
                if (currentDeviceGroup.isVirtual()) {
                    setTitle(getString(R.string.reminderFormEditNav));
                } else if (editProgram.is_backup) {
                    setTitle(getString(R.string.backupProgramFormEditNav));
                } else {
                    setTitle(getString(R.string.programFormEditNav));
                }
                isRunTimeProgram = false;
            }
            program_delete.setVisibility(View.VISIBLE);
            setEditData();
        } else {
            // The add-mode title follows the same priority: one-time, then virtual, then backup,
            // then regular.
            if (isRunTimeProgram) {
                setTitle(getString(R.string.onetimeFormNewNav));
            } else if (currentDeviceGroup.isVirtual()) {
                setTitle(getString(R.string.reminderFormNewNav));
            } else if (isBackupProgram) {
                setTitle(getString(R.string.backupProgramFormNewNav));
            } else {
                setTitle(getString(R.string.programFormNewNav));
            }
            setAddData();
        }

        // This runs after setEditData or setAddData, so the visibility set here overrides theirs.
        // Virtual groups hide durations and times. Recurring Bluetooth programs swap in the
        // Bluetooth repeat tabs and hide the footer.
        if (currentDeviceGroup.isVirtual()) {
            program_duration.setVisibility(View.GONE);
            setting_programs_details_list.setVisibility(View.GONE);
            program_details_time.setVisibility(View.GONE);
            program_details_endTime.setVisibility(View.GONE);
            zones_text.setText(getString(R.string.settingSensorsCell));
        } else if (isBle && repeatType != RepeatOpt.NONE) {
            program_ble_repeat_all.setVisibility(View.VISIBLE);
            program_repeat_all.setVisibility(View.GONE);
            program_footer_title_view.setVisibility(View.GONE);
        }

        // The footer text and start-date label depend on one-time versus recurring. The one-time
        // footer text is set only for irrigation controllers.
        if (isRunTimeProgram) {
            if (currentDeviceGroup != null && currentDeviceGroup.getMasterDevice().category == Device.DeviceCategory.IRRIGATION_CONTROLLER) {
                program_footer_title_view.setText(R.string.programOneTimeCalendarExplanation);
            }
            start_on_text.setText(getString(R.string.ruleFormRunDayCell));
        } else {
            program_footer_title_view.setText(R.string.programCalendarExplanationRegular);
            start_on_text.setText(getString(R.string.ruleFormStartDayCell));
        }
        // Runs last, so the read-only limits apply to the final state of the views.
        permissionSetting();
    }

    //权限的设置
    private void permissionSetting() {
        if (currentDeviceGroup == null) {
            return;
        }
        // PLAYER relationships get a read-only form. The children of the repeat and weekday
        // containers are disabled one by one, because on Android disabling a parent does not
        // disable its children. Save is cleared with a null listener and delete is hidden.
        if (currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
            //除了分享
            text_program_name.setEnabled(false);
            program_details_zones.setEnabled(false);
            setting_programs_details_list.setEnabled(false);
            program_details_time.setEnabled(false);
            program_details_months.setEnabled(false);
            //每天，间隔，时间重复
            program_repeat_all.setEnabled(false);
            for (int j = 0; j < program_repeat_all.getChildCount(); j++) {
                program_repeat_all.getChildAt(j).setEnabled(false);
            }
            program_details_interval.setEnabled(false);
            program_details_weekday.setEnabled(false);
            for (int k = 0; k < program_details_weekday.getChildCount(); k++) {
                program_details_weekday.getChildAt(k).setEnabled(false);
            }
            program_details_startOn.setEnabled(false);
            program_details_enabled.setClickable(false);
            program_delete.setVisibility(View.GONE);
            findViewById(R.id.program_details_image2).setVisibility(View.GONE);
            findViewById(R.id.program_details_image3).setVisibility(View.GONE);
            setRightText("", null);
            //设置退出按钮
            bindExit();
        } else {
            //设置返回按钮
            bindCancel();
        }
    }

    /**
     * Every control uses this activity as its listener. The save text in the top bar is registered
     * separately through setRightText.
     */
    private void initList() {
        program_details_name.setOnClickListener(this);
        program_details_zones.setOnClickListener(this);
        setting_programs_details_list.setOnItemClickListener(this);
        program_details_time.setOnClickListener(this);
        program_details_months.setOnClickListener(this);
        program_details_text1.setOnClickListener(this);
        program_details_text2.setOnClickListener(this);
        program_details_text3.setOnClickListener(this);
        program_details_text4.setOnClickListener(this);
        program_details_text5.setOnClickListener(this);
        program_details_text6.setOnClickListener(this);
        program_details_interval.setOnClickListener(this);
        program_details_startOn.setOnClickListener(this);
        water_now.setOnClickListener(this);
        program_delete.setOnClickListener(this);

        weekly_layout1.setOnClickListener(this);
        weekly_layout2.setOnClickListener(this);
        weekly_layout3.setOnClickListener(this);
        weekly_layout4.setOnClickListener(this);
        weekly_layout5.setOnClickListener(this);
        weekly_layout6.setOnClickListener(this);
        weekly_layout7.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // One Intent serves both the zone picker and the month picker branches.
        Intent intent = new Intent();
        switch (v.getId()) {

            // Splits the yyyy-MM-dd label into year, month and day for the picker, which offers
            // the years 2000 to 2050. The picked strings are joined again with "-", which is the
            // form save parses.
            case R.id.program_details_starton:
                String body = program_details_startOn_text.getText().toString().trim();
                String[] data = body.split("-");
                int year = Integer.parseInt(data[0]);
                int month = Integer.parseInt(data[1]);
                int date = Integer.parseInt(data[2]);
                DatePicker picker = new DatePicker(this);
                picker.setLabel("-", "-", "");
                picker.setRange(2000, 2050);
                picker.setSelectedItem(year, month, date);
                picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
                    @Override
                    public void onDatePicked(String year, String month, String day) {
                        program_details_startOn_text.setText(year + "-" + month + "-" + day);
                    }
                });
                picker.show();
                break;
            // Passes the current ids. The picker's answer comes back in onActivityResult under
            // PROGRAM_ZONES.
            case R.id.program_details_zones:
                intent.setClass(this, ProgramZonesActivity.class);
                intent.putExtra(getString(R.string.intent_key_selected_zone), (Serializable) selectedZones);
                startActivityForResult(intent, PROGRAM_ZONES);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            // The label must be "HH:mm". After a pick, initEndTimeView refreshes the end time and
            // program.start_time.
            case R.id.program_details_time:
                body = program_details_time_text.getText().toString().trim();
                data = body.split(":");
                TimePicker pickerTime = new TimePicker(this, 0);
                pickerTime.setTopLineVisible(false);
                pickerTime.setSelectedItem(data[0], data[1]);
                pickerTime.setOnTimePickListener(new TimePicker.OnTimePickListener() {
                    @Override
                    public void onTimePicked(String hour, String minute) {
                        program_details_time_text.setText(hour + ":" + minute);
                        initEndTimeView();
                    }
                });
                pickerTime.show();
                break;
            // Sends the current flags and month names. The answer returns under PROGRAM_MONTHS.
            case R.id.program_details_months:
                intent.setClass(this, MultiSelectActivity.class);
                intent.putExtra(getString(R.string.intent_key_select_list), monthly);
                intent.putExtra(getString(R.string.intent_key_list_data), monthData);
                intent.putExtra(getString(R.string.intent_key_select_title), getString(R.string.commonMonths));
                startActivityForResult(intent, PROGRAM_MONTHS);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            // Each repeat tab calls initRepeat to reset all six tabs, then highlights itself and
            // sets repeatType. Weekly tabs show the weekday row, interval tabs show the interval
            // row, and the even and odd tabs show neither.
            case R.id.program_details_text1:
                initRepeat();
                program_details_weekday.setVisibility(View.VISIBLE);
                program_details_text1.setBackgroundResource(R.drawable.programs_tab_interval2);
                program_details_text1.setTextColor(Color.WHITE);
                repeatType = Program.RepeatOpt.WEEKLY;
                break;
            case R.id.program_details_text5:
                initRepeat();
                program_details_interval.setVisibility(View.VISIBLE);
                program_details_text5.setBackgroundResource(R.drawable.programs_tab_week2);
                program_details_text5.setTextColor(Color.WHITE);
                repeatType = Program.RepeatOpt.INTERVAL;
                break;
            case R.id.program_details_text2:
                initRepeat();
                program_details_interval.setVisibility(View.VISIBLE);
                program_details_text2.setBackgroundResource(R.drawable.programs_tab_week2);
                program_details_text2.setTextColor(Color.WHITE);
                repeatType = Program.RepeatOpt.INTERVAL;
                break;
            case R.id.program_details_text3:
                initRepeat();
                program_details_text3.setBackgroundResource(R.drawable.programs_tab_even2);
                program_details_text3.setTextColor(Color.WHITE);
                repeatType = Program.RepeatOpt.EVENDAY;
                break;
            case R.id.program_details_text4:
                initRepeat();
                program_details_text4.setBackgroundResource(R.drawable.programs_tab_oddday2);
                program_details_text4.setTextColor(Color.WHITE);
                repeatType = Program.RepeatOpt.ODDDAY;
                break;
            case R.id.program_details_text6:
                initRepeat();
                program_details_weekday.setVisibility(View.VISIBLE);
                program_details_text6.setBackgroundResource(R.drawable.programs_tab_oddday2);
                program_details_text6.setTextColor(Color.WHITE);
                repeatType = Program.RepeatOpt.WEEKLY;
                break;
            case R.id.program_details_interval:
                // The wheel writes the chosen label, such as "5 days", straight into the interval
                // text.
                ViewUtil.selectByWheelView(Arrays.asList(everyData), program_details_every_text, context);
                break;
            case R.id.top_right_text:
                save();
                break;
            case R.id.program_water_now:
                waterNow();
                break;
            // In add mode editProgram can be null, and then nothing happens. On success,
            // notifyProgramUpdate syncs the change and closes the screen. On error the dialog
            // closes and the screen stays open.
            case R.id.program_delete:
                if (editProgram != null) {
                    MaterialDialog delete = new MaterialDialog.Builder(context)
                            .content(R.string.progressDialogSaving)
                            .progress(true, 0)
                            .canceledOnTouchOutside(false).show();
                    editProgram.destroy(isBle, new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            delete.dismiss();
                            notifyProgramUpdate();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            delete.dismiss();
                            ToastUtil.showException(context, error);
                        }
                    });
                }
                break;
            // Each weekday row toggles its own checkbox, so the whole row can be tapped.
            case R.id.weekly_layout1:
                program_details_checkbox1.setChecked(!program_details_checkbox1.isChecked());
                break;
            case R.id.weekly_layout2:
                program_details_checkbox2.setChecked(!program_details_checkbox2.isChecked());
                break;
            case R.id.weekly_layout3:
                program_details_checkbox3.setChecked(!program_details_checkbox3.isChecked());
                break;
            case R.id.weekly_layout4:
                program_details_checkbox4.setChecked(!program_details_checkbox4.isChecked());
                break;
            case R.id.weekly_layout5:
                program_details_checkbox5.setChecked(!program_details_checkbox5.isChecked());
                break;
            case R.id.weekly_layout6:
                program_details_checkbox6.setChecked(!program_details_checkbox6.isChecked());
                break;
            case R.id.weekly_layout7:
                program_details_checkbox7.setChecked(!program_details_checkbox7.isChecked());
                break;
        }
    }

    /**
     * Refuses to start when no zones are chosen, when the group already has a watering schedule,
     * or when the group is in STANDBY. The success response is not used. The wait ends through the
     * device-status MessageEvent or the countdown timeout, and both call successWaterOperation.
     */
    private void waterNow() {
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (selectedZones.isEmpty()) {
            ToastUtil.Show(context, getString(R.string.ruleEmptyZone));
            return;
        }
        if (currentDeviceGroup.getWateringSchedule() != null) {
            new MaterialDialog.Builder(context)
                    .content(R.string.zoneCellDeviceWatering)
                    .positiveText(R.string.okay)
                    .show();
            return;
        }

        if (currentDeviceGroup != null && currentDeviceGroup.status() == DeviceStatus.STANDBY) {
            new MaterialDialog.Builder(context)
                    .content(R.string.dialogWaterNowOnStandby)
                    .positiveText(R.string.okay)
                    .show();
            return;
        }
        long[] zones = new long[selectedZones.size()];
        for (int j = 0; j < selectedZones.size(); j++) {
            zones[j] = selectedZones.get(j);
        }
        // The durations come from the list rows, in the same order as the zone ids.
        double[] duration = getDuration();
        progressDialog = new MaterialDialog.Builder(context)
                .content(R.string.zoneWaternowCommunicating)
                .progress(true, 0)
                .canceledOnTouchOutside(false).show();
        // initTask must run first because it replaces the Timer. The task then fires after 10 ms
        // and every second after that.
        initTask();
        waterTimer.schedule(task, 10, 1000);
        Schedule.startWaterNow(zones, duration, 0, new Response.Listener<Schedule[]>() {
            @Override
            public void onResponse(Schedule[] response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the timer is stopped too, so the timeout cannot show the started toast
                // afterwards.
                ToastUtil.showException(context, error);
                progressDialog.dismiss();
                stopTimer();
            }
        });
    }

    /**
     * Returns all six tabs to their unselected backgrounds and one shared text colour, and hides
     * the weekday and interval rows. The tab that calls it then highlights itself.
     */
    private void initRepeat() {
        program_details_weekday.setVisibility(View.GONE);
        program_details_interval.setVisibility(View.GONE);
        program_details_text1.setBackgroundResource(R.drawable.programs_tab_interval1);
        program_details_text2.setBackgroundResource(R.drawable.programs_tab_week1);
        program_details_text3.setBackgroundResource(R.drawable.programs_tab_even1);
        program_details_text4.setBackgroundResource(R.drawable.programs_tab_oddday1);
        program_details_text5.setBackgroundResource(R.drawable.programs_tab_week1);
        program_details_text6.setBackgroundResource(R.drawable.programs_tab_oddday1);
        program_details_text1.setTextColor(-12403370);
        program_details_text2.setTextColor(-12403370);
        program_details_text3.setTextColor(-12403370);
        program_details_text4.setTextColor(-12403370);
        program_details_text5.setTextColor(-12403370);
        program_details_text6.setTextColor(-12403370);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any returned Intent is applied. A null Intent leaves
        // everything as it was.
        if (data == null) return;
        switch (requestCode) {
            case PROGRAM_NAME:
                String name = data.getStringExtra(getString(R.string.intent_key_request_data));
                program_details_name_text.setText(name);
                break;
            // The picker's list replaces selectedZones, and zoneList is rebuilt in place. The
            // duration map is not cleared, so zones that were kept keep their run time and new
            // ones count as 10 minutes.
            case PROGRAM_ZONES:
                selectedZones.clear();
                selectedZones = (List<Long>) data.getSerializableExtra(getString(R.string.intent_key_request_data));
                zoneList.clear();
                for (int i = 0; i < selectedZones.size(); i++) {
                    zoneList.add(Zone.get(selectedZones.get(i)));
                }
                programs_detailsAdapter.notifyDataSetChanged();
                zonesText();
                initEndTimeView();
                break;
            case PROGRAM_MONTHS:
                // The returned flags replace monthly, and the summary label is redrawn.
                boolean[] booleans = (boolean[]) data.getSerializableExtra(getString(R.string.intent_key_request_data));
                monthly = booleans;
                months(monthData, monthly, program_details_months_text, context);
                break;
        }
    }

    /**
     * The row id from the adapter becomes the key into zoneID2DurationMap. The wheel starts on the
     * label equal to the row's current text. If no label matches, the wheel's own default position
     * is used.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        select_id = id;
        holder = (ProgramDetailsAdapter.ViewHolder) view.getTag();
        LayoutInflater from = LayoutInflater.from(context);
        LinearLayout linearLayout = new LinearLayout(context);
        View inflate = from.inflate(R.layout.wheel_view, linearLayout, false);
        wv = (WheelView) inflate.findViewById(R.id.wheel_view_wv);
        wv.setOffset(2);
        wv.setItems(Arrays.asList(DURATION));
        String string = holder.item_details_zones_text2.getText().toString();
        for (int i = 0; i < DURATION.length; i++) {
            if (DURATION[i].equals(string)) {
                wv.setSeletion(i);
            }
        }
        new AlertDialog.Builder(context)
                .setView(inflate)
                .setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        holder.item_details_zones_text2.setText(wv.getSeletedItem());

                        // The label is split on a space and the unit is checked. For example, "15
                        // seconds" is stored as 0.25 and "12 minutes" as 12.0, both in minutes.
                        // The end time is then recomputed.
                        String durationText[] = wv.getSeletedItem().split(" ");

                        if (durationText[1].equals(getString(R.string.seconds))) {
                            zoneID2DurationMap.put(select_id, Double.parseDouble(durationText[0]) / 60);
                        } else {
                            zoneID2DurationMap.put(select_id, Double.parseDouble(durationText[0]));
                        }
                        initEndTimeView();
                    }
                })
                .setNegativeButton(context.getString(R.string.commonCancelUpper), null)
                .show();
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so any old timer is stopped and a new one
     * created. recLen starts at SpriteConfig.mqttTimeout. With 30, the count drops below 0 on the
     * 31st tick, about 30 seconds after the first run.
     */
    private void initTask() {
        if (waterTimer != null) {
            stopTimer();
        }
        waterTimer = new Timer();
        recLen = SpriteConfig.mqttTimeout;
        task = new TimerTask() {
            @Override
            public void run() {
                recLen--;
                Log.e(TAG, "recLen" + recLen);
                if (recLen < 0) {
                    // Runs on the Timer thread, which has no Looper; the toast in
                    // successWaterOperation needs one, so it runs on the UI thread, and this task
                    // stops counting.
                    cancel();
                    runOnUiThread(() -> successWaterOperation());
                }
            }
        };
    }

    /**
     * Reached from the device-status event, or from the UI thread when the countdown ends.
     * stopTimer runs first so the countdown cannot fire again.
     */
    private void successWaterOperation() {
        stopTimer();
        SpriteUtils.hideDialog(progressDialog);
        ToastUtil.Show(context, R.string.textProgramStartWater);
    }

    /**
     * Cancels and purges the timer and cancels the task, then clears both fields, so a repeated
     * call does nothing.
     */
    private void stopTimer() {
        if (waterTimer != null) {
            waterTimer.cancel();
            waterTimer.purge();
            waterTimer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
