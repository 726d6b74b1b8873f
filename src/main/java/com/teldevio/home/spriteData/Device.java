/*
 * Device record, categorized as controller, valve timer or pump, that gson maps to and from JSON
 * and that checks itself before saving. fromJson applies Setting.processWeatherSource after
 * parsing, so every Device built by fromJson or fromJsonArray gets that step. validate checks the
 * object's own fields first, then compares it with every cached device. A matching id must keep
 * its read-only fields, and other ids must not share its name or serial. save, update and destroy
 * pass this object and the listeners to WebAPI, and the lookup methods read Cache.
 */
package com.teldevio.home.spriteData;

import android.text.TextUtils;

import com.android.volley.Response;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Device extends DBData {
    public enum DeviceCategory {
        IRRIGATION_CONTROLLER,
        VALVE_TIMER,
        PUMP
    }

    public enum DeviceStatus {
        DISABLED,
        STANDBY,
        SETUP,
        ONLINE,
        WATERING,
        SLEEPING,
        POWEROFF,
        OFFLINE,
        ERROR
    }

    public int user_id;
    public long group_id;
    public long hub_id;
    public String name;
    public int zone_num;
    public DeviceStatus status;
    public String serial;
    public String version;
    public String sw_version;
    public boolean virtual;
    public DeviceCategory category;
    public String model;
    public String ip_address;
    public String uuid;
    public DeviceSub device_sub;
    public DateTime last_active;
    public DateTime last_sync;
    public DateTime next_sync;
    public DateTime last_run;
    public DateTime next_run;
    public float battery_voltage;
    public float battery_level;
    public Setting setting;
    public DeviceGroup.GroupType group_type;
    public long[] sensors;

    /**
     * Strings default to non-empty or "" values rather than null. Ids and battery readings default
     * to -1.
     */
    public Device() {
        user_id = -1;
        group_id = -1;
        hub_id = -1;
        name = "";
        zone_num = 12;
        status = DeviceStatus.SETUP;
        serial = "";
        version = "1.0";
        sw_version = "1.0.0";
        virtual = false;
        category = DeviceCategory.IRRIGATION_CONTROLLER;
        model = "";
        ip_address = "";
        uuid = "";
        device_sub = new DeviceSub();
        battery_voltage = -1;
        battery_level = -1;
        setting = new Setting();
        group_type = DeviceGroup.GroupType.ORGANIZE;
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static Device fromJson(String jsonStr) {
        // gson returns null for null or empty input, which the check below allows for.
        Device d = gson.fromJson(jsonStr, Device.class);
        if (d != null && d.setting != null){
            d.setting.processWeatherSource();
        }
        return d;
    }

    /**
     * A JSONException stops the loop, and the devices parsed so far are returned. Null results
     * from fromJson are added as they are.
     */
    public static List<Device> fromJsonArray(JSONArray arraydata) {
        List<Device> list = new ArrayList<>();
        try {
            for (int i = 0; i < arraydata.length(); i++) {
                Device ui = Device.fromJson(arraydata.getJSONObject(i).toString());
                list.add(ui);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static String listToJson(List<Device> devices) {
        return gson.toJson(devices);
    }

    @Override
    public void validate() throws DataException {
        // Order matters. local_validate rejects null or empty name, serial and version, so
        // global_validate can call equals on them.
        local_validate();
        global_validate();
    }

    /**
     * The first failing check throws, with codes 1, 2, 3 or 7.
     */
    private void local_validate() throws DataException {
        if(TextUtils.isEmpty(name)) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 1,
                "Name cannot be empty");
        }

        if(TextUtils.isEmpty(serial)) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 2, "Serial cannot be empty");
        }

        if(TextUtils.isEmpty(version)) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 3, "Version cannot be empty");
        }

        if(zone_num <= 0) {
            // Zero zones is allowed only for a virtual device. Examples: virtual with 0 passes,
            // non-virtual with 0 fails with code 7, and virtual with -1 fails with code 7.
            if (!this.virtual || zone_num != 0)
                throw new DataException(DataException.DataError.InvalidPropertyError, 7,
                    "Number of zones must be positive");
        }
    }

    /**
     * Scans every cached device. For the same id, serial, zone_num and version must be unchanged.
     * Any other id must differ in both name and serial.
     */
    private void global_validate() throws DataException {
        for(Device d : get()) {
            if(this.id == d.id) {
                if(!this.serial.equals(d.serial)) {
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError, 1,
                        "Device serial number cannot be changed");
                }

                if(this.zone_num != d.zone_num) {
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError, 2,
                        "Device zone number cannot be changed");
                }

                if(!this.version.equals(d.version)) {
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError, 6,
                        "Device version cannot be changed");
                }
            } else {
                // Name is checked before serial. A device that duplicates both therefore gets the
                // name error, code 1.
                if(d.name.equals(name)) {
                    throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 1, d.name + " is already in use");
                }

                if(d.serial.equals(serial)) {
                    throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 2,
                       d.name + " is already in your account. Please go to Settings -> Controller -> Change WiFi network/password to reconnect it");
                }
            }
        }
    }

    public static List<Device> get() {
        return Cache.getDevices();
    }

    public static Device get(long deviceId) {
        return Cache.getDevice(deviceId);
}

    public void save(Response.Listener<Device> listener,
                     Response.ErrorListener errorListener) {
        WebAPI.addDevice(this, listener, errorListener);
    }

    public void update(Response.Listener<Void> listener,
                       Response.ErrorListener errorListener) {
        WebAPI.updateDevice(this, listener, errorListener);
    }

    public void destroy(Response.Listener<Void> listener,
                        Response.ErrorListener errorListener) {
        WebAPI.destroyDevice(this, listener, errorListener);
    }

    /**
     * Valve timers always qualify. Pumps qualify only when model is exactly "Stream".
     */
    public boolean isSupportSleeping() {
        return category == DeviceCategory.VALVE_TIMER ||
            (category == DeviceCategory.PUMP && model.equals("Stream"));
    }

    public boolean isSleepingOrPowerOff() {
        return this.status == DeviceStatus.SLEEPING || this.status == DeviceStatus.POWEROFF;
    }

    public boolean supportSleepMode() {
        // The result is true only when compareVersionNames returns exactly -1, not just any
        // negative value.
        return StringUtils.compareVersionNames("1.1.0", sw_version) == -1;
    }

    public boolean supportDiagnosticStatus() {
        return StringUtils.compareVersionNames("3.1.0", sw_version) == -1;
    }

    /**
     * Keeps cached sensors whose id appears in this device's sensors array, in cache order.
     */
    public List<Sensor> getSensors() {
        List<Sensor> all_sensors = Cache.getSensors();
        List<Sensor> enabled_sensors = new ArrayList<>();
        for(Sensor s : all_sensors) {
            if(SpriteUtils.longArrayContains(this.sensors, s.id)) {
                enabled_sensors.add(s);
            }
        }
        return enabled_sensors;
    }

    /**
     * Keeps cached zones that are enabled and whose device_id equals this device's id.
     */
    public List<Zone> getEnabledZones() {
        List<Zone> enabled_zones = new ArrayList<>();
        List<Zone> zones = Cache.getZones();
        for(Zone z : zones) {
            if(!z.enabled) continue;
            if(z.device_id != this.id) continue;
            enabled_zones.add(z);
        }
        return enabled_zones;
    }

    /**
     * Tests the parameter, not the model field. "-Z" can appear anywhere in it.
     */
    public boolean isZigbeeDevice(final String model){
        if(model.contains("-Z"))
            return true;
        else
            return false;
    }
    /**
     * Searches cached devices first, then the DeviceInfo lists of cached groups, and returns the
     * id of the first serial match. It returns -1 when nothing matches.
     */
    public long isExisted(){
        for(Device d : Cache.getDevices()) {
            if(this.serial.equals( d.serial))
                return d.id;
        }
        List<DeviceGroup> groups = Cache.getDeviceGroups();
        for(DeviceGroup group : groups) {
            List<DeviceInfo> devices = group.devices;
            for(DeviceInfo d : devices) {
                if(this.serial.equals( d.serial))
                    return d.id;
            }
        }
        return -1;
    }

    public boolean isBleDevice() {
        return model.contains("-B");
    }

    /**
     * Two devices are equal when both are Device objects with the same serial (two nulls count as
     * the same) and the same status. id and all other fields are ignored. So one device seen in
     * two different states is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Device device = (Device) o;

        if (serial != null ? !serial.equals(device.serial) : device.serial != null) return false;
        return status == device.status;

    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (serial != null ? serial.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Device{" +
            "user_id=" + user_id +
            ", group_id=" + group_id +
            ", hub_id=" + hub_id +
            ", name='" + name + '\'' +
            ", zone_num=" + zone_num +
            ", status=" + status +
            ", serial='" + serial + '\'' +
            ", version='" + version + '\'' +
            ", sw_version='" + sw_version + '\'' +
            ", virtual=" + virtual +
            ", category=" + category +
            ", model='" + model + '\'' +
            ", ip_address='" + ip_address + '\'' +
            ", battery_voltage=" + battery_voltage +
            ", battery_level=" + battery_level +
            ", group_type=" + group_type +
            ", sensors=" + Arrays.toString(sensors) +
            '}';
    }
}
