package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's own DeviceControl, which no registry serves.
 * It stands for the device: it makes no vibration and no backlight.
 */
public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }

    public static void setLights(int light, int level) {
    }
}
