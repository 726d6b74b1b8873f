/*
 * Binds NotificationActivity's notification list, a SwipeMenuListView from the swipemenulistview
 * library, into mListView, searching the given root or the window decor view. unbind() nulls it
 * and throws on a second call.
 */
package com.teldevio.home.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.teldevio.home.R;

public class NotificationActivity_ViewBinding implements Unbinder {
  private NotificationActivity target;

  @UiThread
  public NotificationActivity_ViewBinding(NotificationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NotificationActivity_ViewBinding(NotificationActivity target, View source) {
    this.target = target;

    // The view under notification_list must be a SwipeMenuListView, not just any ListView, or
    // binding throws IllegalStateException.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.notification_list, "field 'mListView'", SwipeMenuListView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    NotificationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
  }
}
