package com.teldevio.home.utils.ble.originV2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide Bluetooth LE state: the system adapter and the open links by MAC address. Every
 * BluetoothClient built on this instance sees the same links, so a new client can tell whether
 * a device is already connected.
 */
public class BluetoothLeInitialization {

    private static BluetoothLeInitialization instance;

    private final Context context;
    // All link state is read and changed on the main thread only.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConcurrentHashMap<String, BluetoothLeConnector> connectors = new ConcurrentHashMap<>();
    private BluetoothAdapter bluetoothAdapter;
    private volatile int connectStatus = 0;

    private BluetoothLeInitialization(Context context) {
        this.context = context;
    }

    public static synchronized BluetoothLeInitialization getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new BluetoothLeInitialization(appContext);
        }
        return instance;
    }

    /**
     * False when the phone has no Bluetooth.
     */
    public boolean initialize() {
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                bluetoothAdapter = manager.getAdapter();
            }
        }
        return bluetoothAdapter != null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        initialize();
        return bluetoothAdapter;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Runs at once on the main thread, else posts there.
     */
    public void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public ConcurrentHashMap<String, BluetoothLeConnector> getConnectors() {
        return connectors;
    }

    /**
     * 0 disconnected, 1 connecting, 2 connected.
     */
    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }
}
