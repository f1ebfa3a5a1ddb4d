// Stand-in for the Unity Ads SDK's com.unity3d.ads.UnityAds: only the version getter the SDK calls.
package com.unity3d.ads;

public class UnityAds {
    private static final String VERSION = "4.9.2";

    public static String getVersion() {
        return VERSION;
    }
}
