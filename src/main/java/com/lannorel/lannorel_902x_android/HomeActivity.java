/*
 * Home screen that toggles do-not-disturb, switches all lights on, low or off, and opens the
 * lighting, concierge call and notification log screens. The activity is a LightController
 * listener from onCreate to onDestroy and an EventBus subscriber from onStart to onStop, so light
 * updates and DND change events reach it only in those windows. The dndEnabled field mirrors the
 * stored DND setting: onStart reloads it, and every change writes the setting, the field and the
 * DND button's text and selection together. If the microphone permission is missing it is
 * requested at creation, and a refusal leads to a dialog that opens the app's system settings.
 */
package com.lannorel.lannorel_902x_android;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lannorel.lannorel_902x_android.data.LightController;
import com.lannorel.lannorel_902x_android.model.DndModeChangedEvent;
import com.lannorel.lannorel_902x_android.notifications.NotificationLogActivity;
import com.lannorel.lannorel_902x_android.setings.SettingsActivity;
import com.lannorel.lannorel_902x_android.smart_control.lighting.LightingControlActivity;
import com.lannorel.lannorel_902x_android.talk.CallActivity;
import com.lannorel.lannorel_902x_android.util.CallSettingsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Home screen provides quick access to lighting control, telephony services, do not disturb, and notifications.
 */
public class HomeActivity extends AppCompatActivity implements LightController.LightListener {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 3001;

    @BindView(R.id.do_not_disturb_section) Button mDndButton;
    @BindView(R.id.lighting_control_on) Button mLightAllOnButton;
    @BindView(R.id.lighting_control_low) Button mLightAllLowButton;

    /**
     * Decides which way the DND button toggles, so it must match the stored setting; onStart
     * resets it from CallSettingsHelper each time the activity starts.
     */
    private boolean dndEnabled;

    /**
     * Dialog whose only button opens the system details page for this app, where the user can
     * grant the microphone by hand. It is shown after a permission refusal and when a concierge
     * call is tried without the permission.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.permission_reminder_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI makes the details screen open on this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .setMessage(R.string.permission_reminder_text)
                .create().show();
    }

    @Override
    public void onLightsUpdated() {
        // Views may be changed only on the main thread, so the selection update is posted there
        // instead of running on the caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On is selected only while some light is fully on. Any update clears the Low
                // selection.
                if (LannorelApplication.getLightController().getAnyOnLevel() == 100) {
                    mLightAllOnButton.setSelected(true);
                } else {
                    mLightAllOnButton.setSelected(false);
                }

                mLightAllLowButton.setSelected(false);
            }
        });
    }

    /**
     * Single handler for the four home sections. The DND case acts in place; the lighting,
     * concierge and notification log cases only choose an intent, which is started once after the
     * switch, so a null intent means nothing opens.
     */
    @OnClick({R.id.lighting_control_section, R.id.concierge_section, R.id.do_not_disturb_section, R.id.notification_log_section})
    public void onClick(View view) {
        Intent intent = null;

        switch (view.getId()) {
            case R.id.do_not_disturb_section:
                // The new state is written through CallSettingsHelper first, then the field and
                // button are updated so the screen shows what was stored. Example: with dndEnabled
                // true, a tap stores false, sets the text to the off string and clears the
                // selection.
                if (dndEnabled) {
                    CallSettingsHelper.setDoNotDisturb(this, false);
                    dndEnabled = false;
                    mDndButton.setText(R.string.home_do_not_disturb_off);
                    mDndButton.setSelected(false);
                } else {
                    CallSettingsHelper.setDoNotDisturb(this, true);
                    dndEnabled = true;
                    mDndButton.setText(R.string.home_do_not_disturb_on);
                    mDndButton.setSelected(true);
                }
                break;
            case R.id.concierge_section:
                // A concierge call needs both the microphone permission and a non-empty concierge
                // address. Without the permission the settings dialog appears; without an address
                // a short toast appears. In both cases no screen opens.
                if (CallSettingsHelper.hasRecordAudioPermission(this)) {
                    if (!TextUtils.isEmpty(CallSettingsHelper.getConciergeAddress(this))) {
                        intent = new Intent(this, CallActivity.class).putExtra("CALL_OUT", true);
                    } else {
                        Toast.makeText(this, R.string.home_concierge_services_unavailable, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showPermissionDialog();
                }
                break;
            case R.id.notification_log_section:
                intent = new Intent(this, NotificationLogActivity.class);
                break;
            case R.id.lighting_control_section:
                intent = new Intent(this, LightingControlActivity.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @OnClick({R.id.lighting_control_on, R.id.lighting_control_low, R.id.lighting_control_off})
    public void onLightModeChanged(View view) {
        // The light buttons act only while isDeviceLinked() returns true; otherwise a click changes
        // neither the lights nor the selection.
        if (LannorelApplication.isDeviceLinked()) {
            // Selection is set right after the command is sent, so the On and Low buttons show the
            // choice at once. The Off branch clears both because Off has no selected state of its
            // own.
            if (view.getId() == R.id.lighting_control_on) {
                LannorelApplication.getLightController().turnAllOn();
                mLightAllOnButton.setSelected(true);
                mLightAllLowButton.setSelected(false);
            } else if (view.getId() == R.id.lighting_control_low) {
                LannorelApplication.getLightController().dimAll();
                mLightAllOnButton.setSelected(false);
                mLightAllLowButton.setSelected(true);
            } else {
                LannorelApplication.getLightController().turnAllOff();
                mLightAllOnButton.setSelected(false);
                mLightAllLowButton.setSelected(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        toolbar.setTitle(getString(R.string.home_title));
        setSupportActionBar(toolbar);

        // Only On's starting selection comes from the controller: it is selected when some light
        // is at level 100. Low always starts unselected.
        if (LannorelApplication.getLightController().getAnyOnLevel() == 100) {
            mLightAllOnButton.setSelected(true);
        }

        // Paired with removeListener in onDestroy, so onLightsUpdated can reach this activity for
        // its whole life.
        LannorelApplication.getLightController().addListener(this);

        // Asks for the microphone once at creation; the answer arrives in
        // onRequestPermissionsResult with REQUEST_AUDIO_PERMISSION.
        if (!CallSettingsHelper.hasRecordAudioPermission(this)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
        }

        // With readAgain false the defaults from pref_general_settings are applied only on the
        // first run, so values the user has since changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general_settings, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LannorelApplication.getLightController().removeListener(this);
    }

    /**
     * This method is listed for HomeActivity in EventBusSubscriberIndex by name and event type, so
     * renaming it or changing its parameter means updating the index. Any DndModeChangedEvent
     * turns DND off.
     */
    @Subscribe
    public void onDndModeChanged(DndModeChangedEvent unused) {
        CallSettingsHelper.setDoNotDisturb(this, false);
        dndEnabled = false;
        mDndButton.setText(R.string.home_do_not_disturb_off);
        mDndButton.setSelected(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }

        // Settings is opened here, but the superclass result is still returned, so the item is not
        // reported as consumed by this method.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSION:
                // An empty result array means the request was interrupted, so nothing is shown.
                // Only a denial of the first and only requested permission brings up the settings
                // dialog.
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                    }
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-reading the stored flag on every start picks up DND changes made while this activity
        // was stopped.
        if (CallSettingsHelper.isDoNotDisturbEnabled(this)) {
            mDndButton.setText(R.string.home_do_not_disturb_on);
            dndEnabled = true;
        } else {
            mDndButton.setText(R.string.home_do_not_disturb_off);
            dndEnabled = false;
        }
        mDndButton.setSelected(dndEnabled);

        // Events posted before this call or after unregister in onStop do not reach
        // onDndModeChanged. The bus finds that handler through EventBusSubscriberIndex.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }
}
