// Stand-in for the Chartboost Helium SDK's com.chartboost.heliumsdk.HeliumSdk: only the version getter the SDK calls.
package com.chartboost.heliumsdk;

public class HeliumSdk {
    private static final String VERSION = "4.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
