package com.teldevio.home.activity;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's own Wi-Fi: turns it on and lists the networks it sees.
 */
public class WifiAdmin {

    private WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Turns Wi-Fi on when it is off.
     */
    public void openNetCard() {
        if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Starts a new scan and returns the results of the last one finished; null without Wi-Fi.
     */
    public List<ScanResult> getWifiList() {
        if (mWifiManager == null) return null;
        mWifiManager.startScan();
        return mWifiManager.getScanResults();
    }
}
