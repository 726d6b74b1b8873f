/*
 * Static front end to one shared MqttConnection that subscribes to per-device "serial/user" topics
 * and publishes JSON MqttData requests to "serial/device", "serial/hub" and "serial/sensor"
 * topics. initMqttAPI must run first to set up the client, and setMqttCallbackMessage installs the
 * handler for incoming messages. The setDevice, setSensor, setHub and similar methods share one
 * pattern: if the client is not ready they start it on the user topic and send their request after
 * the connection succeeds; otherwise they subscribe and send after the subscription succeeds. Each
 * message carries an Actions name, which is the same string DeviceMqttDataDelegate parses back on
 * receipt.
 */
package com.teldevio.home.serverAPI;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.MqttData;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The class MqttAPI.
 * Functional/Summary brief: Define Mqtt Function.
 */
public class MqttAPI {
    /**
     * Stays empty until setPhoneUuid succeeds. Each call then replaces it with a fresh random
     * value.
     */
    public static String androidPhoneUuid ="";
    /**
     * Held statically from initMqttAPI for the life of the process.
     */
    static Context context;
    /**
     * A single connection shared by every static method here, so all topics and callbacks go
     * through one client.
     */
    static MqttConnection client = new MqttConnection();

    /**
     * Initialize Mqtt Function.
     *
     * @param activity Context.
     */
    public static void initMqttAPI(Context activity) {
        context = activity;
        //create client connection
        client.initConnection(activity);
        // The generated id is stored in androidPhoneUuid; its return value is not used here.
        setPhoneUuid();
        // Passes null as the message callback during initialisation; setMqttCallbackMessage
        // supplies a real one.
        client.setCallback(null);
    }

    /**
     * Set AndroidPhone's uuid as a topic.
     */
    public static String setPhoneUuid(){
        String uuid = UUID.randomUUID().toString();
        if (uuid == null || uuid.equals("000000000000000")) {
            return "";
        }
        // The id gets the prefix "user_android_", for example "user_android_" followed by a
        // 36-character UUID string.
        androidPhoneUuid = "user_android_" +uuid;
        return androidPhoneUuid;
    }

    /**
     * Client initialization done.
     *
     * @return bool  True if client exists
     */
    public static boolean initialized() {
        return client.hasClient();
    }

    /**
     * Call MqttConnection to judge if has IMqttToken.
     *
     * @return bool  True if client is ready
     */
    public static boolean isReady() {
        return client.isReady();
    }

    /**
     * Call MqttConnection to subscribe a topic.
     *
     * @param topic   User topic.
     */
    public static void subscribeToTopic(String topic) {
        // When the client is not ready the call does nothing, and the caller gets no signal.
        // Results are only logged.
        if(isReady()) {
            client.subscribeToTopic(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i("MqttAPI", "subscribe success");
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("MqttAPI", "subscribe fail:"+exception);
                }
            });
        }
    }

    /**
     * Call MqttConnection to unsubscribe a topic.
     *
     * @param topic   User topic.
     */
    public static void unSubscribe(String topic) {
        // Builds the topic the same way getSubTopic does for a non-null value; a null topic
        // becomes "null/user" rather than "user".
        client.unSubscribe(topic + "/user");
    }

    /**
     * Call MqttConnection to clear CallBack.
     */
    public static void clearCallBackAll() {
        // Skipped when the client is not ready.
        if(isReady()) {
            client.clearCallBackAll();
        }
    }

    /**
     * Callback when receive message by MqttConnection.
     *
     * @param listener Message.
     */
    public static void setMqttCallbackMessage(final MqttConnection.callbackMqttMessageListener listener) {
        client.setCallback(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void onSuccess(String topic, String platform, String action, String content) {
                // Incoming messages are forwarded only when a listener was supplied. The other
                // callbacks call listener directly, and connectComplete is ignored.
                if (listener != null) listener.onSuccess(topic, platform, action, content);
            }

            @Override
            public void onFailure(String reason, Throwable exception) {
                listener.onFailure("Mqtt callback info failure.", exception);
            }

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

            }

            @Override
            public void onFailNetwork(VolleyError error) {
                listener.onFailNetwork(error);
            }
        });
    }

    /**
     * Connects with the user topic, or subscribes to it when already connected.
     *
     * @param topic User topic.
     */
    public static void setDeviceUser(final String topic){
        // Callers get no result either way: both start callbacks are empty, and subscribeToTopic
        // only logs.
        if(!client.isReady()) {
            client.start(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                }
            });
        } else{
            subscribeToTopic(topic);
        }
    }

    /**
     * Connects or subscribes to the user topic, then requests the network status of the device.
     *
     * @param topic User topic.
     * @param status     Status sent with the request, if not null.
     */
    public static void setDevice(final String topic, final String status) {
        if (!client.isReady()) {
            client.start(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // After connecting, the status request is sent only if the client now reports
                    // ready. If the connection fails, no request is sent.
                    if(isReady()) {
                        requestNetworkStatusOfDevice(topic, status);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });

        } else {
            // The request follows the subscription, so the reply on the user topic can be
            // received.
            client.subscribeToTopic(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    requestNetworkStatusOfDevice(topic, status);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        }
    }

    /**
     * Connects or subscribes to the user topic, then requests the network status of the sensor.
     *
     * @param topic User topic.
     */
    public static void setSensor(final String topic){
        // Unlike the other setters, the user topic is built here inline, without the null handling
        // in getSubTopic.
        Log.e("WepAPI","setSensor=");
        String usertopic = topic + "/user";
        if (!client.isReady()) {
            client.start(usertopic, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if(isReady()) {
                        requestNetworkStatusOfSensor(topic);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });

        } else {
            // On success, the network status request goes to "topic/sensor".
            client.subscribeToTopic(usertopic, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    requestNetworkStatusOfSensor(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        }
    }

    /**
     * Same connect-or-subscribe pattern, ending with a GetNetworkStatus request to the hub topic.
     */
    public static void setHub(final String topic){
        if (!client.isReady()) {
            client.start(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if(isReady()) {
                        requestNetworkStatusOfHub(topic);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });

        } else {
            client.subscribeToTopic(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    requestNetworkStatusOfHub(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        }
    }

    /**
     * Same pattern, ending with an EnableJoin request to "topic/hub".
     */
    public static void setHubNetwork(final String topic){
        if (!client.isReady()) {
            client.start(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if(isReady()) {
                        requestNetworkOpenOfHub(topic);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });

        } else {
            client.subscribeToTopic(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    requestNetworkOpenOfHub(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        }
    }

    /**
     * Same pattern, ending with a DisableJoin request to "topic/hub".
     */
    public static void setHubNetworkClose(final String topic){
        if (!client.isReady()) {
            client.start(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if(isReady()) {
                        requestNetworkCloseOfHub(topic);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });

        } else {
            client.subscribeToTopic(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    requestNetworkCloseOfHub(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        }
    }

    /**
     * Same pattern, ending with a GetEndDeviceInfo request to "topic/hub".
     */
    public static void getZigbeeDeviceInfo(final String topic){
        if (!client.isReady()) {
            client.start(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if(isReady()){
                        requestZigbeeDeviceInfo(topic);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });

        } else {
            client.subscribeToTopic(getSubTopic(topic), new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    requestZigbeeDeviceInfo(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        }
    }

    /**
     * Get Sub Topic by master device serial.
     *
     * @return string Topic.
     */
    public static String getSubTopic() {
        // Derives the topic from the master device of the current group. For example, a master
        // serial "X9" gives "X9/user", and the plain "user" is the fallback when there is no group
        // or no master.
        CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        if (currentDeviceGroup == null) return "user";
        Device masterDevice = currentDeviceGroup.getMasterDevice();
        if (masterDevice == null) return "user";
        return masterDevice.serial + "/user";
    }

    /**
     * Get Sub Topic for the given serial.
     *
     * @param topic Serial used as topic prefix.
     * @return sub topic string.
     */
    public static String getSubTopic(String topic) {
        // For example, "X9" gives "X9/user"; null falls back to "user".
        if (topic == null) return "user";
        return topic + "/user";
    }

    /**
     * Get Device Topic by device serial.
     *
     * @param serial Device Serial.
     * @return device topic string.
     */
    private static String getDeviceTopic(String serial) {
        // For example, "X9" gives "X9/device"; null gives "device".
        if (serial == null) return "device";
        return serial + "/device";
    }

    /**
     * Send out request to check network status of Device.
     *
     * @param serial String
     * @param wifi   String
     */
    public static void requestNetworkStatusOfDevice(String serial, String wifi) {
        MqttData msg = new MqttData();
        msg.action = Actions.GetNetworkStatus.name();
        // The status key is added only when a value is given, so a null wifi sends a bare
        // GetNetworkStatus.
        if (wifi != null) msg.params.put("status", wifi);
        client.publishMessage(getDeviceTopic(serial), String.valueOf(msg.toJson()));
    }

    /**
     * Send out request 1 to check diagnostic status of Device.
     *
     * @param serial String
     */
    public static void requestDiagnosticStatus(String serial) {
        MqttData msg = new MqttData();
        // The message carries the enabledZones parameter along with the DiagnoseValve action.
        msg.params.put("enabledZones",1);
        msg.action = Actions.DiagnoseValve.name();
        client.publishMessage(getDeviceTopic(serial), String.valueOf(msg.toJson()));
    }

    /**
     * Get Hub Topic by hub serial.
     *
     * @param serial Hub Serial.
     * @return hub topic string.
     */
    private static String getHubTopic(String serial) {
        // For example, "H1" gives "H1/hub"; null gives "hub".
        if (serial == null) return "hub";
        return serial + "/hub";
    }

    /**
     * Send out request to check network status of Hub.
     *
     * @param serial String
     */
    public static void requestNetworkStatusOfHub(String serial) {
        MqttData msg = new MqttData();
        msg.action = Actions.GetNetworkStatus.name();
        client.publishMessage(getHubTopic(serial), String.valueOf(msg.toJson()));
    }

    public static void requestNetworkOpenOfHub(String topic){
        MqttData msg = new MqttData();
        msg.action = Actions.EnableJoin.name();
        // The topic is built inline here, so a null topic becomes "null/hub" instead of the "hub"
        // that getHubTopic gives.
        client.publishMessage(topic + "/hub",String.valueOf(msg.toJson()));
    }

    public static void requestNetworkCloseOfHub(String topic){
        MqttData msg = new MqttData();
        msg.action = Actions.DisableJoin.name();
        client.publishMessage(topic + "/hub",String.valueOf(msg.toJson()));
    }

    public static void requestZigbeeDeviceInfo(String topic){
        MqttData msg = new MqttData();
        msg.action = Actions.GetEndDeviceInfo.name();
        client.publishMessage(topic + "/hub",String.valueOf(msg.toJson()));
    }

    /**
     * Refresh Imported device Variable from server.
     */
    public static void notifyDeviceUpdate() {
        MqttData msg = new MqttData();
        msg.action = Actions.GetDevices.name();
        // Goes to the master device's user topic. The GetDevices action maps to the full-view
        // reload in DeviceMqttDataDelegate.
        client.publishMessage(getSubTopic(), String.valueOf(msg.toJson()));
    }

    /*
     * Refresh Imported Program Variable from server.
     */
    public static void notifyProgramUpdate() {
        MqttData msg = new MqttData();
        // Sends the same GetIndex message as notifyConstraintUpdate; both lead to the full-view
        // reload on receipt.
        msg.action = Actions.GetIndex.name();
        client.publishMessage(getSubTopic(), String.valueOf(msg.toJson()));
    }

    /**
     * Refresh Imported constrain variable from server.
     */
    public static void notifyConstraintUpdate() {
        MqttData msg = new MqttData();
        msg.action = Actions.GetIndex.name();
        client.publishMessage(getSubTopic(), String.valueOf(msg.toJson()));
    }

    /**
     * Refresh Imported zone variable from server.
     */
    public static void notifyZoneUpdate() {
        MqttData msg = new MqttData();
        // GetZones maps to the zone-update event in DeviceMqttDataDelegate.
        msg.action = Actions.GetZones.name();
        client.publishMessage(getSubTopic(), String.valueOf(msg.toJson()));
    }

    public static void notifySensorSettingUpdate(String topic){
        MqttData msg = new MqttData();
        msg.action = Actions.GetSensorSettings.name();
        // Sensor requests go to "topic/sensor" with no null handling.
        client.publishMessage(topic + "/sensor", String.valueOf(msg.toJson()));
    }

    public static void requestNetworkStatusOfSensor(String topic){
        MqttData msg = new MqttData();
        msg.action = Actions.GetNetworkStatus.name();
        client.publishMessage(topic + "/sensor", String.valueOf(msg.toJson()));
    }

    public static void notifySensorDataUpdate(String topic){
        MqttData msg = new MqttData();
        msg.action = Actions.GetSensorData.name();
        client.publishMessage(topic + "/sensor", String.valueOf(msg.toJson()));
    }

    public static void notifyDeviceFirmwareUpdate(String serial,Boolean isCC2530,String version){
        MqttData msg = new MqttData();
        msg.action = Actions.UpdateFirmware.name();
        // Unboxing a null isCC2530 throws NullPointerException. Both branches send version as
        // "command"; the cc2530 branch also adds the module and mode parameters.
        if (isCC2530){
            msg.params.put("command",version);
            msg.params.put("module","cc2530");
            msg.params.put("mode","end_device");
        }else{
            msg.params.put("command",version);
        }
        client.publishMessage(getDeviceTopic(serial), String.valueOf(msg.toJson()));
    }

    public static void notifySensorFirmwareUpdate(String topic,Boolean isCC2530,String version){
        MqttData msg = new MqttData();
        msg.action = Actions.UpdateFirmware.name();
        // The sensor variant builds its topic inline instead of using a helper, then adds the same
        // parameters as notifyDeviceFirmwareUpdate.
        topic += "/sensor";
        if (isCC2530){
            msg.params.put("command",version);
            msg.params.put("module","cc2530");
            msg.params.put("mode","end_device");
        }else{
            msg.params.put("command",version);
        }
        client.publishMessage(topic, String.valueOf(msg.toJson()));
    }

    /**
     * Stopping is not performed here; always reports success.
     *
     * @throws MqttException declared for callers
     */
    public static boolean stopMqtt() throws MqttException {
        // No connection or subscription is touched here.
        return true;
    }

    /**
     * Define Action Enum
     */
    public enum Actions {
        /**
         * Each constant's name is sent as the action string and parsed back with valueOf, so
         * renaming or removing a constant changes the messages on both sides.
         */
        GetSchedulesAndEvents,
        GetDevices,
        GetZones,
        GetSensorData,
        GetIndex,
        GetNetworkStatus,
        GetSensorSettings,
        GetEndDeviceInfo,

        /**
         * DeviceMqttDataDelegate handles ReportNetworkStatus and ReportDeviceStatus; the other
         * constants from here down reach only its default branch.
         */
        ReportNetworkStatus,
        ReportDeviceStatus,
        ReportSensorData,

        DiagnoseValve,
        ReportDiagnosticStatus,
        ReportEndDeviceInfo,

        EnableJoin,
        ConfirmEnableJoin,
        EnableJoinError,
        DisableJoin,
        ConfirmDisableJoin,

        UpdateFirmware,
    }
}
