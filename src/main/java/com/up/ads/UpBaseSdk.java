/*
 * Holds a fixed build-flavor answer and the global reporting switch that EventReporter.send
 * checks; reporting starts on, and setIsOpenReporting(false) turns every later send into a no-op.
 */
package com.up.ads;

/**
 * Build flavor and reporting switch shared by the SDK.
 */
public class UpBaseSdk {
    private static volatile boolean openReporting = true;

    /**
     * This build is the domestic flavor: requests do not wait for an advertising id.
     */
    public static boolean baseFlavorIsForeign() {
        return false;
    }

    public static void setIsOpenReporting(boolean open) {
        openReporting = open;
    }

    public static boolean isOpenReporting() {
        return openReporting;
    }
}
