/*
 * Connects a room row's button to RoomAdapter.RoomAdapterViewHolder. The constructor stores the
 * button in mRoomTitle and gives it a debounced click handler that calls onRoomClicked; unbind
 * removes both. The view is required, so a row layout without it fails at binding.
 */
package com.lannorel.lannorel_902x_android.smart_control.lighting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannorel.lannorel_902x_android.R;

public class RoomAdapter$RoomAdapterViewHolder_ViewBinding implements Unbinder {
  private RoomAdapter.RoomAdapterViewHolder target;

  private View roomTitleView;

  @UiThread
  public RoomAdapter$RoomAdapterViewHolder_ViewBinding(final RoomAdapter.RoomAdapterViewHolder target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.lighting_room_title, "field 'mRoomTitle' and method 'onRoomClicked'");
    target.mRoomTitle = Utils.castView(view, R.id.lighting_room_title, "field 'mRoomTitle'", Button.class);
    // Held so unbind can remove the click handler; because the lookup is required it is set
    // whenever binding succeeds, so unbind needs no null check.
    roomTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRoomClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomAdapter.RoomAdapterViewHolder target = this.target;
    // Throws if this binding was already cleared, so unbind runs at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoomTitle = null;

    roomTitleView.setOnClickListener(null);
    roomTitleView = null;
  }
}
