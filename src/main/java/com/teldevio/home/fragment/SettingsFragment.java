/*
 * Drives the app's settings screen. It inflates the layout, keeps references to every row,
 * registers with EventBus, and routes row taps to one activity each. On every resume, and on
 * certain reload messages, initView works out which rows to show for the current device group
 * (none, indoor or BLE, or any other kind), and permissionSetting narrows them by the user's share
 * relationship. initData then fills in the device, location, zone and account text. initView must
 * run before initData, because it sets currentDeviceGroup and masterDevice, which initData,
 * permissionSetting and onClick all read.
 */
package com.teldevio.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.activity.AboutActivity;
import com.teldevio.home.activity.AccountActivity;
import com.teldevio.home.activity.AddressActivity;
import com.teldevio.home.activity.DeviceDetailsActivity;
import com.teldevio.home.activity.DevicesActivity;
import com.teldevio.home.activity.GroupUserActivity;
import com.teldevio.home.activity.HubsActivity;
import com.teldevio.home.activity.PlantSelectActivity;
import com.teldevio.home.activity.ProgramsActivity;
import com.teldevio.home.activity.RegulationActivity;
import com.teldevio.home.activity.RestrictionsActivity;
import com.teldevio.home.activity.SensorsActivity;
import com.teldevio.home.activity.SettingPreferencesActivity;
import com.teldevio.home.activity.SubscriptionActivity;
import com.teldevio.home.activity.SupportProductListActivity;
import com.teldevio.home.activity.WeatherProviderActivity;
import com.teldevio.home.activity.WebSupportActivity;
import com.teldevio.home.activity.ZoneDetailsActivity;
import com.teldevio.home.activity.ZonesActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.model.LanguageCache;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Placeholder view whose height is set from the status bar inset in bindView; it is recolored
     * there and again each time the fragment is un-hidden.
     */
    View statusBarView;
    TextView top_title;
    RelativeLayout top_background;

    LinearLayout setting_has_device;
    RelativeLayout setting_controller, setting_location, setting_weather,
            setting_sensor, setting_hub, setting_zones, setting_preference, setting_garden, setting_plant_data, setting_shares,
            setting_program, setting_restriction, setting_account, setting_about, setting_support, setting_subscribe, setting_refer, setting_group_owner, setting_regulation;

    ImageView device_image,garden_image2;

    Context context;

    TextView device_title, program_text, zones_number, device_name_text, location_text,
            account_name, owner_name;

    private static final String TAG = "SettingsFragment";
    /**
     * Set to true after the one-time row rearrangement for indoor or BLE groups. The other
     * branches of initView set it back to false, so the rearrangement block runs again the next
     * time an indoor or BLE group is shown.
     */
    private Boolean isInitUi = false;

    /**
     * Refreshed from CurrentDeviceGroup.getCurrent() at the start of each initView pass; null when
     * no group is current.
     */
    private CurrentDeviceGroup currentDeviceGroup;
    /**
     * Master device of the current group; initView sets it to null when there is no group, which
     * makes initData skip the whole device section.
     */
    private com.teldevio.home.spriteData.Device masterDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindView must run before initListener, because the listeners are attached to the views
        // it finds. The context is stored here because initView and dp2px read it later.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        bindView(view);
        context = getContext();
        // Registration here is paired with unregister in onDestroyView, so events are only
        // delivered while this view exists.
        EventBus.getDefault().register(this);
        initListener();
        return view;
    }

    /**
     * When the fragment is shown again through a hide/show transaction, onResume is not called, so
     * the status bar placeholder is recolored here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden){
            statusBarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * initView has to come first: it decides visibility and sets masterDevice, which initData then
     * reads to fill the text.
     */
    @Override
    public void onResume() {
        super.onResume();
        initView();
        initData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so it can touch views directly. Only the three listed message
     * strings trigger a full initView/initData refresh; every other message is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent event) {
        String message = event.getMessage();
        Log.i(TAG, message);
        if (message.equals(getString(R.string.intent_need_load_all_view))
                || message.equals(getString(R.string.key_all_data_reload))
                || message.equals(getString(R.string.intent_key_add_device))) {
            initView();
            initData();
        }
    }

    /**
     * Looks up every row, icon and text view used by the other methods. The last step makes the
     * status bar placeholder follow the system inset.
     */
    private void bindView(View view) {

        top_title = view.findViewById(R.id.top_title);
        top_background = view.findViewById(R.id.top_background);
        setting_has_device = view.findViewById(R.id.setting_has_device);
        setting_controller = view.findViewById(R.id.setting_controller);
        setting_location = view.findViewById(R.id.setting_location);
        setting_weather = view.findViewById(R.id.setting_weather);
        setting_sensor = view.findViewById(R.id.setting_sensor);
        setting_hub = view.findViewById(R.id.setting_hub);
        setting_plant_data = view.findViewById(R.id.setting_plant_data);
        setting_zones = view.findViewById(R.id.setting_zones);
        setting_garden = view.findViewById(R.id.setting_garden);
        garden_image2 = view.findViewById(R.id.garden_image2);
        setting_program = view.findViewById(R.id.setting_program);
        program_text = view.findViewById(R.id.program_text);
        setting_restriction = view.findViewById(R.id.setting_restriction);
        setting_regulation = view.findViewById(R.id.setting_regulation);
        setting_support = view.findViewById(R.id.setting_support);
        setting_preference = view.findViewById(R.id.setting_preference);
        zones_number = view.findViewById(R.id.zones_number);
        device_image = view.findViewById(R.id.device_image);
        device_title = view.findViewById(R.id.device_title);
        device_name_text = view.findViewById(R.id.device_name_text);
        location_text = view.findViewById(R.id.location_text);
        setting_shares = view.findViewById(R.id.setting_shares);
        setting_group_owner = view.findViewById(R.id.setting_group_owner);
        owner_name = view.findViewById(R.id.owner_name);
        setting_account = view.findViewById(R.id.setting_account);
        account_name = view.findViewById(R.id.account_name);
        setting_about = view.findViewById(R.id.setting_about);
        setting_subscribe = view.findViewById(R.id.setting_subscribe);
        setting_refer = view.findViewById(R.id.setting_refer);
        statusBarView = view.findViewById(R.id.status_bar_placeholder);
        // The placeholder's height becomes the status bar's top inset. For example, a 72px inset
        // makes it 72px tall. The insets are returned unconsumed, so other views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(statusBarView, (v, insets) -> {
            Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = systemBarInsets.top;
            v.setLayoutParams(params);
            v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            return insets;
        });

    }

    /**
     * Fills the text and icons for the current group. It does nothing for the device section when
     * masterDevice is null, and sets the account name only when one is stored.
     */
    private void initData() {
        if (masterDevice != null) {
            // Icon and title depend on the master device's category and on device_num. One device
            // gets a singular title plus the device's name; more than one device gets a plural
            // title, and device_name_text keeps whatever it held before.
            if (masterDevice.category == com.teldevio.home.spriteData.Device.DeviceCategory.VALVE_TIMER) {
                // A valve-timer model string containing "-Z" selects the zigbee valve icon; any
                // other valve-timer model uses the plain valve icon.
                device_image.setImageResource(masterDevice.model.contains("-Z") ? R.drawable.icon_zigbee_valve_small : R.drawable.icon_valve_small);
                if (currentDeviceGroup.device_num == 1) {
                    device_title.setText(R.string.settingValveCell);
                    device_name_text.setText(masterDevice.name);
                } else {
                    device_title.setText(R.string.settingValvesCell);
                }
            } else if (masterDevice.category == com.teldevio.home.spriteData.Device.DeviceCategory.PUMP) {
                if (currentDeviceGroup.device_num == 1) {
                    device_title.setText(R.string.settingPumpCell);
                    device_name_text.setText(masterDevice.name);
                } else {
                    device_title.setText(R.string.settingPumpsCell);
                }
                device_image.setImageResource(R.drawable.setting_pump);
            } else {
                if (currentDeviceGroup.device_num == 1) {
                    device_title.setText(R.string.settingControllerCell);
                    device_name_text.setText(masterDevice.name);
                } else {
                    device_title.setText(R.string.settingControllersCell);
                }
                device_image.setImageResource(R.drawable.setting_controller);
            }
            location_text.setText(currentDeviceGroup.setting.address.city);
            List<Zone> zones = Zone.get();
            List<Zone> areas = Zone.getEnabledZones();
            // Shown as enabled count over total count. For example, 3 enabled zones out of 8 reads
            // "3/8".
            zones_number.setText(areas.size() + "/" + zones.size());
            owner_name.setText(currentDeviceGroup.user_name);
        }

        // The account name is only overwritten when User.getName() is non-empty, so an empty name
        // leaves the previous text in place.
        if (!TextUtils.isEmpty(User.getName())){
            account_name.setText(User.getName());
        }

    }

    /**
     * Decides row visibility. It first restores the rows listed in initVisible, then hides rows by
     * group kind, device status, flavor/role and share relationship. Rows not listed in
     * initVisible, such as subscribe, shares, owner, plant data, support, account, about and
     * refer, keep their previous visibility unless the branch taken sets them.
     */
    private void initView() {

        top_title.setText(R.string.navigationSettingsBarTitle);

        top_background.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        initVisible();

        currentDeviceGroup = CurrentDeviceGroup.getCurrent();

        // No current group. If any hub exists, the device section stays up but only hub-related
        // rows remain; with no hubs the whole device container is hidden.
        if (currentDeviceGroup == null) {
            isInitUi = false;
            if (Hub.get().size() > 0) {
                setting_controller.setVisibility(View.GONE);
                setting_sensor.setVisibility(View.GONE);
                setting_plant_data.setVisibility(View.GONE);
                setting_location.setVisibility(View.GONE);
                setting_weather.setVisibility(View.GONE);
                setting_subscribe.setVisibility(View.GONE);
                setting_zones.setVisibility(View.GONE);
                setting_garden.setVisibility(View.GONE);
                setting_preference.setVisibility(View.GONE);
                setting_regulation.setVisibility(View.GONE);
                setting_program.setVisibility(View.GONE);
                setting_restriction.setVisibility(View.GONE);
                setting_shares.setVisibility(View.GONE);
                setting_group_owner.setVisibility(View.GONE);

            } else {
                setting_has_device.setVisibility(View.GONE);
            }
            masterDevice = null;
        } else {

            // Indoor and BLE groups share this branch. Both hide plant data, subscribe, weather,
            // preference, regulation and restriction before the per-kind, status and permission
            // adjustments.
            if (currentDeviceGroup.isIndoor() || currentDeviceGroup.isBle()) {

                masterDevice = currentDeviceGroup.getMasterDevice();

                setting_plant_data.setVisibility(View.GONE);
                setting_subscribe.setVisibility(View.GONE);
                setting_weather.setVisibility(View.GONE);
                setting_preference.setVisibility(View.GONE);
                setting_regulation.setVisibility(View.GONE);
                setting_restriction.setVisibility(View.GONE);

                // BLE groups have neither sensors nor hubs. Indoor groups show both again.
                if (currentDeviceGroup.isBle()) {
                    setting_sensor.setVisibility(View.GONE);
                    setting_hub.setVisibility(View.GONE);
                } else {

                    setting_sensor.setVisibility(View.VISIBLE);
                    setting_hub.setVisibility(View.VISIBLE);
                }

                // A group with exactly one zone shows the single garden row, which opens that zone
                // directly. Any other zone count shows the zones list row instead.
                if (currentDeviceGroup.zone_num == 1) {
                    setting_garden.setVisibility(View.VISIBLE);
                    setting_zones.setVisibility(View.GONE);
                } else {

                    setting_garden.setVisibility(View.GONE);
                    setting_zones.setVisibility(View.VISIBLE);
                }

                // While the master device is in SETUP status, the sensor, zones and program rows
                // are hidden. This overrides the choices made just above, which is why it comes
                // after them.
                if (masterDevice.status == com.teldevio.home.spriteData.Device.DeviceStatus.SETUP) {
                    setting_sensor.setVisibility(View.GONE);
                    setting_zones.setVisibility(View.GONE);
                    setting_program.setVisibility(View.GONE);
                }

                // On the Google flavor, a corporation-role user loses the support, account, about
                // and refer rows.
                if (FlavorUtils.isGoogle() && com.teldevio.home.spriteData.User.getRole() == com.teldevio.home.spriteData.User.UserRole.CORPORATION) {
                    setting_support.setVisibility(View.GONE);
                    setting_account.setVisibility(View.GONE);
                    setting_about.setVisibility(View.GONE);
                    setting_refer.setVisibility(View.GONE);
                }

                // Runs after the visibility choices above, so its share-relationship rules take
                // precedence for the rows it touches.
                permissionSetting();

                // Rearrange the layout once for indoor/BLE groups: swap support and refer rows and adjust margins/lines
                if (!isInitUi) {
                    isInitUi = true;
                    // Gives the zones row a 20dp top margin and removes the program row's margins,
                    // swapping its full divider for the short one.
                    LinearLayout.LayoutParams zoneslp = (LinearLayout.LayoutParams) setting_zones.getLayoutParams();
                    zoneslp.setMargins(0, dp2px(20), 0, 0);
                    setting_zones.setLayoutParams(zoneslp);
                    LinearLayout.LayoutParams programlp = (LinearLayout.LayoutParams) setting_program.getLayoutParams();
                    programlp.setMargins(0, 0, 0, 0);
                    setting_program.setLayoutParams(programlp);
                    setting_program.findViewById(R.id.program_line).setVisibility(View.GONE);
                    setting_program.findViewById(R.id.program_short_line).setVisibility(View.VISIBLE);
                    // Swaps the support and refer rows inside their parent. Example with support
                    // at 5 and refer at 7: removing support shifts refer to 6, removing refer
                    // leaves the slot free, refer is added at 5 and support at 7, so they trade
                    // places. The index check prevents swapping them back on a later pass.
                    ViewGroup parent = (ViewGroup) setting_support.getParent();
                    int indexs = parent.indexOfChild(setting_support);
                    int indexr = parent.indexOfChild(setting_refer);
                    if (indexs < indexr) {
                        parent.removeView(setting_support);
                        parent.removeView(setting_refer);
                        parent.addView(setting_refer, indexs);
                        parent.addView(setting_support, indexr);
                    }
                    // Clears refer's margins, hides the end dividers of the shares and owner rows,
                    // and gives refer the short divider so the reordered rows line up.
                    LinearLayout.LayoutParams replp = (LinearLayout.LayoutParams) setting_refer.getLayoutParams();
                    replp.setMargins(0, 0, 0, 0);
                    setting_refer.setLayoutParams(replp);
                    setting_shares.findViewById(R.id.share_end_line).setVisibility(View.GONE);
                    setting_group_owner.findViewById(R.id.owner_end_line).setVisibility(View.GONE);
                    setting_refer.findViewById(R.id.refer_line).setVisibility(View.GONE);
                    setting_refer.findViewById(R.id.refer_short_line).setVisibility(View.VISIBLE);
                }

            } else {
                // Any other group kind: the rearrangement flag is cleared, and the garden/zones
                // choice follows the same one-zone rule as the indoor/BLE branch.
                isInitUi = false;
                masterDevice = currentDeviceGroup.getMasterDevice();

                if (currentDeviceGroup.zone_num == 1) {
                    setting_garden.setVisibility(View.VISIBLE);
                    setting_zones.setVisibility(View.GONE);
                } else {

                    setting_garden.setVisibility(View.GONE);
                    setting_zones.setVisibility(View.VISIBLE);
                }

                // A master device still in SETUP hides the sensor, zones, garden, preference,
                // program and restriction rows here, more rows than in the indoor/BLE branch.
                if (masterDevice.status == com.teldevio.home.spriteData.Device.DeviceStatus.SETUP) {

                    setting_sensor.setVisibility(View.GONE);
                    setting_zones.setVisibility(View.GONE);
                    setting_garden.setVisibility(View.GONE);
                    setting_preference.setVisibility(View.GONE);
                    setting_program.setVisibility(View.GONE);
                    setting_restriction.setVisibility(View.GONE);

                }

                // A virtual master device hides the controller, zones, garden, preference and
                // restriction rows, relabels the program row as reminders and shows the plant data
                // row. A non-virtual device restores the programs label and hides plant data.
                if (masterDevice.virtual) {
                    setting_controller.setVisibility(View.GONE);
                    setting_zones.setVisibility(View.GONE);
                    setting_garden.setVisibility(View.GONE);
                    setting_preference.setVisibility(View.GONE);
                    program_text.setText(R.string.settingRemindersCell);
                    setting_restriction.setVisibility(View.GONE);
                    setting_plant_data.setVisibility(View.VISIBLE);
                } else {
                    program_text.setText(R.string.settingProgramsCell);
                    setting_plant_data.setVisibility(View.GONE);
                }

                if (FlavorUtils.isGoogle() && com.teldevio.home.spriteData.User.getRole() == com.teldevio.home.spriteData.User.UserRole.CORPORATION) {
                    setting_support.setVisibility(View.GONE);
                    setting_account.setVisibility(View.GONE);
                    setting_about.setVisibility(View.GONE);
                    setting_refer.setVisibility(View.GONE);
                }

                // The subscribe row appears only when the master device has a next_charge value
                // and the current user's relationship to the group is OWNER; every other case
                // hides it.
                if (masterDevice.device_sub.next_charge != null) {
                    if (currentDeviceGroup.relationship() == Share.ShareRelationship.OWNER) {
                        setting_subscribe.setVisibility(View.VISIBLE);
                    } else {
                        setting_subscribe.setVisibility(View.GONE);
                    }
                } else {
                    setting_subscribe.setVisibility(View.GONE);
                }

                // Called last, as in the indoor/BLE branch, so relationship rules override the
                // earlier visibility choices.
                permissionSetting();
            }
        }
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel by adding
     * 0.5 before truncating. For example, 15dp at density 1.5 gives 22.5 + 0.5 = 23.
     */
    private int dp2px(float dp){
        final float fontScale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * fontScale + 0.5f);
    }

    /**
     * Applies share-relationship limits. It dereferences masterDevice and currentDeviceGroup, so
     * it is only called from the branches of initView that have set both.
     */
    private void permissionSetting() {
        // A PLAYER cannot open the garden zone (the row is disabled and its arrow hidden) and
        // never sees shares. Outside indoor groups, a PLAYER also loses preference, regulation and
        // restriction. The owner row is shown unless the master device is virtual.
        if (currentDeviceGroup.relationship() == Share.ShareRelationship.PLAYER) {
            if (!currentDeviceGroup.isIndoor()) {
                setting_preference.setVisibility(View.GONE);
                setting_regulation.setVisibility(View.GONE);
                setting_restriction.setVisibility(View.GONE);
            }
            setting_shares.setVisibility(View.GONE);
            garden_image2.setVisibility(View.GONE);
            setting_garden.setEnabled(false);
            if (masterDevice.virtual) {
                setting_group_owner.setVisibility(View.GONE);
            } else {
                setting_group_owner.setVisibility(View.VISIBLE);
            }
        } else if (currentDeviceGroup.relationship() == Share.ShareRelationship.MANAGER) {
            setting_shares.setVisibility(View.GONE);
            setting_garden.setEnabled(true);
            garden_image2.setVisibility(View.VISIBLE);
            if (masterDevice.virtual) {
                setting_group_owner.setVisibility(View.GONE);
            } else {
                setting_group_owner.setVisibility(View.VISIBLE);
            }
        } else {
            setting_group_owner.setVisibility(View.GONE);
            setting_garden.setEnabled(true);
            garden_image2.setVisibility(View.VISIBLE);
            if (masterDevice.status != com.teldevio.home.spriteData.Device.DeviceStatus.SETUP
                    && !masterDevice.virtual) {
                setting_shares.setVisibility(View.VISIBLE);
            } else {
                setting_shares.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores the listed rows to VISIBLE before each initView pass, so a row hidden for a
     * previous group does not stay hidden. Rows not listed here are not reset.
     */
    private void initVisible() {
        setting_has_device.setVisibility(View.VISIBLE);
        setting_location.setVisibility(View.VISIBLE);
        setting_weather.setVisibility(View.VISIBLE);
        setting_controller.setVisibility(View.VISIBLE);
        setting_sensor.setVisibility(View.VISIBLE);
        setting_hub.setVisibility(View.VISIBLE);
        setting_regulation.setVisibility(View.VISIBLE);

        setting_zones.setVisibility(View.VISIBLE);
        setting_garden.setVisibility(View.VISIBLE);

        setting_program.setVisibility(View.VISIBLE);
        setting_restriction.setVisibility(View.VISIBLE);
        setting_preference.setVisibility(View.VISIBLE);
    }

    /**
     * Every row that opens a screen routes to onClick. The owner row gets no listener, and onClick
     * has no case for it.
     */
    private void initListener() {
        setting_controller.setOnClickListener(this);
        setting_location.setOnClickListener(this);
        setting_weather.setOnClickListener(this);
        setting_sensor.setOnClickListener(this);
        setting_hub.setOnClickListener(this);
        setting_zones.setOnClickListener(this);
        setting_garden.setOnClickListener(this);
        setting_program.setOnClickListener(this);
        setting_restriction.setOnClickListener(this);
        setting_regulation.setOnClickListener(this);
        setting_preference.setOnClickListener(this);
        setting_support.setOnClickListener(this);
        setting_account.setOnClickListener(this);
        setting_about.setOnClickListener(this);
        setting_subscribe.setOnClickListener(this);
        setting_refer.setOnClickListener(this);
        setting_shares.setOnClickListener(this);
        setting_plant_data.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each case opens one activity and, except for refer, applies the slide-in-from-right
        // transition.
        switch (v.getId()) {
            case R.id.setting_hub:
                intent = new Intent(context, HubsActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_weather:
                intent = new Intent(context, WeatherProviderActivity.class);
                // Passes the name of the group's current weather source so the provider screen can
                // start from it.
                intent.putExtra(getString(R.string.key_weather_provider), currentDeviceGroup.setting.weather_src.getName());
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_sensor:
                intent = new Intent(context, SensorsActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_zones:
                intent = new Intent(context, ZonesActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_garden:
                intent = new Intent(context, ZoneDetailsActivity.class);
                // Opens the first zone of the group. The garden row is only shown when zone_num is
                // 1, so that zone is the group's only one.
                intent.putExtra("zone_id", currentDeviceGroup.getZones().get(0).id);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_program:
                intent = new Intent(context, ProgramsActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_restriction:
                intent = new Intent(context, RestrictionsActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_regulation:
                intent = new Intent(context, RegulationActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_preference:
                intent = new Intent(context, SettingPreferencesActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_support:
                intent = new Intent(context, SupportProductListActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_location:
                intent = new Intent(context, AddressActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_controller:
                // With a single device, the details screen opens with the current group's id
                // passed under the device-id key; with more than one, the device list opens.
                if (currentDeviceGroup.device_num == 1) {
                    intent = new Intent(context, DeviceDetailsActivity.class);
                    intent.putExtra(getString(R.string.intent_key_common_device_id), CurrentDeviceGroup.getCurrent().id);
                    startActivity(intent);
                } else {
                    intent = new Intent(context, DevicesActivity.class);
                    startActivity(intent);
                }
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_shares:
                intent = new Intent(context, GroupUserActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_account:
                intent = new Intent(context, AccountActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_about:
                intent = new Intent(context, AboutActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_subscribe:
                intent = new Intent(context, SubscriptionActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            case R.id.setting_refer:
                intent = new Intent(context, WebSupportActivity.class);
                // The community path for the app's current language is appended to
                // SpriteConfig.domain, and the result is formatted into the refer URL template
                // before being passed to the web screen.
                String code = LanguageCache.getLanguageBeanByCode(LanguageUtil.getLanguage(getContext())).getCommunityUrl();
                intent.putExtra(getString(R.string.support_intent_key_url), String.format(getString(R.string.setting_url_refer), SpriteConfig.domain + "/" + code));
                startActivity(intent);
                break;
            case R.id.setting_plant_data:
                intent = new Intent(context, PlantSelectActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
            default:
                break;
        }

    }
}
