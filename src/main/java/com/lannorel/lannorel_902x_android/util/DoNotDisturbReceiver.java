/*
 * The preference is changed first and the event posted after, so whatever setDoNotDisturb changes
 * is already done before any subscriber runs.
 */
package com.lannorel.lannorel_902x_android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannorel.lannorel_902x_android.model.DndModeChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the do-not-disturb timeout alarm: turns do-not-disturb off and tells a shown home
 * screen.
 */
public class DoNotDisturbReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CallSettingsHelper.setDoNotDisturb(context, false);
        EventBus.getDefault().post(new DndModeChangedEvent());
    }
}
