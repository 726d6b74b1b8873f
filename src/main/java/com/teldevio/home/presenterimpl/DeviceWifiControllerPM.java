/*
 * Runs the Wi-Fi setup step for a hub, device or sensor. It lists the networks the device can see,
 * over HTTP (wifiInfoUrl) or BLE, and hands them to DeviceWifiControllerView. It then sends the
 * chosen SSID and password back the same way, and afterwards registers or re-checks the product
 * with the server. connectHomeWifi stores the entered info and the device-reported fields in
 * shared fields and waits 15000 ms on the main looper. It then fills newDevice, newHub or
 * newSensor through a contentOf* method and starts a save chain, or, for repeat installs and Wi-Fi
 * changes, a CurrentDeviceGroup reload chain. Each chain tries up to four times, 15000 ms apart,
 * and ends by moving the view to the next page or to a failure state; the delayed tasks read the
 * fields when they run, not when they are scheduled.
 */
package com.teldevio.home.presenterimpl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.activity.WifiAdmin;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.DBTypes;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.SensorVersion;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.LogTag;
import com.teldevio.home.utils.StringUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceWifiControllerPM {
    /**
     * Receives every outcome: the network list, next-page navigation with a serial, and the
     * loading, network-error and failure states.
     */
    DeviceWifiControllerView deviceWifiControllerView;
    Context context;
    WifiAdmin mWifiAdmin;
    /**
     * Chooses in connectHomeWifi between saving a new record (installProduct) and only reloading
     * the group to confirm the product (repeatInstallProduct, changeProductWifi); any other value
     * schedules nothing.
     */
    InstallControllerData.InstallationType installationType;
    /**
     * Fixes wifiInfoUrl in the constructor and, in the device/sensor connectHomeWifi, picks the
     * controller, valve and pump path or the sensor path.
     */
    ProductType productType;
    /**
     * Unboxed in connectHomeWifi when a SENSOR is installed with installProduct, so it must be
     * non-null there; true also copies the address and saves with isStandalone true.
     */
    Boolean isSensorVirtual;
    /**
     * Records that are actually saved; the contentOf* methods fill them in place and every retry
     * resends the same object, which is why success handlers read the serial from it.
     */
    Device newDevice = new Device();
    Sensor newSensor = new Sensor();
    Hub newHub = new Hub();
    /**
     * User-entered values (name, group, address, zones) set by connectHomeWifi; they are only
     * copied from, never saved directly.
     */
    Device newDeviceInfo = new Device();
    Sensor newSensorInfo = new Sensor();
    Hub newHubInfo = new Hub();
    /**
     * One URL serves both the GET that lists networks and the POST that sends credentials.
     */
    String wifiInfoUrl;
    String TGA = "DeviceWifiControllerPM=======================";
    String deviceInfoType;
    /**
     * Fields reported by the device, such as "serial", "version", "sw_version", "model",
     * "category" and "zone_num"; connectHomeWifi replaces the whole map, and its "serial" entry is
     * what the reload paths look sensors up by.
     */
    Map<String, String> deviceListItems = new HashMap<String, String>();
    /**
     * Cleared and refilled by both refresh paths; each row holds the SSID under "personName" and
     * the signal icon resource id under "desc".
     */
    private List<Map<String, Object>> listWifiItems = new ArrayList<Map<String, Object>>();

    /**
     * Creates the WifiAdmin from context and calls openNetCard at once; wifiInfoUrl is fixed here
     * from productType, so one presenter serves a single product type.
     */
    public DeviceWifiControllerPM(DeviceWifiControllerView deviceWifiControllerView, InstallControllerData.InstallationType type, ProductType productType, Boolean isSensorVirtual,Context context) {
        this.context = context;
        mWifiAdmin = new WifiAdmin(context);
        mWifiAdmin.openNetCard();
        this.deviceWifiControllerView = deviceWifiControllerView;
        this.installationType = type;
        this.productType = productType;
        this.isSensorVirtual = isSensorVirtual;
        wifiInfoUrl = SpriteConfig.getDeviceWifiURL(productType);
    }

    /**
     * Asks the device over HTTP for a JSON object that maps each SSID to a signal strength and
     * publishes the result to the view. A null response returns before the list is cleared, and
     * the error listener is empty, so in both cases the view keeps the list it had.
     */
    public void refreshWifiInfo() {
        ServerConnection.makeDeviceOrSensorRequest(Request.Method.GET, wifiInfoUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    return;
                }
                Iterator iterator = response.keys();
                listWifiItems.clear();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // optDouble gives NaN for a value that is not a number; NaN fails both range
                    // tests and gets the low icon.
                    double singleWifiRSSI = response.optDouble(key);
                    int imageInt = R.drawable.highconnection;
                    // Buckets on this path: 0 down to -50 is high, below -50 down to -100 is
                    // medium, anything else, including positive readings, is low; for example -45
                    // gives high, -70 medium and -120 low.
                    if (singleWifiRSSI <= 0 && singleWifiRSSI >= -50) {
                        imageInt = R.drawable.highconnection;
                    } else if (singleWifiRSSI < -50 && singleWifiRSSI >= -100) {
                        imageInt = R.drawable.mediumconnection;
                    } else {
                        imageInt = R.drawable.lowconnection;
                    }
                    // Skips empty keys and keys for which StringUtils.SpecifiedStringMethod with
                    // "\\x" returns 3 or more; the BLE path drops a key already at 2.
                    if (!TextUtils.isEmpty(key) && key != null && StringUtils.SpecifiedStringMethod(key,"\\x") < 3){
                        Map<String, Object> listMap = new HashMap<String, Object>();
                        listMap.put("personName", key);
                        listMap.put("desc", imageInt);
                        listWifiItems.add(listMap);
                    }
                }
                // The same list object is passed on every refresh after being refilled in place.
                deviceWifiControllerView.refreshWifiInfo(listWifiItems);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    /**
     * Does the same job as refreshWifiInfo over BLE. It writes the bytes of "wifi_info" to the
     * adapter's service and characteristic on the device at mac, then treats each string the write
     * emits as the JSON network map. Emissions are observed on the main thread, so the view is
     * updated directly.
     */
    public void refreshWifiInfoByBle(final BluetoothClient client, final String mac) {
        client.write(mac, BluetoothClientBLEV2Adapter.SERVICE_UUID, BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID, "wifi_info".getBytes())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(String s) {
                        try {
                            // Parsing comes before clear, so a reply that is not a JSON object is
                            // only logged and the old list stays.
                            JSONObject response = new JSONObject(s);
                            listWifiItems.clear();
                            Iterator iterator = response.keys();

                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                double singleWifiRSSI = response.optDouble(key);
                                int imageInt = R.drawable.highconnection;
                                // Thresholds differ from the HTTP path: 0 down to -60 is high,
                                // below -60 down to -80 is medium, the rest is low. A reading of
                                // -70 is medium on both paths, but -85 is low here and medium in
                                // refreshWifiInfo.
                                if (singleWifiRSSI <= 0 && singleWifiRSSI >= -60) {
                                    imageInt = R.drawable.highconnection;
                                } else if (singleWifiRSSI < -60 && singleWifiRSSI >= -80) {
                                    imageInt = R.drawable.mediumconnection;
                                } else {
                                    imageInt = R.drawable.lowconnection;
                                }
                                if (!TextUtils.isEmpty(key) && key != null && StringUtils.SpecifiedStringMethod(key,"\\x") < 2){
                                    Map<String, Object> listMap = new HashMap<String, Object>();
                                    listMap.put("personName", key);
                                    listMap.put("desc", imageInt);
                                    listWifiItems.add(listMap);
                                }
                            }

                            deviceWifiControllerView.refreshWifiInfo(listWifiItems);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Sends the chosen network to the device over HTTP as JSON with ssid, password, encryption and
     * domain, where domain is "api." followed by SpriteConfig.web. The reply or error is only
     * logged, and nothing here tells the view whether the device accepted the network.
     */
    public void postWifiToDevice(String networkPassword, String SSID, String networkType) {
        JSONObject param = new JSONObject();
        try {
            param.put("ssid", SSID);
            param.put("password", networkPassword);
            param.put("encryption", networkType);
            param.put("domain", "api." + SpriteConfig.web);
        } catch (JSONException e) {
            Log.wtf(LogTag.ADMIN_CONTROLLER, "This should never happen." + e.getMessage());
            return;
        }

        ServerConnection.makeDeviceOrSensorRequest(Request.Method.POST, wifiInfoUrl, param.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if(response != null){
                    Log.i("DeviceWifiController",response.toString());
                }else {
                    Log.i("DeviceWifiController","return null");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("DeviceWifiController",""+error);
            }
        });
    }

    /**
     * BLE counterpart of postWifiToDevice: the same JSON, minus the encryption field, is written
     * to the device at mac and any emitted strings are only logged. On completion the link to mac
     * is disconnected, the client is cleared and BluetoothClientBLEV2Adapter.connectMac is set to
     * an empty string. onError skips that teardown.
     */
    public void postWifiToDeviceByBle(final BluetoothClient client, final String mac, String networkPassword, String SSID) {
        JSONObject param = new JSONObject();
        try {
            param.put("ssid", SSID);
            param.put("password", networkPassword);
            param.put("domain", "api." + SpriteConfig.web);
        } catch (JSONException e) {
            Log.wtf(LogTag.ADMIN_CONTROLLER, "This should never happen." + e.getMessage());
            return;
        }
        client.write(mac, BluetoothClientBLEV2Adapter.SERVICE_UUID, BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID, param.toString().getBytes())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
                Log.e("about","start");
            }

            @Override
            public void onNext(String s) {
                Log.e("about","s: "+s);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                client.disconnect(mac);
                client.cleanAll();
                BluetoothClientBLEV2Adapter.connectMac = "";
            }
        });
    }

    /**
     * The three serial getters read the same "serial" entry of deviceListItems, so they return
     * null until connectHomeWifi has supplied a map containing it.
     */
    public String getDeviceSerial() {
        return deviceListItems.get("serial");
    }

    public String getHubSerial() {
        return deviceListItems.get("serial");
    }

    public String getSensorSerial() {
        return deviceListItems.get("serial");
    }

    /**
     * Hub entry point: stores the entered hub info and the device's fields, then schedules work
     * 15000 ms later on the main looper. installProduct fills newHub and saves it, while
     * repeatInstallProduct and changeProductWifi only reload the device group. Because the delayed
     * task reads the fields when it runs, a second call within the delay changes what the first
     * task uses.
     */
    public void connectHomeWifi(Hub newHubInfo, Map<String, String> deviceListItems) {
        this.newHubInfo = newHubInfo;
        this.deviceListItems = deviceListItems;
        switch (this.installationType) {
            case installProduct:
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        contentOfHub();
                        addHub();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
                break;
            // Both types share one branch; after scheduling, control falls into default, which
            // only breaks.
            case repeatInstallProduct:
            case changeProductWifi:
                Runnable runnable2 = new Runnable() {
                    @Override
                    public void run() {
                        reloadHubForCheckNetwork();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable2, 15000);
            default:
                break;
        }
    }

    /**
     * Device and sensor entry point, with the same 15000 ms delay and shared-field behaviour as
     * the hub overload. Controllers, valves and pumps are built by contentOfDevice and saved, and
     * sensors by contentOfSensor. For repeat installs and Wi-Fi changes nothing is saved; the
     * reload chains only confirm the product from the server's group data. Other product or
     * installation types schedule nothing.
     */
    public void connectHomeWifi(Device newDeviceInfo, Sensor newSensorInfo, Map<String, String> deviceListItems) {
        this.newSensorInfo = newSensorInfo;
        this.newDeviceInfo = newDeviceInfo;
        this.deviceListItems = deviceListItems;
        if (installationType == InstallControllerData.InstallationType.installProduct) {
            switch (this.productType) {
                case CONTROLLER:
                case VALVE:
                case PUMP:
                    Runnable runnable1 = new Runnable() {
                        @Override
                        public void run() {
                            contentOfDevice();
                            addDevice();
                        }
                    };
                    new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
                    break;
                case SENSOR:
                    // Only a virtual sensor gets the entered address and is saved with
                    // isStandalone true; the other branch leaves newSensor.address as constructed.
                    if (isSensorVirtual) {
                        Runnable runnable2 = new Runnable() {
                            @Override
                            public void run() {
                                contentOfSensor();
                                contentOfSensorAddress();
                                addSensor(true);
                            }
                        };
                        new Handler(context.getMainLooper()).postDelayed(runnable2, 15000);
                    } else {
                        Runnable runnable3 = new Runnable() {
                            @Override
                            public void run() {
                                contentOfSensor();
                                addSensor(false);
                            }
                        };
                        new Handler(context.getMainLooper()).postDelayed(runnable3, 15000);
                    }
                    break;
                default:
                    break;
            }
        } else if (installationType == InstallControllerData.InstallationType.repeatInstallProduct || installationType == InstallControllerData.InstallationType.changeProductWifi) {
            switch (this.productType) {
                case CONTROLLER:
                case VALVE:
                case PUMP:
                    Runnable runnable1 = new Runnable() {
                        @Override
                        public void run() {
                            reloadDevieForCheckNetwork();
                        }
                    };
                    new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
                    break;
                case SENSOR:
                    Runnable runnable2 = new Runnable() {
                        @Override
                        public void run() {
                            reloadSensorForCheckNetwork();
                        }
                    };
                    new Handler(context.getMainLooper()).postDelayed(runnable2, 15000);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Copies device-reported fields plus the entered name, group and address into newDevice and
     * marks it SETUP with id and user_id of -1. Without a "serial" entry nothing is copied, yet
     * addDevice still saves the default newDevice.
     */
    private void contentOfDevice() {
        if (deviceListItems.get("serial") != null) {
            newDevice.name = newDeviceInfo.name;
            newDevice.serial = deviceListItems.get("serial");
            newDevice.version = deviceListItems.get("version");
            String sw_version = deviceListItems.get("sw_version");
            // An empty or missing sw_version keeps whatever newDevice already holds instead of
            // writing null or an empty string.
            if (!TextUtils.isEmpty(sw_version)) {
                newDevice.sw_version = sw_version;
            }
            newDevice.model = deviceListItems.get("model");
            String deviceCategory = deviceListItems.get("category");
            // valueOf throws IllegalArgumentException for a name that is not a DeviceCategory
            // constant; an empty or missing category leaves the field unchanged.
            if (!TextUtils.isEmpty(deviceCategory)) newDevice.category = Device.DeviceCategory.valueOf(deviceCategory);
            // Integer.parseInt throws NumberFormatException when zone_num is missing or not an
            // integer, and the exception leaves the delayed runnable before addDevice is called.
            newDevice.zone_num = Integer.parseInt(deviceListItems.get("zone_num"));
            newDevice.status = Device.DeviceStatus.SETUP;
            newDevice.user_id = -1;
            newDevice.id = -1L;
            newDevice.group_id = newDeviceInfo.group_id;
            newDevice.group_type = newDeviceInfo.group_type;
            newDevice.setting.address.zipcode = newDeviceInfo.setting.address.zipcode;
            newDevice.setting.address.street = newDeviceInfo.setting.address.street;
            newDevice.setting.address.city = newDeviceInfo.setting.address.city;
            newDevice.setting.address.state = newDeviceInfo.setting.address.state;
            newDevice.setting.address.country = newDeviceInfo.setting.address.country;
            newDevice.setting.address.latitude = newDeviceInfo.setting.address.latitude;
            newDevice.setting.address.longitude = newDeviceInfo.setting.address.longitude;

        }
    }

    /**
     * Fills newHub from the entered name and the reported serial, version and two firmware
     * versions; the firmware entries are copied even when null, while model is only overwritten
     * when present.
     */
    private void contentOfHub() {
        if (deviceListItems.get("serial") != null) {
            newHub.name = newHubInfo.name;
            newHub.serial = deviceListItems.get("serial");
            newHub.version = deviceListItems.get("version");
            newHub.sw_version_wifi = deviceListItems.get("sw_version_wifi");
            newHub.sw_version_zigbee = deviceListItems.get("sw_version_zigbee");

            if (deviceListItems.get("model") != null) {
                newHub.model = deviceListItems.get("model");
            }
        }
    }

    /**
     * Takes name, zones and master zone from the entered info and identity fields from the device
     * map, sets the current user's id and marks the sensor DISABLED. The address is copied only by
     * contentOfSensorAddress, which only the virtual path calls.
     */
    private void contentOfSensor() {
        if (deviceListItems.get("serial") != null) {
            newSensor.name = newSensorInfo.name;
            newSensor.zones = newSensorInfo.zones;
            newSensor.master_zone = newSensorInfo.master_zone;
            newSensor.user_id = User.get().id;
            newSensor.serial = deviceListItems.get("serial");
            newSensor.version = deviceListItems.get("version");
            newSensor.sw_version = deviceListItems.get("sw_version");
            newSensor.status = Sensor.SensorStatus.DISABLED;
            if (deviceListItems.get("model") != null) {
                newSensor.model = deviceListItems.get("model");
            }
        }
    }

    /**
     * Copies the seven address fields from the entered info and, like the other contentOf*
     * methods, does nothing when no serial was reported.
     */
    private void contentOfSensorAddress() {
        if (deviceListItems.get("serial") != null) {
            newSensor.address.zipcode = newSensorInfo.address.zipcode;
            newSensor.address.street = newSensorInfo.address.street;
            newSensor.address.city = newSensorInfo.address.city;
            newSensor.address.state = newSensorInfo.address.state;
            newSensor.address.country = newSensorInfo.address.country;
            newSensor.address.latitude = newSensorInfo.address.latitude;
            newSensor.address.longitude = newSensorInfo.address.longitude;
        }
    }

    /**
     * First of up to four hub saves; each failure waits 15000 ms and calls the next step
     * (singleAddHub, oneMoreSingleAddHub, then an inline save). Success at any step hides loading
     * and navigates with newHub.serial. The hub chain never shows the network-error page.
     */
    private void addHub() {
        newHub.save(new Response.Listener<Hub>() {
            @Override
            public void onResponse(Hub response) {
                deviceWifiControllerView.hideLoading();
                // Hubs use the device next-page call with the hub's serial.
                deviceWifiControllerView.gotoNextPageForDevice(newHub.serial);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        singleAddHub();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Device save chain of up to four attempts 15000 ms apart: addDevice, singleAddDevice,
     * oneMoreSingleAddDevice, then an inline save. Counting the initial delay, the last attempt
     * starts at least 60 seconds after connectHomeWifi, plus the time the three failed requests
     * took.
     */
    private void addDevice() {
        newDevice.save(new Response.Listener<Device>() {
            @Override
            public void onResponse(Device response) {
                deviceWifiControllerView.hideLoading();
                deviceWifiControllerView.gotoNextPageForDevice(newDevice.serial);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        singleAddDevice();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Second attempt; its failure is the first point where the device chain shows the
     * network-error page, while retries continue.
     */
    private void singleAddDevice() {
        newDevice.save(new Response.Listener<Device>() {
            @Override
            public void onResponse(Device response) {
                deviceWifiControllerView.gotoNextPageForDevice(newDevice.serial);
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deviceWifiControllerView.enterNetworkErrorPage();
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        oneMoreSingleAddDevice();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Third attempt; if it fails, one last save runs 15000 ms later.
     */
    private void oneMoreSingleAddDevice() {
        newDevice.save(new Response.Listener<Device>() {
            @Override
            public void onResponse(Device response) {
                deviceWifiControllerView.gotoNextPageForDevice(newDevice.serial);
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        newDevice.save(new Response.Listener<Device>() {
                            @Override
                            public void onResponse(Device response) {
                                deviceWifiControllerView.gotoNextPageForDevice(newDevice.serial);
                                deviceWifiControllerView.hideLoading();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Final device failure: the view leaves setup through
                                // failReturnNetwork, and the Volley error is shown as a dialog.
                                deviceWifiControllerView.failReturnNetwork();
                                deviceWifiControllerView.hideLoading();
                                ToastUtil.showDialogException(context, error);
                            }
                        });
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Sensor save chain of up to four attempts 15000 ms apart, through singleAddSensor and
     * oneMoreSingleAddSensor, with isStandalone passed unchanged to every save. Unlike the device
     * chain, the network-error page appears after the first failure.
     */
    private void addSensor(final boolean isStandalone) {
        newSensor.save(isStandalone, new Response.Listener<Sensor>() {
            @Override
            public void onResponse(Sensor response) {
                deviceWifiControllerView.hideLoading();
                // The id comes from the Sensor the save returned, not from newSensor.
                deviceWifiControllerView.gotoNextPageForSensor(newSensor.serial, response.id);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deviceWifiControllerView.enterNetworkErrorPage();
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        singleAddSensor(isStandalone);
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Second sensor attempt; on failure it waits 15000 ms and calls oneMoreSingleAddSensor.
     */
    private void singleAddSensor(final boolean isStandalone) {
        newSensor.save(isStandalone, new Response.Listener<Sensor>() {
            @Override
            public void onResponse(Sensor response) {
                deviceWifiControllerView.gotoNextPageForSensor(newSensor.serial, response.id);
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        oneMoreSingleAddSensor(isStandalone);
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Third attempt, followed by one inline save whose failure shows the error dialog and calls
     * failReturnNetwork.
     */
    private void oneMoreSingleAddSensor(final boolean isStandalone) {
        newSensor.save(isStandalone, new Response.Listener<Sensor>() {
            @Override
            public void onResponse(Sensor response) {
                deviceWifiControllerView.gotoNextPageForSensor(newSensor.serial, response.id);
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        newSensor.save(isStandalone, new Response.Listener<Sensor>() {
                            @Override
                            public void onResponse(Sensor response) {
                                deviceWifiControllerView.gotoNextPageForSensor(newSensor.serial, response.id);
                                deviceWifiControllerView.hideLoading();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                ToastUtil.showDialogException(context, error);
                                deviceWifiControllerView.failReturnNetwork();
                                deviceWifiControllerView.hideLoading();
                            }
                        });
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Re-check for an already registered controller, valve or pump: reloads the current device
     * group and, on success, navigates with the reported serial without looking the device up.
     * Failures retry through singleReloadDevice and oneMoreSingleReloadDevice, four loads in all,
     * each 15000 ms after the previous failure. The first failure shows the network-error page and
     * the last ends in failReturnNetwork.
     */
    private void reloadDevieForCheckNetwork() {
        CurrentDeviceGroup.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                deviceWifiControllerView.gotoNextPageForDevice(getDeviceSerial());
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deviceWifiControllerView.enterNetworkErrorPage();
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        singleReloadDevice();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Second reload; the hub re-check also lands here, and because getDeviceSerial and
     * getHubSerial read the same "serial" entry, the serial it reports is unchanged.
     */
    private void singleReloadDevice() {
        CurrentDeviceGroup.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                deviceWifiControllerView.gotoNextPageForDevice(getDeviceSerial());
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        oneMoreSingleReloadDevice();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Third reload plus one inline final load; a successful load at any point navigates with
     * getDeviceSerial.
     */
    private void oneMoreSingleReloadDevice() {
        CurrentDeviceGroup.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                deviceWifiControllerView.gotoNextPageForDevice(getDeviceSerial());
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        CurrentDeviceGroup.load(new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                deviceWifiControllerView.gotoNextPageForDevice(getDeviceSerial());
                                deviceWifiControllerView.hideLoading();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                deviceWifiControllerView.failReturnNetwork();
                                deviceWifiControllerView.hideLoading();
                            }
                        });
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Sensor re-check: after the group reloads, the sensor must be present under the reported
     * serial. A load failure retries as in the device chain, but a successful load without that
     * sensor gets no further retries. When the sensor is found, the view moves on and
     * updateSensorVersion runs.
     */
    private void reloadSensorForCheckNetwork() {
        CurrentDeviceGroup.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                // A reloaded group without a sensor for this serial ends the step as a network
                // failure.
                Sensor senor = Sensor.getBySerial(getSensorSerial());
                if (senor == null) {
                    deviceWifiControllerView.failReturnNetwork();
                    deviceWifiControllerView.hideLoading();
                    return;
                }
                deviceWifiControllerView.gotoNextPageForSensor(getSensorSerial(), senor.id);
                deviceWifiControllerView.hideLoading();
                // Runs after navigation, so its request finishes in the background and its result
                // only touches the cache.
                updateSensorVersion();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deviceWifiControllerView.enterNetworkErrorPage();
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        singleReloadSensor();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Second sensor reload, with the same success handling as reloadSensorForCheckNetwork.
     */
    private void singleReloadSensor() {
        CurrentDeviceGroup.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                Sensor senor = Sensor.getBySerial(getSensorSerial());
                if (senor == null) {
                    deviceWifiControllerView.failReturnNetwork();
                    deviceWifiControllerView.hideLoading();
                    return;
                }
                deviceWifiControllerView.gotoNextPageForSensor(getSensorSerial(), senor.id);
                deviceWifiControllerView.hideLoading();
                updateSensorVersion();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        oneMoreReloadSensor();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Third sensor reload plus one inline final load; every success branch applies the same
     * missing-sensor check.
     */
    private void oneMoreReloadSensor() {
        CurrentDeviceGroup.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                Sensor senor = Sensor.getBySerial(getSensorSerial());
                if (senor == null) {
                    deviceWifiControllerView.failReturnNetwork();
                    deviceWifiControllerView.hideLoading();
                    return;
                }
                deviceWifiControllerView.gotoNextPageForSensor(getSensorSerial(), senor.id);
                deviceWifiControllerView.hideLoading();
                updateSensorVersion();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        CurrentDeviceGroup.load(new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                Sensor senor = Sensor.getBySerial(getSensorSerial());
                                if (senor == null) {
                                    deviceWifiControllerView.failReturnNetwork();
                                    deviceWifiControllerView.hideLoading();
                                    return;
                                }
                                deviceWifiControllerView.gotoNextPageForSensor(getSensorSerial(), senor.id);
                                deviceWifiControllerView.hideLoading();
                                updateSensorVersion();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                deviceWifiControllerView.failReturnNetwork();
                                deviceWifiControllerView.hideLoading();
                            }
                        });
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Sets the device-reported firmware version on the sensor found by serial and asks the server
     * through checkUpdate. On success the modified sensor is written back with Cache.update; on
     * failure the error is only logged. If no sensor matches, nothing happens, and a missing
     * sw_version entry sets the field to null.
     */
    private void updateSensorVersion() {
        String serial = deviceListItems.get("serial");
        String sw_version = deviceListItems.get("sw_version");
        final Sensor sensor = Sensor.getBySerial(serial);
        if (sensor != null) {
            sensor.sw_version = sw_version;
            sensor.checkUpdate(new Response.Listener<SensorVersion>() {
                @Override
                public void onResponse(SensorVersion response) {
                    Log.i("DeviceWifiControllerPM",""+response);
                    Cache.update(DBTypes.SENSOR, sensor);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("DeviceWifiControllerPM",""+error);
                }
            });
        }
    }


    /**
     * Hub re-check: one group reload; on failure it shows the network-error page and continues
     * with the device reload chain from singleReloadDevice, so up to four loads as with devices.
     */
    private void reloadHubForCheckNetwork() {
        CurrentDeviceGroup.load(new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                deviceWifiControllerView.gotoNextPageForDevice(getHubSerial());
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deviceWifiControllerView.enterNetworkErrorPage();
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        singleReloadDevice();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Second hub attempt; on failure it waits 15000 ms and calls oneMoreSingleAddHub.
     */
    private void singleAddHub() {
        newHub.save(new Response.Listener<Hub>() {
            @Override
            public void onResponse(Hub response) {
                deviceWifiControllerView.gotoNextPageForDevice(newHub.serial);
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        oneMoreSingleAddHub();
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }

    /**
     * Third hub attempt plus one inline final save.
     */
    private void oneMoreSingleAddHub() {
        newHub.save(new Response.Listener<Hub>() {
            @Override
            public void onResponse(Hub response) {
                deviceWifiControllerView.gotoNextPageForDevice(newHub.serial);
                deviceWifiControllerView.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Runnable runnable1 = new Runnable() {
                    @Override
                    public void run() {
                        newHub.save(new Response.Listener<Hub>() {
                            @Override
                            public void onResponse(Hub response) {
                                deviceWifiControllerView.gotoNextPageForDevice(newHub.serial);
                                deviceWifiControllerView.hideLoading();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The final hub failure shows a finish button and an error dialog
                                // instead of calling failReturnNetwork.
                                deviceWifiControllerView.hideLoading();
                                deviceWifiControllerView.displayTopFinishButton();
                                ToastUtil.showDialogException(context, error);
                            }
                        });
                    }
                };
                new Handler(context.getMainLooper()).postDelayed(runnable1, 15000);
            }
        });
    }
}
