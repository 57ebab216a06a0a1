/*
 * Connects HomeActivity's layout to its code. The constructor looks up each of the seven clickable
 * views in the source view, stores the three buttons in the activity's fields, and attaches
 * listeners that forward clicks to onClick or onLightModeChanged. Each view is also kept here so
 * unbind can detach its listener later. unbind clears the activity fields, detaches every listener
 * and may run only once.
 */
package com.lannorel.lannorel_902x_android;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class HomeActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind finds null and throws.
   */
  private HomeActivity target;

  private View viewDndSection;

  private View viewLightingOn;

  private View viewLightingLow;

  private View viewLightingOff;

  private View viewLightingSection;

  private View viewConciergeSection;

  private View viewNotificationLogSection;

  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not in the layout, and the description string names the
    // affected field and method in that error.
    view = Utils.findRequiredView(source, R.id.do_not_disturb_section, "field 'mDndButton' and method 'onClick'");
    target.mDndButton = Utils.castView(view, R.id.do_not_disturb_section, "field 'mDndButton'", Button.class);
    viewDndSection = view;
    // DebouncingOnClickListener lets one click through and ignores further clicks until it
    // re-enables itself on the main thread, so a quick double tap toggles DND only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.lighting_control_on, "field 'mLightAllOnButton' and method 'onLightModeChanged'");
    target.mLightAllOnButton = Utils.castView(view, R.id.lighting_control_on, "field 'mLightAllOnButton'", Button.class);
    viewLightingOn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLightModeChanged(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.lighting_control_low, "field 'mLightAllLowButton' and method 'onLightModeChanged'");
    target.mLightAllLowButton = Utils.castView(view, R.id.lighting_control_low, "field 'mLightAllLowButton'", Button.class);
    viewLightingLow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLightModeChanged(v);
      }
    });
    // The Off button gets a listener but no field, since HomeActivity never reads or changes its
    // selection.
    view = Utils.findRequiredView(source, R.id.lighting_control_off, "method 'onLightModeChanged'");
    viewLightingOff = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLightModeChanged(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.lighting_control_section, "method 'onClick'");
    viewLightingSection = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.concierge_section, "method 'onClick'");
    viewConciergeSection = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.notification_log_section, "method 'onClick'");
    viewNotificationLogSection = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDndButton = null;
    target.mLightAllOnButton = null;
    target.mLightAllLowButton = null;

    // Removing each listener stops the views from pointing back at the activity through this
    // binding after unbind.
    viewDndSection.setOnClickListener(null);
    viewDndSection = null;
    viewLightingOn.setOnClickListener(null);
    viewLightingOn = null;
    viewLightingLow.setOnClickListener(null);
    viewLightingLow = null;
    viewLightingOff.setOnClickListener(null);
    viewLightingOff = null;
    viewLightingSection.setOnClickListener(null);
    viewLightingSection = null;
    viewConciergeSection.setOnClickListener(null);
    viewConciergeSection = null;
    viewNotificationLogSection.setOnClickListener(null);
    viewNotificationLogSection = null;
  }
}
