package com.lannorel.lannorel_902x_android.model;

/**
 * Immutable holder for a single boolean, fixed when the object is built.
 */
public class Flag {

    private boolean flag;

    public Flag(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
