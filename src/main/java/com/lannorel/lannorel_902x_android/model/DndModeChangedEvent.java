/*
 * The event is a bare signal with no fields, so receiving it is the whole message.
 */
package com.lannorel.lannorel_902x_android.model;

/**
 * Posted when the do-not-disturb timeout has turned do-not-disturb off. Carries no state.
 */
public class DndModeChangedEvent {

    public DndModeChangedEvent() {
    }
}
