/*
 * Binds GroupUserActivity's top-right text, the manager and player lists, and an add row under
 * each list. It looks them up under the given root or the window decor view. unbind() nulls all
 * five fields and throws if called again.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;
import com.teldevio.home.view.ListViewForScrollView;

public class GroupUserActivity_ViewBinding implements Unbinder {
  private GroupUserActivity target;

  @UiThread
  public GroupUserActivity_ViewBinding(GroupUserActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupUserActivity_ViewBinding(GroupUserActivity target, View source) {
    this.target = target;

    target.top_right_text = Utils.findRequiredViewAsType(source, R.id.top_right_text, "field 'top_right_text'", TextView.class);
    // Both lists must be the custom ListViewForScrollView, not a plain ListView, or the cast check
    // throws; the manager and player sections are bound the same way.
    target.manager_list = Utils.findRequiredViewAsType(source, R.id.manager_list, "field 'manager_list'", ListViewForScrollView.class);
    target.manager_add = Utils.findRequiredViewAsType(source, R.id.manager_add, "field 'manager_add'", LinearLayout.class);
    target.player_list = Utils.findRequiredViewAsType(source, R.id.player_list, "field 'player_list'", ListViewForScrollView.class);
    target.player_add = Utils.findRequiredViewAsType(source, R.id.player_add, "field 'player_add'", LinearLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    // A non-null target is the only condition that lets unbind() run; it is cleared before the
    // fields.
    GroupUserActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.top_right_text = null;
    target.manager_list = null;
    target.manager_add = null;
    target.player_list = null;
    target.player_add = null;
  }
}
