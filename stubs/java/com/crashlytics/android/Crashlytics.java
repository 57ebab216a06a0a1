/*
 * Stand-in for the crash reporting kit, which is not served. It reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * The real class also offers static logging calls such as logException.
 */
public class Crashlytics extends Kit {
}
