/*
 * Runs the first screen of the installation wizard, where the user picks a product type, then a
 * model, and for sensors and Zigbee devices a hub or zone, before another activity is launched.
 * One ListView and one SimpleAdapter are reused throughout: each step clears and refills the
 * shared listItems rows, calls notifyDataSetChanged, and swaps in a new item-click listener, so a
 * tap is handled by whichever step last installed its listener. The instruction text is updated
 * through selectedHandler messages. Sensor choices made in earlier steps are kept in fields
 * (sensorModel, sensorSelectZoneId, selectHubId) and read when the final Intent is built.
 */
package com.teldevio.home.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.teldevio.home.R;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Hub;
import com.teldevio.home.spriteData.PlantType;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.spriteData.User;
import com.teldevio.home.spriteData.Zone;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.LinkZigbeeDeviceData;
import com.teldevio.home.utils.SpriteUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item clicks on the first list come to onItemClick here; later steps replace that listener with
 * anonymous ones, and the top finish button comes to onClick.
 */
public class SelectItemViewControllerActivity extends InstallBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "SelectItemViewActivity";

	// data
	// intent fields
	private long sensorSelectZoneId;
	/**
	 * Set by a tap in the hub list just before that row's status is checked, and read by
	 * gotoZigbeeValveLinkActivity.
	 */
	private long selectHubId;

	// request code
	private static final int REQUEST_CODE_LOCATION = 100;

	// selectedHandler code
	private static final int CLICK_SENSOR = 1;
	/**
	 * Sent for every model list (controller, valve, sensor and pump), not only for devices.
	 */
	private static final int CLICK_DEVICE = 2;
	private static final int SELECT_HUB = 3;

	// list data
	private List<Map<String, Object>> listItems;
	/**
	 * Holds one plant image per zone, appended by setPlantImage in the same order as listZone, so
	 * setZoneData can read both with the same index.
	 */
	private List<Map<String, Object>> imageListItems;
	private List<Zone> listZone = new ArrayList<>();
	/**
	 * Reloaded from Hub.get() just before a hub list is shown; setHub builds its rows from it.
	 */
	private List<Hub> listHub = new ArrayList<>();

	/**
	 * Bound to listItems, so that list must be changed in place rather than reassigned, or the
	 * adapter would keep showing the old rows.
	 */
	private SimpleAdapter simpleAdapter;
	private ListView listView;
	private Animation animation;

	private int images;

	// ui elements
	private Context mContext;
	private TextView text_about;
	private TextView topTitle;

	// images
	private int[] productImage = new int[]{R.drawable.setting_controller, R.drawable.sensor_image, R.drawable.icon_valve_small, R.drawable.icon_hub_small, R.drawable.icon_pump_small, R.drawable.shopping_cart};
	/**
	 * Parallel to modelOfDevice: entry i is drawn beside model i, and the same pairing holds for
	 * valveImage, sensorImage and pumpImage with their model arrays.
	 */
	private int[] controllerImage = new int[]{R.drawable.setting_controller, R.drawable.setting_controller, R.drawable.spark_small, R.drawable.spark_small};
	private int[] valveImage = new int[]{R.drawable.icon_valve_small, R.drawable.icon_valve_small, R.drawable.icon_zigbee_valve_small, R.drawable.icon_bluetooth_valve_small};
	private int[] sensorImage = new int[]{R.drawable.sensor_image, R.drawable.sensor_image, R.drawable.icon_zigbee_sensor_small};
	private int[] pumpImage = new int[]{R.drawable.icon_stream_small, R.drawable.icon_stream_eco_small};

	// model data
	private String[] modelOfDevice = new String[]{"Sprite-6", "Sprite-12", "Spark-8", "Spark-16"};
	private String[] modelOfSensor = new String[]{"Whisperer", "Whisperer-2", "Whisperer-Z"};
	private String[] modelOfValve = new String[]{"Pixie-1", "Pixie-2", "Pixie-Z1", "Pixie-B1"};
	private String[] modelOfPump = new String[]{"Stream", "Stream-Eco"};
	private int accessoryImage = R.drawable.list_more;

	/**
	 * True when the screen was opened with the fromSettingView extra; the wizard then starts
	 * directly at the sensor model list.
	 */
	private boolean isFromSetting = false;
	/**
	 * Set after the stand-alone sensor notice has been shown once, so the next sensor tap without
	 * a current device group goes on to the model list.
	 */
	private boolean sensorWarningIssued = false;

	/**
	 * Built with the activity, so its Handler binds to the thread that creates the activity;
	 * messages sent from the list steps update the text after the current click handler returns.
	 */
	MyHandler selectedHandler = new MyHandler(this);
	/**
	 * Holds the sensor model last tapped in the sensor list; both sensor goto methods send it as
	 * the product model and choose the connect type from it.
	 */
	private String sensorModel = "Whisperer";

	/**
	 * Sets the instruction text above the list for the step named by msg.what, using the values of
	 * CLICK_SENSOR, CLICK_DEVICE and SELECT_HUB; other values change nothing.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<SelectItemViewControllerActivity> mActivity;

		SelectItemViewControllerActivity activity;

		public MyHandler(SelectItemViewControllerActivity activity) {
			mActivity = new WeakReference<>(activity);
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Returns without work once the activity has been collected and the weak reference is
			// empty.
			SelectItemViewControllerActivity active = mActivity.get();
			if (active == null) {
				return;
			}

			if (msg.what == 1) {
				active.text_about.setText(activity.getString(R.string.installationCollectionItemInstruction));
			}

			// The model lists also blank the top title.
			if (msg.what == 2) {
				active.text_about.setText(activity.getString(R.string.installationListModelInstruction));
				active.topTitle.setText("");
			}

			if (msg.what == 3) {
				active.text_about.setText(activity.getString(R.string.installationHubListInstruction));
			}

		}
	}

	/**
	 * Builds the first list of product types, binds it to the ListView with this activity as click
	 * listener, and jumps straight to sensor models when opened from settings.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item_view_controller);
		mContext = this;
		fitBothBars();
		initView();
		// initData must run before the adapter is created, since the adapter is given the
		// listItems list that initData allocates.
		initData();

		// set list view
		simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.setup_product_item, new String[]{"productImage",
				"itemNames", "accessoryImage"}, new int[]{R.id.image1,
				R.id.name, R.id.image2});
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(this);

		//only for re-install a sensor go to sensor installation
		isFromSetting = getIntent().getBooleanExtra("fromSettingView", false);
		if (isFromSetting) {
			// Replaces the product list immediately, so the product types are not shown first.
			showSensorTypeSelection();
		}

	}

	/**
	 * Finds the header views and sets the first-step title and instruction; the finish button is
	 * made visible and routed to onClick.
	 */
	private void initView() {
		text_about = (TextView) findViewById(R.id.text_about);
		ImageButton topFinishImg = (ImageButton) findViewById(R.id.top_finish_all);
		topTitle = (TextView) findViewById(R.id.top_title);
		topFinishImg.setOnClickListener(this);
		topFinishImg.setVisibility(View.VISIBLE);
		topTitle.setText(getString(R.string.installationListItemNav));
		text_about.setText(getString(R.string.installationListItemInstruction));
	}

	/**
	 * Fills listItems with one row per product type, omitting the sensor row when allowShowSensor
	 * returns false. Each row stores its ProductType.index under the id key, which onItemClick
	 * maps back to a type, so row positions stay correct when the sensor row is missing.
	 */
	private void initData() {

		// item groups
		listItems = new ArrayList<>();
		imageListItems = new ArrayList<>();
		ProductType[] installationMainItems;
		if (!allowShowSensor()) {
			installationMainItems = new ProductType[]{ProductType.CONTROLLER, ProductType.VALVE, ProductType.HUB, ProductType.PUMP, ProductType.SHOP};
		} else {
			installationMainItems = new ProductType[]{ProductType.CONTROLLER, ProductType.VALVE, ProductType.SENSOR, ProductType.HUB, ProductType.PUMP, ProductType.SHOP};
		}
		for (int i = 0; i < installationMainItems.length; i++) {
			Map<String, Object> listItem = new HashMap<>();
			listItem.put("productImage", productImage[installationMainItems[i].index]);
			// The display name is read from the type's string array resource at the type's index.
			listItem.put("itemNames", SpriteUtils.getItemFromArray(mContext, installationMainItems[i].res, installationMainItems[i].index));
			listItem.put("accessoryImage", accessoryImage);
			listItem.put("id", installationMainItems[i].index);
			listItems.add(listItem);
		}

	}

	/**
	 * Dispatches a tap on the first list by the product type stored in the row; only this first
	 * step reads the id key.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions past the end of the current rows.
		if (position > listItems.size() - 1) {
			return;
		}
		switch (ProductType.getByIndex((int) listItems.get(position).get("id"))) {
			case CONTROLLER:
				showDeviceTypeSelection();
				break;
			case SENSOR:
				// With no current device group a sensor can only be stand-alone: the first tap
				// shows a notice and the second goes on. A virtual group goes straight to the
				// model list.
				CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
				if (currentDeviceGroup != null) {
					if (currentDeviceGroup.isVirtual()) {
						showSensorTypeSelection();
					} else {
						// Blocks a new sensor when every zone of the group already has a sensor
						// and a virtual device group exists, since the zone list would then have
						// no zone row and no stand-alone row. For example, zone_num 3 shows the
						// no-zone message and zone_num 1 shows the no-device message.
						if (currentDeviceGroup.getNoSensorZones().size() == 0 && existVirtualDevice()) {
							if (currentDeviceGroup.zone_num > 1) {
								new MaterialDialog.Builder(mContext)
										.iconRes(R.mipmap.logo)
										.limitIconToDefaultSize()
										.content(getString(R.string.addSensorNoZoneAvailable) + " " + getString(R.string.addSensorUnderPlantSensor))
										.positiveText(R.string.okay)
										.show();
							} else {
								new MaterialDialog.Builder(mContext)
										.iconRes(R.mipmap.logo)
										.limitIconToDefaultSize()
										.content(getString(R.string.addSensorNoDeviceAvailable) + " " + getString(R.string.addSensorUnderPlantSensor))
										.positiveText(R.string.okay)
										.show();

							}
						} else {
							showSensorTypeSelection();
						}
					}
				} else {
					if (sensorWarningIssued) {
						showSensorTypeSelection();
					} else {
						new MaterialDialog.Builder(mContext)
								.iconRes(R.mipmap.logo)
								.limitIconToDefaultSize()
								.content(R.string.addStandaloneSensor)
								.positiveText(R.string.okay)
								.show();
						sensorWarningIssued = true;
					}
				}
				break;
			case VALVE:
				showValveTypeSelection();
				break;
			case HUB:
				// A hub has no model list; installation starts at once over BLE with an empty
				// model name.
				Intent intent = new Intent(SelectItemViewControllerActivity.this, InstallationControllerActivity.class);
				intent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.installProduct.name());
				intent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.bleConnect.name());
				intent.putExtra(getString(R.string.intent_key_product_type), ProductType.HUB.name());
				intent.putExtra(getString(R.string.intent_key_product_model), "");
				startActivity(intent);
				this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				break;
			case PUMP:
				showPumpTypeSelection();
				break;
			case SHOP:
				// Opens the shop address from the shop_path string in whatever app handles
				// ACTION_VIEW.
				Uri uri = Uri.parse(getString(R.string.shop_path));
				Intent gotoWebSiteIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(gotoWebSiteIntent);
				break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Replaces the rows with the controller models and installs a listener that starts controller
	 * installation for the tapped model.
	 */
	private void showDeviceTypeSelection() {

		selectedHandler.sendEmptyMessage(CLICK_DEVICE);

		// Cleared and refilled in place so the adapter, which holds this list, sees the new rows.
		listItems.clear();
		for (int i = 0; i < modelOfDevice.length; i++) {
			Map<String, Object> listItem = new HashMap<>();
			listItem.put("productImage", controllerImage[i]);
			listItem.put("itemNames", modelOfDevice[i]);
			listItem.put("accessoryImage", accessoryImage);
			listItems.add(listItem);
		}

		animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		// Each row starts its animation half an animation length after the row before it, in list
		// order.
		controller.setDelay(0.5f);
		listView.setLayoutAnimation(controller);
		simpleAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows of this step carry only image, name and accessory, so the model name is the
				// only value read back.
				String productModel = (String) listItems.get(position).get("itemNames");

				Intent intent = new Intent(SelectItemViewControllerActivity.this, InstallationControllerActivity.class);
				intent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.installProduct.name());
				intent.putExtra(getString(R.string.intent_key_product_type), ProductType.CONTROLLER.name());
				intent.putExtra(getString(R.string.intent_key_product_model), productModel);
				// The names in the rows come from modelOfDevice, so Sprite-6 and Sprite-12 are set
				// up over Wi-Fi and both Spark models over BLE.
				if (productModel == "Sprite-6" || productModel == "Sprite-12") {
					intent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.wifiConnect.name());
				} else {
					intent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.bleConnect.name());
				}
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	/**
	 * Replaces the rows with valve models and installs a listener that routes the tapped model by
	 * family.
	 */
	private void showValveTypeSelection() {

		selectedHandler.sendEmptyMessage(CLICK_DEVICE);

		listItems.clear();
		for (int i = 0; i < modelOfValve.length; i++) {
			// Pixie-2 is listed only for users whose role is TESTER; the image index still uses i
			// from modelOfValve, so images stay paired with their models when a row is skipped.
			if (!(User.get().role != User.UserRole.TESTER && modelOfValve[i] == "Pixie-2")) {
				Map<String, Object> listItem = new HashMap<>();
				listItem.put("productImage", valveImage[i]);
				listItem.put("itemNames", modelOfValve[i]);
				listItem.put("accessoryImage", accessoryImage);
				listItems.add(listItem);
			}
		}

		animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		controller.setDelay(0.5f);
		listView.setLayoutAnimation(controller);
		simpleAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String productModel = (String) listItems.get(position).get("itemNames");
				// Pixie-Z models are linked through a Zigbee hub, so a hub list is shown when
				// Hub.get() returns any hub and a message is shown otherwise.
				if (productModel.contains("Pixie-Z")) {
					listHub = Hub.get();
					if (listHub.size() > 0) {
						showHubSelectionForZibgeeDevices(ProductType.ZIGBEEVALVE);
					} else {
						new MaterialDialog.Builder(SelectItemViewControllerActivity.this.mContext)
								.content(R.string.addZigbeeDeviceNoHubAvailable)
								.positiveText(R.string.okay)
								.show();
					}
				} else if (productModel.contains("Pixie-B")) {
					Intent intent = new Intent(SelectItemViewControllerActivity.this, ConnectBleDeviceActivity.class);
					intent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.connectBleProduct.name());
					intent.putExtra(getString(R.string.intent_key_product_type), ProductType.VALVE.name());
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					Intent intent = new Intent(SelectItemViewControllerActivity.this, InstallationControllerActivity.class);
					intent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.installProduct.name());
					// Of the remaining models, Pixie-2 is set up over BLE and Pixie-1 over Wi-Fi.
					intent.putExtra(getString(R.string.intent_key_connect_type), (productModel.contains("Pixie-2")) ? InstallControllerData.InstallationConnectType.bleConnect.name() : InstallControllerData.InstallationConnectType.wifiConnect.name());
					intent.putExtra(getString(R.string.intent_key_product_type), ProductType.VALVE.name());
					intent.putExtra(getString(R.string.intent_key_product_model), productModel);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}
		});
	}

	/**
	 * Shows the hubs from listHub, so the caller must load listHub first, and on a tap sends the
	 * chosen online hub to the valve link screen or the sensor zone flow, depending on product.
	 */
	private void showHubSelectionForZibgeeDevices(final ProductType product) {
		selectedHandler.sendEmptyMessage(SELECT_HUB);
		setHub();

		animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		controller.setDelay(0.5f);
		listView.setLayoutAnimation(controller);
		simpleAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored before the status check, so selectHubId also holds the id of an offline
				// hub that was tapped.
				selectHubId = ((Long) listItems.get(position).get("hubId"));
				// The status stored by setHub is an enum constant, so identity comparison with
				// ONLINE tests the value.
				if (listItems.get(position).get("status") != Hub.HubStatus.ONLINE) {
					new AlertDialog.Builder(SelectItemViewControllerActivity.this).setMessage(R.string.hubNetworkStatusError).setPositiveButton(getString(R.string.okay), null).show();
					return;
				}
				if (product == ProductType.ZIGBEEVALVE) {
					gotoZigbeeValveLinkActivity();
				} else if (product == ProductType.ZIGBEESENSOR) {
					// A Zigbee sensor continues into the same zone or stand-alone choice as other
					// sensors, carrying the hub id.
					showSensorSelection(true, selectHubId);
				}
			}
		});
	}

	/**
	 * Replaces the rows with sensor models; the tap handler saves the model in sensorModel, which
	 * both sensor goto methods read later.
	 */
	private void showSensorTypeSelection() {

		selectedHandler.sendEmptyMessage(CLICK_DEVICE);

		listItems.clear();
		for (int i = 0; i < modelOfSensor.length; i++) {
			// Whisperer-Z is listed only for TESTER users; sensorImage is indexed by i from
			// modelOfSensor, keeping images aligned when it is skipped.
			if (!(User.get().role != User.UserRole.TESTER && modelOfSensor[i] == "Whisperer-Z")) {
				Map<String, Object> listItem = new HashMap<>();
				listItem.put("productImage", sensorImage[i]);
				listItem.put("itemNames", modelOfSensor[i]);
				listItem.put("accessoryImage", accessoryImage);
				listItems.add(listItem);
			}
		}

		animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		controller.setDelay(0.5f);
		listView.setLayoutAnimation(controller);
		simpleAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sensorModel = (String) listItems.get(position).get("itemNames");
				if (!sensorModel.contains("Whisperer-Z")) {
					// Non-Zigbee sensors pass -1 as the hub id; the goto methods write a hub id
					// into the Sensor only for Zigbee devices.
					showSensorSelection(false, -1);
				} else {
					listHub = Hub.get();
					if (listHub.size() > 0) {
						showHubSelectionForZibgeeDevices(ProductType.ZIGBEESENSOR);
					} else {
						new MaterialDialog.Builder(SelectItemViewControllerActivity.this.mContext)
								.content(R.string.addZigbeeDeviceNoHubAvailable)
								.positiveText(R.string.okay)
								.show();
					}
				}
			}
		});

	}

	/**
	 * Replaces the rows with pump models and starts BLE installation for the one tapped.
	 */
	private void showPumpTypeSelection() {

		selectedHandler.sendEmptyMessage(CLICK_DEVICE);

		listItems.clear();
		for (int i = 0; i < modelOfPump.length; i++) {
			Map<String, Object> listItem = new HashMap<>();
			listItem.put("productImage", pumpImage[i]);
			listItem.put("itemNames", modelOfPump[i]);
			listItem.put("accessoryImage", accessoryImage);
			listItems.add(listItem);
		}

		animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		controller.setDelay(0.5f);
		listView.setLayoutAnimation(controller);
		simpleAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String productModel = (String) listItems.get(position).get("itemNames");
				Intent intent = new Intent(SelectItemViewControllerActivity.this, InstallationControllerActivity.class);

				intent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.installProduct.name());
				intent.putExtra(getString(R.string.intent_key_product_type), ProductType.PUMP.name());
				intent.putExtra(getString(R.string.intent_key_product_model), productModel);
				intent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.bleConnect.name());

				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	/**
	 * Picks the next sensor step from the current device group: none leads to stand-alone
	 * installation, a virtual group to installation without a zone, and any other group to the
	 * zone list.
	 */
	private void showSensorSelection(Boolean isZigbeeDevice, long hubId) {
		CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
		if (currentDeviceGroup != null) {
			if (currentDeviceGroup.isVirtual()) {
				gotoSensorInstallationActivity(isZigbeeDevice, hubId);
			} else {
				showZoneCollections(isZigbeeDevice, hubId);
			}
		} else {
			gotoStandaloneInstallationActivity(isZigbeeDevice, hubId);
		}
	}

	/**
	 * Appends each enabled zone to listZone and one plant image for it to imageListItems, in the
	 * same order, when a current device group exists; otherwise shows a toast and adds nothing.
	 */
	private void setPlantImage() {
		if (CurrentDeviceGroup.getCurrent() != null) {
			List<Zone> zones = Zone.getEnabledZones();
			for (Zone zone : zones) {
				listZone.add(zone);
				// ANNUAL uses the perennial picture, and both grass types share one picture.
				if (zone.plant == PlantType.ANNUAL) {
					images = R.drawable.perennial;
				} else if (zone.plant == PlantType.COOL_GRASS || zone.plant == PlantType.WARM_GRASS) {
					images = R.drawable.grass;
				} else if (zone.plant == PlantType.PERENNIAL) {
					images = R.drawable.perennial;
				} else if (zone.plant == PlantType.SHRUBS) {
					images = R.drawable.shrubs;
				} else if (zone.plant == PlantType.TREES) {
					images = R.drawable.tree;
				} else if (zone.plant == PlantType.XERISCAPE) {
					// If a zone's plant matches none of these branches, images keeps the value
					// left by the previous zone, or its initial 0 for the first zone.
					images = R.drawable.xeriscape;
				}
				Map<String, Object> listItem = new HashMap<>();

				listItem.put("image", images);
				imageListItems.add(listItem);
			}
		} else {
			Toast.makeText(this, getString(R.string.toastUtilSelectItemViewControllerSelectZoneNoDevice), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rebuilds the rows as the zones a sensor can be assigned to, plus a stand-alone row when no
	 * virtual device group exists.
	 */
	public void setZoneData() {
		listItems.clear();
		// Zone rows are offered only when the current group is owned by this user and is not a BLE
		// group.
		if (CurrentDeviceGroup.getCurrent() != null && CurrentDeviceGroup.getCurrent().relationship() == Share.ShareRelationship.OWNER && !CurrentDeviceGroup.getCurrent().isBle()) {
			for (int i = 0; i < listZone.size(); i++) {
				// Zones that already have a sensor are left out; i still indexes both listZone and
				// imageListItems, so each zone keeps its own image.
				if (!listZone.get(i).hasSensor()) {
					Map listItem = new HashMap();
					listItem.put("productImage", imageListItems.get(i).get("image"));
					// A single-zone group shows a generic label instead of the zone name.
					if (CurrentDeviceGroup.getCurrent().zone_num == 1) {
						listItem.put("itemNames", getString(R.string.settingGardenCell));
					} else {
						listItem.put("itemNames", listZone.get(i).name);
					}
					listItem.put("accessoryImage", accessoryImage);
					listItem.put("zoneId", listZone.get(i).id);
					listItems.add(listItem);
				}
			}
		}
		if (!existVirtualDevice()) {
			Map listItem = new HashMap();
			listItem.put("productImage", R.drawable.sensor_image);
			listItem.put("itemNames", "Stand-alone");
			listItem.put("accessoryImage", accessoryImage);
			// Stored as a Long because the zone list's click handler casts zoneId to Long; 0 marks
			// the stand-alone row.
			listItem.put("zoneId", Long.parseLong("0"));
			listItems.add(listItem);
		}
	}

	/**
	 * Rebuilds the rows from listHub, storing each hub's id and status so the click handler can
	 * read them back; offline hubs get the red icon.
	 */
	private void setHub() {
		listItems.clear();
		for (int i = 0; i < listHub.size(); i++) {
			Map listItem = new HashMap();
			listItem.put("productImage", listHub.get(i).status == Hub.HubStatus.ONLINE ? R.drawable.icon_hub_small : R.drawable.icon_hub_small_red);
			listItem.put("itemNames", listHub.get(i).name);
			listItem.put("hubId", listHub.get(i).id);
			listItem.put("status", listHub.get(i).status);
			listItem.put("accessoryImage", accessoryImage);
			listItems.add(listItem);
		}
	}

	/**
	 * Shows the sensor's zone choices and installs a listener that sends the tapped zone to
	 * installation, or the stand-alone row to stand-alone installation.
	 */
	private void showZoneCollections(final Boolean isZigbeeDevice, final long hubId) {
		selectedHandler.sendEmptyMessage(CLICK_SENSOR);
		// setPlantImage must run first because setZoneData reads listZone and imageListItems by
		// the same index.
		setPlantImage();
		setZoneData();
		animation = AnimationUtils.loadAnimation(this, R.anim.list_anim);
		LayoutAnimationController controller = new LayoutAnimationController(animation);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		controller.setDelay(0.5f);
		listView.setLayoutAnimation(controller);
		simpleAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Assigned before the goto call because gotoSensorInstallationActivity reads the
				// zone from this field.
				sensorSelectZoneId = ((Long) listItems.get(position).get("zoneId"));
				// The stand-alone row carries zoneId 0 and is only built when no virtual device
				// group exists, so this test picks out that row.
				if (sensorSelectZoneId == 0 && !existVirtualDevice()) {
					gotoStandaloneInstallationActivity(isZigbeeDevice, hubId);
				} else {
					gotoSensorInstallationActivity(isZigbeeDevice, hubId);
				}
			}
		});
	}

	/**
	 * The top finish button leaves the whole wizard, not just the current step.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.top_finish_all) {
			finish();
			overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
		}
	}

	/**
	 * Back also closes the activity from any step rather than returning to the previous list.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.in_from_center, R.anim.in_from_ettom);
	}

	/**
	 * Builds the Sensor passed to the next screen and opens the Zigbee link screen or the
	 * installation screen. It dereferences the current device group, so it must only be reached
	 * while one exists.
	 */
	private void gotoSensorInstallationActivity(Boolean isZigbeeDevice, long hubId) {
		CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
		Intent intent = new Intent();
		Sensor sensor = new Sensor();

		// A non-virtual group ties the sensor to the one zone picked in the zone list, which is
		// also its master zone.
		if (!currentDeviceGroup.isVirtual()) {
			sensor.zones = new long[1];
			sensor.zones[0] = sensorSelectZoneId;
			sensor.master_zone = sensor.zones[0];
		}
		if (isZigbeeDevice) {
			intent.setClass(SelectItemViewControllerActivity.this, LinkZigbeeDeviceActivity.class);
			sensor.hub_id = hubId;
			intent.putExtra(getString(R.string.intent_key_product_type), ProductType.ZIGBEESENSOR.name());
			intent.putExtra(getString(R.string.intent_key_step_type), LinkZigbeeDeviceData.LinkType.linkZigbeeDeviceToHub.name());

		} else {
			intent.setClass(SelectItemViewControllerActivity.this, InstallationControllerActivity.class);
			intent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.installProduct.name());
			intent.putExtra(getString(R.string.intent_key_product_type), ProductType.SENSOR.name());
			// Only the first-generation Whisperer model is set up over Wi-Fi; the other sensor
			// models use BLE.
			if (sensorModel.equals("Whisperer")) {
				intent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.wifiConnect.name());
			} else {
				intent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.bleConnect.name());
			}
		}

		intent.putExtra(getString(R.string.intent_key_product_model), sensorModel);
		intent.putExtra(getString(R.string.intent_key_sensor), sensor);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Same routing as gotoSensorInstallationActivity, but for a sensor with no device group: no
	 * zone is set, and the virtual-sensor extra is added.
	 */
	private void gotoStandaloneInstallationActivity(Boolean isZigbeeDevice, long hubId) {
		Intent intent = new Intent();
		Sensor sensor = new Sensor();

		if (isZigbeeDevice) {
			intent.setClass(SelectItemViewControllerActivity.this, LinkZigbeeDeviceActivity.class);
			sensor.hub_id = hubId;
			intent.putExtra(getString(R.string.intent_key_product_type), ProductType.ZIGBEESENSOR.name());
			intent.putExtra(getString(R.string.intent_key_step_type), LinkZigbeeDeviceData.LinkType.linkZigbeeDeviceToHub.name());
		} else {
			intent.setClass(SelectItemViewControllerActivity.this, InstallationControllerActivity.class);
			intent.putExtra(getString(R.string.intent_key_step_type), InstallControllerData.InstallationType.installProduct.name());
			intent.putExtra(getString(R.string.intent_key_product_type), ProductType.SENSOR.name());
			if (sensorModel.equals("Whisperer")) {
				intent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.wifiConnect.name());
			} else {
				intent.putExtra(getString(R.string.intent_key_connect_type), InstallControllerData.InstallationConnectType.bleConnect.name());
			}
		}
		intent.putExtra(getString(R.string.intent_key_product_model), sensorModel);

		// Sent as the string "true", not as a boolean extra.
		intent.putExtra(getString(R.string.intent_key_sensor_virtual), "true");
		intent.putExtra(getString(R.string.intent_key_sensor), sensor);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Opens the Zigbee link screen for a valve on the hub chosen in the hub list, using
	 * selectHubId.
	 */
	private void gotoZigbeeValveLinkActivity() {
		Intent intent = new Intent(SelectItemViewControllerActivity.this, LinkZigbeeDeviceActivity.class);
		Device device = new Device();
		device.hub_id = selectHubId;
		intent.putExtra(getString(R.string.intent_key_device), device);
		intent.putExtra(getString(R.string.intent_key_product_type), ProductType.ZIGBEEVALVE.name());
		intent.putExtra(getString(R.string.intent_key_step_type), LinkZigbeeDeviceData.LinkType.linkZigbeeDeviceToHub.name());
		// The model is always sent as Pixie-Z1, whichever Pixie-Z row was tapped.
		intent.putExtra(getString(R.string.intent_key_product_model), "Pixie-Z1");
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Decides whether the first list shows the sensor row. With a current group owned by a
	 * non-corporation user and not BLE it returns true; an owned group of a corporation user gives
	 * false; a shared or BLE group gives true only if no virtual device group exists. With no
	 * current group, every role except CORPORATION gets the row.
	 */
	private boolean allowShowSensor() {
		CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
		if (currentDeviceGroup != null) {
			if (currentDeviceGroup.relationship() == Share.ShareRelationship.OWNER) {
				if (User.getRole() == User.UserRole.CORPORATION) {
					return false;
				} else if (!currentDeviceGroup.isBle()) {
					return true;
				}
			}
			return !existVirtualDevice();
		} else {
			return !(User.getRole() == User.UserRole.CORPORATION);
		}
	}

	/**
	 * Scans all device groups from DeviceGroup.get() and returns true at the first virtual one;
	 * with no groups it returns false.
	 */
	private boolean existVirtualDevice() {
		for (DeviceGroup deviceGroup : DeviceGroup.get()) {
			if (deviceGroup.isVirtual()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
