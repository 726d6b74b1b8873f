/*
 * Models a hub on the account and checks edits to it against the hubs held in Cache. validate runs
 * field checks first, then compares against every cached hub. The hub with the same id guards
 * serial and version, and any other hub must not share the name or serial. Save, update, destroy
 * and load hand the work to WebAPI. Lookup helpers search the cached hubs' device and sensor id
 * arrays to find which hub owns an end device.
 */
package com.teldevio.home.spriteData;

import android.text.TextUtils;

import com.android.volley.Response;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Hub extends DBData implements Serializable {


    public long                      group_id = -1;
    public String                    name = "";
    public HubStatus                 status = HubStatus.SETUP;
    public String                    serial = "";
    public String                    version = "";

    public String                   sw_version_wifi = "";
    public String                   sw_version_zigbee = "";
    public String                   model = "";
    /**
     * Ids of end devices and sensors attached to this hub; the lookup helpers below scan these
     * arrays.
     */
    public int[]                    devices;
    public int[]                    sensors;
    public DateTime                 last_active;

    public enum HubStatus {
        DISABLED, SETUP, ONLINE, ERROR, OFFLINE
    }

    public Hub(){

    }

    //---- Server API

    public void save(Response.Listener<Hub> callback,
                     Response.ErrorListener errorListener) {
        // Adds this hub through WebAPI; unlike update and destroy, the listener here receives a
        // Hub.
        WebAPI.addHub(this, callback, errorListener);
    }

    public void update(Response.Listener<Void>  callback,
                       Response.ErrorListener   errorListener) {
        WebAPI.updateHub(this, callback, errorListener);
    }

    public void destroy(Response.Listener<Void>     callback,
                        Response.ErrorListener      errorListener) {
        WebAPI.destroyHub(this, callback, errorListener);
    }

    public static void load(Response.Listener<Void>     callback,
                            Response.ErrorListener      errorListener) {
        // Sends the current device group's id, or -1 when no group is current.
        WebAPI.loadIndex(CurrentDeviceGroup.getCurrent() != null ? CurrentDeviceGroup.getCurrent().id : -1, callback, errorListener);
    }



    //---- end


    //---- Data validation and Json

    public void validate() throws DataException {
        // Order matters: global_validate calls equals on this.serial and this.version, which
        // local_validate has already shown to be non-empty.
        local_validate();
        global_validate();
    }

    private void local_validate() throws DataException {
        // TextUtils.isEmpty is true for both null and "", so each check rejects either; the first
        // failing field throws, with codes 1, 2 and 3 for name, serial and version.
        if (TextUtils.isEmpty(name)) {
            throw new DataException(DataException.DataError.InvalidPropertyError,
                    1, "Name cannot be empty");
        }

        if (TextUtils.isEmpty(serial)) {
            throw new DataException(DataException.DataError.InvalidPropertyError,
                    2, "Serial cannot be empty");
        }

        if (TextUtils.isEmpty(version)) {
            throw new DataException(DataException.DataError.InvalidPropertyError,
                    3, "Version cannot be empty");
        }
    }

    private void global_validate() throws DataException {
        for (Hub d : Hub.get()) {
            if (d.id == this.id) {
                // For the cached copy of this same hub, serial and version are read-only; because
                // of the else-if, only the serial error is raised when both differ.
                if (!this.serial.equals(d.serial)) {
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError,
                            1, "Device serial number cannot be changed");
                } else if (!this.version.equals(d.version)) {
                    throw new DataException(DataException.DataError.ModifyReadOnlyFieldError,
                            6, "Device version cannot be changed");
                }
            } else {
                // Any other cached hub must differ in both name and serial, and the name clash is
                // checked first.
                if (d.name.equals(this.name)) {
                    throw new DataException(DataException.DataError.InvalidCollectionPropertyError,
                            1, d.name + " is already in use");
                }

                if (d.serial.equals(this.serial)) {
                    throw new DataException(DataException.DataError.InvalidCollectionPropertyError,
                            2, d.name + " is already in your account. Please go to Settings -> Hub -> " + d.name + "'s Details -> Change WiFi network/password to reconnect it");
                }
            }
        }

    }


    public String toJson() {
        return gson.toJson(this);
    }

    public static Hub fromJson(String jsonString) {
        return gson.fromJson(jsonString, Hub.class);
    }

    public static List<Hub> fromJsonArray(JSONArray jsonArray) {

        List<Hub> newList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Hub item = fromJson(jsonArray.getJSONObject(i).toString());
                newList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newList;
    }

    public static List<Hub> get() {
        return Cache.getHubs();
    }

    public static Hub get(long id) {
        return Cache.getHub(id);
    }

    public static void setAsCurrentHub(Hub hub) {
        // Stores the given hub as current through Cache.
        Cache.setAsCurrentHub(hub);
    }

    public static Hub getHubByEndDeviceId(long id, Notification.DeviceType type) {

        // When no hub matches, an empty new Hub is returned rather than null.
        Hub returnValue = new Hub();

        // Scanning does not stop at a match, so if several hubs list the id, the last one in cache
        // order wins; device types other than DEVICE and SENSOR never match.
        for (Hub hub : Cache.getHubs()) {
            switch (type) {
                case DEVICE:
                    for (int caDeviceId : hub.devices) {
                        if (id == caDeviceId) {
                            returnValue = hub;
                        }
                    }
                    break;
                case SENSOR:
                    for (int sensorId : hub.sensors) {
                        if (id == sensorId) {
                            returnValue = hub;
                        }
                    }
                    break;
            }
        }

        return returnValue;
    }

    public static boolean hasTargetSensor(long sensorId, long hubId) {
        boolean returnValue = false;
        // Looks the hub up in Cache by id and returns true if any of its sensor ids equals
        // sensorId.
        Hub hub = get(hubId);
        for (int hubSensorId : hub.sensors) {
            if (sensorId == hubSensorId) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    public static boolean hasTargetDevice(long controllerId, long hubId) {
        boolean returnValue = false;
        // Same scan as hasTargetSensor, over the hub's devices array.
        Hub hub = get(hubId);

        for (int hubDeviceId : hub.devices) {
            if (controllerId == hubDeviceId) {
                returnValue = true;
            }
        }

        return returnValue;
    }


    //---- end

    //---- Object implementation

    @Override
    public String toString() {
        // Lists the descriptive fields only; id, devices, sensors and last_active are left out.
        return "Hub{" +
                ", group_id=" + group_id +
                ", name='" + name + '\'' +
                ", status=" + status +
                ", serial='" + serial + '\'' +
                ", version='" + version + '\'' +
                ", sw_version_wifi='" + sw_version_wifi + '\'' +
                ", sw_version_zigbee='" + sw_version_zigbee + '\'' +
                ", model='" + model + '\'' +
                '}';
    }

//---- End
}
