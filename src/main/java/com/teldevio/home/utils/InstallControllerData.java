/*
 * Works out the text, step-counter label and drawable id that an install, Wi-Fi change, BLE
 * connect or BLE rematch screen shows for a given product and step number. One of the two init
 * overloads stores the Context and dispatches on installation type, then on connect type or
 * product type, to one private config method. That method converts the int step with
 * InstallStep.valueOf or ConnectStep.valueOf and assigns viewText, dvPage and installImage. The
 * fields are never reset between calls, so a step that skips a field leaves the earlier value for
 * the getters to return.
 */
package com.teldevio.home.utils;

import android.content.Context;

import com.teldevio.home.R;
import com.teldevio.home.spriteData.ProductType;

public class InstallControllerData {
    /**
     * Instruction text for the current step, loaded from string resources; setTitle can also
     * overwrite it.
     */
    private String viewText;
    /**
     * Step-counter label from the installationStepXOfY strings; the first install or connect step
     * sets it to an empty string, and the change and rematch flows count out of 4 instead of 5.
     */
    private String dvPage;
    /**
     * Drawable resource id for the step, 0 on a fresh instance; confirmHasDeviceWifi and several
     * change-flow steps do not assign it, so the image from the previous call stays.
     */
    int installImage;
    /**
     * Set by both init overloads before dispatching, because every config method reads resources
     * through it.
     */
    Context context;

    /**
     * Entry point for the install and change flows; connectBleProduct and rematchBleProduct match
     * no case here, so only context is updated for them.
     */
    public void init(ProductType productType, InstallationConnectType connectType,
                     InstallationType installationType, int type, Context context, String productName) {
        this.context = context;
        switch (installationType) {
            case installProduct:
                selectConnectType(productType, connectType, type, productName);
                break;
            // Both change and repeat installs fall through to the same handler, which uses the
            // four-step labels.
            case changeProductWifi:
            case repeatInstallProduct:
                selectChangeProduct(productType, connectType, type, productName);
                break;
        }
    }

    /**
     * Entry point for the BLE connect and rematch flows; the int is read as a ConnectStep number,
     * and any installation type other than these two changes nothing but context.
     */
    public void init(ProductType productType, InstallationType installationType, int type, Context context) {
        this.context = context;

        switch (installationType) {
            case connectBleProduct:
                selectConnectBleProduct(productType, type);
                break;
            case rematchBleProduct:
                selectRematchBleProduct(productType, type);
                break;
        }
    }

    /**
     * InstallationConnectType.none matches no case and leaves all three fields as they were.
     */
    private void selectConnectType(ProductType productType, InstallationConnectType connectType, int type, String productName) {
        switch (connectType) {
            case wifiConnect:
                selectWifiProductType(productType, type);
                break;
            case ethConnect:
                selectEthProductType(productType, type);
                break;
            case bleConnect:
                selectBleProductType(productType, type, productName);
                break;
        }
    }

    /**
     * Wi-Fi install passes isBleOld false; HUB and PUMP have no case here, so nothing is set for
     * them.
     */
    private void selectWifiProductType(ProductType productType, int type) {
        switch (productType) {
            case CONTROLLER:
                configDevice(type, false);
                break;
            case VALVE:
                configValve(type, false);
                break;
            case SENSOR:
                configSensor(type, false);
                break;
        }
    }

    /**
     * BLE install passes isBleOld true where the config method takes it; HUB uses the same screens
     * as the Ethernet path, and PUMP also needs productName.
     */
    private void selectBleProductType(ProductType productType, int type, String productName) {
        switch (productType) {
            case CONTROLLER:
                configDevice(type, true);
                break;
            case SENSOR:
                configSensor(type, true);
                break;
            case HUB:
                configHub(type);
                break;
            case PUMP:
                configPump(type, productName);
                break;
            case VALVE:
                configValve(type, true);
        }
    }

    /**
     * Only HUB is handled over Ethernet, and it gets exactly the screens a BLE hub install gets.
     */
    private void selectEthProductType(ProductType productType, int type) {
        switch (productType) {
            case HUB:
                configHub(type);
                break;
        }
    }

    private void selectChangeProduct(ProductType productType, InstallationConnectType connectType, int type, String productName) {
        // Only bleConnect counts as BLE; wifiConnect, ethConnect and none all select the Wi-Fi
        // wording.
        boolean isBleOld = connectType == InstallationConnectType.bleConnect;
        switch (productType) {
            case CONTROLLER:
                configChangedDeviceWifi(type, isBleOld);
                break;
            case SENSOR:
                configChangedSensorWifi(type, isBleOld);
                break;
            case HUB:
                configChangedHubWifi(type, isBleOld);
                break;
            case PUMP:
                configChangedPumpWifi(type, isBleOld, productName);
                break;
            case VALVE:
                // The valve change flow takes no BLE flag, so it always shows the Wi-Fi
                // instruction.
                configChangeValveWifi(type);
                break;
        }
    }

    /**
     * Only VALVE is handled; other product types leave the fields unchanged.
     */
    private void selectConnectBleProduct(ProductType productType, int type) {
        switch (productType) {
            case VALVE:
                configConnectBleValve(type);
                break;
        }
    }

    private void selectRematchBleProduct(ProductType productType, int type) {
        switch (productType) {
            case VALVE:
                configRematchValve(type);
                break;
        }
    }


    public String getViewText() {
        return viewText;
    }

    public String getDvPage() {
        return dvPage;
    }

    public int getInstallImage() {
        return installImage;
    }

    /**
     * Overrides only viewText; the next init call that reaches a matching step replaces it again.
     */
    public void setTitle(String viewText) {
        this.viewText = viewText;
    }


    /**
     * Handles steps 1, 3, 4 and 5. For example type 4 with isBleOld true gives the BT setup text,
     * install_spark_host and the step 3 of 5 label. Type 6 maps to configureEthernetController,
     * which has no case, so nothing changes. A number with no InstallStep, such as 2, makes
     * valueOf return null, and switching on null throws NullPointerException.
     */
    private void configDevice(int installStep, boolean isBleOld) {
        switch (InstallStep.valueOf(installStep)) {
            case beginToAddDevice:
                viewText = context.getResources().getString(R.string.installationControllerBeginInstruction);
                dvPage = "";
                if (isBleOld) {
                    installImage = R.drawable.install_spark_begin;
                } else {
                    installImage = R.drawable.home_controller_online;
                }
                break;
            // No image is assigned on this step, so the begin image from step 1 remains if the
            // same instance was used.
            case confirmHasDeviceWifi:
                viewText = context.getResources().getString(R.string.installationControllerDistanceInstruction);
                dvPage = context.getResources().getString(R.string.installationStep2Of5);
                break;
            case deviceWifiController:
                if (isBleOld) {
                    viewText = String.format(context.getResources().getString(R.string.installationSetupBTInstruction));
                    installImage = R.drawable.install_spark_host;
                } else {
                    // The format string gets the controller's getCorrectWifiTemp value as its only
                    // argument.
                    viewText = String.format(context.getResources().getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.CONTROLLER.getCorrectWifiTemp());
                    installImage = R.drawable.install_controller_host;
                }
                dvPage = context.getResources().getString(R.string.installationStep3Of5);
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep5Of5);
                if (isBleOld) {
                    installImage = R.drawable.install_spark_confirm;
                } else {
                    installImage = R.drawable.install_controller_confirm;
                }
                break;
        }
    }

    /**
     * Same step layout as the controller, but with valve text and images on every path.
     */
    private void configValve(int installStep, boolean isBleOld) {
        switch (InstallStep.valueOf(installStep)) {
            case beginToAddDevice:
                viewText = context.getResources().getString(R.string.installationValveBeginInstruction);
                dvPage = "";
                installImage = R.drawable.install_valve_begin;
                break;
            case confirmHasDeviceWifi:
                viewText = context.getResources().getString(R.string.installationValveDistanceInstruction);
                dvPage = context.getResources().getString(R.string.installationStep2Of5);
                break;
            case deviceWifiController:
                viewText = String.format(context.getResources().getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.VALVE.getCorrectWifiTemp());
                dvPage = context.getResources().getString(R.string.installationStep3Of5);
                installImage = R.drawable.install_valve_host;
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep5Of5);
                installImage = R.drawable.install_valve_confirm;
                break;
        }
    }

    /**
     * The BLE flag changes the text on steps 1 and 3 and swaps both text and image on step 4; step
     * 5 is the same for both.
     */
    private void configSensor(int installStep, boolean isBleOld) {
        switch (InstallStep.valueOf(installStep)) {
            case beginToAddDevice:
                if (isBleOld) {
                    viewText = context.getResources().getString(R.string.installationBleSensorBeginInstruction);
                } else {
                    viewText = context.getResources().getString(R.string.installationSensorBeginInstruction);
                }
                dvPage = "";
                installImage = R.drawable.install_sensor_begin;
                break;
            case confirmHasDeviceWifi:
                if (isBleOld) {
                    viewText = context.getResources().getString(R.string.installationBleSensorDistanceInstruction);
                } else {
                    viewText = context.getResources().getString(R.string.installationSensorDistanceInstruction);
                }
                dvPage = context.getResources().getString(R.string.installationStep2Of5);
                break;
            case deviceWifiController:
                if (isBleOld) {
                    installImage = R.drawable.install_spark_host;
                    viewText = String.format(context.getResources().getString(R.string.installationSetupBTInstruction));
                } else {
                    installImage = R.drawable.install_sensor_host;
                    viewText = String.format(context.getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.SENSOR.getCorrectWifiTemp());
                }
                dvPage = context.getResources().getString(R.string.installationStep3Of5);
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep5Of5);
                installImage = R.drawable.install_sensor_confirm;
                break;
        }
    }

    /**
     * The only install config method that handles configureEthernetController (6), labelled step 4
     * of 5; step 4 always shows the BT setup text whatever the connect type.
     */
    private void configHub(int installStep) {
        switch (InstallStep.valueOf(installStep)) {
            case beginToAddDevice:
                viewText = context.getResources().getString(R.string.installationHubBeginInstruction);
                dvPage = "";
                installImage = R.drawable.install_hub_begin;
                break;
            case confirmHasDeviceWifi:
                viewText = context.getResources().getString(R.string.installationHubDistanceInstruction);
                dvPage = context.getResources().getString(R.string.installationStep2Of5);
                break;
            case deviceWifiController:
                viewText = String.format(context.getResources().getString(R.string.installationSetupBTInstruction));
                installImage = R.drawable.install_spark_host;
                dvPage = context.getResources().getString(R.string.installationStep3Of5);
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep5Of5);
                installImage = R.drawable.install_hub_confirm;
                break;
            case configureEthernetController:
                viewText = String.format(context.getResources().getString(R.string.installationHubConfigureInstruction));
                installImage = R.drawable.install_hub_remind;
                dvPage = context.getResources().getString(R.string.installationStep4Of5);
                break;
        }
    }

    /**
     * productName must be non-null, because steps 1 and 5 call contains on it. A name containing
     * "Eco" (case-sensitive) selects the eco begin and confirm images, any other name the standard
     * ones.
     */
    private void configPump(int installStep, String productName) {
        switch (InstallStep.valueOf(installStep)) {
            case beginToAddDevice:
                viewText = context.getResources().getString(R.string.installationPumpBeginInstruction);
                dvPage = "";
                installImage = productName.contains("Eco") ?
                        R.drawable.install_stream_eco_begin : R.drawable.install_stream_begin;
                break;
            case confirmHasDeviceWifi:
                viewText = context.getResources().getString(R.string.installationPumpDistanceInstruction);
                dvPage = context.getResources().getString(R.string.installationStep2Of5);
                break;
            case deviceWifiController:
                viewText = String.format(context.getResources().getString(R.string.installationSetupBTInstruction));
                installImage = R.drawable.install_spark_host;
                dvPage = context.getResources().getString(R.string.installationStep3Of5);
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep5Of5);
                installImage = productName.contains("Eco") ?
                        R.drawable.install_stream_eco_confirm : R.drawable.install_stream_confirm;
                break;
        }
    }

    /**
     * Uses ConnectStep numbers: 1 begin, 3 configure, 4 host, 5 confirm. complete (6) has no case
     * and leaves the fields as they are; an undefined number gives null and a NullPointerException
     * in the switch.
     */
    private void configConnectBleValve(int configStep) {
        switch (ConnectStep.valueOf(configStep)) {
            case begin:
                viewText = context.getResources().getString(R.string.connectBleValveBeginInstruction);
                dvPage = "";
                installImage = R.drawable.connect_valve_begin;
                break;
            case configure:
                viewText = context.getResources().getString(R.string.connectBleValveDistanceInstruction);
                dvPage = context.getResources().getString(R.string.installationStep2Of5);
                installImage = R.drawable.connect_valve_transition;
                break;
            case host:
                viewText = String.format(context.getResources().getString(R.string.installationSetupBTInstruction));
                installImage = R.drawable.install_spark_host;
                dvPage = context.getResources().getString(R.string.installationStep3Of5);
                break;
            case confirm:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep5Of5);
                installImage = R.drawable.connect_valve_confirm;
                break;
        }
    }

    /**
     * The change flow starts at step number 3, which is labelled 1 of 4; beginToAddDevice (1) is
     * not handled, so a call with 1 changes nothing. Example: type 5 with isBleOld false gives the
     * confirm text, step 4 of 4 and install_controller_confirm.
     */
    private void configChangedDeviceWifi(int configStep, boolean isBleOld) {
        switch (InstallStep.valueOf(configStep)) {
            case confirmHasDeviceWifi:
                viewText = context.getResources().getString(R.string.changeControllerWifiBeginInstruction);
                dvPage = context.getResources().getString(R.string.installationStep1Of4);
                break;
            case deviceWifiController:
                if (isBleOld) {
                    viewText = context.getResources().getString(R.string.installationSetupBTInstruction);
                    installImage = R.drawable.install_spark_host;
                } else {
                    viewText = String.format(context.getResources().getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.CONTROLLER.getCorrectWifiTemp());
                    installImage = R.drawable.install_controller_host;
                }
                dvPage = context.getResources().getString(R.string.installationStep2Of4);
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep4Of4);
                if (isBleOld) {
                    installImage = R.drawable.install_spark_confirm;
                } else {
                    installImage = R.drawable.install_controller_confirm;
                }
                break;
        }
    }

    /**
     * The valve change sets no image on its first step, so the previous installImage stays.
     */
    private void configChangeValveWifi(int configStep) {
        switch (InstallStep.valueOf(configStep)) {
            case confirmHasDeviceWifi:
                viewText = context.getResources().getString(R.string.changeValveWifiBeginInstruction);
                dvPage = context.getResources().getString(R.string.installationStep1Of4);
                break;
            case deviceWifiController:
                viewText = String.format(context.getResources().getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.VALVE.getCorrectWifiTemp());
                dvPage = context.getResources().getString(R.string.installationStep2Of4);
                installImage = R.drawable.install_valve_host;
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep4Of4);
                installImage = R.drawable.install_valve_confirm;
                break;
        }
    }

    /**
     * Rematch begins at configure (3), labelled 1 of 4; begin (1) and complete (6) have no case
     * here.
     */
    private void configRematchValve(int connectStep) {
        switch (ConnectStep.valueOf(connectStep)) {
            case configure:
                viewText = context.getResources().getString(R.string.rematchBleValveBeginInstruction);
                dvPage = context.getResources().getString(R.string.installationStep1Of4);
                installImage = R.drawable.connect_valve_transition;
                break;
            case host:
                viewText = String.format(context.getResources().getString(R.string.installationSetupBTInstruction));
                dvPage = context.getResources().getString(R.string.installationStep2Of4);
                installImage = R.drawable.install_spark_host;
                break;
            case confirm:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep4Of4);
                installImage = R.drawable.connect_valve_confirm;
                break;
        }
    }

    /**
     * The image at step 4 is install_spark_host for both branches; the non-BLE text is formatted
     * with the controller's Wi-Fi value. Step 6 shows the Ethernet configure screen labelled 3 of
     * 4.
     */
    private void configChangedHubWifi(int configStep, boolean isBleOld) {
        switch (InstallStep.valueOf(configStep)) {
            case confirmHasDeviceWifi:
                viewText = context.getResources().getString(R.string.changeHubWifiBeginInstruction);
                dvPage = context.getResources().getString(R.string.installationStep1Of4);
                break;
            case deviceWifiController:
                if (isBleOld) {
                    viewText = context.getResources().getString(R.string.installationSetupBTInstruction);
                } else {
                    viewText = String.format(context.getResources().getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.CONTROLLER.getCorrectWifiTemp());
                }
                installImage = R.drawable.install_spark_host;
                dvPage = context.getResources().getString(R.string.installationStep2Of4);
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep4Of4);
                installImage = R.drawable.install_hub_confirm;
                break;
            case configureEthernetController:
                viewText = String.format(context.getResources().getString(R.string.installationHubConfigureInstruction));
                installImage = R.drawable.install_hub_remind;
                dvPage = context.getResources().getString(R.string.installationStep3Of4);
                break;
        }
    }

    /**
     * Here the BLE flag already changes the first screen's text, unlike the controller and hub
     * change flows.
     */
    private void configChangedSensorWifi(int configStep, boolean isBleOld) {
        switch (InstallStep.valueOf(configStep)) {
            case confirmHasDeviceWifi:
                if (isBleOld) {
                    viewText = context.getResources().getString(R.string.installationBleSensorDistanceInstruction);
                } else {
                    viewText = context.getResources().getString(R.string.changeSensorWifiBeginInstruction);
                }
                dvPage = context.getResources().getString(R.string.installationStep1Of4);
                break;
            case deviceWifiController:
                if (isBleOld) {
                    installImage = R.drawable.install_spark_host;
                    viewText = context.getResources().getString(R.string.installationSetupBTInstruction);
                } else {
                    installImage = R.drawable.install_sensor_host;
                    viewText = String.format(context.getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.SENSOR.getCorrectWifiTemp());
                }
                dvPage = context.getResources().getString(R.string.installationStep2Of4);
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep4Of4);
                installImage = R.drawable.install_sensor_confirm;
                break;
        }
    }

    /**
     * productName is read only at confirmAddDevice, where it must be non-null; the non-BLE step 4
     * text uses the controller's Wi-Fi value.
     */
    private void configChangedPumpWifi(int configStep, boolean isBleOld, String productName) {
        switch (InstallStep.valueOf(configStep)) {
            case confirmHasDeviceWifi:
                viewText = context.getResources().getString(R.string.changePumpWifiBeginInstruction);
                dvPage = context.getResources().getString(R.string.installationStep1Of4);
                break;
            case deviceWifiController:
                if (isBleOld) {
                    viewText = context.getResources().getString(R.string.installationSetupBTInstruction);
                } else {
                    viewText = String.format(context.getResources().getString(R.string.installInstallationControllerConnectWifiIntroduce), ProductType.CONTROLLER.getCorrectWifiTemp());
                }
                installImage = R.drawable.install_spark_host;
                dvPage = context.getResources().getString(R.string.installationStep2Of4);
                break;
            case confirmAddDevice:
                viewText = context.getResources().getString(R.string.installationConfirmInstruction);
                dvPage = context.getResources().getString(R.string.installationStep4Of4);
                installImage = productName.contains("Eco") ?
                        R.drawable.install_stream_eco_confirm : R.drawable.install_stream_confirm;
                break;
        }
    }


    public enum fromWhereConfigureZone {
        fromInstallDevice,
        fromSettingInstallDevice
    }

    /**
     * The first three values are handled by the init that takes a connect type, the last two by
     * the init without one.
     */
    public enum InstallationType {
        installProduct,
        changeProductWifi,
        repeatInstallProduct,
        connectBleProduct,
        rematchBleProduct
    }

    /**
     * none is accepted by init but matches no case in selectConnectType.
     */
    public enum InstallationConnectType {
        wifiConnect,
        bleConnect,
        ethConnect,
        none
    }

    /**
     * Each step carries a fixed int that callers pass in and that valueOf(int) maps back; no
     * constant uses 2.
     */
    public enum ConnectStep {
        begin(1),
        configure(3),
        host(4),
        confirm(5),
        complete(6);

        ConnectStep(int num) {
            this.num = num;
        }

        private int num;

        /**
         * Scans every constant and keeps the one whose number matches; the numbers are distinct,
         * so at most one can match. valueOf(4) returns host, while valueOf(2) or valueOf(0)
         * returns null.
         */
        public static ConnectStep valueOf(int num) {
            ConnectStep connectStep = null;
            for (ConnectStep step : ConnectStep.values()) {
                if (step.toValue() == num) {
                    connectStep = step;
                }
            }
            return connectStep;
        }

        public int toValue() {
            return num;
        }
    }


    /**
     * Install step numbers are 1, 3, 4, 5 and 6; the change flows use only 3 to 6.
     */
    public enum InstallStep {
        beginToAddDevice(1),
        confirmHasDeviceWifi(3),
        deviceWifiController(4),
        confirmAddDevice(5),
        configureEthernetController(6);

        InstallStep(int value) {
            this.value = value;
        }

        private int value;

        /**
         * Same linear scan as ConnectStep: valueOf(6) gives configureEthernetController, and a
         * number with no constant gives null.
         */
        public static InstallStep valueOf(int value) {
            InstallStep step = null;
            for (InstallStep step2 : InstallStep.values()) {
                if (step2.toValue() == value) {
                    step = step2;
                }
            }
            return step;
        }

        public int toValue() {
            return value;
        }


    }

}
