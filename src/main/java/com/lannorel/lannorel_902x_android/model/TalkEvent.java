/*
 * Holds an integer code and an optional text, both fixed once built since only getters follow.
 */
package com.lannorel.lannorel_902x_android.model;

/**
 * A call event from the device: its code, and for an incoming call the caller's host, which may
 * be null.
 */
public class TalkEvent {

    private int code;
    private String text;

    /**
     * Leaves text null, so getText() returns null for objects built this way.
     */
    public TalkEvent(int code) {
        this.code = code;
    }

    /**
     * Takes the host as given, so passing null here gives the same getText() result as the
     * one-argument constructor.
     */
    public TalkEvent(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

}
