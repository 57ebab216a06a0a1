/*
 * Resets two static library fields by reflection, then runs the normal application start. Every
 * test's application therefore begins with no default EventBus and with click debouncing enabled.
 */
package com.lannorel.lannorel_902x_android;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;
import org.greenrobot.eventbus.EventBus;

/**
 * Robolectric keeps one sandbox for all tests and does not reset statics: the application installs
 * a new default EventBus on every start, and a click left un-idled must not swallow later ones.
 */
public class TestLannorelApplication extends LannorelApplication {

    @Override
    public void onCreate() {
        try {
            Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
            defaultInstance.setAccessible(true);
            // Clearing the static lets a new default bus be installed; this must come before
            // super.onCreate, which installs it.
            defaultInstance.set(null, null);
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            // A true flag lets the first click of each test through.
            enabled.set(null, true);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails startup at once instead of letting state leak
            // between tests.
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
