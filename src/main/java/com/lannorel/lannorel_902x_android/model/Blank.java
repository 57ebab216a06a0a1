/*
 * Empty model class with only a no-argument constructor.
 */
package com.lannorel.lannorel_902x_android.model;

public class Blank {
    public Blank() {
    }
}
