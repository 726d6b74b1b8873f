/*
 * Builds a view of the currently selected device group: the group's own fields are parsed from
 * JSON, and most queries read the shared Cache for devices, zones, schedules, events and shares.
 * Timing and status queries fold over every cached device, taking the latest last run or sync, the
 * earliest next run or sync, and the first non-online status. Watering checks come in two
 * families: the is/get methods scan the cached Schedule list, while the have methods scan this
 * object's current_watering_schedules, or the WateringTaskManager for BLE groups. Static
 * getCurrent() returns the group that the static helpers and setEnableZonesWaterNowDuration act
 * on.
 */
package com.teldevio.home.spriteData;

import android.content.Context;

import com.android.volley.Response;
import com.teldevio.home.R;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.StringUtils;
import com.teldevio.home.utils.WateringTaskManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CurrentDeviceGroup extends DBData {
    public static enum WaterStatus
    {
        WATER_NOW_ACTIVE,
        SCHEDULE_ACTIVE,
        WATER_NOW_PENDING,
        IDLE,
    };

    public String name = "";
    public int device_num = 0;
    public int zone_num = 0;
    public DeviceGroup.GroupType  group_type = DeviceGroup.GroupType.ORGANIZE;
    public DeviceGroup.GroupSerial device_type = DeviceGroup.GroupSerial.SPRITE;
    public String user_name = "";
    public String user_email = "";

    public Setting setting = new Setting();

    public List<CurrentWateringSchedule> current_watering_schedules = new ArrayList<>();


    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static CurrentDeviceGroup fromJson(String json) {
        // Gson returns null for null or empty input, so the null checks let this method return
        // null instead of throwing.
        CurrentDeviceGroup deviceGroup = gson.fromJson(json, CurrentDeviceGroup.class);
        if (deviceGroup != null) {
            if (deviceGroup.setting != null) {
                // Parsing alone fills only fields, so the setting's weather-source processing has
                // to run here on each parsed group before callers use it.
                deviceGroup.setting.processWeatherSource();
            }
        }
        return deviceGroup;
    }

    @Override
    public DBData clone() {
        CurrentDeviceGroup copy = new CurrentDeviceGroup();
        copy.id = this.id;
        copy.name = this.name;
        // The setting is cloned, but the schedule list below is assigned by reference, so adding
        // or removing entries through either object changes both.
        copy.setting = (Setting) this.setting.clone();
        copy.device_type = this.device_type;
        copy.group_type = this.group_type;
        copy.zone_num = this.zone_num;
        copy.device_num = this.device_num;
        copy.user_name = this.user_name;
        copy.user_email = this.user_email;
        copy.current_watering_schedules = this.current_watering_schedules;
        return copy;
    }

    @Override
    public void validate() throws DataException {
    }

    public static void load(final Response.Listener<Void> onSuccessListener,
                            final Response.ErrorListener onErrorListener) {
        // When the cache has no groups, getCurrent() is null and -1 is sent as the group id.
        WebAPI.loadIndex(CurrentDeviceGroup.getCurrent() != null ? CurrentDeviceGroup.getCurrent().id : -1,
                onSuccessListener, onErrorListener);
    }

    public void update(final Response.Listener<Void> onSuccessListener,
                       final Response.ErrorListener onErrorListener) {
        WebAPI.updateCurrentDeviceGroup(this, onSuccessListener, onErrorListener);
    }

    public void updateStatus(Device.DeviceStatus status,
                             final Response.Listener<Void> onSuccessListener,
                             final Response.ErrorListener onErrorListener) {
        WebAPI.updateCurrentDeviceGroupStatus(this, status, onSuccessListener, onErrorListener);
    }

    /**
     * Only the SENSOR serial counts as virtual and only PUMP counts as indoor; every other serial
     * is neither.
     */
    public boolean isVirtual() {
        return device_type == DeviceGroup.GroupSerial.SENSOR;
    }

    public boolean isIndoor() {
        return device_type == DeviceGroup.GroupSerial.PUMP;
    }
    public boolean isBle() {
        // Only PIXIE groups can be BLE, and only when a master device is cached and reports itself
        // as a BLE device; a missing master device gives false.
        switch(device_type) {
            case PIXIE:
                Device device = getMasterDevice();
                if (device != null) {
                    return device.isBleDevice();
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Keeps the latest last_run across all cached devices; a device replaces the running value
     * only if it is strictly later. If no device beats the starting DateTime, that fresh DateTime
     * is returned.
     */
    public DateTime last_run() {
        List<Device> devices = Cache.getDevices();
        DateTime date = new DateTime();
        if (devices.size() > 0) {
            for (Device device : devices) {
                if (device.last_run != null && device.last_run.utc.after(date.utc)) {
                    date = device.last_run;
                }
            }
        }
        return date;
    }

    /**
     * Finds the earliest next_run: the first non-null value is taken while the running utc still
     * equals the epoch, and after that only strictly earlier times replace it. For example, next
     * runs of 10:00, 08:00 and 09:00 give 08:00.
     */
    public DateTime next_run() {
        List<Device> devices = Cache.getDevices();
        DateTime date = new DateTime();
        Date zeroDate = new Date(0);
        if (devices.size() > 0) {
            for (Device device : devices) {
                if (device.next_run != null && (date.utc.equals(zeroDate) || device.next_run.utc.before(date.utc))) {
                    date = device.next_run;
                }
            }
        }
        return date;
    }

    /**
     * Same fold as last_run(), applied to each device's last_sync.
     */
    public DateTime last_sync() {
        List<Device> devices = Cache.getDevices();
        DateTime date = new DateTime();
        if (devices.size() > 0) {
            for (Device device : devices) {
                if (device.last_sync != null && device.last_sync.utc.after(date.utc)) {
                    date = device.last_sync;
                }
            }
        }
        return date;
    }
    /**
     * Same earliest-time fold as next_run(), applied to next_sync; the starting DateTime is
     * returned if no device has one.
     */
    public DateTime next_sync() {
        List<Device> devices = Cache.getDevices();
        DateTime date = new DateTime();
        Date zeroDate = new Date(0);

        if (devices.size() > 0) {
            for (Device device : devices) {
                if (device.next_sync != null && (date.utc.equals(zeroDate) || device.next_sync.utc.before(date.utc))) {
                    date = device.next_sync;
                }
            }
        }
        return date;
    }

    public Boolean isSupportSleeping() {
        // PIXIE always supports sleeping; PUMP depends on its master device and gives false if
        // that device is not cached.
        switch(device_type) {
            case PIXIE:
                return true;
            case PUMP:
                Device device = getMasterDevice();
                if (device != null) {
                    return device.isSupportSleeping();
                }
                return false;
            default:
                return false;
        }
    }

    public Boolean isSupportWeather() {
        // A PIXIE group with no cached master device still reports weather support, and serials
        // with no case here also report true.
        switch(device_type) {
            case PIXIE: // 蓝牙屏蔽天气
                Device device = getMasterDevice();
                if (device != null) {
                    return !device.isBleDevice();
                }
                return true;
            case PUMP: // pump屏蔽天气
                return false;
            default:
                return true;
        }
    }

    /**
     * The first non-ONLINE status in cache order wins, so a group with one offline device out of
     * many reports that device's status. An empty device list reports ONLINE.
     */
    public Device.DeviceStatus status() {
        List<Device> devices = Cache.getDevices();
        for (Device device : devices) {
            if (device.status != Device.DeviceStatus.ONLINE) {
                return device.status;
            }
        }
        return Device.DeviceStatus.ONLINE;
    }

    /**
     * Looks for the current user's name among the cached shares; a user not found in any share is
     * taken to be the OWNER.
     */
    public Share.ShareRelationship relationship() {
        User user = Cache.getUser();
        List<Share> shares = Cache.getShares();
        for (Share share : shares) {
            if (share.name.equals(user.name)) {
                return share.relationship;
            }
        }
        return Share.ShareRelationship.OWNER;
    }

    public List<Device> getDevices() {
        return Cache.getDevices();
    }

    /**
     * The master device is the cached device whose id equals this group's id; null if none
     * matches.
     */
    public Device getMasterDevice() {
        List<Device> devices = Cache.getDevices();
        for (Device d: devices) {
            if(d.id == this.id) {
                return d;
            }
        }
        return null;
    }

    public List<Zone> getZones(){
        return Cache.getZones();
    }

    public List<Program> getPrograms(){
        return Cache.getPrograms();
    }

    public List<Constraint> getConstraints(){
        return Cache.getConstraints();
    }

    public List<Weather> getWeathers(){
        return Cache.getWeathers();
    }

    public List<Sensor> getSensors(){
        return Cache.getSensors();
    }

    public List<Share> getShares(){
        return Cache.getShares();
    }

    public Info getInfo(){
        return Cache.getInfo();
    }

    /**
     * The enabled and disabled lists split the cached zones by the enabled flag, and each call
     * builds a new list.
     */
    public List<Zone> getEnabledZones() {
        List<Zone> enabledZones = new ArrayList<>();
        for (Zone zone :getZones()) {
            if (zone.enabled) {
                enabledZones.add(zone);
            }
        }
        return enabledZones;
    }

    public List<Zone> getDisabledZones() {
        List<Zone> disabledZones = new ArrayList<>();
        for (Zone zone :getZones()) {
            if (!zone.enabled) {
                disabledZones.add(zone);
            }
        }
        return disabledZones;
    }

    /**
     * Starts from enabled zones only, so a disabled zone without a sensor is never returned.
     */
    public List<Zone> getNoSensorZones() {
        List<Zone> zones = new ArrayList<>();
        for (Zone zone: getEnabledZones()) {
            if (!zone.hasSensor()) {
                zones.add(zone);
            }
        }
        return zones;
    }

    /**
     * Matches on the zone's ith field, not its position in the list; returns null when no zone has
     * that number.
     */
    public Zone getZone(int ith) {
        List<Zone> zones = getZones();
        for(Zone z : zones) {
            if (z.ith == ith) {
                return z;
            }
        }
        return null;
    }

    public String getStatusString(Device.DeviceStatus status) {
        switch (status)
        {
            case SETUP:
                return "Unconnected";
            case OFFLINE:
                return "Offline";
            case ONLINE:
                return "Online";
            case WATERING:
                return "Watering";
            case ERROR:
                return "Error";
            case STANDBY:
                return "Standby";
            case SLEEPING:
                return "Sleeping";
            case POWEROFF:
                return "Powered off";
        }
        return "";
    }

    /**
     * Differs from getStatusString only in showing WATERING as Online, since this string describes
     * the connection. Any status with no case gives an empty string.
     */
    public String getWifiStatusString(Device.DeviceStatus status) {
        switch (status)
        {
            case SETUP:
                return "Unconnected";
            case OFFLINE:
                return "Offline";
            case ONLINE:
            case WATERING:
                return "Online";
            case ERROR:
                return "Error";
            case STANDBY:
                return "Standby";
            case SLEEPING:
                return "Sleeping";
            case POWEROFF:
                return "Powered off";
        }
        return "";
    }

    public String getBLEStatusString(boolean connected, Context context) {
        if (connected) {
            return context.getString(R.string.bleConnectedStatus);
        } else {
            return context.getString(R.string.bleDisconnectedStatus);
        }
    }

    /**
     * isWatering and getWateringSchedule scan the cached Schedule list, while haveWateringSchedule
     * scans current_watering_schedules, so the two can disagree when those sources differ.
     */
    public boolean isWatering() {
        return this.getWateringSchedule() != null;
    }

    public boolean haveWateringSchedule() {
        // BLE groups skip current_watering_schedules and ask the WateringTaskManager singleton
        // whether it holds a watering schedule.
        if (isBle() == false) {
            for(CurrentWateringSchedule schedule : this.current_watering_schedules) {
                if (schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERING) {
                    return true;
                }
            }
            return false;
        } else {
            return WateringTaskManager.getInstance().getWateringSchedule() != null;
        }
    }

    /**
     * Returns the first schedule in cache order whose time status is WATERING right now, or null.
     */
    public Schedule getWateringSchedule() {
        for(Schedule schedule : this.getSchedules()) {
            if (schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERING) {
                return schedule;
            }
        }
        return null;
    }

    public CurrentWateringSchedule getCurrentWateringSchedule() {
        for (CurrentWateringSchedule schedule : this.current_watering_schedules) {
            if (schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERING) {
                return schedule;
            }
        }
        return null;
    }

    public boolean isManualWatering() {
        return this.getWateringManualSchedule() != null;
    }

    /**
     * Needs both a MANUAL source and a time window that contains the present moment.
     */
    public boolean haveManualWatering() {
        for(CurrentWateringSchedule schedule : this.current_watering_schedules) {
            if (schedule.source == Schedule.ScheduleType.MANUAL &&
                schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERING) {
                return true;
            }
        }
        return false;
    }

    public Schedule getWateringManualSchedule() {
        for(Schedule schedule : this.getManualSchedules()) {
            if (schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERING) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * Pending means a manual schedule whose start is still in the future, reported as WILLWATER.
     */
    public boolean isManualPending() {
        return this.getNextManualSchedule() != null;
    }

    public boolean haveManualPending() {
        for(CurrentWateringSchedule schedule : this.current_watering_schedules) {
            if (schedule.source == Schedule.ScheduleType.MANUAL &&
                    schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WILLWATER) {
                return true;
            }
        }
        return false;
    }

    public Schedule getNextManualSchedule() {
        for(Schedule schedule : this.getManualSchedules()) {
            if (schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WILLWATER) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * Returns the first manual entry whose start is still ahead.
     */
    public CurrentWateringSchedule getNextManualScheduleInWateringSchedules() {
        for(CurrentWateringSchedule schedule : this.current_watering_schedules) {
            if (schedule.source == Schedule.ScheduleType.MANUAL &&
                    schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WILLWATER) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * Builds a new list of the cached schedules whose source is MANUAL, keeping cache order.
     */
    public  List<Schedule> getManualSchedules() {
        List<Schedule> schedules = new ArrayList<>();
        for(Schedule schedule : this.getSchedules()) {
            if (schedule.source == Schedule.ScheduleType.MANUAL) {
                schedules.add(schedule);
            }
        }
        return schedules;
    }

    /**
     * Calls status() three times, and each call walks the cached devices. Any status other than
     * OFFLINE, STANDBY or POWEROFF allows water-now, including ERROR and SETUP.
     */
    public boolean waterNowAvailable() {
        return  this.status() != Device.DeviceStatus.OFFLINE &&
                this.status() != Device.DeviceStatus.STANDBY &&
                this.status() != Device.DeviceStatus.POWEROFF;
    }

    // 是否支持active window
    public boolean supportActiveWindow() {
        // One device whose version compares as 1 against "1.2.0" disables the feature for the
        // whole group. An empty device list gives true.
        List<Device> devices = getDevices();
        for (Device device : devices) {
            String version = device.sw_version;
            int result = StringUtils.compareVersionNames("1.2.0", version);
            if (result == 1) { // 不支持此功能
                return false;
            }
        }
        return true;
    }

    public  List<Schedule> getSchedules(){
        return Cache.getSchedules();
    }

    /**
     * Same filter as getManualSchedules but for any schedule source passed in.
     */
    public  List<Schedule> getWantSchedule(Schedule.ScheduleType type){
        List<Schedule> kindSchedules = new ArrayList<>();
        for(Schedule schedule : this.getSchedules()) {
            if (schedule.source == type) {
                kindSchedules.add(schedule);
            }
        }
        return kindSchedules;

    }

    public List<Schedule> getSchedulesOnDay(Date date){
        // The day map in Cache is keyed by "yyyy-MM-dd" strings, so a date of 5 March 2024 at any
        // hour looks up "2024-03-05". A missing key gives an empty list.
        String dString = DateStringUtil.getDateString("yyyy-MM-dd", date);
        List<Schedule> daySchedules = Cache.getDaySchedulesMap().get(dString);
        // The returned list is new, so callers can add or remove entries without touching the
        // cached day list, though the Schedule objects are shared.
        List<Schedule> copySchedules = new ArrayList<>();
        if (daySchedules != null) {
            for (Schedule schedule: daySchedules) {
                copySchedules.add(schedule);
            }
        }
        return copySchedules;
    }

    public List<Event> getEvents(){
        // Like getSchedulesOnDay, copies only the list; each Event is the cached instance.
        List<Event> copyEvents = new ArrayList<>();
        List<Event> events = Cache.getEvents();
        for (Event event: events) {
            copyEvents.add(event);
        }
        return copyEvents;
    }

    /**
     * The event filters below each build a new list of the events with one reason_type, in cache
     * order.
     */
    public List<Event> getUserConstraintEvents() {
        List<Event> constraintEvents = new ArrayList<>();
        for (Event event: this.getEvents()) {
            if (event.reason_type == Event.Reason_type.USER_CONSTRAINT) {
                constraintEvents.add(event);
            }
        }
        return constraintEvents;
    }

    public List<Event> getSysWeatherEvents() {
        List<Event> sysWeatherEvents = new ArrayList<>();
        for (Event event: this.getEvents()) {
            if (event.reason_type == Event.Reason_type.SYS_WEATHER) {
                sysWeatherEvents.add(event);
            }
        }
        return sysWeatherEvents;
    }

    public List<Event> getRegulationEvents() {
        List<Event> sysWeatherEvents = new ArrayList<>();
        for (Event event: this.getEvents()) {
            if (event.reason_type == Event.Reason_type.REGULATION) {
                sysWeatherEvents.add(event);
            }
        }
        return sysWeatherEvents;
    }

    public List<Event> getSysMoistureEvents() {
        List<Event> sysMoistureEvents = new ArrayList<>();

        for (Event event: this.getEvents()) {
            if (event.reason_type == Event.Reason_type.SYS_MOISTURE) {
                sysMoistureEvents.add(event);
            }
        }
        return sysMoistureEvents;
    }

    public List<Schedule> getWaterNowSchedules(Date date) {
        List<Schedule> waterNowSchedules = new ArrayList<>();
        for (Schedule schedule : this.getSchedules()){
            // A manual schedule that ends exactly at the given date is excluded, because after()
            // is strict.
            if (schedule.source == Schedule.ScheduleType.MANUAL && schedule.end_time.after( date)) {
                waterNowSchedules.add(schedule);
            }
        }
        return waterNowSchedules;
    }

    public Schedule getLastSchedule() {
        List<Schedule> schedules = this.getSchedules();
        // Walks backward, so the result is the WATERED schedule nearest the end of the cached
        // list, not the first one.
        for (int i= schedules.size() - 1; i >= 0; i--) {
            Schedule schedule = schedules.get(i);
            if (schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERED) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * Returns the first schedule in cache order that has not started yet.
     */
    public Schedule getNextSchedule() {
        List<Schedule> schedules = this.getSchedules();
        for (Schedule schedule : schedules) {
            if (schedule.getTimeStatus() == Schedule.ScheduleTimeStatus.WILLWATER) {
                return schedule;
            }
        }
        return null;
    }

    public void setEnableZonesWaterNowDuration(){
        // Acts on the group from getCurrent(), not on this instance.
        List<Zone> enableZones = CurrentDeviceGroup.getCurrent().getEnabledZones();
        for (Zone zone : enableZones) {
            Schedule schedule = zone.getLastManualSchedule();
            if ( schedule != null) {
                // For example, a manual duration of 2.6 becomes 3 for any serial, while 0.4
                // becomes 0 for a non-pump group but stays 0.4 for a PUMP group.
                double duration = schedule.getDuration();
                // 非 Pump 直接取整数
                if (CurrentDeviceGroup.getCurrent().device_type != DeviceGroup.GroupSerial.PUMP) {
                    duration = Math.round(duration);
                } else { // pump 时长大于1.0才取整
                    if (duration > 1) {
                        duration = Math.round(duration);
                    }
                }
                zone.setNextWaterNowDuration(zone.id, duration);
            } else {
                // A zone with no previous manual schedule gets its next water-now duration reset
                // to 0.
                zone.setNextWaterNowDuration(zone.id, 0.0);
            }
        }
    }

    /**
     * The RSSI is kept in AppData keyed by the master device id, not in this object, so it
     * survives across instances.
     */
    public void setMasterDeviceRssi(long masterDeviceId, int rssi) {
        AppData.setCurrentGroupMasterDeviceRssi(masterDeviceId, rssi);
    }

    public int getMasterDeviceRssi(long masterDeviceId) {
        return AppData.getCurrentGroupMasterDeviceRssi(masterDeviceId);
    }

    /**
     * Uses the master device's uuid when it is non-empty and falls back to its serial; gives an
     * empty string when no master device is cached.
     */
    public String getMasterDeviceMac () {
        Device device = getMasterDevice();
        if (device == null) {
            return "";
        }
        String mac = "";
        if (!device.uuid.isEmpty()) {
            mac = device.uuid;
        } else {
            mac = device.serial;
        }
        return mac;
    }

    @Override
    public String toString() {
        return "CurrentDeviceGroup{" +
                "device_num=" + device_num +
                ", name='" + name + '\'' +
                ", zone_num=" + zone_num +
                ", group_type=" + group_type +
                ", device_type=" + device_type +
                ", user_name='" + user_name + '\'' +
                ", user_email='" + user_email + '\'' +
                ", setting='" + setting.toString() + '\'' +
                ", current_watering_schedules='" + current_watering_schedules.toString() + '\'' +
                '}';
    }

    /**
     * Returns null when the cache holds no device groups; otherwise it returns whatever Cache
     * marks as current.
     */
    public static CurrentDeviceGroup getCurrent() {
        if (Cache.getDeviceGroups().size()>0) {
            return Cache.getCurrentDeviceGroup();
        }
        return null;
    }

    /*
     *  当前设备组的地址是否绑定了 WeatherFlow 气象站
     */
    public static boolean hasBindWeatherFlow() {
        // Both WeatherFlow station and device ids must be non-zero to count as bound.
        return CurrentDeviceGroup.getCurrent().setting.address.wf_station_id != 0  && CurrentDeviceGroup.getCurrent().setting.address.wf_device_id != 0;
    }
}
