/*
 * Connects a NotificationLogViewHolder to its row view. The constructor finds each required view
 * by id, stores it in the holder's fields, and wires clicks on the root to onNotificationClicked
 * and checked changes of the checkbox to onChecked. The root and the checkbox are also kept in
 * fields of their own, so that unbind can detach those listeners after it has cleared the holder's
 * fields. unbind may run only once; a second call throws IllegalStateException.
 */
package com.lannorel.lannorel_902x_android.notifications;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lannorel.lannorel_902x_android.R;

public class NotificationLogAdapter$NotificationLogViewHolder_ViewBinding implements Unbinder {
  private NotificationLogAdapter.NotificationLogViewHolder target;

  private View rootView;

  private View checkView;

  public NotificationLogAdapter$NotificationLogViewHolder_ViewBinding(final NotificationLogAdapter.NotificationLogViewHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.notification_root, "field 'mRoot' and method 'onNotificationClicked'");
    target.mRoot = Utils.castView(view, R.id.notification_root, "field 'mRoot'", ViewGroup.class);
    rootView = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, so one quick
    // double tap does not toggle a row twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNotificationClicked();
      }
    });
    // Every checked change calls onChecked, including changes made by the adapter's own setChecked
    // calls and not only user taps.
    view = Utils.findRequiredView(source, R.id.notification_check, "field 'mCheck' and method 'onChecked'");
    target.mCheck = Utils.castView(view, R.id.notification_check, "field 'mCheck'", CheckBox.class);
    checkView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onChecked(checked);
      }
    });
    target.mIcon = Utils.findRequiredViewAsType(source, R.id.notification_icon, "field 'mIcon'", ImageView.class);
    target.mSender = Utils.findRequiredViewAsType(source, R.id.notification_sender, "field 'mSender'", TextView.class);
    target.mPreview = Utils.findRequiredViewAsType(source, R.id.notification_preview, "field 'mPreview'", TextView.class);
    target.mDate = Utils.findRequiredViewAsType(source, R.id.notification_date, "field 'mDate'", TextView.class);
  }

  @Override
  public void unbind() {
    NotificationLogAdapter.NotificationLogViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.mCheck = null;
    target.mIcon = null;
    target.mSender = null;
    target.mPreview = null;
    target.mDate = null;

    // The listeners are removed so these views no longer call into a holder whose fields are now
    // null.
    rootView.setOnClickListener(null);
    rootView = null;
    ((CompoundButton) checkView).setOnCheckedChangeListener(null);
    checkView = null;
  }
}
