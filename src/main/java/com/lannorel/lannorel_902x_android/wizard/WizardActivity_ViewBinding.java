/*
 * Connects WizardActivity's flipper and two buttons to views found by id and routes button clicks
 * to onNavigateForward and onNavigateBack. The constructor does all the binding; unbind clears the
 * fields and listeners and may run once.
 */
package com.lannorel.lannorel_902x_android.wizard;

import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannorel.lannorel_902x_android.R;

public class WizardActivity_ViewBinding implements Unbinder {
  private WizardActivity target;

  private View nextButtonView;

  private View backButtonView;

  /**
   * Each lookup throws an exception naming the field when the id is missing or the view has the
   * wrong type, so the layout must contain all three views.
   */
  public WizardActivity_ViewBinding(final WizardActivity target, View source) {
    this.target = target;

    View view;
    target.mWizardFlipper = Utils.findRequiredViewAsType(source, R.id.flipper, "field 'mWizardFlipper'", ViewFlipper.class);
    view = Utils.findRequiredView(source, R.id.wizard_next, "field 'mWizardNextButton' and method 'onNavigateForward'");
    target.mWizardNextButton = Utils.castView(view, R.id.wizard_next, "field 'mWizardNextButton'", Button.class);
    nextButtonView = view;
    // ButterKnife's debouncing listener ignores a click that follows another too closely, so a
    // quick double tap cannot step the wizard twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNavigateForward();
      }
    });
    view = Utils.findRequiredView(source, R.id.wizard_back, "field 'mWizardBackButton' and method 'onNavigateBack'");
    target.mWizardBackButton = Utils.castView(view, R.id.wizard_back, "field 'mWizardBackButton'", Button.class);
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onNavigateBack();
      }
    });
  }

  @Override
  public void unbind() {
    WizardActivity target = this.target;
    // A second unbind throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWizardFlipper = null;
    target.mWizardNextButton = null;
    target.mWizardBackButton = null;

    // The views are kept only so their listeners, which hold the activity, can be cleared here.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
