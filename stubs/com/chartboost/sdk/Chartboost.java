// Stand-in for the Chartboost SDK's com.chartboost.sdk.Chartboost: only the version getter the SDK calls.
package com.chartboost.sdk;

public class Chartboost {
    private static final String VERSION = "9.6.0";

    public static String getSDKVersion() {
        return VERSION;
    }
}
