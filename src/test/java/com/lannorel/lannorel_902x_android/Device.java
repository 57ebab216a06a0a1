/*
 * Reads the request log as a list of lines and keeps, per instance, an index into it. requests
 * returns the lines after that index, bodies filters them by path, and clear moves the index to
 * the current end. Static helpers drive the app as Android would, by creating the service, handing
 * it started intents, clicking, laying out views and sending events. The service and click helpers
 * idle the main looper, so posted work runs before the test checks anything.
 */
package com.lannorel.lannorel_902x_android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixdavo.v700.talk;
import com.lannorel.lannorel_902x_android.smart_control.service.SmarthomeService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the intercom device's part in tests. The requests the device stand-in received are read
 * from the file named by TALK_LOG, which the build sets (one line a request: "talk request PATH
 * BODY"); the device's events are played through talk.event, as the native library would.
 */
public class Device {
    /**
     * Read from the environment when the class loads, so all instances share one file.
     */
    private static final Path FILE = Paths.get(System.getenv("TALK_LOG"));
    /**
     * The line count at construction, so an instance sees only requests logged after it was made.
     */
    private int start = all().size();

    /**
     * Static so runStartedServices can reach the service that startService made; startService must
     * run first.
     */
    private static SmarthomeService service;
    /**
     * Grows across calls and is never reset, so each start command gets a new id.
     */
    private static int startId;

    /** Creates the service as Android does for the application's startService. */
    public static SmarthomeService startService() {
        service = Robolectric.buildService(SmarthomeService.class).create().get();
        return service;
    }

    /** Hands the service each intent started for it since, as Android would, then idles. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents for other services are still taken off the queue, then dropped.
            if (SmarthomeService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        // Idling runs whatever onStartCommand posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the view; Android then runs what the tap posted. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out on a 480 x 800 screen, so that its rows exist. */
    public static <T extends View> T laidOut(T view) {
        // EXACTLY forces 480 by 800 whatever size the view asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /** Sends an event from the device and returns the app's answer. */
    public static String event(String name, String xml) {
        return talk.event(name, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The requests received since this log was made or last cleared. */
    public List<String> requests() {
        List<String> lines = all();
        // The lines from the mark to the end of the file as it is now, in a new list.
        return new ArrayList<>(lines.subList(start, lines.size()));
    }

    /** The requests to one path since the mark, each as its body. */
    public List<String> bodies(String path) {
        List<String> bodies = new ArrayList<>();
        // The trailing space makes the path match whole, so /talk/setcfg does not take lines for a
        // longer path that starts with it.
        String prefix = "talk request " + path + " ";
        for (String line : requests()) {
            if (line.startsWith(prefix)) bodies.add(line.substring(prefix.length()));
        }
        return bodies;
    }

    public void clear() {
        start = all().size();
    }

    private static List<String> all() {
        try {
            // A log file not yet written reads as empty, so a mark taken then is 0.
            return Files.exists(FILE) ? Files.readAllLines(FILE, StandardCharsets.UTF_8) : new ArrayList<String>();
        } catch (IOException e) {
            // An unreadable log fails the test instead of looking like an empty one.
            throw new AssertionError(e);
        }
    }
}
