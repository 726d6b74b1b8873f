/*
 * Device group, serialized through gson, that also works out what to show for the group. It
 * derives the newest last_active among its DeviceInfo list, an overall status, the current user's
 * share relationship, a customer label, and a drawable chosen by device type and status. Lookups
 * read Cache. setAsCurrent clears cached schedules and events before asking WebAPI to load the
 * index for a group id. validate caps device and zone counts, then rejects a name used by any
 * cached group.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.R;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceGroup extends DBData {
    public enum GroupType {
        ORGANIZE,
        EXPAND
    }
    public enum GroupSerial {
        SPRITE, SPARK, SENSOR, PIXIE, PUMP
    }

    public String name;
    public int device_num;
    public int zone_num;
    public GroupType group_type;
    public GroupSerial device_type;
    public Setting setting;

    public String user_name;
    public String user_email;
    /**
     * shares and devices have no default. getMasterDeviceInfo, last_active, relationship and
     * customer iterate them without a null check, so these lists must be set before those calls.
     */
    public List<Share> shares;
    public List<DeviceInfo> devices;

    public DeviceGroup() {
        name = "";
        device_num = 1;
        zone_num = 1;
        group_type = GroupType.ORGANIZE;
        device_type = GroupSerial.SPRITE;
        setting = new Setting();
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static DeviceGroup fromJson(String jsonStr) {
        // As in Device.fromJson, processWeatherSource runs only for a non-null result that has a
        // setting.
        DeviceGroup result = gson.fromJson(jsonStr, DeviceGroup.class);
        if(result != null && result.setting != null) {
            result.setting.processWeatherSource();
        }
        return result;
    }

    /**
     * A JSONException ends the loop, and the groups parsed so far are returned.
     */
    public static List<DeviceGroup> fromJsonArray(JSONArray arraydata) {
        List<DeviceGroup> list = new ArrayList<>();
        try {
            for (int i = 0; i < arraydata.length(); i++) {
                DeviceGroup ui = DeviceGroup.fromJson(arraydata.getJSONObject(i).toString());
                list.add(ui);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static String listToJson(List<DeviceGroup> ruleItems) {
        return gson.toJson(ruleItems);
    }

    public static List<DeviceGroup> get() {
        return Cache.getDeviceGroups();
    }

    /**
     * Linear scan of the cache. It returns the first group with that id, or null.
     */
    public static DeviceGroup get(long groupId) {
        List<DeviceGroup> groups = Cache.getDeviceGroups();
        for(DeviceGroup g : groups) {
            if(g.id == groupId) {
                return g;
            }
        }
        return null;
    }

    public static boolean hasDeviceGroup() {
        return CurrentDeviceGroup.getCurrent() != null;
    }

    /**
     * Returns the entry whose id equals the group's own id, or null when none matches.
     */
    public DeviceInfo getMasterDeviceInfo() {
        for(DeviceInfo di : devices) {
            if(di.id == id) {
                return di;
            }
        }
        return null;
    }

    public boolean isVirtual() {
        return device_type == GroupSerial.SENSOR;
    }

    /**
     * An empty list returns a fresh DateTime. A null last_active on the first entry returns null
     * without a scan. Otherwise the latest utc wins and ties keep the earlier entry. Example: utc
     * values at 5, 9 and 7 pick the entry at 9.
     */
    public DateTime last_active() {
        List<DeviceInfo> deviceInfos = this.devices;

        DateTime newest = new DateTime();

        if(deviceInfos.size() > 0) {
            newest = deviceInfos.get(0).last_active;
            if(newest != null) {
                for (DeviceInfo d : deviceInfos) {
                    if (d.last_active != null && d.last_active.utc.after(newest.utc)) {
                        newest = d.last_active;
                    }
                }
            }
        }
        return newest;
    }

    /**
     * Returns the status of the first entry in list order that is not ONLINE. Example: ONLINE,
     * OFFLINE, WATERING gives OFFLINE. A null or empty list, or all entries ONLINE, gives ONLINE.
     * An entry with a null status returns null.
     */
    public Device.DeviceStatus status() {
        List<DeviceInfo> deviceInfos = this.devices;
        if(deviceInfos != null) {
            for (DeviceInfo d : deviceInfos) {
                if (d.status != Device.DeviceStatus.ONLINE) {
                    return d.status; 
                }
            }
        }
        return Device.DeviceStatus.ONLINE;
    }

    /**
     * Matches a share by name against the cached current user's name. If no share matches, the
     * result is OWNER.
     */
    public Share.ShareRelationship relationship() {
        List<Share> shares = this.shares;
        User cur_user = Cache.getUser();
        for(Share s : shares) {
            if(s.name.equals(cur_user.name)) {
                return s.relationship;
            }
        }
        return Share.ShareRelationship.OWNER;
    }

    /**
     * Non-owners get user_name. Owners get the share names sorted by String.compareTo and joined
     * with ",". This sort is case-sensitive, so "Amy" comes before "bob" and "Bob" before "amy".
     * No shares gives "".
     */
    public String customer() {
        if(relationship() != Share.ShareRelationship.OWNER) {
            return user_name;
        }

        if(shares.size() >= 1) {
            List<String> names_container = new ArrayList<>();
            for(Share s : shares) {
                names_container.add(s.name);
            }
            Collections.sort(names_container, (s1, s2) -> s1.compareTo(s2));

            return StringUtils.stringListToString(names_container, ",");
        }

        return "";
    }

    /**
     * status() is recomputed for each comparison. The checks run WATERING, ONLINE, STANDBY, and
     * anything else falls to offline. SENSOR ignores status. PUMP also has a SLEEPING image, and
     * uses the eco variant when the first device's model contains "Eco". A null device_type gives
     * irc_loading.
     */
    public int getImageRes() {
        if (device_type == GroupSerial.SENSOR) {
            return R.drawable.home_sensor;
        } else if (device_type == GroupSerial.SPRITE) {
            return status() == Device.DeviceStatus.WATERING ? R.drawable.irc_watering :
                status() == Device.DeviceStatus.ONLINE ? R.drawable.irc_online :
                status() == Device.DeviceStatus.STANDBY ? R.drawable.irc_standby :
                R.drawable.irc_offline;
        } else if (device_type == GroupSerial.SPARK) {
            return status() == Device.DeviceStatus.WATERING ? R.drawable.spark_watering :
                status() == Device.DeviceStatus.ONLINE ? R.drawable.spark_online :
                status() == Device.DeviceStatus.STANDBY ? R.drawable.spark_standby :
                R.drawable.spark_offline;
        } else if (device_type == GroupSerial.PIXIE) {
            return getPixieImageRes();
        } else if (device_type == GroupSerial.PUMP) {
            boolean eco = devices != null && !devices.isEmpty() && devices.get(0).model.contains("Eco");
            return status() == Device.DeviceStatus.WATERING ?
                (eco ? R.drawable.stream_eco_watering : R.drawable.stream_watering) :
                status() == Device.DeviceStatus.ONLINE ?
                (eco ? R.drawable.stream_eco_online : R.drawable.stream_online) :
                status() == Device.DeviceStatus.STANDBY ?
                (eco ? R.drawable.stream_eco_standby : R.drawable.stream_standby) :
                status() == Device.DeviceStatus.SLEEPING ?
                (eco ? R.drawable.stream_eco_sleeping : R.drawable.stream_sleeping) :
                (eco ? R.drawable.stream_eco_offline : R.drawable.stream_offline);
        } else {
            return R.drawable.irc_loading;
        }
    }

    /**
     * model comes from the first device, or "" when there is none. A model containing "-B" is
     * checked first and is connected only when ONLINE. Otherwise "-Z" picks the zigbee images.
     * STANDBY and SLEEPING share an image, and every other status ends on an offline image.
     */
    private int getPixieImageRes() {
        String model = "";
        if(devices != null && !devices.isEmpty()) {
            model = devices.get(0).model;
        }

        int default_res = R.drawable.hft_offline;

        if (model.contains("-B")) {
            default_res = status() == Device.DeviceStatus.ONLINE ?
                R.drawable.bluetooth_hft_connected :
                R.drawable.bluetooth_hft_disconnected;
        } else if (status() == Device.DeviceStatus.WATERING) {
            default_res = model.contains("-Z") ?
                R.drawable.zigbee_hft_watering :
                R.drawable.hft_watering;
        } else if (status() == Device.DeviceStatus.ONLINE) {
            default_res = model.contains("-Z") ?
                R.drawable.zigbee_hft_online :
                R.drawable.hft_online;
        } else if (status() == Device.DeviceStatus.STANDBY ||
            status() == Device.DeviceStatus.SLEEPING) {
            default_res = model.contains("-Z") ?
                R.drawable.zigbee_hft_offline :
                R.drawable.hft_standby;
        } else if (model.contains("-Z")) {
            default_res = R.drawable.zigbee_hft_offline;
        }

        return default_res;
    }

    /**
     * Uses the groupId parameter, not this group's id. Cached schedules and events are cleared
     * before the load request starts.
     */
    public void setAsCurrent(long groupId, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        Cache.clearSchedulesAndEvents();
        WebAPI.loadIndex(groupId, listener, errorListener);
    }

    public void validate() throws DataException {
        local_validate();
        global_validate();
    }

    /**
     * Only upper bounds are checked, so zero or negative counts pass.
     */
    private void local_validate() throws DataException {
        if(device_num > 6) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 1,
                "Number of Device can not more than 6");
        }

        if(zone_num > 32) {
            throw new DataException(DataException.DataError.InvalidPropertyError, 2,
                "Number of zones can not more than 32");
        }
    }

    /**
     * Compares names only, not ids. Any cached group with an equal name raises code 1, whatever
     * its id.
     */
    private void global_validate() throws DataException {
        for(DeviceGroup dg : DeviceGroup.get()) {
            if(dg.name.equals(name)) {
                throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 1,
                    dg.name + " is already in use");
            }
        }
    }

    @Override
    public String toString() {
        // Leaves out id, setting, shares and devices.
        return "DeviceGroup{" +
            "name='" + name + '\'' +
            ", group_type=" + group_type +
            ", device_type=" + device_type +
            ", device_num=" + device_num +
            ", zone_num=" + zone_num +

            ", user_name='" + user_name + '\'' +
            ", user_email='" + user_email + '\'' +
            '}';
    }
}
