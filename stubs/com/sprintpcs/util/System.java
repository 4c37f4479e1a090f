package com.sprintpcs.util;

import java.util.Hashtable;

/**
 * Stand-in for the Sprint handset API's System class, which is not in the MicroEmulator jars. The emulator
 * has no device settings, so values are only kept in memory.
 */
public final class System {

    private static final Hashtable settings = new Hashtable();

    private System() {
    }

    public static void setSystemSetting(String name, String value) {
        settings.put(name, value);
    }
}
