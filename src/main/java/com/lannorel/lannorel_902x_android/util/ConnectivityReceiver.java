/*
 * On each broadcast, looks up the Wi-Fi network info and clears the link flag if Wi-Fi is absent
 * or not connected. It never sets the flag back to true.
 */
package com.lannorel.lannorel_902x_android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lannorel.lannorel_902x_android.LannorelApplication;

/**
 * Before Lollipop, clears the device link flag when Wi-Fi is lost, as the network callback does
 * from Lollipop on.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null NetworkInfo, as on hardware with no Wi-Fi, counts as disconnected.
        if (wifi == null || !wifi.isConnected()) {
            LannorelApplication.setDeviceLinked(false);
        }
    }
}
