/*
 * A single shared instance that stores, in the private preferences file "permission_data", whether
 * each of the location, Bluetooth and notification permissions is still on its first request. init
 * has to run first, as Application.onCreate does. Until then every getter returns true and every
 * setter does nothing. Once initialised, each flag reads true until it is set otherwise.
 */
package com.teldevio.home.app;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionPF {
    private static final String DATABASE_NAME = "permission_data";
    private static final String KEY_LOCATION_FIRST_REQUESTED = "location_first_requested";
    private static final String KEY_BLUETOOTH_FIRST_REQUESTED = "bluetooth_first_requested";
    private static final String KEY_NOTIFICATION_FIRST_REQUESTED = "notification_first_requested";
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final PermissionPF permission_instance = new PermissionPF();
    
    /**
     * Null until init. It is opened through the application context, so it does not hold on to
     * whatever context init was given.
     */
    private SharedPreferences sharedPreferences;
    
    public static PermissionPF getInstance() {
        return permission_instance;
    }
    
    /**
     * 初始化，在Application中调用
     */
    public void init(Context context) {
        // Only the first init opens the preferences. Later calls change nothing.
        if (sharedPreferences == null) {
            sharedPreferences = context.getApplicationContext().getSharedPreferences(DATABASE_NAME, Context.MODE_PRIVATE);
        }
    }
    
    /**
     * 位置权限第一次请求是在等待系统弹框
     */
    public boolean isLocationFirstRequest() {
        // The default of true means a key that was never written counts as a first request.
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(KEY_LOCATION_FIRST_REQUESTED, true);
        }
        return true; // 默认值，如果未初始化则返回 true
    }
    
    public void setLocationFirstRequest(boolean isFirstRequest) {
        if (sharedPreferences == null) {
            return; // 未初始化则不设置
        }
        // apply updates the in-memory value at once and writes it to disk in the background.
        sharedPreferences.edit().putBoolean(KEY_LOCATION_FIRST_REQUESTED, isFirstRequest).apply();
    }
    
    /**
     * 蓝牙权限第一次请求是在等待系统弹框
     */
    public boolean isBluetoothFirstRequest() {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(KEY_BLUETOOTH_FIRST_REQUESTED, true);
        }
        return true; // 默认值，如果未初始化则返回 true
    }
    
    public void setBluetoothFirstRequest(boolean isFirstRequest) {
        if (sharedPreferences == null) {
            return; // 未初始化则不设置
        }
        sharedPreferences.edit().putBoolean(KEY_BLUETOOTH_FIRST_REQUESTED, isFirstRequest).apply();
    }
    
    /**
     * 通知权限第一次请求是在等待系统弹框
     */
    public boolean isNotificationFirstRequest() {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(KEY_NOTIFICATION_FIRST_REQUESTED, true);
        }
        return true; // 默认值，如果未初始化则返回 true
    }
    
    public void setNotificationFirstRequest(boolean isFirstRequest) {
        if (sharedPreferences == null) {
            return; // 未初始化则不设置
        }
        sharedPreferences.edit().putBoolean(KEY_NOTIFICATION_FIRST_REQUESTED, isFirstRequest).apply();
    }
}
