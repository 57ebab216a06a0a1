package com.lannorel.lannorel_902x_android.model;

/**
 * Pairs an int code with optional text.
 */
public class Tagged {

    private int code;
    private String text;

    /**
     * Leaves text null, so getText() returns null for objects built this way.
     */
    public Tagged(int code) {
        this.code = code;
    }

    public Tagged(int code, String text) {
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
