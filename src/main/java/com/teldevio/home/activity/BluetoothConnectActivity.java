/*
 * Scans over Bluetooth LE for valve devices, lists them, and on a tap connects to the chosen one,
 * reads its device info, and then either registers it or moves on to the next setup screen.
 * onCreate reads the install and product types from the intent and starts a live search. Each
 * search result is filtered and passed to findBLEDevice, which fills the list behind the adapter.
 * A tap runs connectBleDevice. After the connection completes, getDeviceInfo writes a device_info
 * request, parses the JSON reply into listDeviceInfo, and handleBleInfo merges it into
 * newDeviceInfo before gotoNextPage or addDevice. The refresh controls restart the search.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.serverAPI.BleAPI;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.BluetoothConst;
import com.teldevio.home.utils.ble.bean.BLEDevice;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;
import com.teldevio.home.utils.ble.originV2.BluetoothLeConnector;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothConnectActivity extends InstallBaseActivity implements View.OnClickListener {
    private String TGA = "BluetoothConnectActivity";

    private ImageButton back,top_finish_all;
    private TextView backText;
    private Context context;

    private LinearLayout searchingView;
    private ListView listView;
    private SimpleAdapter simpleAdapter;
    private CardView relate_view_all_device;

    ProgressDialog pd;

    /**
     * Rows shown by the adapter. Each row holds img, name and mac keys, and the mac of the tapped
     * row is used to look the device up in listDeivces.
     */
    private List<Map<String, Object>> listItems = new ArrayList<>();
    /**
     * Latest scan result per MAC address. A repeat sighting replaces the stored device but adds no
     * new row.
     */
    private Map<String, BLEDevice> listDeivces = new HashMap<>();
    /**
     * Key/value pairs from the device_info JSON reply. Entries are added or overwritten and never
     * cleared here, so a key from an earlier reply stays unless a later reply replaces it.
     */
    private Map<String, String> listDeviceInfo = new HashMap<>();

    /**
     * Device tapped last. contentOfDevice copies its UUID into newDeviceInfo.
     */
    private BLEDevice curBleDevice;
    private InstallControllerData.InstallationType installType;
    private ProductType productType;
    private BluetoothClientBLEV2Adapter mClient;

    /**
     * Record that is registered or handed to the next page. For valves, onCreate replaces this
     * empty Device with the one passed in the intent.
     */
    private Device newDeviceInfo = new Device();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_wifi_controller);
        context = this;

        String iValue = getIntent().getStringExtra(getString(R.string.intent_key_step_type));
        // Enum valueOf throws if the extra is missing or is not an exact constant name, so both
        // type extras must be supplied by the caller.
        installType = InstallControllerData.InstallationType.valueOf(iValue);

        String prodType = getIntent().getStringExtra(getString(R.string.intent_key_product_type));
        productType = ProductType.valueOf(prodType);

        mClient = BleAPI.getAdapter();

        // Only the VALVE flow reads a Device from the intent; other product types keep the empty
        // Device.
        if(productType == ProductType.VALVE){
            Serializable serial = getIntent().getSerializableExtra(getString(R.string.intent_key_device));
            newDeviceInfo = (Device) serial;
        }

        // initView must run before searchBleDevices, because the search callbacks use
        // searchingView, the back controls and the adapter that initView creates.
        fitBothBars();
        initView();
        searchBleDevices();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops a running scan when the screen is no longer visible. Nothing restarts it on
        // return; only the refresh controls start a new search.
        if (mClient != null && mClient.isSearching()){
            mClient.stopSearch();
        }
    }

    private void initView() {
        searchingView = (LinearLayout) findViewById(R.id.searing_view);
        TextView titleView = (TextView) findViewById(R.id.deviceV4);
        listView = (ListView) findViewById(R.id.listView);
        TextView pageNumView = findViewById(R.id.page_num);
        relate_view_all_device = (CardView) findViewById(R.id.relate_view_all_wifi);

        backText = (TextView) findViewById(R.id.top_back_text);
        back = (ImageButton) findViewById(R.id.top_back);
        // The top back button is reused as a refresh control: it gets a refresh icon, and onClick
        // restarts the search instead of leaving the screen.
        back.setBackgroundResource(R.drawable.refresh);
        top_finish_all = (ImageButton) findViewById(R.id.top_finish_all);
        top_finish_all.setOnClickListener(this);
        ((TextView) findViewById(R.id.top_right_text)).setVisibility(View.GONE);

        titleView.setText(getString(R.string.connectBleDeviceInstruction));
        // The step label differs by flow: connectBleProduct shows step 4 of 5, and every other
        // install type shows step 3 of 4.
        if (installType == InstallControllerData.InstallationType.connectBleProduct){
            pageNumView.setText(getString(R.string.installationStep4Of5));
        }else {
            pageNumView.setText(getString(R.string.installationStep3Of4));
        }

        backText.setOnClickListener(this);
        backText.setText(getString(R.string.refresh));
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.progressDialogConnecting));
        // Non-cancelable, so the user cannot dismiss it while a connection or info request is
        // running. Only hideLoading closes it.
        pd.setCancelable(false);

        showBleDeviceList();
    }

    // region ************点击列表，连接device
    private void showBleDeviceList() {
        listDeivces.clear();
        listItems.clear();
        // The adapter maps the img and name keys of each row onto the item views. The mac key is
        // kept in the row but not displayed.
        simpleAdapter = new SimpleAdapter(this, listItems, R.layout.bluetooth_device_item,
                new String[]{"img", "name"}, new int[]{R.id.img, R.id.name});
        listView.setAdapter(simpleAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The position indexes listItems directly, because the adapter was built on this
                // same list.
                Map<String, Object> item = listItems.get(position);
                String mac = (String) item.get("mac");

                curBleDevice = listDeivces.get(mac);
                // The MAC is stored on the adapter's static field, which connectBleDevice's
                // onComplete later reads to address the info request.
                BluetoothClientBLEV2Adapter.connectMac = mac;
                connectBleDevice(mac);
            }
        });
    }

    private void searchBleDevices(){
        // If Bluetooth is not available, only the setup instruction dialog is shown and no scan
        // starts.
        if (!mClient.checkBluetooth()) {
            alertDialogShowBleError(getString(R.string.installationSetupBTInstruction));
            return;
        }
        // Any earlier scan is stopped first so that two searches never feed the list at the same
        // time.
        if (mClient.isSearching()){
            mClient.stopSearch();
        }

        listDeivces.clear();
        listItems.clear();
        // Redraws the now-empty list so that old rows vanish before new results arrive.
        if (simpleAdapter != null) {
            simpleAdapter.notifyDataSetChanged();
        }

        int secondTime = 10000;
        mClient.liveSearch(secondTime,false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BLEDevice>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // While the scan runs, the searching indicator is shown and refresh is
                        // disabled. onError or onComplete reverses this.
                        controlSearchingView(true);
                    }

                    @Override
                    public void onNext(BLEDevice bleDevice) {
                        // A result is listed only when the product is VALVE, its name contains the
                        // valve name marker, and it reports itself available. For any other
                        // product type the list stays empty.
                        if (bleDevice.getDeviceName() != null
                                && productType == ProductType.VALVE
                                && bleDevice.getDeviceName().contains(BluetoothClientBLEV2Adapter.teldevioBleValveName)
                                && bleDevice.isAvailableBleDevice() ){
                            Log.i("searching: ", bleDevice.getDeviceName()   + "， " + bleDevice.getMac() + ", " + bleDevice.getUUID());

                            findBLEDevice(bleDevice);
                        }
                    }

                    @Override public void onError(Throwable e) {
                        Log.e(TGA, "onError: " ,e );
                        controlSearchingView(false);
                    }
                    @Override public void onComplete() {
                        Log.e(TGA, "onComplete: search");
                        controlSearchingView(false);
                    }
                });
    }

    /**
     * Connects to the given MAC. The callbacks are not moved to the main thread here, so onError
     * posts its dialog work through runOnUiThread.
     */
    private void connectBleDevice(String mac){
        if (!mClient.checkBluetooth()) {
            alertDialogShowBleError(getString(R.string.installationSetupBTInstruction));
            return;
        }
        if (mClient.isSearching()){
            mClient.stopSearch();
        }

        // The loading dialog stays up from here until getDeviceInfo, noConnectBleDevice or an
        // error path hides it.
        showLoading();

        int secondTime = 10000;
        mClient.connect(secondTime,mac,true)
                .subscribe( new Observer<String>() {

                    @Override public void onSubscribe(Disposable d) { }
                    @Override
                    public void onNext(String s) { }

                    @Override
                    public void onError(Throwable e) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                hideLoading();
                                alertDialogShowBleError(getString(R.string.failedBtCommunication));
                            }
                        });
                    }
                    @Override
                    public void onComplete() {
                        // A completed stream alone is not treated as success. The link must report
                        // connected before the data characteristic is looked up and the info
                        // request is sent.
                        if (mClient.isConnect()){
                            BluetoothConst.BGCharacteristicContext context = mClient.getCharacteristic(BluetoothConst.BGCharacteristicMode.DATA_CHARACTERISTIC);
                            getDeviceInfo(mClient, context.serviceUUID, context.characteristicUUID, BluetoothClientBLEV2Adapter.connectMac);
                        }else {
                            hideLoading();
                            alertDialogShowBleError(getString(R.string.failedBtCommunication));
                        }
                    }
                });
    }
    // endregion

    // region ************bluetooth search response and parsing
    public void findBLEDevice(BLEDevice bleDevice) {
        // The map entry is updated before the duplicate check. A second sighting of the same MAC
        // therefore refreshes the stored BLEDevice but returns before adding a second row.
        String btMac = bleDevice.getMac();
        boolean contains = listDeivces.containsKey(btMac);
        listDeivces.put(btMac, bleDevice);
        if (contains) {
            return;
        }

        Map<String, Object> item = new HashMap<>();
        int resourceId = R.drawable.icon_bluetooth_valve_small;
        item.put("img", resourceId);
        item.put("name", bleDevice.getDeviceName());
        item.put("mac", btMac);
        listItems.add(item);
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * true: shows the searching view and disables refresh, dimming it to half opacity. false:
     * hides the view and restores full opacity and clicks.
     */
    private void controlSearchingView(boolean flag){
        if(flag){
            searchingView.setVisibility(View.VISIBLE);
            back.setEnabled(false);
            back.setAlpha(0.5f);
            backText.setEnabled(false);
            backText.setAlpha(0.5f);
        }else {
            searchingView.setVisibility(View.GONE);
            back.setEnabled(true);
            back.setAlpha(1f);
            backText.setEnabled(true);
            backText.setAlpha(1f);
        }
    }

    public void showLoading(){
        pd.show();
    }
    public void hideLoading(){
        SpriteUtils.hideDialog(pd);
    }

    public void alertDialogShowBleError(String msg){
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(getString(R.string.okay), null)
                .show();
    }
    /**
     * Shared failure path: closes the loading dialog, shows msg, and drops the link if one is
     * still open.
     */
    public void noConnectBleDevice(String msg){
        hideLoading();
        alertDialogShowBleError(msg);
        if (mClient.isConnect()){
            mClient.disconnect((BluetoothLeConnector.OnConnectListener) null);
        }
    }

    /**
     * Writes "device_info" with a header to the data characteristic. The 5-second timeout turns a
     * silent device into onError. A reply that is empty or lacks "{" causes another write with the
     * same arguments, which is a new subscription.
     */
    public void getDeviceInfo(BluetoothClient mClient, UUID serviceUUID, UUID characteristicUUID, String macAddress) {
        mClient.writeWithHeader(macAddress, serviceUUID, characteristicUUID, "device_info".getBytes(), true )
                .timeout(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        Log.e("about", "start device_info");
                    }

                    @Override
                    public void onNext(String data) {
                        Log.e("about", "s: " + data);
                        try {
                            if (data.equals("") || !data.contains("{")){
                                getDeviceInfo(mClient, serviceUUID,characteristicUUID, macAddress);
                                return;
                            }

                            JSONObject jsonObject = new JSONObject(data);
                            // Every key is copied as a string through optString, so numeric fields
                            // such as zone_num are stored as text and parsed later.
                            Iterator keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = jsonObject.optString(key);
                                listDeviceInfo.put(key, value);
                            }

                            // Serial is required, and the model must contain "-B". For example,
                            // model "V-B2" goes on to handleBleInfo, while "V-A1" is rejected and
                            // the link is dropped.
                            if (listDeviceInfo.get("serial") == null){
                                noConnectBleDevice(getString(R.string.failedGetBleDeviceInfo));
                            }else {
                                String strModel = listDeviceInfo.get("model");
                                if (!strModel.contains("-B")){
                                    noConnectBleDevice(getString(R.string.connectBleDeviceModelError));
                                }else {
                                    handleBleInfo();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            noConnectBleDevice(getString(R.string.failedGetBleDeviceInfo));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Timeouts and write failures end here: the dialog closes, an error is
                        // shown, and the device is disconnected by MAC.
                        Log.e("about", "error: " + e.getMessage());
                        hideLoading();
                        alertDialogShowBleError(getString(R.string.failedGetBleDeviceInfo));
                        if (mClient.isConnect()){
                            mClient.disconnect(macAddress);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.e("about", "onComplete");
                    }
                });
    }

    private void handleBleInfo(){
        switch (productType){
            case VALVE: {
                // Keeps the serial that came in with the intent, because contentOfDevice
                // overwrites it before the rematch comparison.
                String preBleSerial = newDeviceInfo.serial;

                contentOfDevice();

                // -1 means the device is not known. Any other value is passed on to the next page
                // as the device id.
                long isExist = newDeviceInfo.isExisted();

                // 重新匹配时，新的设备信息是否与原设备序列号相同，不相同给出错误提示，不进行匹配
                if (installType == InstallControllerData.InstallationType.rematchBleProduct) {
                    // When rematching, a different serial restores the original one on
                    // newDeviceInfo and aborts through noConnectBleDevice. A matching serial skips
                    // saving and goes straight on.
                    if (!preBleSerial.equals(newDeviceInfo.serial)) {
                        newDeviceInfo.serial = preBleSerial;
                        noConnectBleDevice(getString(R.string.rematchBleDeviceSerialMismatch) );
                    } else {
                        hideLoading();
                        gotoNextPage(newDeviceInfo.serial, isExist);
                    }

                } else {
                    // For new installs, a known device goes straight to the next page with its id,
                    // and an unknown one is saved on the server first.
                    if (isExist != -1) { // 设备已存在
                        hideLoading();
                        gotoNextPage(newDeviceInfo.serial, isExist);
                    } else {
                        addDevice();
                    }
                }
            } break;
            default: break;

        }
    }

    /**
     * Copies the reply into newDeviceInfo only when a serial is present. sw_version and category
     * are overwritten only when non-empty, so earlier values survive. zone_num is parsed as an
     * int, status is forced to SETUP, and the UUID comes from the tapped device.
     */
    private void contentOfDevice(){
        // region **************update device
        if (listDeviceInfo.get("serial") != null){
            newDeviceInfo.serial = listDeviceInfo.get("serial");
            newDeviceInfo.version = listDeviceInfo.get("version");
            String swV = listDeviceInfo.get("sw_version");
            if (!TextUtils.isEmpty(swV)){
                newDeviceInfo.sw_version = swV;
            }
            newDeviceInfo.model = listDeviceInfo.get("model");
            String category_str= listDeviceInfo.get("category");
            if (!TextUtils.isEmpty(category_str)){
                // Category text must be an exact DeviceCategory constant name, or valueOf throws.
                newDeviceInfo.category = Device.DeviceCategory.valueOf(category_str);
            }
            newDeviceInfo.zone_num = Integer.parseInt(listDeviceInfo.get("zone_num"));
            newDeviceInfo.status = Device.DeviceStatus.SETUP;

            newDeviceInfo.uuid = curBleDevice.getUUID();
        }
    }
    private void addDevice(){
        // On success, the serial and id from the saved Device returned to the listener go to the
        // next page. The error handler posts its UI work to a Handler on the main looper.
        newDeviceInfo.save(new Response.Listener<Device>() {
            @Override
            public void onResponse(Device device) {
                hideLoading();
                gotoNextPage(device.serial, device.id);
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(final VolleyError error) {
                Runnable r = new Runnable() {
                    @Override public void run() {
                        hideLoading();
                        alertDialogShowBleError(error.getMessage());
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.post(r);
            }
        });

    }

    /**
     * Opens ConnectBleDeviceActivity at the confirm step with the serial, device id, and the
     * install and product types as strings. finish removes this screen so back does not return to
     * the scan.
     */
    private void gotoNextPage(String serial, long deviceId){
        Intent intent;
        intent = new Intent(this, ConnectBleDeviceActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putCharSequence(getString(R.string.intent_key_common_serial), serial);
        intent.putExtras(mBundle);
        intent.putExtra(getString(R.string.intent_key_common_device_id), deviceId);
        InstallControllerData.ConnectStep pageNum = InstallControllerData.ConnectStep.confirm;
        intent.putExtra(getString(R.string.intent_key_page_num), pageNum.toValue());
        intent.putExtra(getString(R.string.intent_key_step_type), installType.toString());
        intent.putExtra(getString(R.string.intent_key_product_type), productType.toString());

        startActivity(intent);
        finish();
    }
    // endregion

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the refresh icon and its text restart the scan.
            case R.id.top_back: case R.id.top_back_text: {
                searchBleDevices();
            } break;
            default: break;
        }
    }
}
