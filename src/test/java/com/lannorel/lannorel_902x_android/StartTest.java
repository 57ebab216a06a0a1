/*
 * Runs the app from its start as Robolectric builds it from the manifest. The application is
 * created before the test, the test starts the service the application asked for, and then it
 * builds the launch screen. The first test prints the launch screen's visible view tree and every
 * request the device received, then checks the request counts. The second shows that a synced
 * application skips the launch screen.
 */
package com.lannorel.lannorel_902x_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.lannorel.lannorel_902x_android.smart_control.service.SmarthomeService;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 1, and the README's start command: the app starts as Android starts it, from the manifest,
 * and prints what the launch screen shows and what the device received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLaunchVideoAfterServiceTalksToDevice() {
        // Taken first, so every request made from here on is counted.
        Device talk = new Device();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LannorelApplication);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // A registered network callback shows the application watches Wi-Fi on this API level.
        assertFalse("Wi-Fi is watched", shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        // Android creates the service that the application started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmarthomeService.class.getName(), started.getComponent().getClassName());
        // Created and started with the application's own intent and start id 1, as Android would.
        Robolectric.buildService(SmarthomeService.class, started).create().startCommand(0, 1);
        // Starting the service leaves a keeplive file in the files directory.
        assertTrue(new File(app.getFilesDir(), "keeplive").exists());

        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        VideoView video = (VideoView) launch.get().findViewById(R.id.launch_video);
        View welcome = launch.get().findViewById(R.id.welcome_wizard_start);
        assertTrue(video.isShown());
        assertFalse(welcome.isShown());
        // The video URI is compared only by its ending.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/2131230720"));

        System.out.println("Launch screen shows:");
        describe(launch.get().getWindow().getDecorView(), "  ");
        List<String> requests = talk.requests();
        System.out.println("The device received:");
        for (String request : requests) System.out.println("  " + request);
        // Exactly one keeplive and one setcfg request since the mark, with keeplive first and sent
        // as an XML document.
        assertEquals(1, talk.bodies("/talk/app/keeplive").size());
        assertEquals(1, talk.bodies("/talk/setcfg").size());
        assertTrue(requests.get(0).startsWith("talk request /talk/app/keeplive <?xml"));
    }

    @Test
    public void syncedStartGoesStraightHome() {
        // With the application marked synced, the launch screen starts HomeActivity and finishes
        // itself at once.
        LannorelApplication.getInstance().markSynced();
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.get().isFinishing());
    }

    private static void describe(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (!view.isShown()) return;
        // Ids whose top byte is 0x7f are the app's own resource ids, so only those are named and
        // other views print with no name.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A VideoView prints its URI instead of text.
        if (view instanceof VideoView) text = " playing " + shadowOf((VideoView) view).getVideoURIString();
        System.out.println(indent + view.getClass().getSimpleName() + name + text);
        // Children print two spaces deeper than their parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
