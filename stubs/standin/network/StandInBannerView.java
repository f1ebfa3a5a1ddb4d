// Part of the stand-in ad network (not a real SDK): the banner, a plain solid placeholder showing
// the network's name. A click reports onClicked once loaded.
package standin.network;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StandInBannerView extends TextView {
    private final String networkName;
    private final BannerListener listener;
    private Runnable pending;
    private boolean loaded;
    private boolean destroyed;

    StandInBannerView(Context context, String networkName, BannerListener listener) {
        super(context);
        this.networkName = networkName;
        this.listener = listener;
        setText(networkName);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        int hash = networkName == null ? 0 : networkName.hashCode();
        setBackgroundColor(Color.HSVToColor(new float[]{Math.floorMod(hash, 360), 0.6f, 0.7f}));
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded && !destroyed && listener != null) {
                    listener.onClicked();
                }
            }
        });
    }

    void load(final String unitId) {
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (destroyed || listener == null) {
                    return;
                }
                if (StandInNetwork.fails(unitId)) {
                    listener.onFailed(StandInNetwork.NO_FILL);
                } else {
                    loaded = true;
                    listener.onLoaded();
                }
            }
        };
        StandInNetwork.MAIN.postDelayed(pending, StandInNetwork.LOAD_DELAY_MS);
    }

    public String getNetworkName() {
        return networkName;
    }

    public boolean isLoaded() {
        return loaded && !destroyed;
    }

    /** Cancels a pending load, drops the view from its parent; no callback follows. */
    public void destroy() {
        destroyed = true;
        if (pending != null) {
            StandInNetwork.MAIN.removeCallbacks(pending);
            pending = null;
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
