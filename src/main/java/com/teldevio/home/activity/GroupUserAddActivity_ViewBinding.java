/*
 * Binds the single user_email EditText of GroupUserAddActivity under the given root, or the window
 * decor view by default. unbind() clears it once and throws on a repeat.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;

public class GroupUserAddActivity_ViewBinding implements Unbinder {
  private GroupUserAddActivity target;

  @UiThread
  public GroupUserAddActivity_ViewBinding(GroupUserAddActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupUserAddActivity_ViewBinding(GroupUserAddActivity target, View source) {
    this.target = target;

    // Binding fails with IllegalStateException if user_email is missing from the layout or is not
    // an EditText.
    target.user_email = Utils.findRequiredViewAsType(source, R.id.user_email, "field 'user_email'", EditText.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    GroupUserAddActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.user_email = null;
  }
}
