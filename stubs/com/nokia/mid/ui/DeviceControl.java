/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. Vibration and lights
 * belong to the phone: here they have no effect.
 */
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int frequency, long duration) {
    }

    public static void setLights(int num, int level) {
    }
}
