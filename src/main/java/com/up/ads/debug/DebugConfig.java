/*
 * Global debug flag, off at start; volatile, so a change made on one thread is seen by readers on
 * other threads.
 */
package com.up.ads.debug;

/**
 * The debug switch the config's debug flag sets.
 */
public class DebugConfig {
    private static volatile boolean enabled = false;

    public static boolean isDebug() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
