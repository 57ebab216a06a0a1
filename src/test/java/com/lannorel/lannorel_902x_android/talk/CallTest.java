/*
 * Robolectric tests for door-station and concierge calls: the service opens CallActivity when the
 * device rings, and the screen's buttons send talk commands that the Device instance captures.
 * Audio is checked through AudioManager mode and speakerphone, and the ringtone through the shadow
 * of the last MediaPlayer created. Unanswered incoming calls go into Logger2 as type 3 entries and
 * notification 1000. Outgoing concierge calls are placed a few seconds after the screen opens and
 * time out after two minutes without an answer.
 */
package com.lannorel.lannorel_902x_android.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdavo.v700.talk;
import com.lannorel.lannorel_902x_android.Device;
import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.LogEntry;
import com.lannorel.lannorel_902x_android.data.Logger2;
import com.lannorel.lannorel_902x_android.data.TalkApi;
import com.lannorel.lannorel_902x_android.util.CallSettingsHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 9 to 11: incoming, missed and outgoing concierge calls, with the service created and the
 * device's events played.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private static final String RINGTONE = "content://media/external/audio/media/7";
    private static final String DOOR = "<params><host>Door 1</host></params>";

    private Application app;
    private AudioManager audio;
    private Device device;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Recording permission is granted by default. Without it an incoming call must get no
        // screen and no ringtone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_incoming_call_ringtone_key), RINGTONE)
                .putString(app.getString(R.string.pref_concierge_sip_address_key), "sip:100@127.0.0.1").apply();
        // Android plays the tones; here every source lasts ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Each newly created player's shadow is kept, so tests can read the source and play state
        // of the latest tone.
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> lastPlayer = shadow);
        // Mode 0 is the mode a finished concierge call must return to, so each test starts from
        // it.
        TalkApi.callMode = 0;
        Device.startService();
        device = new Device();
    }

    @Test
    public void incomingCallAnsweredUnlockedAndEndedByDevice() {
        int logged = Logger2.getInstance().getEntries().size();
        ActivityController<CallActivity> call = ring();
        assertEquals(RINGTONE, lastPlayer.getSourceUri().toString());
        assertTrue(lastPlayer.isReallyPlaying());
        assertEquals(app.getString(R.string.call_incoming_video_off, "Door 1"), callerInfo(call));

        // Back, both down and up, must not finish the screen during a call.
        call.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        call.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse("Back does not leave the call", call.get().isFinishing());

        // Answering sends one start command, stops the ringtone and switches audio to
        // communication mode. The answer button is then disabled and unlock becomes usable.
        click(call, R.id.call_answer);
        assertEquals(1, device.bodies("/talk/start").size());
        assertFalse(lastPlayer.isReallyPlaying());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(app.getString(R.string.call_connected), callerInfo(call));
        assertFalse(call.get().findViewById(R.id.call_answer).isEnabled());
        assertTrue(call.get().findViewById(R.id.call_unlock).isEnabled());

        click(call, R.id.call_unlock);
        assertEquals(1, device.bodies("/talk/open").size());

        // A stop event from the device ends the call. It finishes the screen and restores normal
        // audio mode without logging a missed call.
        Device.event("/ui/talk/stop", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.get().isFinishing());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals("an answered call is not missed", logged, Logger2.getInstance().getEntries().size());
    }

    @Test
    public void loudspeakerToggleFlipsSpeakerAndIcon() {
        ActivityController<CallActivity> call = ring();
        click(call, R.id.call_answer);
        assertFalse(audio.isSpeakerphoneOn());
        ImageButton loudspeaker = (ImageButton) call.get().findViewById(R.id.call_loudspeaker_mode);
        // The button shows the mic icon while the earpiece is in use and the loudspeaker icon
        // while the speakerphone is on.
        assertEquals(R.drawable.ic_mic, shadowOf(loudspeaker.getDrawable()).getCreatedFromResId());

        click(call, R.id.call_loudspeaker_mode);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_loudspeaker, shadowOf(loudspeaker.getDrawable()).getCreatedFromResId());
        click(call, R.id.call_loudspeaker_mode);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_mic, shadowOf(loudspeaker.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void videoSwitchHandsSurfaceToTalk() {
        ActivityController<CallActivity> call = ring();
        assertNull(call.get().findViewById(R.id.call_surface_view));
        ((SwitchCompat) call.get().findViewById(R.id.call_video_switch)).setChecked(true);
        // The 100 ms idle lets the surface view be added. The caller line then switches to the
        // video-on text, and talk.getBitmap returns a frame buffer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(call.get().findViewById(R.id.call_surface_view));
        assertEquals(app.getString(R.string.call_incoming_video_on, "Door 1"), callerInfo(call));
        assertNotNull("the device can draw frames", talk.getBitmap(320, 240));
        talk.updateBitmap();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the frame was drawn", talk.getBitmap(320, 240));

        ((SwitchCompat) call.get().findViewById(R.id.call_video_switch)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(call.get().findViewById(R.id.call_surface_view));
        // Turning video off removes the surface, and talk.getBitmap then returns null.
        assertNull(talk.getBitmap(320, 240));
    }

    @Test
    public void declinedCallIsStoppedAndNotMissed() {
        int logged = Logger2.getInstance().getEntries().size();
        ActivityController<CallActivity> call = ring();
        // Declining sends one stop command. The stop event from the device that follows must not
        // log the call as missed.
        click(call, R.id.call_decline);
        assertTrue(call.get().isFinishing());
        assertEquals(1, device.bodies("/talk/stop").size());
        Device.event("/ui/talk/stop", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(logged, Logger2.getInstance().getEntries().size());
    }

    @Test
    public void unansweredCallsAreLoggedAndNotified() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ring();
        // A stop event with no answer logs the caller as a type 3 entry and posts notification
        // 1000 naming the caller.
        Device.event("/ui/talk/stop", "");
        LogEntry missed = Logger2.getInstance().getEntries().get(0);
        assertEquals("Door 1", missed.caller);
        assertEquals(3, missed.type);
        Notification first = shadowOf(notifications).getNotification(1000);
        assertEquals(app.getString(R.string.notification_missed_call_content, "Door 1"), text(first));

        // A second missed call goes on top, and the notification changes to a count of 2.
        Device.event("/ui/talk/start", "<params><host>Door 2</host></params>");
        Device.event("/ui/talk/stop", "");
        assertEquals("Door 2", Logger2.getInstance().getEntries().get(0).caller);
        assertEquals(app.getString(R.string.notification_missed_calls_content, 2),
                text(shadowOf(notifications).getNotification(1000)));
    }

    @Test
    public void missedCallAfterAnsweredCallIsLogged() {
        ActivityController<CallActivity> call = ring();
        click(call, R.id.call_answer);
        Device.event("/ui/talk/stop", "");
        shadowOf(Looper.getMainLooper()).idle();
        // The answered call's screen is destroyed and its services run, so a later unanswered ring
        // must still be logged as missed.
        call.pause().stop().destroy();
        Device.runStartedServices();

        ring();
        Device.event("/ui/talk/stop", "");
        assertEquals("Door 1", Logger2.getInstance().getEntries().get(0).caller);
        assertEquals(3, Logger2.getInstance().getEntries().get(0).type);
    }

    @Test
    public void callIsRejectedUnderDoNotDisturbAndEndedWithoutPermission() {
        CallSettingsHelper.setDoNotDisturb(app, true);
        // With do-not-disturb on, an incoming call opens no screen and is stopped at once.
        Device.event("/ui/talk/start", DOOR);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, device.bodies("/talk/stop").size());

        CallSettingsHelper.setDoNotDisturb(app, false);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // lastPlayer is cleared so that a null afterwards shows no player was created for this
        // call.
        lastPlayer = null;
        Device.event("/ui/talk/start", DOOR);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull("no ringtone", lastPlayer);
    }

    @Test
    public void conciergeCallIsPlacedRingsAndConnects() {
        ActivityController<CallActivity> call = callConcierge();
        assertEquals(app.getString(R.string.call_outgoing, app.getString(R.string.notification_caller_concierge)),
                callerInfo(call));
        assertEquals(View.GONE, call.get().findViewById(R.id.call_unlock).getVisibility());
        // The call is placed only after a delay. Three seconds plus running the started services
        // sends the sip call to the configured concierge address and starts the ringback file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Device.runStartedServices();
        assertTrue(device.bodies("/talk/sip/call").get(0).contains("<url>sip:100@127.0.0.1</url>"));
        assertEquals(new File(app.getExternalFilesDir(null), "ringtones/Incoming Ringtone").getPath(),
                lastPlayer.getSourceUri().toString());

        // A ringing event during an outgoing call must not open an incoming call screen.
        Device.event("/ui/sip/ringing", "");
        assertNull("ringing is no incoming call", shadowOf(app).getNextStartedActivity());
        Device.event("/ui/talk/play", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.call_connected), callerInfo(call));
        // Once the play event has connected the call, three minutes pass without the two-minute
        // timeout firing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse("a connected call is not timed out", call.get().isFinishing());

        click(call, R.id.call_decline);
        assertEquals(1, device.bodies("/talk/stop").size());
        // Hanging up sends one stop and sets callMode back to 0.
        assertEquals("after a call the mode is incoming again", 0, TalkApi.callMode);
    }

    @Test
    public void unansweredConciergeCallEndsAfterTwoMinutes() {
        // No tone file that Android can play: the call goes out without ringback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // The screen is stopped for one minute and then shown for one more. The timeout still
        // fires at two minutes, so time spent stopped counts. It shows a toast, sends one stop and
        // finishes, and the call was placed only once.
        ActivityController<CallActivity> call = callConcierge();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Device.runStartedServices();
        call.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        call.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(app.getString(R.string.call_outgoing_timeout_error), ShadowToast.getTextOfLatestToast());
        Device.runStartedServices();
        assertEquals("placed once", 1, device.bodies("/talk/sip/call").size());
        assertEquals(1, device.bodies("/talk/stop").size());
        assertTrue(call.get().isFinishing());
    }

    @Test
    public void conciergeCallCancelledBeforeItIsPlaced() {
        ActivityController<CallActivity> call = callConcierge();
        // The call is cancelled before the placing delay ends. Five seconds later no sip call has
        // been sent.
        click(call, R.id.call_decline);
        assertTrue(call.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Device.runStartedServices();
        assertTrue(device.bodies("/talk/sip/call").isEmpty());
    }

    /** The device rings Door 1; the service opens the call screen, which Android shows. */
    private ActivityController<CallActivity> ring() {
        // The service must start CallActivity with the host name as the CallIdExtra extra. That
        // intent is then used to build the screen.
        Device.event("/ui/talk/start", DOOR);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Door 1", intent.getStringExtra("CallIdExtra"));
        return Robolectric.buildActivity(CallActivity.class, intent).setup();
    }

    private ActivityController<CallActivity> callConcierge() {
        // The CALL_OUT extra opens the screen for an outgoing concierge call instead of an
        // incoming one.
        Intent intent = new Intent(app, CallActivity.class).putExtra("CALL_OUT", true);
        return Robolectric.buildActivity(CallActivity.class, intent).setup();
    }

    private static void click(ActivityController<CallActivity> call, int id) {
        call.get().findViewById(id).performClick();
        // The commands that a button sends are checked only after the services it started have
        // run.
        Device.runStartedServices();
    }

    private static String callerInfo(ActivityController<CallActivity> call) {
        return ((TextView) call.get().findViewById(R.id.call_caller_info)).getText().toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
