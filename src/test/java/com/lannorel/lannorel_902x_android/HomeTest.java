/*
 * Each test builds HomeActivity through Robolectric, drives it with Device.click and device
 * events, then checks preferences, view state, scheduled alarms, started activities and the
 * requests the device received. setUp gives every test a fresh service, a granted audio permission
 * and a new request mark, so request counts start at zero per test. Alarms are fired by hand and
 * the main looper idled, so their work reaches the screen before the checks.
 */
package com.lannorel.lannorel_902x_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lannorel.lannorel_902x_android.notifications.NotificationLogActivity;
import com.lannorel.lannorel_902x_android.setings.SettingsActivity;
import com.lannorel.lannorel_902x_android.smart_control.lighting.LightingControlActivity;
import com.lannorel.lannorel_902x_android.talk.CallActivity;
import com.lannorel.lannorel_902x_android.wizard.WizardActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5 to 8 from the home screen: do-not-disturb with its timeout, whole-home lights, the
 * concierge button and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Two zones: zone 0 has three lights typed 1, 2 and 0, and zone 1 one light typed 2; the
     * assertions below show that only the three lights of type 1 or 2 take whole-home commands.
     */
    private static final String ZONES = "<params><zones><number>2</number></zones><light><number>3</number></light>"
            + "<zone0><type>1</type><name>Living</name><light0><type>1</type></light0><light1><type>2</type></light1>"
            + "<light2><type>0</type></light2></zone0>"
            + "<zone1><type>1</type><name>Bed</name><light0><type>2</type></light0></zone1></params>";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Made in setUp, so its mark sits before anything the test itself sends.
     */
    private Device device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Device.startService();
        // Granted so the tests run with audio allowed;
        // conciergeWithoutAudioPermissionShowsReminder denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        device = new Device();
    }

    @Test
    public void doNotDisturbTimesOutAndHomeFollows() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Button dnd = (Button) home.get().findViewById(R.id.do_not_disturb_section);
        // The first tap turns do-not-disturb on: preference, label and selection all change
        // together.
        Device.click(dnd);
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_do_not_disturb_enabled_key), false));
        assertEquals(app.getString(R.string.home_do_not_disturb_on), dnd.getText().toString());
        assertTrue(dnd.isSelected());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The default timeout gives 3600 * 1000 = 3600000 ms after now; exact equality requires
        // that the clock has not moved since the alarm was set.
        assertEquals("the default timeout is an hour", SystemClock.elapsedRealtime() + 3600 * 1000, alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        // Idling runs the work the fired alarm posted, so the preference and the button are
        // updated before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean(app.getString(R.string.pref_do_not_disturb_enabled_key), true));
        assertEquals(app.getString(R.string.home_do_not_disturb_off), dnd.getText().toString());
        assertFalse(dnd.isSelected());
        // A single tap turning it on again shows the screen's own state followed the preference
        // back to off.
        Device.click(dnd);
        assertTrue("one tap turns it on again", prefs.getBoolean(app.getString(R.string.pref_do_not_disturb_enabled_key), false));
    }

    @Test
    public void timeoutWhileHomeStoppedShowsOffOnReturn() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Button dnd = (Button) home.get().findViewById(R.id.do_not_disturb_section);
        Device.click(dnd);
        // The alarm fires while the screen is stopped, so the button must show off after restart
        // and resume.
        home.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        home.restart().resume();

        assertEquals(app.getString(R.string.home_do_not_disturb_off), dnd.getText().toString());
        assertFalse(dnd.isSelected());
        // As in the first test, one tap turns it on again, so no stale on state survived the
        // return.
        Device.click(dnd);
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_do_not_disturb_enabled_key), false));
    }

    @Test
    public void turningDoNotDisturbOffCancelsItsAlarm() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Device.click(home.findViewById(R.id.do_not_disturb_section));
        // A tap on schedules exactly one alarm, and the tap off removes it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Device.click(home.findViewById(R.id.do_not_disturb_section));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The timeout is stored as a string; with "0", turning on schedules nothing, as the
        // assertion shows.
        prefs.edit().putString(app.getString(R.string.pref_do_not_disturb_timeout_key), "0").apply();
        Device.click(home.findViewById(R.id.do_not_disturb_section));
        assertTrue("no timeout, no alarm", alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void wholeHomeLightsFollowDeviceLink() {
        // The zone configuration goes in first; the command counts below follow from it.
        Device.event("/ui/smart/conf", ZONES);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View on = home.findViewById(R.id.lighting_control_on);
        View low = home.findViewById(R.id.lighting_control_low);

        // resultCode 500 leaves the link down, so the tap below neither sends nor selects.
        Device.event("/ui/slave/device", "<params><resultCode>500</resultCode></params>");
        Device.click(on);
        assertTrue("link down: nothing sent", device.bodies("/talk/slave/smart/control").isEmpty());
        assertFalse(on.isSelected());

        // resultCode 200 brings the link up, and the same tap now sends.
        Device.event("/ui/slave/device", "<params><resultCode>200</resultCode></params>");
        Device.click(on);
        List<String> commands = device.bodies("/talk/slave/smart/control");
        // Worked from ZONES: zone 0 lights 0 and 1 and zone 1 light 0 get commands, while light 2
        // of type 0 is skipped; the type-1 light gets onoff 1 and the type-2 lights get 100.
        assertEquals("one command a light of type 1 or 2", 3, commands.size());
        assertTrue(commands.get(0).contains("<cmd>light</cmd><module>0</module><light>0</light><onoff>1</onoff>"));
        assertTrue(commands.get(1).contains("<module>0</module><light>1</light><onoff>100</onoff>"));
        assertTrue(commands.get(2).contains("<module>1</module><light>0</light><onoff>100</onoff>"));
        assertTrue(on.isSelected());

        // Clearing the mark makes index 0 below refer to the first Low command.
        device.clear();
        Device.click(low);
        // Low sends onoff 15 and moves the selection from On to Low.
        assertTrue(device.bodies("/talk/slave/smart/control").get(0).contains("<onoff>15</onoff>"));
        assertTrue(low.isSelected() && !on.isSelected());
        device.clear();
        Device.click(home.findViewById(R.id.lighting_control_off));
        // Index 2 is the third command, which in the On order was zone 1 light 0; Off sends 0 and
        // leaves no level button selected.
        assertTrue(device.bodies("/talk/slave/smart/control").get(2).contains("<onoff>0</onoff>"));
        assertFalse(low.isSelected() || on.isSelected());

        // Level reports from the device move the selection too: level 100 selects On, and the
        // level 15 report below clears it.
        Device.event("/ui/smart/data", "<params><zone>1</zone><zone1><light0><level>100</level></light0></zone1></params>");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a light fully on selects On", on.isSelected());
        Device.event("/ui/smart/data", "<params><zone>1</zone><zone1><light0><level>15</level></light0></zone1></params>");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(on.isSelected());
    }

    @Test
    public void conciergeNeedsAddressThenCallsOut() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Device.click(home.findViewById(R.id.concierge_section));
        // With no SIP address saved, a toast is shown and no call screen starts.
        assertEquals(app.getString(R.string.home_concierge_services_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Once a concierge SIP address is stored, the same tap opens CallActivity with CALL_OUT
        // set.
        prefs.edit().putString(app.getString(R.string.pref_concierge_sip_address_key), "sip:100@127.0.0.1").apply();
        Device.click(home.findViewById(R.id.concierge_section));
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.getBooleanExtra("CALL_OUT", false));
    }

    @Test
    public void conciergeWithoutAudioPermissionShowsReminder() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Building the screen with the permission denied makes it ask for RECORD_AUDIO.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // Answering that request as denied shows a dialog, which is closed before the tap.
        home.onRequestPermissionsResult(3001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        Device.click(home.findViewById(R.id.concierge_section));
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        // The positive button opens the app's details page in system settings, addressed by a
        // package: URI.
        Device.click(reminder.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void settingsChangeReachesDevice() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The menu opens SettingsActivity, which is then built from that same intent.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        EditTextPreference building = (EditTextPreference) settings.findPreference(app.getString(R.string.pref_building_key));
        // setup() resumed the screen, so the listener registered in onResume hears this save and
        // pushes all preferences to the device.
        building.setText("7");
        assertEquals("7", prefs.getString(app.getString(R.string.pref_building_key), null));
        List<String> setcfg = device.bodies("/talk/setcfg");
        // The last setcfg body is the one the push for this change produced.
        assertTrue(setcfg.get(setcfg.size() - 1).contains("<building>7</building>"));
    }

    @Test
    public void settingsEntryRunsWizardAgainWithCancel() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // The last row of the settings list starts the wizard marked as user initiated.
        shadowOf(list).performItemClick(list.getCount() - 1);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("wizard_user_initiated", false));

        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        Button cancel = (Button) wizard.findViewById(R.id.wizard_back);
        // Started that way, the wizard's back button reads as cancel, and one tap finishes it.
        assertEquals(app.getString(R.string.wizard_cancel_button), cancel.getText().toString());
        Device.click(cancel);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void sectionsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each section opens its own screen; getNextStartedActivity takes the started screens off
        // in order.
        Device.click(home.findViewById(R.id.notification_log_section));
        assertEquals(NotificationLogActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Device.click(home.findViewById(R.id.lighting_control_section));
        assertEquals(LightingControlActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
