/*
 * Binds the lighting activity's empty-state TextView by id and clears it on unbind. The lookup is
 * required, so a layout without that view fails at binding time rather than later.
 */
package com.lannorel.lannorel_902x_android.smart_control.lighting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannorel.lannorel_902x_android.R;

public class LightingControlActivity_ViewBinding implements Unbinder {
  private LightingControlActivity target;

  @UiThread
  public LightingControlActivity_ViewBinding(LightingControlActivity target, View source) {
    this.target = target;

    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.lighting_empty, "field 'mEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LightingControlActivity target = this.target;
    // Unbinding a second time is treated as an error instead of being ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEmptyView = null;
  }
}
