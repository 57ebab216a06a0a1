/*
 * Robolectric tests for the lighting screen, driven by the device's zone configuration event and
 * its per-zone level reports. ZONES describes two zones; the first has a named on/off light, an
 * unnamed dimmable light and a type 0 light. The screen's room list and light list are read back
 * through the helpers, and the commands it sends are captured by a Device instance. setUp reports
 * the link as up first, so the screen opens without a warning.
 */
package com.lannorel.lannorel_902x_android.smart_control.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannorel.lannorel_902x_android.Device;
import com.lannorel.lannorel_902x_android.LannorelApplication;
import com.lannorel.lannorel_902x_android.R;
import com.lannorel.lannorel_902x_android.data.LightController;
import com.lannorel.lannorel_902x_android.data.ZoneRegistry;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 14: the lighting screen, with the zones and levels the device reports.
 */
@RunWith(RobolectricTestRunner.class)
public class LightingTest {
    /**
     * Zone 0 "Living" holds Lamp (type 1), an unnamed light of type 2 and a type 0 light. Zone 1
     * "Bed" holds one unnamed type 2 light.
     */
    private static final String ZONES = "<params><zones><number>2</number></zones><light><number>3</number></light>"
            + "<zone0><type>1</type><name>Living</name><light0><type>1</type><name>Lamp</name></light0>"
            + "<light1><type>2</type></light1><light2><type>0</type></light2></zone0>"
            + "<zone1><type>1</type><name>Bed</name><light0><type>2</type></light0></zone1></params>";

    private Device device;

    @Before
    public void setUp() {
        Device.startService();
        Device.event("/ui/slave/device", "<params><resultCode>200</resultCode></params>");
        // A new Device captures the request bodies the app sends, which bodies() returns by path
        // and clear() forgets.
        device = new Device();
    }

    @Test
    public void lightingScreenShowsZonesAndSendsCommands() {
        Device.event("/ui/smart/conf", ZONES);
        ActivityController<LightingControlActivity> screen = Robolectric.buildActivity(LightingControlActivity.class).setup();
        assertNull("linked: no warning", ShadowToast.getLatestToast());
        assertEquals(View.GONE, screen.get().findViewById(R.id.lighting_empty).getVisibility());
        assertEquals("Living", room(screen, 0).getText().toString());
        assertTrue(room(screen, 0).isSelected());
        assertEquals("Bed", room(screen, 1).getText().toString());

        assertEquals("Lamp", ((TextView) light(screen, 0).findViewById(R.id.light_name)).getText().toString());
        // A type 1 light has no dimmer. A type 2 light shows one, and a type 0 light gets no icon
        // at all.
        assertEquals(View.GONE, light(screen, 0).findViewById(R.id.light_dimming_container).getVisibility());
        // An unnamed light gets the default label with its 1-based number, so light1 shows 2.
        assertEquals(app().getString(R.string.lighting_default_label, 2),
                ((TextView) light(screen, 1).findViewById(R.id.light_name)).getText().toString());
        assertEquals(View.VISIBLE, light(screen, 1).findViewById(R.id.light_dimming_container).getVisibility());
        assertNull("type 0 is unused", light(screen, 2).findViewById(R.id.light_icon));

        Device.event("/ui/smart/data", "<params><zone>0</zone><zone0><light0><level>1</level></light0>"
                + "<light1><level>25</level></light1></zone0></params>");
        shadowOf(Looper.getMainLooper()).idle();
        ImageButton lamp = (ImageButton) light(screen, 0).findViewById(R.id.light_icon);
        // Level 1 on the on/off lamp shows the "on" button image.
        assertEquals(R.drawable.light_btn_on, shadowOf(lamp.getDrawable()).getCreatedFromResId());
        SeekBar dimmer = (SeekBar) light(screen, 1).findViewById(R.id.light_seek_bar);
        // A reported level of 25 puts the dimmer on step 4.
        assertEquals("25 shows step 4", 4, dimmer.getProgress());

        // Tapping a lamp that is on sends onoff 0 for module 0 and light 0, turning it off.
        Device.click(lamp);
        assertTrue(device.bodies("/talk/slave/smart/control").get(0)
                .contains("<cmd>light</cmd><module>0</module><light>0</light><onoff>0</onoff>"));
        device.clear();
        // Dragging to twice the bar's width goes past its end, so the bar sits at its top step 6
        // and the command carries onoff 100.
        drag(dimmer, dimmer.getWidth() * 2);
        assertEquals(6, dimmer.getProgress());
        assertTrue(device.bodies("/talk/slave/smart/control").get(0).contains("<light>1</light><onoff>100</onoff>"));
        // The device then reports 25 again, and the bar returns from 6 to 4. The bar is looked up
        // again because the row may have been rebound.
        Device.event("/ui/smart/data", "<params><zone>0</zone><zone0><light1><level>25</level></light1></zone0></params>");
        shadowOf(Looper.getMainLooper()).idle();
        dimmer = (SeekBar) light(screen, 1).findViewById(R.id.light_seek_bar);
        assertEquals("the level the device reports shows", 4, dimmer.getProgress());

        device.clear();
        // Choosing a room sends a query for that zone, moves the selection and swaps the light
        // list. Bed's only light is unnamed, so it reads label 1.
        Device.click(room(screen, 1));
        assertTrue(device.bodies("/talk/slave/smart/control").get(0).contains("<cmd>query</cmd><zone>1</zone>"));
        assertTrue(room(screen, 1).isSelected());
        assertFalse(room(screen, 0).isSelected());
        assertEquals(app().getString(R.string.lighting_default_label, 1),
                ((TextView) light(screen, 0).findViewById(R.id.light_name)).getText().toString());
    }

    @Test
    public void noZonesShowsEmptyAndLinkDownWarns() {
        Device.event("/ui/smart/conf", "<params><zones><number>0</number></zones></params>");
        // A result code of 500 marks the link down, so the screen shows a sync error toast, and
        // the empty view because there are no zones.
        Device.event("/ui/slave/device", "<params><resultCode>500</resultCode></params>");
        ActivityController<LightingControlActivity> screen = Robolectric.buildActivity(LightingControlActivity.class).setup();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.lighting_empty).getVisibility());
        assertEquals(app().getString(R.string.lighting_sync_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zonesAreReplacedAndUnknownZonesIgnored() {
        LightController lights = LannorelApplication.getLightController();
        Device.event("/ui/smart/conf", ZONES);
        // A second configuration replaces the first, leaving the single zone Hall.
        Device.event("/ui/smart/conf", "<params><zones><number>1</number></zones><light><number>1</number></light>"
                + "<zone0><name>Hall</name><light0><type>1</type></light0></zone0></params>");
        assertEquals(1, lights.getZoneNames().size());
        assertEquals("Hall", lights.getZoneNames().get(0));

        final int[] updates = {0};
        lights.addListener(() -> updates[0]++);
        // Zone 5 does not exist. The listener still fires once, but Hall's light keeps level 0.
        Device.event("/ui/smart/data", "<params><zone>5</zone><zone5><light0><level>100</level></light0></zone5></params>");
        assertEquals("listeners hear even of an unknown zone", 1, updates[0]);
        assertEquals(0, lights.getLights(0).get(0).getLevel());

        // A report for zone 0 with no light levels leaves the light at 0.
        Device.event("/ui/smart/data", "<params><zone>0</zone></params>");
        List<ZoneRegistry.Light> hall = lights.getLights(0);
        assertEquals("no level reported is off", 0, hall.get(0).getLevel());
        // A fresh ZoneRegistry reports zero lights for a zone it does not have.
        assertEquals(0, new ZoneRegistry().getLightCount(3));
    }

    private static LannorelApplication app() {
        return (LannorelApplication) RuntimeEnvironment.getApplication();
    }

    private static RecyclerView list(ActivityController<LightingControlActivity> screen, int id) {
        return Device.laidOut((RecyclerView) screen.get().findViewById(id));
    }

    private static Button room(ActivityController<LightingControlActivity> screen, int position) {
        return (Button) list(screen, R.id.lighting_room_list).findViewHolderForAdapterPosition(position).itemView;
    }

    private static View light(ActivityController<LightingControlActivity> screen, int position) {
        return list(screen, R.id.lighting_light_list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger put on the dimmer, moved to x and let go. */
    private static void drag(SeekBar dimmer, float x) {
        // All three events share the same down time, with 10 ms steps between them. The press
        // starts at x = 1 at the bar's vertical middle, and the main looper is drained so the
        // resulting command is sent.
        long now = SystemClock.uptimeMillis();
        float y = dimmer.getHeight() / 2f;
        dimmer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        dimmer.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        dimmer.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
