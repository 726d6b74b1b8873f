/*
 * Connects UserManualActivity's back button, title, more label, indicator row and pager to the
 * activity's fields, then releases them on unbind. The constructor taking only the activity
 * delegates to the two-argument one with the decor view as root. Unbind refuses to run twice
 * because the first call nulls the target.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;

public class UserManualActivity_ViewBinding implements Unbinder {
  private UserManualActivity target;

  @UiThread
  public UserManualActivity_ViewBinding(UserManualActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserManualActivity_ViewBinding(UserManualActivity target, View source) {
    this.target = target;

    target.backBtn = Utils.findRequiredViewAsType(source, R.id.manual_back, "field 'backBtn'", ImageButton.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.manual_title, "field 'titleView'", TextView.class);
    target.moreView = Utils.findRequiredViewAsType(source, R.id.manual_more, "field 'moreView'", TextView.class);
    target.pointLayout = Utils.findRequiredViewAsType(source, R.id.manual_point_ll, "field 'pointLayout'", LinearLayout.class);
    // A missing or mistyped pager throws here, aborting construction after the other four fields
    // have already been set.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.manual_pager, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserManualActivity target = this.target;
    // Same once-only guard as the other bindings; a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backBtn = null;
    target.titleView = null;
    target.moreView = null;
    target.pointLayout = null;
    target.viewPager = null;
  }
}
