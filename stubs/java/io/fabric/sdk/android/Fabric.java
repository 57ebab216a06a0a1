/*
 * Stand-in for the crash reporting SDK's entry point, which is not served: the called members
 * only. It starts nothing and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Ignores its arguments and returns a new object each call; the real one keeps a shared
     * instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
