package com.lannorel.lannorel_902x_android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lannorel.lannorel_902x_android.data.LightController;
import com.lannorel.lannorel_902x_android.data.Logger2;
import com.lannorel.lannorel_902x_android.smart_control.service.SmarthomeService;
import com.lannorel.lannorel_902x_android.util.ConnectivityReceiver;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds process-wide state: the data manager, the light controller and the device link flag. These
 * static fields are set in onCreate, so the getters return null before it runs.
 */
public class LannorelApplication extends Application {
    private static LannorelApplication instance;

    private static Logger2 dataManager;
    private static LightController lightController;
    /**
     * Set from /ui/slave/device and cleared whenever Wi-Fi is lost. HomeActivity's light buttons
     * act only while this is true.
     */
    private static boolean deviceLinked;

    public static LannorelApplication getInstance() {
        return instance;
    }

    public static void setDeviceLinked(boolean deviceLinked) {
        LannorelApplication.deviceLinked = deviceLinked;
    }

    /**
     * Returns the data manager
     * @return Logger2 instance
     */
    public static Logger2 getDataManager() {
        return dataManager;
    }

    /**
     * Returns the lightcontroller
     * @return LightController instance
     */
    public static LightController getLightController() {
        return lightController;
    }

    public static boolean isDeviceLinked() {
        return deviceLinked;
    }

    /**
     * Mark when sync has succeeded
     */
    public void markSynced() {
        // The file name "Sync" and key "Sync_successful" must match isSynced. Nothing here ever
        // sets the flag back to false.
        SharedPreferences prefs = getSharedPreferences("Sync", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("Sync_successful", true);
        edit.apply();
    }

    /**
     * Checks if sync has been successful
     * @return boolean True when sync has succeeded
     */
    public boolean isSynced() {
        SharedPreferences prefs = getSharedPreferences("Sync", Context.MODE_PRIVATE);
        return prefs.getBoolean("Sync_successful", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        instance = this;

        dataManager = Logger2.getInstance();
        dataManager.load();
        lightController = new LightController();

        // The subscriber methods listed in EventBusSubscriberIndex are supplied to the bus here.
        EventBus.builder()
                .addIndex(new EventBusSubscriberIndex())
                .installDefaultEventBus();

        // start the smarthome service on application start
        startService(new Intent(this, SmarthomeService.class));

        // From Lollipop on, a Wi-Fi network callback is used. Older versions fall back to a
        // receiver for CONNECTIVITY_ACTION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The application context ties the callback to the process rather than to an activity.
            final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                private final String tag = ConnectivityManager.NetworkCallback.class.getSimpleName();
                // Both onLosing and onLost clear the link flag, so it drops as soon as Wi-Fi starts
                // to go, not only once it is gone.
                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    setDeviceLinked(false);
                    Log.d(tag, "Lost wifi connection");
                }

                @Override
                public void onLost(Network network) {
                    setDeviceLinked(false);
                    Log.d(tag, "Lost wifi connection");
                }
            });
        } else {
            getApplicationContext().registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
