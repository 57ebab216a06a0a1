/*
 * Holds one text string, set in the constructor and returned unchanged by getMessage; a null
 * passes through as given.
 */
package com.lannorel.lannorel_902x_android.model;

/**
 * Posted for /ui/center/text with the text of a message from the management centre.
 */
public class MessageEvent {
    private String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
