/*
 * Robolectric tests for the service's start-up and its handling of device events. Start-up writes
 * a keep-alive file once and sends the user serial and a configuration. The device link flag in
 * LannorelApplication follows result codes and Wi-Fi loss, and the first sip and device query
 * replies fill TalkApi.state. Device.event returns the service's reply body, or null for an event
 * it does not handle.
 */
package com.lannorel.lannorel_902x_android.smart_control.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;
import android.os.UserManager;

import com.lannorel.lannorel_902x_android.Device;
import com.lannorel.lannorel_902x_android.LannorelApplication;
import com.lannorel.lannorel_902x_android.data.TalkApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Job 15: the service's start-up with the device, the device link flag and the device's other
 * events.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private static final String OK = "<params><resultCode>200</resultCode></params>";

    @Test
    public void serviceInstallsKeepAliveOnceAndTalksToDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device device = new Device();
        // TalkApi.state is cleared so that the assertion below shows the service fills it again.
        TalkApi.state = null;
        Device.startService();
        File keepAlive = new File(app.getFilesDir(), "keeplive");
        assertTrue(new String(Files.readAllBytes(keepAlive.toPath()), StandardCharsets.UTF_8).contains("keep-alive"));
        assertTrue("the binary is made executable", keepAlive.canExecute());
        // The keep-alive body must carry the serial number of the current user.
        long serial = ((UserManager) app.getSystemService(Context.USER_SERVICE)).getSerialNumberForUser(Process.myUserHandle());
        assertTrue(device.bodies("/talk/app/keeplive").get(0).contains("<params><sn>" + serial + "</sn></params>"));
        assertEquals(1, device.bodies("/talk/setcfg").size());
        assertTrue(TalkApi.state != null);

        // Overwriting the file proves that a second start leaves an existing file alone, while the
        // keep-alive request is still sent again.
        Files.write(keepAlive.toPath(), "installed".getBytes(StandardCharsets.UTF_8));
        Device.startService();
        assertEquals("installed once", "installed", new String(Files.readAllBytes(keepAlive.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, device.bodies("/talk/app/keeplive").size());
    }

    @Test
    public void deviceLinkFollowsDeviceAndWifi() {
        Device.startService();
        assertTrue(Device.event("/ui/slave/device", OK).contains("<resultCode>200</resultCode>"));
        assertTrue(LannorelApplication.isDeviceLinked());
        // Any result code other than 200, here 404, clears the link flag.
        Device.event("/ui/slave/device", "<params><resultCode>404</resultCode></params>");
        assertFalse(LannorelApplication.isDeviceLinked());

        Device.event("/ui/slave/device", OK);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered network callback is told that a network was lost, which must clear a
        // link that was up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        assertFalse("Wi-Fi gone, link gone", LannorelApplication.isDeviceLinked());
    }

    @Test
    public void deviceQueriesFillCallStateOnceAndEventsAreAnswered() {
        Device.startService();
        Device.event("/ui/sip/query", "<params><url>sip:201@127.0.0.1</url><mode>2</mode></params>");
        // Only the first sip query and the first device query are kept. The later ones, with
        // another URL, mode, name or address, leave the state unchanged.
        Device.event("/ui/sip/query", "<params><url>sip:999@127.0.0.1</url><mode>5</mode></params>");
        assertEquals("sip:201@127.0.0.1", TalkApi.state.sip.url);
        assertEquals(2, TalkApi.state.sip.mode);
        Device.event("/ui/device/query", "<params><name>Panel</name><ip>127.0.0.1</ip></params>");
        Device.event("/ui/device/query", "<params><name>Other</name><ip>127.0.0.2</ip></params>");
        assertEquals("Panel", TalkApi.state.device.name);
        assertEquals("127.0.0.1", TalkApi.state.device.ip);
        // The sip result value is stored as TalkApi.displayMode.
        Device.event("/ui/sip/result", "<params><result>3</result></params>");
        assertEquals(3, TalkApi.displayMode);

        for (String event : new String[]{"/ui/sip/register", "/ui/security/data", "/ui/mcu/io"}) {
            // These events are answered with a reply that ends in the OK body, whatever their
            // parameters.
            assertTrue(event, Device.event(event, "<params><register>0</register></params>").endsWith(OK));
        }
        assertNull(Device.event("/ui/unknown", OK));
    }
}
