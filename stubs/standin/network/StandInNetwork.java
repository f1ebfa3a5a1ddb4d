// Stand-in ad network (not a real SDK, not rebuilt): what the mediation adapters call to load a
// banner view or a full-screen ad. Loads answer on the main looper after LOAD_DELAY_MS; a unit id
// starting with "fail" gets no fill, "hang" (full-screen) no answer, "bid_<price>" also a bid.
package standin.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class StandInNetwork {
    public static final long LOAD_DELAY_MS = 50;
    public static final String NO_FILL = "no fill";

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Returns the view at once; it reports loaded or failed shortly after. */
    public static StandInBannerView loadBanner(Context ctx, String networkName, String unitId, BannerListener l) {
        StandInBannerView view = new StandInBannerView(ctx, networkName, l);
        view.load(unitId);
        return view;
    }

    public static StandInFullScreenAd loadFullScreen(Context ctx, String networkName, String unitId, boolean rewarded,
                                                     FullScreenListener l) {
        StandInFullScreenAd ad = new StandInFullScreenAd(networkName, unitId, rewarded, l);
        ad.load();
        return ad;
    }

    static boolean fails(String unitId) {
        return unitId == null || unitId.startsWith("fail");
    }

    /** The price of a "bid_<price>[_...]" unit id, or -1 for any other id. */
    static double bidPrice(String unitId) {
        if (unitId == null || !unitId.startsWith("bid_")) {
            return -1;
        }
        String rest = unitId.substring(4);
        int end = rest.indexOf('_');
        try {
            return Double.parseDouble(end < 0 ? rest : rest.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    static String bidJson(String networkName, String unitId, double price, String requestId) {
        try {
            return new JSONObject().put("network", networkName).put("unit_id", unitId)
                    .put("price", price).put("request_id", requestId).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
