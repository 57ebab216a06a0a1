package com.lannorel.lannorel_902x_android.smart_control.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ixdavo.v700.UiEventHandler;
import com.ixdavo.v700.XmlDocument;
import com.ixdavo.v700.talk;
import com.lannorel.lannorel_902x_android.LannorelApplication;
import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.AudioBridge;
import com.lannorel.lannorel_902x_android.data.KeepAlive;
import com.lannorel.lannorel_902x_android.data.TalkApi;
import com.lannorel.lannorel_902x_android.model.ConnectionEvent;
import com.lannorel.lannorel_902x_android.model.MessageEvent;
import com.lannorel.lannorel_902x_android.model.TalkEvent;
import com.lannorel.lannorel_902x_android.notifications.NotificationLogActivity;
import com.lannorel.lannorel_902x_android.talk.CallActivity;
import com.lannorel.lannorel_902x_android.util.CallSettingsHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Long-running service that owns call state, ringtone, call audio routing, the proximity wake lock
 * and the missed-call and message notifications. Callers drive it through the static send*
 * helpers, which deliver actions to onStartCommand.
 */
public class SmarthomeService extends Service {

    private final static String TAG = SmarthomeService.class.getSimpleName();
    private MediaPlayer ringtonePlayer;
    private boolean skipMissedCall;
    private AudioManager audioManager;
    private boolean callActive;
    private String callerId;
    private PowerManager.WakeLock proximityWakeLock;
    private boolean loudSpeakerOn;
    private int missedCallCount;
    private int newMessageCount;

    //Create a new intent to start the SmartHomeService
    private static Intent buildServiceIntent(Context context, String action){
        // The action string is the only routing key. onStartCommand switches on it, and any action
        // without a case lands in the default branch.
        return new Intent(context, SmarthomeService.class).setAction(action);
    }

    //Start the incoming call
    private void answerCall(){
        TalkApi.start();
        onCallStarted();
    }

    //Creates a intent to start the service for the request to answer an incoming call
    public static void sendStartCall(Context context){
        context.startService(buildServiceIntent(context, "start_call_action"));
    }

    //Method to send local broadcast
    private void sendLocalBroadcast(Intent intent){
        // Sends to in-process receivers only. CallActivity registers for the CallAnswered,
        // CallEnded and CallLoudSpeaker actions.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Counts messages since the counters were last reset. Reposting under id 1001 replaces the
     * previous notification instead of stacking a new one.
     */
    private void showNewMessageNotification(String message){
        newMessageCount++;

        //Get an instance of the support library notification manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        //Build the pending intent that will be fired when the notification is tapped
        Intent notificationIntent = new Intent(this, NotificationLogActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(1003, PendingIntent.FLAG_UPDATE_CURRENT);

        //Create the notification builder and set the intent and notification content
        NotificationCompat.Builder notificationBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                        .setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_message_notification_support :
                                R.drawable.ic_message_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_message_notification))
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(resultPendingIntent)
                        .setContentTitle(getString(R.string.notification_new_message_title))
                        .setTicker(getString(R.string.notification_new_message_ticker))
                        .setAutoCancel(true)
                        .setSound(CallSettingsHelper.getMessageNotificationUri(this))
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                        .setDeleteIntent(buildNotificationPendingIntent());
        // The first message shows its own text. From the second on the body becomes a count, e.g.
        // three unread messages show the content string formatted with 3.
        if(newMessageCount == 1){
            notificationBuilder.setContentText(message);
        }else{
            notificationBuilder.setContentText(
                    getString(R.string.notification_new_message_content, newMessageCount));
        }

        //Build the notification and issue it with notification manager
        notificationManager.notify(1001, notificationBuilder.build());
    }

    //Configure the audio for a call that starts or ends
    private void setCallAudioMode(boolean enabled){
        // Speaker on keeps the screen awake. Earpiece mode takes the proximity lock so the screen
        // turns off when held to the ear. The lock is null on devices without support, so every
        // use checks it.
        if(enabled){
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // The preference is read once per call start. After that the loud_speaker_action
            // toggle flips this field without writing the preference.
            loudSpeakerOn = CallSettingsHelper.isLoudspeakerEnabled(this);
            if(loudSpeakerOn){
                audioManager.setSpeakerphoneOn(true);
            }else{
                audioManager.setSpeakerphoneOn(false);
                if(proximityWakeLock != null){
                    proximityWakeLock.acquire();
                }
            }

            //Start the audio bridge
            AudioBridge.start();
        }else{
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);

            //Release the proximity wake lock if it is acquired.
            if(proximityWakeLock != null){
                // Counting is off for this lock, so one release undoes any number of earlier
                // acquire calls.
                proximityWakeLock.release();
            }

            //Stop the audio bridge
            AudioBridge.stop();
        }
    }

    //Reject an incoming call
    private void rejectCall(){
        TalkApi.stop();
    }

    //Requests a call to the concierge
    public static void sendConciergeCall(Context context){
        context.startService(buildServiceIntent(context, "call_concierge_action"));
    }

    private void broadcastAction(String action){
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Subscribe
    public void onConnectionEvent(ConnectionEvent event){
        LannorelApplication.setDeviceLinked(event.isConnected());
    }

    @Override
    public void onCreate(){
        // The audio manager and wake lock are set up here because every call path uses them.
        super.onCreate();
        EventBus.getDefault().register(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setUpProximityWakeLock();
        sendKeepAlive();
        TalkApi.state = new TalkApi.CallState();
        talk.init();
        UiEventHandler.setup_event();
        CallSettingsHelper.pushPrefsToDevice(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        talk.exit();
        EventBus.getDefault().unregister(this);
        Log.d(TAG, "onDestroy called");
        //Restart the service so that it keeps running
        startService(new Intent(this, SmarthomeService.class));
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event){
        showNewMessageNotification(event.getMessage());
    }

    //Called when each time an intent for the long-running service is sent via
    //Context.startService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // With START_STICKY the service comes back after the process restarts with a null
        // intent, so no action is repeated.
        if(intent != null){
            String action = intent.getAction();
            if(!TextUtils.isEmpty(action)){
                switch (action){
                    case "start_call_action":
                        answerCall();
                        break;
                    case "call_in_background_action":
                        // True puts the service in the foreground with the ongoing-call
                        // notification. False or a missing extra removes it.
                        if(intent.getBooleanExtra("call_in_background_action", false)){
                            showOngoingCallNotification();
                            break;
                        }
                        removeOngoingCallNotification();
                        break;
                    case "dismiss_notifications_action":
                        //Dismiss all the notifications
                        NotificationManagerCompat.from(this).cancelAll();

                        //Reset all the counters
                        missedCallCount = 0;
                        newMessageCount = 0;
                        break;
                    case "call_concierge_action":
                        TalkApi.callUrl(CallSettingsHelper.getConciergeAddress(this));
                        startRingtone();
                        break;
                    case "loud_speaker_action":
                        // Flips the in-memory state only. The stored loudspeaker preference is
                        // left unchanged.
                        loudSpeakerOn = !loudSpeakerOn;
                        audioManager.setSpeakerphoneOn(loudSpeakerOn);

                        // Speaker on releases the proximity lock so the screen stays usable.
                        // Earpiece takes it back.
                        if(proximityWakeLock != null){
                            if(loudSpeakerOn){
                                proximityWakeLock.release();
                            }else{
                                proximityWakeLock.acquire();
                            }
                        }
                        Intent loudIntent = new Intent("com.lannorel.lannorel_902x_android.CallLoudSpeaker");
                        loudIntent.putExtra("LoudSpeakerExtra", loudSpeakerOn);
                        sendLocalBroadcast(loudIntent);
                        break;
                    // Fired by the pending intent from buildNotificationPendingIntent. It only
                    // zeroes the counters and leaves posted notifications in place.
                    case "handle_notification_user_action":
                        missedCallCount = 0;
                        newMessageCount = 0;
                        break;
                    // Stops the talk session and runs the full end-of-call cleanup here. It does
                    // not wait for a talk event.
                    case "force_end_call_action":
                        rejectCall();
                        onCallEnded();
                        break;
                    default:
                        // end_call_action from sendEndCall has no case of its own and is handled
                        // here. Setting skipMissedCall keeps a user-declined call out of the
                        // missed-call log.
                        skipMissedCall = true;
                        rejectCall();
                        break;
                }
            }
        }
        return START_STICKY;
    }

    @Subscribe
    public void onTalkEvent(TalkEvent event){
        Log.d(TAG, "talk event received - talk mode = " + event.getCode());
        //Determine if the user has granted record audio permission
        if(CallSettingsHelper.hasRecordAudioPermission(this)){
            //Start the call process if an incoming call is received
            if(event.getCode() == 1/*Incoming call*/){
                // An incoming event is only acted on in callMode 0. While callMode is 1
                // (outgoing), code 1 is ignored.
                if(TalkApi.callMode == 0){
                    // The id is stored before the do-not-disturb check, so a call rejected under
                    // do-not-disturb still carries its id into onCallEnded.
                    callerId = event.getText();

                    //Check If do not disturb is enabled in the Settings
                    if(!CallSettingsHelper.isDoNotDisturbEnabled(this)){
                        Intent intent = new Intent(this, CallActivity.class);
                        intent.putExtra("CallIdExtra", callerId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        startRingtone();
                    }else{
                        rejectCall();
                    }
                }
            }else if(event.getCode() == 3 /*Call started*/){
                onCallStarted();
            }else /*Call ended*/ {
                onCallEnded();
            }
        }else{
            Log.w(TAG, "User has revoked permission to record audio - abort call");
            onCallEnded();
        }
    }

    /**
     * The ringtone stops before call audio mode is set. callActive becoming true is what keeps
     * onCallEnded from logging this call as missed.
     */
    private void onCallStarted(){
        Log.d(TAG, "call started");

        //Stop any ringtones that may be playing
        stopRingtone();

        //Set the audio mode
        setCallAudioMode(true);

        //Notify the call activity that the call has been answered
        Intent intent = new Intent("com.lannorel.lannorel_902x_android.CallAnswered");
        intent.putExtra("LoudSpeakerExtra", loudSpeakerOn);
        sendLocalBroadcast(intent);

        //Set call activity status
        callActive = true;
    }

    //Method to call to end an incoming call
    public static void sendEndCall(Context context){
        context.startService(buildServiceIntent(context, "end_call_action"));
    }

    //The call has ended
    private void onCallEnded(){
        Log.d(TAG, "call ended");

        //Stop any ringtones that may be playing
        stopRingtone();

        //If we don't have an established connection, then we should show a missed call notification
        //to the user
        if(TalkApi.callMode == 0 && !callActive && !TextUtils.isEmpty(callerId) && !skipMissedCall){
            //Record the missed call
            LannorelApplication.getDataManager().addEntry(callerId, 3, System.currentTimeMillis());

            //Create the missed call notification
            showMissedCallNotification();
            Log.d(TAG, "creating missed call notification");
        }

        //Set the audio mode
        setCallAudioMode(false);

        //Set the call status
        callActive = false;
        // Per-call flags are reset here so the next call starts clean.
        skipMissedCall = false;
        callerId = null;

        //Broadcast that the call has ended
        broadcastAction("com.lannorel.lannorel_902x_android.CallEnded");
    }

    public static void sendForceEndCall(Context context){
        context.startService(buildServiceIntent(context, "force_end_call_action"));
    }

    //Start the ringtone for incoming calls
    private void startRingtone(){
        Log.d(TAG, "starting ringtone");

        //If the ringer mode is not normal then do nothing
        if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL){
            Log.d(TAG, "system ringer mode set to vibrate/silent - returning");
            return;
        }

        // A non-null player means one is already playing. stopRingtone nulls it so the next call
        // can create a new one.
        if(ringtonePlayer != null){
            Log.d(TAG, "ringtone already playing - returning");
            return;
        }

        // In outgoing mode the tone comes from a file under the app's external files dir,
        // "ringtones/Incoming Ringtone". Incoming calls use the uri stored in preferences.
        if(TalkApi.callMode == 1 /*Outgoing*/){
            //Play the call out ringtone from the app's ringtones folder
            ringtonePlayer = MediaPlayer.create(this, Uri.parse(getExternalFilesDir(null) + File.separator +
                    "ringtones" + File.separator +
                    "Incoming Ringtone"));
        }else{
            //Configure an incoming call to play the user's preferred ringtone
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            ringtonePlayer = MediaPlayer.create(this, Uri.parse(sharedPreferences.getString(getString(R.string.pref_incoming_call_ringtone_key), "")));
        }
        // Null when the tone can't be played, such as the empty uri of a silent ringtone or a
        // missing file; the call then goes on without one.
        if(ringtonePlayer == null){
            return;
        }
        // Looping keeps the tone going until stopRingtone runs at call start or call end.
        ringtonePlayer.setLooping(true);
        ringtonePlayer.start();
    }

    public static void sendDismissNotifications(Context context){
        context.startService(buildServiceIntent(context, "dismiss_notifications_action"));
    }

    private void stopRingtone(){
        if(ringtonePlayer != null){
            Log.d(TAG, "stopping ringtone");
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    //Method to call to toggle the loudspeaker mode
    public static void sendLoudSpeakerToggle(Context context){
        context.startService(buildServiceIntent(context, "loud_speaker_action"));
    }

    private void showMissedCallNotification(){
        // The title and ticker always name the latest caller. From the second missed call on, the
        // body switches to a count, e.g. two missed calls give the plural content string with 2.
        missedCallCount++;

        //Get an instance of the support library notification manager
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        //Build the pending intent that will be fired when the notification is tapped
        Intent notificationIntent = new Intent(this, NotificationLogActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(1003, PendingIntent.FLAG_UPDATE_CURRENT);

        //Create the notification builder and set the intent and notification content
        NotificationCompat.Builder notificationBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                        .setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                                R.drawable.ic_missed_call_notification_support :
                                R.drawable.ic_missed_call_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_missed_call_notification))
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setDeleteIntent(buildNotificationPendingIntent());

        //Set the notification text
        if(missedCallCount == 1){
            notificationBuilder.setContentTitle(getString(R.string.notification_missed_call_title))
                    .setTicker(getString(R.string.notification_missed_call_ticker, callerId))
                    .setContentText(getString(R.string.notification_missed_call_content, callerId));
        }else{
            notificationBuilder.setContentTitle(getString(R.string.notification_missed_call_title))
                    .setTicker(getString(R.string.notification_missed_call_ticker, callerId))
                    .setContentText(getString(R.string.notification_missed_calls_content, missedCallCount));
        }

        //Build the notification and issue it with notification manager
        notificationManager.notify(1000, notificationBuilder.build());
    }

    //Creates the ongoing call notification
    private void showOngoingCallNotification(){
        Intent intent = new Intent(this, CallActivity.class);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1005, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_ongoing_call)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_ongoing_call))
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        // Runs the service in the foreground while a call is in the background.
        startForeground(1002, notificationBuilder.build());
    }

    private void removeOngoingCallNotification(){
        // true also removes the notification that startForeground posted.
        stopForeground(true);
    }

    private void setUpProximityWakeLock(){
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        int wakeLockLevel = 0;
        // Before Lollipop, neither the proximity constant nor isWakeLockLevelSupported is public
        // API, so both are reached by reflection. Any failure leaves the lock null, and every user
        // checks for null.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            try{
                Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                wakeLockLevel = field.getInt(powerManager);
                Method method = PowerManager.class.getMethod("getSupportedWakeLockFlags");
                int supportedFlags = (Integer) method.invoke(powerManager);
                //Check for the proximity screen off flag (0x20)
                if((supportedFlags & 32) == 32){
                    proximityWakeLock = powerManager.newWakeLock(wakeLockLevel, TAG);
                    // With counting off, repeated acquire calls from call start and loudspeaker
                    // toggles need only one release.
                    proximityWakeLock.setReferenceCounted(false);
                }
            }catch(Exception e){
                e.printStackTrace();
                Log.w(TAG, "Failed to set up proximity wake lock");
            }
        }else{
            if(powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)){
                proximityWakeLock =
                        powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
                proximityWakeLock.setReferenceCounted(false);
            }
        }
    }

    private void sendKeepAlive(){
        String path = getFilesDir().getPath();
        // The binary is installed, with its permissions, once per files directory. The check
        // skips that when it is already present.
        if(!KeepAlive.isInstalled(path)){
            KeepAlive.installBinary(this);
        }

        XmlDocument xml = new XmlDocument();
        // getSerialNumberForUser and myUserHandle need API 17. Below that the keep-alive request
        // goes out with an empty document.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            xml.setText("/params/sn", getSerialNumber());
        }
        String content = xml.toString();
        Log.d(TAG, "serial number xml: \n" + content);
        talk.request("/talk/app/keeplive", content);
    }

    private String getSerialNumber(){
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
        // The serial is sent as a decimal string.
        return String.valueOf(serialNumber);
    }

    /**
     * The service is the target, so acting on a notification zeroes the counters in
     * onStartCommand.
     */
    private PendingIntent buildNotificationPendingIntent(){
        //Create the intent handled by this service when the user acts on a notification
        Intent dismissIntent = new Intent(this, SmarthomeService.class);
        dismissIntent.setAction("handle_notification_user_action");

        return PendingIntent.getService(this, 1004,
                dismissIntent, PendingIntent.FLAG_ONE_SHOT);
    }
}
