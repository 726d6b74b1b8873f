/*
 * Declares a Bluetooth LE client. It scans for devices, connects and disconnects by key, writes to
 * and subscribes to characteristics named by service and characteristic UUIDs, and checks
 * permissions and adapter state. Search, connect, write and notify calls return RxJava
 * Observables, so callers get results by subscribing to them. The other calls return their answer
 * directly.
 */
package com.teldevio.home.utils.ble.originV2;

import com.teldevio.home.utils.ble.BluetoothConst;
import com.teldevio.home.utils.ble.bean.BLEDevice;
import com.teldevio.home.utils.ble.callback.BaseResultCallback;

import io.reactivex.Observable;

import java.util.UUID;

public interface BluetoothClient {

    void stopSearch();

    boolean isSearching();

    void clean(String mac);

    void cleanAll();

    Observable<BLEDevice> search(final int timeout, boolean allow_iOS);

    Observable<BLEDevice> liveSearch(final int timeout, boolean allow_iOS);

    /**
     * The key names the device to connect to. TeldevioNetworkModel passes the adapter's connectMac
     * as the key when writing.
     */
    Observable<String> connect(final String key);

    Observable<String> connect(final int connectTimeOut, final String key, final boolean connectSucceedEmitAtOnce);

    boolean isConnect();

    int getConnectStatus();

    void setConnectStatus(boolean connectStatus);

    /**
     * The bytes go to the characteristic uuid within the service serviceUUID on the device named
     * by key. The outcome arrives as String emissions or an error on the returned Observable.
     */
    Observable<String> write(final String key, final UUID serviceUUID, final UUID uuid, final byte[] bytes);

    Observable<String> writeWithHeader(final String key, final UUID serviceUUID, final UUID uuid, final byte[] bytes, final boolean addHeader);

    Observable<String> registerNotify(final String key, final UUID serviceUUID, final UUID uuid, final BaseResultCallback<byte[]> baseResultCallback);

    Observable<String> unRegisterNotify(final String key, final UUID serviceUUID, final UUID uuid);

    void reConnect(final int timeout, String key, final boolean connectSucceedEmitAtOnce);

    void disconnect(String key);

    void disconnect(BluetoothLeConnector.OnConnectListener onConnectListener);

    String getConnectedBleName();

    boolean checkBluetoothPermission();

    boolean checkLoactionPermission();

    Boolean checkBluetooth();

    Boolean initializeAndCheckBluetooth();

    BluetoothConst.BGCharacteristicContext getCharacteristic(BluetoothConst.BGCharacteristicMode bgCharacteristicMode );

    void closeBluetooth();

    Boolean openBluetooth();
}
