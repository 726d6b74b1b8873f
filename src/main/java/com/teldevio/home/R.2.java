package com.teldevio.home;

public final class R {

  public static final class string {

    public static final int commonEnabled = 0x7f0e007f;

    public static final int commonEvery = 0x7f0e0080;

    public static final int commonHelp = 0x7f0e0081;

    public static final int commonMonth = 0x7f0e0082;

    public static final int commonMonths = 0x7f0e0083;

    public static final int commonName = 0x7f0e0084;

    public static final int commonNetworkError = 0x7f0e0085;

    public static final int commonNew = 0x7f0e0086;

    public static final int commonNext = 0x7f0e0087;

    public static final int commonNo = 0x7f0e0088;

    public static final int commonNone = 0x7f0e0089;

    public static final int commonOthers = 0x7f0e008a;

    public static final int commonRain = 0x7f0e008b;

    public static final int commonSuccess = 0x7f0e008c;

    public static final int commonUnexpectedError = 0x7f0e008d;

    public static final int commonWeek = 0x7f0e008e;

    public static final int commonYes = 0x7f0e008f;

    public static final int commonZone = 0x7f0e0090;

    public static final int companyDeviceListCityTitle = 0x7f0e00a3;

    public static final int companyDeviceListSegmentListTitle = 0x7f0e00a4;

    public static final int companyDeviceListSegmentMapTitle = 0x7f0e00a5;

    public static final int companyDeviceListStreetTitle = 0x7f0e00a6;

    public static final int connectBleDeviceInstruction = 0x7f0e00a7;

    public static final int connectBleDeviceModelError = 0x7f0e00a8;

    public static final int connectBleValveBeginInstruction = 0x7f0e00a9;

    public static final int connectBleValveDistanceInstruction = 0x7f0e00aa;

    public static final int connectBleValveSuccessInstruction = 0x7f0e00ab;

    public static final int constraintAllDayOption = 0x7f0e00ac;

    public static final int constraintCustomOption = 0x7f0e00ad;

    public static final int constraintEventToCancel = 0x7f0e00ae;

    public static final int constraintFormEditNav = 0x7f0e00af;

    public static final int constraintFormNewNav = 0x7f0e00b0;

    public static final int constraintMonthsFooter = 0x7f0e00b1;

    public static final int constraintSettingAdd = 0x7f0e00b2;

    public static final int constraintSettingFooter = 0x7f0e00b3;

    public static final int content_description_add = 0x7f0e00b4;

    public static final int content_description_add_product = 0x7f0e00b5;

    public static final int content_description_checked = 0x7f0e00b6;

    public static final int content_description_close = 0x7f0e00b7;

    public static final int content_description_filter = 0x7f0e00b8;

    public static final int content_description_help = 0x7f0e00b9;

    public static final int content_description_menu_title = 0x7f0e00ba;

    public static final int content_description_minus = 0x7f0e00bb;

    public static final int content_description_new = 0x7f0e00bc;

    public static final int content_description_plus = 0x7f0e00bd;

    public static final int content_description_select_time = 0x7f0e00be;

    public static final int content_description_start_water = 0x7f0e00bf;

    public static final int content_description_stop_water = 0x7f0e00c0;

    public static final int content_description_unchecked = 0x7f0e00c1;

    public static final int content_description_zone_detail = 0x7f0e00c2;

    public static final int content_description_zone_status = 0x7f0e00c3;

    public static final int controllerName = 0x7f0e00c4;

    public static final int country = 0x7f0e00c5;

    public static final int create_account_url_privacy_policy = 0x7f0e00c6;

    public static final int create_account_url_service = 0x7f0e00c7;

    public static final int current = 0x7f0e00d6;

    public static final int currentPassword = 0x7f0e00d7;

    public static final int customAlertDialogInstallationControllerMsg = 0x7f0e00d8;

    public static final int customAlertDialogInstallationControllerNegativeButton = 0x7f0e00d9;

    public static final int customAlertDialogInstallationControllerTitle = 0x7f0e00da;

    public static final int customAlertDialogInstallationSensorMsg = 0x7f0e00db;

    public static final int customerGeneralMessageTitle = 0x7f0e00dc;

    public static final int customerMessageEmpty = 0x7f0e00dd;

    public static final int customerMessageFail = 0x7f0e00de;

    public static final int customerMessageReceived = 0x7f0e00df;

    public static final int customerReportPlantTitle = 0x7f0e00e0;

    public static final int customerReportRegulationTitle = 0x7f0e00e1;

    public static final int day = 0x7f0e00e2;

    public static final int dayLowerCase = 0x7f0e00e3;

    public static final int dayRestrictionAskForAddress = 0x7f0e00e4;

    public static final int dayRestrictionFooter = 0x7f0e00e5;

    public static final int dayRestrictionSelect = 0x7f0e00e6;

    public static final int days = 0x7f0e00e8;

    public static final int daysLowerCase = 0x7f0e00e9;

    public static final int default_notification_channel_id = 0x7f0e00ea;

    public static final int delayCancelTitle = 0x7f0e00eb;

    public static final int delaySettingTitle = 0x7f0e00ec;

    public static final int delayedUntilSettingTitle = 0x7f0e00ed;

    public static final int deviceCellLastRun = 0x7f0e00ee;

    public static final int deviceCellLastSynced = 0x7f0e00ef;

    public static final int deviceCellNextRun = 0x7f0e00f0;

    public static final int deviceCellNextSync = 0x7f0e00f1;

    public static final int deviceCellNextWatering = 0x7f0e00f2;

    public static final int deviceCustomerFormat = 0x7f0e00f3;

    public static final int deviceCustomerText = 0x7f0e00f4;

    public static final int deviceDisableConfirm = 0x7f0e00f5;

    public static final int deviceNameError = 0x7f0e00f6;

    public static final int deviceSettingActiveWindowCell = 0x7f0e00f7;

    public static final int deviceSettingActiveWindowConflict = 0x7f0e00f8;

    public static final int deviceSettingActiveWindowEffetiveTime = 0x7f0e00f9;

    public static final int deviceSettingActiveWindowFooter = 0x7f0e00fa;

    public static final int deviceSettingActiveWindowOne = 0x7f0e00fb;

    public static final int deviceSettingActiveWindowTwo = 0x7f0e00fc;

    public static final int deviceSettingAddressCell = 0x7f0e00fd;

    public static final int deviceSettingBatteryLevelCell = 0x7f0e00fe;

    public static final int deviceSettingBatterySection = 0x7f0e00ff;

    public static final int deviceSettingBatteryVoltageCell = 0x7f0e0100;

    public static final int deviceSettingCheckUpdateCell = 0x7f0e0101;

    public static final int deviceSettingHardwareSection = 0x7f0e0102;

    public static final int deviceSettingIpAddressCell = 0x7f0e0103;

    public static final int deviceSettingLastActiveCell = 0x7f0e0104;

    public static final int deviceSettingMasterZone = 0x7f0e0105;

    public static final int deviceSettingNetworkSection = 0x7f0e0106;

    public static final int deviceSettingRematchCell = 0x7f0e0107;

    public static final int deviceSettingRemoveCell = 0x7f0e0108;

    public static final int deviceSettingRemoveConfirm = 0x7f0e0109;

    public static final int deviceSettingRemoveFailOnSensor = 0x7f0e010a;

    public static final int deviceSettingSharedManagerAdd = 0x7f0e010b;

    public static final int deviceSettingSharedManagerFooter = 0x7f0e010c;

    public static final int deviceSettingSharedManagerTitle = 0x7f0e010d;

    public static final int deviceSettingSharedNav = 0x7f0e010e;

    public static final int deviceSettingSharedUserAdd = 0x7f0e010f;

    public static final int deviceSettingSharedUserFooter = 0x7f0e0110;

    public static final int deviceSettingSharedUserTitle = 0x7f0e0111;

    public static final int deviceSettingSyncFrequencyCell = 0x7f0e0112;

    public static final int deviceSettingSyncFrequencyFooter = 0x7f0e0113;

    public static final int deviceSettingSyncFrequencyTitle = 0x7f0e0114;

    public static final int deviceSettingValveTestCell = 0x7f0e0115;

    public static final int deviceSettingValveTestDisabledDes = 0x7f0e0116;

    public static final int deviceSettingValveTestFailedDes = 0x7f0e0117;

    public static final int deviceSettingValveTestLoadingDes = 0x7f0e0118;

    public static final int deviceSettingValveTestOfflineDes = 0x7f0e0119;

    public static final int deviceSettingValveTestWateringDes = 0x7f0e011a;

    public static final int deviceSettingWeatherCell = 0x7f0e011b;

    public static final int deviceSettingWeatherPWSFindStationTitle = 0x7f0e011c;

    public static final int deviceSettingWeatherPWSStationIdEmptyError = 0x7f0e011d;

    public static final int deviceSettingWeatherPWSStationIdInvalidError = 0x7f0e011e;

    public static final int deviceSettingWeatherPWSStationIdTitle = 0x7f0e011f;

    public static final int deviceSettingWeatherWflowHasTempest = 0x7f0e0120;

    public static final int deviceSettingWeatherWflowStationIdAndDeviceIdInvalidError = 0x7f0e0121;

    public static final int deviceSettingWiFiCell = 0x7f0e0122;

    public static final int deviceUpdateTime = 0x7f0e0123;

    public static final int deviceZipcode = 0x7f0e0124;

    public static final int dialogCheckConnectNetwork = 0x7f0e0125;

    public static final int dialogHowToFix = 0x7f0e0126;

    public static final int dialogInvalidStreet = 0x7f0e0127;

    public static final int dialogItemLater = 0x7f0e0128;

    public static final int dialogItemNow = 0x7f0e0129;

    public static final int dialogRainDelayWarn = 0x7f0e012a;

    public static final int dialogSensorChangeWifi = 0x7f0e012b;

    public static final int dialogSensorUpdateSetWifi = 0x7f0e012c;

    public static final int dialogStartWaterNowDelay = 0x7f0e012d;

    public static final int dialogWaterNowDelay = 0x7f0e012e;

    public static final int dialogWaterNowOnStandby = 0x7f0e012f;

    public static final int discoverBillSection = 0x7f0e0130;

    public static final int discoverBusinessSection = 0x7f0e0131;

    public static final int discoverChartSection = 0x7f0e0132;

    public static final int discoverCorrectRainYesterday = 0x7f0e0133;

    public static final int discoverCorrectRainfallTitle = 0x7f0e0134;

    public static final int discoverMonthSaving = 0x7f0e0135;

    public static final int discoverNoDataText = 0x7f0e0136;

    public static final int discoverReportWeatherDataFooter = 0x7f0e0137;

    public static final int discoverReportWeatherDataTitle = 0x7f0e0138;

    public static final int discoverScaleControlYearTitle = 0x7f0e0139;

    public static final int discoverTotalSaving = 0x7f0e013a;

    public static final int discoverTotalSpriteSaving = 0x7f0e013b;

    public static final int discoverWaterSection = 0x7f0e013c;

    public static final int domain_customerServiceActivity_address = 0x7f0e013d;

    public static final int done = 0x7f0e013e;

    public static final int edit = 0x7f0e013f;

    public static final int editAddress = 0x7f0e0140;

    public static final int eventAllSmartZones = 0x7f0e0142;

    public static final int eventConstraintDeleteReason = 0x7f0e0143;

    public static final int eventMoistureHeader = 0x7f0e0144;

    public static final int eventUserSkipReason = 0x7f0e0145;

    public static final int eventWeatherHeader = 0x7f0e0146;

    public static final int eventWeatherOtherReason = 0x7f0e0147;

    public static final int eventWeatherRainReason = 0x7f0e0148;

    public static final int eventWeatherWindReason = 0x7f0e0149;

    public static final int eventWeatherWinterizationReason = 0x7f0e014a;

    public static final int exit = 0x7f0e014b;

    public static final int failedBtCommunication = 0x7f0e014e;

    public static final int failedGetBleDeviceInfo = 0x7f0e014f;

    public static final int featurePlantSensorDetailStep = 0x7f0e0150;

    public static final int featurePlantSensorDetailTitle = 0x7f0e0151;

    public static final int featurePlantSensorHomepageDetail = 0x7f0e0152;

    public static final int featurePlantSensorHomepageStep = 0x7f0e0153;

    public static final int featurePlantSensorHomepageTitle = 0x7f0e0154;

    public static final int featurePlantSensorNotificationDetail = 0x7f0e0155;

    public static final int featurePlantSensorNotificationStep = 0x7f0e0156;

    public static final int featurePlantSensorScheduleDetail = 0x7f0e0157;

    public static final int featurePlantSensorScheduleStep = 0x7f0e0158;

    public static final int featurePlantSensorScheduleTitle = 0x7f0e0159;

    public static final int filter = 0x7f0e015a;

    public static final int google_maps_key = 0x7f0e015b;

    public static final int homeCellAddProducts = 0x7f0e015d;

    public static final int homeCellBattery = 0x7f0e015e;

    public static final int homeCellNoSchedule = 0x7f0e015f;

    public static final int homeCellNoScheduleStandalone = 0x7f0e0160;

    public static final int homeCellSetupDevice = 0x7f0e0161;

    public static final int homeCellShowInstallation = 0x7f0e0162;

    public static final int homeCellStatus = 0x7f0e0163;

    public static final int homeCellWaterNow = 0x7f0e0164;

    public static final int homeChartSunlight = 0x7f0e0165;

    public static final int homeChartTemp = 0x7f0e0166;

    public static final int homeHumidityWind = 0x7f0e0167;

    public static final int homeLoading = 0x7f0e0168;

    public static final int homeWatering = 0x7f0e0169;

    public static final int homeWiFiUnconnected = 0x7f0e016a;

    public static final int homeZoneProgramWateringTitle = 0x7f0e016b;

    public static final int homeZoneWateringNextZone = 0x7f0e016c;

    public static final int hour = 0x7f0e016d;

    public static final int hourLowerCase = 0x7f0e016e;

    public static final int hourShort = 0x7f0e016f;

    public static final int hours = 0x7f0e0170;

    public static final int hoursLowerCase = 0x7f0e0171;

    public static final int hoursShort = 0x7f0e0172;

    public static final int hubName = 0x7f0e0173;

    public static final int hubNameError = 0x7f0e0174;

    public static final int hubNetworkStatusError = 0x7f0e0175;

    public static final int hubNetworkStatusNormal = 0x7f0e0176;

    public static final int hubSettingRemoveConfirm = 0x7f0e0177;

    public static final int hubSettingRemoveFailOnZigbeeDevice = 0x7f0e0178;

    public static final int ignore = 0x7f0e0179;

    public static final int installInstallationControllerConnectDeviceNetwork = 0x7f0e017a;

    public static final int installInstallationControllerConnectWifiIntroduce = 0x7f0e017b;

    public static final int installInstallationControllerConnectionUnsuccessfulOnOtherReason = 0x7f0e017c;

    public static final int installInstallationControllerGetDeviceInfoError = 0x7f0e017d;

    public static final int installInstallationControllerShowNoDevice = 0x7f0e017e;

    public static final int installationAddDeviceSuccessInstruction = 0x7f0e017f;

    public static final int installationAddHubSuccessInstruction = 0x7f0e0180;

    public static final int installationAddPumpSuccessInstruction = 0x7f0e0181;

    public static final int installationAddSensorSuccessInstruction = 0x7f0e0182;

    public static final int installationAddValveSuccessInstruction = 0x7f0e0183;

    public static final int installationBleSensorBeginInstruction = 0x7f0e0184;

    public static final int installationBleSensorDistanceInstruction = 0x7f0e0185;

    public static final int installationChooseWifiInstruction = 0x7f0e0186;

    public static final int installationCollectionItemInstruction = 0x7f0e0187;

    public static final int installationConfirmFail = 0x7f0e0188;

    public static final int installationConfirmFailForEthernet = 0x7f0e0189;

    public static final int installationConfirmHelp = 0x7f0e018a;

    public static final int installationConfirmHelpForEthernet = 0x7f0e018b;

    public static final int installationConfirmInstruction = 0x7f0e018c;

    public static final int installationConnected = 0x7f0e018d;

    public static final int installationConnectingBTInstruction = 0x7f0e018e;

    public static final int installationControllerBeginInstruction = 0x7f0e018f;

    public static final int installationControllerDistanceInstruction = 0x7f0e0190;

    public static final int installationDisconnected = 0x7f0e0191;

    public static final int installationEnterWifiTitle = 0x7f0e0192;

    public static final int installationEnterWifiWepTitle = 0x7f0e0193;

    public static final int installationHubBeginInstruction = 0x7f0e0194;

    public static final int installationHubConfigureInstruction = 0x7f0e0195;

    public static final int installationHubDistanceInstruction = 0x7f0e0196;

    public static final int installationHubListInstruction = 0x7f0e0197;

    public static final int installationInformationInstruction = 0x7f0e0198;

    public static final int installationListItemInstruction = 0x7f0e0199;

    public static final int installationListItemNav = 0x7f0e019a;

    public static final int installationListItemSensorTypeTitle = 0x7f0e019b;

    public static final int installationListModelInstruction = 0x7f0e019c;

    public static final int installationOtherWifiHolder = 0x7f0e019d;

    public static final int installationOtherWifiTitle = 0x7f0e019e;

    public static final int installationPumpBeginInstruction = 0x7f0e019f;

    public static final int installationPumpDistanceInstruction = 0x7f0e01a0;

    public static final int installationReconnectInstruction = 0x7f0e01a1;

    public static final int installationRestartInstruction = 0x7f0e01a2;

    public static final int installationSensorBeginInstruction = 0x7f0e01a3;

    public static final int installationSensorDistanceInstruction = 0x7f0e01a4;

    public static final int installationSetupBTInstruction = 0x7f0e01a5;

    public static final int installationStep1Of4 = 0x7f0e01a6;

    public static final int installationStep1Of5 = 0x7f0e01a7;

    public static final int installationStep2Of4 = 0x7f0e01a8;

    public static final int installationStep2Of5 = 0x7f0e01a9;

    public static final int installationStep3Of4 = 0x7f0e01aa;

    public static final int installationStep3Of5 = 0x7f0e01ab;

    public static final int installationStep4Of4 = 0x7f0e01ac;

    public static final int installationStep4Of5 = 0x7f0e01ad;

    public static final int installationStep5Of5 = 0x7f0e01ae;

    public static final int installationStepEnableBT = 0x7f0e01af;

    public static final int installationStepSetupBluetooth = 0x7f0e01b0;

    public static final int installationStepSetupSensor = 0x7f0e01b1;

    public static final int installationStepSetupWifi = 0x7f0e01b2;

    public static final int installationStepSetupZones = 0x7f0e01b3;

    public static final int installationStepTryAgain = 0x7f0e01b4;

    public static final int installationTestRunInstruction = 0x7f0e01b5;

    public static final int installationTurnOnBleSensor = 0x7f0e01b6;

    public static final int installationValveBeginInstruction = 0x7f0e01b7;

    public static final int installationValveDistanceInstruction = 0x7f0e01b8;

    public static final int installationZigbeeSensorBeginInstruction = 0x7f0e01b9;

    public static final int installationZigbeeSensorConfirmInstruction = 0x7f0e01ba;

    public static final int installationZigbeeSensorHandleInstruction = 0x7f0e01bb;

    public static final int installationZigbeeValveBeginInstruction = 0x7f0e01bc;

    public static final int installationZigbeeValveCheckHubInstruction = 0x7f0e01bd;

    public static final int installationZigbeeValveConfirmInstruction = 0x7f0e01be;

    public static final int installationZigbeeValveHandleHelp = 0x7f0e01bf;

    public static final int installationZigbeeValveHandleInstruction = 0x7f0e01c0;

    public static final int installationZigbeeValveOpenInstruction = 0x7f0e01c1;

    public static final int intent_key_add_device = 0x7f0e01c2;

    public static final int intent_key_add_program = 0x7f0e01c3;

    public static final int intent_key_all_plant = 0x7f0e01c4;

    public static final int intent_key_back_home = 0x7f0e01c5;

    public static final int intent_key_ble_test_run = 0x7f0e01c6;

    public static final int intent_key_change_device = 0x7f0e01c7;

    public static final int intent_key_common_device_id = 0x7f0e01c8;

    public static final int intent_key_common_hub_id = 0x7f0e01c9;

    public static final int intent_key_common_message = 0x7f0e01ca;

    public static final int intent_key_common_sensor_id = 0x7f0e01cb;

    public static final int intent_key_common_serial = 0x7f0e01cc;

    public static final int intent_key_common_wifiPassword = 0x7f0e01cd;

    public static final int intent_key_connect_type = 0x7f0e01ce;

    public static final int intent_key_delete_device = 0x7f0e01cf;

    public static final int intent_key_device = 0x7f0e01d0;

    public static final int intent_key_device_status = 0x7f0e01d1;

    public static final int intent_key_from_add_sensor = 0x7f0e01d2;

    public static final int intent_key_hardware_info = 0x7f0e01d3;

    public static final int intent_key_hub = 0x7f0e01d4;

    public static final int intent_key_is_expand = 0x7f0e01d5;

    public static final int intent_key_is_new_group = 0x7f0e01d6;

    public static final int intent_key_is_standAlone = 0x7f0e01d7;

    public static final int intent_key_list_data = 0x7f0e01d8;

    public static final int intent_key_location = 0x7f0e01d9;

    public static final int intent_key_monthly = 0x7f0e01da;

    public static final int intent_key_network_status = 0x7f0e01db;

    public static final int intent_key_page_num = 0x7f0e01dc;

    public static final int intent_key_plant_category = 0x7f0e01dd;

    public static final int intent_key_plant_name = 0x7f0e01de;

    public static final int intent_key_plant_selected = 0x7f0e01df;

    public static final int intent_key_plant_selected_id = 0x7f0e01e0;

    public static final int intent_key_plant_species = 0x7f0e01e1;

    public static final int intent_key_plant_type = 0x7f0e01e2;

    public static final int intent_key_preferences_area = 0x7f0e01e3;

    public static final int intent_key_preferences_fromSchedule = 0x7f0e01e4;

    public static final int intent_key_preferences_need_update_zone = 0x7f0e01e5;

    public static final int intent_key_preferences_zone = 0x7f0e01e6;

    public static final int intent_key_product_model = 0x7f0e01e7;

    public static final int intent_key_product_type = 0x7f0e01e8;

    public static final int intent_key_program_source = 0x7f0e01e9;

    public static final int intent_key_program_startOn_time = 0x7f0e01ea;

    public static final int intent_key_programs = 0x7f0e01eb;

    public static final int intent_key_programs_usage = 0x7f0e01ec;

    public static final int intent_key_request_data = 0x7f0e01ed;

    public static final int intent_key_request_data_id = 0x7f0e01ee;

    public static final int intent_key_restriction_data = 0x7f0e01ef;

    public static final int intent_key_restriction_usage = 0x7f0e01f0;

    public static final int intent_key_saved_species_flag = 0x7f0e01f1;

    public static final int intent_key_select_list = 0x7f0e01f2;

    public static final int intent_key_select_master_zone = 0x7f0e01f3;

    public static final int intent_key_select_title = 0x7f0e01f4;

    public static final int intent_key_selected_zone = 0x7f0e01f5;

    public static final int intent_key_sensor = 0x7f0e01f6;

    public static final int intent_key_sensor_cm_en = 0x7f0e01f7;

    public static final int intent_key_sensor_sl_en = 0x7f0e01f8;

    public static final int intent_key_sensor_virtual = 0x7f0e01f9;

    public static final int intent_key_setting_preference_type = 0x7f0e01fa;

    public static final int intent_key_step_type = 0x7f0e01fb;

    public static final int intent_key_sync_interval = 0x7f0e01fc;

    public static final int intent_key_testRun_zone_number = 0x7f0e01fd;

    public static final int intent_key_zone_area = 0x7f0e01fe;

    public static final int intent_key_zone_plant = 0x7f0e01ff;
  }
}
