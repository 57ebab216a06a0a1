/*
 * Moves call settings between the app's default SharedPreferences and the intercom device, and
 * runs the do-not-disturb timer. pushPrefsToDevice reads saved values, falling back to string and
 * bool resources, into an XmlDocument keyed by /sys paths and sends it with talk.request to
 * /talk/setcfg. applyRemoteConfig parses a remote config string, writes it to preferences and
 * sends the same paths directly. Do-not-disturb state lives in a preference, and its expiry is one
 * AlarmManager alarm whose PendingIntent is always built by createDndIntent with request code
 * 1000, so scheduling and cancelling refer to the same alarm.
 */
package com.lannorel.lannorel_902x_android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ixdavo.v700.XmlDocument;
import com.ixdavo.v700.talk;
import com.lannorel.lannorel_902x_android.R;

/**
 * Helper class for Call Settings
 */
public class CallSettingsHelper {

    /**
     * Sends the complete set of talk, SIP and STUN settings in one request, so it should run after
     * preferences change; any key never saved is sent as its resource default rather than left
     * out.
     */
    public static void pushPrefsToDevice(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        XmlDocument config = new XmlDocument();

        config.setText("/sys/talk/building",
                sharedPreferences.getString(context.getString(R.string.pref_building_key), context.getString(R.string.default_building)));
        config.setText("/sys/talk/unit",
                sharedPreferences.getString(context.getString(R.string.pref_unit_key), context.getString(R.string.default_unit)));
        config.setText("/sys/talk/floor",
                sharedPreferences.getString(context.getString(R.string.pref_floor_key), context.getString(R.string.default_floor)));
        config.setText("/sys/talk/family",
                sharedPreferences.getString(context.getString(R.string.pref_room_key), context.getString(R.string.default_room)));

        config.setText("/sys/talk/dcode",
                sharedPreferences.getString(context.getString(R.string.pref_device_number_key), context.getString(R.string.default_device_number)));

        config.setText("/sys/talk/sync",
                sharedPreferences.getString(context.getString(R.string.pref_sync_code_key), context.getString(R.string.default_sync_code)));
        config.setText("/sys/talk/server",
                sharedPreferences.getString(context.getString(R.string.pref_server_ip_key), context.getString(R.string.default_server_ip)));
        config.setText("/sys/talk/user",
                sharedPreferences.getString(context.getString(R.string.pref_server_user_key), context.getString(R.string.default_server_user)));
        config.setText("/sys/talk/passwd",
                sharedPreferences.getString(context.getString(R.string.pref_server_password_key), context.getString(R.string.default_server_password)));

        // The SIP switch is stored as a boolean but this path takes an integer, so true becomes 1
        // and false becomes 0.
        config.setInt("/sys/sip/enable",
                (sharedPreferences.getBoolean(context.getString(R.string.pref_enable_sip_key), context.getResources().getBoolean(R.bool.default_enable_sip)) ? 1 : 0));
        config.setText("/sys/sip/proxy",
                sharedPreferences.getString(context.getString(R.string.pref_sip_proxy_key), context.getString(R.string.default_sip_proxy)));
        config.setText("/sys/sip/realm",
                sharedPreferences.getString(context.getString(R.string.pref_sip_realm_key), context.getString(R.string.default_sip_realm)));
        config.setText("/sys/sip/outbound",
                sharedPreferences.getString(context.getString(R.string.pref_sip_outbound_key), context.getString(R.string.default_sip_outbound)));
        config.setText("/sys/stun/ip",
                sharedPreferences.getString(context.getString(R.string.pref_stun_ip_key), context.getString(R.string.default_stun_ip)));
        config.setText("/sys/stun/port",
                sharedPreferences.getString(context.getString(R.string.pref_stun_port_key), context.getString(R.string.default_stun_port)));
        config.setText("/sys/sip/user",
                sharedPreferences.getString(context.getString(R.string.pref_sip_user_key), context.getString(R.string.default_sip_user)));
        config.setText("/sys/sip/passwd",
                sharedPreferences.getString(context.getString(R.string.pref_sip_password_key), context.getString(R.string.default_sip_password)));
        config.setText("/sys/sip/bitrate",
                sharedPreferences.getString(context.getString(R.string.pref_bitrate_key), context.getString(R.string.default_bitrate)));

        talk.request("/talk/setcfg", config.toString());

    }

    /**
     * Arms the do-not-disturb expiry alarm amount milliseconds from now on the elapsed-realtime
     * clock, which counts through sleep and wakes the device; amount 60000 fires about one minute
     * later. An amount of zero or less schedules nothing new.
     */
    public static void scheduleDndTimeout(Context context, int amount) {

        // An earlier alarm is cancelled only when a timeout preference exists; AlarmManager.set
        // below also replaces an existing alarm whose intent matches.
        if(PreferenceManager.getDefaultSharedPreferences(context).contains(context.getString(R.string.pref_do_not_disturb_timeout_key))) {
            cancelDndAlarm(context);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(amount > 0) {
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + amount,
                    createDndIntent(context, 1000));
        }
    }

    /**
     * Stores the flag first, then either restarts the expiry timer from the saved timeout
     * preference or cancels it; apply updates the in-memory preferences at once and writes to disk
     * asynchronously.
     */
    public static void setDoNotDisturb(Context context, boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_do_not_disturb_enabled_key), enabled);
        editor.apply();

        if(enabled) {
            rescheduleDndTimeout(context);
        } else {
            cancelDndAlarm(context);
        }
    }

    /*
     * Syntax of the config string sent by a remote party:
     *
     *   SipEnable,SipProxy,SipRealm,SipOutbound,StunIp,StunPort,SipUser,SipPsw|
     *   Building,Unit,Floor,Family,SyncCode,ServerIp,ServerPsw,ConciergeAddress,DeviceNumber
     */
    public static boolean applyRemoteConfig(Context context, String configString) {
        // String.split drops trailing empty strings, so an empty input gives one empty element,
        // which fails the field count below and returns false.
        String[] splitConfig = configString.split("\\|");
        boolean success = false;

        if(splitConfig.length > 0) {
            // 1. Get SIP server address and password values
            String[] serverValues = splitConfig[0].split(",", -1);
            if(serverValues.length == 8) {
                // Only the number 1 enables SIP and any other number disables it; a non-numeric
                // field makes Integer.valueOf throw NumberFormatException to the caller.
                boolean enableSip = Integer.valueOf(serverValues[0]) == 1;
                String proxyIp = serverValues[1];
                String sipRealm = serverValues[2];
                String sipOutbound = serverValues[3];
                String stunIp = serverValues[4];
                String stunPort = serverValues[5];
                String sipUser = serverValues[6];
                String sipPassword = serverValues[7];

                // 2. Get unit information from second value array
                // A string without the '|' has no unit part, and is refused like a short one.
                String[] unitValues = splitConfig.length > 1 ? splitConfig[1].split(",") : new String[0];
                // This split has no limit, so trailing empty fields are dropped: a unit part with
                // a blank device number has only eight values and the whole config is refused.
                // Nothing has been written to preferences when this returns.
                if(unitValues.length != 9) {
                    // Invalid string received
                    return false;
                }
                String building = unitValues[0];
                String unit = unitValues[1];
                String floor = unitValues[2];
                String room = unitValues[3];
                String syncCode = unitValues[4];
                String serverIp = unitValues[5];
                String talkPassword = unitValues[6];
                String conciergeAddress = unitValues[7];
                String deviceNumber = unitValues[8];

                // All preference writes go through one editor and are committed together by apply,
                // only after both parts have passed their field counts.
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .edit();

                // Apply SIP settings to shared preferences
                editor.putString(context.getString(R.string.pref_sip_proxy_key), proxyIp);
                editor.putString(context.getString(R.string.pref_sip_realm_key), sipRealm);
                editor.putString(context.getString(R.string.pref_sip_outbound_key), sipOutbound);
                editor.putString(context.getString(R.string.pref_stun_ip_key), stunIp);
                editor.putString(context.getString(R.string.pref_stun_port_key), stunPort);
                editor.putString(context.getString(R.string.pref_building_key), building);
                editor.putString(context.getString(R.string.pref_unit_key), unit);
                editor.putString(context.getString(R.string.pref_floor_key), floor);
                editor.putString(context.getString(R.string.pref_room_key), room);
                editor.putString(context.getString(R.string.pref_server_ip_key), serverIp);
                editor.putString(context.getString(R.string.pref_device_number_key), String.valueOf(1));
                editor.putBoolean(context.getString(R.string.pref_enable_sip_key), enableSip);
                editor.putString(context.getString(R.string.pref_sync_code_key), syncCode);
                editor.putString(context.getString(R.string.pref_device_number_key), deviceNumber);

                // Blank credentials leave the stored preference unchanged, but the device config
                // below is still given the blank values from the string.
                if(!TextUtils.isEmpty(talkPassword)) {
                    editor.putString(context.getString(R.string.pref_server_password_key), talkPassword);
                }

                if(!TextUtils.isEmpty(sipUser)) {
                    editor.putString(context.getString(R.string.pref_sip_user_key), sipUser);
                }

                if(!TextUtils.isEmpty(sipPassword)) {
                    editor.putString(context.getString(R.string.pref_sip_password_key), sipPassword);
                }

                // The concierge address is saved only to preferences and is not part of the device
                // config; getConciergeAddress reads it back.
                editor.putString(context.getString(R.string.pref_concierge_sip_address_key), conciergeAddress);

                editor.apply();

                // Force set the values in the talk
                XmlDocument config = new XmlDocument();

                config.setText("/sys/talk/building", building);
                config.setText("/sys/talk/unit", unit);
                config.setText("/sys/talk/floor", floor);
                config.setText("/sys/talk/family", room);
                config.setText("/sys/talk/dcode", deviceNumber);
                config.setText("/sys/talk/sync", syncCode);
                config.setText("/sys/talk/server", serverIp);
                // The talk user is a fixed value here, not one taken from the string or from
                // preferences.
                config.setText("/sys/talk/user", "1001");
                config.setText("/sys/talk/passwd", talkPassword);

                config.setInt("/sys/sip/enable", (enableSip ? 1 : 0));
                config.setText("/sys/sip/proxy", proxyIp);
                config.setText("/sys/sip/realm", sipRealm);
                config.setText("/sys/sip/outbound", sipOutbound);
                config.setText("/sys/stun/ip", stunIp);
                config.setText("/sys/stun/port", stunPort);
                config.setText("/sys/sip/user", sipUser);
                config.setText("/sys/sip/passwd", sipPassword);

                // Bitrate is sent as a fixed integer here rather than from the bitrate preference,
                // which this method leaves unchanged.
                config.setInt("/sys/sip/bitrate", 256000);

                talk.request("/talk/setcfg", config.toString());
                success = true;
            }
        }

        // True only when both parts had the expected field counts and the config was sent.
        return success;
    }

    /**
     * Restarts the expiry timer from the timeout preference, which is stored as a string of
     * seconds: '30' schedules the alarm 30 * 1000 = 30000 ms ahead. A missing or empty value, or
     * one of zero or less, schedules no new alarm; a non-numeric value makes Long.valueOf throw.
     */
    static void rescheduleDndTimeout(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String timeoutKey = context.getString(R.string.pref_do_not_disturb_timeout_key);

        if(sharedPreferences.contains(timeoutKey)) {
            cancelDndAlarm(context);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        String secondsString = sharedPreferences.getString(timeoutKey, "");

        if(!TextUtils.isEmpty(secondsString)) {
            long intervalInSeconds = Long.valueOf(secondsString);
            if(intervalInSeconds > 0) {
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + intervalInSeconds * 1000,
                        createDndIntent(context, 1000));
            }
        }
    }

    /**
     * Rebuilds the PendingIntent with the shared action and request code so that
     * AlarmManager.cancel, which matches on intent equality, removes the pending alarm; cancelling
     * the PendingIntent itself also stops any other holder from sending it.
     */
    private static void cancelDndAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createDndIntent(context, 1000);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Every caller passes 1000, so all do-not-disturb alarms share one PendingIntent identity, and
     * FLAG_CANCEL_CURRENT discards any existing one before returning a new one. The broadcast
     * carries only this action and no extras.
     */
    private static PendingIntent createDndIntent(Context context, int requestCode) {
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                new Intent("com.lannorel.lannorel_902x_android.DoNotDisturbAction"),
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /*
     * Getters
     */

    public static String getConciergeAddress(Context context) {
        // Returns an empty string, not null, when no address has been saved by applyRemoteConfig.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_concierge_sip_address_key), "");
    }

    /**
     * This switch and the loudspeaker and do-not-disturb ones below default to off when never
     * saved.
     */
    public static boolean isInCallVideoEnabled(Context context) {
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_enable_in_call_video_key),
                false));
    }

    public static boolean isLoudspeakerEnabled(Context context) {
        return (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_enable_call_loudspeaker_key), false));
    }

    public static boolean isDoNotDisturbEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_do_not_disturb_enabled_key), false);
    }

    public static Uri getMessageNotificationUri(Context context) {
        // Falls back to the default_message_notification resource string; Uri.parse builds the Uri
        // without validating the text.
        return Uri.parse(PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_message_notification_key),
                context.getString(R.string.default_message_notification)));
    }

    public static boolean hasRecordAudioPermission(Context context) {
        // ContextCompat reports the current grant state, which on runtime-permission platforms can
        // change between calls.
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

}
