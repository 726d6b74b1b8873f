/*
 * Shows charts for one zone passed in the launch intent, with live, day, week and month views
 * chosen by tabs that onClick dispatches. Week and month load daily zone statistics and, when the
 * zone has sensors, the first sensor's readings, then turn both into entry lists that share the
 * x-axis label list weekList before the chart setters draw them. Day fills three pie charts with
 * hourly readings from the morning or afternoon half. Live subscribes to the first sensor's MQTT
 * topic, adds each message to rolling lists of at most SHOW_DATA_COUNT points, and a one-second
 * Timer keeps asking the sensor for fresh data. The processing methods fill shared fields that the
 * setters read, so processing has to finish before the charts are set.
 */
package com.teldevio.home.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.JsonSyntaxException;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.SensorData;
import com.teldevio.home.spriteData.SensorRealTimeData;
import com.teldevio.home.spriteData.Statistic;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.InitChart;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.UnitManager;
import com.teldevio.home.view.PieChartView;
import com.teldevio.home.view.PromptDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click listener: initList registers it on the six tab views, and onClick
 * tells them apart by view id.
 */
public class ZoneDataActivity extends BaseActivity implements View.OnClickListener {

    TextView my_garden_text_day, my_garden_text_week, my_garden_text_month;
    BarChart my_garden_chart_bar_watering, my_garden_chart_bar_rain;
    LineChart my_garden_chart_lin, my_garden_chart_sung, my_garden_chart_tempera;
    TextView garden_mp_day_text, garden_mp_week_text, garden_mp_month_text;
    LinearLayout my_garden_mp_background, my_garden_irrigation_water, my_garden_inch_water, my_garden_rain,
            my_garden_inch_rain, my_garden_sunlight_unit, my_garden_moisture_unit, my_garden_temperature_unit,
            my_garden_oneDay;
    RelativeLayout my_garden_sunlight_relative, my_garden_moisture_relative, my_garden_temperature_relative;
    PieChart item_my_garden_sunlight_pieChart, item_my_garden_temperature_pieChart, item_my_garden_moisture_pieChart;
    TextView my_garden_am_day, my_garden_pm_day;

    TextView unit_irr_text, unit_moi_text, unit_rain_text, unit_sun_text, unit_temp_text;
    /**
     * Series names requested from Statistic.load in setDate; ProcessingChartData later reads the
     * same five series from the response's arrays.
     */
    private String[] dataTypes = new String[]{"moisture", "temperature", "sunlight", "irrigation", "rainfall"};
    /**
     * Used only for logging JSON parse failures in showSensorData.
     */
    private static final String TAG = "MyGardenMPActivity";

    private Zone zone;
    private Statistic statistic;
    private InitChart initChart;
    /**
     * Readings from the most recent SensorData.load. Both the week/month path and the day path
     * clear and refill it, so the AM and PM buttons rebuild pies from whatever load finished last.
     */
    private List<SensorData> sensorDataList = new ArrayList<>();

    /**
     * Hour of the last reading in today's load, starting at 0. It picks the AM or PM half and
     * bounds the hour loops in setAMofDatas and setPMofDatas. An empty load leaves the previous
     * value in place.
     */
    private int lastHour = 0;
    List<Sensor> listZoneOfSensor;
    private Dialog promptDialog;
    private String sensorSerial;
    /**
     * Running count of live messages. Each live point gets it as its x index and label, and
     * showSensorData raises it by one at the end.
     */
    private static int INDEX = 0;
    /**
     * Length of the rolling window on the live charts.
     */
    private static final int SHOW_DATA_COUNT = 10;
    /**
     * Seconds countDown waits for a reply before it re-sends the data request anyway. Starting at
     * 10 and ticking once a second, it reaches 0 on the tenth tick, and the eleventh tick resets
     * it and sends, so with no replies a request goes out every 11 seconds.
     */
    private static final int MQTT_TIMEOUT = 10;


    /**
     * The four live lists are parallel: position k in each list holds the sunlight, temperature
     * and moisture of the same message, and indexList holds its label. showSensorData keeps them
     * the same length by adding to and removing from all four together.
     */
    private List<Entry> sensorSunData = new LinkedList<>();
    private List<Entry> sensorTemperData = new LinkedList<>();
    private List<Entry> sensorMoistureData = new LinkedList<>();
    private List<String> indexList = new LinkedList<>();
    private TimerTask mTask;
    private Timer mTimer;
    /**
     * Ticks left before countDown forces a new request. initTimerTask sets it to MQTT_TIMEOUT and
     * countDown lowers it.
     */
    private int secondCount;
    /**
     * Set by each MQTT message. The next timer tick clears it and sends another request at once,
     * so while replies keep coming a request goes out about once a second instead of waiting out
     * the countdown.
     */
    private boolean replyMqttToSensor = false;
    /**
     * Range of the current load. The callbacks in setDate read these fields when the statistic
     * response arrives, not when setDate is called, so the nested sensor load uses whatever range
     * is set at that moment.
     */
    private Date startDate, endDate;
    /**
     * The user's unit choice, read once in onCreate. It picks the unit labels and whether live
     * temperatures are converted to Fahrenheit; initChart and initSensorChartSet read
     * User.get().unit directly instead.
     */
    private User.Unit unit = User.Unit.US;
    private Context mContext;
    /**
     * Charts with at most this many points draw a value label on each point; longer series, such
     * as a month's, are drawn without labels.
     */
    final static int weekDay = 8;
    final static int monthDay = 24;

    /**
     * Week and month line series, one entry per day. ProcessingSensorData also refills them with
     * per-reading entries on the day path.
     */
    ArrayList<Entry> sunData = new ArrayList<>();
    ArrayList<Entry> temperData = new ArrayList<>();
    ArrayList<Entry> moistureData = new ArrayList<>();

    /**
     * Bar series for irrigation and rainfall. Each entry's x value is a position in weekList.
     */
    ArrayList<BarEntry> waterData = new ArrayList<>();
    ArrayList<BarEntry> rainData = new ArrayList<>();
    /**
     * X-axis labels shared by all five week/month charts. ProcessingDaysSensorData fills it with
     * day strings, and ProcessingChartData looks those strings up to place bars, rewriting matched
     * labels to weekday names in week mode.
     */
    ArrayList<String> weekList = new ArrayList<>();

    TextView my_garden_live;
    TextView garden_mp_live_text;
    LinearLayout garden_live_ll;
    LinearLayout my_garden_moisture_title, my_garden_temp_title, my_garden_sun_title;
    LineChart sensor_moisture_chart, sensor_sunlight_chart, sensor_temp_chart;

    TextView sensor_unit_sun_text, sensor_unit_temp_text, sensor_unit_moi_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The zone extra is required: zone.getName and zone.getSensors are dereferenced without a
        // null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_data);
        mContext = this;
        INDEX = 0;
        zone = (Zone) getIntent().getSerializableExtra("zone");
        unit = User.get().unit;

        String sensorName = getIntent().getStringExtra("sensorName");
        // The title is the sensorName extra when present and non-empty, otherwise the zone's name.
        // initView must run before initList, which sets listeners on the views initView finds.
        initView(TextUtils.isEmpty(sensorName) ? zone.getName() : sensorName);
        initList();
        initUtil();

        // Cached here because initColor and visibleWeek read it, so it must be set before any tab
        // can be clicked.
        listZoneOfSensor = zone.getSensors();
        // A zone without sensors has no live or per-day readings. The live and day tabs and their
        // headers are hidden, and the week tab becomes the leftmost tab with the left-edge
        // drawable and opens first. Otherwise the day view opens with today's readings.
        if (listZoneOfSensor.size() == 0) {
            showWeekMouthInfo();
            my_garden_live.setVisibility(View.GONE);
            my_garden_text_day.setVisibility(View.GONE);
            my_garden_text_week.setBackgroundResource(R.drawable.tab_left_gray_full);
            my_garden_text_week.setTextColor(ContextCompat.getColor(this, R.color.white_fe));
            garden_mp_live_text.setVisibility(View.GONE);
            garden_mp_day_text.setVisibility(View.GONE);
            visibleWeek();
            setWeekDate();
        } else {
            showDayInfo();
            setSensorData();
            garden_mp_day_text.setText(DateStringUtil.getTimeStringBeforeDay(0));
        }
    }

    /**
     * Looks up every view, sets the title and back action, and writes the unit captions. It relies
     * on unit already being assigned, which onCreate does first.
     */
    private void initView(String sensorName) {
        super.setTitle(sensorName);
        bindExit();

        my_garden_text_day = (TextView) findViewById(R.id.my_garden_text_day);
        my_garden_text_week = (TextView) findViewById(R.id.my_garden_text_week);
        my_garden_text_month = (TextView) findViewById(R.id.my_garden_text_month);
        my_garden_chart_bar_watering = (BarChart) findViewById(R.id.my_garden_chart_bar_watering);
        my_garden_chart_bar_rain = (BarChart) findViewById(R.id.my_garden_chart_bar_rain);
        my_garden_chart_lin = (LineChart) findViewById(R.id.my_garden_chart_lin);
        my_garden_chart_sung = (LineChart) findViewById(R.id.my_garden_chart_sung);
        my_garden_chart_tempera = (LineChart) findViewById(R.id.my_garden_chart_tempera);
        garden_mp_day_text = (TextView) findViewById(R.id.garden_mp_day_text);
        garden_mp_week_text = (TextView) findViewById(R.id.garden_mp_week_text);
        garden_mp_month_text = (TextView) findViewById(R.id.garden_mp_month_text);
        my_garden_mp_background = (LinearLayout) findViewById(R.id.my_garden_mp_background);
        item_my_garden_sunlight_pieChart = (PieChart) findViewById(R.id.item_my_garden_sunlight_pieChart);
        item_my_garden_temperature_pieChart = (PieChart) findViewById(R.id.item_my_garden_temperature_pieChart);
        item_my_garden_moisture_pieChart = (PieChart) findViewById(R.id.item_my_garden_moisture_pieChart);
        my_garden_irrigation_water = (LinearLayout) findViewById(R.id.my_garden_irrigation_water);
        my_garden_inch_water = (LinearLayout) findViewById(R.id.my_garden_inch_water);
        my_garden_rain = (LinearLayout) findViewById(R.id.my_garden_rain);
        my_garden_inch_rain = (LinearLayout) findViewById(R.id.my_garden_inch_rain);
        my_garden_sunlight_unit = (LinearLayout) findViewById(R.id.my_garden_sunlight_unit);
        my_garden_moisture_unit = (LinearLayout) findViewById(R.id.my_garden_moisture_unit);
        my_garden_temperature_unit = (LinearLayout) findViewById(R.id.my_garden_temperature_unit);
        my_garden_sunlight_relative = (RelativeLayout) findViewById(R.id.my_garden_sunlight_relative);
        my_garden_moisture_relative = (RelativeLayout) findViewById(R.id.my_garden_moisture_relative);
        my_garden_temperature_relative = (RelativeLayout) findViewById(R.id.my_garden_temperature_relative);
        my_garden_oneDay = (LinearLayout) findViewById(R.id.my_garden_oneDay);
        my_garden_am_day = (TextView) findViewById(R.id.my_garden_am_day);
        my_garden_pm_day = (TextView) findViewById(R.id.my_garden_pm_day);
        unit_irr_text = (TextView) findViewById(R.id.garden_irr_unit_text);
        unit_moi_text = (TextView) findViewById(R.id.garden_moi_unit_text);
        unit_rain_text = (TextView) findViewById(R.id.garden_rain_unit_text);
        unit_sun_text = (TextView) findViewById(R.id.garden_sun_unit_text);
        unit_temp_text = (TextView) findViewById(R.id.garden_temp_unit_text);
        my_garden_live = (TextView) findViewById(R.id.my_garden_live);
        garden_mp_live_text = (TextView) findViewById(R.id.garden_mp_live_text);
        my_garden_moisture_title = (LinearLayout) findViewById(R.id.my_garden_moisture_title);
        my_garden_temp_title = (LinearLayout) findViewById(R.id.my_garden_temp_title);
        my_garden_sun_title = (LinearLayout) findViewById(R.id.my_garden_sun_title);

        garden_live_ll = (LinearLayout) findViewById(R.id.garden_live_ll);
        sensor_sunlight_chart = (LineChart) findViewById(R.id.sensor_realtime_chart_sun);
        sensor_temp_chart = (LineChart) findViewById(R.id.sensor_realtime_chart_temp);
        sensor_moisture_chart = (LineChart) findViewById(R.id.sensor_realtime_chart_moi);

        sensor_unit_sun_text = (TextView) findViewById(R.id.sensor_sun_unit_text);
        sensor_unit_temp_text = (TextView) findViewById(R.id.sensor_temp_unit_text);
        sensor_unit_moi_text = (TextView) findViewById(R.id.sensor_moi_unit_text);

        // Each caption fills a string resource with a UnitManager symbol: depth for irrigation and
        // rain and temperature depend on the chosen unit, while moisture uses a percentage and
        // sunlight an illumination unit.
        unit_irr_text.setText(String.format(getString(R.string.unitIrrigationWater), UnitManager.getDepth(unit)));
        unit_moi_text.setText(String.format(getString(R.string.unitMoisture), UnitManager.getPercentage()));
        unit_rain_text.setText(String.format(getString(R.string.unitRain), UnitManager.getDepth(unit)));

        unit_sun_text.setText(String.format(getString(R.string.unitSunLight), UnitManager.getIllumination()));
        unit_temp_text.setText(String.format(getString(R.string.unitTemperature), UnitManager.getTemperature(unit)));
        sensor_unit_sun_text.setText(String.format(getString(R.string.unitSunLight), UnitManager.getIllumination()));
        sensor_unit_temp_text.setText(String.format(getString(R.string.unitTemperature), UnitManager.getTemperature(unit)));
        sensor_unit_moi_text.setText(String.format(getString(R.string.unitMoisture), UnitManager.getPercentage()));


    }

    /**
     * Shows only the live container. This method, showDayInfo and showWeekMouthInfo each set the
     * visibility of the same panels, so switching tabs leaves nothing from the previous view on
     * screen.
     */
    private void showLiveInfo() {
        garden_live_ll.setVisibility(View.VISIBLE);
        my_garden_temp_title.setVisibility(View.GONE);
        my_garden_sun_title.setVisibility(View.GONE);
        my_garden_moisture_title.setVisibility(View.GONE);

        item_my_garden_sunlight_pieChart.setVisibility(View.GONE);
        item_my_garden_temperature_pieChart.setVisibility(View.GONE);
        item_my_garden_moisture_pieChart.setVisibility(View.GONE);
        my_garden_sunlight_relative.setVisibility(View.GONE);
        my_garden_moisture_relative.setVisibility(View.GONE);
        my_garden_temperature_relative.setVisibility(View.GONE);

        my_garden_chart_sung.setVisibility(View.GONE);
        my_garden_chart_tempera.setVisibility(View.GONE);
        my_garden_chart_lin.setVisibility(View.GONE);
        my_garden_chart_bar_watering.setVisibility(View.GONE);
        my_garden_chart_bar_rain.setVisibility(View.GONE);

        my_garden_irrigation_water.setVisibility(View.GONE);
        my_garden_inch_water.setVisibility(View.GONE);
        my_garden_rain.setVisibility(View.GONE);
        my_garden_inch_rain.setVisibility(View.GONE);
        my_garden_sunlight_unit.setVisibility(View.GONE);
        my_garden_temperature_unit.setVisibility(View.GONE);
        my_garden_moisture_unit.setVisibility(View.GONE);


    }

    /**
     * Hides the live container and the week/month charts and shows the pies with their titles. The
     * pies re-animate for one second on each call.
     */
    private void showDayInfo() {
        garden_live_ll.setVisibility(View.GONE);
        item_my_garden_sunlight_pieChart.setVisibility(View.VISIBLE);
        item_my_garden_temperature_pieChart.setVisibility(View.VISIBLE);
        item_my_garden_moisture_pieChart.setVisibility(View.VISIBLE);
        item_my_garden_sunlight_pieChart.animateXY(1000, 1000);
        item_my_garden_temperature_pieChart.animateXY(1000, 1000);
        item_my_garden_moisture_pieChart.animateXY(1000, 1000);
        my_garden_sunlight_relative.setVisibility(View.VISIBLE);
        my_garden_temperature_relative.setVisibility(View.VISIBLE);
        my_garden_moisture_relative.setVisibility(View.VISIBLE);

        my_garden_temp_title.setVisibility(View.VISIBLE);
        my_garden_sun_title.setVisibility(View.VISIBLE);
        my_garden_moisture_title.setVisibility(View.VISIBLE);

        my_garden_chart_sung.setVisibility(View.GONE);
        my_garden_chart_tempera.setVisibility(View.GONE);
        my_garden_chart_lin.setVisibility(View.GONE);
        my_garden_chart_bar_watering.setVisibility(View.GONE);
        my_garden_chart_bar_rain.setVisibility(View.GONE);

        my_garden_irrigation_water.setVisibility(View.GONE);
        my_garden_inch_water.setVisibility(View.GONE);
        my_garden_rain.setVisibility(View.GONE);
        my_garden_inch_rain.setVisibility(View.GONE);
        my_garden_sunlight_unit.setVisibility(View.GONE);
        my_garden_temperature_unit.setVisibility(View.GONE);
        my_garden_moisture_unit.setVisibility(View.GONE);
    }

    /**
     * Shows the three line charts and their unit rows. Irrigation and rain visibility are then
     * decided by the current device group, and those later branches override the rain settings
     * made above.
     */
    private void showWeekMouthInfo() {
        garden_live_ll.setVisibility(View.GONE);
        item_my_garden_sunlight_pieChart.setVisibility(View.GONE);
        item_my_garden_temperature_pieChart.setVisibility(View.GONE);
        item_my_garden_moisture_pieChart.setVisibility(View.GONE);
        my_garden_sunlight_relative.setVisibility(View.GONE);
        my_garden_moisture_relative.setVisibility(View.GONE);
        my_garden_temperature_relative.setVisibility(View.GONE);

        my_garden_temp_title.setVisibility(View.VISIBLE);
        my_garden_sun_title.setVisibility(View.VISIBLE);
        my_garden_moisture_title.setVisibility(View.VISIBLE);

        my_garden_chart_sung.setVisibility(View.VISIBLE);
        my_garden_chart_tempera.setVisibility(View.VISIBLE);
        my_garden_chart_lin.setVisibility(View.VISIBLE);
        my_garden_chart_bar_rain.setVisibility(View.VISIBLE);

        my_garden_rain.setVisibility(View.VISIBLE);
        my_garden_inch_rain.setVisibility(View.VISIBLE);
        my_garden_sunlight_unit.setVisibility(View.VISIBLE);
        my_garden_temperature_unit.setVisibility(View.VISIBLE);
        my_garden_moisture_unit.setVisibility(View.VISIBLE);

        // Virtual groups and PUMP groups get no watering chart. Rain is hidden only for PUMP, so a
        // virtual group that is not a pump still shows rain.
        if (CurrentDeviceGroup.getCurrent().isVirtual() || CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP) {
            my_garden_chart_bar_watering.setVisibility(View.GONE);
            my_garden_irrigation_water.setVisibility(View.GONE);
            my_garden_inch_water.setVisibility(View.GONE);
        } else {
            my_garden_chart_bar_watering.setVisibility(View.VISIBLE);
            my_garden_irrigation_water.setVisibility(View.VISIBLE);
            my_garden_inch_water.setVisibility(View.VISIBLE);
        }
        if (CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP) {
            my_garden_chart_bar_rain.setVisibility(View.GONE);
            my_garden_rain.setVisibility(View.GONE);
            my_garden_inch_rain.setVisibility(View.GONE);
        } else {
            my_garden_chart_bar_rain.setVisibility(View.VISIBLE);
            my_garden_rain.setVisibility(View.VISIBLE);
            my_garden_inch_rain.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Routes the four view tabs and the AM and PM buttons to onClick.
     */
    private void initList() {
        my_garden_live.setOnClickListener(this);
        my_garden_text_day.setOnClickListener(this);
        my_garden_text_week.setOnClickListener(this);
        my_garden_text_month.setOnClickListener(this);
        my_garden_am_day.setOnClickListener(this);
        my_garden_pm_day.setOnClickListener(this);
    }

    /**
     * Instance used for the week/month charts; initSensorChartSet builds its own for the live
     * charts.
     */
    private void initUtil() {
        initChart = new InitChart();
    }

    /**
     * Resets the charts, sets the range to seven days back through now, starts the asynchronous
     * load, and writes the header from the range right away. For a sensorless zone, setDate may
     * later replace the header with text built from the statistic.
     */
    public void setWeekDate() {
        initChart(false);
        startDate = DateStringUtil.getTimeBeforeDay(new Date(), 7);
        endDate = new Date();
        setDate(true);
        garden_mp_week_text.setText(DateStringUtil.getMonthDay(this, startDate) + " - " + DateStringUtil.getMonthDay(this, endDate));
    }

    /**
     * Same as setWeekDate, reaching 23 days back and passing the month flag to the chart setup and
     * setDate.
     */
    public void setMonthDate() {
        initChart(true);
        startDate = DateStringUtil.getTimeBeforeDay(new Date(), 23);
        endDate = new Date();
        setDate(false);
        garden_mp_month_text.setText(DateStringUtil.getMonthDay(this, startDate) + " - " + DateStringUtil.getMonthDay(this, endDate));
    }

    /**
     * Prepares the five week/month charts before data arrives. isMonth is passed to each InitChart
     * call, and the third argument of initLineChart is the axis start value.
     */
    private void initChart(boolean isMonth) {
        initChart.initLineChart(my_garden_chart_sung, isMonth, 0);
        // non-US units start the temperature axis at -20
        if (User.get().unit != User.Unit.US) {
            initChart.initLineChart(my_garden_chart_tempera, isMonth, -20);
        } else {
            initChart.initLineChart(my_garden_chart_tempera, isMonth, 0);
        }
        initChart.initLineChart(my_garden_chart_lin, isMonth, 0);
        initChart.initBarChart(my_garden_chart_bar_watering, isMonth);
        initChart.initBarChart(my_garden_chart_bar_rain, isMonth);
    }

    /**
     * Two chained requests. The zone's daily statistics come first. If the zone has sensors, the
     * first sensor's readings for the same range are loaded next, averaged per day for the line
     * charts, and the statistic's bars are aligned to those days. Otherwise every series comes
     * from the statistic. Both error listeners do nothing, so a failed request leaves the charts
     * as they were.
     */
    public void setDate(final boolean isWeekData) {
        Statistic.load(Statistic.DataScope.ZONE, zone.id, startDate, endDate, Statistic.DataPeriod.DAILY, dataTypes, new Response.Listener<Statistic>() {
            @Override
            public void onResponse(Statistic response) {
                statistic = response;
                if (zone.getSensors().size() > 0) {
                    Log.i("INFO", "size:" + zone.getSensors().size());
                    SensorData.load(zone.getSensors().get(0).id, startDate, endDate, new Response.Listener<List<SensorData>>() {
                        @Override
                        public void onResponse(List<SensorData> response) {
                            // ProcessingDaysSensorData must run before ProcessingChartData because
                            // it rebuilds weekList, which is used to place the bars. Run the other
                            // way, the bars would use stale labels or stop at the empty-list
                            // check.
                            sensorDataList.clear();
                            sensorDataList.addAll(response);
                            ProcessingDaysSensorData(sensorDataList, isWeekData);
                            ProcessingChartData(statistic, isWeekData);
                            setChartDate();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                } else {
                    // With no statistic dates nothing is drawn, and the header keeps the range
                    // text set by setWeekDate or setMonthDate.
                    if (statistic.dates.length > 0) {
                        if (isWeekData) {
                            garden_mp_week_text.setText(initChart.getTopText(mContext, statistic));
                        } else {
                            garden_mp_month_text.setText(initChart.getTopText(mContext, statistic));
                        }
                        ProcessingChartData(statistic, isWeekData);
                        setChartDate();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    /**
     * Loads today's readings (start and end are both now) and turns them into one entry per
     * reading. It then uses the hour of the list's last reading to choose a half: a last reading
     * at 14:xx gives lastHour 14, which selects PM and builds pies for hours 12 to 14.
     */
    public void setSensorData() {
        startDate = new Date();
        endDate = new Date();
        SensorData.load(zone.getSensors().get(0).id, startDate, endDate, new Response.Listener<List<SensorData>>() {
            @Override
            public void onResponse(List<SensorData> response) {
                sensorDataList.clear();
                sensorDataList.addAll(response);

                ProcessingSensorData(sensorDataList);
                if (sensorDataList.size() > 0) {
                    SensorData l = sensorDataList.get(sensorDataList.size() - 1);

                    lastHour = DateStringUtil.getHourInt(l.local_time);
                }
                if (lastHour > 11) {
                    setPMofDatas();
                    visiblePM();
                } else {
                    setAMofDatas();
                    visibleAM();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    /**
     * Every view tab first calls initColor to unselect all tabs, then highlights its own tab,
     * switches panels and starts loading. The AM and PM buttons only restyle and rebuild the pies
     * from sensorDataList, with no new request.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_garden_text_day:
                initColor();
                visibleDay();
                showDayInfo();
                setSensorData();
                break;
            case R.id.my_garden_am_day:
                visibleAM();
                setAMofDatas();
                break;
            case R.id.my_garden_pm_day:
                visiblePM();
                setPMofDatas();
                break;
            case R.id.my_garden_text_week:
                initColor();
                showWeekMouthInfo();
                visibleWeek();
                setWeekDate();
                break;
            case R.id.my_garden_text_month:
                initColor();
                showWeekMouthInfo();
                visibleMonth();
                setMonthDate();
                break;
            case R.id.my_garden_live:
                initColor();
                visibleLive();
                showLiveInfo();
                setLiveView();
                break;
        }
    }

    /**
     * Builds the bar series, and for sensorless zones the line series too. With sensors, the line
     * series and labels already come from the readings. Each statistic date is then looked up by
     * day string in weekList, its bars are placed at that label's position, and dates with no
     * matching label are dropped. For example, with readings on 3 of 8 days, only those 3 days get
     * bars, at x 0 to 2.
     */
    private void ProcessingChartData(Statistic statistic, boolean isWeekData) {
        waterData.clear();
        rainData.clear();
        if (zone.getSensors().size() > 0) {
            // No sensor readings in the range leaves weekList empty. The bar lists are already
            // cleared, so both bar charts draw empty.
            if (weekList.size() <= 0) return;
            int barIndex = 0;
            if (isWeekData) {
                for (int i = 0; i < statistic.dates.length; i++) {
                    if (weekList.contains(DateStringUtil.getDayString(statistic.dates[i]))) {
                        barIndex = weekList.indexOf(DateStringUtil.getDayString(statistic.dates[i]));
                        weekList.set(barIndex, DateStringUtil.getWeekString(mContext, statistic.dates[i]));
                        // barIndex is the matched date's place in weekList, so each bar sits
                        // under its own day label.
                        waterData.add(new BarEntry((float) statistic.irrigation[i], barIndex));
                        rainData.add(new BarEntry((float) statistic.rainfall[i], barIndex));
                        barIndex++;
                    }
                }
            } else {
                // Month mode places bars the same way but keeps the labels as day strings.
                for (int i = 0; i < statistic.dates.length; i++) {
                    if (weekList.contains(DateStringUtil.getDayString(statistic.dates[i]))) {
                        barIndex = weekList.indexOf(DateStringUtil.getDayString(statistic.dates[i]));
                        waterData.add(new BarEntry((float) statistic.irrigation[i], barIndex));
                        rainData.add(new BarEntry((float) statistic.rainfall[i], barIndex));
                        barIndex++;
                    }
                }
            }
        } else {
            // Without sensors, every series comes from the statistic, with one entry per date at x
            // = i. Temperature is truncated by the int cast, and moisture is scaled by 100 and
            // truncated, so 0.456 becomes 45. Week labels are weekday names and month labels are
            // day strings.
            sunData.clear();
            temperData.clear();
            moistureData.clear();
            weekList.clear();
            for (int i = 0; i < statistic.dates.length; i++) {
                sunData.add(new Entry((float) statistic.sunlight[i], i));
                temperData.add(new Entry((int) statistic.temperature[i], i));
                moistureData.add(new Entry((int) (statistic.moisture[i] * 100), i));

                waterData.add(new BarEntry((float) statistic.irrigation[i], i));
                rainData.add(new BarEntry((float) statistic.rainfall[i], i));
                if (isWeekData) {
                    weekList.add(DateStringUtil.getWeekString(mContext, statistic.dates[i]));
                } else {
                    weekList.add(DateStringUtil.getDayString(statistic.dates[i]));
                }
            }
        }
    }

    /**
     * Averages the readings of each calendar day into one point. Two readings belong to the same
     * day when their getDayString values match. A gap of whole days adds labels for the missing
     * days and moves the x index forward without adding points. For example, three readings on day
     * 1 and then one on day 4 give a gap of 3: labels for days 2 and 3 are inserted, u goes from 0
     * to 2 and then to 3, and day 4's point sits at x 3 under its own label.
     */
    private void ProcessingDaysSensorData(List<SensorData> date, boolean isWeekData) {
        sunData.clear();
        temperData.clear();
        moistureData.clear();
        weekList.clear();

        // Running sums for the current day and the number of readings in them. u is the x index of
        // the day being summed.
        double moistureCount = 0.0, sunlightCount = 0.0, temperatureCount = 0.0;
        double i = 0, sumCount = 0.0;
        int u = 0;
        for (int s = 0; s < date.size(); s++) {
            if (s == 0) {
                moistureCount = date.get(s).moisture;
                sunlightCount = date.get(s).illumination;
                temperatureCount = date.get(s).temperature;
                if (isWeekData) {
                    weekList.add(DateStringUtil.getDayString(date.get(s).local_date));
                } else {
                    weekList.add(DateStringUtil.getDayString(date.get(s).local_date));
                }
                sumCount = 1.0;
            } else {
                // A change of day flushes the previous day's averages at u. Moisture is scaled by
                // 100, and temperature and moisture are truncated to whole numbers.
                if (!TextUtils.equals(DateStringUtil.getDayString(date.get(s).local_date), DateStringUtil.getDayString(date.get(s - 1).local_date))) {
                    sunData.add(new Entry((float) (sunlightCount / sumCount), u));
                    temperData.add(new Entry((int) (temperatureCount / sumCount), u));
                    moistureData.add(new Entry((int) (moistureCount / sumCount * 100), u));
                    // The gap counts whole 24-hour periods between the two readings' timestamps,
                    // truncated. Readings 2.8 days apart give 2, which inserts one missing label.
                    i = (int) ((date.get(s).local_date.getTime() - date.get(s - 1).local_date.getTime()) / 1000 / 60 / 60 / 24);
                    if (i > 1) {
                        for (int p = 2; p <= i; p++) {
                            if (isWeekData) {
                                weekList.add(DateStringUtil.getDayString(new Date(date.get(s - 1).local_date.getTime() + (p - 1) * 1000 * 60 * 60 * 24)));
                            } else {
                                weekList.add(DateStringUtil.getDayString(new Date(date.get(s - 1).local_date.getTime() + (p - 1) * 1000 * 60 * 60 * 24)));
                            }
                        }
                        u = u + (int) i - 1;
                    }
                    if (isWeekData) {
                        weekList.add(DateStringUtil.getDayString(date.get(s).local_date));
                    } else {
                        weekList.add(DateStringUtil.getDayString(date.get(s).local_date));
                    }
                    u++;
                    moistureCount = date.get(s).moisture;
                    sunlightCount = date.get(s).illumination;
                    temperatureCount = date.get(s).temperature;
                    sumCount = 1.0;
                } else {
                    moistureCount += date.get(s).moisture;
                    sunlightCount += date.get(s).illumination;
                    temperatureCount += date.get(s).temperature;
                    sumCount++;
                }
            }
            // The last reading flushes the day still being summed. An empty list adds no points
            // and no labels.
            if (s == date.size() - 1) {
                sunData.add(new Entry((float) (sunlightCount / sumCount), u));
                temperData.add(new Entry((int) (temperatureCount / sumCount), u));
                moistureData.add(new Entry((int) (moistureCount / sumCount * 100), u));
            }
        }
    }

    /**
     * One entry per reading at x = i. Every value is truncated to an int, and moisture is scaled
     * by 100 first.
     */
    private void ProcessingSensorData(List<SensorData> date) {
        sunData.clear();
        temperData.clear();
        moistureData.clear();
        for (int i = 0; i < date.size(); i++) {
            sunData.add(new Entry((int) date.get(i).illumination, i));
            temperData.add(new Entry((int) date.get(i).temperature, i));
            moistureData.add(new Entry((int) (date.get(i).moisture * 100), i));
        }
    }

    /**
     * Rebuilds all five week/month charts from the shared series and weekList. Each setter builds
     * new data set objects, so nothing carries over from the previous range.
     */
    private void setChartDate() {
        setSunDateLine();
        setTemperDateLine();
        setMoistureDate();
        setWater();
        setRainDate();
    }

    /**
     * Value labels are drawn only when there are at most weekDay points. The formatter is attached
     * in any case: it blanks zeros and rounds half-up to two decimals, so 3.456 shows as 3.46.
     */
    private void setSunDateLine() {
        LineDataSet sunugarLineDataSet = new LineDataSet(sunData, "");
        sunugarLineDataSet.setLineWidth(2.5f);
        sunugarLineDataSet.setCircleRadius(3.5f);
        sunugarLineDataSet.setColor(-1862610905);
        sunugarLineDataSet.setCircleColor(-339929);
        sunugarLineDataSet.setCircleColorHole(-339929);
        sunugarLineDataSet.setDrawValues(false);
        if (sunData.size() <= weekDay) {
            sunugarLineDataSet.setDrawValues(true);
            sunugarLineDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.color_aa));
            sunugarLineDataSet.setValueTextSize(11f);
        }
        sunugarLineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry paramEntry, int paramInt, ViewPortHandler paramViewPortHandler) {
                if (value == 0) {
                    return "";
                } else {
                    return String.valueOf(new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP));
                }
            }
        });
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(sunugarLineDataSet);
        // Entry x values index into weekList, so the labels and the series have to come from the
        // same processing pass.
        LineData data = new LineData(weekList, dataSets);
        my_garden_chart_sung.setData(data);

        my_garden_chart_sung.animateY(500);
    }

    /**
     * Temperatures are already whole numbers from the int cast, so the zero-decimal formatter
     * mostly removes the decimal part. An exact 0 reading gets no label.
     */
    private void setTemperDateLine() {
        LineDataSet tempLineDataSet = new LineDataSet(temperData, "");
        tempLineDataSet.setLineWidth(2.5f);
        tempLineDataSet.setCircleRadius(3.5f);
        tempLineDataSet.setColor(-1862664192);
        tempLineDataSet.setCircleColor(-393216);
        tempLineDataSet.setCircleColorHole(-393216);
        tempLineDataSet.setDrawValues(false);
        if (temperData.size() <= weekDay) {
            tempLineDataSet.setDrawValues(true);
            tempLineDataSet.setValueFormatter(new ValueFormatter() {

                @Override
                public String getFormattedValue(float value, Entry paramEntry, int paramInt, ViewPortHandler paramViewPortHandler) {
                    if (value == 0) {
                        return "";
                    } else {
                        return String.valueOf(new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP));
                    }
                }
            });
            tempLineDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.color_aa));
            tempLineDataSet.setValueTextSize(11f);
        }
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(tempLineDataSet);

        LineData data = new LineData(weekList, dataSets);
        my_garden_chart_tempera.setData(data);

        my_garden_chart_tempera.animateY(500);
    }

    /**
     * Moisture is drawn as a filled area with no point circles; the value labels follow the same
     * weekDay limit as the other charts.
     */
    private void setMoistureDate() {
        LineDataSet moistureLineDataSet = new LineDataSet(moistureData, "");
        moistureLineDataSet.setColor(ContextCompat.getColor(mContext, R.color.chart_moisture_green));
        moistureLineDataSet.setDrawValues(false);
        moistureLineDataSet.setDrawCircles(false);
        moistureLineDataSet.setDrawFilled(true);
        moistureLineDataSet.setFillColor(ContextCompat.getColor(mContext, R.color.chart_moisture_light_green));
        if (moistureData.size() <= weekDay) {
            moistureLineDataSet.setDrawValues(true);
            moistureLineDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry paramEntry, int paramInt, ViewPortHandler paramViewPortHandler) {
                    if (value == 0) {
                        return "";
                    } else {
                        return String.valueOf(new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP));
                    }
                }
            });
            moistureLineDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.color_aa));
            moistureLineDataSet.setValueTextSize(11f);
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(moistureLineDataSet);
        LineData data = new LineData(weekList, dataSets);
        my_garden_chart_lin.setData(data);
        my_garden_chart_lin.animateY(500);
    }

    /**
     * The formatter rounds to two decimals and then goes through doubleValue, which drops trailing
     * zeros, so 0.5 shows as 0.5 rather than 0.50. Zero bars stay unlabelled.
     */
    public void setWater() {
        BarDataSet waterBarDataSet = new BarDataSet(waterData, "");
        waterBarDataSet.setDrawValues(false);
        waterBarDataSet.setColor(-1876706306);
        if (waterData.size() <= weekDay) {
            waterBarDataSet.setDrawValues(true);
            waterBarDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry paramEntry, int paramInt, ViewPortHandler paramViewPortHandler) {
                    if (value == 0) {
                        return "";
                    } else {
                        return String.valueOf(new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    }
                }
            });
            waterBarDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.color_aa));
            waterBarDataSet.setValueTextSize(11f);
        }

        ArrayList<IBarDataSet> waterBars = new ArrayList<>();
        waterBars.add(waterBarDataSet);
        BarData data = new BarData(weekList, waterBars);
        data.setGroupSpace(80f);
        my_garden_chart_bar_watering.setData(data);
        my_garden_chart_bar_watering.animateY(500);
    }

    /**
     * Same formatting and bar spacing as setWater, applied to the rainfall series.
     */
    public void setRainDate() {
        BarDataSet rainBarDataSet = new BarDataSet(rainData, "");
        rainBarDataSet.setDrawValues(false);
        rainBarDataSet.setColor(-1870147846);
        if (rainData.size() <= weekDay) {
            rainBarDataSet.setDrawValues(true);
            rainBarDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry paramEntry, int paramInt, ViewPortHandler paramViewPortHandler) {
                    if (value == 0) {
                        return "";
                    } else {
                        return String.valueOf(new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
                    }
                }
            });
            rainBarDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.color_aa));
            rainBarDataSet.setValueTextSize(11f);
        }

        ArrayList<IBarDataSet> rainBars = new ArrayList<>();
        rainBars.add(rainBarDataSet);
        BarData data = new BarData(weekList, rainBars);
        data.setGroupSpace(80f);
        my_garden_chart_bar_rain.setData(data);
        my_garden_chart_bar_rain.animateY(500);
    }

    /**
     * Highlights the live tab and hides the AM/PM row, which belongs to the day view only.
     */
    private void visibleLive() {
        my_garden_live.setBackgroundResource(R.drawable.tab_left_green_full);
        my_garden_live.setTextColor(ContextCompat.getColor(this, R.color.white_fe));
        my_garden_oneDay.setVisibility(View.GONE);
    }

    /**
     * Highlights the day tab and shows its header and the AM/PM row.
     */
    public void visibleDay() {
        my_garden_text_day.setBackgroundResource(R.drawable.tab_mid_green_full);
        my_garden_text_day.setTextColor(ContextCompat.getColor(this, R.color.white_fe));
        my_garden_text_day.setVisibility(View.VISIBLE);
        garden_mp_day_text.setVisibility(View.VISIBLE);
        my_garden_oneDay.setVisibility(View.VISIBLE);
    }

    /**
     * The week tab takes the left-edge drawable when it is the first visible tab, which happens
     * for a zone with no sensors, and the middle drawable otherwise.
     */
    public void visibleWeek() {
        garden_mp_week_text.setVisibility(View.VISIBLE);
        if (listZoneOfSensor.size() == 0) {
            my_garden_text_week.setBackgroundResource(R.drawable.tab_left_green_full);
        } else {
            my_garden_text_week.setBackgroundResource(R.drawable.tab_mid_green_full);
        }
        my_garden_text_week.setTextColor(ContextCompat.getColor(this, R.color.white_fe));

        my_garden_oneDay.setVisibility(View.GONE);
    }

    /**
     * Highlights the month tab, the rightmost one, and hides the AM/PM row.
     */
    public void visibleMonth() {
        garden_mp_month_text.setVisibility(View.VISIBLE);
        my_garden_text_month.setBackgroundResource(R.drawable.tab_right_green_full);
        my_garden_text_month.setTextColor(ContextCompat.getColor(this, R.color.white_fe));
        my_garden_oneDay.setVisibility(View.GONE);
    }

    /**
     * Marks PM as selected and AM as unselected; visibleAM does the reverse.
     */
    private void visiblePM() {
        my_garden_pm_day.setBackgroundResource(R.drawable.tab_right_gray_full);
        my_garden_pm_day.setTextColor(ContextCompat.getColor(this, R.color.white_fe));
        my_garden_am_day.setBackgroundResource(R.drawable.tab_left_gray_empty);
        my_garden_am_day.setTextColor(ContextCompat.getColor(this, R.color.color_92));
    }

    private void visibleAM() {
        my_garden_am_day.setBackgroundResource(R.drawable.tab_left_gray_full);
        my_garden_am_day.setTextColor(ContextCompat.getColor(this, R.color.white_fe));
        my_garden_pm_day.setBackgroundResource(R.drawable.tab_right_gray_empty);
        my_garden_pm_day.setTextColor(ContextCompat.getColor(this, R.color.color_92));
    }

    /**
     * Resets all four tabs to their unselected look and hides the date headers with INVISIBLE,
     * which keeps their space. For a sensorless zone, the live and day headers stay GONE from
     * onCreate.
     */
    protected void initColor() {
        my_garden_live.setBackgroundResource(R.drawable.tab_left_green_empty);
        my_garden_live.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        my_garden_text_day.setBackgroundResource(R.drawable.tab_mid_green_empty);
        my_garden_text_day.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        if (listZoneOfSensor.size() == 0) {
            my_garden_text_week.setBackgroundResource(R.drawable.tab_left_green_empty);
        } else {
            my_garden_text_week.setBackgroundResource(R.drawable.tab_mid_green_empty);
            garden_mp_live_text.setVisibility(View.INVISIBLE);
            garden_mp_day_text.setVisibility(View.INVISIBLE);
        }
        my_garden_text_week.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        my_garden_text_month.setBackgroundResource(R.drawable.tab_right_green_empty);
        my_garden_text_month.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        garden_mp_week_text.setVisibility(View.INVISIBLE);
        garden_mp_month_text.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one SensorData per hour from 0 to lastHour, capped at 11, so a list position equals
     * the hour. Each hour takes the first reading with that hour, or an empty SensorData when the
     * scan ends without a match. With lastHour 14 the list has 12 items. An empty sensorDataList
     * gives the pies an empty list.
     */
    private void setAMofDatas() {
        List<SensorData> list = new ArrayList<>();
        int hour = lastHour;
        if (hour > 11) {
            hour = 11;
        }
        if (sensorDataList.size() > 0) {
            for (int hours = 0; hours <= hour; hours++) {
                for (int i = 0; i < sensorDataList.size(); i++) {
                    if (DateStringUtil.getHourInt(sensorDataList.get(i).local_time) == hours) {
                        list.add(sensorDataList.get(i));
                        break;
                    } else if (i == sensorDataList.size() - 1) {
                        SensorData s = new SensorData();
                        s.illumination = 0;
                        s.temperature = 0;
                        s.moisture = 0;
                        list.add(new SensorData());
                    }
                }
            }
        }
        setPieChartView(list);
    }

    /**
     * Covers hours 12 to lastHour. With lastHour 11 or lower the loop does not run and the pies
     * get an empty list. With lastHour 14 the list has three items, for 12, 13 and 14. Unlike the
     * AM path, this runs even when sensorDataList is empty.
     */
    private void setPMofDatas() {
        List<SensorData> list = new ArrayList<>();
        for (int hours = 12; hours <= lastHour; hours++) {
            int i = 0;
            while (i < sensorDataList.size() && DateStringUtil.getHourInt(sensorDataList.get(i).local_time) != hours) {
                i++;
            }
            if (i < sensorDataList.size()) {
                list.add(sensorDataList.get(i));
            } else {
                // no reading for this hour
                SensorData s = new SensorData();
                s.illumination = 0;
                s.temperature = 0;
                s.moisture = 0;
                list.add(new SensorData());
            }
        }
        setPieChartView(list);
    }

    /**
     * Creates a new PieChartView on the application context for each call, then sets up all three
     * pies and passes each the same hourly list with its own colour.
     */
    private void setPieChartView(List<SensorData> list) {
        PieChartView pieChartView = new PieChartView(getApplicationContext());
        pieChartView.initView(item_my_garden_sunlight_pieChart);
        pieChartView.initView(item_my_garden_temperature_pieChart);
        pieChartView.initView(item_my_garden_moisture_pieChart);
        pieChartView.setData(item_my_garden_sunlight_pieChart, list, Color.YELLOW);
        pieChartView.setData(item_my_garden_temperature_pieChart, list, Color.RED);
        pieChartView.setData(item_my_garden_moisture_pieChart, list, Color.BLUE);
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer ends the background countDown requests. The topic is unsubscribed
        // only if the live view was opened, since only setLiveView sets sensorSerial.
        super.onDestroy();
        stopTimer();
        if(!TextUtils.isEmpty(sensorSerial)) {
            MqttAPI.unSubscribe(sensorSerial);
        }
    }

    /**
     * Redraws the live charts from the rolling lists, which persist across tab switches, so going
     * back to live shows the earlier points. The timer and the intro dialog are created only when
     * mTimer is null; stopTimer runs from onDestroy and initTimerTask only, so later visits reuse
     * the running timer. Each call subscribes, requests an immediate update and replaces the
     * message callback. get(0) needs at least one sensor, and the live tab is hidden otherwise.
     */
    private void setLiveView() {
        initSensorChartSet();
        setSensorChartData();
        if(mTimer == null) {
            initTimerTask();
            promptDialog = new PromptDialog(this, R.style.dialog, R.drawable.sensor_press_button,getString(R.string.realtimeDataIntroductionTitle),
                    getString(R.string.realtimeDataIntroductionDescriptions), new PromptDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
            promptDialog.show();
        }
        sensorSerial = listZoneOfSensor.get(0).serial;
        MqttAPI.subscribeToTopic(sensorSerial);
        MqttAPI.notifySensorDataUpdate(sensorSerial);
        MqttAPI.setMqttCallbackMessage(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void onSuccess(String mqttClient,String mqttName, String topic,String response) {
                // The first reply closes the intro dialog. Setting the flag makes the next timer
                // tick request again.
                SpriteUtils.hideDialog(promptDialog);
                replyMqttToSensor = true;
                showSensorData(response);
            }

            @Override
            public void onFailure(String resId, Throwable throwable) {

            }

            @Override
            public void onFailNetwork(VolleyError error) {

            }

            @Override
            public void connectComplete(boolean reConnect,String serverURI) {

            }
        });

    }

    /**
     * The first tick comes after one second and repeats each second. java.util.Timer runs the task
     * on its own background thread, so countDown runs off the main thread.
     */
    private void initTimerTask() {
        if (mTimer != null) {
            stopTimer();
        }
        secondCount = MQTT_TIMEOUT;
        mTimer = new Timer();
        mTask = new TimerTask() {
            @Override
            public void run() {
                countDown();
            }
        };
        mTimer.schedule(mTask, 1000, 1000);
    }

    /**
     * Uses a local InitChart. Non-US temperature axes start at -30 here, against -20 on the
     * week/month chart.
     */
    private void initSensorChartSet() {
        InitChart initChart = new InitChart();
        initChart.initLineChart(sensor_sunlight_chart, true,0);
        if (User.get().unit != User.Unit.US) {
            initChart.initLineChart(sensor_temp_chart, true, -30);
        } else {
            initChart.initLineChart(sensor_temp_chart, true, 0);
        }
        initChart.initLineChart(sensor_moisture_chart, true, 0);

    }

    /**
     * Rebinds the three live charts to the current rolling lists and indexList.
     */
    private void setSensorChartData() {
        setSensorSunDataLine();
        setSensorTemperDataLine();
        setSensorMoistureData();
    }

    /**
     * Live values are always labelled, in white, rounded half-up to whole numbers, with zeros
     * blanked; the other two live setters follow the same pattern.
     */
    private void setSensorSunDataLine() {
        LineDataSet sunugarLineDataSet = new LineDataSet(sensorSunData, "");
        sunugarLineDataSet.setLineWidth(2.5f);
        sunugarLineDataSet.setCircleRadius(3.5f);
        sunugarLineDataSet.setColor(-1862610905);
        sunugarLineDataSet.setCircleColor(-339929);
        sunugarLineDataSet.setCircleColorHole(-339929);
        sunugarLineDataSet.setDrawValues(true);
        sunugarLineDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.white_fe));
        sunugarLineDataSet.setValueTextSize(11f);
        sunugarLineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                if (v == 0) {
                    return "";
                } else {
                    return String.valueOf(new BigDecimal(v).setScale(0, BigDecimal.ROUND_HALF_UP));
                }
            }
        });

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(sunugarLineDataSet);
        // indexList supplies the labels, so the axis shows message numbers while the x positions
        // stay within the window.
        LineData data = new LineData(indexList, dataSets);
        sensor_sunlight_chart.setData(data);
        sensor_sunlight_chart.animateY(500);
    }

    private void setSensorTemperDataLine() {
        LineDataSet tempLineDataSet = new LineDataSet(sensorTemperData, "");
        tempLineDataSet.setLineWidth(2.5f);
        tempLineDataSet.setCircleRadius(3.5f);
        tempLineDataSet.setColor(-1862664192);
        tempLineDataSet.setCircleColor(-393216);
        tempLineDataSet.setCircleColorHole(-393216);
        tempLineDataSet.setDrawValues(true);
        tempLineDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.white_fe));
        tempLineDataSet.setValueTextSize(11f);
        tempLineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                if (v == 0) {
                    return "";
                } else {
                    return String.valueOf(new BigDecimal(v).setScale(0, BigDecimal.ROUND_HALF_UP));
                }
            }
        });

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(tempLineDataSet);
        LineData data = new LineData(indexList, dataSets);
        sensor_temp_chart.setData(data);
        sensor_temp_chart.animateY(500);
    }

    private void setSensorMoistureData() {

        LineDataSet moistureLineDataSet = new LineDataSet(sensorMoistureData, "");
        moistureLineDataSet.setColor(ContextCompat.getColor(mContext, R.color.chart_moisture_green));
        moistureLineDataSet.setDrawValues(true);
        moistureLineDataSet.setDrawCircles(false);
        moistureLineDataSet.setDrawFilled(true);
        moistureLineDataSet.setFillColor(ContextCompat.getColor(mContext, R.color.chart_moisture_light_green));
        moistureLineDataSet.setValueTextColor(ContextCompat.getColor(this, R.color.white_fe));
        moistureLineDataSet.setValueTextSize(11f);
        moistureLineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                if (v == 0) {
                    return "";
                } else {
                    return String.valueOf(new BigDecimal(v).setScale(0, BigDecimal.ROUND_HALF_UP));
                }
            }
        });

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(moistureLineDataSet);
        LineData data = new LineData(indexList, dataSets);
        sensor_moisture_chart.setData(data);
        sensor_moisture_chart.animateY(500);
    }

    /**
     * Parses one MQTT payload. Malformed JSON is logged and dropped, and a null result is dropped.
     * With a sensor matching the serial, moisture is computed from m_l and m_u with that sensor's
     * model coefficients and sunlight is converted to klux; with no match, the raw values are
     * charted.
     */
    private void showSensorData(final String jsonStr) {
        SensorRealTimeData dataStr = null;
        try {
            dataStr = SensorRealTimeData.fromJson(jsonStr);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, e.toString());
            return;
        }
        if (dataStr == null) {
            return;
        }

        Sensor sensor = Sensor.getBySerial(sensorSerial);

        if (sensor != null) {
            dataStr.moisture = sensor.getMoisturePercent(dataStr.m_l, dataStr.m_u, sensor.sl_model_b, sensor.sl_model_k);
            dataStr.i = sensor.getSunlightKlux(dataStr.i);

            // Converted to Fahrenheit only for US units; other units chart the value as received.
            if (unit.equals(User.Unit.US)) {
                //本地化单位换算
                dataStr.t = sensor.getTemperatureInF(dataStr.t);
            }

        }

        // INDEX is static but reset in onCreate, so each instance counts from 0. indexList
        // keeps the original INDEX values as axis labels.
        sensorSunData.add(new Entry(dataStr.i, INDEX));
        sensorTemperData.add(new Entry(dataStr.t, INDEX));
        sensorMoistureData.add(new Entry(dataStr.moisture, INDEX));
        indexList.add(String.valueOf(INDEX));

        // The loop below reads exactly SHOW_DATA_COUNT items after one is removed.
        if (sensorSunData.size() > SHOW_DATA_COUNT) {
            // The eleventh message (INDEX 10) makes the size 11, so the oldest point of each
            // series is dropped and the x values are renumbered 0 to 9 to fill the window.
            // indexList then holds labels 1 to 10.
            sensorSunData.remove(0);
            sensorTemperData.remove(0);
            sensorMoistureData.remove(0);
            indexList.remove(0);
            for (int i = 0; i < SHOW_DATA_COUNT; i++) {
                sensorSunData.get(i).setXIndex(i);
                sensorTemperData.get(i).setXIndex(i);
                sensorMoistureData.get(i).setXIndex(i);
            }
        }

        // The axis top is the integer part of the maximum plus one, so 23.7 gives 24. getMaxValue
        // starts from 0, so a window of only negative temperatures gets a top of 1.
        sensor_sunlight_chart.getAxisLeft().setAxisMaxValue((int) getMaxValue(sensorSunData) + 1);
        sensor_sunlight_chart.notifyDataSetChanged();
        sensor_sunlight_chart.invalidate();

        sensor_temp_chart.getAxisLeft().setAxisMaxValue((int) getMaxValue(sensorTemperData) + 1);
        sensor_temp_chart.notifyDataSetChanged();
        sensor_temp_chart.invalidate();

        // Unlike sunlight and temperature, the moisture axis top is the maximum rounded up with no
        // extra headroom.
        sensor_moisture_chart.getAxisLeft().setAxisMaxValue((float) Math.ceil(getMaxValue(sensorMoistureData)));
        sensor_moisture_chart.notifyDataSetChanged();
        sensor_moisture_chart.invalidate();

        // Raised last, so the first message is point 0 with label 0.
        INDEX++;
    }

    /**
     * Cancels the timer and its task and clears both fields, so the next setLiveView sees mTimer
     * as null and builds a new timer and dialog.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            if (mTask != null) {
                mTask.cancel();
                mTask = null;
            }
        }
    }

    /**
     * Runs on the Timer thread once a second. At zero it resets to MQTT_TIMEOUT and re-sends the
     * request; otherwise it counts down and, if a reply arrived since the last tick, sends the
     * next request at once.
     */
    private void countDown() {
        if (secondCount <= 0) {
            secondCount = MQTT_TIMEOUT;
            MqttAPI.notifySensorDataUpdate(sensorSerial);
        } else {
            secondCount--;
            if (replyMqttToSensor) {
                replyMqttToSensor = false;
                MqttAPI.notifySensorDataUpdate(sensorSerial);
            }
        }
    }

    /**
     * The maximum of the entry values, starting from 0. An empty list or one with only negative
     * values returns 0.
     */
    private float getMaxValue(List<Entry> entryList) {
        float max = 0;
        for (Entry e : entryList) {
            float v = e.getVal();
            if (v > max) {
                max = v;
            }
        }
        return max;
    }

    /**
     * The minimum of the entry values, starting from 100. An empty list, or one with all values of
     * 100 or more, returns 100.
     */
    private float getMinValue(List<Entry> entryList) {
        float min = 100;
        for (Entry e : entryList) {
            float v = e.getVal();
            if (v < min) {
                min = v;
            }
        }
        return min;
    }

}
