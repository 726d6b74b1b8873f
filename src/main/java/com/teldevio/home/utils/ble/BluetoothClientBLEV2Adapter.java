/*
 * Implements the client on Android's LE scanner, with one BluetoothLeConnector for each device
 * address, stored in the link table that the shared initialization holds. Scans, connects and link
 * changes are wrapped in RxJava Observables whose work runs through the initialization's
 * runOnMain. Timeouts are Runnables posted to its handler and removed once the outcome is known.
 * Each new link gets a LinkListener. It keeps the shared connect status at the highest state among
 * all links, takes the link out on disconnect or error, and, once services are found, records
 * connectMac and posts the connected event. Writes and notify requests look the link up by address
 * and pass the work on to it.
 */
package com.teldevio.home.utils.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.teldevio.home.utils.ble.bean.BLEDevice;
import com.teldevio.home.utils.ble.callback.BaseResultCallback;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;
import com.teldevio.home.utils.ble.originV2.BluetoothLeConnector;
import com.teldevio.home.utils.ble.originV2.BluetoothLeInitialization;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;

/**
 * BluetoothClient on Android's Bluetooth LE API. Links are kept in the shared
 * BluetoothLeInitialization, so every client sees the same devices. When a link is ready the
 * client posts BluetoothEvent.DEVICE_CONNECTED; notifications that answer no request go to
 * BleMessage.
 */
public class BluetoothClientBLEV2Adapter implements BluetoothClient {

    private static final String TAG = "BluetoothClientBLEV2";
    /**
     * A table entry's leading group joined to this suffix gives a full UUID on the Bluetooth base.
     */
    private static final String SIG_BASE_UUID = "-0000-1000-8000-00805f9b34fb";
    /**
     * Ten seconds; the one-argument connect uses it.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;

    /**
     * Address of the device the screens talk to; "" when none.
     */
    public static String connectMac = "";

    /**
     * Both UUIDs come from the table's data-characteristic entry when the class loads, so the
     * table must hold one, because findCharacteristic returns null otherwise.
     */
    public static final UUID SERVICE_UUID = dataCharacteristic().serviceUUID;
    public static final UUID CHARACTERISTIC_UUID = dataCharacteristic().characteristicUUID;

    // Scan filters: a device's advertised name contains the word of its product type. Controller,
    // valve and sensor use the words of their Wi-Fi access points.
    public static final String teldevioBleControllerName = "Teldevio_IRC";
    public static final String teldevioBleValveName = "Teldevio_HFT";
    public static final String teldevioBleSensorName = "Teldevio_PLS";
    public static final String teldevioBleHubName = "Teldevio_HUB";
    public static final String teldevioBlePumpName = "Teldevio_PMP";

    /**
     * Shared with every other client: the adapter, the main handler, the link table and the
     * connect status all come from here.
     */
    private final BluetoothLeInitialization initialization;

    // The running scan of this client, changed on the main thread only.
    private ScanCallback scanCallback;
    /**
     * Completed by stopSearch, so the subscriber of a scan finishes when the timeout, a new scan
     * or a caller stops it.
     */
    private ObservableEmitter<BLEDevice> scanEmitter;
    /**
     * volatile, because isSearching may be read from any thread while the scan code changes the
     * flag through runOnMain.
     */
    private volatile boolean searching;
    /**
     * Always the same Runnable instance, so removeCallbacks can find and cancel the pending
     * timeout.
     */
    private final Runnable scanTimeout = this::stopSearch;

    public BluetoothClientBLEV2Adapter(BluetoothLeInitialization initialization) {
        this.initialization = initialization;
    }

    private static BluetoothConst.BGCharacteristicContext dataCharacteristic() {
        return findCharacteristic(BluetoothConst.BGCharacteristicMode.DATA_CHARACTERISTIC);
    }

    /**
     * The table holds the short forms; the full UUIDs are built on the Bluetooth base UUID.
     */
    private static BluetoothConst.BGCharacteristicContext findCharacteristic(BluetoothConst.BGCharacteristicMode mode) {
        // The first entry with the mode wins; a mode with no entry gives null.
        for (BluetoothConst.UUIDInfo info : BluetoothConst.CHARACTERISTIC_UUIDS) {
            if (info.mode == mode) {
                return new BluetoothConst.BGCharacteristicContext(
                        UUID.fromString(info.serviceUUID + SIG_BASE_UUID),
                        UUID.fromString(info.characteristicUUID + SIG_BASE_UUID));
            }
        }
        return null;
    }

    // region scan

    @Override
    public void stopSearch() {
        initialization.runOnMain(() -> {
            ScanCallback callback = scanCallback;
            ObservableEmitter<BLEDevice> emitter = scanEmitter;
            // When no scan is running there is nothing to stop, so a repeated call, such as a
            // caller's stop after the timeout, does nothing.
            if (callback == null) {
                return;
            }
            // The pending timeout is removed; otherwise, since it calls stopSearch, it could later
            // stop a scan that started after this one.
            initialization.getHandler().removeCallbacks(scanTimeout);
            // The fields are cleared before stopScan and onComplete, so any later callback or
            // repeated stop sees that no scan is running.
            scanCallback = null;
            scanEmitter = null;
            searching = false;
            BluetoothAdapter adapter = initialization.getBluetoothAdapter();
            BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner != null) {
                try {
                    // A failure here, such as an adapter that is off or a missing permission, is
                    // only logged, and the subscriber still completes below.
                    scanner.stopScan(callback);
                } catch (IllegalStateException | SecurityException e) {
                    Log.w(TAG, "stopScan: " + e.getMessage());
                }
            }
            emitter.onComplete();
        });
    }

    @Override
    public boolean isSearching() {
        return searching;
    }

    /**
     * Emits each device once, then completes after timeout ms. allow_iOS has no use on Android.
     */
    @Override
    public Observable<BLEDevice> search(int timeout, boolean allow_iOS) {
        return scan(timeout, false);
    }

    /**
     * Emits every advertisement seen, repeats included, then completes after timeout ms.
     */
    @Override
    public Observable<BLEDevice> liveSearch(int timeout, boolean allow_iOS) {
        return scan(timeout, true);
    }

    /**
     * Observable.create is lazy: nothing scans until someone subscribes, and each subscription
     * starts a scan of its own.
     */
    private Observable<BLEDevice> scan(int timeout, boolean live) {
        return Observable.create(emitter -> initialization.runOnMain(() -> {
            // Ends any earlier scan of this client before the fields are taken over for this one.
            stopSearch();
            BluetoothAdapter adapter = initialization.getBluetoothAdapter();
            // A missing or switched-off adapter gives no scanner, and the subscriber gets an error
            // instead of results.
            BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                emitter.tryOnError(new IllegalStateException("Bluetooth is off"));
                return;
            }
            // Addresses already emitted by this scan; checked only when live is false.
            Set<String> seen = new HashSet<>();
            ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BLEDevice device = toBleDevice(result);
                    // For example, a device that advertises three times is emitted once by search
                    // and three times by liveSearch.
                    if (live || seen.add(device.getMac())) {
                        emitter.onNext(device);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Batched results go through onScanResult one at a time, so the same repeat
                    // filter applies to them.
                    for (ScanResult result : results) {
                        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Moves to the main thread before touching the fields; the check against this
                    // keeps the failure of an old scan from clearing a newer scan's state.
                    initialization.runOnMain(() -> {
                        if (scanCallback == this) {
                            initialization.getHandler().removeCallbacks(scanTimeout);
                            scanCallback = null;
                            scanEmitter = null;
                            searching = false;
                        }
                        emitter.tryOnError(new IllegalStateException("Scan failed, code " + errorCode));
                    });
                }
            };
            // Recorded before startScan, so stopSearch and the timeout can find this scan.
            scanCallback = callback;
            scanEmitter = emitter;
            searching = true;
            // Disposing the subscription stops the scan only while it is still the current one; a
            // newer scan from the same client keeps running.
            emitter.setCancellable(() -> initialization.runOnMain(() -> {
                if (scanCallback == callback) {
                    stopSearch();
                }
            }));
            // timeout is in ms; 5000, for example, stops the scan and completes the subscriber
            // after five seconds unless something stops it sooner.
            initialization.getHandler().postDelayed(scanTimeout, timeout);
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            try {
                // No filters are passed, so every advertisement reaches the callback and callers
                // filter by name; low-latency mode scans most often.
                scanner.startScan(null, settings, callback);
            } catch (SecurityException e) {
                // Without the scan permission the setup is undone as in stopSearch, but the
                // subscriber gets the error instead of onComplete.
                initialization.getHandler().removeCallbacks(scanTimeout);
                scanCallback = null;
                scanEmitter = null;
                searching = false;
                emitter.tryOnError(e);
            }
        }));
    }

    /**
     * The advertised name, else the name the system knows. A device counts as available when it
     * advertises as connectable: one that is linked to another phone does not.
     */
    private static BLEDevice toBleDevice(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        // The advertised name comes first; the system's cached name can need the connect
        // permission, hence the SecurityException catch.
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException e) {
                name = null;
            }
        }
        // ScanResult has no isConnectable before Android 8, so every device counts as available on
        // those versions.
        boolean connectable = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || result.isConnectable();
        // The address is passed twice: it serves as the device's identifier as well as its MAC.
        return new BLEDevice(name, device.getAddress(), device.getAddress(), connectable);
    }

    // endregion

    // region links

    @Override
    public void clean(String mac) {
        initialization.runOnMain(() -> {
            // remove rather than get, so the closed link also leaves the table; a null or unknown
            // address only refreshes the status.
            BluetoothLeConnector connector = mac == null ? null : initialization.getConnectors().remove(mac);
            if (connector != null) {
                connector.close();
            }
            updateStatus();
        });
    }

    @Override
    public void cleanAll() {
        initialization.runOnMain(() -> {
            // Copied and then cleared, so the table is already empty while the links close and the
            // status below comes out disconnected.
            List<BluetoothLeConnector> connectors = new ArrayList<>(initialization.getConnectors().values());
            initialization.getConnectors().clear();
            for (BluetoothLeConnector connector : connectors) {
                connector.close();
            }
            updateStatus();
        });
    }

    @Override
    public Observable<String> connect(String key) {
        return connect(DEFAULT_CONNECT_TIMEOUT, key, false);
    }

    /**
     * Emits the address and completes once the link is ready (notifications on), or fails after
     * connectTimeOut ms. A link that is already ready is reported at once. emitAtOnce adds
     * nothing: the result is always emitted as soon as it is known.
     */
    @Override
    public Observable<String> connect(int connectTimeOut, String key, boolean connectSucceedEmitAtOnce) {
        return Observable.create(emitter -> initialization.runOnMain(() -> {
            BluetoothAdapter adapter = initialization.getBluetoothAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                emitter.tryOnError(new IllegalStateException("Bluetooth is off"));
                return;
            }
            // checkBluetoothAddress accepts only the upper-case, colon-separated form, so a device
            // name or a lower-case address fails here.
            if (key == null || !BluetoothAdapter.checkBluetoothAddress(key)) {
                emitter.tryOnError(new IllegalArgumentException("Not a device address: " + key));
                return;
            }
            ConcurrentHashMap<String, BluetoothLeConnector> connectors = initialization.getConnectors();
            BluetoothLeConnector connector = connectors.get(key);
            // A link that is already ready is reported without being touched, and the connected
            // event is posted again.
            if (connector != null && connector.isReady()) {
                updateStatus();
                postConnected(key, connector);
                emitter.onNext(key);
                emitter.onComplete();
                return;
            }
            // A new link goes into the table before it connects, so the status and other callers
            // see it while it is pending; its LinkListener keeps the table and the status current.
            if (connector == null) {
                connector = new BluetoothLeConnector(initialization, adapter.getRemoteDevice(key),
                        SERVICE_UUID, CHARACTERISTIC_UUID, BleMessage::getBleMessage);
                connectors.put(key, connector);
                connector.connect(new LinkListener(key, connector));
            }
            // An effectively final copy for the lambdas and the listener below.
            BluetoothLeConnector link = connector;
            // Runs after connectTimeOut ms unless an outcome removes it first; a link that is
            // still not ready by then is closed, taken out of the table and reported as timed out.
            Runnable timeoutTask = () -> {
                if (!link.isReady()) {
                    drop(key, link);
                    emitter.tryOnError(new TimeoutException("Connect timed out"));
                }
            };
            // Gives the link a listener tied to this subscriber: every outcome cancels the timeout
            // and ends the subscription.
            link.connect(new BluetoothLeConnector.OnConnectListener() {
                // A link alone is not enough; the subscriber waits for service discovery.
                @Override
                public void onConnect() {
                }

                @Override
                public void onDisconnect() {
                    initialization.getHandler().removeCallbacks(timeoutTask);
                    emitter.tryOnError(new IllegalStateException("Device disconnected"));
                }

                // Service discovery is what this client treats as ready, so the address is emitted
                // here.
                @Override
                public void onServiceDiscover(BluetoothGatt gatt) {
                    initialization.getHandler().removeCallbacks(timeoutTask);
                    emitter.onNext(key);
                    emitter.onComplete();
                }

                @Override
                public void onError(String errorMsg) {
                    initialization.getHandler().removeCallbacks(timeoutTask);
                    emitter.tryOnError(new IllegalStateException(errorMsg));
                }
            });
            // A timeout is set only while the link is still pending; a link that is already
            // finished or closed needs none.
            if (!link.isClosed() && !link.isReady()) {
                initialization.getHandler().postDelayed(timeoutTask, connectTimeOut);
            }
            updateStatus();
        }));
    }

    /**
     * Keeps the shared status and the link table in step with one link.
     */
    private class LinkListener implements BluetoothLeConnector.OnConnectListener {
        private final String mac;
        private final BluetoothLeConnector connector;

        LinkListener(String mac, BluetoothLeConnector connector) {
            this.mac = mac;
            this.connector = connector;
        }

        @Override
        public void onConnect() {
            updateStatus();
        }

        /**
         * A lost or failed link leaves the table, so the next connect to that address builds a
         * fresh link.
         */
        @Override
        public void onDisconnect() {
            drop(mac, connector);
        }

        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            // The status is refreshed before the event is posted, so listeners that read
            // getConnectStatus see the link as ready.
            updateStatus();
            postConnected(mac, connector);
        }

        @Override
        public void onError(String errorMsg) {
            drop(mac, connector);
        }
    }

    private void drop(String mac, BluetoothLeConnector connector) {
        connector.close();
        // The two-argument remove takes the entry out only while it still maps to this connector,
        // so a newer link for the same address stays.
        initialization.getConnectors().remove(mac, connector);
        updateStatus();
    }

    private void postConnected(String mac, BluetoothLeConnector connector) {
        // The link that is ready is the one the screens talk to.
        connectMac = mac;
        // The event carries the link's name and address.
        EventBus.getDefault().post(new BluetoothEvent(BluetoothEvent.DEVICE_CONNECTED, connector.getName(), mac));
    }

    /**
     * The best state among the links: 2 if one is ready, 1 if one is connecting, else 0.
     */
    private void updateStatus() {
        // Relies on the state constants rising as a link progresses; an empty table leaves the
        // status at STATE_DISCONNECTED.
        int status = BluetoothLeConnector.STATE_DISCONNECTED;
        for (BluetoothLeConnector connector : initialization.getConnectors().values()) {
            status = Math.max(status, connector.getState());
        }
        initialization.setConnectStatus(status);
    }

    @Override
    public boolean isConnect() {
        // Reads the shared status, so it is true when any link of any client is ready.
        return getConnectStatus() == BluetoothLeConnector.STATE_CONNECTED;
    }

    @Override
    public int getConnectStatus() {
        return initialization.getConnectStatus();
    }

    /**
     * Set from the system's link broadcasts.
     */
    @Override
    public void setConnectStatus(boolean connectStatus) {
        // Overwrites the status worked out from the links until the next updateStatus.
        initialization.setConnectStatus(connectStatus ? BluetoothLeConnector.STATE_CONNECTED : BluetoothLeConnector.STATE_DISCONNECTED);
    }

    private Observable<String> send(String key, UUID serviceUUID, UUID uuid, byte[] bytes, boolean header, int replyMode) {
        // defer looks the link up at subscription rather than when send is called, so a link made
        // in between is found.
        return Observable.defer(() -> {
            BluetoothLeConnector connector = key == null ? null : initialization.getConnectors().get(key);
            if (connector == null) {
                // A missing link is reported to the subscriber as an error rather than thrown to
                // the caller.
                return Observable.error(new IllegalStateException("Device not connected: " + key));
            }
            return connector.send(serviceUUID, uuid, bytes, header, replyMode);
        });
    }

    /**
     * Writes the bytes as they are and emits the device's reply if one comes within 5 s, then
     * completes.
     */
    @Override
    public Observable<String> write(String key, UUID serviceUUID, UUID uuid, byte[] bytes) {
        return send(key, serviceUUID, uuid, bytes, false, BluetoothLeConnector.REPLY_OPTIONAL);
    }

    /**
     * Writes the bytes behind a length header. Callers pass whether they wait for a reply: then
     * the reply is emitted before completion, else the Observable completes once the bytes are
     * written.
     */
    @Override
    public Observable<String> writeWithHeader(String key, UUID serviceUUID, UUID uuid, byte[] bytes, boolean addHeader) {
        // addHeader chooses only the reply mode; the length header is always added.
        return send(key, serviceUUID, uuid, bytes, true,
                addHeader ? BluetoothLeConnector.REPLY_REQUIRED : BluetoothLeConnector.REPLY_NONE);
    }

    @Override
    public Observable<String> registerNotify(String key, UUID serviceUUID, UUID uuid, BaseResultCallback<byte[]> baseResultCallback) {
        return Observable.create(emitter -> initialization.runOnMain(() -> {
            BluetoothLeConnector connector = key == null ? null : initialization.getConnectors().get(key);
            // A false result from registerNotify becomes an error, just as a missing link does.
            if (connector != null && connector.registerNotify(serviceUUID, uuid, baseResultCallback)) {
                emitter.onComplete();
            } else {
                emitter.tryOnError(new IllegalStateException("Notify not available: " + uuid));
            }
        }));
    }

    @Override
    public Observable<String> unRegisterNotify(String key, UUID serviceUUID, UUID uuid) {
        return Observable.create(emitter -> initialization.runOnMain(() -> {
            BluetoothLeConnector connector = key == null ? null : initialization.getConnectors().get(key);
            if (connector != null && connector.unRegisterNotify(serviceUUID, uuid)) {
                emitter.onComplete();
            } else {
                emitter.tryOnError(new IllegalStateException("Notify not available: " + uuid));
            }
        }));
    }

    /**
     * key is a device address (a BLEDevice's uuid); any other key is looked for in the names of
     * the devices a scan finds. The result arrives as BluetoothEvent.DEVICE_CONNECTED.
     */
    @Override
    public void reConnect(int timeout, String key, boolean connectSucceedEmitAtOnce) {
        // A null or empty key is ignored without a log.
        if (key == null || key.isEmpty()) {
            return;
        }
        Observable<String> link;
        if (BluetoothAdapter.checkBluetoothAddress(key)) {
            link = connect(timeout, key, connectSucceedEmitAtOnce);
        } else {
            // The first device whose name contains key is taken; a scan that ends without a match
            // completes quietly and nothing is connected.
            link = search(timeout, false)
                    .filter(device -> device.getDeviceName() != null && device.getDeviceName().contains(key))
                    .firstElement()
                    .toObservable()
                    .flatMap(device -> connect(timeout, device.getMac(), connectSucceedEmitAtOnce));
        }
        // Subscribed here and never disposed; the outcome is only logged, so callers learn of
        // success through the connected event.
        link.subscribe(mac -> Log.d(TAG, "Reconnected " + mac),
                e -> Log.w(TAG, "Reconnect failed: " + e.getMessage()));
    }

    @Override
    public void disconnect(String key) {
        initialization.runOnMain(() -> {
            BluetoothLeConnector connector = key == null ? null : initialization.getConnectors().get(key);
            if (connector != null) {
                // Does nothing for an unknown key, and no listener of its own is passed.
                connector.disconnect(null);
            }
        });
    }

    /**
     * Ends every link; the listener (may be null) hears onDisconnect once all are down.
     */
    @Override
    public void disconnect(BluetoothLeConnector.OnConnectListener onConnectListener) {
        initialization.runOnMain(() -> {
            List<BluetoothLeConnector> connectors = new ArrayList<>(initialization.getConnectors().values());
            if (connectors.isEmpty()) {
                // With no links, the listener hears onDisconnect at once.
                if (onConnectListener != null) {
                    onConnectListener.onDisconnect();
                }
                return;
            }
            // A one-element array so the anonymous listeners can share a count; for example, three
            // links need three onDisconnect reports before the caller's listener fires.
            int[] left = {connectors.size()};
            for (BluetoothLeConnector connector : connectors) {
                connector.disconnect(new BluetoothLeConnector.OnConnectListener() {
                    @Override
                    public void onConnect() {
                    }

                    @Override
                    public void onDisconnect() {
                        left[0]--;
                        if (left[0] == 0 && onConnectListener != null) {
                            onConnectListener.onDisconnect();
                        }
                    }

                    @Override
                    public void onServiceDiscover(BluetoothGatt gatt) {
                    }

                    @Override
                    public void onError(String errorMsg) {
                    }
                });
            }
        });
    }

    /**
     * Name of a ready device, "" when none.
     */
    @Override
    public String getConnectedBleName() {
        // When several links are ready, the map's iteration order decides which name is returned.
        for (BluetoothLeConnector connector : initialization.getConnectors().values()) {
            if (connector.isReady()) {
                return connector.getName();
            }
        }
        return "";
    }

    // endregion

    // region adapter and permissions

    @Override
    public boolean checkBluetoothPermission() {
        // Android 12 brought separate runtime scan and connect permissions; earlier versions check
        // the install-time BLUETOOTH and BLUETOOTH_ADMIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return isGranted(Manifest.permission.BLUETOOTH_SCAN) && isGranted(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return isGranted(Manifest.permission.BLUETOOTH) && isGranted(Manifest.permission.BLUETOOTH_ADMIN);
    }

    @Override
    public boolean checkLoactionPermission() {
        // Only fine location is checked; scans on versions before Android 12 need location
        // permission.
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean isGranted(String permission) {
        Context context = initialization.getContext();
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when Bluetooth is on.
     */
    @Override
    public Boolean checkBluetooth() {
        return initialization.isEnabled();
    }

    @Override
    public Boolean initializeAndCheckBluetooth() {
        // isEnabled is asked only when initialize succeeds.
        return initialization.initialize() && initialization.isEnabled();
    }

    @Override
    public BluetoothConst.BGCharacteristicContext getCharacteristic(BluetoothConst.BGCharacteristicMode bgCharacteristicMode) {
        // Gives null for a mode that has no entry in the table.
        return findCharacteristic(bgCharacteristicMode);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void closeBluetooth() {
        BluetoothAdapter adapter = initialization.getBluetoothAdapter();
        if (adapter != null) {
            try {
                // disable is deprecated and does not switch Bluetooth off for apps on Android 13
                // and later; a missing permission is only logged.
                adapter.disable();
            } catch (SecurityException e) {
                Log.w(TAG, "disable: " + e.getMessage());
            }
        }
    }

    /**
     * True when Bluetooth is on or could be switched on; Android 13 and later let apps only ask
     * the user, so there it is true only when Bluetooth is already on.
     */
    @Override
    @SuppressWarnings("deprecation")
    public Boolean openBluetooth() {
        BluetoothAdapter adapter = initialization.getBluetoothAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled()) {
            return true;
        }
        try {
            // enable reports whether the switch-on started, not that Bluetooth is already on; a
            // missing permission gives false.
            return adapter.enable();
        } catch (SecurityException e) {
            return false;
        }
    }

    // endregion
}
