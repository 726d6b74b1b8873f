/*
 * Android service that listens for Bluetooth adapter state broadcasts and ACL link broadcasts for
 * as long as it exists. It forwards them to the rest of the app as BluetoothEvent posts on the
 * EventBus and updates BleAPI's connection state. The receiver is registered in onCreate and
 * unregistered in onDestroy. The service offers no binding, so it runs only when started.
 */
package com.teldevio.home.utils.ble;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.teldevio.home.serverAPI.BleAPI;

import org.greenrobot.eventbus.EventBus;

public class BluetoothManagerService extends Service {

    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Intermediate states such as turning on or turning off fall through both branches
                // and post nothing. ERROR is the default when the extra is missing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    EventBus.getDefault().post(new BluetoothEvent(BluetoothEvent.STATE_ON, null, null));
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // Connectors are cleared before the OFF event is posted, so subscribers see
                    // them already gone.
                    BleAPI.cleanAllConnector();
                    EventBus.getDefault().post(new BluetoothEvent(BluetoothEvent.STATE_OFF, null, null));
                }
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // An ACL link is reported as DEVICE_PHYSICAL_CONNECTED rather than
                // DEVICE_CONNECTED, with the connection flag set first.
                BleAPI.setConnectStatus(true);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                EventBus.getDefault().post(new BluetoothEvent(BluetoothEvent.DEVICE_PHYSICAL_CONNECTED, getDeviceName(device), getDeviceAddress(device)));
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // The connection flag is cleared before DEVICE_DISCONNECTED is posted.
                BleAPI.setConnectStatus(false);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                EventBus.getDefault().post(new BluetoothEvent(BluetoothEvent.DEVICE_DISCONNECTED, getDeviceName(device), getDeviceAddress(device)));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // this service instance.
        registerReceiver(bleReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bleReceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients must start the service.
        return null;
    }

    private String getDeviceName(BluetoothDevice device) {
        // On Android 12 and later, reading the name needs BLUETOOTH_CONNECT. Without it a placeholder
        // is returned, never the real name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            return device.getName();
        } else {
            return "Unknown Device";
        }
    }

    private String getDeviceAddress(BluetoothDevice device) {
        // On Android 12 and later the address likewise needs BLUETOOTH_CONNECT, and a placeholder
        // stands in without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            return device.getAddress();
        } else {
            return "Unknown Address";
        }
    }
}
