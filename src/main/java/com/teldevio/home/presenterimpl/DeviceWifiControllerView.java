/*
 * Screen callbacks for device Wi-Fi setup: loading state, the network-return result, the finish
 * button, navigation to device or sensor pages, and refreshing the Wi-Fi list.
 */
package com.teldevio.home.presenterimpl;

import java.util.List;
import java.util.Map;

public interface DeviceWifiControllerView {
    void showLoading();
    void hideLoading();
    void enterNetworkErrorPage();
    void successReturnNetwork();
    void failReturnNetwork();
    void displayTopFinishButton();
    void gotoNextPageForDevice(String mac);
    void gotoNextPageForSensor(String mac,long serialId);
    void refreshWifiInfo(List<Map<String, Object>> listData);
}
