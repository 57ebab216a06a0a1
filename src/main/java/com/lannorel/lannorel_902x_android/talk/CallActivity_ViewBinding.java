/*
 * Wires CallActivity's call-screen widgets to its fields and handlers through Butter Knife's
 * Unbinder contract. The constructor looks up each view in source by id, casts it and stores it on
 * the target, keeps its own reference to the view, and attaches a listener that forwards events to
 * a CallActivity method. unbind reverses all of this, clearing the target's fields and every
 * listener, and may run only once per instance. Answer and decline share onCallButtonClicked,
 * which receives the clicked view so the handler can tell the two apart.
 */
package com.lannorel.lannorel_902x_android.talk;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannorel.lannorel_902x_android.R;

public class CallActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value is how a second unbind call is detected.
   */
  private CallActivity target;

  /**
   * These view fields hold each view a listener was attached to, so unbind can detach the listener
   * after the target's own fields are cleared.
   */
  private View videoSwitchView;

  private View answerView;

  private View declineView;

  private View unlockView;

  private View loudSpeakerModeView;

  public CallActivity_ViewBinding(final CallActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description when the id is missing from source, so every
    // id used below must exist in the inflated layout.
    view = Utils.findRequiredView(source, R.id.call_video_switch, "field 'mVideoSwitch' and method 'onVideoModeChanged'");
    target.mVideoSwitch = Utils.castView(view, R.id.call_video_switch, "field 'mVideoSwitch'", SwitchCompat.class);
    videoSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onVideoModeChanged(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.call_answer, "field 'mAnswerButton' and method 'onCallButtonClicked'");
    target.mAnswerButton = Utils.castView(view, R.id.call_answer, "field 'mAnswerButton'", Button.class);
    answerView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap reaches
    // doClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCallButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.call_decline, "field 'mDeclineButton' and method 'onCallButtonClicked'");
    target.mDeclineButton = Utils.castView(view, R.id.call_decline, "field 'mDeclineButton'", Button.class);
    declineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCallButtonClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.call_unlock, "field 'mUnlockButton' and method 'onUnlock'");
    target.mUnlockButton = Utils.castView(view, R.id.call_unlock, "field 'mUnlockButton'", Button.class);
    unlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUnlock();
      }
    });
    view = Utils.findRequiredView(source, R.id.call_loudspeaker_mode, "field 'mLoudSpeakerMode' and method 'onLoudSpeakerModeChanged'");
    target.mLoudSpeakerMode = Utils.castView(view, R.id.call_loudspeaker_mode, "field 'mLoudSpeakerMode'", ImageButton.class);
    loudSpeakerModeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLoudSpeakerModeChanged();
      }
    });
  }

  @Override
  public void unbind() {
    CallActivity target = this.target;
    // The target reference doubles as the bound flag, so unbinding twice fails here instead of
    // touching already cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoSwitch = null;
    target.mAnswerButton = null;
    target.mDeclineButton = null;
    target.mUnlockButton = null;
    target.mLoudSpeakerMode = null;

    ((CompoundButton) videoSwitchView).setOnCheckedChangeListener(null);
    videoSwitchView = null;
    answerView.setOnClickListener(null);
    answerView = null;
    declineView.setOnClickListener(null);
    declineView = null;
    unlockView.setOnClickListener(null);
    unlockView = null;
    loudSpeakerModeView.setOnClickListener(null);
    loudSpeakerModeView = null;
  }
}
