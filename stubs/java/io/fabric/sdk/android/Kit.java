/*
 * Stand-in for the crash reporting SDK's kit type, which is not served. It reports nothing.
 */
package io.fabric.sdk.android;

/**
 * Declares no abstract members; the real Kit requires getVersion, getIdentifier and
 * doInBackground.
 */
public abstract class Kit {
}
