// Stand-in for the ironSource SDK's com.ironsource.mediationsdk.utils.IronSourceUtils: only the version getter the SDK calls.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    private static final String VERSION = "7.7.0";

    public static String getSDKVersion() {
        return VERSION;
    }
}
