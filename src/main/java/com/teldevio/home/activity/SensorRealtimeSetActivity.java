/*
 * Walks the user through a two-step sensor test: step one puts the phone on the sensor's link,
 * step two reads the sensor's version and serial and opens a data screen with them. The
 * "connectType" extra picks the link, either Bluetooth LE or the sensor's own Wi-Fi access point.
 * The next button's handler branches on that link and on the static STEP counter. Over BLE, a scan
 * that repeats finds a device whose name contains the sensor name, connects to it, then writes a
 * device_info request and parses the JSON reply. Over Wi-Fi, the current SSID picks the HTTP
 * request, and any BLE failure resets STEP to 1.
 */
package com.teldevio.home.activity;

import static com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter.CHARACTERISTIC_UUID;
import static com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter.SERVICE_UUID;
import static com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter.connectMac;
import static com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter.teldevioBleSensorName;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.app.InstallBaseActivity;
import com.teldevio.home.app.PermissionPF;
import com.teldevio.home.exception.SysException;
import com.teldevio.home.serverAPI.ServerConnection;
import com.teldevio.home.spriteData.ProductType;
import com.teldevio.home.spriteData.Sensor;
import com.teldevio.home.utils.FlavorUtils;
import com.teldevio.home.utils.InstallControllerData;
import com.teldevio.home.utils.ble.BluetoothClientBLEV2Adapter;
import com.teldevio.home.utils.ble.bean.BLEDevice;
import com.teldevio.home.utils.ble.originV2.BluetoothClient;
import com.teldevio.home.utils.ble.originV2.BluetoothLeInitialization;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorRealtimeSetActivity extends InstallBaseActivity {
	/**
	 * main view
	 */
	ImageView styleImage;
	TextView tipsText;
	Button nextButton;
	Button setWifiButton;
	ImageButton finishButton;
	/**
	 * end main view
	 */

	private static int STEP = 1;

	private ProductType productType;
	private InstallControllerData.InstallationType installationType;
	private InstallControllerData.InstallationConnectType installationConnectType;
	/**
	 * Receives every key of each device-info reply as a string; it is not cleared between
	 * requests, so keys from an earlier reply stay in it.
	 */
	private Map<String, String> listSensorInfo = new HashMap<>();

/**
 * These status codes are compared with bleClient.getConnectStatus(), so 2 must match the client's
 * own value for "connected".
 */
private final int connectedProductBle = 2;
	private final int disConnectProductBle = 0;
	private final int connectingProductBle = 1;

	private ProgressDialog pd;
	/**
	 * Stays false until the first press of next finds no sensor connected; that press only shows
	 * the disconnected text, and the following press starts the scan.
	 */
	private boolean needConnect = false;
	public static SensorRealtimeSetActivity instance;

	public BluetoothClient bleClient;
	private WifiManager wifiManager;
	/**
	 * Counts completed scans without a match; SearchAndConnectProduct retries while it is below 10
	 * and resets it to 0 when giving up.
	 */
	private int searchBleCount = 0;
	private Context mContext;
	private int connectBleStatus;
	/**
	 * Set when a scan reports a matching device, which stops further scans; cleared before each
	 * new search.
	 */
	private Boolean isConnectTeldevioBle = false;
	private static final int REQUEST_CODE_BLUETOOTH = 1001;
	private List<String> mPermissionList = new ArrayList<>();
	private AlertDialog explanationDialog;
	private Disposable searchDisposable;
	private Disposable connectDisposable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_realtime_set);
		mContext = this;
		instance = this;
		// Enum.valueOf throws if any of the three extras is missing or does not name a constant,
		// so the caller must always supply stepType, productType and connectType.
		installationType = Enum.valueOf(
				InstallControllerData.InstallationType.class,
				getIntent().getStringExtra("stepType"));
		productType = Enum.valueOf(ProductType.class,
				getIntent().getStringExtra("productType"));
		installationConnectType = Enum.valueOf(
				InstallControllerData.InstallationConnectType.class,
				getIntent().getStringExtra("connectType"));
		STEP=1;

		bindView();
		initView();
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// For BLE, Wi-Fi is switched on only when the Bluetooth permissions are already held;
		// otherwise the permission request is started instead.
		if (installationConnectType == InstallControllerData.InstallationConnectType.bleConnect) {
			if (!checkPermission()) {
				requestBluetoothPermission();
			} else {
				initWifiManager();
			}
		} else {
			initWifiManager();
		}

	}
	@Override
	protected void onDestroy() {
		// Closes the progress dialog and disposes both subscriptions before the base teardown, so
		// scan and connect callbacks no longer reach views of a destroyed screen.
		hideDialog(pd);
		if (searchDisposable != null) {
			searchDisposable.dispose();
		}
		if (connectDisposable != null) {
			connectDisposable.dispose();
		}
		super.onDestroy();
	}

	private void initWifiManager() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}
	private void bindView() {
		styleImage = (ImageView) findViewById(R.id.install_image);
		tipsText = (TextView) findViewById(R.id.tips);
		nextButton = (Button) findViewById(R.id.next);
		setWifiButton = (Button) findViewById(R.id.set_wifi);
		finishButton = (ImageButton) findViewById(R.id.top_finish_all);

		// Called only after all views are bound.
		fitBothBars();
	}

	private void initView() {
		finishButton.setVisibility(View.VISIBLE);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		if (installationConnectType ==
				InstallControllerData.InstallationConnectType.bleConnect) {
			styleImage.setImageResource(R.drawable.install_sensor_distance_1);
			tipsText.setText(R.string.testRunInstallBleSensorInstruction);
			// Only the BLE path creates bleClient; the Wi-Fi path never uses it.
			bleClient = new BluetoothClientBLEV2Adapter(BluetoothLeInitialization.getInstance(this));
		} else {
			styleImage.setImageResource(R.drawable.setup_sensor_ranstition);
			// The cast requires this drawable to be an animation list; any other drawable type
			// throws ClassCastException here.
			AnimationDrawable ad = (AnimationDrawable) styleImage.getDrawable();
			ad.start();
			tipsText.setText(R.string.testRunInstallSensorInstruction);
		}

		setWifiButton.setVisibility(View.GONE);
		setWifiButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		nextButton.setText(getString(R.string.commonBegin));
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (installationConnectType ==
						InstallControllerData.InstallationConnectType.bleConnect) {
					setWifiButton.setVisibility(View.GONE);
					// Step 1 over BLE: either confirm an existing connection or search for the
					// sensor and connect.
					if (STEP == 1) {
						styleImage.setImageResource(R.drawable.install_spark_host);
						// Checked again on every press because the user may have refused the
						// request made in onCreate.
						if (!checkPermission()) {
							requestBluetoothPermission();
							return;
						}
						Boolean connectBluetoothStatus = bleClient.openBluetooth();
						String bluetoothName = bleClient.getConnectedBleName();
						connectBleStatus = connectingProductBle;
						int connectStatus = bleClient.getConnectStatus();
						// 判断是否已连接netro设备
						if (connectBluetoothStatus && bluetoothName.contains(teldevioBleSensorName) || connectStatus == connectedProductBle) {
							connectBleStatus = connectedProductBle;
							STEP++;
							tipsText.setText(getString(R.string.installationConnected));
							nextButton.setText(getString(R.string.commonNext));
						} else {
							if (needConnect) {
								// Drops any earlier link and clears the stored address before
								// scanning, so step 2 will not write to a stale device.
								if (connectMac != "") {
									bleClient.disconnect(connectMac);
									bleClient.cleanAll();
									connectMac = "";
								}
								tipsText.setVisibility(View.VISIBLE);
								tipsText.setText(R.string.progressDialogConnecting);
								nextButton.setText(R.string.installationStepSetupBluetooth);
								// This dialog stays up until hideDialog runs on a successful
								// connect or on one of the failure alerts.
								pd = ProgressDialog
										.show(
												mContext,
												"",
												getString(R.string.installationTurnOnBleSensor));
								// Reset so that the completion of the first scan keeps searching
								// until a match is seen.
								isConnectTeldevioBle = false;
								SearchAndConnectProduct();
							} else {
								tipsText.setText(getString(R.string.installationDisconnected));
								nextButton.setText(getString(R.string.installationStepSetupBluetooth));
								needConnect = true;
							}
						}
					} else {
						// Step 2 over BLE: connectMac is the static address stored when the scan
						// found the sensor.
						getSensorInfoByBluetooth(connectMac);
					}
				} else {
					// Step 1 over Wi-Fi only advances and shows instructions naming the expected
					// network; the settings button lets the user join it.
					if (STEP == 1) {
						STEP++;
						styleImage.setImageResource(R.drawable.install_sensor_host);
						String tip = String.format(
								getString(R.string.installInstallationControllerConnectWifiIntroduce),
								ProductType.SENSOR.getCorrectWifiTemp());
						tipsText.setText(tip);
						nextButton.setText(R.string.commonNext);
						setWifiButton.setVisibility(View.VISIBLE);
						setWifiButton.setText(R.string.installationStepSetupWifi);
					} else {
						// Step 2 over Wi-Fi checks which network the phone is on before asking the
						// sensor for its data.
						showSensorData();
					}
				}
			}
		});
	}

	/**
	 * 通过wifi获取sensor信息
	 */
	private void showSensorData() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// With no readable SSID, the error message carries the unexpected-network error code and
		// no request is sent.
		if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
			String message = String.format(getString(R.string.commonUnexpectedError),
					SysException.SysError.UnexpectedNetworkError.getCode());
			new AlertDialog.Builder(mContext).setMessage(message)
					.setPositiveButton(getString(R.string.okay), null).show();
			return;
		}
		String wifiSSID = wifiInfo.getSSID();
		// getSSID wraps the name in double quotes, so the first and last characters are removed,
		// e.g. "\"Teldevio_PLS\"" becomes Teldevio_PLS.
		wifiSSID = wifiSSID.substring(1, wifiSSID.length() - 1);    //去掉双引号
		// The platform reports an unreadable SSID as <unknown ssid>, and trimming its first and
		// last characters leaves "unknown ssid", which lands here; the request is still tried,
		// flagged so that a failure names the network to join.
		if (wifiSSID.contains("unknown")) {
			getSensorInfo(true);
		} else if (wifiSSID.contains("Teldevio_PLS")) {
			getSensorInfo(false);
		} else {
			// Any other network: tells the user the current SSID and the one expected, and sends
			// no request.
			String message = String.format(getString(R.string.installInstallationControllerConnectDeviceNetwork),
					wifiSSID, ProductType.SENSOR.getCorrectWifiTemp());
			new AlertDialog.Builder(this).setMessage(message)
					.setPositiveButton("OK", null).show();
		}
	}

	/**
	 * The flag changes only the failure message: true asks the user to join the sensor network,
	 * false says no device was found.
	 */
	private void getSensorInfo(final boolean unKnownWifi) {
		// Address of the sensor on its own access-point network; reachable only while the phone is
		// joined to that network.
		String url = SpriteConfig.getDeviceInfoURL(ProductType.SENSOR);
		ServerConnection.makeDeviceOrSensorRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						// Each reply value is stored as its string form via optString, overwriting
						// any earlier entry with the same key.
						Iterator<String> it = result.keys();
						while (it.hasNext()) {
							String key = it.next();
							String value = result.optString(key);
							listSensorInfo.put(key, value);
						}
						String version = listSensorInfo.get("version");
						String serial = listSensorInfo.get("serial");
						Sensor sensor = new Sensor();
						// Either a non-empty version or a non-empty serial is enough to move on;
						// the other field may then be null or empty.
						if (!TextUtils.isEmpty(version) || !TextUtils.isEmpty(serial)) {
							sensor.version = version;
							sensor.serial = serial;
							Intent intent = new Intent(SensorRealtimeSetActivity.this, TestSensorDataShowActivity.class);
							intent.putExtra("sensorData", sensor);
							startActivity(intent);
							// Finishing here keeps the back button from returning to this wizard
							// once the data screen is open.
							SensorRealtimeSetActivity.this.finish();
						} else {
							String message = getString(R.string.alertDialogTestControllerConnectGetDeviceInfoWarning);
							new AlertDialog.Builder(SensorRealtimeSetActivity.this).setMessage(message)
									.setPositiveButton("OK", null).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						String message;
						if (unKnownWifi) {
							message = String.format(getString(R.string.installInstallationControllerGetDeviceInfoError),
									ProductType.SENSOR.getCorrectWifiTemp());
						} else {
							message = getString(R.string.installInstallationControllerShowNoDevice);
						}
						new AlertDialog.Builder(SensorRealtimeSetActivity.this).setMessage(message)
								.setPositiveButton("OK", null).show();
					}
				});
	}

	/**
	 * Sends the ASCII request "device_info" to the sensor's characteristic and treats each emitted
	 * string as a JSON object holding version and serial.
	 */
	private void getSensorInfoByBluetooth(String mac) {
		// Results are observed on the main thread, so the callbacks below can touch views and
		// start activities directly.
		bleClient.write(mac, SERVICE_UUID, CHARACTERISTIC_UUID, "device_info".getBytes())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<String>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onNext(String s) {
						try {
							JSONObject result = new JSONObject(s);
							Iterator<String> it = result.keys();
							while (it.hasNext()) {
								String key = it.next();
								String value = result.optString(key);
								listSensorInfo.put(key, value);
							}
							String version = listSensorInfo.get("version");
							String serial = listSensorInfo.get("serial");
							Sensor sensor = new Sensor();
							if (!TextUtils.isEmpty(version) || !TextUtils.isEmpty(serial)) {
								sensor.version = version;
								sensor.serial = serial;
								Intent intent = new Intent(SensorRealtimeSetActivity.this, TestBleSensorDataShowActivity.class);
								intent.putExtra("sensorData", sensor);
								startActivity(intent);
								SensorRealtimeSetActivity.this.finish();
							} else {
								// A reply that parses but lacks both fields is treated the same as
								// a lost link, which sends the wizard back to step 1.
								alertDialogShowDisConnectedBle();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							alertDialogShowDisConnectedBle();
						}
					}

					@Override
					public void onError(Throwable e) {
						alertDialogShowDisConnectedBle();
					}

					@Override
					public void onComplete() {

					}
				});
	}

	/**
	 * The connect stream is not moved to the main thread, so every view update below is posted
	 * with runOnUiThread.
	 */
	private void connectBluetooth(String mac) {

		bleClient.connect(mac).subscribe(new Observer<String>() {
			@Override
			public void onSubscribe(Disposable d) {
				// Kept so onDestroy can cancel a connect still in progress.
				connectDisposable = d;
			}

			@Override
			public void onNext(String s) {
				connectBleStatus = connectedProductBle;
			}

			@Override
			public void onError(Throwable e) {
				connectBleStatus = disConnectProductBle;
				SensorRealtimeSetActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alertDialogShowDisConnectedBle();
					}
				});
			}

			@Override
			public void onComplete() {
				connectBleStatus = connectedProductBle;
				// Completion alone is not taken as success; the client's status is read again, and
				// only a status of 2 advances STEP to 2 and updates the screen.
				if (bleClient.getConnectStatus() != connectedProductBle) {
					SensorRealtimeSetActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							alertDialogShowDisConnectedBle();
						}
					});
				} else {
					STEP++;
					SensorRealtimeSetActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideDialog(pd);
							tipsText.setText(getString(R.string.installationConnected));
							nextButton.setText(getString(R.string.commonNext));
						}
					});
				}
			}
		});
	}

	/**
	 * Shared failure path for scan, connect and data errors: it closes the progress dialog and
	 * returns to step 1. needConnect remains true, so the next press starts a new scan at once.
	 */
	private void alertDialogShowDisConnectedBle() {
		hideDialog(pd);
		tipsText.setText(getString(R.string.installationDisconnected));
		nextButton.setText(getString(R.string.installationStepSetupBluetooth));
		STEP = 1;
		new AlertDialog.Builder(mContext).setMessage(getString(R.string.failedBtCommunication))
				.setPositiveButton(getString(R.string.okay), null).show();
	}

	/**
	 * Shown when all retry scans end without a matching device; it resets the screen the same way,
	 * with a message that no device was found.
	 */
	public void alertDialogShowBleEnable() {
		hideDialog(pd);
		tipsText.setText(getString(R.string.installationDisconnected));
		nextButton.setText(getString(R.string.installationStepSetupBluetooth));
		STEP = 1;
		new AlertDialog.Builder(mContext).setMessage(R.string.noBtDeviceFound).setPositiveButton(getString(R.string.okay), null).show();
	}

	/**
	 * Tolerates a null or already hidden dialog, so it can be called from any failure path and
	 * from onDestroy.
	 */
	private static void hideDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			// Dismisses only while the owning Activity is not yet destroyed, so no
			// dismiss is sent to a window already torn down. Dialogs with a non-Activity base
			// context are dismissed directly.
			if (((ContextWrapper) dialog.getContext()).getBaseContext() instanceof Activity) {
				Activity activity = (Activity) ((ContextWrapper) dialog.getContext()).getBaseContext();
				if (!activity.isDestroyed()) {
					dialog.dismiss();
				}
			} else {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Runs one scan given 3000 with the client's second option false, and on completion starts the
	 * next while nothing matched. Starting from 0, the counter reaches 10 after eleven scans, and
	 * the next completion shows the no-device alert.
	 */
	private void SearchAndConnectProduct() {
		bleClient.search(3000, false)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<BLEDevice>() {
					@Override
					public void onSubscribe(Disposable d) {
						searchDisposable = d;
					}

					@Override
					public void onNext(BLEDevice device) {
						// Devices with no name are skipped; a match starts the connect at once and
						// stores its address for step 2 and for the reset before the next search.
						if (device.getDeviceName() != null && device.getDeviceName().contains(teldevioBleSensorName)) {
							connectBluetooth(device.getMac());
							connectMac = device.getMac();
							isConnectTeldevioBle = true;
						}
					}

					@Override
					public void onError(Throwable e) {
						connectBleStatus = disConnectProductBle;
						SensorRealtimeSetActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								alertDialogShowDisConnectedBle();
							}
						});
					}

					@Override
					public void onComplete() {
						// Once a matching device has been seen, isConnectTeldevioBle is true and
						// completion starts no further scans. From then on the connect callbacks
						// decide the outcome.
						if (searchBleCount < 10 && !isConnectTeldevioBle) {
							searchBleCount++;
							SearchAndConnectProduct();
						} else if (searchBleCount >= 10 && !isConnectTeldevioBle) {
							searchBleCount = 0;
							alertDialogShowBleEnable();
						}
					}
				});
	}

	/**
	 * Rebuilds mPermissionList on each call, which requestBluetoothPermission then iterates, so
	 * this must run first. Below Android 12 the list stays empty and the answer is true; from
	 * Android 12 all three Bluetooth permissions must be granted.
	 */
	private boolean checkPermission() {
		mPermissionList.clear();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
			mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
			mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
		}

		if (mPermissionList.size() == 0) {
			return true;
		}

		boolean hasPermission = true;
		for (String permission : mPermissionList) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				hasPermission = false;
			}
		}

		return hasPermission;
	}

	private void requestBluetoothPermission() {
		// A stored flag, true until the first request is made, separates a first request from a
		// later one.
		boolean firstRequest = PermissionPF.getInstance().isBluetoothFirstRequest();
		boolean showRationale = false;

		for (String permission : mPermissionList) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showRationale = true;
				break;
			}
		}

		// After the first request, no rationale from the system means it will not show the
		// permission dialog again, so the user is sent to the app settings instead.
		if (!firstRequest && !showRationale) {
			// permission can no longer be requested, open settings to change permission
			showGoToSettingsDialog();
			return;
		}

		showPermissionExplanationOverlay();

		// request permission
		PermissionPF.getInstance().setBluetoothFirstRequest(false);
		ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[]{}), REQUEST_CODE_BLUETOOTH);
	}

	private void showPermissionExplanationOverlay() {
		// Builds without the Google flavor show a non-cancelable explanation panel at the top of
		// the screen, undimmed and transparent, alongside the system permission dialog;
		// onRequestPermissionsResult dismisses it.
		if (FlavorUtils.isGoogle()) {
			return;
		}

		View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_permission_explanation, null);
		TextView content = dialogView.findViewById(R.id.tv_content);
		content.setText(getString(R.string.bluetoothPermissionDescription));
		AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setView(dialogView)
				.setCancelable(false)
				.create();
		explanationDialog = dialog;
		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.TOP);
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			window.setDimAmount(0.0f);
			WindowManager.LayoutParams params = window.getAttributes();
			// Vertical offset of 100 from the top gravity set above.
			params.y = 100;
		}
		dialog.show();
	}

	private void showGoToSettingsDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.bluetoothPermissionDisabled))
				.setMessage(getString(R.string.nearbyDevicesDisabledToSettings))
				.setPositiveButton(getString(R.string.done), (dialog, which) -> {
					// Opens this app's own details page in system settings, where the
					// nearby-devices permission can be changed by hand.
					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The explanation panel is closed before checking the result, whatever the user chose.
		if (explanationDialog != null && explanationDialog.isShowing()) {
			explanationDialog.dismiss();
		}
		if (requestCode == REQUEST_CODE_BLUETOOTH) {
			// check again
			if (!checkPermission()) {
				// user will never see this
				System.out.println("user refused to grant bluetooth permission");
				requestBluetoothPermission();
			}
		}
	}
}
