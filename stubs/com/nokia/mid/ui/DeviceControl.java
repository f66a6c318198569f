package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (the phone's backlight), which no
 * registry serves. The host has no backlight: it keeps the last setting and does nothing.
 */
public class DeviceControl {
    private static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
