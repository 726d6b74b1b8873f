/*
 * Sends zone watering start and stop commands to a controller in one of two ways: as a Bluetooth
 * LE write through a BluetoothClient, or as an HTTP POST to a device host. Every command is a JSON
 * object holding the zone number and a status, 1 for start and 0 for stop. The HTTP methods build
 * their URL from deviceHost, so init must run before them. The BLE methods don't use deviceHost
 * and write to the device held in the adapter's connectMac.
 */
package com.teldevio.home.utils.model;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.utils.LogTag;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class TeldevioNetworkModel {

    //it needs to be initialized before the device-request first call
    String deviceHost = "";

    /**
     * Picks the host by device type. Any other type leaves deviceHost unchanged, so it stays empty
     * unless set earlier. Later URLs are then just the bare path "/set_zone_status".
     */
    public void init(String deviceType) {
        switch (deviceType) {
            case "PlantSensor":
                deviceHost = SpriteConfig.sensorDeviceDomain;
                break;
            case "wifiConnectProduct":
                deviceHost = SpriteConfig.controllerDeviceDomain;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the start command and writes its bytes, encoded with the default charset, to the
     * adapter's fixed service and characteristic on connectMac. For zone 2 the payload is the JSON
     * text with zone 2 and status 1. Results are observed on the main thread and only logged.
     */
    public void testControllerWateringByTooth(int zone, BluetoothClient rxBleClient) {
        JSONObject statusjson = new JSONObject();
        try {
            statusjson.put("zone", zone);
            statusjson.put("status", 1);
        } catch (JSONException e) {
            // If building the JSON fails, this logs and returns, so nothing is written.
            Log.wtf(LogTag.ADMIN_CONTROLLER, "This should never happen." + e.getMessage());
            return;
        }
        rxBleClient.write(BluetoothClientBLEV2Adapter.connectMac
                ,BluetoothClientBLEV2Adapter.SERVICE_UUID
                ,BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID
                ,statusjson.toString().getBytes()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.e("about", "start");
                    }

                    @Override
                    public void onNext(String nodes) {
                        Log.e("about", "s: " + nodes);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed write is only logged. The caller gets no signal and doesn't
                        // learn the zone failed to start.
                        Log.e(LogTag.ADMIN_CONTROLLER, "BLE watering start write failed: " + e.getMessage(), e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Does the same as testControllerWateringByTooth, but with status 0 for the stop command.
     */
    public void stopTestControllerWateringByTooth(int zone, BluetoothClient rxBleClient) {
        JSONObject statusjson = new JSONObject();
        try {
            statusjson.put("zone", zone);
            statusjson.put("status", 0);
        } catch (JSONException e) {
            Log.wtf(LogTag.ADMIN_CONTROLLER, "This should never happen." + e.getMessage());
            return;
        }
        rxBleClient.write(BluetoothClientBLEV2Adapter.connectMac
                ,BluetoothClientBLEV2Adapter.SERVICE_UUID
                ,BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID
                ,statusjson.toString().getBytes()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.e("about", "start");
                    }

                    @Override
                    public void onNext(String nodes) {
                        Log.e("about", "s: " + nodes);

                    }

                    @Override
                    public void onError(Throwable e) {
                        // As with the start write, a failure here is only logged and not reported
                        // back.
                        Log.e(LogTag.ADMIN_CONTROLLER, "BLE watering stop write failed: " + e.getMessage(), e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * POSTs the start command to deviceHost plus "/set_zone_status". For example, a host h gives
     * h/set_zone_status. If init never set a host, the URL is only the path.
     */
    public void testControllerWatering(int zone) {

        String url = deviceHost + "/set_zone_status";

        JSONObject statusjson = new JSONObject();
        try {
            statusjson.put("zone", zone);
            statusjson.put("status", 1);
        } catch (JSONException e) {
            Log.wtf(LogTag.ADMIN_CONTROLLER, "This should never happen." + e.getMessage());
            return;
        }

        // The empty listeners mean the reply and any network error are both dropped. Callers can't
        // tell whether the zone started.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        // The JSON is sent as its string form through ServerConnection's device/sensor request
        // helper.
        ServerConnection.makeDeviceOrSensorRequest(Request.Method.POST, url
                , statusjson.toString(), responseListener, errorListener);
    }


    /**
     * The stop counterpart of testControllerWatering: same URL, status 0, and the response and
     * errors are ignored in the same way.
     */
    public void stopTestControllerWatering(int zone) {

        String url = deviceHost + "/set_zone_status";

        JSONObject statusjson = new JSONObject();
        try {
            statusjson.put("zone", zone);
            statusjson.put("status", 0);
        } catch (JSONException e) {
            Log.wtf(LogTag.ADMIN_CONTROLLER, "This should never happen." + e.getMessage());
            return;
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        ServerConnection.makeDeviceOrSensorRequest(Request.Method.POST, url
                , statusjson.toString(), responseListener, errorListener);
    }

}
