package com.teldevio.home.utils.ble.callback;

/**
 * Receives the results of a BLE operation, such as each value of a registered notification.
 */
public interface BaseResultCallback<T> {

    void onSuccess(T result);

    void onFail(String errorMsg);
}
