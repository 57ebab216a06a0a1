/*
 * Connects a NotificationLogActivity to its layout. The constructor looks up the list and the
 * empty-message view by id in source and stores them in the activity's fields, failing if either
 * is missing or of the wrong type. unbind clears those fields and may run only once; a second call
 * throws IllegalStateException.
 */
package com.lannorel.lannorel_902x_android.notifications;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lannorel.lannorel_902x_android.R;

public class NotificationLogActivity_ViewBinding implements Unbinder {
  private NotificationLogActivity target;

  public NotificationLogActivity_ViewBinding(NotificationLogActivity target, View source) {
    this.target = target;

    target.mNotificationList = Utils.findRequiredViewAsType(source, R.id.notification_list, "field 'mNotificationList'", RecyclerView.class);
    target.mEmptyMessage = Utils.findRequiredViewAsType(source, R.id.notification_empty, "field 'mEmptyMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    NotificationLogActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNotificationList = null;
    target.mEmptyMessage = null;
  }
}
