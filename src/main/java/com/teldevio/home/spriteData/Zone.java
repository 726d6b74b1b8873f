/*
 * Holds one watering zone of a device: Gson-serialized plant, soil, sprinkler and site settings,
 * plus lookups over the shared Cache for the zone's schedules, programs, constraints and sensors.
 * fromJson parses a zone and then refills some null enum fields with the same defaults the field
 * initializers use; clone copies the fields and deep-copies the plant array. validate runs checks
 * on this zone's own fields before checks against every cached zone. The schedule helpers narrow
 * getSchedules or getSchedulesOnDay by source or time status, and the water-now durations live in
 * AppData keyed by zone id, with -1 meaning unset.
 */
package com.teldevio.home.spriteData;

import android.text.TextUtils;

import com.android.volley.Response;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.SpriteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * id and gson are not declared here; they come through DBData and are used by clone, toJson and
 * fromJson.
 */
public class Zone extends DBData implements Serializable {

    public static enum SmartType {
        TIMER, ASSISTANT, SMART
    }

    public static enum SoilType {
        /**
         * Each constant carries its own index and the same res array id; here the index values run
         * 0 to 6 in declaration order.
         */
        CLAY(0), SILTY_CLAY(1), CLAY_LOAM(2), LOAM(3), SANDY_LOAM(4), LOAMY_SAND(5), SAND(6);
        public int res = R.array.soilTypes;
        public int index;

        SoilType(int i) {
            index = i;
        }

        /**
         * Linear scan over values(); an index with no match, such as -1 or 7, falls back to SAND
         * rather than null, which differs from the CLAY default of the soil field.
         */
        public static SoilType getByIndex(int i) {
            for (SoilType st: values()) {
                if (st.index == i) return st;
            }
            return SAND;
        }
    }

    public static enum SprinklerType {
        /**
         * Indexes follow declaration order, 0 to 5.
         */
        MISTER(0), FIX_SPRAY_HEAD(1), BUBBLER(2), ROTOR_HEAD(3), ROTARY_NOZZLE(4), ROTARY_EMITTER(5);

        public int res = R.array.sprinklerTypes;
        public int index;

        SprinklerType(int i) {
            index = i;
        }

        /**
         * An unmatched index returns MISTER, not the BUBBLER default used by the sprinkler field
         * and by fromJson.
         */
        public static SprinklerType getByIndex(int i) {
            for (SprinklerType st: values()) {
                if (st.index == i) return st;
            }
            return MISTER;
        }
    }

    public static enum SlopeType {
        FLAT(0), SLIGHT(1), MODERATE(2), STEEP(3);

        public int res = R.array.slopeTypes;
        public int index;

        SlopeType(int i) {
            index = i;
        }

        /**
         * An unmatched index returns FLAT, which matches the slope field default.
         */
        public static SlopeType getByIndex(int i) {
            for (SlopeType st: values()) {
                if (st.index == i) return st;
            }
            return FLAT;
        }
    }

    public static enum ShadeType {
        /**
         * HALF takes index 4 although it is listed after FULL, so the indexes still equal
         * declaration order.
         */
        NONE(0), SOME(1), LOTS(2), FULL(3), HALF(4);

        public int res = R.array.sunlightTypes;
        public int index;

        ShadeType(int i) {
            index = i;
        }

        /**
         * An unmatched index returns NONE, which matches the shade field default.
         */
        public static ShadeType getByIndex(int i) {
            for (ShadeType st: values()) {
                if (st.index == i) return st;
            }
            return NONE;
        }
    }

    /**
     * Unlike the other enums, it has no index or res, so only the constant names identify its
     * values.
     */
    public static enum DensityType {
        GRASS, HIGH, MODERATE, LOW
    }

    public static enum Recipe {
        DEFAULT(0), MORE_FREQUENT(1), LESS_FREQUENT(2), LESS_WATER(3),
        MORE_WATER(4), NEW_PLANT(5), EPA(6), CUSTOMIZED(7), ADVANCED(8);

        public int res = R.array.recipeTypes;
        public int index;

        Recipe(int i) {
            index = i;
        }

        /**
         * An unmatched index, for example 9, returns DEFAULT.
         */
        public static Recipe getByIndex(int i) {
            for (Recipe st: values()) {
                if (st.index == i) return st;
            }
            return DEFAULT;
        }
    }

    public static enum LocationType {
        OUTDOOR(0), INDOOR(1);

        public int res = R.array.locationTypes;
        public int index;

        LocationType(int i) {
            index = i;
        }

        /**
         * Any index other than 0 or 1 returns OUTDOOR.
         */
        public static LocationType getByIndex(int i) {
            for (LocationType st: values()) {
                if (st.index == i) return st;
            }
            return OUTDOOR;
        }
    }

    public static enum ContainerType {
        GROUND(0), BED(1), POT(2);

        public int res = R.array.containerTypes;
        public int index;

        ContainerType(int i) {
            index = i;
        }

        /**
         * Any index outside 0 to 2 returns GROUND.
         */
        public static ContainerType getByIndex(int i) {
            for (ContainerType st: values()) {
                if (st.index == i) return st;
            }
            return GROUND;
        }
    }

    // ============================================================
    // Member Variables
    public int ith = 0;

    /**
     * local_validate rejects this empty default unless the current device group has exactly one
     * zone.
     */
    public String name = "";

    /**
     * global_validate forbids changing this for a zone whose id already exists in the cache.
     */
    public int device_id = -1;

    public boolean enabled = true;

    public SmartType smart = SmartType.SMART;

    /**
     * Starts null; clone, equals and hashCode each handle the null case.
     */
    public Plant[] plant_species;

    public SoilType soil = SoilType.CLAY;

    public PlantType plant = PlantType.ANNUAL;

    public SprinklerType sprinkler = SprinklerType.BUBBLER;

    public SlopeType slope = SlopeType.FLAT;

    public ShadeType shade = ShadeType.NONE;

    public DensityType density = DensityType.GRASS;

    /**
     * Must stay above 0 to pass local_validate.
     */
    public float area = 100;

    /**
     * A relative path; photo_url prefixes it with the web host.
     */
    public String photo = "";

    public Recipe recipe = Recipe.DEFAULT;

    public float AD = 0.0f;

    public float RL = 0.0f;

    public float PR = -1f;

    public float boost_factor = 1f;

    public LocationType location = LocationType.OUTDOOR;

    public ContainerType container = ContainerType.GROUND;

    public double sunlight = 0;

    public double temperature = 0;

    public double moisture = 0;

    /**
     * Each new Zone gets its own DateTime, but clone shares the reference instead of copying it.
     */
    public DateTime last_run = new DateTime();

    public DateTime next_run = new DateTime();

    // ============================================================
    // Interface Override

    @Override
    public String toJson() {
        // Gson writes every serializable field, with enums written by constant name, so renaming a
        // constant changes the JSON.
        return gson.toJson(this);
    }

    public String photo_url() {
        if (photo.isEmpty())
            return "";
        else
            return "https://" + SpriteConfig.web + "/" + photo;
    }

    // ============================================================
    // Json Array Converters
    public static Zone fromJson(String json) {
        // Gson yields null for JSON that is null, and that null is returned unchanged.
        Zone zone = gson.fromJson(json, Zone.class);
        if (zone != null) {
            // An explicit null in the JSON, or an enum name Gson cannot match, leaves the field
            // null; these lines restore the initializer defaults, but smart, location and
            // container are not refilled.
            if (zone.soil == null) zone.soil = SoilType.CLAY;
            if (zone.plant == null) zone.plant = PlantType.ANNUAL;
            if (zone.sprinkler == null) zone.sprinkler = SprinklerType.BUBBLER;
            if (zone.slope == null) zone.slope = SlopeType.FLAT;
            if (zone.shade == null) zone.shade = ShadeType.NONE;
            if (zone.density == null) zone.density = DensityType.GRASS;
            if (zone.recipe == null) zone.recipe = Recipe.DEFAULT;
        }
        return zone;
    }

    @Override
    public DBData clone() {
        // Copies each field one at a time, so a new field must be added here or clones will
        // silently keep its initializer value.
        Zone z = new Zone();
        z.id = id;
        z.name = name;
        z.ith = ith;
        z.device_id = device_id;
        z.enabled = enabled;
        z.smart = smart;
        z.plant = plant;
        z.soil = soil;
        z.sprinkler = sprinkler;
        z.slope = slope;
        z.shade = shade;
        z.density = density;
        z.area = area;
        z.photo = photo;
        z.recipe = recipe;
        z.AD = AD;
        z.RL = RL;
        z.PR = PR;
        z.boost_factor = boost_factor;
        z.location = location;
        z.container = container;
        z.sunlight = sunlight;
        z.temperature = temperature;
        z.moisture = moisture;
        z.last_run = last_run;
        z.next_run = next_run;
        // Only the plant array is deep-copied; strings and DateTime objects stay shared with this
        // zone.
        z.plant_species = plant_species == null ? null : clonePlantSpecies();
        return z;
    }

    /**
     * Requires plant_species to be non-null, which the caller checks; cloning each Plant keeps
     * edits to the copy's plants from reaching this zone.
     */
    private Plant[] clonePlantSpecies() {
        int len = plant_species.length;
        Plant plants[] = new Plant[len];
        for (int i = 0; i < len; i++) {
            plants[i] = (Plant)plant_species[i].clone();
        }
        return plants;
    }

    /**
     * A JSONException stops the loop and returns what was parsed so far; for example, if element 2
     * of 4 is not an object, only zones 0 and 1 come back.
     */
    public static List<Zone> fromJsonArray(JSONArray a) {
        List<Zone> zones = new ArrayList<>();
        try {
            for (int i = 0; i < a.length(); ++i) {
                zones.add(fromJson(a.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return zones;
    }

    @Override
    public void validate() throws SpriteException {
        // Local checks run first, so a bad name or area is reported before any comparison with
        // other zones.
        local_validate();
        global_validate();
    }

    private void local_validate() throws DataException {
        // Error code 11 marks an empty name, which is allowed only when the current device group
        // has a single zone.
        if (TextUtils.isEmpty(name) && CurrentDeviceGroup.getCurrent().zone_num != 1) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 11, "Name cannot be empty");
        }
        if (area <= 0f) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 15, "Area must be positive");
        }
        // The program names are appended directly after the colon, each followed by a newline;
        // getPrograms is scanned twice, once for the count and once for the names.
        if (SpriteConfig.checkDisabledZoneInConstraint && !enabled && getPrograms().size() > 0) {
            String warning = "Before disabling the zone, please remove it from the programs:";
            for (Program p: getPrograms()) {
                warning += p.name + "\n";
            }
            throw new DataException(DataException.DataError.InvalidPropertyError, 16, warning);
        }
    }

    /**
     * Compares against the cached zones: the cached entry with the same id is treated as this
     * zone's stored version, and the others on the same device are checked for clashes.
     */
    private void global_validate() throws DataException {
        // check for duplicated property without local context
        List<Zone> zones = Zone.get();
        // Looked up once before the loop; it is used only in the same-device branch, to read the
        // virtual flag.
        Device device = Device.get(device_id);
        for (Zone z: zones) {
            // Device id and index are read-only, so an edit that moves a zone from index 2 to 3
            // fails here with code 2.
            if (id == z.id) {
                if (device_id != z.device_id)
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError, 1, "Zone's device ID cannot be changed");
                if (ith != z.ith)
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError, 2, "Zone's index cannot be changed");

            } else if (device_id == z.device_id) {
                // On a virtual device a disabled zone's name may be reused; on other devices any
                // same-named zone on that device clashes, with code 11 in both cases.
                if (device.virtual) {
                    // virtual device, same zone name is considered duplicated only when enabled
                    if (z.enabled && z.name.equals(name))
                        throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 11, "Zone name \"" + z.name + "\" is already in use");
                } else {
                    // zone name must be unique within the device
                    if (z.name.equals(name))
                        throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 11, "Zone name \"" + z.name + "\" is already in use");
                }
                // if same device and same index, then index is duplicated
                if (z.ith == ith)
                    throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 12, "Duplicated zone index found");
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Zone zone = (Zone) o;

        // Compares identity and site fields only; id, recipe, AD, RL, PR, boost_factor, location,
        // container, sensor readings and run times are ignored.
        if (ith != zone.ith) return false;
        if (device_id != zone.device_id) return false;
        if (enabled != zone.enabled) return false;
        if (smart != zone.smart) return false;
        // Float.compare treats NaN as equal to itself and tells 0.0f apart from -0.0f, unlike ==.
        if (Float.compare(zone.area, area) != 0) return false;
        if (name != null ? !name.equals(zone.name) : zone.name != null) return false;

        // The plant arrays must match in length and element by element in order.
        if (!Arrays.equals(plant_species, zone.plant_species)) return false;

        if (soil != zone.soil) return false;
        if (plant != zone.plant) return false;
        if (sprinkler != zone.sprinkler) return false;
        if (slope != zone.slope) return false;
        if (shade != zone.shade) return false;
        if (density != zone.density) return false;
        return photo != null ? photo.equals(zone.photo) : zone.photo == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals compares, with the usual 31 multiplier, so zones that are
        // equal hash the same.
        int result = ith;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + device_id;
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (smart != null ? smart.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(plant_species);
        result = 31 * result + (soil != null ? soil.hashCode() : 0);
        result = 31 * result + (plant != null ? plant.hashCode() : 0);
        result = 31 * result + (sprinkler != null ? sprinkler.hashCode() : 0);
        result = 31 * result + (slope != null ? slope.hashCode() : 0);
        result = 31 * result + (shade != null ? shade.hashCode() : 0);
        result = 31 * result + (density != null ? density.hashCode() : 0);
        // The != test compares numerically, so both 0.0f and -0.0f add 0; other values use their
        // float bits.
        result = 31 * result + (area != +0.0f ? Float.floatToIntBits(area) : 0);
        result = 31 * result + (photo != null ? photo.hashCode() : 0);
        return result;
    }

    // ============================================================
    // Cache or DB Operations
    public static List<Zone> get() {
        // get zones from the cache
        return Cache.getZones();
    }

    /**
     * Linear search through the cached zones; returns null when no zone has this id.
     */
    public static Zone get(long id) {
        List<Zone> devices = Cache.getZones();
        for (Zone p: devices) {
            if (p.id == id) return p;
        }
        return null;
    }

    /**
     * A zone is located by the pair of device id and index, which global_validate keeps unique.
     */
    public static Zone getByIndex(long device_id, int ith) {
        List<Zone> zones = get();
        for (Zone z: zones) {
            if (z.ith == ith && z.device_id == device_id) return z;
        }
        return null;
    }

    /**
     * Preserves the cache order, which the water-now duration helpers below depend on for their
     * list positions.
     */
    public static List<Zone> getEnabledZones() {
        List<Zone> res = new ArrayList<>();
        for (Zone can: get()) {
            if (can.enabled) {
                res.add(can);
            }
        }
        return res;
    }

    public static List<Zone> getDisabledZones() {
        List<Zone> res = new ArrayList<>();
        for (Zone can: get()) {
            if (!can.enabled) {
                res.add(can);
            }
        }
        return res;
    }

    /**
     * The device name replaces the zone name when the group has several devices, is a PIXIE group,
     * or is a PUMP group with one zone.
     */
    public String getName() {
        String zone_name = name;
        CurrentDeviceGroup curr = CurrentDeviceGroup.getCurrent();
        if (curr.device_num > 1 || curr.device_type == DeviceGroup.GroupSerial.PIXIE ||
                (curr.device_type == DeviceGroup.GroupSerial.PUMP && curr.zone_num == 1)) {
            Device d = Device.get(device_id);
            zone_name = d.name;
        }
        return zone_name;
    }

    /**
     * Asynchronous; the result arrives only through the Volley listeners passed in.
     */
    public void update(Response.Listener<Void> successful, Response.ErrorListener failed) {
        WebAPI.updateZone(this, successful, failed);
    }

    public void getCustomizedResult(Response.Listener<CustomizedEstimation> successful, Response.ErrorListener failed) {
        WebAPI.getCustomizedResult(this, successful, failed);
    }

    public Device getDevice() {
        for (Device d: Cache.getDevices()) {
            if (d.id == device_id) return d;
        }
        return null;
    }

    /**
     * Matches on both device id and zone id, and keeps the cache order that the last, next and
     * watering lookups scan.
     */
    public List<Schedule> getSchedules() {
        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule: Cache.getSchedules()) {
            if (schedule.device_id == device_id && schedule.zone_id == id) {
                result.add(schedule);
            }
        }
        return result;
    }

    public List<Schedule> getSchedulesOnDay(Date day) {
        List<Schedule> result = new ArrayList<>();
        // A zone whose device is not in the cache gets an empty list rather than the group's
        // schedules.
        Device device = getDevice();
        if (device == null) return result;
        CurrentDeviceGroup curr = CurrentDeviceGroup.getCurrent();
        for (Schedule schedule: curr.getSchedulesOnDay(day)) {
            if (schedule.device_id == device_id && schedule.zone_id == id) {
                result.add(schedule);
            }
        }
        return result;
    }

    /**
     * Selects programs whose zones array holds this zone's id; local_validate uses it to block
     * disabling a zone that is still in a program.
     */
    public List<Program> getPrograms() {
        List<Program> result = new ArrayList<>();
        for (Program p: Cache.getPrograms()) {
            if (SpriteUtils.longArrayContains(p.zones, id))
                result.add(p);
        }
        return result;
    }

    public List<Constraint> getConstraints() {
        List<Constraint> result = new ArrayList<>();
        for (Constraint c: Cache.getConstraints()) {
            if (SpriteUtils.longArrayContains(c.zones, id))
                result.add(c);
        }
        return result;
    }

    public List<Sensor> getSensors() {
        List<Sensor> result = new ArrayList<>();
        for (Sensor s: Cache.getSensors()) {
            if (SpriteUtils.longArrayContains(s.zones, id)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * The smart, fixed and manual variants below each filter getSchedules by the source field.
     */
    public List<Schedule> getSmartSchedules() {
        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule: getSchedules()) {
            if (schedule.source == Schedule.ScheduleType.SMART) {
                result.add(schedule);
            }
        }
        return result;
    }

    public List<Schedule> getFixSchedules() {
        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule: getSchedules()) {
            if (schedule.source == Schedule.ScheduleType.FIX) {
                result.add(schedule);
            }
        }
        return result;
    }

    public List<Schedule> getManualSchedules() {
        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule: getSchedules()) {
            if (schedule.source == Schedule.ScheduleType.MANUAL) {
                result.add(schedule);
            }
        }
        return result;
    }

    /**
     * These day variants filter getSchedulesOnDay instead, so they also return empty when the
     * device is missing.
     */
    public List<Schedule> getSmartSchedulesOnDay(Date day) {
        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule: getSchedulesOnDay(day)) {
            if (schedule.source == Schedule.ScheduleType.SMART) {
                result.add(schedule);
            }
        }
        return result;
    }

    public List<Schedule> getFixSchedulesOnDay(Date day) {
        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule: getSchedulesOnDay(day)) {
            if (schedule.source == Schedule.ScheduleType.FIX) {
                result.add(schedule);
            }
        }
        return result;
    }

    public List<Schedule> getManualSchedulesOnDay(Date day) {
        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule: getSchedulesOnDay(day)) {
            if (schedule.source == Schedule.ScheduleType.MANUAL) {
                result.add(schedule);
            }
        }
        return result;
    }

    /**
     * Scans from the end, so it returns the last WATERED schedule in cache order, or null.
     */
    public Schedule getLastSchedule() {
        List<Schedule> schedules = getSchedules();
        for (int i = schedules.size() - 1; i >= 0; i--) {
            Schedule s = schedules.get(i);
            if (s.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERED) {
                return s;
            }
        }
        return null;
    }

    /**
     * Like getLastSchedule, but tests the stored status field for EXECUTED instead of the computed
     * time status.
     */
    public Schedule getLastExecutedSchedule() {
        List<Schedule> schedules = getSchedules();
        for (int i = schedules.size() - 1; i >= 0; i--) {
            Schedule s = schedules.get(i);
            if (s.status == Schedule.ScheduleStatus.EXECUTED) {
                return s;
            }
        }
        return null;
    }

    /**
     * Scans forward and returns the first schedule in cache order whose time status is WATERING.
     */
    public Schedule getWateringSchedule() {
        for (Schedule s: getSchedules()) {
            if (s.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERING) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns the first WILLWATER schedule in cache order.
     */
    public Schedule getNextSchedule() {
        for (Schedule s: getSchedules()) {
            if (s.getTimeStatus() == Schedule.ScheduleTimeStatus.WILLWATER) {
                return s;
            }
        }
        return null;
    }

    /**
     * The three manual lookups mirror the general ones above, but over manual schedules only.
     */
    public Schedule getLastManualSchedule() {
        List<Schedule> schedules = getManualSchedules();
        for (int i = schedules.size() - 1; i >= 0; i--) {
            Schedule s = schedules.get(i);
            if (s.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERED) {
                return s;
            }
        }
        return null;
    }

    public Schedule getWateringManualSchedule() {
        for (Schedule s: getManualSchedules()) {
            if (s.getTimeStatus() == Schedule.ScheduleTimeStatus.WATERING) {
                return s;
            }
        }
        return null;
    }

    public Schedule getNextManualSchedule() {
        for (Schedule s: getManualSchedules()) {
            if (s.getTimeStatus() == Schedule.ScheduleTimeStatus.WILLWATER) {
                return s;
            }
        }
        return null;
    }

    /**
     * Builds the full sensor list just to test whether it is empty.
     */
    public boolean hasSensor() {
        return getSensors().size() > 0;
    }

    public boolean isWatering() {
        return getWateringSchedule() != null;
    }

    /**
     * Returns the zone the watering schedule reports through getZone, or null when nothing is
     * watering.
     */
    public Zone getWateringZone() {
        Schedule s = getWateringSchedule();
        if (s != null) return s.getZone();
        else return null;
    }

    public boolean isManualWatering() {
        return getWateringManualSchedule() != null;
    }

    public Zone getManualWateringZone() {
        Schedule s = getWateringManualSchedule();
        if (s != null) return s.getZone();
        else return null;
    }

    public boolean isManualPending() {
        return getNextManualSchedule() != null;
    }

    public Zone getManualPendingZone() {
        Schedule s = getNextManualSchedule();
        if (s != null) return s.getZone();
        else return null;
    }

    public boolean hasScheduleOnDay(Date day) {
        return getSchedulesOnDay(day).size() > 0;
    }

    /**
     * Reads by the zone_id argument, not this zone's id; -1 means nothing is stored, so 0 is
     * written back and later reads find a value.
     */
    public double getNextWaterNowDuration(long zone_id) {
        double duration = AppData.getNextWaterNowDuration(zone_id);
        // initialize zone's duration when it is not stored in app data
        if (duration != -1) {
            return duration;
        } else {
            AppData.setNextWaterNowDuration(zone_id, 0);
            return 0;
        }
    }

    /**
     * One entry per enabled zone in getEnabledZones order, with each unset zone stored and
     * reported as 0.0.
     */
    public static List<Double> getAllZonesNextWaterNowDuration() {
        List<Double> result = new ArrayList<>();
        for (Zone z: getEnabledZones()) {
            double d = AppData.getNextWaterNowDuration(z.id);
            if (d != -1) {
                result.add(d);
            } else {
                AppData.setNextWaterNowDuration(z.id, 0);
                result.add(0.0);
            }
        }
        return result;
    }

    public void setNextWaterNowDuration(long zone_id, double duration) {
        AppData.setNextWaterNowDuration(zone_id, duration);
    }

    /**
     * Disabled zones keep whatever duration they had before.
     */
    public static void setAllZonesNextWaterNowDuration(double duration) {
        for (Zone z: getEnabledZones()) {
            AppData.setNextWaterNowDuration(z.id, duration);
        }
    }

    @Override
    public String toString() {
        // Leaves out id, boost_factor, location, container, sensor readings and run times.
        return "Zone{" +
                "ith=" + ith +
                ", name='" + name + '\'' +
                ", device_id=" + device_id +
                ", enabled=" + enabled +
                ", smart=" + smart +
                ", plant_species=" + Arrays.toString(plant_species) +
                ", soil=" + soil +
                ", plant=" + plant +
                ", sprinkler=" + sprinkler +
                ", slope=" + slope +
                ", shade=" + shade +
                ", density=" + density +
                ", area=" + area +
                ", photo=" + photo +
                ", AD=" + AD +
                ", RL=" + RL +
                ", PR=" + PR +
                ", recipe=" + recipe +
                '}';
    }

}
