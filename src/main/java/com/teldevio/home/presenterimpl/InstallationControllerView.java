/*
 * Callbacks the installation presenter uses to drive its screen: loading state, connect-timer
 * control, navigation with the parsed device-info map, and the error or choice dialogs that each
 * search outcome ends in.
 */
package com.teldevio.home.presenterimpl;

import com.teldevio.home.spriteData.ProductType;

import java.util.Map;

public interface InstallationControllerView {
    void showLoading();
    void hideLoading();
    void gotoDeviceWifiControlAct(Map<String, String> deviceInfo);
    void alertDialogShowNoDevice(boolean isUnknownWifi,ProductType productType);
    void alertDialogDeviceShow(String homeWifissid,ProductType productType);
    void alertDialogShowInCorrectSerial();
    void alertDialogUnexpectedError(int code);
    void successAddProduction();
    void errorAddDevice();
    void alertDialogShowBleError();
    void dialogSelectConnectType(Map<String, String> deviceInfo);
    void initConnectTask();
    void stopConnectTimer();
}
