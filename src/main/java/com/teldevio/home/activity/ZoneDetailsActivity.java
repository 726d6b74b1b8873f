/*
 * Shows and edits the settings of one irrigation zone (name, enabled state, plant type and
 * species, soil, sprinkler, sunlight, slope, location, container, area, smart mode and photo),
 * then saves them to the server. onCreate loads the zone by id, keeps a clone as the pre-edit
 * snapshot, builds the views, hides rows according to the launch source, virtual-zone flag and
 * device group, and fills them in initDate. Each row opens a picker with startActivityForResult,
 * and onActivityResult writes the picked value back into mZone and its text view. Save pushes
 * mZone, then an optional Base64 photo, and then leaves through returnSettingView. Cancel or back
 * pushes the snapshot again if the stored zone no longer matches it.
 */
package com.teldevio.home.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.photo.BitmapUtil;
import com.teldevio.home.photo.CropFileUtils;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.serverAPI.MqttConnection;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Plant;
import com.teldevio.home.spriteData.PlantType;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.ActionSheetDialog;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.DensityUtil;
import com.teldevio.home.utils.ImageUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.UnitManager;
import com.teldevio.home.utils.ViewUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles the clicks of every row itself; the Cancel text has its own listener that calls
 * cancelSaveZone.
 */
public class ZoneDetailsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ZonesDetail";

    /**
     * Request codes for the picker screens; onActivityResult switches on them to know which zone
     * field the returned index or value belongs to.
     */
    private static final int ZONE_NAME = 1;
    private static final int PREFERENCE = 2;
    /**
     * PLANT, SOIL and SPRINKLER are also sent as the select-type extra, so
     * ZoneDetailsSelectImageActivity gets the same number as the request code.
     */
    private static final int PLANT = 3;
    private static final int SOIL = 4;
    private static final int SPRINKLER = 5;
    private static final int SUNLIGHT = 6;
    private static final int SLOPE = 7;
    private static final int PLANT_NAME = 8;
    private static final int AREA = 9;
    private static final int LOCATION = 10;
    private static final int CONTAINER = 11;

    /**
     * Photo request codes lie in their own range above the field codes, so the two sets cannot
     * collide in onActivityResult.
     */
    private static final int TAKE_PHOTO = 1002;//拍照
    private static final int CROP_PHOTO = 1003;//裁切照片
    private static final int REQUEST_PERMISSION = 2000;
    private static final int CHOOSE_PICTURE = 1001;


    Switch zone_details_toggle_button_enable;
    RelativeLayout zone_details_area, zone_details_name, zone_details_senor, zone_details_plant_name, zone_details_plant, zone_details_soil, zone_details_sprinkler, zone_details_sunlight, zone_details_slope, zone_details_location, zone_details_container, enabled_relative, zone_details_image, smart_zone_relative;
    TextView zone_details_name_text, zone_details_plant_text,
            zone_details_soil_text, zone_details_sprinkler_text, zone_details_sunlight_text, zone_details_slope_text, zone_details_location_text, zone_details_container_text, zone_details_sensor, zone_details_area_text, zone_details_area_title, zone_details_plant_name_text, zone_ith;
    LinearLayout zone_details_linear, zone_details_switch, zone_details_outdoor;
    TextView smart_zone_text_footer, plant_title, text_zoneDetails_areaFooter;
    TextView zone_smart_text;
    ZoneDetailsActivity zoneDetailsActivity;
    Uri imageUri;
    String imageFolder;
    String imagePath;
    String imageName;
    ImageView zone_details_imageView, default_image_view, zone_plant_type_image;


    /**
     * Snapshot of the zone taken before any edit; cancelSaveZone compares the stored zone with it
     * and pushes it back when they differ.
     */
    private Zone copyZoneData;
    long zone_id;
    /**
     * Photo height in pixels set by setPhotoSize; it is static, so every instance of this screen
     * shares it.
     */
    private static int screenDefaultHigh;
    Context mContext;
    private CurrentDeviceGroup currentDeviceGroup;
    /**
     * The zone being edited; pickers write into it, and after a PREFERENCE result it is replaced
     * by the zone object that screen returns.
     */
    Zone mZone;
    String zoneSource = null;
    /**
     * Base64 JPEG of a newly picked or taken photo; the empty string means no new photo, and
     * saveZone then skips the photo upload.
     */
    String photo_code = "";//pic base64 code
    Boolean selectedImage = false;
    Boolean needLoadZones = false;
    /**
     * Botanical names and the Plant objects behind them, kept as two parallel lists; both are sent
     * to the species screen and replaced by its result.
     */
    private List<String> selectedPlantBotanicName = new ArrayList<>();
    private List<Plant> selectedPlants = new ArrayList<>();
    private Boolean isVirtualZone = false;
    /**
     * Area as whole-number text, shown in its row and passed to the area screen; it starts from
     * the zone area with the fraction dropped.
     */
    private String area = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_details);
        mContext = this;
        // A missing zone_id falls back to 0; Zone.get then decides whether such a zone exists, and
        // a null result closes the screen.
        zone_id = getIntent().getLongExtra("zone_id", 0);
        zoneSource = getIntent().getStringExtra("zoneSource");
        isVirtualZone = getIntent().getBooleanExtra("isVirtualZone",false);
        mZone = Zone.get(zone_id);
        if (mZone == null) {
            finish();
            return;
        }
        // The clone must be taken before any view or listener can change mZone, or the cancel path
        // would have nothing to restore.
        copyZoneData = (Zone) mZone.clone();
        zoneDetailsActivity = this;

        //------------set picture storage path----------->
        imageFolder = createPhotoDir();
        fitBothBars();
        // Order matters: views must exist before listeners are attached, and listeners are
        // attached before initDate, so the setChecked call in initDate goes through the enable
        // listener.
        initView();

        initListener();

        if (mZone != null) {
            initDate();
        }
        setMqttCallback();


    }

    /**
     * Returns the absolute path of the app-specific external "zone_photo" folder and creates it
     * when missing; it throws IllegalStateException when storage is unavailable, when the path is
     * an existing file, or when mkdirs fails.
     */
    private String createPhotoDir() {
        File fileDir = mContext.getExternalFilesDir("/zone_photo/");
        if (fileDir == null) {
            throw new IllegalStateException("Failed to get external storage files directory");
        } else if (fileDir.exists()) {
            if (!fileDir.isDirectory()) {
                throw new IllegalStateException(fileDir.getAbsolutePath()
                        + " already exists and is not a directory");
            }
        } else {
            if (!fileDir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: "
                        + fileDir.getAbsolutePath());
            }
        }
        return fileDir.getAbsolutePath();
    }

    /**
     * Binds every row and text view, wires the title bar, then applies visibility rules in a fixed
     * order; a later rule can show or hide a row again after an earlier rule, so the last rule
     * that touches a row decides it.
     */
    private void initView() {
        zone_details_name = (RelativeLayout) findViewById(R.id.zone_details_name);
        zone_details_name_text = (TextView) findViewById(R.id.zone_details_name_text);
        zone_details_linear = (LinearLayout) findViewById(R.id.zone_details_linear);
        zone_details_senor = (RelativeLayout) findViewById(R.id.zone_details_senor);
        zone_details_plant = (RelativeLayout) findViewById(R.id.zone_details_plant);
        zone_details_plant_text = (TextView) findViewById(R.id.zone_details_plant_text);
        zone_details_plant_name = (RelativeLayout) findViewById(R.id.zone_details_plant_name);
        zone_details_plant_name_text = (TextView) findViewById(R.id.zone_details_plant_name_text);
        zone_details_outdoor = (LinearLayout) findViewById(R.id.zone_details_outdoor);
        zone_details_soil = (RelativeLayout) findViewById(R.id.zone_details_soil);
        zone_details_soil_text = (TextView) findViewById(R.id.zone_details_soil_text);
        zone_details_sprinkler = (RelativeLayout) findViewById(R.id.zone_details_sprinkler);
        zone_details_sprinkler_text = (TextView) findViewById(R.id.zone_details_sprinkler_text);
        zone_details_sunlight = (RelativeLayout) findViewById(R.id.zone_details_sunlight);
        zone_details_sunlight_text = (TextView) findViewById(R.id.zone_details_sunlight_text);
        zone_details_slope = (RelativeLayout) findViewById(R.id.zone_details_slope);
        zone_details_slope_text = (TextView) findViewById(R.id.zone_details_slope_text);
        zone_details_location = (RelativeLayout) findViewById(R.id.zone_details_location);
        zone_details_location_text = (TextView) findViewById(R.id.zone_details_location_text);
        zone_details_container = (RelativeLayout) findViewById(R.id.zone_details_container);
        zone_details_container_text = (TextView) findViewById(R.id.zone_details_container_text);
        zone_details_toggle_button_enable = (Switch) findViewById(R.id.zone_details_toggleutton2);
        zone_details_switch = (LinearLayout) findViewById(R.id.zone_details_kaiguan);
        zone_details_sensor = (TextView) findViewById(R.id.zone_details_senser);
        zone_ith = (TextView) findViewById(R.id.zone_ith);
        zone_details_imageView = (ImageView) findViewById(R.id.zone_details_imageView);
        zone_details_image = (RelativeLayout) findViewById(R.id.zone_details_image);
        default_image_view = (ImageView) findViewById(R.id.default_image_view);
        zone_plant_type_image = (ImageView) findViewById(R.id.zone_plant_type_image);
        zone_smart_text = (TextView) findViewById(R.id.zone_smart_text);
        smart_zone_relative = findViewById(R.id.smart_zone_relative);
        zone_details_area = findViewById(R.id.zone_details_area);
        zone_details_area_text = findViewById(R.id.zone_details_area_text);
        zone_details_area_title = findViewById(R.id.zone_details_area_title);
        plant_title = findViewById(R.id.plant_title);
        enabled_relative = (RelativeLayout) findViewById(R.id.enabled_relative);
        smart_zone_text_footer = findViewById(R.id.smart_zone_text_footer);
        text_zoneDetails_areaFooter = findViewById(R.id.text_zoneDetails_areaFooter);

        // Cancel in the title bar goes through the same discard path as the back key.
        TextView top_cancel_text = (TextView) findViewById(R.id.top_cancel_text);
        top_cancel_text.setVisibility(View.VISIBLE);
        top_cancel_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSaveZone();
            }
        });
        TextView top_right_text = (TextView) findViewById(R.id.top_right_text);
        top_right_text.setText(getString(R.string.save));
        top_right_text.setOnClickListener(this);

        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText(mZone.name);
        // When the screen is opened from either install flow, the photo, species, sensor and area
        // rows are hidden, so only the basic zone settings show; in every other case the photo box
        // is sized for the screen.
        if (zoneSource != null && (zoneSource.equals(InstallControllerData.fromWhereConfigureZone.fromInstallDevice.name()) || zoneSource.equals(InstallControllerData.fromWhereConfigureZone.fromSettingInstallDevice.name()))) {
            zone_details_image.setVisibility(View.GONE);
            zone_details_plant_name.setVisibility(View.GONE);
            zone_details_senor.setVisibility(View.GONE);
            zone_details_area.setVisibility(View.GONE);
            text_zoneDetails_areaFooter.setVisibility(View.GONE);
        } else {
            zone_details_image.setVisibility(View.VISIBLE);
            zone_details_plant_name.setVisibility(View.VISIBLE);
            zone_details_area.setVisibility(View.VISIBLE);
            text_zoneDetails_areaFooter.setVisibility(View.VISIBLE);
            setPhotoSize();
        }

        // A virtual zone keeps only the plant-related rows plus location and container and gets a
        // plant-settings title; a normal zone hides location and container instead.
        if(isVirtualZone){
            smart_zone_relative.setVisibility(View.GONE);
            zone_details_linear.setVisibility(View.GONE);
            zone_details_area.setVisibility(View.GONE);
            zone_details_senor.setVisibility(View.GONE);
            zone_details_name.setVisibility(View.GONE);
            enabled_relative.setVisibility(View.GONE);
            smart_zone_text_footer.setVisibility(View.GONE);
            text_zoneDetails_areaFooter.setVisibility(View.GONE);
            zone_ith.setVisibility(View.GONE);
            plant_title.setVisibility(View.GONE);
            top_title.setText(R.string.settingPlantTitle);
        }else{
            zone_details_container.setVisibility(View.GONE);
            zone_details_location.setVisibility(View.GONE);
        }

        currentDeviceGroup = CurrentDeviceGroup.getCurrent();
        // A group with a single zone has nothing to name, enable or number, so those rows are
        // hidden.
        if (currentDeviceGroup.zone_num == 1) {
            zone_details_name.setVisibility(View.GONE);
            enabled_relative.setVisibility(View.GONE);
            zone_ith.setVisibility(View.GONE);
        }
        // Without weather support the outdoor section is hidden and the sensor row depends only on
        // BLE: hidden for BLE groups and shown for all others, even if an earlier rule hid it.
        if (!currentDeviceGroup.isSupportWeather()) {
            zone_details_outdoor.setVisibility(View.GONE);
            zone_details_senor.setVisibility(currentDeviceGroup.isBle() ? View.GONE : View.VISIBLE);
        } else {
            zone_details_outdoor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every row listener points at onClick; the switch gets its own listener because turning a
     * zone off must first be checked against the programs that use it.
     */
    private void initListener() {

        zone_details_name.setOnClickListener(this);
        zone_details_plant.setOnClickListener(this);
        zone_details_plant_name.setOnClickListener(this);
        zone_details_soil.setOnClickListener(this);
        zone_details_sprinkler.setOnClickListener(this);
        zone_details_sunlight.setOnClickListener(this);
        zone_details_slope.setOnClickListener(this);
        zone_details_location.setOnClickListener(this);
        zone_details_container.setOnClickListener(this);
        zone_details_image.setOnClickListener(this);
        smart_zone_relative.setOnClickListener(this);
        zone_details_area.setOnClickListener(this);
        zone_details_toggle_button_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning off is refused while any program still uses this zone: the switch is set
                // back to on, which calls this listener again with true, and a dialog lists the
                // programs. Turning on is never blocked.
                if (!isChecked) {
                    List<String> occupyPrograms = ViewUtil.getProgramOccupy(mZone.id, currentDeviceGroup);
                    if (occupyPrograms.size() != 0) {
                        zone_details_toggle_button_enable.setChecked(true);
                        String tip = getString(R.string.zonedDisableFailOnProgram);
                        ViewUtil.showDialog(occupyPrograms, mContext, tip);
                        return;
                    }
                }
                initSwitchEnable(isChecked);
            }
        });
    }

    /**
     * Copies the zone fields into the row texts; each enum-like field keeps a string-array
     * resource and an index, and SpriteUtils.getItemFromArray turns that pair into the shown
     * label.
     */
    private void initDate() {
        zone_details_name_text.setText(mZone.name);
        zone_details_plant_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.plant.res, mZone.plant.index));
        // Once species are chosen, the plant type is fixed by them, so the type row is locked and
        // its arrow hidden; the exception is type ALL, which stays editable.
        if (mZone.plant_species.length > 0&&mZone.plant!=PlantType.ALL) {
            zone_details_plant.setEnabled(false);
            zone_plant_type_image.setVisibility(View.INVISIBLE);
        } else {
            zone_details_plant.setEnabled(true);
            zone_plant_type_image.setVisibility(View.VISIBLE);
        }
        // The species lists are rebuilt from the zone, so the species screen and saveZone start
        // from what is stored, with the names joined into one label.
        if (mZone.plant_species.length > 0) {
            selectedPlantBotanicName.clear();
            selectedPlants.clear();
            for (Plant plant : mZone.plant_species) {
                selectedPlantBotanicName.add(plant.botanical_name);
                selectedPlants.add(plant);
            }
            String names = DateStringUtil.transformedPlantValue(selectedPlantBotanicName);
            zone_details_plant_name_text.setText(names);
            zone_details_plant_name.setEnabled(true);
        } else {
            zone_details_plant_name.setEnabled(true);
        }

        zone_details_soil_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.soil.res, mZone.soil.index));
        zone_details_sprinkler_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.sprinkler.res, mZone.sprinkler.index));
        zone_details_sunlight_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.shade.res, mZone.shade.index));
        zone_details_slope_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.slope.res, mZone.slope.index));
        zone_details_location_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.location.res, mZone.location.index));
        zone_details_container_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.container.res, mZone.container.index));
        zone_details_toggle_button_enable.setChecked(mZone.enabled);
        initSwitchEnable(mZone.enabled);
        // The cast drops the fraction, so an area of 12.7 is shown and passed on as "12".
        area = String.valueOf((int) mZone.area);
        zone_details_sensor.setText(getSensorString(mZone));
        zone_ith.setText(String.format(getString(R.string.textZonesDetailsFooter), mZone.ith));
        zone_details_area_text.setText(area);
        // The unit label comes from the user's unit setting and is wrapped in brackets in the area
        // title, for example "(ft²)" put into the title pattern.
        zone_details_area_title.setText(String.format(getString(R.string.textAreaCell), "(" + UnitManager.getArea(User.get().unit) + ")"));
        setImageView();
        initSmartEnabled();
    }

    /**
     * Registers an MQTT message callback for this screen; when the second value of a message
     * equals the GetZones action name, the screen closes, and a network failure only shows a
     * toast.
     */
    private void setMqttCallback() {
        MqttAPI.setMqttCallbackMessage(new MqttConnection.callbackMqttMessageListener() {
            @Override
            public void onSuccess(String msgId, String errorMsg, String msg, String deviceId) {
                String action = errorMsg;
                if (action.equals(MqttAPI.Actions.GetZones.name())) {
                    finish();
                }
            }

            @Override
            public void connectComplete(boolean b, String serverURI) {

            }

            @Override
            public void onFailNetwork(VolleyError error) {
                ToastUtil.Show(mContext, getString(R.string.commonNetworkError));
            }

            @Override
            public void onFailure(String topic, Throwable cause) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the same discard logic as Cancel; the key is still passed to the base class
        // afterwards.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancelSaveZone();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Builds a new file name from the current time in milliseconds, so each call points at a fresh
     * file and overwrites the imageName and imagePath fields; the photo steps later read and write
     * that path.
     */
    public Uri getUriForFile() {

        imageName = "image_" + System.currentTimeMillis() + ".jpg";
        imagePath = imageFolder + File.separator + imageName;
        File file = new File(imagePath);
        ApplicationInfo info = null;
        try {
            info = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException p) {
            p.printStackTrace();
        }
        // Without package info there is no meta-data to read the provider authority from, so null
        // is returned and the caller gets no output URI.
        if (info == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(mContext.getApplicationContext(), info.metaData.getString("PROVIDER") + ".fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Validates, copies the switch and species into mZone, and uploads it behind a progress
     * dialog; only after the zone update succeeds is a new photo uploaded, and only after that
     * does the screen leave.
     */
    private void saveZone() {
        if (mZone == null) {
            return;
        }
        // An empty name is allowed only when the group has a single zone, because then the name
        // row is hidden and cannot be filled in.
        if (mZone.name.isEmpty() && currentDeviceGroup.zone_num != 1) {
            ToastUtil.Show(mContext, this.getString(R.string.ruleEmptyName));
            return;
        }
        mZone.enabled = zone_details_toggle_button_enable.isChecked();
        // The species list becomes the zone's array in list order; an empty list stores an empty
        // array, which clears the species on the server.
        if (selectedPlants.size() != 0) {
            Plant[] plants = new Plant[selectedPlants.size()];
            int i = 0;
            for (Plant plant : selectedPlants) {
                plants[i] = plant;
                i++;
            }
            mZone.plant_species = plants;
        } else {
            Plant[] plants = new Plant[0];
            mZone.plant_species = plants;
        }
        // The dialog cannot be dismissed by touch, so the user waits for the update callback, and
        // both callbacks hide it.
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext).content(R.string.progressDialogSaving).progress(true, 0).canceledOnTouchOutside(false);
        final MaterialDialog materialDialog1 = builder.show();
        mZone.update(
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        SpriteUtils.hideDialog(materialDialog1);
                        ToastUtil.Show(mContext, mZone.name + " saved");

                        // The photo is sent as a second request only when a new one was picked; if
                        // that upload fails an error is shown and the screen stays open, although
                        // the zone itself was already saved.
                        if (!photo_code.equals("")) {
                            WebAPI.updatePhoto(photo_code, mZone, new Response.Listener<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    returnSettingView();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ToastUtil.showException(mContext, error);
                                }
                            });
                        } else {
                            returnSettingView();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        SpriteUtils.hideDialog(materialDialog1);
                        ToastUtil.showException(mContext, error);
                    }
                });
    }

    /**
     * A zone in TIMER mode is shown as smart disabled; every other smart type is shown as enabled.
     */
    private void initSmartEnabled() {
        if (mZone.smart == Zone.SmartType.TIMER) {
            zone_smart_text.setText(getString(R.string.commonDisabled));
        } else {
            zone_smart_text.setText(getString(R.string.commonEnabled));
        }
    }

    /**
     * Tells the rest of the app that zones changed, through an EventBus message and an MQTT
     * notice, before deciding where to go.
     */
    private void returnSettingView() {
        EventBus.getDefault().post(new MessageEvent(getString(R.string.key_zone_update)));
        MqttAPI.notifyZoneUpdate();
        if (zoneSource != null) {
            if (zoneSource.equals(InstallControllerData.fromWhereConfigureZone.fromInstallDevice.name()) || zoneSource.equals(InstallControllerData.fromWhereConfigureZone.fromSettingInstallDevice.name())) {
                // In the install flows a single-zone device goes on to the user manual instead of
                // going back; the product category is ZIGBEEVALVE when the master device model
                // contains "-Z", and VALVE otherwise or when there is no master device.
                if (currentDeviceGroup.zone_num == 1) {
                    Intent intent = new Intent(this, UserManualActivity.class);
                    intent.putExtra("from_install", true);
                    if (currentDeviceGroup.getMasterDevice() != null) {
                        intent.putExtra(getString(R.string.support_intent_product_category), (currentDeviceGroup.getMasterDevice().model.contains("-Z") ? ProductType.ZIGBEEVALVE : ProductType.VALVE).index);
                    } else {
                        intent.putExtra(getString(R.string.support_intent_product_category), ProductType.VALVE.index);
                    }
                    // CLEAR_TOP removes any activities above an existing UserManualActivity in the
                    // task rather than stacking a second copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                } else {
                    ZoneDetailsActivity.this.finish();
                }
            } else {
                ZoneDetailsActivity.this.finish();
            }

        } else {
            ZoneDetailsActivity.this.finish();
        }
    }

    /**
     * With no stored photo the camera icon is shown as a prompt; otherwise the remote photo is
     * loaded with 5dp rounded corners and the camera icon as placeholder.
     */
    private void setImageView() {
        if (TextUtils.isEmpty(mZone.photo)) {
            default_image_view.setImageResource(R.drawable.camera);
            needLoadZones = true;
        } else {
            zone_details_imageView.setScaleType(ImageView.ScaleType.CENTER);
            ImageUtils.setRoundedImage(mZone.photo_url(), DensityUtil.dip2px(getBaseContext(), 5), R.drawable.camera, zone_details_imageView);
        }
    }

    /**
     * The block shown only while the zone is enabled follows the switch state.
     */
    private void initSwitchEnable(boolean isChecked) {
        if (isChecked) {
            zone_details_switch.setVisibility(View.VISIBLE);
        } else {
            zone_details_switch.setVisibility(View.GONE);
        }
    }

    /**
     * When the stored zone still equals the snapshot there is nothing to undo. Otherwise the
     * snapshot is sent back to the server, and the screen closes whether that succeeds or fails;
     * on failure a network error toast is shown.
     */
    private void cancelSaveZone() {
        if (Zone.get(mZone.id).equals(copyZoneData)) {
            finish();
            overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
        } else {
            copyZoneData.update(new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    ZoneDetailsActivity.this.finish();
                    overridePendingTransition(R.anim.out_to_left, R.anim.slide_out_right);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ZoneDetailsActivity.this.finish();
                    ToastUtil.Show(mContext, getString(R.string.commonNetworkError));
                }
            });
        }
    }

    /**
     * Sizes the photo to the display width minus 160px at a 4:3 ratio, with a box 40px taller; for
     * a 1080px display the photo is 920x690 and the box is 730 high.
     */
    private void setPhotoSize() {
        ViewGroup.LayoutParams photoParams = zone_details_imageView.getLayoutParams();
        photoParams.width = getWindowManager().getDefaultDisplay().getWidth() - 160;
        screenDefaultHigh = photoParams.width * 3 / 4;
        photoParams.height = screenDefaultHigh;
        zone_details_imageView.setLayoutParams(photoParams);

        ViewGroup.LayoutParams imageParams = zone_details_image.getLayoutParams();
        imageParams.height = screenDefaultHigh + 40;
        zone_details_image.setLayoutParams(imageParams);
    }

    /**
     * Builds the sensor summary: one sensor gives its name, two or more give the count, for
     * example 3, and none gives the no-sensor text.
     */
    private String getSensorString(Zone mZone) {
        List<Sensor> sensors = mZone.getSensors();
        if (sensors.size() == 1) {
            return String.format(getString(R.string.zoneConnectSingle), sensors.get(0).name);
        } else if (sensors.size() > 1) {
            return String.format(getString(R.string.zoneConnectDual), sensors.size());
        } else {
            return getString(R.string.zoneSettingSensor0);
        }

    }

    @Override
    public void onClick(View v) {
        // One empty intent is filled per case; rows whose view id has no case leave it unused.
        Intent intent = new Intent();
        switch (v.getId()) {

            case R.id.zone_details_name:
                // The trimmed current name is sent to the text editor, and its result comes back
                // under ZONE_NAME.
                intent.putExtra(getString(R.string.intent_key_common_message), zone_details_name_text.getText().toString().trim());
                intent.setClass(this, EditTextActivity.class);
                startActivityForResult(intent, ZONE_NAME);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.zone_details_image:
                new ActionSheetDialog(mContext).builder()
                        .setTitle(getString(R.string.zoneSettingSelectZoneImage))
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .addSheetItem(getString(R.string.zoneTakeOnePhoto), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog
                                .OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                String status =
                                        Environment.getExternalStorageState();
                                if (status.equals(Environment.MEDIA_MOUNTED)) {
                                    ServerConnection.UserPF.saveConfiguring(true);
                                    take_photo();
                                } else {
                                    Toast.makeText(getApplicationContext(), "need sd card", Toast.LENGTH_LONG).show();
                                }

                            }
                        })
                        .addSheetItem(getString(R.string.zoneOpenPhotoAlbum), ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog
                                .OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) throws ParseException {
                                select_photo();
                            }
                        }).show();
                break;
            case R.id.zone_details_plant:
                intent.setClass(mContext, ZoneDetailsSelectImageActivity.class);
                // The picker gets the current index so it can mark it, and the type number tells
                // it which image set to show.
                intent.putExtra(getString(R.string.intent_key_zone_select_index), mZone.plant.index);
                intent.putExtra(getString(R.string.intent_key_zone_select_type), PLANT);
                startActivityForResult(intent, PLANT);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                break;
            case R.id.zone_details_plant_name:
                // Both parallel lists are sent so the species screen can show the current choice;
                // it returns both again under PLANT_NAME.
                intent.putExtra(getString(R.string.intent_key_plant_name), (Serializable) selectedPlantBotanicName);
                intent.putExtra(getString(R.string.intent_key_plant_selected), (Serializable) selectedPlants);
                intent.setClass(mContext, ZoneSpeciesActivity.class);
                startActivityForResult(intent, PLANT_NAME);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                break;
            case R.id.zone_details_soil:
                intent.setClass(mContext, ZoneDetailsSelectImageActivity.class);
                intent.putExtra(getString(R.string.intent_key_zone_select_index), mZone.soil.index);
                intent.putExtra(getString(R.string.intent_key_zone_select_type), SOIL);
                startActivityForResult(intent, SOIL);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                break;
            case R.id.zone_details_sprinkler:
                intent.setClass(mContext, ZoneDetailsSelectImageActivity.class);
                intent.putExtra(getString(R.string.intent_key_zone_select_index), mZone.sprinkler.index);
                intent.putExtra(getString(R.string.intent_key_zone_select_type), SPRINKLER);
                startActivityForResult(intent, SPRINKLER);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                break;
            case R.id.zone_details_sunlight:
                intent.setClass(mContext, ZoneDetailsSelectActivity.class);
                intent.putExtra(getString(R.string.intent_key_zone_select_index), mZone.shade.index);
                // Text pickers get the option labels, their descriptions and a title as extras and
                // return the chosen index.
                intent.putExtra(getString(R.string.intent_key_zone_select_type), getResources().getStringArray(R.array.sunlightTypes));
                intent.putExtra(getString(R.string.intent_key_zone_select_context), getResources().getStringArray(R.array.sunlightContext));
                intent.putExtra(getString(R.string.intent_key_select_title), getString(R.string.zoneSettingDetailShadeTitle));
                startActivityForResult(intent, SUNLIGHT);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                break;
            case R.id.zone_details_slope:
                intent.setClass(mContext, ZoneDetailsSelectActivity.class);
                intent.putExtra(getString(R.string.intent_key_zone_select_index), mZone.slope.index);
                intent.putExtra(getString(R.string.intent_key_zone_select_type), getResources().getStringArray(R.array.slopeTypes));
                intent.putExtra(getString(R.string.intent_key_zone_select_context), getResources().getStringArray(R.array.slopeContext));
                intent.putExtra(getString(R.string.intent_key_select_title), getString(R.string.zoneSettingDetailSlopeTitle));
                startActivityForResult(intent, SLOPE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.zone_details_location:
                intent.setClass(mContext, ZoneDetailsSelectActivity.class);
                intent.putExtra(getString(R.string.intent_key_zone_select_index), mZone.location.index);
                intent.putExtra(getString(R.string.intent_key_zone_select_type), getResources().getStringArray(R.array.locationTypes));
                intent.putExtra(getString(R.string.intent_key_zone_select_context), getResources().getStringArray(R.array.locationContext));
                intent.putExtra(getString(R.string.intent_key_select_title), getString(R.string.settingLocationCell));
                startActivityForResult(intent, LOCATION);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.zone_details_container:
                intent.setClass(mContext, ZoneDetailsSelectActivity.class);
                intent.putExtra(getString(R.string.intent_key_zone_select_index), mZone.container.index);
                intent.putExtra(getString(R.string.intent_key_zone_select_type), getResources().getStringArray(R.array.containerTypes));
                intent.putExtra(getString(R.string.intent_key_zone_select_context), getResources().getStringArray(R.array.containerContext));
                intent.putExtra(getString(R.string.intent_key_select_title), getString(R.string.zoneSettingDetailContainerTitle));
                startActivityForResult(intent, CONTAINER);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.smart_zone_relative:
                intent.setClass(mContext, ZonesPreferencesActivity.class);
                // The zone in memory is sent; the extra flag is added only when it differs from
                // the stored zone, so the preferences screen knows unsaved edits exist.
                intent.putExtra(getString(R.string.intent_key_preferences_zone), mZone);
                if (!mZone.equals(Zone.get(mZone.id))) {
                    intent.putExtra(getString(R.string.intent_key_preferences_need_update_zone), true);
                }
                startActivityForResult(intent, PREFERENCE);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.zone_details_area:
                intent.setClass(mContext, AdvancedActivity.class);
                Log.i("area: ", area);
                // The area is sent as text and comes back as text under AREA.
                intent.putExtra(getString(R.string.intent_key_preferences_area), area);
                startActivityForResult(intent, AREA);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.top_right_text:
                saveZone();
                break;
        }
    }

    /**
     * The camera writes straight into the file behind imageUri, so the result intent carries no
     * image and onActivityResult reads the photo from that URI.
     */
    private void take_photo() {
        imageUri = getUriForFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, TAKE_PHOTO);
    }

    /**
     * A fresh imagePath is prepared here too, because the picked image is copied into it before
     * processing.
     */
    private void select_photo() {
        imageUri = getUriForFile();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType("image/*");
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CHOOSE_PICTURE);
    }

    /**
     * Removes the last prepared photo file when the screen closes; the photo has already been sent
     * as Base64 if it was saved.
     */
    @Override
    // delete photo not use
    protected void onDestroy() {
        super.onDestroy();
        if (imagePath != null) {
            File default_image = new File(imagePath);
            default_image.delete();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the camera returns no data, the photo is read from imageUri
        if (data == null && requestCode != TAKE_PHOTO && requestCode != CROP_PHOTO) {
            return;
        }


        switch (requestCode) {
            case ZONE_NAME:
                zone_details_name_text.setText(data.getStringExtra(getString(R.string.intent_key_request_data)));
                mZone.name = zone_details_name_text.getText().toString().trim();
                break;

            case PREFERENCE:
                // The preferences screen returns a whole zone, which replaces mZone, so later
                // edits go into that object.
                mZone = (Zone) data.getSerializableExtra(getString(R.string.intent_key_request_data));
                initSmartEnabled();
                break;
            case PLANT:
                // A missing index extra falls back to 0, the first entry of the type; the same
                // holds for the other index pickers below.
                int plant_index = data.getIntExtra(getString(R.string.intent_key_request_data), 0);
                mZone.plant = PlantType.getByIndex(plant_index);
                zone_details_plant_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.plant.res, mZone.plant.index));
                // A new plant type clears the species label shown on screen.
                zone_details_plant_name_text.setText("");
                break;
            case SOIL:
                int soil_index = data.getIntExtra(getString(R.string.intent_key_request_data), 0);
                mZone.soil = Zone.SoilType.getByIndex(soil_index);
                zone_details_soil_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.soil.res, mZone.soil.index));
                break;
            case SPRINKLER:
                int sprinkler_index = data.getIntExtra(getString(R.string.intent_key_request_data), 0);
                mZone.sprinkler = Zone.SprinklerType.getByIndex(sprinkler_index);
                zone_details_sprinkler_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.sprinkler.res, mZone.sprinkler.index));
                break;
            case SUNLIGHT:
                int sunlight_index = data.getIntExtra(getString(R.string.intent_key_request_data), 0);
                mZone.shade = Zone.ShadeType.getByIndex(sunlight_index);
                zone_details_sunlight_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.shade.res, mZone.shade.index));
                break;
            case SLOPE:
                int slope_index = data.getIntExtra(getString(R.string.intent_key_request_data), 0);
                mZone.slope = Zone.SlopeType.getByIndex(slope_index);
                zone_details_slope_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.slope.res, mZone.slope.index));
                break;
            case LOCATION:
                int raw_location_index = data.getIntExtra(getString(R.string.intent_key_request_data), 0);
                mZone.location = Zone.LocationType.getByIndex(raw_location_index);
                zone_details_location_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.location.res, mZone.location.index));
                break;
            case CONTAINER:
                int raw_container_index = data.getIntExtra(getString(R.string.intent_key_request_data), 0);
                mZone.container = Zone.ContainerType.getByIndex(raw_container_index);
                zone_details_container_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.container.res, mZone.container.index));
                break;
            case PLANT_NAME:
                // The species result replaces both lists; when species are chosen the zone takes
                // the plant type the species screen returned, and the type row is locked as in
                // initDate.
                selectedPlantBotanicName = (List<String>) data.getSerializableExtra(getString(R.string.intent_key_plant_name));
                String text = DateStringUtil.transformedPlantValue(selectedPlantBotanicName);
                zone_details_plant_name_text.setText(text);
                selectedPlants = (List<Plant>) data.getSerializableExtra(getString(R.string.intent_key_plant_selected));
                if (selectedPlants.size() > 0) {
                    PlantType plant = PlantType.getByIndex(data.getIntExtra(getString(R.string.intent_key_plant_type), 0));
                    mZone.plant = plant;
                    zone_details_plant_text.setText(SpriteUtils.getItemFromArray(mContext, mZone.plant.res, mZone.plant.index));
                    zone_details_plant.setEnabled(false);
                    zone_plant_type_image.setVisibility(View.INVISIBLE);

                } else {
                    zone_details_plant.setEnabled(true);
                    zone_plant_type_image.setVisibility(View.VISIBLE);
                }
                break;
            case AREA:
                // The returned text is stored both as the area string and, parsed as a float, as
                // the zone area.
                area = String.valueOf(data.getStringExtra(getString(R.string.intent_key_request_data)));
                zone_details_area_text.setText(data.getStringExtra(getString(R.string.intent_key_request_data)));
                mZone.area = Float.parseFloat(area);
                break;

            case CHOOSE_PICTURE:
                // The picked image is decoded from its content URI, then the file behind it is
                // copied into imagePath so processImg can read its orientation; if the copy fails,
                // nothing is processed.
                if (data.getData() != null) {
                    String realPath = CropFileUtils.getSmartFilePath(mContext, data.getData());
                    Uri originalUri = data.getData();
                    ContentResolver cr = this.getContentResolver();
                    Bitmap bitmap = null;
                    try (InputStream in = cr.openInputStream(originalUri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    boolean copyFlag = CropFileUtils.copyFile(realPath, imagePath);
                    if (!copyFlag) {
                        break;
                    }
                    processImg(imagePath, bitmap);
                }
                break;
            case TAKE_PHOTO:
            case CROP_PHOTO://crop after take photo;

                // Both camera and crop results clear the configuring flag and read the image back
                // from imageUri; a failed decode leaves the current photo unchanged.
                ServerConnection.UserPF.saveConfiguring(false);
                selectedImage = true;

                if (imageUri != null) {
                    Bitmap original_bitmap = BitmapUtil.decodeUriAsBitmap(mContext, imageUri);
                    if (original_bitmap != null) {
                        processImg(imagePath, original_bitmap);
                    }
                }
                break;
        }
    }

    /**
     * Rotates the bitmap upright using the file at orgImgPath, resizes it to 640x480, keeps a
     * Base64 copy for upload, writes the JPEG to imagePath and shows it rounded in place of the
     * camera icon. If rotation throws, the image is dropped.
     */
    private void processImg(String orgImgPath, Bitmap oriBitmap) {
        Bitmap mbitmap = null;
        try {
            mbitmap = ImageUtils.rotateImage(orgImgPath, oriBitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mbitmap != null) {
            int expectWidth = 640;
            int expectHeight = 480;
            mbitmap = ImageUtils.resizeImage(mbitmap, expectWidth, expectHeight);
            photo_code = Bitmap2StrByBase64(mbitmap);
            saveImg(mbitmap);
            ImageUtils.setRoundedImage(String.valueOf(imageUri), DensityUtil.dip2px(getBaseContext(), 5), R.drawable.plant_default_big, zone_details_imageView);
            default_image_view.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the file if needed and writes the bitmap at JPEG quality 100; errors are only
     * logged.
     */
    private void saveImg(Bitmap bitmap) {
        File file = new File(imagePath);
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only REQUEST_PERMISSION is matched, and it reads the first grant result when one exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION:
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
        }
    }

    /**
     * Compresses at JPEG quality 80 and Base64-encodes the bytes; DEFAULT mode inserts line breaks
     * into the text.
     */
    private String Bitmap2StrByBase64(Bitmap bit) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        byte[] bytes = bos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
