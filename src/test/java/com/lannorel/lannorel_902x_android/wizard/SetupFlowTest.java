/*
 * Drives the app's first-run setup as Robolectric activities, from the launch video through the
 * wizard's permission, scan, verification and finish pages. Each test reads the shared preferences
 * and the `Device` helper's recorded requests to check what the screens stored and sent. The
 * helpers at the end grant permissions, read the wizard's current page and feed QR frames to the
 * scanner's camera. They also register a media provider so the ringtone copy has somewhere to
 * insert.
 */
package com.lannorel.lannorel_902x_android.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lannorel.lannorel_902x_android.Device;
import com.lannorel.lannorel_902x_android.HomeActivity;
import com.lannorel.lannorel_902x_android.LannorelApplication;
import com.lannorel.lannorel_902x_android.LaunchActivity;
import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.setings.SettingsQrCodeScannerActivity;
import com.lannorel.lannorel_902x_android.util.CallSettingsHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Jobs 2 to 4: welcome, the wizard's pages, the QR configuration scan and the connection check,
 * run from LaunchActivity as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {
    private static final String CONFIG =
            "1,127.0.0.1,realm,127.0.0.2,127.0.0.3,3479,201,pw|1,2,3,4,SYNC1,127.0.0.1,pw,sip:100@127.0.0.1,5";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the store that `CallSettingsHelper` and the wizard write to, so the tests can
        // read back what a scan saved.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Device.startService();
        // Robolectric's brand counts as a linked emulator: the device link must decide here.
        ShadowBuild.setBrand("lannorel");
        // Each test starts unlinked, so a page only advances on a device event that the test
        // itself sends.
        LannorelApplication.setDeviceLinked(false);
    }

    @Test
    public void welcomeOpensWizardAfterLaunchVideo() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        VideoView video = (VideoView) launch.get().findViewById(R.id.launch_video);
        View welcomeButton = launch.get().findViewById(R.id.welcome_wizard_start);
        // The launch screen starts full screen while its video plays.
        int fullScreen = launch.get().getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((fullScreen & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // Runs any work posted by the completion listener before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcomeButton.isShown());
        // When the video ends, the full-screen flag is cleared along with showing the welcome
        // button.
        assertEquals(0, launch.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // A configuration change must not replay the video or lose the welcome state.
        launch.recreate();
        welcomeButton = launch.get().findViewById(R.id.welcome_wizard_start);
        assertTrue("recreation keeps the welcome screen", welcomeButton.isShown());
        Device.click(welcomeButton);
        assertEquals(WizardActivity.class.getName(),
                shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName());
        // Launch finishes, so Back from the wizard does not return to the welcome screen.
        assertTrue(launch.get().isFinishing());
    }

    @Test
    public void grantingPermissionsRemovesPageAndInstallsRingtone() {
        // The app targets SDK 25, whose media provider takes the wildcard type the app inserts.
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider());
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) wizard.findViewById(R.id.flipper);
        // Without granted permissions the flipper has five pages; `startWizardWithPermissions`
        // expects four once they are granted.
        assertEquals(5, flipper.getChildCount());
        // Next stays hidden until the permission page is dealt with.
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.wizard_next).getVisibility());

        Device.click(wizard.findViewById(R.id.wizard_camera_permissions));
        String[] asked = shadowOf(wizard).getLastRequestedPermission().requestedPermissions;
        // These are the three permissions that `startWizardWithPermissions` grants up front:
        // camera, storage and audio.
        assertEquals(3, asked.length);
        grantAll(wizard, asked);

        // Granting them removes the permission page and moves on to the instructions video.
        assertEquals(4, flipper.getChildCount());
        assertTrue(flipper.getCurrentView().findViewById(R.id.wizard_instructions_video) != null);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_next).getVisibility());
        String ringtone = prefs.getString(app.getString(R.string.pref_incoming_call_ringtone_key), null);
        assertTrue(ringtone, ringtone.startsWith("content://media/"));
        assertTrue(new File(app.getExternalFilesDir(null), "ringtones/Incoming Ringtone").exists());
        VideoView video = (VideoView) wizard.findViewById(R.id.wizard_instructions_video);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/2131230721"));
    }

    @Test
    public void scanningConfigThenLinkedDeviceCompletesSetup() throws Exception {
        Device device = new Device();
        WizardActivity wizard = startWizardWithPermissions().get();
        Device.click(wizard.findViewById(R.id.wizard_next));
        ShadowActivity.IntentForResult scan = shadowOf(wizard).getNextStartedActivityForResult();
        // 2001 is the request code the wizard starts the scanner with; Retry and a later Next
        // reuse it.
        assertEquals(2001, scan.requestCode);

        ActivityController<SettingsQrCodeScannerActivity> scanner =
                Robolectric.buildActivity(SettingsQrCodeScannerActivity.class, scan.intent).setup();
        // The unit part here has three fields, fewer than the scanner accepts.
        showToCamera(scanner.get(), "1,127.0.0.1,realm,127.0.0.1,127.0.0.1,3478,201,pw|1,2,3");
        assertFalse("a short unit part is refused and scanning goes on", scanner.get().isFinishing());
        showToCamera(scanner.get(), "https://example.org/manual");
        assertFalse("other text is refused", scanner.get().isFinishing());
        // A refused code stores no building and sends no setcfg to the device.
        assertNull(prefs.getString(app.getString(R.string.pref_building_key), null));
        assertTrue(device.bodies("/talk/setcfg").isEmpty());
        showToCamera(scanner.get(), CONFIG);
        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
        // The concierge address comes from the unit part's sip: field.
        assertEquals("sip:100@127.0.0.1", CallSettingsHelper.getConciergeAddress(app));
        String setcfg = device.bodies("/talk/setcfg").get(0);
        assertTrue(setcfg, setcfg.contains("<sync>SYNC1</sync>") && setcfg.contains("<user>201</user>"));

        shadowOf(wizard).receiveResult(scan.intent, Activity.RESULT_OK, null);
        // A successful scan shows page 1, where the wizard waits for the device.
        assertEquals(1, shownPage(wizard));
        Device.event("/ui/slave/device", "<params><resultCode>200</resultCode></params>");
        // The device's 200 answer takes effect within the next three seconds of checking, and the
        // wizard moves to the finished page 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, shownPage(wizard));
        assertTrue(LannorelApplication.getInstance().isSynced());

        Device.click(wizard.findViewById(R.id.wizard_next));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        // Clearing the recorded requests and starting the service again shows that setcfg is
        // rebuilt from the stored preferences, not from the scan.
        device.clear();
        Device.startService();
        setcfg = device.bodies("/talk/setcfg").get(0);
        assertTrue("the next start keeps the scanned SIP and STUN values", setcfg.contains("<realm>realm</realm>")
                && setcfg.contains("<outbound>127.0.0.2</outbound>")
                && setcfg.contains("<stun><ip>127.0.0.3</ip><port>3479</port></stun>"));
    }

    @Test
    public void threeMissesShowErrorWithRetryAndBack() {
        ActivityController<WizardActivity> screen = startWizardWithPermissions();
        WizardActivity wizard = screen.get();
        Device.click(wizard.findViewById(R.id.wizard_next));
        ShadowActivity.IntentForResult scan = shadowOf(wizard).getNextStartedActivityForResult();
        shadowOf(wizard).receiveResult(scan.intent, Activity.RESULT_OK, null);

        // With no device answer, nine seconds of checks still leave the verifying page up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("three misses, still verifying", 1, shownPage(wizard));
        // While the activity is stopped, the checks are suspended; a full minute away changes
        // nothing.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("no check while away", 1, shownPage(wizard));
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After resuming, three more seconds without an answer show the error page.
        assertEquals(2, shownPage(wizard));
        assertFalse(LannorelApplication.getInstance().isSynced());

        Device.click(wizard.findViewById(R.id.wizard_next));
        // On the error page, Next acts as Retry and starts a new scan with the same request code.
        assertEquals("Retry scans again", 2001, shadowOf(wizard).getNextStartedActivityForResult().requestCode);
        shadowOf(wizard).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // Back after a cancelled retry returns to the scan page 0.
        Device.click(wizard.findViewById(R.id.wizard_back));
        assertEquals(0, shownPage(wizard));
    }

    @Test
    public void cancelledScanStaysAndNextScansAgain() {
        WizardActivity wizard = startWizardWithPermissions().get();
        Device.click(wizard.findViewById(R.id.wizard_next));
        ShadowActivity.IntentForResult scan = shadowOf(wizard).getNextStartedActivityForResult();
        ActivityController<SettingsQrCodeScannerActivity> scanner =
                Robolectric.buildActivity(SettingsQrCodeScannerActivity.class, scan.intent).setup();
        // Back from the scanner reports RESULT_CANCELED to the wizard.
        scanner.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());

        shadowOf(wizard).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        // A cancelled scan keeps the wizard on the scan page instead of moving to verifying.
        assertEquals(0, shownPage(wizard));
        Device.click(wizard.findViewById(R.id.wizard_next));
        assertEquals(2001, shadowOf(wizard).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void remoteConfigRefusesShortUnitPartAndKeepsStoredPasswords() {
        // A unit part with four fields is refused, as is a config with no bar at all.
        assertFalse(CallSettingsHelper.applyRemoteConfig(app, "1,a,b,c,d,5060,u,p|1,2,3,4"));
        assertFalse("no unit part", CallSettingsHelper.applyRemoteConfig(app, "1,a,b,c,d,5060,u,p"));
        assertNull(prefs.getString(app.getString(R.string.pref_building_key), null));

        // These stored passwords let the next call show that empty password fields keep the old
        // values.
        prefs.edit().putString(app.getString(R.string.pref_server_password_key), "old-talk")
                .putString(app.getString(R.string.pref_sip_password_key), "old-sip").apply();
        // Both password fields are empty here, and the leading field is 0, not 1.
        assertTrue(CallSettingsHelper.applyRemoteConfig(app, "0,p,r,o,s,3478,,|9,8,7,6,S,127.0.0.1,,sip:1@127.0.0.1,2"));
        assertEquals("9", prefs.getString(app.getString(R.string.pref_building_key), null));
        assertEquals("old-talk", prefs.getString(app.getString(R.string.pref_server_password_key), null));
        assertEquals("old-sip", prefs.getString(app.getString(R.string.pref_sip_password_key), null));
        // The default passed is true, so reading false proves the leading 0 stored SIP as
        // disabled.
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_enable_sip_key), true));
    }

    private ActivityController<WizardActivity> startWizardWithPermissions() {
        // Granting at application level before the wizard is created means it never adds the
        // permission page.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class).setup();
        assertEquals("no permissions page", 4, ((ViewFlipper) wizard.get().findViewById(R.id.flipper)).getChildCount());
        return wizard;
    }

    private void grantAll(WizardActivity wizard, String[] permissions) {
        // Grants first so any permission checks in the wizard's result handler already see them.
        shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) results[i] = PackageManager.PERMISSION_GRANTED;
        // Robolectric does not answer permission requests by itself, so the result is handed in
        // directly. 2000 has to match the code the wizard requested with.
        wizard.onRequestPermissionsResult(2000, permissions, results);
    }

    /**
     * Without the permission page: 0 is scan, 1 verifying, 2 error with retry, 3 finished.
     */
    private static int shownPage(WizardActivity wizard) {
        return ((ViewFlipper) wizard.findViewById(R.id.flipper)).getDisplayedChild();
    }

    /** Plays the part of the media provider of the app's target SDK: it files what it is given. */
    private static class MediaProvider extends ContentProvider {
        /**
         * Counts inserts, so the first insert returns an id of 1, the second 2, and so on.
         */
        private int rows;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Feeds the scanner's camera one NV21 preview frame that shows a QR code of the text. */
    private static void showToCamera(SettingsQrCodeScannerActivity scanner, String text) throws Exception {
        // The scanner keeps its camera in a private field that must be read through reflection to
        // reach the shadow.
        Field field = SettingsQrCodeScannerActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the preview size, so each matrix cell maps to one luma pixel.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 puts width times height luma bytes first, then half as many chroma bytes; a 640 by
        // 480 preview gives 307200 plus 153600, or 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame carries no colour and only the luma plane matters.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark QR modules become luma 0 and light ones 255, giving the decoder full
                // contrast.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Delivers the frame to the scanner's preview callback as if the camera had produced it.
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
