/*
 * Builds the app's REST calls to the home server, sends them through ServerConnection, and folds
 * each reply back into the local Cache; every result and failure goes back through a Volley
 * listener and error-listener pair. Public methods build a JSON body or URL and hand it to
 * ServerConnection. In the success callback they parse the reply, update Cache or post an EventBus
 * message, and then call the caller's listener. The private helpers addItem, updateItem and
 * destroyItem serve the device, hub, sensor, program, constraint, zone and share methods; updates
 * and deletes change Cache before the request and restore it when the request fails. Many success
 * paths end in loadIndex, which reloads the whole cached data set on a background executor before
 * it notifies anyone. Many URL builders read CurrentDeviceGroup.getCurrent().id, so the calls that
 * use them need a current group to be set.
 */
package com.teldevio.home.serverAPI;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.exception.SysException;
import com.teldevio.home.spriteData.BleDeviceInfo;
import com.teldevio.home.spriteData.Constraint;
import com.teldevio.home.spriteData.Country;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.CustomizedEstimation;
import com.teldevio.home.spriteData.DBData;
import com.teldevio.home.spriteData.DateTime;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.Info;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Notification;
import com.teldevio.home.spriteData.Plant;
import com.teldevio.home.spriteData.PlantType;
import com.teldevio.home.spriteData.Program;
import com.teldevio.home.spriteData.Rainfall;
import com.teldevio.home.spriteData.Regulation;
import com.teldevio.home.spriteData.RestrictionStatus;
import com.teldevio.home.spriteData.Schedule;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.SensorData;
import com.teldevio.home.spriteData.SensorVersion;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.Statistic;
import com.teldevio.home.spriteData.UpdateResult;
import com.teldevio.home.spriteData.UpdateSetting;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.WeatherConstraint;
import com.teldevio.home.spriteData.ZipcodeInfo;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.LogTag;
import com.teldevio.home.utils.MyExecutorService;
import com.teldevio.home.utils.NetStateUtils;
import com.teldevio.home.utils.WateringTaskManager;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all shared state lives in the static fields below and in Cache;
 * nothing is kept per instance.
 */
public class WebAPI {
    private static final String TAG = "WebAPI";
    /**
     * Path prefix placed after SpriteConfig.apiDomain in every URL built here except four: the
     * sensor firmware check, the weather lookup and the two ping hosts.
     */
    private static String homeDomain = "app/v1";
    /**
     * Makes initServerAPI call ServerConnection.initConnection only on its first call. It is
     * package-private, so other classes in this package can reach it too.
     */
    static boolean connectionInited = false;
    private static boolean synced = false;
    private static long deltaTime;

    public static void initServerAPI(Context context) {
        if (connectionInited == false) {
            connectionInited = true;
            ServerConnection.initConnection(context);
        }
    }

    /**
     * Posts the credentials together with SpriteConfig.source and the app version. On success it
     * stores the access token and its expiry, reloads the full index, and only then gives the
     * caller an UpdateResult parsed from the login reply. The listener therefore fires after Cache
     * has been populated from the index.
     */
    public static void login(String name, String password, String version, Response.Listener<UpdateResult> listener, Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("password", password);
            body.put("source", SpriteConfig.source);
            body.put("version", version);
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number. Such a failure is printed
            // and the request is still sent with whatever fields were set before it.
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "login response received");
                // optString and optInt return defaults instead of throwing, so a reply that lacks
                // access_token or expires_in still stores values and continues to the index load.
                String access_token = response.optString("access_token");
                ServerConnection.UserPF.saveAccessToken(access_token);
                Integer expires_in = response.optInt("expires_in");
                Date today = new Date();
                // The expiry is derived from the device clock at the moment the reply arrives plus
                // the expires_in value, so it is only as exact as the local time.
                ServerConnection.UserPF.saveExpiresDate(DateStringUtil.getTimePastSeconds(today, expires_in));
                // groupId -1 selects indexURL's account-wide path; any value of 0 or below does
                // the same. A failed index load goes to errorListener even though the login itself
                // succeeded.
                loadIndex(-1, new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void notUsed) {
                        if (response != null) {
                            // The UpdateResult is built from the captured login reply, not from
                            // the index reply, which only fills Cache.
                            UpdateResult ur = UpdateResult.fromJson(response.toString());
                            listener.onResponse(ur);
                        }
                    }
                }, errorListener);
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, loginURL(), postBody, jsonListener, errorListener);
    }

    /**
     * Posts the new account fields and returns the User parsed from the whole reply. Unlike login,
     * it stores no token and does not load the index.
     */
    public static void signup(String name, String password, String email, String phone, String phoneCountryCode, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("password", password);
            body.put("email", email);
            body.put("phone", phone);
            body.put("phone_code", phoneCountryCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                User user = User.fromJson(response.toString());
                if (listener != null)
                    listener.onResponse(user);
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, signupURL(), postBody, jsonListener, errorListener);
    }

    /**
     * Sends only the account name to the recover endpoint. The reply body is ignored and the
     * listener receives null.
     */
    public static void resetPassword(String name, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null)
                    listener.onResponse(null);
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, recoverURL(), postBody, jsonListener, errorListener);
    }

    /**
     * Fetches the index of one group when groupId is above 0, and the account-wide index
     * otherwise. It loads the reply into Cache on MyExecutorService, regenerates the watering
     * tasks, and only then signals the listener. Methods that add or remove devices, hubs or
     * sensors, or change the profile, chain onto it so that Cache matches the server afterwards.
     */
    public static void loadIndex(final long groupId, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Handler() binds to the Looper of the thread running this callback. The listener
                // therefore runs back on that thread, not on the executor thread that did the
                // loading.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // what == 1 is the only message sent, and the background task sends it
                        // only after Cache.load and produceTasks have returned.
                        if (msg.what == 1) {
                            if (listener != null)
                                listener.onResponse(null);
                        }
                    }
                };

                // The order inside the task keeps produceTasks after Cache.load, so the tasks are
                // built against the data just loaded. Errors thrown inside the task never reach
                // errorListener.
                MyExecutorService.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        Cache.load(response);
                        WateringTaskManager.getInstance().produceTasks();
                        handler.sendEmptyMessage(1);
                    }
                });
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.GET, indexURL(groupId), null, jsonListener, errorListener);
    }

    /**
     * Requests a seven-day daily summary for the given station id through
     * makeNoCheckDataTypeRequest. A reply that reaches the success listener is reported to the
     * caller as null, and its body is discarded.
     */
    public static void checkPWSWeatherInfo(String paramString, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  response -> {
            if (listener != null)
                listener.onResponse(null);
        };

        ServerConnection.makeNoCheckDataTypeRequest(Request.Method.GET, checkPWSInfoURL(paramString), null, jsonListener, errorListener);
    }

    /**
     * Returns NetStateUtils.ping's result directly on the calling thread, unlike the
     * listener-based calls in this class.
     */
    public static boolean checkGoogleHttpUrl(){
        return NetStateUtils.ping(checkGoogleHttpURL());
    }

    public static boolean checkBaiduHttpUrl(){
        return NetStateUtils.ping(checkBaiduHttpURL());
    }

    /**
     * Calls the server's test endpoint. Success only shows that the server answered, because the
     * body is unused.
     */
    public static void checkServerHttps(final Response.Listener<Void> listener, final Response.ErrorListener errorListener){
        Response.Listener<JSONObject> jsonListener =  response -> {
            if (listener != null)
                listener.onResponse(null);
        };
        ServerConnection.makeJsonObjectRequest(Request.Method.GET, checkServerURL(), null, jsonListener, errorListener);
    }

    /**
     * Only a non-null unit and lang are put in the body, and an empty object is posted when both
     * are null. If either was given, success triggers loadIndex for the current group, or for -1
     * when none is set, so Cache is reloaded after the change. With both null, the listener is
     * called directly.
     */
    public static void updateUserProfile(final User.Unit unit, final User.Language lang, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            if (unit != null)
                body.put("unit", unit);
            if (lang != null)
                body.put("lang", lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // This tests the arguments captured at call time, not anything in the reply.
                if (unit == null && lang == null) {
                    if (listener != null)
                        listener.onResponse(null);
                } else {
                    long currentDeviceGroupId = -1;
                    if (CurrentDeviceGroup.getCurrent() != null)
                        currentDeviceGroupId = CurrentDeviceGroup.getCurrent().id;
                    loadIndex(currentDeviceGroupId, listener, errorListener);
                }
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, profileURL(), postBody, jsonListener, errorListener);
    }

    /**
     * Posts the current and the new password together. Nothing cached is changed.
     */
    public static void updateUserPassword(String originPassword, String newPassword, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("password", originPassword);
            body.put("new_password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };
        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, passwordURL(), postBody, jsonListener, errorListener);
    }

    /**
     * The password is always sent, and the email only when it is non-empty. The cached User gets
     * the new email only after the server has accepted it, so a failure leaves Cache unchanged.
     */
    public static void updateUserEmail(String password, final String email, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("password", password);
            if (!TextUtils.isEmpty(email))
                body.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!TextUtils.isEmpty(email)) {
                    User user = Cache.getUser();
                    user.email = email;
                    Cache.update(DBTypes.USER, user);
                }

                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };
        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, emailURL(), postBody, jsonListener, errorListener);
    }

    /**
     * Goes through updateItem, so the group is diffed against its cached copy, only changed fields
     * are sent, and Cache is rolled back on failure.
     */
    public static void updateCurrentDeviceGroup(CurrentDeviceGroup current, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        updateItem(DBTypes.CURRENT_DEVICE_GROUP, current, listener, errorListener);
    }

    /**
     * Posts only the status to the group's status endpoint. Unlike updateCurrentDeviceGroup, it
     * neither diffs against Cache nor updates it.
     */
    public static void updateCurrentDeviceGroupStatus(CurrentDeviceGroup current, Device.DeviceStatus status, final Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };
        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, updateGroupStatusURL(current.id), postBody, jsonListener, errorListener);
    }

    /**
     * Creates a device through addItem with a fixed whitelist of fields. Once the server returns
     * the created device, the index of that device's group_id is reloaded, and only then does the
     * caller receive the device.
     */
    public static void addDevice(Device newDevice, final Response.Listener<Device> listener, final Response.ErrorListener errorListener) {
        Response.Listener<DBData> dbListener = new Response.Listener<DBData>() {
            @Override
            public void onResponse(DBData response) {
                final Device device = (Device) response;
                final Response.Listener<Void> l = new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void notUse) {
                        if (listener != null)
                            listener.onResponse(device);
                    }
                };
                loadIndex(device.group_id, l, errorListener);
            }
        };
        // hub_id is put in the list only when it is not -1. For example, a device with hub_id 5
        // sends eleven fields, and one with hub_id -1 sends ten.
        String[] filterList = null;
        if (newDevice.hub_id != -1) {
            filterList = new String[]{"name", "hub_id", "zone_num", "serial", "category", "model", "version", "sw_version", "group_id", "group_type", "setting"};
        } else {
            filterList = new String[]{"name", "zone_num", "serial", "category", "model", "version", "sw_version", "group_id", "group_type", "setting"};
        }
        newDevice.setFilterList(filterList);
        addItem(DBTypes.DEVICE, newDevice, dbListener, errorListener);
    }

    public static void updateDevice(Device device, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        updateItem(DBTypes.DEVICE, device, listener, errorListener);
    }

    /**
     * After a successful delete the index is reloaded: for the current group while Device.get()
     * still holds devices, and account-wide with -1 once none remain. On failure destroyItem
     * restores the cached device and no reload happens.
     */
    public static void destroyDevice(Device device, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<Void> l = new Response.Listener<Void>() {
            @Override
            public void onResponse(Void aVoid) {
                // Device.get() is read after destroyItem has already removed the device from
                // Cache, so a count of 0 means the deleted device was the last one.
                if (Device.get().size() > 0) {
                    WebAPI.loadIndex(CurrentDeviceGroup.getCurrent().id, listener, errorListener);
                } else {
                    WebAPI.loadIndex(-1, listener, errorListener);
                }
            }
        };
        destroyItem(DBTypes.DEVICE, device, null, l, errorListener);
    }

    /**
     * Posts a backup built from bleDeviceInfo and restricted by filterList, then merges three
     * optional parts of the reply into Cache: the last watering time, the last sync time and the
     * battery readings. One reload event is posted if any part changed, and then the listener
     * runs.
     */
    public static void updateBleDeviceInfo(final BleDeviceInfo bleDeviceInfo, List<String> filterList, final Response.Listener<Void> listener, final Response.ErrorListener errorListener){
        Response.Listener<JSONObject> l = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean needReload = false;
                // optJSONObject returns null for a missing field or a field that is not an object.
                // An empty object is skipped as well.
                JSONObject lastWatering = response.optJSONObject("last_watering");
                if (lastWatering != null && lastWatering.length() > 0) {
                    Cache.updateWithID(DBTypes.LAST_WATERING, DateTime.fromJson(lastWatering.toString()), bleDeviceInfo.device_id);
                    // A new last watering time also posts recalculateWateringTask in addition to
                    // the later reload event.
                    EventBus.getDefault().post(new MessageEvent("recalculateWateringTask"));
                    needReload = true;
                }

                JSONObject lastSync = response.optJSONObject("last_sync");
                if (lastSync != null && lastSync.length() > 0) {
                    Cache.update(DBTypes.LAST_SYNC, DateTime.fromJson(lastSync.toString()));
                    needReload = true;
                }

                // optDouble yields NaN for a missing or non-numeric field. Both values must
                // therefore be present before the cached device is touched.
                Double battery_level = response.optDouble("battery_level");
                Double battery_voltage = response.optDouble("battery_voltage");
                Device device = null;
                // The device lookup sits inside the condition and runs only after both numbers
                // pass. A device absent from Cache is skipped without error.
                if (!battery_level.isNaN() && !battery_voltage.isNaN() && (device = Device.get(bleDeviceInfo.device_id)) != null) {
                    device.battery_level = battery_level.floatValue();
                    device.battery_voltage = battery_voltage.floatValue();
                    Cache.update(DBTypes.DEVICE, device);
                    needReload = true;
                }

                if (needReload) {
                    EventBus.getDefault().post(new MessageEvent("homeWithBleNeedReloadView"));
                }

                if (listener != null)
                    listener.onResponse(null);
            }
        };
        // excludedFilter receives the object itself and filterList, and produces the JSON string
        // that is posted.
        String postBody = bleDeviceInfo.excludedFilter(bleDeviceInfo, filterList);
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, updateBleDeviceURL(bleDeviceInfo.device_id), postBody, l, errorListener);
    }

    /**
     * Posts rainfall.toString() as the body to the current group's rains endpoint. The reply is
     * discarded and Cache is not updated.
     */
    public static void addRainfallConstraint(Rainfall rainfall, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> l = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null)
                    listener.onResponse(null);
            }
        };
        String postBody = rainfall.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, rainfullURL(), postBody, l, errorListener);
    }

    /**
     * Only email and relationship are sent. The share collection URL is built from the current
     * group, so a current group must be set.
     */
    public static void addShare(Share share, Response.Listener<Share> listener, Response.ErrorListener errorListener) {
        share.setFilterList(new String[]{"email", "relationship"});
        Response.Listener<DBData> dbListener = new Response.Listener<DBData>() {
            @Override
            public void onResponse(DBData response) {
                listener.onResponse((Share) response);
            }
        };
        addItem(DBTypes.SHARE, share, dbListener, errorListener);
    }

    /**
     * The email travels as a URL parameter. itemURL flattens the {"email": ...} JSON into
     * email=... after the group's share URL, and destroyItem also passes the same string as the
     * request body.
     */
    public static void destroyShare(Share share, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", share.email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The share is removed from Cache at once, and put back at its old index if the delete
        // fails.
        destroyItem(DBTypes.SHARE, share, body.toString(), listener, errorListener);
    }

    public static void updateZone(Zone zone, final Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        updateItem(DBTypes.ZONE, zone, listener, errorListener);
    }

    /**
     * Asks the zone's model endpoint for an estimate. A CUSTOMIZED recipe sends AD, RL and PR, and
     * any other recipe sends boost_factor instead. The reply must contain a model object;
     * otherwise the error listener receives a VolleyError.
     */
    public static void getCustomizedResult(Zone zone, final Response.Listener<CustomizedEstimation> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    CustomizedEstimation gt = CustomizedEstimation.fromJson(response.getJSONObject("model").toString());
                    if (listener != null) {
                        listener.onResponse(gt);
                    }
                } catch (JSONException e) {
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("WebAPI::zoneModel, " + e.getMessage()));
                }
            }
        };
        // Both URLs could be built, but only the default one is built up front; the customized one
        // is built in the ternary only when the recipe is CUSTOMIZED.
        String normal = getDefaultEstimationURL(zone);
        ServerConnection.makeJsonObjectRequest(Request.Method.GET, zone.recipe == Zone.Recipe.CUSTOMIZED ? getCustomizedEstimationURL(zone) : normal, null, jsonListener, errorListener);
    }

    /**
     * Uploads the base64 image. The photo value returned by the server replaces zone.photo, and
     * the mutated zone is written to Cache before the listener runs.
     */
    public static void updatePhoto(String base64, final Zone zone, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("photo", base64);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString means a reply without photo still overwrites zone.photo with the
                // default value rather than failing.
                String photo = response.optString("photo");
                zone.photo = photo;
                Cache.update(DBTypes.ZONE, zone);
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, updateZonePhotoURL(zone.id), postBody, jsonListener, errorListener);
    }

    /**
     * Reports an error through errorListener and returns when no current group exists, because
     * schedulesURL dereferences the current group's id. On success the schedule array is loaded
     * into Cache, validSchedule is set, and the current group's water-now durations are recomputed
     * before the listener runs.
     */
    public static void getSchedules(final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        if (CurrentDeviceGroup.getCurrent() == null) {
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError("The current device data is invalid."));
            return;
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Cache is touched only when a listener was passed. With a null listener the
                    // reply is dropped and validSchedule stays as it was.
                    if (listener != null) {
                        Cache.validSchedule = true;
                        Cache.loadSchedules(response.getJSONArray("schedules"));
                        if (CurrentDeviceGroup.getCurrent() != null) {
                            CurrentDeviceGroup.getCurrent().setEnableZonesWaterNowDuration();
                        }
                        listener.onResponse(null);
                    }
                } catch (JSONException e) {
                    // getJSONArray throws when schedules is missing or is not an array. That case
                    // is logged and turned into a VolleyError for the caller.
                    Log.e(LogTag.MISC_CONTROLLER, "Exception received while passing JSON array to objects. Please debug the schedule. " + e.getMessage());
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("Failed to parse JSON Array with exception:" + e.toString()));
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.GET, schedulesURL(), null, jsonListener, errorListener);
    }

    /**
     * Follows the getSchedules pattern for the events array, but has no guard for a missing group;
     * eventsURL reads the current group's id directly.
     */
    public static void getEvents(final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (listener != null) {
                        Cache.validEvent = true;
                        Cache.loadEvents(response.getJSONArray("events"));
                        listener.onResponse(null);
                    }
                } catch (JSONException e) {
                    Log.e(LogTag.MISC_CONTROLLER, "Exception received while passing JSON array to objects. Please debug the event. " + e.getMessage());
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("Failed to parse JSON Array with exception:" + e.toString()));
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.GET, eventsURL(), null, jsonListener, errorListener);
    }

    /**
     * Requests statistics under the current group's path, with scope and scopeId choosing what
     * inside it is measured. The whole reply is parsed into one Statistic and is not cached.
     */
    public static void getStatistics(Statistic.DataScope scope, long scopeId, Date startDate, Date endDate, Statistic.DataPeriod period, String[] statisticTypes,
                                     final Response.Listener<Statistic> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    Statistic statistic = Statistic.fromJson(response.toString());
                    listener.onResponse(statistic);
                }
            }
        };

        // statisticsURL formats the dates as yyyy-MM-dd, so any time of day in startDate or
        // endDate is dropped.
        ServerConnection.makeJsonObjectRequest(Request.Method.GET, statisticsURL(scope, scopeId, startDate, endDate, period, statisticTypes), null, jsonListener, errorListener);
    }

    /**
     * Fetches a sensor's readings between two dates, sent as yyyy-MM-dd. The sensor_data array is
     * parsed into a list and returned without being cached.
     */
    public static void getSensorData(long sensorId, Date startDate, Date endDate, final Response.Listener<List<SensorData>> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (listener != null) {
                        List<SensorData> sdList = SensorData.fromJsonArray(response.getJSONArray("sensor_data"));
                        listener.onResponse(sdList);
                    }
                } catch (JSONException e) {
                    Log.e(LogTag.MISC_CONTROLLER, "Exception received while passing JSON array to objects. Please debug the sensor data. " + e.getMessage());
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("Failed to parse JSON Array with exception:" + e.toString()));
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.GET, sensorDataURL(sensorId, startDate, endDate), null, jsonListener, errorListener);
    }

    /**
     * addItem has already added the created program to Cache. With isBle set,
     * recalculateWateringTask is posted before the Program reaches the listener.
     */
    public static void addProgram(Program program, final boolean isBle, final Response.Listener<Program> listener, final Response.ErrorListener errorListener) {
        Response.Listener<DBData> dbListener = new Response.Listener<DBData>() {
            @Override
            public void onResponse(DBData response) {
                if (isBle) {
                    EventBus.getDefault().post(new MessageEvent("recalculateWateringTask"));
                }
                listener.onResponse((Program) response);
            }
        };
        addItem(DBTypes.PROGRAM, program, dbListener, errorListener);
    }

    /**
     * The isBle event is posted only when a listener was given, and only after updateItem
     * succeeds. If the program has no changed fields, updateItem calls back at once without a
     * request.
     */
    public static void updateProgram(final Program program, final boolean isBle, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<Void> l = new Response.Listener<Void>() {
            @Override
            public void onResponse(Void aVoid) {
                if (listener != null) {
                    if (isBle) {
                        EventBus.getDefault().post(new MessageEvent("recalculateWateringTask"));
                    }
                    listener.onResponse(null);
                }
            }
        };
        updateItem(DBTypes.PROGRAM, program, l, errorListener);
    }

    /**
     * The program leaves Cache before the request. With isBle and a listener, the recalculation
     * event follows a successful delete; on failure the program is restored and no event is
     * posted.
     */
    public static void destroyProgram(Program program, final boolean isBle, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<Void> l = new Response.Listener<Void>() {
            @Override
            public void onResponse(Void aVoid) {
                if (listener != null) {
                    if (isBle) {
                        EventBus.getDefault().post(new MessageEvent("recalculateWateringTask"));
                    }
                    listener.onResponse(null);
                }
            }
        };
        destroyItem(DBTypes.PROGRAM, program, null, l, errorListener);
    }

    /**
     * Returns the created Constraint, which addItem has already appended to Cache.
     */
    public static void addConstraint(Constraint constraint, final Response.Listener<Constraint> listener, final Response.ErrorListener errorListener) {
        Response.Listener<DBData> dbListener = new Response.Listener<DBData>() {
            @Override
            public void onResponse(DBData response) {
                listener.onResponse((Constraint) response);
            }
        };
        addItem(DBTypes.CONSTRAINT, constraint, dbListener, errorListener);
    }

    public static void updateConstraint(Constraint constraint, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        updateItem(DBTypes.CONSTRAINT, constraint, listener, errorListener);
    }

    public static void destroyConstraint(Constraint constraint, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        destroyItem(DBTypes.CONSTRAINT, constraint, null, listener, errorListener);
    }

    public static void addWeatherConstraint(WeatherConstraint wConstraint, final Response.Listener<WeatherConstraint> listener, final Response.ErrorListener errorListener) {
        Response.Listener<DBData> dbListener = new Response.Listener<DBData>() {
            @Override
            public void onResponse(DBData response) {
                listener.onResponse((WeatherConstraint) response);
            }
        };
        addItem(DBTypes.WEATHER_CONSTRAINT, wConstraint, dbListener, errorListener);
    }

    public static void updateWeatherConstraint(WeatherConstraint wConstraint, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        updateItem(DBTypes.WEATHER_CONSTRAINT, wConstraint, listener, errorListener);
    }

    public static void destroyWeatherConstraint(WeatherConstraint wConstraint, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        destroyItem(DBTypes.WEATHER_CONSTRAINT, wConstraint, null, listener, errorListener);
    }


    /**
     * Flattens regulations and their restrictions into one scopes array. Each regulation adds an
     * entry with regulation_id and status, followed by one entry per restriction with
     * regulation_id, restriction_id and status. For example, a regulation with two restrictions
     * contributes three entries. Cache receives the given objects only after the server accepts
     * the batch.
     */
    public static void updateRegulationScopesBatch(final List<Regulation> regulationList, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            JSONArray sArr = new JSONArray();
            for (Regulation regulation : regulationList) {
                JSONObject o = new JSONObject();
                o.put("regulation_id", regulation.id);
                o.put("status", regulation.status);
                sArr.put(o);
                // regulation.restriction_status must not be null. An empty list adds no
                // restriction entries, leaving just the regulation's own entry.
                for (RestrictionStatus restrictionStatus : regulation.restriction_status) {
                    JSONObject restrictionObject = new JSONObject();
                    restrictionObject.put("regulation_id", regulation.id);
                    restrictionObject.put("restriction_id", restrictionStatus.restriction_id);
                    restrictionObject.put("status", restrictionStatus.status);
                    sArr.put(restrictionObject);
                }
            }
            body.put("scopes", sArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> l = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Each regulation object is written to Cache as given, with no data taken from the
                // reply.
                for (Regulation regulation : regulationList) {
                    Cache.update(DBTypes.REGULATION, regulation);
                }
                if (listener != null)
                    listener.onResponse(null);
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, updateRegulationStatusURL(), postBody, l, errorListener);
    }

    /**
     * Hubs send six fixed fields. As with devices, the index of the returned hub's group_id is
     * reloaded before the listener receives the hub.
     */
    public static void addHub(Hub newHub, final Response.Listener<Hub> listener, final Response.ErrorListener errorListener) {
        Response.Listener<DBData> dbListener = new Response.Listener<DBData>() {
            @Override
            public void onResponse(DBData response) {
                final Hub hub = (Hub) response;
                final Response.Listener<Void> l = new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void notUse) {
                        if (listener != null)
                            listener.onResponse(hub);
                    }
                };
                loadIndex(hub.group_id, l, errorListener);
            }
        };
        newHub.setFilterList(new String[]{"name", "serial", "version", "sw_version_wifi", "sw_version_zigbee", "model"});
        addItem(DBTypes.HUB, newHub, dbListener, errorListener);
    }

    public static void updateHub(Hub hub, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        updateItem(DBTypes.HUB, hub, listener, errorListener);
    }

    /**
     * After a successful delete, the index of the current group is reloaded when one is set, and
     * the account-wide index otherwise. This test is on the current group, unlike destroyDevice,
     * which counts the remaining devices.
     */
    public static void destroyHub(Hub hub, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<Void> l = new Response.Listener<Void>() {
            @Override
            public void onResponse(Void aVoid) {
                if (CurrentDeviceGroup.getCurrent() != null) {
                    WebAPI.loadIndex(CurrentDeviceGroup.getCurrent().id, listener, errorListener);
                } else {
                    WebAPI.loadIndex(-1, listener, errorListener);
                }
            }
        };
        destroyItem(DBTypes.HUB, hub, null, l, errorListener);
    }

    /**
     * As with addDevice, the created sensor's group_id index is reloaded before the listener
     * receives the sensor.
     */
    public static void addSensor(Sensor newSensor, boolean hasAddress, final Response.Listener<Sensor> listener, final Response.ErrorListener errorListener) {
        Response.Listener<DBData> dbListener = new Response.Listener<DBData>() {
            @Override
            public void onResponse(DBData response) {
                final Sensor s = (Sensor) response;
                final Response.Listener<Void> l = new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void notUse) {
                        if (listener != null)
                            listener.onResponse(s);
                    }
                };
                loadIndex(s.group_id, l, errorListener);
            }
        };
        // hasAddress adds address, and a hub_id other than -1 adds hub_id, giving four possible
        // field lists. When hub_id is set, the second setFilterList call replaces the first.
        if (hasAddress) {
            newSensor.setFilterList(new String[]{"name", "serial", "model", "version", "sw_version", "zones", "master_zone", "address"});
            if (newSensor.hub_id != -1)
                newSensor.setFilterList(new String[]{"name", "hub_id", "serial", "model", "version", "sw_version", "zones", "master_zone", "address"});
        } else {
            newSensor.setFilterList(new String[]{"name", "serial", "model", "version", "sw_version", "zones", "master_zone"});
            if (newSensor.hub_id != -1)
                newSensor.setFilterList(new String[]{"name", "hub_id", "serial", "model", "version", "sw_version", "zones", "master_zone"});
        }
        addItem(DBTypes.SENSOR, newSensor, dbListener, errorListener);
    }

    public static void updateSensor(Sensor sensor, final Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        updateItem(DBTypes.SENSOR, sensor, listener, errorListener);
    }

    public static void destroySensor(Sensor sensor, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        destroyItem(DBTypes.SENSOR, sensor, null, listener, errorListener);
    }

    /**
     * Checks that the sensor is in Cache and then sends a DELETE to its reset_sl endpoint. A
     * missing sensor is reported as DataException code 1 with no request. Cache itself is never
     * changed here.
     */
    public static void sensorResetSelfLearning(Sensor item, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        int pos = Cache.findPos(DBTypes.SENSOR, item);
        if (pos < 0) {
            Log.e(TAG, "resetItem, Item to be reset doesn't exist");
            errorListener.onErrorResponse(new DataException(DataException.DataError.NonExistError, 1, "Item to be reset doesn't exist"));
            return;
        }

        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null)
                    listener.onResponse(null);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null)
                    errorListener.onErrorResponse(error);
            }
        };

        // The caller's errorListener is passed straight to the request.
        ServerConnection.makeJsonObjectRequest(Request.Method.DELETE, resetSelfLearningURL(DBTypes.SENSOR, item.id), null, jsonListener, errorListener);
    }

    /**
     * Returns the parsed notifications without storing them in Cache.
     */
    public static void getNotifications(final Response.Listener<List<Notification>> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (listener != null) {
                        List<Notification> notifications = Notification.fromJsonArray(response.getJSONArray("notifications"));
                        listener.onResponse(notifications);
                    }
                } catch (JSONException e) {
                    Log.e(LogTag.MISC_CONTROLLER, "Exception received while passing JSON array to objects. Please debug the notification. " + e.getMessage());
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("Failed to parse JSON Array with exception:" + e.toString()));
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.GET, notificationsURL(), null, jsonListener, errorListener);
    }

    /**
     * Posts the notification's status to its per-id read endpoint. The Notification object and
     * Cache are left as they are.
     */
    public static void updateNotification(final Notification notification, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("status", notification.status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };
        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, updateNotificationStatusURL(notification.id), postBody, jsonListener, errorListener);
    }

    /**
     * Deletes by id directly rather than through destroyItem, so no cached entry is removed or
     * restored.
     */
    public static void destroyNotification(Notification notification, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> l = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.DELETE, itemURL(DBTypes.NOTIFICATION, notification.id), null, l, errorListener);
    }

    /**
     * Posts with a null body to the notifications read endpoint, and the reply is ignored.
     */
    public static void readAllNotification(final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> l = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, readAllNotificationURL(), null, l, errorListener);
    }

    /**
     * Returns the countries array parsed into a list. A missing or malformed array becomes a
     * VolleyError.
     */
    public static void getCountries(final Response.Listener<List<Country>> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (listener != null) {
                        List<Country> countries = Country.fromJsonArray(response.getJSONArray("countries"));
                        listener.onResponse(countries);
                    }
                } catch (JSONException e) {
                    Log.e(LogTag.MISC_CONTROLLER, "Exception received while passing JSON array to objects. Please debug the country. " + e.getMessage());
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("Failed to parse JSON Array with exception:" + e.toString()));
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.GET, countriesURL(), null, jsonListener, errorListener);
    }

    /**
     * Builds the no-water request in one of three scopes. SCHEDULE is sent as a ZONE scope with
     * the date plus start_time and end_time; ZONE sends the zone and the date; any other type
     * sends the current group's id with the date. On success both validSchedule and validEvent are
     * cleared.
     */
    public static void skipSchedule(Schedule schedule, Schedule.ScheduleSkipType skipType, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            if (skipType == Schedule.ScheduleSkipType.SCHEDULE) {
                body.put("scope_type", Schedule.ScheduleSkipType.ZONE);
                body.put("scope_id", schedule.zone_id);
                // Dates use yyyy-MM-dd and times a 24-hour HH:mm:ss, so a local start of 6:30 PM
                // is sent as 18:30:00.
                body.put("date", DateStringUtil.getDateString("yyyy-MM-dd", schedule.local_date));
                body.put("start_time", DateStringUtil.getDateString("HH:mm:ss", schedule.local_start_time));
                body.put("end_time", DateStringUtil.getDateString("HH:mm:ss", schedule.local_end_time));
            } else if (skipType == Schedule.ScheduleSkipType.ZONE) {
                body.put("scope_type", skipType);
                body.put("scope_id", schedule.zone_id);
                body.put("date", DateStringUtil.getDateString("yyyy-MM-dd", schedule.local_date));
            } else {
                body.put("scope_type", skipType);
                // This branch needs a current group, because getCurrent() is dereferenced while
                // the body is built.
                body.put("scope_id", CurrentDeviceGroup.getCurrent().id);
                body.put("date", DateStringUtil.getDateString("yyyy-MM-dd", schedule.local_date));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Clearing the flags leaves them false until getSchedules and getEvents set them
                // back to true after a reload.
                Cache.validSchedule = false;
                Cache.validEvent = false;
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, skipScheduleURL(), postBody, jsonListener, errorListener);
    }

    /**
     * cid is put in the URL as its absolute value, so cid -12 and 12 both give ?cid=12. Success
     * clears both cache flags.
     */
    public static void cancelSkipSchedule(int cid, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Cache.validSchedule = false;
                Cache.validEvent = false;
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.DELETE, cancelSkipScheduleURL(cid), null, jsonListener, errorListener);
    }

    /**
     * Always scoped to the current group, with the body carrying the start date and the number of
     * days. The reply's rain-delay flag, cid, start date and end date are copied into the cached
     * Info, and both the schedule and event flags are cleared.
     */
    public static void rainDelay(Date date, int day, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("scope_type", Schedule.ScheduleSkipType.GROUP);
            body.put("scope_id", CurrentDeviceGroup.getCurrent().id);
            body.put("date", DateStringUtil.getDateString("yyyy-MM-dd", date));
            body.put("days", day);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Info info = Cache.getInfo();
                info.is_rain_delay_exists = response.optBoolean("is_rain_delay_exists");
                info.rain_delay_cid = response.optInt("rain_delay_cid");
                // Both dates come back as yyyy-MM-dd strings and are parsed with the same pattern.
                // A missing field is read with optString rather than failing the call.
                info.rain_delay_start_on = DateStringUtil.getDateByString("yyyy-MM-dd", response.optString("rain_delay_start_on"));
                info.rain_delay_end_on = DateStringUtil.getDateByString("yyyy-MM-dd", response.optString("rain_delay_end_on"));
                Cache.update(DBTypes.INFO, info);
                Cache.validSchedule = false;
                Cache.validEvent = false;
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, skipScheduleURL(), postBody, jsonListener, errorListener);
    }

    /**
     * Zones and durations are paired by index, and delay is sent as given. The reply's schedules
     * are returned as an array and validSchedule is cleared.
     */
    public static void startWaterNow(long[] zones, double[] durations, int delay, final Response.Listener<Schedule[]> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            JSONArray zonesArr = new JSONArray();
            JSONArray durationsArr = new JSONArray();
            // durations must be at least as long as zones, and extra durations are ignored. For
            // example, zones {3, 5} with durations {10.0, 20.0, 30.0} send [3,5] and [10,20].
            for (int i = 0; i < zones.length; i++) {
                zonesArr.put(zones[i]);
                durationsArr.put(durations[i]);
            }
            body.put("zones", zonesArr);
            body.put("durations", durationsArr);
            body.put("delay", delay);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // DBTypes.SCHEDULE.plural_key() names the array to read from the reply.
                    List<Schedule> schedules = Schedule.fromJsonArray(response.getJSONArray(DBTypes.SCHEDULE.plural_key()));
                    Cache.validSchedule = false;
                    if (listener != null) {
                        listener.onResponse(schedules.toArray(new Schedule[0]));
                    }
                } catch (JSONException e) {
                    Log.e(LogTag.MISC_CONTROLLER, "Exception received while passing JSON array to objects. Please debug the schedule. " + e.getMessage());
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("Failed to parse JSON Array with exception:" + e.toString()));
                }
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, waterNowURL(), postBody, jsonListener, errorListener);
    }

    /**
     * Sends a DELETE to the same waternow URL that startWaterNow posts to, so a current group is
     * required. Success clears validSchedule.
     */
    public static void stopWaterNow(final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Cache.validSchedule = false;
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.DELETE, waterNowURL(), null, jsonListener, errorListener);
    }

    /**
     * Registers the token under the phones endpoint with app_type taken from SpriteConfig.source.
     * Nothing is cached.
     */
    public static void addToken(String token, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("app_type", SpriteConfig.source);
            body.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        String postBody = body.toString();
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, tokenURL(), postBody, jsonListener, errorListener);
    }

    /**
     * The token becomes a path segment through destroyTokenURL, so it must need no URL escaping.
     */
    public static void destroyToken(String token, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.DELETE, destroyTokenURL(token), null, jsonListener, errorListener);
    }

    /**
     * Sends a DELETE to the deactivate endpoint and reports success with null.
     */
    public static void deactivateAccount(final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.DELETE, deactivateAccountURL(), null, jsonListener, errorListener);
    }

    /**
     * Looks up a zip code within a country, and the reply must contain a zipcode_info object.
     * Neither value is URL-encoded by zipcodeInfoURL.
     */
    public static void getZipcodeInfo(String zipcode, String countryCode, final Response.Listener<ZipcodeInfo> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject info = response.getJSONObject("zipcode_info");
                    if (listener != null) {
                        listener.onResponse(ZipcodeInfo.fromJson(info.toString()));
                    }
                } catch (JSONException e) {
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("Failed to parse JSON with exception:" + e.toString()));
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.GET, zipcodeInfoURL(zipcode, countryCode),
                null, jsonListener, errorListener);
    }

    /**
     * Posts zipcodeInfo.toJson() and returns the whole reply parsed as a ZipcodeInfo, not a nested
     * object.
     */
    public static void addZipcodeInfo(ZipcodeInfo zipcodeInfo, final Response.Listener<ZipcodeInfo> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ZipcodeInfo zi = ZipcodeInfo.fromJson(response.toString());
                if (listener != null)
                    listener.onResponse(zi);
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.POST, addZipcodeInfoURL(), zipcodeInfo.toJson(), jsonListener, errorListener);
    }

    /**
     * When PlantsCache.valid is set, the cached list is delivered synchronously, before this
     * method returns, and plantType and language are not used. Otherwise the list is fetched,
     * stored in PlantsCache and returned.
     */
    public static void getPlantList(PlantType plantType, String language, final Response.Listener<List<Plant>> listener, final Response.ErrorListener errorListener) {
        // In this branch no request is made, so errorListener is never called.
        if (PlantsCache.valid) {
            listener.onResponse(PlantsCache.getCachePlants());
        } else {
            Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (listener != null) {
                            List<Plant> plants = Plant.fromJsonArray(response.getJSONArray("plants"));
                            PlantsCache.setDBData(plants);
                            listener.onResponse(plants);
                        }
                    } catch (JSONException e) {
                        Log.e(LogTag.MISC_CONTROLLER, "Exception received while passing JSON array to objects. Please debug the plant. " + e.getMessage());
                        if (errorListener != null)
                            errorListener.onErrorResponse(new VolleyError("Failed to parse JSON Array with exception:" + e.toString()));
                    }
                }
            };
            ServerConnection.makeJsonObjectRequest(Request.Method.GET, plantsURL(plantType, language), null, jsonListener, errorListener);
        }
    }

    /**
     * Fetches one plant by id in the given language. The result is not cached, and a reply without
     * a plant object becomes a VolleyError.
     */
    public static void getPlantDetails(long plantId, String language, final Response.Listener<Plant> listener, final Response.ErrorListener errorListener) {
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Plant gt = Plant.fromJson(response.getJSONObject("plant").toString());
                    if (listener != null) {
                        listener.onResponse(gt);
                    }
                } catch (JSONException e) {
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("WebAPI::getPlant, " + e.getMessage()));
                }
            }
        };

        ServerConnection.makeJsonObjectRequest(Request.Method.GET, plantURL(plantId, language), null, jsonListener, errorListener);
    }

    /**
     * Needs a non-empty sw_version; otherwise errorListener receives a SpriteException and nothing
     * is sent. The reply's data object becomes a SensorVersion, and Cache is not changed.
     */
    public static void sensorCheckUpdate(final Sensor sensor, final Response.Listener<SensorVersion> listener, final Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(sensor.sw_version)) {
            if (errorListener != null)
                errorListener.onErrorResponse(new SpriteException("software version is null"));
            return;
        }
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    SensorVersion sv = SensorVersion.fromJson(response.getJSONObject("data").toString());
                    if (listener != null) {
                        listener.onResponse(sv);
                    }
                } catch (JSONException e) {
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("WebAPI::sensorUpdate, " + e.getMessage()));
                }
            }
        };
        // This request goes through makeDeviceOrSensorRequest to the hardware path built by
        // sensorCheckUpdateURL, not through makeJsonObjectRequest.
        String url = sensorCheckUpdateURL(sensor.serial, sensor.sw_version);
        ServerConnection.makeDeviceOrSensorRequest(Request.Method.GET, url, null, jsonListener, errorListener);
    }

    /**
     * Asks for the update state of a device or a sensor, with the device taking priority when both
     * are given. If the server reports that no update is needed but names a version that differs
     * from the cached one, that version is written to the object and to Cache, and a detail-reload
     * event is posted. The UpdateSetting is then returned.
     */
    public static void firmwareCheckUpdate(final Notification.DeviceType deviceType, final Device device, final Sensor sensor, Context context, final Response.Listener<UpdateSetting> listener, final Response.ErrorListener errorListener) {
        // Example: device null and sensor id 9 give id 9. If both are null, -1 is sent.
        long id = device != null ? device.id : sensor != null ? sensor.id : -1;
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject jsonObject = response.getJSONObject("update");
                    if (listener != null) {
                        UpdateSetting us = null;
                        us = UpdateSetting.fromJson(jsonObject.toString());
                        if (device != null) {
                            // The version is adopted only when need_update is false. A pending
                            // update leaves sw_version unchanged.
                            if (!us.need_update && !us.version.equals(device.sw_version)) {
                                device.sw_version = us.version;
                                Cache.update(DBTypes.DEVICE, device);
                                EventBus.getDefault().post(new MessageEvent(context.getString(R.string.intent_need_load_device_detail)));
                            }
                        } else if (sensor != null) {
                            if (!us.need_update && !us.version.equals(sensor.sw_version)) {
                                sensor.sw_version = us.version;
                                Cache.update(DBTypes.SENSOR, sensor);
                                EventBus.getDefault().post(new MessageEvent(context.getString(R.string.intent_need_load_sensor_detail)));
                            }
                        }
                        listener.onResponse(us);
                    }
                } catch (JSONException e) {
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("Failed to parse JSON with exception:" + e.toString()));
                }
            }
        };
        String url = firmwareCheckUpdateURL(id, deviceType);
        ServerConnection.makeJsonObjectRequest(Request.Method.GET, url, null, jsonListener, errorListener);
    }

    /**
     * Validates the item, posts its filtered fields to the type's collection URL, then reads the
     * created object under the type's singular key, adds it to Cache and returns it. Cache changes
     * only after success, so there is nothing to roll back.
     */
    private static void addItem(final DBTypes type, final DBData newItem, final Response.Listener<DBData> listener, final Response.ErrorListener errorListener) {
        try {
            // A SpriteException is passed on unchanged, which type-checks only because it is a
            // VolleyError.
            newItem.validate();
        } catch (SpriteException e) {
            Log.e(TAG, "addItem, failed the validation with error" + e.description());
            if (errorListener != null)
                errorListener.onErrorResponse(e);
            return;
        } catch (Exception e) {
            // Any other validation failure is wrapped in SysException with code 2, while
            // updateItem uses code 3. This path calls errorListener without a null check.
            Log.e(TAG, "addItem, failed the validation with unknown error" + e);
            errorListener.onErrorResponse(new SysException(SysException.SysError.UnknownError, 2, "Get unexpected exception in AddItem:" + e));
            return;
        }

        Response.Listener<JSONObject> jsonListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The created object is read from the reply under the type's singular key. If
                    // that key is missing, the JSONException becomes a VolleyError and Cache is
                    // untouched.
                    JSONObject jsonObject = response.getJSONObject(type.singular_key());
                    DBData createdItem = type.fromJson(jsonObject);
                    // The position is -1 here, whereas destroyItem's rollback passes a real index.
                    Cache.add(type, createdItem, -1);
                    if (listener != null)
                        listener.onResponse(createdItem);
                } catch (JSONException e) {
                    if (errorListener != null)
                        errorListener.onErrorResponse(new VolleyError("WebAPI::addItem, " + e.getMessage()));
                }
            }
        };


        // The body holds only the fields named in the item's filterList, which is why the public
        // add methods call setFilterList first.
        String body = newItem.excludedFilter(newItem, newItem.filterList);
        ServerConnection.makeJsonObjectRequest(Request.Method.POST, itemsURL(type), body, jsonListener, errorListener);
    }

    /**
     * Requires the item to be in Cache, found through Cache.findPos, and to pass validate. Only
     * the fields that differ from the cached copy are sent, by PUT to the item's URL.
     */
    private static void updateItem(final DBTypes type, final DBData item, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        // A negative position means the item is not cached. That is reported as DataException code
        // 1 with no request.
        int pos = Cache.findPos(type, item);
        if (pos < 0) {
            Log.e(TAG, "updateItem, Item to be updated doesn't exist");
            if (errorListener != null)
                errorListener.onErrorResponse(new DataException(DataException.DataError.NonExistError, 1, "Item to be updated doesn't exist"));
            return;
        }
        try {
            item.validate();
        } catch (SpriteException e) {
            Log.e(TAG, "updateItem, failed the validation with error: " + e.description());
            if (errorListener != null)
                errorListener.onErrorResponse(e);
            return;
        } catch (Exception e) {
            Log.e(TAG, "updateItem, failed the validation with unknown error: " + e);
            errorListener.onErrorResponse(new SysException(SysException.SysError.UnknownError, 3, "Get unexpected exception in updateItem:" + e));
            return;
        }

        // oldItem is read before Cache.update so the rollback below can restore the previous
        // state.
        final DBData oldItem = Cache.get(type, pos);
        // toDiff compares against the cached copy, so the diff holds only changed fields. If the
        // caller changed the cached object itself, there is nothing to compare.
        JSONObject diff = item.toDiff(oldItem);
        // An empty diff means nothing changed: the listener is called at once, and no request is
        // made and no Cache write happens.
        if (diff.length() == 0) {
            listener.onResponse(null);
            return;
        }
        // optimistic update, rolled back if the request fails
        Cache.update(type, item);

        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        Response.ErrorListener rollbackErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Cache.update(type, oldItem);
                if (errorListener != null)
                    errorListener.onErrorResponse(error);
            }
        };
        // The body is only the diff, so fields the server already has are not resent.
        ServerConnection.makeJsonObjectRequest(Request.Method.PUT, itemURL(type, item.id), diff.toString(), jsonListener, rollbackErrorListener);
    }

    /**
     * Removes the item from Cache before the DELETE, keeping the cached copy and its index so that
     * a failed request puts it back in the same place. When query is given, it becomes URL
     * parameters through itemURL and is also passed as the request body.
     */
    private static void destroyItem(final DBTypes type, DBData item, String query, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        int pos = Cache.findPos(type, item);
        if (pos < 0) {
            Log.e(TAG, "destroyItem, Item to be deleted doesn't exist");
            errorListener.onErrorResponse(new DataException(DataException.DataError.NonExistError, 2, "Item to be deleted doesn't exist"));
            return;
        }

        // pItem is the cached instance at pos, which can be a different object from the item
        // argument.
        final DBData pItem = Cache.get(type, pos);
        // The removal happens before the network call, so the UI sees the item gone at once.
        Cache.destroy(type, item);
        Response.Listener<JSONObject> jsonListener =  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (listener != null) {
                    listener.onResponse(null);
                }
            }
        };

        Response.ErrorListener rollbackErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // pos was captured before the removal, so an item that was at index 2 is re-added
                // at index 2.
                Cache.add(type, pItem, pos);
                if (errorListener != null)
                    errorListener.onErrorResponse(error);
            }
        };
        ServerConnection.makeJsonObjectRequest(Request.Method.DELETE, itemURL(type, item.id, query), query, jsonListener, rollbackErrorListener);
    }


    // private methods

    // ** User Interface
    private static String loginURL() {
        // Each builder below joins SpriteConfig.apiDomain, homeDomain and a path; for example,
        // login resolves to the domain followed by /app/v1/login.json.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/login.json";
    }

    private static String signupURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/signup.json";
    }

    private static String recoverURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/recover.json";
    }

    private static String profileURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/profile.json";
    }

    private static String emailURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/email.json";
    }

    private static String passwordURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/password.json";
    }

    private static String tokenURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/phones.json";
    }

    /**
     * The token is concatenated into the path without encoding.
     */
    private static String destroyTokenURL(String token) {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/phones/" + token + ".json";
    }

    private static String deactivateAccountURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/deactivate.json";
    }

    /**
     * SHARE items live under the current group's share.json. Every other type uses its plural_key,
     * so a plural key of devices gives /app/v1/devices.json.
     */
    private static String itemsURL(DBTypes type) {
        if (type == DBTypes.SHARE)
            return shareURL();
        return SpriteConfig.apiDomain + "/" + homeDomain + "/" + type.plural_key() + ".json";
    }

    /**
     * Gives /app/v1/<plural>/<id>.json, for example /app/v1/zones/12.json when the plural key is
     * zones.
     */
    private static String itemURL(DBTypes type, long id) {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/" + type.plural_key() + "/" + id + ".json";
    }

    /**
     * Example: a query of {"email":"x","n":1} becomes email=x&n=1. A null query leaves the URL
     * ending in .json? with nothing after it. Values must not contain colons, commas, quotes or
     * braces, since those characters are rewritten or dropped.
     */
    private static String itemURL(DBTypes type, long id, String query) {
        String paramString = "";
        // turns a flat JSON object string into a query string
        if (query != null)
            paramString = query.replace(":", "=").replace(",", "&").replace("\"", "").replace("{", "").replace("}", "");
        // For SHARE the id is ignored, and the parameters follow the group's share URL.
        if (type == DBTypes.SHARE)
            return shareURL() + "?" + paramString;
        return SpriteConfig.apiDomain + "/" + homeDomain + "/" + type.plural_key() + "/" + id + ".json?" + paramString;
    }
    // ** User Interface


    // ** Dashboard
    private static String indexURL(long groupId) {
        // Ids above 0 select the group path, while -1 and 0 fall back to the account index. For
        // example, 42 gives /app/v1/groups/42/index.json.
        if (groupId > 0) {
            return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + groupId + "/index.json";
        } else {
            return SpriteConfig.apiDomain + "/" + homeDomain + "/index.json";
        }
    }
    // ** Dashboard


    // ** Device Detail
    private static String updateGroupStatusURL(long groupId) {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + groupId + "/status.json";
    }

    private static String waterNowURL() {
        // Throws NullPointerException when no current group is set. The schedules, skip, events,
        // statistics, share, regulation and rains builders below share this requirement.
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/waternow.json";
    }

    private static String updateZonePhotoURL(long id) {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/zones/" + id + "/photo.json";
    }

    private static String getCustomizedEstimationURL(Zone zone) {
        // recipe.name() gives the enum constant's name, such as CUSTOMIZED, and AD, RL and PR are
        // appended through string conversion.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/zones/" + zone.id + "/model.json?recipe=" + zone.recipe.name() + "&AD=" + zone.AD + "&RL=" + zone.RL + "&PR=" + zone.PR;
    }

    private static String getDefaultEstimationURL(Zone zone) {
        // Non-customized recipes send only boost_factor alongside the recipe name.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/zones/" + zone.id + "/model.json?recipe=" + zone.recipe.name() + "&boost_factor=" + zone.boost_factor;
    }

    private static String schedulesURL() {
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/schedules.json";
    }

    private static String skipScheduleURL() {
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/no_water.json";
    }

    private static String cancelSkipScheduleURL(int cid) {
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        // The absolute value is applied here, so callers may pass a negative cid.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/no_water.json?cid=" + Math.abs(cid);
    }

    private static String eventsURL() {
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/events.json";
    }
    // ** Device Detail


    // ** Statistics Detail
    private static String statisticsURL(Statistic.DataScope scope, long currentSelectedID, Date startDate, Date endDate,
                                        Statistic.DataPeriod period, String[] statisticTypes) {
        // Builds the URL under the current group's path, with scope and period written through
        // their toString.
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        String startDateStr = DateStringUtil.getDateString("yyyy-MM-dd", startDate);
        String endDateStr = DateStringUtil.getDateString("yyyy-MM-dd", endDate);
        // data_types is Arrays.toString output, so {"a","b"} becomes [a, b], with brackets and a
        // space, rather than repeated parameters.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/statistics.json?" +
                "scope_type=" + scope + "&scope_id=" + currentSelectedID + "&start_date=" + startDateStr +
                "&end_date=" + endDateStr + "&period=" + period + "&data_types=" + Arrays.toString(statisticTypes);
    }

    private static String sensorDataURL(long sensorId, Date startDate, Date endDate) {
        String startDateStr = DateStringUtil.getDateString("yyyy-MM-dd", startDate);
        String endDateStr = DateStringUtil.getDateString("yyyy-MM-dd", endDate);
        // Unlike statistics, this path is keyed by the sensor id and does not depend on the
        // current group.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/sensors/" + sensorId + "/sensor_data.json?start_date=" + startDateStr + "&end_date=" + endDateStr;
    }
    // ** Statistics Detail


    // ** Share Detail
    private static String shareURL() {
        // Share URLs depend on the current group, unlike the other item URLs, and they carry no
        // item id.
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/share.json";
    }
    // ** Share Detail


    // ** Reset Self Learning Function
    private static String resetSelfLearningURL(DBTypes type, long id) {
        // A sensor id of 7 gives /app/v1/<sensor plural key>/7/reset_sl.json.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/" + type.plural_key() + "/" + id + "/reset_sl.json";
    }
    // ** Reset Self Learning Function


    private static String readAllNotificationURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/notifications/read.json";
    }


    // ** Set-up Location
    private static String zipcodeInfoURL(String zip, String country_code) {
        // The zip code goes into the path and the country into the query, both unencoded.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/zipcode_infos/" + zip + ".json?country=" + country_code;
    }

    private static String addZipcodeInfoURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/zipcode_infos.json";
    }
    // ** Set-up Location


    // ** Zone Planting Type
    private static String plantsURL(PlantType plantType, String language) {
        // language is always sent, and category is added only when needed.
        String url = SpriteConfig.apiDomain + "/" + homeDomain + "/plants.json?language=" + language;
        // A null plantType and ALL both leave out category, so both request every category.
        if (plantType != null && plantType != PlantType.ALL)
            url = url + "&category=" + plantType;
        return url;
    }

    private static String plantURL(long id, String language) {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/plants/" + id + ".json?language=" + language;
    }
    // ** Zone Planting Type


    // ** Notifications
    private static String notificationsURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/notifications.json";
    }

    private static String updateNotificationStatusURL(long id) {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/notifications/" + id + "/read.json";
    }
    // ** Notifications


    // ** Countries
    private static String countriesURL() {
        return SpriteConfig.apiDomain + "/" + homeDomain + "/countries.json";
    }
    // ** Countries


    // ** Regulation
    private static String updateRegulationStatusURL() {
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/regulations/status.json";
    }
    // ** Regulation


    // ** Restriction
    private static String rainfullURL() {
        long currentDeviceID = CurrentDeviceGroup.getCurrent().id;
        return SpriteConfig.apiDomain + "/" + homeDomain + "/groups/" + currentDeviceID + "/rains.json";
    }
    // ** Restriction


    // ** Firmware Version
    private static String sensorCheckUpdateURL(String serial, String sw_version) {
        // Uses /hw/pls/v1 instead of homeDomain, with the serial in the path and the current
        // version as a parameter.
        return SpriteConfig.apiDomain + "/hw/pls/v1/" + serial + "/update.json?version=" + sw_version;
    }

    private static String firmwareCheckUpdateURL(long id, Notification.DeviceType deviceType) {
        // deviceType is written through its toString, and id may be -1 when no device or sensor
        // was given.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/upgradeinfo/" + id + ".json?device_type=" + deviceType;
    }
    // ** Firmware Version


    // ** Weather
    private static String checkPWSInfoURL(String stationId) {
        // Built on SpriteConfig.weatherDomain rather than apiDomain, and carries
        // SpriteConfig.WuApiKey as the apiKey parameter. format=json and units=e are fixed.
        return SpriteConfig.weatherDomain + "/v2/pws/dailysummary/7day?stationId=" + stationId + "&format=json&units=e&apiKey=" + SpriteConfig.WuApiKey;
    }
    // ** Weather

    private static String checkGoogleHttpURL(){
        // Host names only, with no scheme or path, as passed to NetStateUtils.ping.
        return "www.google.com";
    }

    private static String checkBaiduHttpURL(){
        return "www.baidu.com";
    }

    /**
     * Target of checkServerHttps, under the same domain and prefix as every other server call.
     */
    private static String checkServerURL(){
        return SpriteConfig.apiDomain + "/" + homeDomain + "/test.json";
    }

    private static String updateBleDeviceURL(long deviceId){
        // The target of updateBleDeviceInfo's POST, keyed by device id.
        return SpriteConfig.apiDomain + "/" + homeDomain + "/devices/" + deviceId + "/backup.json";
    }
}
