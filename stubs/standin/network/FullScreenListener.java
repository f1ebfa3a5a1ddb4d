// Part of the stand-in ad network (not a real SDK): interstitial / rewarded callbacks, reported on
// the main thread.
package standin.network;

public interface FullScreenListener {
    void onLoaded();

    void onFailed(String error);

    void onShown();

    void onClicked();

    void onReward(boolean granted);

    void onClosed();

    /** Sent after onLoaded for unit ids "bid_<price>[...]". */
    default void onBid(double price, String requestId, String bidJson) {
    }
}
