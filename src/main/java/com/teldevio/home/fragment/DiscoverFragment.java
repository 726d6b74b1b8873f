/*
 * Shows a water and rainfall dashboard for the current device group. It has savings totals read
 * from the shared Info record and two bar charts, one of rainfall and one of used volume, over a
 * week, month or year window. Views are bound once in onCreateView, and setupViews then rebuilds
 * the totals and charts. setupViews runs after the window's first layout pass, each time the
 * fragment is shown again, and on matching EventBus messages. The three tab labels pick the
 * window, and each tap loads Statistic data for the group and redraws both charts. A menu button
 * opens a dialog to report a rainfall correction, which is saved and then watched by a countdown
 * timer that ends in a timeout toast unless a schedule-reload message stops it first.
 */
package com.teldevio.home.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.activity.CustomerServiceActivity;
import com.teldevio.home.activity.DiscoverBusinessActivity;
import com.teldevio.home.adapter.DiscoverAdapter;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.Info;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Rainfall;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.Statistic;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.InitChart;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.UnitManager;
import com.teldevio.home.view.ListViewForScrollView;
import com.teldevio.home.view.LoadingView;
import com.teldevio.home.view.WheelView;
import com.yelp.clientlib.entities.Business;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DiscoverFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "DiscoverFragment";
    static final int year = 13;
    /**
     * Window lengths in days. Each load starts n - 1 days before now, so weekDay of 8 reaches back
     * 7 days, monthDay of 24 reaches back 23 days and yearDay of 365 reaches back 364 days.
     */
    static final int weekDay = 8;
    static final int monthDay = 24;
    static final int yearDay = 365;
    View statusBarView;
    TextView top_title;
    RelativeLayout top_background;
    LinearLayout discover_background;
    ScrollView discover_content;
    TextView order_text_new;
    TextView order_text_handle;
    TextView order_text_complete;
    TextView rain_unit_text;
    TextView irrigation_unit_text;
    TextView discover_week_text;
    TextView discover_month_text;
    TextView discover_year_text;
    TextView discover_water_save;
    TextView lastMonthText;
    TextView lifetimeText;
    TextView allTeldevioText;
    TextView water_last;
    TextView water_lifetime;
    BarChart discover_chart1;
    BarChart discover_chart2;
    ListViewForScrollView discover_list;
    LoadingView discover_loading;
    ImageButton menu_add;

    /**
     * Backs the list adapter and is indexed by position in onItemClick, so the adapter and the
     * click handler must keep sharing this same list instance.
     */
    List<Business> businessList = new ArrayList<>();
    Context context;
    InitChart initChart;
    /**
     * Series names requested from Statistic.load. setChartData reads the matching rainfall and
     * used_volume arrays from the response, index for index with its dates.
     */
    private String[] dataTypes = {"rainfall", "used_volume"};

    DiscoverAdapter discoverAdapter;

    private Date startDate;
    private Date endDate;
    /**
     * Holds the most recent Statistic response from whichever tab loaded last, and is overwritten
     * by each load callback.
     */
    private Statistic statistic;
    private Statistic.DataPeriod period;
    private CurrentDeviceGroup currentDeviceGroup;
    /**
     * Ticks left before a rainfall save counts as timed out. It starts at twice
     * SpriteConfig.mqttTimeout, so a value of 30 gives 60, and the task trips on the 61st tick,
     * about 60 seconds after scheduling.
     */
    private int secondCount = SpriteConfig.mqttTimeout * 2;
    private TimerTask task;
    private Timer recallTimer;
    private Handler mHandler = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frament_discover, container, false);
        bindView(view);
        context = getContext();
        // Captures the unit before initView writes the unit labels. setupViews later compares this
        // copy with User.get().unit to detect a change and relabel.
        unit = User.get().unit;

        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // Registration is paired with the unregister in onDestroyView. EventBus throws if the same
        // subscriber is registered twice, so the two must stay matched per view lifecycle.
        EventBus.getDefault().register(this);
        initView();
        // The decor view runs its posted Runnable only after the window is attached, and mHandler
        // then queues setupViews for a later pass of the message loop, so the first data load
        // comes after the initial layout.
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                mHandler.post(mLoadingRunnable);
            }
        });
        return view;
    }

    private Runnable mLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            setupViews();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A null group or a PLAYER share relationship hides the add menu; any other relationship
        // shows it.
        if (currentDeviceGroup == null || currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
            menu_add.setVisibility(View.GONE);
        } else {
            menu_add.setVisibility(View.VISIBLE);
        }
        
        Log.i(TAG, "onResume");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "fragment hidden: " + hidden);
        // On a hidden change the menu follows the same rule as in onResume.
        if (currentDeviceGroup == null || currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
            menu_add.setVisibility(View.GONE);
        } else {
            menu_add.setVisibility(View.VISIBLE);
        }
        // Only a transition to visible reapplies the status bar color and reloads data. Hiding the
        // fragment leaves its views as they are.
        if (!hidden) {
            statusBarView.setBackgroundColor(getResources().getColor(R.color.color_discover));
            setupViews();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Cancels any running countdown so its timeout toast cannot fire after the view is gone.
        stopTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        // Hidden fragments skip the refresh here and catch up through onHiddenChanged when they
        // are shown again.
        boolean hidden = isHidden();
        String message = event.getMessage();
        Log.i(TAG, message);
        if (message.equals(getString(R.string.intent_key_delete_device)) || message.equals(getString(R.string.intent_key_change_device))
                || message.equals(getString(R.string.intent_need_load_all_view)) || message.equals(getString(R.string.key_all_data_reload))
                || message.equals(getString(R.string.intent_key_add_device))) {
            if (!hidden) {
                setupViews();
            }
        } else if (message.equals(getString(R.string.intent_need_load_schedule_view))) {
            if (!hidden) {
                stopTimer();
                if (progress != null) {
                    progress.dismiss();
                }
                setupViews();
            }
        }
    }

    private void bindView(View view) {
        top_title = (TextView) view.findViewById(R.id.top_title);
        top_background = (RelativeLayout) view.findViewById(R.id.top_background);
        discover_background = (LinearLayout) view.findViewById(R.id.discover_bagroud);
        discover_content = (ScrollView) view.findViewById(R.id.discover_content);

        order_text_new = (TextView) view.findViewById(R.id.order_text_new);
        order_text_handle = (TextView) view.findViewById(R.id.order_text_handle);
        order_text_complete = (TextView) view.findViewById(R.id.order_text_complete);
        rain_unit_text = (TextView) view.findViewById(R.id.discover_rain_unit);
        irrigation_unit_text = (TextView) view.findViewById(R.id.discover_irrigation_unit);
        discover_week_text = (TextView) view.findViewById(R.id.discover_week_text);
        discover_month_text = (TextView) view.findViewById(R.id.discover_month_text);
        discover_year_text = (TextView) view.findViewById(R.id.discover_year_text);
        discover_water_save = (TextView) view.findViewById(R.id.discover_water_save);
        lastMonthText = (TextView) view.findViewById(R.id.lastMonth);
        lifetimeText = (TextView) view.findViewById(R.id.lifrtime);
        allTeldevioText = (TextView) view.findViewById(R.id.allnetro);
        water_last = (TextView) view.findViewById(R.id.water_last);
        water_lifetime = (TextView) view.findViewById(R.id.water_lifetime);
        discover_chart1 = (BarChart) view.findViewById(R.id.discover_chart1);
        discover_chart2 = (BarChart) view.findViewById(R.id.discover_chart2);
        discover_list = (ListViewForScrollView) view.findViewById(R.id.discover_list);
        discover_loading = (LoadingView) view.findViewById(R.id.discover_loding);
        discover_background = (LinearLayout) view.findViewById(R.id.discover_bagroud);

        menu_add = (ImageButton) view.findViewById(R.id.menu_add);
        statusBarView = view.findViewById(R.id.status_bar_placeholder);
        // Sizes the placeholder to the status bar's top inset, e.g. an inset of 24 px makes the
        // view 24 px tall, and returns the insets unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            // 设置 StatusBar 的高度
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = insets.top;
            v.setLayoutParams(layoutParams);
            v.setBackgroundColor(getResources().getColor(R.color.color_discover));
            return windowInsets;
        });
    }

    private void initView() {
        top_title.setText(R.string.navigationDiscoverBarTitle);
        top_background.setBackgroundColor(ContextCompat.getColor(context, R.color.color_discover));

        // With no devices the content is hidden and no listeners are attached. setupViews calls
        // initView again while the content is not visible, which binds them once devices exist.
        if (Device.get().size() == 0) {
            discover_content.setVisibility(View.GONE);
        } else {
            discover_content.setVisibility(View.VISIBLE);
            order_text_new.setOnClickListener(this);
            order_text_handle.setOnClickListener(this);
            order_text_complete.setOnClickListener(this);
            rain_unit_text.setText("Unit: " + UnitManager.getDepth(unit));
            irrigation_unit_text.setText("Unit: " + UnitManager.getVolume(unit));
            discover_water_save.setText(getString(R.string.discoverWaterSection) + " " + UnitManager.getVolume(unit));
            // The menu reuses the program-type dialog layout: two of its buttons are relabelled
            // for rainfall correction and weather reporting, and the third is hidden.
            menu_add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_program_type_view, null);
                    Button rain_button = (Button) view.findViewById(R.id.repeat_program);
                    TextView title_text = (TextView) view.findViewById(R.id.create_dialog_title);
                    title_text.setVisibility(View.GONE);
                    rain_button.setBackgroundResource(R.drawable.red_shape);
                    rain_button.setText(R.string.discoverCorrectRainfallTitle);
                    rain_button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            View timeView = LayoutInflater.from(context).inflate(R.layout.wheel_mutil_view, new LinearLayout(context), false);
                            final WheelView firstwheel = (WheelView) timeView.findViewById(R.id.wheel_first_view);
                            final WheelView secondwheel = (WheelView) timeView.findViewById(R.id.wheel_second_view);
                            final WheelView thiredwheel = (WheelView) timeView.findViewById(R.id.wheel_third_view);
                            TextView titleText = (TextView) timeView.findViewById(R.id.text_title);
                            titleText.setText(getString(R.string.discoverCorrectRainfallTitle));

                            // The picker lists are rebuilt on every open so they follow the
                            // current unit.
                            initRainfallData();
                            firstwheel.setOffset(2);
                            firstwheel.setItems(pickerDateItems);
                            firstwheel.setSeletion(0);

                            secondwheel.setOffset(2);
                            secondwheel.setItems(pickerValueItems);
                            // Index 4 preselects "0.4" in US units or "4" otherwise, per the lists
                            // built in initRainfallData.
                            secondwheel.setSeletion(4);
                            thiredwheel.setOffset(2);
                            thiredwheel.setItems(pickerUnitItmes);
                            thiredwheel.setSeletion(0);

                            // The menu dialog is closed before the picker dialog replaces it.
                            correctRainDialog.dismiss();

                            new androidx.appcompat.app.AlertDialog.Builder(context).setView(timeView)
                                    .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Only the date and amount wheels are read; the unit
                                            // wheel holds a single entry.
                                            String firstItem = firstwheel.getSeletedItem();
                                            String secondItem = secondwheel.getSeletedItem();

                                            Rainfall rainfall = new Rainfall();

                                            rainfall.date = getRainDate(firstItem);

                                            // An empty amount ends the handler before any progress
                                            // dialog or save starts.
                                            if (TextUtils.isEmpty(secondItem)) {
                                                return;
                                            }

                                            float value = Float.parseFloat(secondItem);

                                            rainfall.precip = value;

                                            // This dialog stays up until the save fails, a
                                            // schedule-reload event arrives, or the countdown runs
                                            // out.
                                            progress = new MaterialDialog.Builder(context).content(R.string.progressDialogSaving).canceledOnTouchOutside(false).progress(true, 0)
                                                    .show();

                                            rainfall.save(new Response.Listener<Void>() {

                                                @Override
                                                public void onResponse(Void response) {
                                                    // initTask must run before schedule because it
                                                    // creates both recallTimer and task. The first tick
                                                    // comes after 10 ms and then one every second.
                                                    initTask();
                                                    recallTimer.schedule(task, 10, 1000);
                                                }
                                            }, new Response.ErrorListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    SpriteUtils.hideDialog(progress);
                                                    ToastUtil.showException(context, error);
                                                }
                                            });

                                        }
                                    }).setNegativeButton(getString(R.string.commonCancelUpper), null).show();

                        }
                    });
                    Button oneTimeProgram_button = (Button) view.findViewById(R.id.oneTime_program);
                    oneTimeProgram_button.setBackgroundResource(R.drawable.red_shape);
                    oneTimeProgram_button.setText(R.string.discoverReportWeatherDataTitle);
                    oneTimeProgram_button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, CustomerServiceActivity.class);
                            intent.putExtra("from", 4);

                            startActivity(intent);

                            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            correctRainDialog.dismiss();
                        }
                    });
                    Button rain_delay = (Button) view.findViewById(R.id.rain_delay);
                    rain_delay.setVisibility(View.GONE);

                    correctRainDialog = new AlertDialog.Builder(context).setTitle("").setView(view).show();
                }
            });

        }
    }

    /**
     * Maps the picked label to a day offset: the yesterday label gives -1, the today label gives
     * 0, and any other text also gives -1.
     */
    private int getRainDate(String firstItem) {
        if (firstItem.equals(getString(R.string.discoverCorrectRainYesterday))) {
            return -1;
        } else if (firstItem.equals(getString(R.string.zoneStatusScaleControlTodayTitle))) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Backing lists for the three correction wheels. initRainfallData clears and refills them
     * before each picker is shown.
     */
    private List<String> pickerDateItems = new ArrayList<>();
    private List<String> pickerValueItems = new ArrayList<>();
    private List<String> pickerUnitItmes = new ArrayList<>();

    private AlertDialog correctRainDialog;
    private User.Unit unit = User.Unit.US;

    /**
     * In US units this fills 50 values from 0.0 to 4.9 in steps of 0.1; otherwise it fills 101
     * whole numbers from 0 to 100.
     */
    private void initRainfallData() {
        pickerDateItems.clear();
        pickerDateItems.add(getString(R.string.discoverCorrectRainYesterday));
        pickerDateItems.add(getString(R.string.zoneStatusScaleControlTodayTitle));

        pickerValueItems.clear();
        pickerUnitItmes.clear();
        pickerUnitItmes.add(UnitManager.getDepth(unit));
        if (unit.equals(User.Unit.US)) {
            float value = 0.0f;
            for (int i = 0; i < 50; i++) {
                // BigDecimal takes the float's exact binary value and rounds it to one decimal
                // before each label is made. This keeps the error from adding 0.1 again and again
                // from building up in the labels, so the third value prints as 0.3.
                BigDecimal b = new BigDecimal(value);
                value = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

                pickerValueItems.add(String.valueOf(value));
                value = (float) (value + 0.1);
            }
        } else {
            for (int i = 0; i < 101; i++) {
                pickerValueItems.add(String.valueOf(i));
            }
        }
    }

    /**
     * Refreshes the whole screen: it re-reads the group, returns early with no devices, rebuilds
     * the static views on a unit change or while the content is hidden, and then loads the week
     * tab by default.
     */
    private void setupViews() {
        Log.i(TAG, "discover update");
        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (Device.get().size() == 0) {
            return;
        }

        if (!unit.equals(User.get().unit) || discover_content.getVisibility() != View.VISIBLE) {
            unit = User.get().unit;
            initView();
        }

        // A fresh InitChart is made on each refresh, and the load callbacks use it to format the
        // summary text above the charts.
        initChart = new InitChart();
        initChart.initBarChart(discover_chart1, true);
        initChart.initBarChart(discover_chart2, true);
        initRed();
        setWeek();
        setData();
        initListView();
    }

    /**
     * Resets all three tabs to their outline style and hides every summary text. Each load
     * callback calls this first and then highlights only its own tab.
     */
    protected void initRed() {
        order_text_new.setBackgroundResource(R.drawable.tab_left_red_empty);
        order_text_new.setTextColor(ContextCompat.getColor(context, R.color.color_discover));
        order_text_handle.setBackgroundResource(R.drawable.tab_mid_red_empty);
        order_text_handle.setTextColor(ContextCompat.getColor(context, R.color.color_discover));
        order_text_complete.setBackgroundResource(R.drawable.tab_right_red_empty);
        order_text_complete.setTextColor(ContextCompat.getColor(context, R.color.color_discover));

        discover_week_text.setVisibility(View.INVISIBLE);
        discover_month_text.setVisibility(View.INVISIBLE);
        discover_year_text.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the savings totals from the shared Info record. Zero or negative values are shown as a
     * plain "0" or "$0".
     */
    private void setData() {
        if (currentDeviceGroup == null) {
            return;
        }

        if (Info.get().saved_volume_last_month > 0) {
            lastMonthText.setText(getDecimalFormat(Info.get().saved_volume_last_month));
        } else {
            lastMonthText.setText("0");
        }

        if (Info.get().saved_volume_life_time > 0) {
            lifetimeText.setText(getDecimalFormat(Info.get().saved_volume_life_time));
        } else {
            lifetimeText.setText("0");
        }

        if (Info.get().saved_volume_all_devices > 0) {
            allTeldevioText.setText(getDecimalFormat(Info.get().saved_volume_all_devices));
        } else {
            allTeldevioText.setText("0");
        }

        if (Info.get().saved_money_last_month > 0) {
            // The int cast truncates money toward zero, so 12.9 shows as "$12".
            water_last.setText("$" + (int) Info.get().saved_money_last_month);
        } else {
            water_last.setText("$0");
        }

        if (Info.get().saved_money_life_time > 0) {
            water_lifetime.setText("$" + (int) Info.get().saved_money_life_time);
        } else {
            water_lifetime.setText("$0");
        }

    }

    /**
     * Math.rint rounds half to even before grouping, so 1234.5 becomes "1,234" and 1235.5 becomes
     * "1,236". The int cast caps values above Integer.MAX_VALUE at that maximum.
     */
    public String getDecimalFormat(double value) {
        int volume = (int) Math.rint(value);
        DecimalFormat dUint = new DecimalFormat("#,###");
        return dUint.format(volume);

    }

    public void setWeek() {
        if (currentDeviceGroup == null) {
            return;
        }
        startDate = DateStringUtil.getTimeBeforeDay(new Date(), weekDay - 1);
        endDate = new Date();
        period = Statistic.DataPeriod.DAILY;
        // Loads daily buckets for the group over the week window. The result arrives
        // asynchronously in the listener; a failure is ignored, which leaves the charts and tabs
        // as they were.
        Statistic.load(Statistic.DataScope.GROUP, currentDeviceGroup.id, startDate, endDate, period, dataTypes, new Response.Listener<Statistic>() {

            @Override
            public void onResponse(Statistic response) {

                statistic = response;
                // An empty date range also leaves the previous chart and tab state untouched.
                if (statistic.dates.length > 0) {
                    discover_week_text.setText(initChart.getTopText(context, statistic));

                    initRed();
                    visibleDay();
                    setChartData(statistic, 0);

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    public void setMonth() {
        if (currentDeviceGroup == null) {
            return;
        }
        // Same flow as setWeek over the month window, with labels formatted as day strings.
        startDate = DateStringUtil.getTimeBeforeDay(new Date(), monthDay - 1);
        endDate = new Date();
        period = Statistic.DataPeriod.DAILY;
        Statistic.load(Statistic.DataScope.GROUP, currentDeviceGroup.id, startDate, endDate, period, dataTypes, new Response.Listener<Statistic>() {

            @Override
            public void onResponse(Statistic response) {
                statistic = response;
                if (statistic.dates.length > 0) {
                    discover_month_text.setText(initChart.getTopText(context, statistic));

                    initRed();

                    visibleMonth();
                    setChartData(statistic, 1);

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    public void setYear() {
        if (currentDeviceGroup == null) {
            return;
        }
        startDate = DateStringUtil.getTimeBeforeDay(new Date(), yearDay - 1);
        endDate = new Date();
        // The year window uses monthly buckets, so the chart shows month bars labelled by month
        // name.
        period = Statistic.DataPeriod.MONTHLY;
        Statistic.load(Statistic.DataScope.GROUP, currentDeviceGroup.id, startDate, endDate, period, dataTypes, new Response.Listener<Statistic>() {

            @Override
            public void onResponse(Statistic response) {

                statistic = response;
                if (statistic.dates.length > 0) {
                    discover_year_text.setText(initChart.getTopYearText(statistic));

                    initRed();

                    visibleYear();
                    setChartData(statistic, 2);

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Highlights the week tab and shows its summary text. It runs after initRed has reset all
     * tabs.
     */
    public void visibleDay() {
        order_text_new.setBackgroundResource(R.drawable.tab_left_red_full);
        order_text_new.setTextColor(ContextCompat.getColor(context, R.color.white_fe));
        discover_week_text.setVisibility(View.VISIBLE);
    }

    public void visibleMonth() {
        order_text_handle.setBackgroundResource(R.drawable.tab_mid_red_full);
        order_text_handle.setTextColor(ContextCompat.getColor(context, R.color.white_fe));
        discover_month_text.setVisibility(View.VISIBLE);
    }

    public void visibleYear() {
        order_text_complete.setBackgroundResource(R.drawable.tab_right_red_full);
        order_text_complete.setTextColor(ContextCompat.getColor(context, R.color.white_fe));
        discover_year_text.setVisibility(View.VISIBLE);
    }

    /**
     * Builds both charts from one response. The rainfall and used_volume arrays must be at least
     * as long as dates, because they are read at each date index. i selects the label style: 0
     * gives weekday names, 1 gives day strings and 2 gives month names.
     */
    public void setChartData(Statistic statistic, int i) {
        ArrayList<BarEntry> value1 = new ArrayList<BarEntry>();
        ArrayList<BarEntry> value2 = new ArrayList<BarEntry>();
        List<String> label = new ArrayList<String>();
        for (int j = 0; j < statistic.dates.length; j++) {

            // BarEntry takes the value and then the x index, so bar j lines up with label j.
            BarEntry sensor1Entry = new BarEntry((float) statistic.rainfall[j], j);
            value1.add(sensor1Entry);

            BarEntry sensor2Entry = new BarEntry((float) statistic.used_volume[j], j);
            value2.add(sensor2Entry);

            if (i == 0) {
                label.add(DateStringUtil.getWeekString(context, statistic.dates[j]));
            } else if (i == 1) {

                label.add(DateStringUtil.getDayString(statistic.dates[j]));

            } else if (i == 2) {

                label.add(DateStringUtil.getMonthString(context, statistic.dates[j]));
            }

        }

        BarDataSet sensor1Set;
        sensor1Set = new BarDataSet(value1, "");
        sensor1Set.setDrawValues(false);
        sensor1Set.setColor(0xff85dafd);

        BarDataSet sensor2Set;
        sensor2Set = new BarDataSet(value2, "");
        sensor2Set.setColor(0xff23bbfe);
        sensor2Set.setDrawValues(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(sensor1Set);

        ArrayList<IBarDataSet> dataSets2 = new ArrayList<IBarDataSet>();
        dataSets2.add(sensor2Set);

        // Both charts share the same label list, so their x axes match bar for bar.
        BarData data = new BarData(label, dataSets);
        data.setGroupSpace(80f);
        BarData data2 = new BarData(label, dataSets2);
        data2.setGroupSpace(80f);

        discover_chart1.setData(data);
        discover_chart2.setData(data2);

        // Both charts replay a 500 ms vertical animation after each data change.
        discover_chart1.animateY(500);
        discover_chart2.animateY(500);
    }

    /**
     * A new adapter is created on every refresh, but it always wraps the same businessList
     * instance.
     */
    private void initListView() {
        discoverAdapter = new DiscoverAdapter(context, businessList);
        discover_list.setAdapter(discoverAdapter);
        discover_list.setOnItemClickListener(this);
        discover_list.setFocusable(false);
    }

    @Override
    public void onClick(View v) {
        // The tab ids map to week, month and year loads; clicks on other views fall through
        // unhandled.
        switch (v.getId()) {
            case R.id.order_text_new:
                setWeek();
                break;
            case R.id.order_text_handle:
                setMonth();
                break;
            case R.id.order_text_complete:
                setYear();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(context, DiscoverBusinessActivity.class);
        // The position indexes businessList directly, which holds because the adapter was built on
        // that same list.
        intent.putExtra("business", businessList.get(position));
        startActivity(intent);
    }

    MaterialDialog progress;

    /**
     * Cancels any earlier countdown and resets the tick count. It then creates a fresh Timer and
     * TimerTask, because a cancelled Timer or TimerTask cannot be scheduled again.
     */
    private void initTask() {
        if (recallTimer != null) {
            stopTimer();
        }
        recallTimer = new Timer();
        secondCount = SpriteConfig.mqttTimeout * 2;
        task = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread; only the toast is posted back to the UI thread.
                secondCount--;
                Log.e("==Discover===", "recLen====" + secondCount);
                // Once the count drops below zero, the task closes the saving dialog, stops the
                // timer and shows the timeout toast.
                if (secondCount < 0) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    stopTimer();
                    getActivity().runOnUiThread(new Runnable() {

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
     * Nulls recallTimer so initTask knows to build a new one. task is only cancelled, and initTask
     * always replaces it before the next schedule.
     */
    private void stopTimer() {
        if (recallTimer != null) {
            recallTimer.cancel();
            recallTimer = null;
        }
        if (task != null) {
            task.cancel();
        }
    }


}
