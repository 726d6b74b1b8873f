/*
 * Turns JSON text received over BLE into a BleMessage that holds the action name and a flat map of
 * its params. Only known actions are accepted. For a device status report, parsing also acts on
 * the message: it either saves the device's last watering time or asks WateringTaskManager to
 * check whether watering is due. Malformed JSON gives null after the stack trace is printed.
 */
package com.teldevio.home.utils.ble;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.spriteData.BleDeviceInfo;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.WateringTaskManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BleMessage {
    public enum BleAction {

        ReportDeviceStatus;

        /**
         * Matches the enum name without regard to case; unknown or null input gives null.
         */
        public static BleAction fromString(String value) {
            for (BleAction action : BleAction.values()) {
                if (action.name().equalsIgnoreCase(value)) {
                    return action;
                }
            }
            return null;
        }
    }

    public String action;
    public Map<String, Object> params;

    /**
     * A null params becomes an empty map, so params is never null after construction.
     */
    public BleMessage(String action, Map<String, Object> params) {
        this.action = "";
        this.params = new HashMap<>();

        this.action = action;
        if (params == null) {
            this.params = new HashMap<>();
        } else {
            this.params = params;
        }
    }

    @Nullable
    public static BleMessage getBleMessage(@NonNull String content) {
        try {
            JSONObject data = new JSONObject(content);
            return fromDict(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static BleMessage fromDict(@NonNull JSONObject json) {
        try {
            // A missing action throws JSONException, which is caught below, so the result is null.
            String actionStr = json.getString("action");
            BleAction action = BleAction.fromString(actionStr);
            if (action == null) {
                return null;
            }

            // params is optional. Its top-level values are copied as the raw JSON objects, and
            // nested objects are not converted.
            JSONObject paramsJson = json.optJSONObject("params");
            Map<String, Object> params = new HashMap<>();
            if (paramsJson != null) {
                Iterator<String> keys = paramsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = paramsJson.get(key);
                    params.put(key, value);
                }
            }

            switch (action) {
                case ReportDeviceStatus:
                    Object wateringObj = params.get("is_watering");
                    // Only is_watering equal to 0 together with a last_watering string leads to
                    // saving the time. Every other shape of the report runs a watering check
                    // instead.
                    if (wateringObj instanceof Integer) {
                        int wateringStatus = (int) wateringObj;
                        if (wateringStatus == 0) {
                            Object lastWateringObj = params.get("last_watering");
                            if (lastWateringObj instanceof String) {
                                String lastWateringStr = (String) lastWateringObj;
                                Date lastWateringDate = DateStringUtil.getDateByString("yyyy-MM-dd'T'HH:mm:ss", lastWateringStr);
                                if (lastWateringDate != null) {
                                    long now = lastWateringDate.getTime();
                                    // last_watering is read as local wall time and shifted by the
                                    // zone offset at that moment. At UTC+8 the offset is 28800 s,
                                    // so 08:00 becomes 00:00.
                                    int zoneOffset = TimeZone.getDefault().getOffset(now);
                                    int offSeconds = zoneOffset / 1000;
                                    Device d = CurrentDeviceGroup.getCurrent().getMasterDevice();

                                    if (d != null) {
                                        BleDeviceInfo info = new BleDeviceInfo();
                                        info.device_id = d.id;
                                        info.last_watering = new Date(lastWateringDate.getTime() - offSeconds * 1000L);

                                        // The save result is not used; both listeners are empty.
                                        info.saveLastWatering(new Response.Listener<Void>() {
                                            @Override
                                            public void onResponse(Void response) {

                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        });
                                    }
                                }
                            } else {
                                WateringTaskManager.getInstance().check();
                            }
                        } else {
                            WateringTaskManager.getInstance().check();
                        }
                    } else {
                        WateringTaskManager.getInstance().check();
                    }
                    break;
            }

            // The action string is kept as received, not as the enum name, so its case is
            // unchanged.
            return new BleMessage(actionStr, params);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
