package com.teldevio.home;

import com.teldevio.home.spriteData.ProductType;

/**
 * The app's settings. The server, broker, outside-service and device addresses are plain static
 * fields: each default can be replaced by a Java system property (named beside it), so a run or a
 * test can point the app at this machine, and LoginActivity's developer override assigns them
 * while the app runs.
 */
public class SpriteConfig {

    /** Host of the web site; photos are fetched from "https://" + web. Property teldevio.web. */
    public static String web = System.getProperty("teldevio.web", "home.example");
    /** Port of the server, set by the developer override. Property teldevio.httpPort. */
    public static String httpPort = System.getProperty("teldevio.httpPort", "443");
    /** Base of the web pages (support, privacy, subscription). Property teldevio.domain. */
    public static String domain = System.getProperty("teldevio.domain", "https://" + web);
    /** Base of the REST API; WebAPI appends "/app/v1/...". Property teldevio.api. */
    public static String apiDomain = System.getProperty("teldevio.api", "https://api." + web);
    /** MQTT broker URI. Property teldevio.mqtt. */
    public static String mqttDomain = System.getProperty("teldevio.mqtt", "tcp://" + web);

    /** Weather-station check service (WebAPI.checkPWSWeatherInfo). Property teldevio.weather. */
    public static String weatherDomain = System.getProperty("teldevio.weather", "https://api.weather.com");
    /** Geocoding service (MapUtils.getLocationInfo). Property teldevio.geocode. */
    public static String geocodeDomain = System.getProperty("teldevio.geocode", "https://maps.googleapis.com");
    /** Support mail service (CustomerServiceActivity). Property teldevio.mail. */
    public static String mailDomain = System.getProperty("teldevio.mail", "https://api.mailgun.net");

    /** HTTP server of a controller or valve on its own setup network. Property teldevio.controller. */
    public static String controllerDeviceDomain = System.getProperty("teldevio.controller", "http://192.168.2.1:81");
    /** HTTP server of a sensor on its own setup network. Property teldevio.sensor. */
    public static String sensorDeviceDomain = System.getProperty("teldevio.sensor", "http://192.168.4.1:81");
    /** WebSocket of a sensor on its own setup network. Property teldevio.sensorSocket. */
    public static String sensorSocketDomain = System.getProperty("teldevio.sensorSocket", "ws://192.168.4.1:443");

    /** Sent as "source" at login and as "app_type" with a push token. */
    public static String source = "android";
    /** Key of the weather-station check service. Property teldevio.wuApiKey. */
    public static String WuApiKey = System.getProperty("teldevio.wuApiKey", "");

    /** Seconds a screen waits for a device's MQTT answer. */
    public static int mqttTimeout = 30;

    public static boolean debug_server = false;
    public static boolean develop_mode = false;
    public static boolean autoFixState = true;
    public static boolean checkDisabledZoneInConstraint = true;
    public static boolean enableSensorUserCalibrate = true;
    public static boolean safeDelayedWaternow = true;
    public static boolean showCommunity = true;

    public static boolean isShowCommunity() {
        return showCommunity;
    }

    /**
     * Controllers and valves answer on the controller network (Teldevio_IRC / Teldevio_HFT), every
     * other product on the sensor network (Teldevio_PLS), as ProductType.getCorrectWifi names them.
     */
    private static String deviceDomain(ProductType type) {
        return (type == ProductType.CONTROLLER || type == ProductType.VALVE) ? controllerDeviceDomain : sensorDeviceDomain;
    }

    public static String getDeviceInfoURL(ProductType type) {
        return deviceDomain(type) + "/device_info";
    }

    /**
     * GET lists the networks the device sees (SSID to RSSI); POST sends it the credentials. The
     * path is named as the BLE command that lists the same networks, as /device_info is.
     */
    public static String getDeviceWifiURL(ProductType type) {
        return deviceDomain(type) + "/wifi_info";
    }
}
