/*
 * Shows the user's device groups as a pull-to-refresh list and as clustered markers on a Google
 * map, filterable by search text or a customer picker. Tapping a group makes it current and opens
 * its home screen. onResume and pull-to-refresh reload groups from the DeviceGroup store, sort
 * them by customer, rebuild hasLatLngList of located groups, redraw markers through resetMap and
 * reapply the search text. addMarkersToMap clusters nearby groups at the current zoom and stores
 * each cluster as JSON in its marker snippet for tap handling, and no drawing happens until
 * onMapReady sets mMap.
 */
package com.teldevio.home.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teldevio.home.R;
import com.teldevio.home.SpriteConfig;
import com.teldevio.home.adapter.DeviceGroupListAdapter;
import com.teldevio.home.app.AppManager;
import com.teldevio.home.app.BaseActivity;
import com.teldevio.home.serverAPI.MqttAPI;
import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;
import com.teldevio.home.spriteData.DeviceGroup;
import com.teldevio.home.spriteData.Info;
import com.teldevio.home.spriteData.MessageEvent;
import com.teldevio.home.spriteData.Share;
import com.teldevio.home.utils.LanguageUtil;
import com.teldevio.home.utils.MapUtils;
import com.teldevio.home.utils.OnMapAndViewReadyListener;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.ToastUtil;
import com.teldevio.home.utils.ViewUtil;
import com.teldevio.home.utils.model.LanguageCache;
import com.teldevio.home.view.WheelView;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the click handler for menu and tab views, dispatching by view id, and as the receiver of
 * map-ready, marker, map-click and camera-idle callbacks once onMapReady registers them.
 */
public class DeviceGroupListActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener, View.OnClickListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, OnMapAndViewReadyListener.OnGlobalLayoutAndMapReadyListener {
	private final static String TAG = "DeviceGroupListActivity";

	Context mContext;
	PtrFrameLayout mPtrFrameLayout;
	ListView group_list;
	FrameLayout group_map;
	TextView group_list_btn;
	TextView group_map_btn;
	ImageView group_search_clear;
	EditText group_search_title;
	DeviceGroupListAdapter mDeviceGroupAdapter;
	/**
	 * Full, unfiltered group list; onResume and refresh replace it with a new list from
	 * DeviceGroup.get() and hand that list to the adapter.
	 */
	List<DeviceGroup> mDeviceGroupList = new ArrayList<>();
	/**
	 * Subset of the shown groups that have coordinates; it feeds markers and the initial camera,
	 * and each marker pass rewrites its elements' sameLocationWithId.
	 */
	List<DeviceGroup> hasLatLngList = new ArrayList<>();
	/**
	 * Reused buffer of search matches, cleared on every non-empty filter pass.
	 */
	List<DeviceGroup> mFilterList = new ArrayList<>();
	/**
	 * Distinct customer names in ascending order for the wheel picker, rebuilt in onResume.
	 */
	List<String> customerList = new ArrayList<>();
	ListView group_map_list;
	DeviceGroupListAdapter mDeviceGroupMapAdapter;

	ConstraintLayout group_menu;

	View group_menu_cover;
	View notifyTag;
	/**
	 * Lets the first onResume after onCreate skip resetMap; every later resume redraws the
	 * markers.
	 */
	boolean firstCreate = false;

	View customerView;
	WheelView customerWheelView;
	AlertDialog customerDialog;
	/**
	 * Time of the last back press that showed the exit hint; doubleExit compares against it.
	 */
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);
		new DeviceGroupListActivity_ViewBinding(this);

		MqttAPI.initMqttAPI(getApplicationContext());

		mContext = this;
		// Unregistered in onDestroy, so events reach this screen only while it exists.
		EventBus.getDefault().register(this);
		// initView must run before initUpdate, which uses mPtrFrameLayout and group_list_loading
		// found there.
		initView();
		initUpdate();

		mDeviceGroupAdapter = new DeviceGroupListAdapter(mDeviceGroupList, this, true);
		group_list.setAdapter(mDeviceGroupAdapter);
		// The adapter's item id is passed as the group id, and isFastClick drops repeated taps so
		// only one group switch starts.
		group_list.setOnItemClickListener((parent, view, position, id) -> {
			if(SpriteUtils.isFastClick()) {
				return;
			}
			showDeviceDetail((int) id);
		});

		// The map popup list shares the same handling; its adapter is created lazily in
		// onMarkerClick.
		group_map_list.setOnItemClickListener((parent, view, position, id) -> {
			if(SpriteUtils.isFastClick()) {
				return;
			}
			showDeviceDetail((int) id);
		});

		menuSet();
		group_search_title.addTextChangedListener(new FilterTextWatcher());
		customerView = LayoutInflater.from(mContext).inflate(R.layout.wheel_view, new LinearLayout(mContext), false);
		customerWheelView = customerView.findViewById(R.id.wheel_view_wv);
		customerWheelView.setOffset(2);
		// customerList is still empty here; onResume fills the wheel with real names.
		customerWheelView.setItems(customerList);

		mPtrFrameLayout.setVisibility(View.VISIBLE);
		group_map.setVisibility(View.GONE);
		firstCreate = true;
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// OnMapAndViewReadyListener leads to onMapReady, which sets mMap and positions the camera.
		new OnMapAndViewReadyListener(mapFragment, this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Reloading on every resume picks up groups added, removed or changed on other screens.
		mDeviceGroupList = DeviceGroup.get();
		Set<String> customerSet = new HashSet<>();
		// Collects distinct customer names; groups with an empty or null customer add nothing.
		for(DeviceGroup deviceGroup : mDeviceGroupList) {
			if (TextUtils.isEmpty(deviceGroup.customer())) {
				continue;
			}
			if(deviceGroup.relationship() != Share.ShareRelationship.OWNER) {
				customerSet.add(deviceGroup.customer());
				continue;
			}
			// An owned group shared more than once holds comma-joined names, so "A,B" adds "A" and
			// "B"; with one share or for a non-owner, the whole string is one name.
			if(deviceGroup.shares.size() >  1) {

				String[] customerItem = deviceGroup.customer().split(",");

				customerSet.addAll(Arrays.asList(customerItem));
			} else {

				customerSet.add(deviceGroup.customer());
			}
		}

		customerList = new ArrayList<>(customerSet);
		// Ascending natural order; the wheel is reset to its first entry so a stale index can't
		// point past a shorter list.
		Collections.sort(customerList, (o1, o2) -> o1.compareTo(o2));
		customerWheelView.setItems(customerList);
		customerWheelView.setSeletion(0);

		setHasLatLngList(mDeviceGroupList);
		sortDeviceGroup(mDeviceGroupList);
		mDeviceGroupAdapter.setDeviceGroupList(mDeviceGroupList);
		// On the first resume after onCreate the map is drawn later from onMapReady and the
		// camera-idle callback, so only later resumes redraw here.
		if (firstCreate) {
			firstCreate = false;
		} else {
			resetMap();
		}
		// setDeviceGroupList shows the unfiltered list, so any search text still in the box is
		// applied again.
		applySearchFilter();
	}

	/**
	 * Runs the watcher's filtering directly with the current box text; empty text is skipped
	 * because the full list is already shown.
	 */
	private void applySearchFilter() {
		if (!TextUtils.isEmpty(group_search_title.getText().toString().trim())) {
			new FilterTextWatcher().afterTextChanged(group_search_title.getText());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);

	}

	//接受其他类发的事件
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMoonEvent(MessageEvent event) {

		String msg = event.getMessage();
		Log.i(TAG, msg);
		// A received or all-read notification reloads the current group and then updates the
		// badge; load errors are ignored.
		if (msg.equals(getString(R.string.key_notify_receive)) || msg.equals(getString(R.string.key_notify_all_read))) {
			CurrentDeviceGroup.load(v -> {
				menuSet();
			}, e -> {});
		} else if (!msg.equals(getString(R.string.intent_key_delete_device))
				&& msg.equals(getString(R.string.key_change_language))) {
			// Recreating the activity reloads its strings and layouts in the newly chosen
			// language.
			recreate();
		}
	}

	/**
	 * Orders groups by the customer stored for their id, ascending, with empty or null customers
	 * last; for customers "B", "" and "A" the result is "A", "B", then the empty one.
	 */
	private void sortDeviceGroup(List<DeviceGroup> sortDeviceList) {
		Collections.sort(sortDeviceList, (o1, o2) -> {
			String customerO1 = DeviceGroup.get(o1.id).customer();
			String customerO2 = DeviceGroup.get(o2.id).customer();
			if(TextUtils.isEmpty(customerO1)) {
				return TextUtils.isEmpty(customerO2) ? 0 : 1;
			}
			if(TextUtils.isEmpty(customerO2)) {
				return -1;
			}
			return customerO1.compareTo(customerO2);
		});
	}

	private void initView() {
		mPtrFrameLayout = findViewById(R.id.group_list_frame);
		group_list = findViewById(R.id.group_list);
		group_map = findViewById(R.id.group_map);
		group_list_btn = findViewById(R.id.group_list_btn);
		group_map_btn = findViewById(R.id.group_map_btn);
		group_search_title = findViewById(R.id.group_search_title);
		group_search_clear = findViewById(R.id.group_search_clear);
		group_map_list = findViewById(R.id.group_map_list);
		group_menu_cover = findViewById(R.id.group_menu_cover);
		group_menu = findViewById(R.id.group_menu);
		notifyTag = findViewById(R.id.menu_notify_tag);
		group_list_loading = findViewById(R.id.group_list_loading);
	}

	View group_list_loading;

	private void initUpdate() {
		group_list_loading.setOnClickListener(null);
		group_list_loading.setOnTouchListener(null);

		// Layout params -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		MaterialHeader header = new MaterialHeader(mContext);
		header.setColorSchemeColors(new int[]{-12469163});
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
		header.setPadding(0, LocalDisplay.dp2px(15), 0, LocalDisplay.dp2px(10));
		header.setPtrFrameLayout(mPtrFrameLayout);

		// The loading state lasts at least 1000 ms and the header then takes 1000 ms to close.
		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setDurationToCloseHeader(1000);
		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Refresh starts only when the list is scrolled fully to the top: first visible
				// position 0 and the top child at offset 0. An empty list has no child, so it
				// returns false, as does any content that isn't a ListView.
				if (content instanceof ListView) {
					int firstVisiblePosition = group_list.getFirstVisiblePosition();
					if (firstVisiblePosition != 0) {
						return false;
					}

					View firstView = group_list.getChildAt(0);
					return firstView != null && firstView.getTop() == 0;
				} else {
					return false;
				}
			}

			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				group_list_loading.setVisibility(View.VISIBLE);
				CurrentDeviceGroup.load(v -> {
					mDeviceGroupList = DeviceGroup.get();
					setHasLatLngList(mDeviceGroupList);
					sortDeviceGroup(mDeviceGroupList);
					mDeviceGroupAdapter.setDeviceGroupList(mDeviceGroupList);
					resetMap();
					applySearchFilter();
					mPtrFrameLayout.refreshComplete();
					group_list_loading.setVisibility(View.GONE);
				}, e -> {
					ToastUtil.showException(mContext, e);
					if (group_list_loading != null) group_list_loading.setVisibility(View.GONE);
					mPtrFrameLayout.refreshComplete();
				});

			}
		});
	}

	// keep only the groups that have a location set
	private void setHasLatLngList(List<DeviceGroup> mDeviceList) {
		// Copies references, then drops groups whose stored latitude and longitude are both
		// exactly 0; a group with only one zero coordinate stays.
		hasLatLngList.clear();
		hasLatLngList.addAll(mDeviceList);
		for (Iterator<DeviceGroup> it = hasLatLngList.iterator(); it.hasNext(); ) {
			DeviceGroup deviceItem = it.next();
			DeviceGroup device = DeviceGroup.get(deviceItem.id);
			// Clears the cluster mark on the stored group so a fresh clustering pass starts from
			// no assignments.
			device.setting.address.sameLocationWithId = -1;
			if (device.setting.address.latitude == 0 && device.setting.address.longitude == 0) {
				it.remove();
			}
		}
	}

	/**
	 * Opens the home screen for the given group id, switching the current group first when needed.
	 */
	private void showDeviceDetail(int groupId) {
		CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
		// Already the current group: open its home screen without reloading or touching
		// subscriptions.
		if(currentDeviceGroup != null && currentDeviceGroup.id == groupId) {
			startActivity(new Intent(mContext, CorpHomeActivity.class));
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			MaterialDialog progressDialog = new MaterialDialog.Builder(mContext)
					.content(getString(R.string.homeLoading))
					.progress(true, 0).canceledOnTouchOutside(false)
					.show();
			// Unsubscribes the old group's devices before switching; the error path subscribes
			// them again so a failed switch leaves the old group live.
			if(currentDeviceGroup != null) {
				for(Device d : currentDeviceGroup.getDevices()) {
					MqttAPI.unSubscribe(d.serial);
				}
			}

			DeviceGroup deviceGroup = DeviceGroup.get(groupId);
			deviceGroup.setAsCurrent(deviceGroup.id, v -> {
				SpriteUtils.hideDialog(progressDialog);
				// After setAsCurrent succeeds, the new current group's devices are subscribed
				// before its home screen opens.
				for(Device d : CurrentDeviceGroup.getCurrent().getDevices()) {
					MqttAPI.subscribeToTopic(d.serial);
				}
				startActivity(new Intent(mContext, CorpHomeActivity.class));
			}, e -> {
				SpriteUtils.hideDialog(progressDialog);
				if(currentDeviceGroup != null) {
					for(Device d : currentDeviceGroup.getDevices()) {
						MqttAPI.subscribeToTopic(d.serial);
					}
				}
				ToastUtil.showException(mContext, e);
			});
		}
	}

	public void menuSet() {

		// The badge is shown only while Info reports a positive new-notification count.
		if(Info.get().new_notification_num > 0) {
			notifyTag.setVisibility(View.VISIBLE);
		} else {
			notifyTag.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Icon and text views of the same menu entry share one case, so both open the same screen.
		switch (v.getId()) {
			case R.id.group_menu_cover:
				hideMenu();
				break;
			case R.id.group_list_btn:
				showList();
				break;
			case R.id.group_map_btn:
				showMap();
				break;
			case R.id.group_search_clear:
				groupSearchClear();
				break;
			case R.id.group_menu_show:
				showMenu();
				break;
			case R.id.group_customer_select:
				groupCustomerSelect();
				break;
			case R.id.menu_account_icon:
			case R.id.menu_account_text:
				showAccount();
				break;
			case R.id.menu_contact_icon:
			case R.id.menu_contact_text:
				showContact();
				break;
			case R.id.menu_refer_icon:
			case R.id.menu_refer_text:
				showRefer();
				break;
			case R.id.menu_comm_icon:
			case R.id.menu_comm_text:
				showCommunity();
				break;
			case R.id.menu_about_icon:
			case R.id.menu_about_text:
				showAbout();
				break;
			case R.id.device_add:
				addDevice();
				break;
			case R.id.menu_notify_icon:
			case R.id.menu_notify_text:
				showNotification();
				break;

			default:
				break;
		}
	}

	public void groupCustomerSelect() {

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
		}
		// Each opening starts the picker at the first customer.
		customerWheelView.setSeletion(0);
		// The dialog is built once around the single customerView and shown again on later calls,
		// since a view can have only one parent.
		if (customerDialog == null) {
			customerDialog = new AlertDialog.Builder(mContext)
					.setView(customerView)
					.setPositiveButton(getString(R.string.okay), (dialogInterface, i) -> {
						// Setting the text fires FilterTextWatcher, so the chosen customer filters
						// the list and map.
						group_search_title.setText(customerWheelView.getSeletedItem());
					})
					.setNegativeButton(getString(R.string.commonNo), null).show();
		} else {
			customerDialog.show();
		}
	}

	public void groupSearchClear() {
		// Clearing the text fires the watcher's empty branch, which restores the full list and map
		// and hides this button.
		group_search_title.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * Menu actions hide the menu and its cover at once, without the close animation used by
	 * hideMenu.
	 */
	public void addDevice() {
		startActivity(new Intent(mContext, SelectItemViewControllerActivity.class));
		overridePendingTransition(R.anim.in_from_top, R.anim.in_from_center);
		group_menu.setVisibility(View.GONE);
		group_menu_cover.setVisibility(View.GONE);
	}

	public void showMenu() {
		// Toggles the menu: it opens from GONE, and from any other state it closes, together with
		// its cover.
		if (group_menu.getVisibility() == View.GONE) {
			ViewUtil.animOpen(group_menu, ViewUtil.Direction.LEFT);
			group_menu_cover.setVisibility(View.VISIBLE);
		} else {
			ViewUtil.animClose(group_menu, ViewUtil.Direction.LEFT);
			group_menu_cover.setVisibility(View.GONE);
		}
	}

	public void hideMenu() {
		ViewUtil.animClose(group_menu, ViewUtil.Direction.LEFT);
		group_menu_cover.setVisibility(View.GONE);
	}

	public void showNotification() {
		startActivity(new Intent(mContext, NotificationActivity.class));
		overridePendingTransition(R.anim.in_from_top, R.anim.in_from_center);
		group_menu.setVisibility(View.GONE);
		group_menu_cover.setVisibility(View.GONE);
	}

	public void showCommunity() {
		startActivity(new Intent(mContext, CommunityActivity.class));
		overridePendingTransition(R.anim.in_from_top, R.anim.in_from_center);
		group_menu.setVisibility(View.GONE);
		group_menu_cover.setVisibility(View.GONE);
	}

	public void showRefer() {
		Intent intent = new Intent(mContext, WebSupportActivity.class);
		// Builds the refer page from SpriteConfig.domain plus the community path for the current
		// app language, inserted into the setting_url_refer format string.
		String localRefer = LanguageCache.getLanguageBeanByCode(LanguageUtil.getLanguage(this)).getCommunityUrl();
		intent.putExtra(getString(R.string.support_intent_key_url),
				String.format(getString(R.string.setting_url_refer), (SpriteConfig.domain + "/" + localRefer)));
		startActivity(intent);
	}

	public void showContact() {
		Intent intent = new Intent(mContext, CustomerServiceActivity.class);
		intent.putExtra("from", 0);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		group_menu.setVisibility(View.GONE);
		group_menu_cover.setVisibility(View.GONE);
	}

	public void showAccount() {
		startActivity(new Intent(mContext, AccountActivity.class));
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		group_menu.setVisibility(View.GONE);
		group_menu_cover.setVisibility(View.GONE);
	}

	public void showAbout() {
		startActivity(new Intent(mContext, AboutActivity.class));
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		group_menu.setVisibility(View.GONE);
		group_menu_cover.setVisibility(View.GONE);
	}

	public void showList() {
		// The two tab buttons swap background and text colors so the active tab reads as selected.
		group_list_btn.setBackgroundResource(R.drawable.tab_device_list_empty);
		group_list_btn.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
		group_map_btn.setBackgroundResource(R.drawable.tab_device_map_full);
		group_map_btn.setTextColor(ContextCompat.getColor(mContext, R.color.white));
		mPtrFrameLayout.setVisibility(View.VISIBLE);
		group_map.setVisibility(View.GONE);

		// Closes the marker popup so it doesn't remain open over the hidden map.
		if (group_map_list.getVisibility() == View.VISIBLE) {
			ViewUtil.animClose(group_map_list, ViewUtil.Direction.BOTTOM);
		}
		group_menu.setVisibility(View.GONE);
		group_menu_cover.setVisibility(View.GONE);
	}

	public void showMap() {
		group_list_btn.setBackgroundResource(R.drawable.tab_device_list_full);
		group_list_btn.setTextColor(ContextCompat.getColor(mContext, R.color.white));
		group_map_btn.setBackgroundResource(R.drawable.tab_device_map_empty);
		group_map_btn.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
		mPtrFrameLayout.setVisibility(View.GONE);
		group_map.setVisibility(View.VISIBLE);

		group_menu.setVisibility(View.GONE);
		group_menu_cover.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		doubleExit();
	}

	private void doubleExit() {

		// Two back presses within 1000 ms exit the app; a press at t=0 shows the hint and one at
		// t=800 exits, while one at t=1500 only shows the hint again.
		if ((System.currentTimeMillis() - mExitTime) > 1000) {
			ToastUtil.Show(this, getString(R.string.toastUtilMainClickAgainToExit));
			mExitTime = System.currentTimeMillis();
		} else {
			AppManager.getAppManager().AppExit(this);
		}
	}

	private class FilterTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Markers are redrawn below, so an open popup for an old marker is closed first.
			if (group_map_list.getVisibility() == View.VISIBLE) {
				ViewUtil.animClose(group_map_list, ViewUtil.Direction.BOTTOM);
			}
			// Reads the box itself rather than s, so the call from applySearchFilter behaves the
			// same as a real edit; matching ignores case and surrounding spaces.
			String filter = group_search_title.getText().toString().trim().toLowerCase();
			if (TextUtils.isEmpty(filter)) {
				mDeviceGroupAdapter.updateListView(mDeviceGroupList);
				group_search_clear.setVisibility(View.INVISIBLE);
				setHasLatLngList(mDeviceGroupList);
				resetMap();
				return;
			}
			group_search_clear.setVisibility(View.VISIBLE);
			mFilterList.clear();
			for (DeviceGroup legacyDevice : mDeviceGroupList) {
				String customer = legacyDevice.customer();
				// Matches against "customer,name,city"; customer "A", name "Office" and city
				// "Portland" give "a,office,portland", which matches "port". A filter containing a
				// comma can span fields, as "a,off" does.
				String ll_group_search = customer + "," + legacyDevice.name + "," + legacyDevice.setting.address.city + "";
				ll_group_search = ll_group_search.toLowerCase();
				if (ll_group_search.contains(filter)) {
					mFilterList.add(legacyDevice);
				}
			}
			mDeviceGroupAdapter.updateListView(mFilterList);
			// The map shows only the matching groups that have coordinates.
			setHasLatLngList(mFilterList);
			resetMap();
		}
	}


	/**
	 * Null until onMapReady; every map method checks it through checkReady.
	 */
	private GoogleMap mMap;
	/**
	 * Zoom the current markers were drawn for, starting at 10; handleZoomChange updates it and
	 * resetMap reuses it.
	 */
	float currentZoom = 10;

	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.i(TAG, "onMapReady");
		mMap = googleMap;
		// Zoom buttons are hidden, leaving gestures; the camera-idle listener drives marker
		// regrouping on zoom.
		mMap.getUiSettings().setZoomControlsEnabled(false);
		// set listeners for clicks events.
		mMap.setOnMarkerClickListener(this);
		mMap.setOnMapClickListener(this);
		mMap.setOnCameraIdleListener(this);
		initCamera();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Log.i(TAG, "onMarkerClick");
		// The snippet holds the JSON list of the groups in this marker's cluster, written by
		// addMarkersToMap.
		String device = marker.getSnippet();

		List<DeviceGroup> mapList = null;
		try {
			mapList = DeviceGroup.fromJsonArray(new JSONArray(device));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A snippet that fails to parse or lists no groups consumes the tap without opening the
		// popup.
		if (mapList == null || mapList.size() == 0) {
			return true;
		}
		if (mDeviceGroupMapAdapter == null) {
			mDeviceGroupMapAdapter = new DeviceGroupListAdapter(mapList, mContext, false);
			group_map_list.setAdapter(mDeviceGroupMapAdapter);
		} else {
			mDeviceGroupMapAdapter.updateListView(mapList);
		}
		ViewUtil.animOpen(group_map_list, ViewUtil.Direction.BOTTOM);
		// Returning true stops the map's default marker handling, so the camera doesn't move and
		// no info window opens.
		return true;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		Log.i(TAG, "onMapClick");
		if (group_map_list.getVisibility() == View.VISIBLE) {
			ViewUtil.animClose(group_map_list, ViewUtil.Direction.BOTTOM);
		}
	}

	@Override
	public void onCameraIdle() {
		// Fires after every pan or zoom; handleZoomChange ignores camera moves that don't change
		// zoom.
		float zoom = mMap.getCameraPosition().zoom;
		Log.i(TAG, "onCameraIdle: " + zoom);
		handleZoomChange(zoom);
	}

	/**
	 * Clusters located groups by distance for the given zoom and adds one marker per cluster.
	 */
	private void addMarkersToMap(float zoom) {
		if (hasLatLngList != null && hasLatLngList.size() != 0) {
			for (DeviceGroup device : hasLatLngList) {
				// Resets every mark; -1 means the group is not yet claimed by a cluster.
				device.setting.address.sameLocationWithId = -1;
			}

			// Threshold in meters halves with each zoom step: at zoom 10, 2^10*256 = 262144 and
			// 40075600/262144*5 ≈ 764 m.
			double distance = (40075600 / (Math.pow(2.0, zoom) * 256)) * 5;  // 单位 m
			Log.i(TAG, "distance: " + distance);

			// Greedy pass: each unclaimed group i claims every later unclaimed group within the
			// threshold of i itself, so clusters are measured from their anchor, not chained. The
			// outer loop stops one early because the last group has no later partner.
			for (int i = 0; i < hasLatLngList.size() - 1; i++) {
				DeviceGroup deviceI = hasLatLngList.get(i);
				if (deviceI.setting.address.sameLocationWithId != -1) {
					continue;
				}
				for (int j = i + 1; j < hasLatLngList.size(); j++) {
					DeviceGroup deviceJ = hasLatLngList.get(j);

					if (deviceJ.setting.address.sameLocationWithId != -1) {
						continue;
					}
					if (MapUtils.getDistance(deviceI.setting.address.latitude, deviceI.setting.address.longitude, deviceJ.setting.address.latitude, deviceJ.setting.address.longitude) < distance) {
						deviceJ.setting.address.sameLocationWithId = deviceI.id;
					}
				}
			}


			for (DeviceGroup device : hasLatLngList) {

				// Only anchors, still marked -1, get a marker; claimed groups appear inside their
				// anchor's cluster.
				if (device.setting.address.sameLocationWithId != -1) {
					continue;
				}
				LatLng mLan = new LatLng(device.setting.address.latitude, device.setting.address.longitude);

				List<DeviceGroup> sameLocationList = getSameLocationDevices(hasLatLngList, device);
				StringBuilder titleStr = new StringBuilder();
				// Title lists the cluster's ids separated by commas, such as "12,15,20".
				for (int j = 0; j < sameLocationList.size(); j++) {
					titleStr.append(sameLocationList.get(j).id);
					if (j != (sameLocationList.size() - 1)) {
						titleStr.append(",");
					}
				}

				// onMarkerClick reads the snippet JSON back into groups; hue 210 sets the pin
				// color.
				mMap.addMarker(new MarkerOptions()
						.position(mLan)
						.title(titleStr.toString())
						.snippet(DeviceGroup.listToJson(sameLocationList))
						.icon(BitmapDescriptorFactory.defaultMarker(210.0F)));

			}
		}
	}

	/**
	 * Returns the anchor first, then the groups it claimed, in list order.
	 */
	private List<DeviceGroup> getSameLocationDevices(List<DeviceGroup> hasLatLngList, DeviceGroup deviceItem) {
		List<DeviceGroup> sameLocationList = new ArrayList<>();
		sameLocationList.add(deviceItem);
		for (DeviceGroup item : hasLatLngList) {
			if (item.setting.address.sameLocationWithId == deviceItem.id) {
				sameLocationList.add(item);
			}
		}
		return sameLocationList;
	}

	private boolean checkReady() {
		if (mMap == null) {
			return false;
		}
		return true;
	}

	public void clearMap() {
		if (!checkReady()) {
			return;
		}
		mMap.clear();
	}

	/**
	 * Redraws at the stored zoom rather than reading the camera, so resume, refresh and filtering
	 * keep the current grouping scale.
	 */
	public void resetMap() {
		if (!checkReady()) {
			return;
		}

		mMap.clear();
		addMarkersToMap(this.currentZoom);
	}

	/**
	 * With no located groups the camera goes to a fixed default point at zoom 10; otherwise it
	 * fits all located groups with padding of 12% of screen width, such as 129 px on a 1080 px
	 * screen.
	 */
	private void initCamera() {
		if (hasLatLngList == null || hasLatLngList.size() == 0) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.552274, -122.621181), 10));
		} else {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (DeviceGroup deviceItem : hasLatLngList) {
				builder.include(new LatLng(deviceItem.setting.address.latitude, deviceItem.setting.address.longitude));
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, (int) (width * 0.12)));
		}
	}

	/**
	 * Redraws markers only when zoom changes by at least 0.001, since clustering depends on zoom
	 * alone.
	 */
	public void handleZoomChange(float zoom) {
		if (!checkReady()) {
			return;
		}

		if (Math.abs(zoom - currentZoom) < 0.001D) {
			return;
		}

		// Markers are about to be replaced, so an open popup for an old marker is closed.
		if (group_map_list.getVisibility() == View.VISIBLE) {
			ViewUtil.animClose(group_map_list, ViewUtil.Direction.BOTTOM);
		}

		// currentZoom is updated before drawing so resetMap later reuses the same scale.
		this.currentZoom = zoom;
		mMap.clear();
		addMarkersToMap(this.currentZoom);
	}
}
