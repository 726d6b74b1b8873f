/*
 * Binds ten views of FirmwareCheckUpdateActivity into the activity's fields: the product image,
 * the version and status texts, the setup panel and the cancel button. It searches under a given
 * root or, by default, the window decor view. No click listeners are attached here, so any button
 * handling lives in the activity. unbind() nulls the same ten fields and throws if called a second
 * time.
 */
package com.teldevio.home.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.teldevio.home.R;

public class FirmwareCheckUpdateActivity_ViewBinding implements Unbinder {
  private FirmwareCheckUpdateActivity target;

  @UiThread
  public FirmwareCheckUpdateActivity_ViewBinding(FirmwareCheckUpdateActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FirmwareCheckUpdateActivity_ViewBinding(FirmwareCheckUpdateActivity target,
      View source) {
    this.target = target;

    // Each lookup checks both presence and class. For example, replacing check_for_updates in the
    // layout with something other than a LinearLayout makes construction throw
    // IllegalStateException naming that field.
    target.product_image = Utils.findRequiredViewAsType(source, R.id.product_image, "field 'product_image'", ImageView.class);
    target.check_update_firmware = Utils.findRequiredViewAsType(source, R.id.check_update_firmware, "field 'check_update_firmware'", TextView.class);
    target.check_for_updates = Utils.findRequiredViewAsType(source, R.id.check_for_updates, "field 'check_for_updates'", LinearLayout.class);
    // Several fields use names that differ from their ids, such as latest_version for
    // check_update_latest_version. Renaming the field requires changing both this line and its
    // unbind() line.
    target.latest_version = Utils.findRequiredViewAsType(source, R.id.check_update_latest_version, "field 'latest_version'", TextView.class);
    target.status_new_firmware = Utils.findRequiredViewAsType(source, R.id.check_update_status_new, "field 'status_new_firmware'", TextView.class);
    target.status_updating_firmware = Utils.findRequiredViewAsType(source, R.id.check_update_status_updating, "field 'status_updating_firmware'", TextView.class);
    target.check_update_setup = Utils.findRequiredViewAsType(source, R.id.check_update_setup, "field 'check_update_setup'", LinearLayout.class);
    target.setup_title = Utils.findRequiredViewAsType(source, R.id.check_update_setup_title, "field 'setup_title'", TextView.class);
    target.setup_detail = Utils.findRequiredViewAsType(source, R.id.check_update_setup_detail, "field 'setup_detail'", TextView.class);
    target.cancel_update_firmware = Utils.findRequiredViewAsType(source, R.id.cancel_update_firmware, "field 'cancel_update_firmware'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    // Copying then clearing target first makes this single-use: a second call hits the null check
    // and throws.
    FirmwareCheckUpdateActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.product_image = null;
    target.check_update_firmware = null;
    target.check_for_updates = null;
    target.latest_version = null;
    target.status_new_firmware = null;
    target.status_updating_firmware = null;
    target.check_update_setup = null;
    target.setup_title = null;
    target.setup_detail = null;
    target.cancel_update_firmware = null;
  }
}
