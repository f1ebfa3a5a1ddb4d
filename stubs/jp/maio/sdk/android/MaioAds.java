// Stand-in for the maio SDK's jp.maio.sdk.android.MaioAds: only the version getter the SDK calls.
package jp.maio.sdk.android;

public class MaioAds {
    private static final String VERSION = "1.1.16";

    public static String getSdkVersion() {
        return VERSION;
    }
}
