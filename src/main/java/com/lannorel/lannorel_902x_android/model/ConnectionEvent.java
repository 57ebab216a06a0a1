/*
 * A plain value object for the event bus: the link state is set once in the constructor and only
 * read afterwards, since no setter exists.
 */
package com.lannorel.lannorel_902x_android.model;

/**
 * Posted for /ui/slave/device: whether the link to the intercom device is up.
 */
public class ConnectionEvent {

    private boolean connected;

    public ConnectionEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
