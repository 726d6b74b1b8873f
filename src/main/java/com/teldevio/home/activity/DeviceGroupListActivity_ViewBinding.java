/*
 * Binds DeviceGroupListActivity's views and click handlers: twelve views go into activity fields,
 * and nineteen clickable views get debounced listeners that call the activity's handler methods.
 * Each clickable view is also kept in a private field of this class, because several of them have
 * no activity field and unbind() must reach every one to remove its listener. Menu entries come as
 * text and icon pairs that call the same handler, so each of the six menu methods fires from two
 * views. unbind() nulls the activity fields, then detaches and drops each listener; it runs once
 * and throws on a repeat.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.teldevio.home.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class DeviceGroupListActivity_ViewBinding implements Unbinder {
  /**
   * The activity receiving views and click calls; null after unbind().
   */
  private DeviceGroupListActivity target;

  /**
   * Each of these nineteen fields holds a view that gets a click listener in the constructor.
   * unbind() uses them to detach the listeners, including on views such as device_add that the
   * activity has no field for.
   */
  private View groupListBtnView;
  private View groupMapBtnView;
  private View groupSearchClearView;
  private View groupMenuCoverView;
  private View groupCustomerSelectView;
  private View deviceAddView;
  private View groupMenuShowView;
  private View menuNotifyTextView;
  private View menuNotifyIconView;
  private View menuCommTextView;
  private View menuCommIconView;
  private View menuReferIconView;
  private View menuReferTextView;
  private View menuContactTextView;
  private View menuContactIconView;
  private View menuAccountTextView;
  private View menuAccountIconView;
  private View menuAboutTextView;
  private View menuAboutIconView;

  @UiThread
  public DeviceGroupListActivity_ViewBinding(DeviceGroupListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeviceGroupListActivity_ViewBinding(final DeviceGroupListActivity target, View source) {
    this.target = target;

    // view is reused for every clickable lookup: the view is found once, cast into the activity
    // field when there is one, remembered in this class, and then given its listener.
    View view;
    target.mPtrFrameLayout = Utils.findRequiredViewAsType(source, R.id.group_list_frame, "field 'mPtrFrameLayout'", PtrFrameLayout.class);
    target.group_list = Utils.findRequiredViewAsType(source, R.id.group_list, "field 'group_list'", ListView.class);
    target.group_map = Utils.findRequiredViewAsType(source, R.id.group_map, "field 'group_map'", FrameLayout.class);
    // The error text names both the field and the handler, so a missing group_list_btn reports
    // which binding it broke; castView then requires it to be a TextView.
    view = Utils.findRequiredView(source, R.id.group_list_btn, "field 'group_list_btn' and method 'showList'");
    target.group_list_btn = Utils.castView(view, R.id.group_list_btn, "field 'group_list_btn'", TextView.class);
    groupListBtnView = view;
    // DebouncingOnClickListener drops a click that arrives before the main thread has run the
    // re-enable it posts after the previous click. That gate is shared by all such listeners, so a
    // quick double tap across, say, the list and map buttons runs only the first handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showList();
      }
    });
    view = Utils.findRequiredView(source, R.id.group_map_btn, "field 'group_map_btn' and method 'showMap'");
    target.group_map_btn = Utils.castView(view, R.id.group_map_btn, "field 'group_map_btn'", TextView.class);
    groupMapBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMap();
      }
    });
    target.group_search_title = Utils.findRequiredViewAsType(source, R.id.group_search_title, "field 'group_search_title'", EditText.class);
    view = Utils.findRequiredView(source, R.id.group_search_clear, "field 'group_search_clear' and method 'groupSearchClear'");
    target.group_search_clear = Utils.castView(view, R.id.group_search_clear, "field 'group_search_clear'", ImageView.class);
    groupSearchClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.groupSearchClear();
      }
    });
    target.group_map_list = Utils.findRequiredViewAsType(source, R.id.group_map_list, "field 'group_map_list'", ListView.class);
    // group_menu_cover is stored as a plain View with no type check, and its listener is set
    // through the field. groupMenuCoverView keeps its own reference because unbind() nulls the
    // field before it detaches the listener.
    target.group_menu_cover = Utils.findRequiredView(source, R.id.group_menu_cover, "field 'group_menu_cover' and method 'hideMenu'");
    groupMenuCoverView = target.group_menu_cover;
    target.group_menu_cover.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideMenu();
      }
    });
    target.group_menu = Utils.findRequiredViewAsType(source, R.id.group_menu, "field 'group_menu'", ConstraintLayout.class);
    // notifyTag and group_list_loading are likewise untyped Views bound only for the activity's
    // own use, with no listener.
    target.notifyTag = Utils.findRequiredView(source, R.id.menu_notify_tag, "field 'notifyTag'");
    target.group_list_loading = Utils.findRequiredView(source, R.id.group_list_loading, "field 'group_list_loading'");
    // From here on the views are bound only for their clicks: the activity gets no field, so the
    // private field is the only way unbind() can reach them.
    view = Utils.findRequiredView(source, R.id.group_customer_select, "method 'groupCustomerSelect'");
    groupCustomerSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.groupCustomerSelect();
      }
    });
    view = Utils.findRequiredView(source, R.id.device_add, "method 'addDevice'");
    deviceAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addDevice();
      }
    });
    view = Utils.findRequiredView(source, R.id.group_menu_show, "method 'showMenu'");
    groupMenuShowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMenu();
      }
    });
    // The text and icon of each menu entry get separate listeners calling the same method, so
    // tapping either one runs showNotification. For refer the icon is bound before the text, which
    // makes no difference to behavior.
    view = Utils.findRequiredView(source, R.id.menu_notify_text, "method 'showNotification'");
    menuNotifyTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showNotification();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_notify_icon, "method 'showNotification'");
    menuNotifyIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showNotification();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_comm_text, "method 'showCommunity'");
    menuCommTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCommunity();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_comm_icon, "method 'showCommunity'");
    menuCommIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCommunity();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_refer_icon, "method 'showRefer'");
    menuReferIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showRefer();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_refer_text, "method 'showRefer'");
    menuReferTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showRefer();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_contact_text, "method 'showContact'");
    menuContactTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showContact();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_contact_icon, "method 'showContact'");
    menuContactIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showContact();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_account_text, "method 'showAccount'");
    menuAccountTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAccount();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_account_icon, "method 'showAccount'");
    menuAccountIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAccount();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_about_text, "method 'showAbout'");
    menuAboutTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAbout();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_about_icon, "method 'showAbout'");
    menuAboutIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAbout();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // Activity fields are cleared first, then each remembered view loses its listener and is
    // dropped. The listeners are the remaining references from the views back to the activity
    // through target.
    DeviceGroupListActivity target = this.target;
    // A repeat call throws here before any listener removal, since this.target was nulled on the
    // first call and the private view fields are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPtrFrameLayout = null;
    target.group_list = null;
    target.group_map = null;
    target.group_list_btn = null;
    target.group_map_btn = null;
    target.group_search_title = null;
    target.group_search_clear = null;
    target.group_map_list = null;
    target.group_menu_cover = null;
    target.group_menu = null;
    target.notifyTag = null;
    target.group_list_loading = null;

    // The listener is cleared on the view itself, not just the field dropped, so a view that is
    // still held elsewhere no longer calls into the activity.
    groupListBtnView.setOnClickListener(null);
    groupListBtnView = null;
    groupMapBtnView.setOnClickListener(null);
    groupMapBtnView = null;
    groupSearchClearView.setOnClickListener(null);
    groupSearchClearView = null;
    groupMenuCoverView.setOnClickListener(null);
    groupMenuCoverView = null;
    groupCustomerSelectView.setOnClickListener(null);
    groupCustomerSelectView = null;
    deviceAddView.setOnClickListener(null);
    deviceAddView = null;
    groupMenuShowView.setOnClickListener(null);
    groupMenuShowView = null;
    menuNotifyTextView.setOnClickListener(null);
    menuNotifyTextView = null;
    menuNotifyIconView.setOnClickListener(null);
    menuNotifyIconView = null;
    menuCommTextView.setOnClickListener(null);
    menuCommTextView = null;
    menuCommIconView.setOnClickListener(null);
    menuCommIconView = null;
    menuReferIconView.setOnClickListener(null);
    menuReferIconView = null;
    menuReferTextView.setOnClickListener(null);
    menuReferTextView = null;
    menuContactTextView.setOnClickListener(null);
    menuContactTextView = null;
    menuContactIconView.setOnClickListener(null);
    menuContactIconView = null;
    menuAccountTextView.setOnClickListener(null);
    menuAccountTextView = null;
    menuAccountIconView.setOnClickListener(null);
    menuAccountIconView = null;
    menuAboutTextView.setOnClickListener(null);
    menuAboutTextView = null;
    menuAboutIconView.setOnClickListener(null);
    menuAboutIconView = null;
  }
}
