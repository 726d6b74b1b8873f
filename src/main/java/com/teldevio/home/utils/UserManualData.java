/*
 * Builds one help-manual entry made of a title, a step text, a drawable resource id and an
 * optional detail text. Callers either pass all four values directly, or pass a ManualPage and a
 * Context, and the second constructor then looks up the matching localized strings and image
 * through the context's resources. Several pages share strings or images, so the same title or
 * step can appear under different page constants. Entries with no extra explanation get an empty
 * detail string, not null.
 */
package com.teldevio.home.utils;

import android.content.Context;

import com.teldevio.home.R;

public class UserManualData {

    /**
     * Names each page the second constructor can build. A new constant needs its own case below,
     * or its entry falls into the default branch with empty texts.
     */
    public enum ManualPage {
        controllerWaterNow,
        timerWaterNow,
        streamWaterNow,
        streamEcoWaterNow,
        zigbeeTimerWaterNow,
        bleTimerWaterNow,
        createProgram,
        bleCreateProgram,
        createRestriction,
        controllerCancelSchedule,
        timerCancelSchedule,
        bleTimerDelay,
        selectWeatherProvider,
        enableSmartWatering,
        adjustSmartWatering,
        timerAdjustSmartWatering,
        changeWiFi,
        rematchBle,
        featurePlantSensorHomepage,
        featurePlantSensorDetail,
        featurePlantSensorSchedule,
        featurePlantSensorNotification,
        featurePlantSensorWiFi
    }

    /**
     * Public, mutable fields that display code reads directly. Nothing validates them, so the
     * four-argument constructor can leave any of them null.
     */
    public String title;
    public String step;
    /**
     * Drawable resource id, boxed so the four-argument constructor can accept null. The page
     * constructor always assigns a non-null id, falling back to the controller water-now drawable.
     */
    public Integer image;
    public String detail;
    /**
     * Only the page constructor sets this, and the four-argument constructor leaves it null. The
     * switch below reads the constructor parameter, not this field.
     */
    Context context;

    /**
     * Stores the given values as they are, with no copying or null checks, for entries whose texts
     * the caller builds instead of loading them from resources.
     */
    public UserManualData(String title, String step, Integer image, String detail) {
        this.title = title;
        this.step = step;
        this.image = image;
        this.detail = detail;
    }

    /**
     * Fills every field from resources for the given page. The context must be non-null, because
     * every case except the default calls getResources() on it. A null manualPage throws a
     * NullPointerException at the switch, as any Java enum switch does.
     */
    public UserManualData(ManualPage manualPage, Context context) {
        this.context = context;

        switch (manualPage) {
            // Controller and stream pages share the generic water-now title, step and detail, and
            // differ only in the image.
            case controllerWaterNow:
                this.title = context.getResources().getString(R.string.manualSettingWaterNowTitle);
                this.step = context.getResources().getString(R.string.manualSettingWaterNowStep);
                this.image = R.drawable.manual_controller_waternow;
                this.detail = context.getResources().getString(R.string.manualSettingWaterNowDetail);
                break;
            // Timer water-now keeps the shared title but uses timer-specific step and detail
            // texts.
            case timerWaterNow:
                this.title = context.getResources().getString(R.string.manualSettingWaterNowTitle);
                this.step = context.getResources().getString(R.string.manualSettingTimerWaterNowStep);
                this.image = R.drawable.manual_timer_waternow;
                this.detail = context.getResources().getString(R.string.manualSettingTimerWaterNowDetail);
                break;
            // Both stream constants fall through to this one case. The ternary picks the image, so
            // streamEcoWaterNow gets the eco drawable and streamWaterNow the plain one, with
            // identical texts.
            case streamWaterNow:
            case streamEcoWaterNow:
                this.title = context.getResources().getString(R.string.manualSettingWaterNowTitle);
                this.step = context.getResources().getString(R.string.manualSettingWaterNowStep);
                this.image = manualPage == ManualPage.streamEcoWaterNow ? R.drawable.manual_stream_eco_waternow : R.drawable.manual_stream_waternow;
                this.detail = context.getResources().getString(R.string.manualSettingWaterNowDetail);
                break;
            // Zigbee and Bluetooth timer pages reuse the generic title and step. Detail is set to
            // an empty string, so the page shows no extra explanation and the field stays
            // non-null.
            case zigbeeTimerWaterNow:
                this.title = context.getResources().getString(R.string.manualSettingWaterNowTitle);
                this.step = context.getResources().getString(R.string.manualSettingWaterNowStep);
                this.image = R.drawable.manual_zigbee_timer_waternow;
                this.detail = "";
                break;
            case bleTimerWaterNow:
                this.title = context.getResources().getString(R.string.manualSettingWaterNowTitle);
                this.step = context.getResources().getString(R.string.manualSettingWaterNowStep);
                this.image = R.drawable.manual_bluetooth_timer_waternow;
                this.detail = "";
                break;
            case createProgram:
                this.title = context.getResources().getString(R.string.manualSettingCreateProgramTitle);
                this.step = context.getResources().getString(R.string.manualSettingCreateProgramStep);
                this.image = R.drawable.manual_create_program;
                this.detail = context.getResources().getString(R.string.manualSettingCreateProgramDetail);
                break;
            // Shares the create-program title with createProgram, but uses a Bluetooth-specific
            // step and image and has no detail.
            case bleCreateProgram:
                this.title = context.getResources().getString(R.string.manualSettingCreateProgramTitle);
                this.step = context.getResources().getString(R.string.manualSettingBluetoothCreateProgramStep);
                this.image = R.drawable.manual_bluetooth_create_program;
                this.detail = "";
                break;
            // Step and detail both read the same restriction-detail string resource. The image is
            // the controller cancel-schedule drawable, which the next case also uses.
            case createRestriction:
                this.title = context.getResources().getString(R.string.manualSettingCreateRestrictionTitle);
                this.step = context.getResources().getString(R.string.manualSettingCreateRestrictionDetail);
                this.image = R.drawable.manual_controller_cancel_schedule;
                this.detail = context.getResources().getString(R.string.manualSettingCreateRestrictionDetail);
                break;
            case controllerCancelSchedule:
                this.title = context.getResources().getString(R.string.manualSettingCancelScheduleTitle);
                this.step = context.getResources().getString(R.string.manualSettingCancelScheduleStep);
                this.image = R.drawable.manual_controller_cancel_schedule;
                this.detail = context.getResources().getString(R.string.manualSettingCancelScheduleDetail);
                break;
            // Timer variant of cancel-schedule: same title as the controller case, with
            // timer-specific step, image and detail.
            case timerCancelSchedule:
                this.title = context.getResources().getString(R.string.manualSettingCancelScheduleTitle);
                this.step = context.getResources().getString(R.string.manualSettingTimerCancelScheduleStep);
                this.image = R.drawable.manual_timer_cancel_schedule;
                this.detail = context.getResources().getString(R.string.manualSettingTimerCancelScheduleDetail);
                break;
            case bleTimerDelay:
                this.title = context.getResources().getString(R.string.manualSettingBleTimerDelayTitle);
                this.step = context.getResources().getString(R.string.manualSettingBleTimerDelayStep);
                this.image = R.drawable.manual_bluetooth_timer_delay;
                this.detail = "";
                break;
            case selectWeatherProvider:
                this.title = context.getResources().getString(R.string.manualSettingWeatherProviderTitle);
                this.step = context.getResources().getString(R.string.manualSettingWeatherProviderStep);
                this.image = R.drawable.manual_weather_provider;
                this.detail = context.getResources().getString(R.string.manualSettingWeatherProviderDetail);
                break;
            case enableSmartWatering:
                this.title = context.getResources().getString(R.string.manualSettingEnableSmartTitle);
                this.step = context.getResources().getString(R.string.manualSettingEnableSmartStep);
                this.image = R.drawable.manual_smart_schedule;
                this.detail = context.getResources().getString(R.string.manualSettingEnableSmartDetail);
                break;
            case adjustSmartWatering:
                this.title = context.getResources().getString(R.string.manualSettingAdjustSmartTitle);
                this.step = context.getResources().getString(R.string.manualSettingAdjustSmartStep);
                this.image = R.drawable.manual_adjust_smart_schedule;
                this.detail = context.getResources().getString(R.string.manualSettingAdjustSmartDetail);
                break;
            // Same title, image and detail as adjustSmartWatering; only the step string is
            // timer-specific.
            case timerAdjustSmartWatering:
                this.title = context.getResources().getString(R.string.manualSettingAdjustSmartTitle);
                this.step = context.getResources().getString(R.string.manualSettingTimerAdjustSmartStep);
                this.image = R.drawable.manual_adjust_smart_schedule;
                this.detail = context.getResources().getString(R.string.manualSettingAdjustSmartDetail);
                break;
            case changeWiFi:
                this.title = context.getResources().getString(R.string.manualSettingChangeWifiTitle);
                this.step = context.getResources().getString(R.string.manualSettingChangeWifiStep);
                this.image = R.drawable.manual_change_wifi;
                this.detail = context.getResources().getString(R.string.manualSettingChangeWifiDetail);
                break;
            // Bluetooth rematch has no detail text, so detail is set to the empty string.
            case rematchBle:
                this.title = context.getResources().getString(R.string.manualSettingRematchBluetoothTitle);
                this.step = context.getResources().getString(R.string.manualSettingRematchBluetoothStep);
                this.image = R.drawable.manual_bluetooth_timer_rematch;
                this.detail = "";
                break;
            // The plant-sensor pages use their own feature strings and images. Of these, only
            // featurePlantSensorDetail has an empty detail.
            case featurePlantSensorHomepage:
                this.title = context.getResources().getString(R.string.featurePlantSensorHomepageTitle);
                this.step = context.getResources().getString(R.string.featurePlantSensorHomepageStep);
                this.image = R.drawable.feature_plant_sensor_homepage;
                this.detail = context.getResources().getString(R.string.featurePlantSensorHomepageDetail);
                break;
            case featurePlantSensorDetail:
                this.title = context.getResources().getString(R.string.featurePlantSensorDetailTitle);
                this.step = context.getResources().getString(R.string.featurePlantSensorDetailStep);
                this.image = R.drawable.feature_plant_sensor_detail;
                this.detail = "";
                break;
            case featurePlantSensorSchedule:
                this.title = context.getResources().getString(R.string.featurePlantSensorScheduleTitle);
                this.step = context.getResources().getString(R.string.featurePlantSensorScheduleStep);
                this.image = R.drawable.feature_plant_sensor_schedule;
                this.detail = context.getResources().getString(R.string.featurePlantSensorScheduleDetail);
                break;
            // Takes its title from the navigation string notificationNav, not from a page-specific
            // title resource.
            case featurePlantSensorNotification:
                this.title = context.getResources().getString(R.string.notificationNav);
                this.step = context.getResources().getString(R.string.featurePlantSensorNotificationStep);
                this.image = R.drawable.feature_plant_sensor_notification;
                this.detail = context.getResources().getString(R.string.featurePlantSensorNotificationDetail);
                break;
            // Reuses all three change-WiFi strings from changeWiFi and differs only in the
            // plant-sensor image.
            case featurePlantSensorWiFi:
                this.title = context.getResources().getString(R.string.manualSettingChangeWifiTitle);
                this.step = context.getResources().getString(R.string.manualSettingChangeWifiStep);
                this.image = R.drawable.feature_plant_sensor_wifi;
                this.detail = context.getResources().getString(R.string.manualSettingChangeWifiDetail);
                break;
            // Reached only by a constant with no case above, and every current ManualPage constant
            // has one. It gives empty texts with the controller water-now image, so a missing case
            // shows a blank page instead of failing.
            default:
                this.title = "";
                this.step = "";
                this.image = R.drawable.manual_controller_waternow;
                this.detail = "";
                break;
        }
    }

}
