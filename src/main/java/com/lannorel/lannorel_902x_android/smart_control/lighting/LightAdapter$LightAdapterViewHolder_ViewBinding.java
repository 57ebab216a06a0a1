/*
 * Wires the light row's views into a LightAdapter.LightAdapterViewHolder and later undoes that
 * wiring. The constructor looks up the seek bar, icon, name and dimming container by id. Each of
 * these views may be missing from the layout. It also gives the icon a debounced click handler
 * that calls the holder's onLightClicked. unbind clears those fields, detaches the handler, and
 * may run only once per binding.
 */
package com.lannorel.lannorel_902x_android.smart_control.lighting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannorel.lannorel_902x_android.R;

public class LightAdapter$LightAdapterViewHolder_ViewBinding implements Unbinder {
  private LightAdapter.LightAdapterViewHolder target;

  /**
   * Kept so unbind can detach the click handler; stays null when the layout has no icon.
   */
  private View lightIconView;

  @UiThread
  public LightAdapter$LightAdapterViewHolder_ViewBinding(final LightAdapter.LightAdapterViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.mLightSeek = Utils.findOptionalViewAsType(source, R.id.light_seek_bar, "field 'mLightSeek'", SeekBar.class);
    view = source.findViewById(R.id.light_icon);
    target.mLightIcon = Utils.castView(view, R.id.light_icon, "field 'mLightIcon'", ImageButton.class);
    // Only a present icon gets the listener, so a layout without the icon still binds without
    // error.
    if (view != null) {
      lightIconView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onLightClicked();
        }
      });
    }
    target.mLightName = Utils.findOptionalViewAsType(source, R.id.light_name, "field 'mLightName'", TextView.class);
    target.mLightDimmingContainer = Utils.findOptionalViewAsType(source, R.id.light_dimming_container, "field 'mLightDimmingContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LightAdapter.LightAdapterViewHolder target = this.target;
    // A second unbind throws rather than clearing an already released holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLightSeek = null;
    target.mLightIcon = null;
    target.mLightName = null;
    target.mLightDimmingContainer = null;

    if (lightIconView != null) {
      lightIconView.setOnClickListener(null);
      lightIconView = null;
    }
  }
}
