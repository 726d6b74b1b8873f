/*
 * Backs the "water now" list with one row per zone, showing that zone's water-now duration and
 * letting the user change it or start watering. getZones fills the parallel lists allZone and
 * allTime from the current device group, both in the constructor and in each notifyDataSetChanged.
 * For each row, getView first calls setZoneStatus, which overwrites the shared fields status and
 * schedule, and then draws the row according to that status. The plus, minus and wheel-dialog
 * controls read the displayed duration back from the row's text, store the new value with
 * zone.setNextWaterNowDuration and redraw the text. The start icon passes the zone and its
 * duration to WaterNowActivity.startWatering. In BLE mode every row takes its state from the one
 * schedule held by WateringTaskManager instead of from per-zone state.
 */
package com.teldevio.home.adapter;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teldevio.home.R;
import com.teldevio.home.activity.WaterNowActivity;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.spriteData.AppData;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.PlantType;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.ViewUtil;
import com.teldevio.home.utils.WateringTaskManager;
import com.teldevio.home.view.TimerTextView1;
import com.teldevio.home.view.WheelView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WaterNowZoneAdapter  extends BaseAdapter {
    private static final String TAG = "WaterNowZoneAdapter";

    /**
     * Parallel to allTime: getView reads both lists at the same position, so the entry in allTime
     * at index i is the duration for the zone at index i here.
     */
    private List<Zone> allZone = new ArrayList<>();
    private List<Double> allTime = new ArrayList<>();
    /**
     * schedule and status are shared by all rows, and setZoneStatus rewrites them for each row it
     * binds; they only describe the row currently being drawn.
     */
    private Schedule schedule;
    private CurrentDeviceGroup.WaterStatus status;
    protected TimerTextView1.TimeStop timeStop;
    private boolean isBle = false;
    /**
     * Cached copy of BleAPI.isConnect(), refreshed only in the constructor and in
     * notifyDataSetChanged; waterNowAvailable reads this cache, not the live connection state.
     */
    private boolean isBleConnect = false;

    private WaterNowActivity context;

    public WaterNowZoneAdapter(WaterNowActivity context, TimerTextView1.TimeStop timeStop,boolean isBle){
        this.context = context;
        this.timeStop = timeStop;
        this.isBle = isBle;
        if(isBle){
            isBleConnect = BleAPI.isConnect();
        }
        // Fills the lists right away so getCount and getView work before the first
        // notifyDataSetChanged.
        getZones();
    }

    @Override
    public int getCount() {
        return allZone.size();
    }

    @Override
    public Object getItem(int position) {
        return allZone.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder  {
        TextView loadingText;
        public TimerTextView1 timeText;
        public  TextView zoneName;
        ImageButton plusButton;
        ImageButton minusButton;
        ImageView statusImage;
        ImageView startWaterImage;
        LinearLayout zoneView;
        ImageView zonePlantTypeImage;
        TextView pendingStatus;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder holder;
        final Zone zone = allZone.get(position);
        final double time = allTime.get(position);
        // Must run before the status checks below, because they read the status and schedule that
        // this call sets for this zone.
        setZoneStatus(zone);
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_water_now_zone,null);
            holder.zoneView = (LinearLayout) view.findViewById(R.id.item_zone_view);
            holder.plusButton = (ImageButton) view.findViewById(R.id.item_zone_time_plus);
            holder.minusButton = (ImageButton) view.findViewById(R.id.item_zone_time_minus);
            holder.timeText = (TimerTextView1) view.findViewById(R.id.item_time_text);
            holder.statusImage = (ImageView) view.findViewById(R.id.item_water_status_icon);
            holder.zoneName = (TextView) view.findViewById(R.id.item_zone_name);
            holder.loadingText = (TextView) view.findViewById(R.id.item_loading_text);
            holder.zonePlantTypeImage = (ImageView)view.findViewById(R.id.zone_plant_type_image);
            holder.startWaterImage = (ImageView) view.findViewById(R.id.item_start_water_icon);
            holder.pendingStatus = (TextView) view.findViewById(R.id.item_pending_status);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        if (zone.plant == PlantType.TREES){
            holder.zonePlantTypeImage.setImageResource(R.drawable.garden_trees);
        }else if(zone.plant == PlantType.SHRUBS){
            holder.zonePlantTypeImage.setImageResource(R.drawable.garden_shrubs);
        }else if(zone.plant == PlantType.COOL_GRASS){
            holder.zonePlantTypeImage.setImageResource(R.drawable.garden_cool_grass);
        }else if(zone.plant == PlantType.WARM_GRASS){
            holder.zonePlantTypeImage.setImageResource(R.drawable.garden_warm_grass);
        }else if(zone.plant == PlantType.ANNUAL){
            holder.zonePlantTypeImage.setImageResource(R.drawable.garden_annual);
        }else if(zone.plant == PlantType.PERENNIAL){
            holder.zonePlantTypeImage.setImageResource(R.drawable.garden_perennial);
        }else if(zone.plant == PlantType.XERISCAPE){
            holder.zonePlantTypeImage.setImageResource(R.drawable.garden_xeriscape);
        }
        holder.zoneName.setText(zone.getName());
        // The text colour is reset on every bind because a recycled view may carry state from
        // another row.
        holder.timeText.setTextColor(context.getResources().getColor(R.color.color_grey));

        if (status == CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE || status == CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE) {
            // In BLE mode an active row always shows the watering can; otherwise the can appears
            // only once the device reports WATERING, and until then the row shows the loading text
            // on a grey background.
            if (isBle || CurrentDeviceGroup.getCurrent().status() == Device.DeviceStatus.WATERING) {
                holder.loadingText.setVisibility(View.GONE);
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.statusImage.setImageResource(R.drawable.watering_can_blue);
                holder.zoneView.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                holder.statusImage.setVisibility(View.GONE);
                holder.loadingText.setVisibility(View.VISIBLE);
                holder.zoneView.setBackgroundColor(context.getResources().getColor(R.color.progress_gray));
            }
            if (zone.isManualWatering()){
                // For a manual run, the running schedule's duration is stored as the zone's next
                // water-now duration.
                zone.setNextWaterNowDuration(zone.id,schedule.getDuration());
            }
            holder.startWaterImage.setVisibility(View.GONE);
            holder.pendingStatus.setVisibility(View.GONE);
            // The countdown and its stop callback are attached only to active rows; the other
            // branches pass null and call stopRun so that a recycled view stops ticking.
            holder.timeText.setTimeStopOncli(timeStop);
            holder.timeText.setTime(schedule.getSeconds(new Date()));
        } else if (status == CurrentDeviceGroup.WaterStatus.WATER_NOW_PENDING) {
            holder.startWaterImage.setVisibility(View.GONE);
            holder.pendingStatus.setVisibility(View.VISIBLE);
            holder.loadingText.setVisibility(View.GONE);
            holder.statusImage.setVisibility(View.GONE);
            holder.timeText.setTimeStopOncli(null);
            holder.timeText.stopRun();
            holder.timeText.setText(ViewUtil.getTimeText(schedule.getDuration()));
            holder.zoneView.setBackgroundColor(context.getResources().getColor(R.color.white));
            if (CurrentDeviceGroup.getCurrent().isManualWatering()) {
                holder.pendingStatus.setText(context.getString(R.string.pending));
            } else {
                // A scheduled pending run shows a countdown label such as "startIn\n12 minutes"
                // built from schedule.getMinutes(now), while a manual one just says pending.
                holder.pendingStatus.setText(context.getString(R.string.startIn) + "\n" + schedule.getMinutes(new Date()) + " " + context.getString(R.string.minutesLowerCase));
            }

        } else {
            // Idle row: the start icon appears only when the stored duration is non-zero, because
            // there is nothing to start for 0.
            if(time == 0){
                holder.startWaterImage.setVisibility(View.GONE);
            }else {
                holder.startWaterImage.setVisibility(View.VISIBLE);
            }
            holder.pendingStatus.setVisibility(View.GONE);
            holder.loadingText.setVisibility(View.GONE);
            holder.statusImage.setVisibility(View.GONE);
            holder.timeText.setTimeStopOncli(null);
            holder.timeText.stopRun();
            holder.timeText.setText(ViewUtil.getTimeText(time));
            holder.zoneView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the duration back from the shown text in minutes: when the part after ':'
                // is "00", the part before it is whole minutes (e.g. "5:00" gives 5); otherwise
                // the part after it is seconds divided by 60 (e.g. "0:30" gives 0.5).
                String[] time = holder.timeText.getText().toString().trim().split(":");
                double sec = 0.0;
                if(time[1].equals("00")) {
                    sec = Double.parseDouble(time[0]);
                }else{
                    sec = Double.parseDouble(time[1]) / 60;
                }
                double next;
                // Stepping wraps around: 60 goes to 0. A non-pump device, or a pump at 1 minute or
                // more, steps by one whole minute, e.g. 59 becomes 60.
                if(sec >= 60){
                    next = 0;
                }else if (sec < 1 && CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP){
                    // pumps step through sub-minute durations in seconds
                    int num = 5;
                    // A pump below one minute steps up in seconds: by 10 s from zero and by 5 s
                    // otherwise. For example, 0.5 min gives round(30)+5 = 35 s, which is passed to
                    // findApproximation as 35/60 minutes.
                    if(sec == 0){
                        num = 10;
                    }
                    long next_sec = (Math.round (sec * 60.0) + num);
                    next =  AppData.findApproximation(next_sec / 60.0);
                }else{
                    next = (sec + 1);
                }
                // The start icon follows the new value, so stepping to 0 hides it.
                if(next == 0){
                    holder.startWaterImage.setVisibility(View.GONE);
                }else {
                    holder.startWaterImage.setVisibility(View.VISIBLE);
                }
                zone.setNextWaterNowDuration(zone.id,next);
                holder.timeText.setText(ViewUtil.getTimeText(next));
                context.setTopCell(false);
            }
        });

        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] time = holder.timeText.getText().toString().trim().split(":");
                double sec ;
                if(time[1].equals("00")) {
                    sec = Double.parseDouble(time[0]);
                }else{
                    sec = Double.parseDouble(time[1]) / 60;
                }
                double next;
                // Stepping down wraps from 0 to 60. A pump at 1 minute or less drops by 5 seconds,
                // e.g. 1 min gives 60-5 = 55 s, and 5 s gives 0. Every other case subtracts one
                // whole minute.
                if(sec <= 0){
                    next = 60;
                }else if(sec <= 1 && CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP){
                    int num = 5;
                    long next_sec = (Math.round (sec * 60.0) - num);
                    next =  AppData.findApproximation(next_sec / 60.0);
                }else{
                    next = (sec - 1);
                }
                if(next == 0){
                    holder.startWaterImage.setVisibility(View.GONE);
                }else {
                    holder.startWaterImage.setVisibility(View.VISIBLE);
                }
                zone.setNextWaterNowDuration(zone.id,next);
                holder.timeText.setText(ViewUtil.getTimeText(next));
                context.setTopCell(false);
            }
        });
        // Each click builds a dialog whose wheel is kept in the listener's wheelView field, so
        // setWaterTime on OK reads the wheel belonging to that same dialog.
        holder.timeText.setOnClickListener(new View.OnClickListener() {
            WheelView wheelView;
           @Override
            public void onClick(View v) {
               MaterialDialog dialog = new MaterialDialog.Builder(context)
                       .title(zone.getName())
                       .customView(R.layout.list_sel_with_check,true)
                       .positiveText(R.string.okay)
                       .negativeText(R.string.cancel)
                       .onPositive((d,w) -> setWaterTime())
                       .build();
                wheelView = (WheelView) dialog.getCustomView().findViewById(R.id.list_sel_wheel_view);
                wheelView.setOffset(1);
                String[] str = holder.timeText.getText().toString().trim().split(":");
                double time_d;
                // A sub-minute value is passed through findApproximation so that it can compare
                // equal to an entry in AppData.waterNowSecondsOptions when the wheel position is
                // chosen below.
                if(!str[1].equals("00")){
                    time_d = Double.parseDouble(str[1]) / 60;
                    time_d = AppData.findApproximation(time_d);
                }else{
                    time_d = Double.parseDouble(str[0]);
                }
                List<String> timeList;
                int pos = 0;
                // Pump wheel: every entry of waterNowSecondsOptions except the last is listed
                // first, labelled in whole seconds, followed by 60 minute entries labelled 1 to
                // 60. That gives (length-1)+60 = length+59 items, and only the first minute entry
                // uses the singular label.
                if(CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP){
                    // second options first, then 1..60 minutes
                    int time_min = AppData.waterNowSecondsOptions.length - 1;
                    int time = AppData.waterNowSecondsOptions.length + 59;
                    timeList = new ArrayList<>(time);
                    for(int i = 0; i < time ; i++){
                        // pos becomes the index whose value equals the current duration; when
                        // nothing matches, the wheel opens at index 0.
                        if(i < time_min){
                            if(AppData.waterNowSecondsOptions[i] == time_d){
                                pos = i;
                            }
                            timeList.add(Math.round(AppData.waterNowSecondsOptions[i] * 60) + " " + context.getString(R.string.seconds));
                        }else{
                            int sec = i - time_min;
                            if(sec == 0){
                                if((sec + 1) == time_d){
                                    pos = i;
                                }
                                timeList.add((sec + 1) + " " + context.getString(R.string.minute));
                            }else{
                                if((sec + 1) == time_d){
                                    pos = i;
                                }
                                timeList.add((sec + 1) + " " + context.getString(R.string.minutes));
                            }

                        }
                    }
                }else{
                    // Non-pump wheel: 61 entries, 0 to 60 minutes, where the index equals the
                    // minute count; a fractional current value matches no entry and leaves pos at
                    // 0.
                    timeList = new ArrayList<>(60);
                    for(int i = 0; i < 61 ; i++){
                        if(i < 2){
                            timeList.add((i) + " " + context.getString(R.string.minute));
                        }else {
                            timeList.add((i) + " " + context.getString(R.string.minutes));
                        }
                        if(i == time_d){
                            pos = i;
                        }
                    }
                }

               wheelView.setItems(timeList);
               wheelView.setSeletion(pos);
                dialog.show();
            }

            private void setWaterTime() {
                // Falls back to the duration this row was bound with, not the current text, when
                // the wheel returns an empty selection.
                double water_time = time;
                if (!(wheelView.getSeletedItem().equals(""))) {
                    String[] str = wheelView.getSeletedItem().split(" ");
                    // Labels have the form "<number> <unit>"; a seconds entry is turned into
                    // minutes via findApproximation (e.g. "30 seconds" gives 30/60), and any other
                    // entry is taken as whole minutes.
                    if (str[1].equals(context.getString(R.string.seconds))){
                        double water_d = Double.parseDouble(str[0]) / 60;
                        water_d = AppData.findApproximation(water_d);
                        water_time = water_d;
                    }else{
                        water_time = Double.parseDouble(str[0]);
                    }
                }
                if (water_time == 0) {
                    holder.startWaterImage.setVisibility(View.GONE);
                } else {
                    holder.startWaterImage.setVisibility(View.VISIBLE);
                }
                zone.setNextWaterNowDuration(zone.id,water_time);
                holder.timeText.setText(ViewUtil.getTimeText(water_time));
                context.setTopCell(false);
            }
        });
        holder.startWaterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.setTopCell(false);
                // startWatering receives parallel one-element lists holding this zone's id and the
                // duration parsed from the shown text, plus that same duration.
                List<Long> zoneId = new ArrayList<>();
                List<Double> zoneTime = new ArrayList<>();
                zoneId.add(zone.id);
                String[] str = holder.timeText.getText().toString().trim().split(":");
                double time;
                if(!str[1].equals("00")){
                    double time_d = Double.parseDouble(str[1]) / 60;
                    time_d = AppData.findApproximation(time_d);
                    time = time_d;
                }else{
                    time = Double.parseDouble(str[0]);
                }
                zoneTime.add(time);
                context.startWatering(zoneId,zoneTime,time);
           }
        });
        // Editing is allowed only for an idle row while water now is available. An idle row
        // without availability gets strike-through text and no start icon. Active and pending rows
        // show plain text with the controls hidden.
        if (waterNowAvailable() && status== CurrentDeviceGroup.WaterStatus.IDLE) {
            // setFlags(0) also clears anti-aliasing, which is why the next line sets it again;
            // this removes strike-through left on a recycled view.
            holder.timeText.getPaint().setFlags(0);
            holder.timeText.getPaint().setAntiAlias(true);
            holder.timeText.setClickable(true);
            holder.plusButton.setVisibility(View.VISIBLE);
            holder.minusButton.setVisibility(View.VISIBLE);
        }else{
            if(!waterNowAvailable() && status == CurrentDeviceGroup.WaterStatus.IDLE){
                holder.timeText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.startWaterImage.setVisibility(View.GONE);
            }else {
                holder.timeText.getPaint().setFlags(0);
                holder.timeText.getPaint().setAntiAlias(true);
            }
            holder.timeText.setClickable(false);
            holder.plusButton.setVisibility(View.GONE);
            holder.minusButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged () {
        getZones();
        if(isBle){
            isBleConnect = BleAPI.isConnect();
        }
        super.notifyDataSetChanged();
    }
    /**
     * With no current group the list stays empty. While the group is watering or has a manual run
     * pending, only zones that are themselves watering or pending are listed, each with its own
     * stored duration; otherwise every enabled zone is listed.
     */
    private void getZones(){
        allZone.clear();
        allTime.clear();
        CurrentDeviceGroup group = CurrentDeviceGroup.getCurrent();
        if(group != null) {
            if (group.isWatering() || group.isManualPending()) {
                List<Zone> zones = Zone.getEnabledZones();
                for (Zone zone : zones) {
                    if (zone.isWatering() || zone.isManualPending()) {
                        allZone.add(zone);
                        allTime.add(zone.getNextWaterNowDuration(zone.id));
                    }
                }
            } else {
                allZone.addAll(Zone.getEnabledZones());
                allTime.addAll(Zone.getAllZonesNextWaterNowDuration());
            }
        }
    }
    private void setZoneStatus(Zone zone){
        if(!isBle) {
            if (zone.isWatering()) {
                if (zone.isManualWatering()) {
                    status = CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE;
                } else {
                    status = CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE;
                }
                schedule = zone.getWateringSchedule();
            } else if (zone.isManualPending()) {
                status = CurrentDeviceGroup.WaterStatus.WATER_NOW_PENDING;
                schedule = zone.getNextManualSchedule();
            } else {
                status = CurrentDeviceGroup.WaterStatus.IDLE;
            }
        }else{
            // In BLE mode the zone argument is ignored, so every row gets the same status: a
            // MANUAL task schedule means water-now active, any other schedule means scheduled
            // active, and no schedule means idle.
            Schedule ble_schedule = WateringTaskManager.getInstance().getWateringSchedule();
            schedule = ble_schedule;
            if(ble_schedule != null){
                if(ble_schedule.source == Schedule.ScheduleType.MANUAL){
                    status = CurrentDeviceGroup.WaterStatus.WATER_NOW_ACTIVE;
                }
                else{
                    status = CurrentDeviceGroup.WaterStatus.SCHEDULE_ACTIVE;
                }
            }
            else{
                status = CurrentDeviceGroup.WaterStatus.IDLE;
            }
        }
    }
    private boolean waterNowAvailable(){
        // && binds tighter than ||: cloud mode asks the current group, and BLE mode uses the
        // cached connection flag. CurrentDeviceGroup.getCurrent() is called only when isBle is
        // false.
        return (!isBle && CurrentDeviceGroup.getCurrent().waterNowAvailable() || isBle && isBleConnect);
    }
}
