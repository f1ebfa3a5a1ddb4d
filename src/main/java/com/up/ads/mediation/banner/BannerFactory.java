/*
 * Maps a network name to a banner adapter. Every known network gets the same adapter class, which
 * reads its network from the unit when it loads.
 */
package com.up.ads.mediation.banner;

import android.content.Context;

import com.up.ads.adtype.AdNetwork;
import com.up.ads.mediation.banner.adapter.BannerAdapter;
import com.up.ads.mediation.banner.adapter.NetworkBannerAdapter;

public class BannerFactory {

    /**
     * A new adapter for a network name of AdNetwork, null for any other name.
     */
    public static BannerAdapter create(Context context, String networkName) {
        for (AdNetwork network : AdNetwork.values()) {
            // Comparing from the enum side means a null name finds no match and returns null
            // instead of throwing.
            if (network.getValue().equals(networkName)) {
                return new NetworkBannerAdapter(context);
            }
        }
        return null;
    }
}
