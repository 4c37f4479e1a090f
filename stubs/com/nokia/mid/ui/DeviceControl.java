package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which is not in the MicroEmulator jars. The emulator has
 * no backlight, so setting the lights only records the level.
 */
public final class DeviceControl {

    private static int lightLevel;

    private DeviceControl() {
    }

    /**
     * Sets light number num (0 = display backlight) to level 0..100.
     */
    public static void setLights(int num, int level) {
        if (num == 0) {
            lightLevel = level;
        }
    }
}
