/*
 * Describes one sensor, its settings and its latest state, and converts it to and from JSON
 * through the inherited gson instance. validate runs field checks and then checks against the
 * cached sensors. save, update, destroy, checkUpdate and resetSelfLearning pass the sensor to
 * WebAPI with Volley listeners. Lookups such as get, getBySerial, getDevice and getZones read from
 * Cache, and a sensor is floating when no cached zone id appears in its zones array. The
 * conversion helpers pick their formulas from the version string.
 */
package com.teldevio.home.spriteData;

import android.text.TextUtils;

import com.android.volley.Response;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>
 * 传感器数据类，包含传感器属性、校验及相关操作
 * </p>
 *
 */

public class Sensor extends DBData implements Serializable {
    public long user_id = -1;
    public int group_id = -1;
    public long hub_id = -1;
    public int master_device = -1;
    /**
     * Ids of the zones this sensor is linked to; getZones and isFloating match cached zone ids
     * against it.
     */
    public long[] zones;
    public long master_zone = -1;

    public String name = "";
    public String serial = "";
    public String barcode = "";
    public String version = "1.0";
    public String sw_version = "1.0.0";
    public String model = "WHISPERER-1";
    public SensorStatus status = SensorStatus.ONLINE;
    /**
     * local_validate rejects any of the three entries at 256 or above, and equals compares the
     * whole array.
     */
    public int[] light_color = {0x38, 0xED, 0x38};
    public LightMode light_mode = LightMode.OFF;

    /**
     * local_validate accepts 600 to 86400, that is 10 minutes to 1 day read as seconds; the
     * default 3600 lies inside that range.
     */
    public int collect_interval = 3600;
    public int report_interval = 1;
    public float sys_mc_value = 0.8f;
    public float sys_mp_value = 0.0f;
    public int sys_mp_duration = 10;
    public int dynamic_interval = 0;

    public float battery_level = -1.0f;
    public float battery_voltage = -1.0f;
    public DateTime last_report;

    public float sl_progress = 0.0f;
    public boolean sl_en = true;

    /**
     * If these are passed to getMoisturePercent as k and b, an average reading of 200 gives k*200
     * + b ≈ 0, tanh 0 = 0, and (0 + 1) / 2 * 100 = 50 percent.
     */
    public float sl_model_k = 0.0183804f;
    public float sl_model_b = -3.6760957f;

    public int air_upper = -1;
    public int air_lower = -1;
    public int wet_upper = -1;
    public int wet_lower = -1;

    public float notify_low_threshold = 0.0f;
    public boolean notify_offline = false;
    public boolean notify_rapid_decrease = false;
    public boolean notify_rapid_increase = false;

    public SoilTypeProb soil_type_prob;
    public Address address = new Address();


    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static Sensor fromJson(String val) {
        return gson.fromJson(val, Sensor.class);
    }

    public static List<Sensor> fromJsonArray(JSONArray jsonArray) {
        List<Sensor> sensors = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A JSONException ends the loop, and the sensors parsed before it are returned.
                sensors.add(fromJson(jsonArray.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sensors;
    }

    @Override
    public void validate() throws SpriteException {
        // Field checks run first, which ensures that name, serial and version are non-empty before
        // global_validate calls serial.equals and version.equals on them.
        local_validate();
        global_validate();
    }

    /**
     * Throws a DataException on the first failing check, in the order name, serial, version,
     * collect interval, report interval, light color, so a sensor with several problems reports
     * only the earliest.
     */
    private void local_validate() throws DataException {
        if (TextUtils.isEmpty(name)) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 41, "Name cannot be empty");
        }

        if (TextUtils.isEmpty(serial)) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 42, "Serial cannot be empty");
        }

        if (TextUtils.isEmpty(version)){
            throw new DataException(DataException.DataError.InvalidPropertyError, 43, "Version cannot be empty");
        }

        // Inclusive bounds: 600 and 86400 pass, while 599 and 86401 throw.
        if (collect_interval < 10 * 60 || collect_interval > 24 * 3600) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 47, "Collect interval must be in the range of [10 mins, 1 day]");
        }

        if (report_interval < 1 || report_interval > 100) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 48, "Report interval must be in the range of [1,100]");
        }

        if (light_color[0] >= 256 || light_color[1] >= 256 || light_color[2] >= 256) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 49, "Light color must be in the range of [0,255]");
        }
    }

    /**
     * Walks every cached sensor. The cached entry with the same id is checked only for changes to
     * serial, version and status, and is then skipped. Every other entry must differ in name and
     * serial, and in barcode unless the other sensor's barcode is blank. The first match throws.
     * If the id is not cached, only the uniqueness checks apply.
     */
    private void global_validate() throws DataException {
        for (Sensor sensor : get()) {
            if (id == sensor.id) {
                if (!serial.equals(sensor.serial)) {
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError, 41, "Sensor serial cannot be changed");
                } else if (!version.equals(sensor.version)) {
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError, 42, "Sensor version cannot be changed");
                } else if (!status.equals(sensor.status)) {
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError, 43, "Sensor status can not be changed");
                }

                continue;
            }

            if (sensor.name.equals(name)) {
                throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 1, "Sensor name \"" + sensor.name + "\" is already in use");
            } else if (sensor.serial.equals(serial)) {
                throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 2, "Sensor serial is already in use");
            } else if (!TextUtils.isEmpty(sensor.barcode) && sensor.barcode.equals(barcode)) {
                throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 3, "Sensor barcode is already in use");
            }
        }
    }

    public static List<Sensor> get() {
        return Cache.getSensors();
    }

    /**
     * Linear search by id over the cached sensors; returns null when none matches.
     */
    public static Sensor get(long id) {
        for (Sensor sensor : Cache.getSensors()) {
            if (sensor.id == id) {
                return sensor;
            }
        }

        return null;
    }

    /**
     * 获取传感器所有
     */
    public static List<Sensor> getAllSensors() {
        return Cache.getAllSensors();
    }

    /**
     * 通过传感器序列号判断传感器
     */
    public static Sensor getBySerial(String serial) {
        // A null or empty serial returns null at once, so it never matches a cached sensor whose
        // serial is empty.
        if (TextUtils.isEmpty(serial)) {
            return null;
        }

        for (Sensor sensor : Cache.getSensors()) {
            if (sensor.serial.equals(serial)) {
                return sensor;
            }
        }

        return null;
    }

    public void save(boolean force, Response.Listener<Sensor> success, Response.ErrorListener failure) {
        WebAPI.addSensor(this, force , success, failure);
    }

    public void update(Response.Listener<Void> success, Response.ErrorListener failure) {
        WebAPI.updateSensor(this, success, failure);
    }

    public void destroy(Response.Listener<Void> success, Response.ErrorListener failure) {
        WebAPI.destroySensor(this, success, failure);
    }

    /**
     * 检查传感器是否更新版本
     */
    public void checkUpdate(Response.Listener<SensorVersion> success, Response.ErrorListener failure) {
        WebAPI.sensorCheckUpdate(this, success, failure);
    }

    public void resetSelfLearning(Response.Listener<Void> success, Response.ErrorListener failure) {
        WebAPI.sensorResetSelfLearning(this, success, failure);
    }
    public enum LightMode {
        OFF,
        ON,
        NIGHT
    }

    public enum SensorStatus {
        DISABLED,
        SETUP,
        ONLINE,
        DISCONNECT,
        ERROR,
        OFFLINE
    }

    public Device getDevice() {
        // Matches master_device against the cached device ids and returns null when none matches.
        for (Device device : Cache.getDevices()) {
            if (device.id == master_device) {
                return device;
            }
        }

        return null;
    }

    /**
     * Builds a new list on each call, keeping the cached zones whose id appears in zones, in cache
     * order.
     */
    public List<Zone> getZones() {
        List<Zone> ret = new ArrayList<>();
        for (Zone zone : Cache.getZones()) {
            if (SpriteUtils.longArrayContains(zones, zone.id)) {
                ret.add(zone);
            }
        }

        return ret;
    }

    public boolean isFloating() {
        return getZones().size() == 0;
    }

    public static List<Sensor> getFloatingSensors() {
        List<Sensor> floatingList = new ArrayList<>();

        for (Sensor sensor : get()) {
            if (sensor.isFloating()) {
                floatingList.add(sensor);
            }
        }

        return floatingList;
    }

    /**
     * 判断传感器版本是否支持连续监测模式
     */
    public boolean supportContinuousMonitoring() {
        // Returns true when StringUtils.compareVersionNames("2.1", version) returns -1 or 0.
        return StringUtils.compareVersionNames("2.1", version) == -1 || StringUtils.compareVersionNames("2.1", version) == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Sensor sensor = (Sensor) o;

        // Equality uses only name, light_color and serial; id and the other settings are ignored,
        // so records with different ids can still be equal.
        if (!name.equals(sensor.name)) {
            return false;
        }

        // The arrays are compared by their string form, so two distinct arrays with the same
        // entries in the same order match.
        if (!Arrays.toString(light_color).equals(Arrays.toString(sensor.light_color))) {
            return false;
        }

        return serial.equals(sensor.serial);
    }

    @Override
    public int hashCode() {
        // Uses only name and serial, both of which equals compares, so equal sensors hash alike.
        int result = name.hashCode();
        result = 31 * result + serial.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Sensor{" +
                "user_id=" + user_id +
                ", group_id=" + group_id +
                ", hub_id=" + hub_id +
                ", master_device=" + master_device +
                ", zones=" + Arrays.toString(zones) +
                ", master_zone=" + master_zone +
                ", name='" + name + '\'' +
                ", serial='" + serial + '\'' +
                ", barcode='" + barcode + '\'' +
                ", version='" + version + '\'' +
                ", sw_version='" + sw_version + '\'' +
                ", model='" + model + '\'' +
                ", status=" + status +
                ", light_color=" + Arrays.toString(light_color) +
                ", light_mode=" + light_mode +
                ", collect_interval=" + collect_interval +
                ", report_interval=" + report_interval +
                ", sys_mc_value=" + sys_mc_value +
                ", sys_mp_value=" + sys_mp_value +
                ", sys_mp_duration=" + sys_mp_duration +
                ", dynamic_interval=" + dynamic_interval +
                ", battery_level=" + battery_level +
                ", battery_voltage=" + battery_voltage +
                ", sl_progress=" + sl_progress +
                ", sl_en=" + sl_en +
                ", notify_low_threshold=" + notify_low_threshold +
                ", notify_offline=" + notify_offline +
                ", notify_rapid_decrease=" + notify_rapid_decrease +
                ", notify_rapid_increase=" + notify_rapid_increase +
                '}';
    }

    /**
     * Picks the formula by exact version string. "3.2" uses the piecewise table in
     * getMoisturePercent_V_3_2, and every other version, listed or not, uses (tanh(k*avg + b) + 1)
     * / 2 * 100. The average (air + wet) / 2 uses integer division, so air 301 and wet 100 give
     * 200 rather than 200.5, and the final cast truncates, so 49.9 becomes 49.
     */
    public int getMoisturePercent(int air, int wet, float b, float k) {
        int percent;
        if (version.equals("1.0") || version.equals("1.1")) {
            percent = (int)((Math.tanh(k * ((air + wet) / 2) + b) + 1.0) / 2.0 * 100.0);
        } else if(version.equals("2.0") || version.equals("2.1")){
            percent = (int)((Math.tanh(k * ((air + wet) / 2) + b) + 1.0) / 2.0 * 100.0);
        } else if(version.equals("3.2")){
            // The division happens in int before the result widens to float, so the fraction is
            // already lost at this step.
            float p3_air = (air + wet) / 2;
            float p3_percent = getMoisturePercent_V_3_2(p3_air);
            percent = (int)(p3_percent * 100.0f);
        } else {
            percent = (int)((Math.tanh(k * ((air + wet) / 2) + b) + 1.0) / 2.0 * 100.0);
        }
        return percent;
    }

    /**
     * Integer arithmetic throughout: the multiply comes before the divide, and the result
     * truncates, so with factor 15 an illumination of 50 gives 750 / 1000 = 0. Only version "2.0"
     * uses 120; "2.1" falls through to the 15 branch.
     */
    public int getSunlightKlux(int illumination) {
        int klux;
        if (version.equals("1.0") || version.equals("1.1")) {
            klux = illumination * 30 / 1000;
        } else if(version.equals("2.0")) {
            klux = illumination * 120 / 1000;
        } else {
            klux = illumination * 15 / 1000;
        }
        return klux;
    }

    /**
     *  根据型号判断是否为Zigbee设备
     */
    public boolean isZigbeeDevice(String model) {
        if(model.contains("-Z")) return true;
        return false;
    }

    /**
     *  处理3.2版本传感器读数的函数
     */
    public float getMoisturePercent_V_3_2(float air_wet) {
        float percent;
        if (air_wet > 910) percent = 0;
        else if (air_wet > 840) percent = -1 * air_wet / 1400 + 0.65f;
        else if (air_wet > 760) percent = -1 * air_wet / 1600 + 0.575f;
        else if (air_wet > 740) percent = -1 * air_wet / 200 + 3.9f;
        else if (air_wet > 700) percent = -3 * air_wet / 400 + 5.75f;
        else if (air_wet > 650) percent = -1 * air_wet / 100 + 7.5f;
        else percent = 1.0f;
        return percent;
    }

    /**
     * Computes C * 1.8 + 32 and truncates toward zero, so 25.5 gives 77.9 and then 77.
     */
    public int getTemperatureInF(double Temperature_C) {
        return (int)(Temperature_C * 1.8 + 32);
    }

}
