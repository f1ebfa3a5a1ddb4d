// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.MobileAds: only the version getter the SDK calls.
package com.google.android.gms.ads;

public class MobileAds {
    private static final String VERSION = "22.6.0";

    public static String getVersionString() {
        return VERSION;
    }
}
