package com.lannorel.lannorel_902x_android.model;

/**
 * Immutable holder for one string, which may be null if null was passed in.
 */
public class Label {
    private String label;

    public Label(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
