/*
 * Turns an incoming MQTT action name into a refresh of local data. Each handled action reloads the
 * current device group through CurrentDeviceGroup.load. When that finishes, it posts an EventBus
 * MessageEvent whose text is a string resource read through the stored Context, which tells the UI
 * what to redraw. The caller's listener or errorResp is called once the reload ends; listener is
 * called at once with null when nothing is reloaded.
 */
package com.teldevio.home.serverAPI;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Class Name: DeviceMqttDataDelegate.
 * Functional/Summary: handling MQTT RECEIVE MESSAGE.
 */
public class DeviceMqttDataDelegate {
    static String TAG = "DeviceMqttDataDelegate";
    /**
     * Used only to resolve the string resources that label the posted events, so it must still be
     * usable when a load completes.
     */
    Context mqttContext;

    /**
     * Instantiates a new Device mqtt data delegate.
     *
     * @param context the context
     */
    public DeviceMqttDataDelegate(Context context) {
        mqttContext = context;
    }

    /**
     * MQTT Action delegate.
     *
     * @param act       the act
     * @param topic     the topic
     * @param listener  the listener
     * @param errorResp the error resp
     */
    public void MqttActionDelegate(final String act, final String topic, final Response.Listener<Object> listener, final Response.ErrorListener errorResp) {
        // Enum.valueOf throws IllegalArgumentException for a name not in MqttAPI.Actions
        // (NullPointerException for null) before any listener runs. The accepted names are the
        // same strings MqttAPI sends through Actions.name().
        final MqttAPI.Actions action = MqttAPI.Actions.valueOf(act);

        switch (action) {
            case GetSchedulesAndEvents:
                // Both flags are cleared before the reload starts, so schedule and event data
                // count as stale even if the load fails.
                Cache.validSchedule = false;
                Cache.validEvent = false;
                CurrentDeviceGroup.load(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        // Here the caller hears completion before the event is posted; in
                        // ReportDeviceStatus and ReportNetworkStatus the event is posted first.
                        listener.onResponse(response);
                        EventBus.getDefault().post(new MessageEvent(mqttContext.getString(R.string.intent_need_load_schedule_view)));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorResp.onErrorResponse(error);
                    }
                });
                break;

            case GetZones:
                CurrentDeviceGroup.load(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        listener.onResponse(response);
                        EventBus.getDefault().post(new MessageEvent(mqttContext.getString(R.string.key_zone_update)));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorResp.onErrorResponse(error);
                    }
                });
                break;

            // GetDevices and GetIndex fall through to one handler, so both trigger the full-view
            // reload event.
            case GetDevices:
            case GetIndex:
                CurrentDeviceGroup.load(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        listener.onResponse(response);
                        EventBus.getDefault().post(new MessageEvent(mqttContext.getString(R.string.intent_need_load_all_view)));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        errorResp.onErrorResponse(error);
                    }
                });
                break;
            case ReportDeviceStatus:
                CurrentDeviceGroup.load(new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        // Unlike GetSchedulesAndEvents, only the schedule flag is cleared, and
                        // only after a successful load; on failure it keeps its value.
                        Cache.validSchedule = false;
                        EventBus.getDefault().post(new MessageEvent(mqttContext.getString(R.string.intent_key_device_status)));
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failure is passed to the success listener with the VolleyError as the
                        // response object, and errorResp is not called for this action.
                        listener.onResponse(error);
                    }
                });
                break;
            case ReportNetworkStatus:
                boolean needLoadDevice = false;
                // The reload is needed only if a current group exists and the topic names one of
                // the known devices. For example, a device with serial A1 matches the topic
                // "device_A1", but not "device_A12".
                for(Device device: Device.get()){
                    if(CurrentDeviceGroup.getCurrent() !=null && topic.equals("device_" + device.serial)){
                        needLoadDevice =true;
                    }
                }
                // This is a substring test that ignores the current group, so a topic such as
                // "hub_7" always causes a reload.
                if (topic.contains("hub_")){
                    needLoadDevice =true;
                }
                if (needLoadDevice){
                    CurrentDeviceGroup.load(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            EventBus.getDefault().post(new MessageEvent(mqttContext.getString(R.string.intent_key_network_status)));
                            listener.onResponse(response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // As with ReportDeviceStatus, a load failure reaches the caller
                            // through listener, not errorResp.
                            listener.onResponse(error);
                        }
                    });
                }else{
                    // No known device or hub matched, so nothing is reloaded and no event is
                    // posted.
                    listener.onResponse(null);
                }
                break;
            default:
                // Every other action, such as ReportSensorData or ConfirmEnableJoin, completes at
                // once with a null response and no reload.
                listener.onResponse(null);
                break;
        }
    }
}
