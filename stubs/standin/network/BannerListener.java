// Part of the stand-in ad network (not a real SDK): banner callbacks, reported on the main thread.
package standin.network;

public interface BannerListener {
    void onLoaded();

    void onFailed(String error);

    void onClicked();
}
