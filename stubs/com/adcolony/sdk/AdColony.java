// Stand-in for the AdColony SDK's com.adcolony.sdk.AdColony: only the version getter the SDK calls.
package com.adcolony.sdk;

public class AdColony {
    private static final String VERSION = "4.8.0";

    public static String getSDKVersion() {
        return VERSION;
    }
}
