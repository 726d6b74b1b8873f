/*
 * Finds a device to install, either over Wi-Fi or over Bluetooth, turns its JSON reply into
 * listDeviceInfo, and tells the installation view which screen or dialog comes next. On the Wi-Fi
 * path, getListNetWork reads the current SSID through getNowWifi and then either queries the
 * device over HTTP or asks the user to switch networks. On the Bluetooth path, getListBluetooth
 * writes a request to a characteristic and handles the reply on the main thread. Both paths copy
 * each top-level key into a fresh string map and branch on whether a serial key is present.
 */
package com.teldevio.home.presenterimpl;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.activity.WifiAdmin;
import com.teldevio.home.exception.SysException;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallationControllerPM {

    private static final String TAG = "InstallationController";
    public Context context;
    /**
     * Holds the keys of the latest parsed reply only; each reply replaces the previous contents.
     */
    Map<String, String> listDeviceInfo = new HashMap();
    private WifiManager wifiManager;
    /**
     * Starts empty; getNowWifi sets it to the SSID without its quotes or to null, and
     * getListNetWork reads it right after.
     */
    private String homeWifissid = "";
    InstallationControllerView installationControllerView;
    /**
     * Set from the product type on each getListNetWork call, before getDeviceInfo uses it.
     */
    private String deviceInfoUrl;

    public InstallationControllerPM(InstallationControllerView installationControllerView, Context context){
        this.installationControllerView = installationControllerView;
        this.context = context;
        // Fetched once here and reused by every getNowWifi call.
        this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        new WifiAdmin(context).openNetCard();
    }

    public void getListNetWork(ProductType productType){
        deviceInfoUrl = SpriteConfig.getDeviceInfoURL(productType);
        getNowWifi();
        // Null means getNowWifi has already shown the unexpected-error dialog and hidden loading,
        // so nothing more is done.
        if(homeWifissid != null) {
            // Checked in order: an SSID containing "unknown" still queries the device but flags
            // the no-device dialog as an unknown-Wi-Fi case; one containing the product's expected
            // Wi-Fi name queries normally; any other SSID makes the view ask the user about the
            // network.
            if (homeWifissid.contains("unknown")) {
                getDeviceInfo(true,productType);
            } else if (homeWifissid.contains(productType.getCorrectWifi())) {
                getDeviceInfo(false,productType);
            } else {
                installationControllerView.alertDialogDeviceShow(homeWifissid,productType);
                installationControllerView.hideLoading();
            }
        }
    }

    public void getListBluetooth(final BluetoothClient mClient, final UUID server, final UUID characteristic, final String mac,final ProductType productType){
        // The view's connect task is started before each write, including each resend from onNext.
        installationControllerView.initConnectTask();
        // Sends the ASCII bytes of "device_info"; callbacks run on the Android main thread because
        // they update the view.
        mClient.write(mac,server,characteristic,"device_info".getBytes()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.e("about","start device_info");
            }

            @Override
            public void onNext(String s) {
                Log.e("about","s: "+s);
                try {
                    // A reply that is empty or has no opening brace is not treated as JSON, and
                    // the whole request is sent again with the same arguments.
                    if(s.equals("") || !s.contains("{")){
                        getListBluetooth(mClient,server,characteristic,mac,productType);
                    }else{
                        JSONObject response = new JSONObject(s);
                        listDeviceInfo = new HashMap<String, String>();
                        Iterator<String> keys = response.keys();
                        while(keys.hasNext())
                        {
                            String key = keys.next();
                            String value = response.optString(key);
                            listDeviceInfo.put(key, value);
                        }
                        installationControllerView.hideLoading();
                        installationControllerView.stopConnectTimer();
                        // Only the presence of a serial key is checked: a hub goes to the
                        // connection-type dialog, and any other product goes straight to Wi-Fi
                        // setup with the map.
                        if(listDeviceInfo.get("serial") != null){
                            if(productType == ProductType.HUB){
                                installationControllerView.dialogSelectConnectType(listDeviceInfo);
                            }else{
                                installationControllerView.gotoDeviceWifiControlAct(listDeviceInfo);
                            }
                        }else{
                            installationControllerView.alertDialogShowBleError();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that has a brace but fails to parse only logs the stack trace; no
                    // view method is called.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("about","error: ");
                installationControllerView.alertDialogShowBleError();
            }

            @Override
            public void onComplete() {
                Log.e("about","onComplete");
            }
        });
    }


    public void getNowWifi(){
        // On a null or empty SSID, the error dialog is shown and homeWifissid is set to null.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // isEmpty covers both a null and an empty SSID.
        if(wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())){
            homeWifissid = wifiInfo.getSSID();
            // Drops the first and last characters, which are the double quotes Android puts around
            // a UTF-8 SSID; for example, a reported "Home" with its quotes becomes Home.
            homeWifissid = homeWifissid.substring(1,homeWifissid.length()-1);
        }else {
            homeWifissid = null;
            installationControllerView.alertDialogUnexpectedError(SysException.SysError.UnexpectedNetworkError.getCode());
            installationControllerView.hideLoading();
        }
    }

    private void getDeviceInfo(final boolean isUnknownWifi, final ProductType productType) {
        // A GET with no body to the URL chosen in getListNetWork; isUnknownWifi and productType
        // are only passed on to the no-device dialog.
        ServerConnection.makeDeviceOrSensorRequest(
                Request.Method.GET,
                deviceInfoUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "device info from hardware: " + response.toString());
                        listDeviceInfo = new HashMap<String, String>();
                        Iterator<String> keys = response.keys();
                        while(keys.hasNext())
                        {
                            String key = keys.next();
                            String value = response.optString(key);
                            listDeviceInfo.put(key, value);
                        }
                        installationControllerView.hideLoading();
                        // Unlike the Bluetooth path, a reply with a serial goes straight to Wi-Fi
                        // setup whatever the product type.
                        if(listDeviceInfo.get("serial") != null){
                            installationControllerView.gotoDeviceWifiControlAct(listDeviceInfo);
                        }else{
                            installationControllerView.alertDialogShowNoDevice(isUnknownWifi,productType);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure is reported the same way as a reply without a
                        // serial.
                        Log.e(TAG, "get device info error: " + error);
                        installationControllerView.hideLoading();
                        installationControllerView.alertDialogShowNoDevice(isUnknownWifi,productType);
                    }
                });
    }
}
