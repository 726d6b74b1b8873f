package com.teldevio.home;

public final class R {

    public static final class string {

        public static final int intent_key_zone_select_context = 0x7f0e0200;

        public static final int intent_key_zone_select_index = 0x7f0e0201;

        public static final int intent_key_zone_select_type = 0x7f0e0202;

        public static final int intent_need_load_all_view = 0x7f0e0203;

        public static final int intent_need_load_device_detail = 0x7f0e0204;

        public static final int intent_need_load_event_view = 0x7f0e0205;

        public static final int intent_need_load_home_with_ble_view = 0x7f0e0206;

        public static final int intent_need_load_hub_view = 0x7f0e0207;

        public static final int intent_need_load_schedule_view = 0x7f0e0208;

        public static final int intent_need_load_sensor_detail = 0x7f0e0209;

        public static final int intent_need_restart_ble_service = 0x7f0e020a;

        public static final int intent_value_program_add = 0x7f0e020b;

        public static final int intent_value_program_backup = 0x7f0e020c;

        public static final int intent_value_program_edit = 0x7f0e020d;

        public static final int intent_value_program_from_schedule = 0x7f0e020e;

        public static final int intent_value_program_programType = 0x7f0e020f;

        public static final int key_all_data_reload = 0x7f0e0210;

        public static final int key_change_language = 0x7f0e0211;

        public static final int key_hidden_loading = 0x7f0e0212;

        public static final int key_notify_all_read = 0x7f0e0213;

        public static final int key_notify_receive = 0x7f0e0214;

        public static final int key_recalculate_watering_task = 0x7f0e0215;

        public static final int key_relationship = 0x7f0e0216;

        public static final int key_sensor_multi_zones = 0x7f0e0217;

        public static final int key_show_loading = 0x7f0e0218;

        public static final int key_weather_provider = 0x7f0e0219;

        public static final int key_weather_pws_id = 0x7f0e021a;

        public static final int key_zone_update = 0x7f0e021b;

        public static final int linkZigbeeDeviceFail = 0x7f0e021c;

        public static final int linkZigbeeDeviceRestart = 0x7f0e021d;

        public static final int linkedZigbeeDevicesModelTitle = 0x7f0e021e;

        public static final int linkedZigbeeDevicesStatusTitle = 0x7f0e021f;

        public static final int localNetworkOpenError = 0x7f0e0220;

        public static final int localNetworkOpening = 0x7f0e0221;

        public static final int locationDisabled = 0x7f0e0222;

        public static final int locationError = 0x7f0e0223;

        public static final int locationPermissionDescription = 0x7f0e0224;

        public static final int locationPermissionDisabled = 0x7f0e0225;

        public static final int loginFoundNewVersion = 0x7f0e0226;

        public static final int mailInfo_customerService_SupportEmail = 0x7f0e0227;

        public static final int mainTitleRegulation = 0x7f0e0228;

        public static final int mainTitleTestControllerWater = 0x7f0e0229;

        public static final int manage_subscription_url = 0x7f0e022a;

        public static final int manualRunCancelWatering = 0x7f0e022b;

        public static final int manualSettingAdjustSmartDetail = 0x7f0e022c;

        public static final int manualSettingAdjustSmartStep = 0x7f0e022d;

        public static final int manualSettingAdjustSmartTitle = 0x7f0e022e;

        public static final int manualSettingBleTimerDelayStep = 0x7f0e022f;

        public static final int manualSettingBleTimerDelayTitle = 0x7f0e0230;

        public static final int manualSettingBluetoothCreateProgramStep = 0x7f0e0231;

        public static final int manualSettingCancelScheduleDetail = 0x7f0e0232;

        public static final int manualSettingCancelScheduleStep = 0x7f0e0233;

        public static final int manualSettingCancelScheduleTitle = 0x7f0e0234;

        public static final int manualSettingChangeWifiDetail = 0x7f0e0235;

        public static final int manualSettingChangeWifiStep = 0x7f0e0236;

        public static final int manualSettingChangeWifiTitle = 0x7f0e0237;

        public static final int manualSettingCreateProgramDetail = 0x7f0e0238;

        public static final int manualSettingCreateProgramStep = 0x7f0e0239;

        public static final int manualSettingCreateProgramTitle = 0x7f0e023a;

        public static final int manualSettingCreateRestrictionDetail = 0x7f0e023b;

        public static final int manualSettingCreateRestrictionTitle = 0x7f0e023c;

        public static final int manualSettingEnableSmartDetail = 0x7f0e023d;

        public static final int manualSettingEnableSmartStep = 0x7f0e023e;

        public static final int manualSettingEnableSmartTitle = 0x7f0e023f;

        public static final int manualSettingLearnMoreButtonTitle = 0x7f0e0240;

        public static final int manualSettingNav = 0x7f0e0241;

        public static final int manualSettingRematchBluetoothStep = 0x7f0e0242;

        public static final int manualSettingRematchBluetoothTitle = 0x7f0e0243;

        public static final int manualSettingTimerAdjustSmartStep = 0x7f0e0244;

        public static final int manualSettingTimerCancelScheduleDetail = 0x7f0e0245;

        public static final int manualSettingTimerCancelScheduleStep = 0x7f0e0246;

        public static final int manualSettingTimerWaterNowDetail = 0x7f0e0247;

        public static final int manualSettingTimerWaterNowStep = 0x7f0e0248;

        public static final int manualSettingWaterNowDetail = 0x7f0e0249;

        public static final int manualSettingWaterNowStep = 0x7f0e024a;

        public static final int manualSettingWaterNowTitle = 0x7f0e024b;

        public static final int manualSettingWeatherProviderDetail = 0x7f0e024c;

        public static final int manualSettingWeatherProviderStep = 0x7f0e024d;

        public static final int manualSettingWeatherProviderTitle = 0x7f0e024e;

        public static final int minute = 0x7f0e0257;

        public static final int minuteLowerCase = 0x7f0e0258;

        public static final int minuteShort = 0x7f0e0259;

        public static final int minutes = 0x7f0e025a;

        public static final int minutesLowerCase = 0x7f0e025b;

        public static final int minutesShort = 0x7f0e025c;

        public static final int monthAll = 0x7f0e025d;

        public static final int navigationCommunityBarTitle = 0x7f0e0262;

        public static final int navigationDiscoverBarTitle = 0x7f0e0263;

        public static final int navigationHomeBarTitle = 0x7f0e0264;

        public static final int navigationScheduleBarTitle = 0x7f0e0265;

        public static final int navigationSettingsBarTitle = 0x7f0e0266;

        public static final int nearbyDevicesDisabled = 0x7f0e0267;

        public static final int nearbyDevicesDisabledToSettings = 0x7f0e0268;

        public static final int nextIn = 0x7f0e026a;

        public static final int noBtDeviceFound = 0x7f0e026b;

        public static final int noWatering = 0x7f0e026c;

        public static final int noWiFiFound = 0x7f0e026d;

        public static final int notificationNav = 0x7f0e026e;

        public static final int notificationPermissionDescription = 0x7f0e026f;

        public static final int notificationReadAllTitle = 0x7f0e0270;

        public static final int okay = 0x7f0e0271;

        public static final int onetimeFormEditNav = 0x7f0e0272;

        public static final int onetimeFormNewNav = 0x7f0e0273;

        public static final int onetimeSettingAdd = 0x7f0e0274;

        public static final int onetimeSettingTitle = 0x7f0e0275;

        public static final int passwordChangeSuccess = 0x7f0e0276;

        public static final int pending = 0x7f0e027c;

        public static final int postEmail_customerServiceActivity_address = 0x7f0e027d;

        public static final int preciseLocationDisabled = 0x7f0e027e;

        public static final int preciseLocationDisabledToSettings = 0x7f0e027f;

        public static final int preciseLocationDisabledWithWifiToSettings = 0x7f0e0280;

        public static final int primaryPlantAddNeeded = 0x7f0e0281;

        public static final int primaryPlantDeleteNeeded = 0x7f0e0282;

        public static final int privacyPolicy = 0x7f0e0283;

        public static final int programAcrossDay = 0x7f0e0284;

        public static final int programCalendarExplanationPro = 0x7f0e0285;

        public static final int programCalendarExplanationRegular = 0x7f0e0286;

        public static final int programEarlierThanCurrentTimer = 0x7f0e0287;

        public static final int programFormDurationSection = 0x7f0e0288;

        public static final int programFormEditNav = 0x7f0e0289;

        public static final int programFormNewNav = 0x7f0e028a;

        public static final int programLimitMax = 0x7f0e028b;

        public static final int programOneTimeCalendarExplanation = 0x7f0e028c;

        public static final int programOneTimeEarlierThanNextSyncController = 0x7f0e028d;

        public static final int programOneTimeEarlierThanNextSyncPump = 0x7f0e028e;

        public static final int programOneTimeEarlierThanNextSyncTimer = 0x7f0e028f;

        public static final int programRepeatOptIntervalDay = 0x7f0e0290;

        public static final int programRepeatOptIntervalOneDay = 0x7f0e0291;

        public static final int programSettingAdd = 0x7f0e0292;

        public static final int programSettingFooter = 0x7f0e0293;

        public static final int programSettingTitle = 0x7f0e0294;

        public static final int progressDialogConnecting = 0x7f0e0295;

        public static final int progressDialogConnecting1m = 0x7f0e0296;

        public static final int progressDialogPositioning = 0x7f0e0297;

        public static final int progressDialogSaving = 0x7f0e0298;

        public static final int progressDialogSending = 0x7f0e0299;

        public static final int progressDialogUpdating = 0x7f0e029a;

        public static final int pumpName = 0x7f0e029b;

        public static final int rainDelayBleConnect = 0x7f0e029c;

        public static final int rainDelayName = 0x7f0e029d;

        public static final int realtimeDataIntroductionDescriptions = 0x7f0e029e;

        public static final int realtimeDataIntroductionTitle = 0x7f0e029f;

        public static final int reconnectBleDevice = 0x7f0e02a0;

        public static final int reconnectBluetoothPixieInstructionDescriptions = 0x7f0e02a1;

        public static final int reconnectPixieInstructionDescriptions = 0x7f0e02a2;

        public static final int reconnectPixieInstructionTitle = 0x7f0e02a3;

        public static final int reconnectPumpInstructionTitle = 0x7f0e02a4;

        public static final int reconnectSpriteInstructionDescriptions = 0x7f0e02a5;

        public static final int reconnectSpriteInstructionTitle = 0x7f0e02a6;

        public static final int reconnectStreamEcoInstructionDescriptions = 0x7f0e02a7;

        public static final int reconnectStreamInstructionDescriptions = 0x7f0e02a8;

        public static final int reconnectZigbeePixieInstructionDescriptions = 0x7f0e02a9;

        public static final int refresh = 0x7f0e02aa;

        public static final int registerEmailDiff = 0x7f0e02ab;

        public static final int registerEmailInvalid = 0x7f0e02ac;

        public static final int registerPasswordDiff = 0x7f0e02ad;

        public static final int registerPhoneInvalid = 0x7f0e02ae;

        public static final int regulationDaySectionTitle = 0x7f0e02af;

        public static final int regulationMaxDaySectionTitle = 0x7f0e02b0;

        public static final int regulationNotFound = 0x7f0e02b1;

        public static final int regulationRainSectionTitle = 0x7f0e02b2;

        public static final int regulationReport = 0x7f0e02b3;

        public static final int regulationRunTimeSectionTitle = 0x7f0e02b4;

        public static final int regulationTimeSectionTitle = 0x7f0e02b5;

        public static final int rematchBleDeviceSerialMismatch = 0x7f0e02b6;

        public static final int rematchBleValveBeginInstruction = 0x7f0e02b7;

        public static final int reminderFormEditNav = 0x7f0e02b8;

        public static final int reminderFormNewNav = 0x7f0e02b9;

        public static final int reminderSettingAdd = 0x7f0e02ba;

        public static final int reminderSettingFooter = 0x7f0e02bb;

        public static final int reminderSettingTitle = 0x7f0e02bc;

        public static final int resetPasswordSuccess = 0x7f0e02bd;

        public static final int restrictionThreshold = 0x7f0e02be;

        public static final int ruleEmptyEmail = 0x7f0e02bf;

        public static final int ruleEmptyName = 0x7f0e02c0;

        public static final int ruleEmptyPassword = 0x7f0e02c1;

        public static final int ruleEmptyZone = 0x7f0e02c2;

        public static final int ruleEndDayBeforeStart = 0x7f0e02c3;

        public static final int ruleEndTimeBeforeStart = 0x7f0e02c4;

        public static final int ruleFormEndDayCell = 0x7f0e02c5;

        public static final int ruleFormEndTimeCell = 0x7f0e02c6;

        public static final int ruleFormRepeatEvenDaysRowCell = 0x7f0e02c7;

        public static final int ruleFormRepeatIntervalRowCell = 0x7f0e02c8;

        public static final int ruleFormRepeatOddDaysRowCell = 0x7f0e02c9;

        public static final int ruleFormRepeatSection = 0x7f0e02ca;

        public static final int ruleFormRepeatWeeklyRowCell = 0x7f0e02cb;

        public static final int ruleFormRunDayCell = 0x7f0e02cc;

        public static final int ruleFormStartDayCell = 0x7f0e02cd;

        public static final int ruleFormStartTimeCell = 0x7f0e02ce;

        public static final int ruleFormUserNameCell = 0x7f0e02cf;

        public static final int ruleFormWaterNowCell = 0x7f0e02d0;

        public static final int ruleNameUsed = 0x7f0e02d1;

        public static final int save = 0x7f0e02d2;

        public static final int scheduleCalenderFilterClearAll = 0x7f0e02d3;

        public static final int scheduleCalenderFilterTypeTitle = 0x7f0e02d4;

        public static final int scheduleCalenderFilterZoneTitle = 0x7f0e02d5;

        public static final int scheduleCreateProgramTitle = 0x7f0e02d6;

        public static final int scheduleIncludeToday = 0x7f0e02d7;

        public static final int scheduleRecalcFailOnTimeout = 0x7f0e02d8;

        public static final int scheduleRecommendationHeader = 0x7f0e02d9;

        public static final int scheduleSkipAllZones = 0x7f0e02da;

        public static final int scheduleSkipDay = 0x7f0e02db;

        public static final int scheduleSkipFailOnProgram = 0x7f0e02dc;

        public static final int scheduleSkipFailOnReminder = 0x7f0e02dd;

        public static final int scheduleSkipOne = 0x7f0e02de;

        public static final int scheduleSkipZone = 0x7f0e02df;

        public static final int scheduleSmartHeader = 0x7f0e02e0;

        public static final int scheduleStopWatering = 0x7f0e02e1;

        public static final int scheduleToPreference = 0x7f0e02e2;

        public static final int scheduleToSetting = 0x7f0e02e3;

        public static final int scheduleToValveReport = 0x7f0e02e4;

        public static final int scheduleValveReportCurrent = 0x7f0e02e5;

        public static final int scheduleValveReportStatus = 0x7f0e02e6;

        public static final int scheduleValveReportVoltage = 0x7f0e02e7;

        public static final int search = 0x7f0e02e8;

        public static final int searchBleDevice = 0x7f0e02e9;

        public static final int searchBleDeviceWait = 0x7f0e02ea;

        public static final int secondShort = 0x7f0e02ec;

        public static final int seconds = 0x7f0e02ed;

        public static final int secondsShort = 0x7f0e02ee;

        public static final int segmentTypeOfEmail = 0x7f0e02ef;

        public static final int segmentTypeOfPhone = 0x7f0e02f0;

        public static final int segmentTypeOfUsername = 0x7f0e02f1;

        public static final int selectConnectTypeForHost = 0x7f0e02f2;

        public static final int selectEthConnect = 0x7f0e02f3;

        public static final int selectWifiConnect = 0x7f0e02f4;

        public static final int sensorCalibrateAirPrepareInstruction = 0x7f0e02f5;

        public static final int sensorCalibrateBeginInstruction = 0x7f0e02f6;

        public static final int sensorCalibrateCompletelInstruction = 0x7f0e02f7;

        public static final int sensorCalibrateFailInstruction = 0x7f0e02f8;

        public static final int sensorCalibrateRunningInstruction = 0x7f0e02f9;

        public static final int sensorCalibrateSoilPrepareInstruction = 0x7f0e02fa;

        public static final int sensorCalibrateSoilRunningInstruction = 0x7f0e02fb;

        public static final int sensorDeleteFailOnReminder = 0x7f0e02fc;

        public static final int sensorLightAuto = 0x7f0e02fd;

        public static final int sensorLightOff = 0x7f0e02fe;

        public static final int sensorName = 0x7f0e02ff;

        public static final int sensorNameError = 0x7f0e0300;

        public static final int sensorSettingActionFooterTitle = 0x7f0e0301;

        public static final int sensorSettingActionHeader = 0x7f0e0302;

        public static final int sensorSettingAddingCellFooterTitle = 0x7f0e0303;

        public static final int sensorSettingAddingCellTitle = 0x7f0e0304;

        public static final int sensorSettingBatteryLevelCell = 0x7f0e0305;

        public static final int sensorSettingCalibrateTitle = 0x7f0e0306;

        public static final int sensorSettingCollectTitle = 0x7f0e0307;

        public static final int sensorSettingColorCell = 0x7f0e0308;

        public static final int sensorSettingContinuousMonitoringCell = 0x7f0e0309;

        public static final int sensorSettingContinuousMonitoringEnabledDes = 0x7f0e030a;

        public static final int sensorSettingDeleteSensorMsg = 0x7f0e030b;

        public static final int sensorSettingLastReportCell = 0x7f0e030c;

        public static final int sensorSettingLastReportUnavailableTitle = 0x7f0e030d;

        public static final int sensorSettingLightCell = 0x7f0e030e;

        public static final int sensorSettingLightModeFooterTitle = 0x7f0e030f;

        public static final int sensorSettingLightModeTitle = 0x7f0e0310;

        public static final int sensorSettingMasterZoneCell = 0x7f0e0311;

        public static final int sensorSettingNotificationAdvancedFooter = 0x7f0e0312;

        public static final int sensorSettingNotificationBasicModeFooter = 0x7f0e0313;

        public static final int sensorSettingNotificationOffline = 0x7f0e0314;

        public static final int sensorSettingNotificationOtherFooter = 0x7f0e0315;

        public static final int sensorSettingNotificationOtherTitle = 0x7f0e0316;

        public static final int sensorSettingNotificationRapidMoisDecr = 0x7f0e0317;

        public static final int sensorSettingNotificationRapidMoisIncr = 0x7f0e0318;

        public static final int sensorSettingNotificationSmartModeCell = 0x7f0e0319;

        public static final int sensorSettingNotificationSmartModeFooter = 0x7f0e031a;

        public static final int sensorSettingReportFooterTitle = 0x7f0e031b;

        public static final int sensorSettingReportHeader = 0x7f0e031c;

        public static final int sensorSettingReportTitle = 0x7f0e031d;

        public static final int sensorSettingSelfLearningCell = 0x7f0e031e;

        public static final int sensorSettingSelfLearningEnabledDes = 0x7f0e031f;

        public static final int sensorSettingSelfLearningProgressCell = 0x7f0e0320;

        public static final int sensorSettingSelfLearningResetCell = 0x7f0e0321;

        public static final int sensorSettingSelfLearningResetDes = 0x7f0e0322;

        public static final int sensorSettingSelfLearningResetSuccess = 0x7f0e0323;

        public static final int sensorSettingSelfLearningResult = 0x7f0e0324;

        public static final int sensorSettingSkippingCellFooterTitle = 0x7f0e0325;

        public static final int sensorSettingSkippingCellTitle = 0x7f0e0326;

        public static final int sensorSettingUpdateVersionTitle = 0x7f0e0327;

        public static final int sensorSettingWateringAdjustmentCell = 0x7f0e0328;

        public static final int sensorSettingWateringAdvancedFooter = 0x7f0e0329;

        public static final int sensorSettingWateringBasicFooter = 0x7f0e032a;

        public static final int sensorSettingWateringNotificationCell = 0x7f0e032b;

        public static final int sensorUpdateBegin = 0x7f0e032c;

        public static final int sensorVersionDownloadFailed = 0x7f0e032d;

        public static final int sensorVersionNeeded = 0x7f0e032e;

        public static final int sensorVersionUpdated = 0x7f0e032f;

        public static final int settingAboutCell = 0x7f0e0330;

        public static final int settingAboutCheckServerHttpCell = 0x7f0e0331;

        public static final int settingAboutVersionCell = 0x7f0e0332;

        public static final int settingAccountCell = 0x7f0e0333;

        public static final int settingContactCell = 0x7f0e0334;

        public static final int settingContactEmailTitle = 0x7f0e0335;

        public static final int settingContactGeneralSectionFooter = 0x7f0e0336;

        public static final int settingContactGeneralSectionTitle = 0x7f0e0337;

        public static final int settingContactMassageTitle = 0x7f0e0338;

        public static final int settingContactPhoneTitle = 0x7f0e0339;

        public static final int settingContactPlantSectionFooter = 0x7f0e033a;

        public static final int settingContactPlantSectionTitle = 0x7f0e033b;

        public static final int settingContactRegulationSectionFooter = 0x7f0e033c;

        public static final int settingContactRegulationSectionTitle = 0x7f0e033d;

        public static final int settingContactSendMessageTitle = 0x7f0e033e;

        public static final int settingContactTypeTitle = 0x7f0e033f;

        public static final int settingControllerCell = 0x7f0e0340;

        public static final int settingControllersCell = 0x7f0e0341;

        public static final int settingDemoCell = 0x7f0e0342;

        public static final int settingFaqCell = 0x7f0e0343;

        public static final int settingGardenCell = 0x7f0e0344;

        public static final int settingHubCell = 0x7f0e0345;

        public static final int settingInstallationCell = 0x7f0e0346;

        public static final int settingLocationCell = 0x7f0e0347;

        public static final int settingManualCell = 0x7f0e0348;

        public static final int settingPlantDatabase = 0x7f0e0349;

        public static final int settingPlantTitle = 0x7f0e034a;

        public static final int settingPlants = 0x7f0e034b;

        public static final int settingPreferenceCell = 0x7f0e034c;

        public static final int settingPreferenceNext1Day = 0x7f0e034d;

        public static final int settingPreferenceNext2Day = 0x7f0e034e;

        public static final int settingPreferenceNext3Day = 0x7f0e034f;

        public static final int settingPreferenceRainExpectationCell = 0x7f0e0350;

        public static final int settingPreferenceRainForecastCell = 0x7f0e0351;

        public static final int settingPreferenceRainPrevious1th = 0x7f0e0352;

        public static final int settingPreferenceRainPrevious2th = 0x7f0e0353;

        public static final int settingPreferenceRainPrevious3th = 0x7f0e0354;

        public static final int settingPreferenceRainyDay = 0x7f0e0355;

        public static final int settingPreferenceScheduling = 0x7f0e0356;

        public static final int settingPreferenceSoakTimeCell = 0x7f0e0357;

        public static final int settingPreferenceSoakTimeFooter = 0x7f0e0358;

        public static final int settingPreferenceTimeAfternoon = 0x7f0e0359;

        public static final int settingPreferenceTimeFrameAfternoonFooter = 0x7f0e035a;

        public static final int settingPreferenceTimeFrameEnable = 0x7f0e035b;

        public static final int settingPreferenceTimeFrameFooter = 0x7f0e035c;

        public static final int settingPreferenceTimeFrameMorningFooter = 0x7f0e035d;

    }
}
