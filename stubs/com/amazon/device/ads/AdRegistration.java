// Stand-in for the Amazon Publisher Services SDK's com.amazon.device.ads.AdRegistration: only the version getter the SDK calls.
package com.amazon.device.ads;

public class AdRegistration {
    private static final String VERSION = "9.9.0";

    public static String getVersion() {
        return VERSION;
    }
}
