/*
 * Inflates the preference screen from R.xml.pref_general_settings and listens to the default
 * SharedPreferences. Registration in onResume and removal in onPause pair up, so this screen
 * pushes only while it is resumed. Any change, whatever its key, leads to one full push of the
 * preferences through CallSettingsHelper.
 */
package com.lannorel.lannorel_902x_android.setings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.util.CallSettingsHelper;

/**
 * Shows the general settings. Every change is pushed to the device.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored, so every preference is pushed each time and two edits in a row give
        // two pushes.
        CallSettingsHelper.pushPrefsToDevice(this);
    }
}
