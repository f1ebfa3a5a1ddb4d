/*
 * Holds one ad unit's configuration as public mutable fields filled in by callers, and derives
 * from them a placement key that serves as the unit's identity. buildPlacementId picks, by ad type
 * and then by network key, which single field (placement, instance, sub, app, slot or ext id, or
 * list index) is joined to the network name. equals and hashCode both compare only that key, so
 * two units that differ in every other field but share the key count as the same unit in sets and
 * maps.
 */
package com.up.ads.adtype;

import android.text.TextUtils;

import java.util.Objects;

public class AdUnitInfo {

    public AdType adType;
    public String networkName;
    public String publisherId;
    public String adUnitId;
    public String appKey;
    public String secret;
    public String slotId;
    public String token;
    public String title;
    public String label;
    public String sortKey;
    public String price;
    public long expireTime;
    public int excludeGroup;
    public String campaignId;
    public String clickUrl;
    public String extraUrl;
    public String adUrl;
    public int index;
    public String cacheKey;
    public String placementId;
    public int version = 1;
    public String sessionId;

    public String appId;
    public String subId;

    public String region;
    public String language;
    public String ext;
    public String instanceId;
    public String bidId;

    public boolean enabled;

    public String rawJson, appSecret, apiKey, sdkKey, clientId, spaceId, unitId, layout, vungleIds,
            vendorAdUnitId, rewardId, zoneId, mediaId, placementName, location, targetUrl;
    public boolean autoLoad;
    public int initLevel;
    /** The unit's position in its config list. */
    public int priority;

    /**
     * Only the ad type is set here; every other field keeps its Java default (null, 0 or false)
     * until assigned, apart from version, which starts at 1.
     */
    public AdUnitInfo(AdType type) {
        adType = type;
    }

    /**
     * Requires networkName to be non-null for interstitial and reward-video units, since equals is
     * called on it; for other types the name is returned unchanged, even if null. Unknown network
     * keys also fall through to the bare network name. The key is rebuilt on every call, so
     * changing a field changes the unit's equality and hash.
     */
    public String buildPlacementId(){
        String id = networkName;

        if(adType == AdType.BANNER || adType == AdType.RECTANGLE){
            // banners and rectangles use the network name as is
        }else if(adType == AdType.INTERSTITIAL){
            // Example: network admob with placementId p7 gives admob_p7; a null placementId gives
            // admob_null, because string concatenation does not reject null.
            if(networkName.equals(AdNetwork.ADMOB.getValue())
                    || networkName.equals(AdNetwork.FACEBOOK.getValue())
                    || networkName.equals(AdNetwork.VK.getValue())){
                id = networkName + "_" + placementId;
            }else if(networkName.equals(AdNetwork.UNITY.getValue())
                    || networkName.equals(AdNetwork.VUNGLE.getValue())){
                id = networkName + "_" + instanceId;
            }else if(networkName.equals(AdNetwork.AMAZON.getValue() )){
                id = networkName;
            }else if(networkName.equals(AdNetwork.CHARTBOOST.getValue())
                    || networkName.equals(AdNetwork.CHARTBOOST_N.getValue())){
                id = networkName + "_" + subId;
            }else if(networkName.equals(AdNetwork.MAIO.getValue())
                    || networkName.equals(AdNetwork.APPLOVIN.getValue())
                    || networkName.equals(AdNetwork.ADCOLONY.getValue())){
                id = networkName + "_" + appId;
            }else if(networkName.equals(AdNetwork.NEND.getValue())){
                // Nend is keyed by list position, so moving a unit changes its key; index 2 gives
                // nend_2.
                id = networkName + "_" + index;
            }else if(networkName.equals(AdNetwork.PLAYABLEADS.getValue())
                    || networkName.equals(AdNetwork.PLAYABLEADS_INNER.getValue())){
                id = networkName + "_" + slotId;
            }else if(networkName.equals(AdNetwork.ADMOB_R.getValue())){
                // Every admob_reward_interstitial unit gets this same fixed key, so all such units
                // compare equal to each other.
                id = "admob_reward_video";
            }else if(networkName.equals(AdNetwork.FACEBOOK_R.getValue())){
                id = "facebook_rd_" + placementId;
            }else if(networkName.equals(AdNetwork.IRONSOURCE.getValue())){
                // Writes 0 back into instanceId when it is empty, so the first call changes the
                // object; an empty id then yields ironsource_i_0.
                if(TextUtils.isEmpty(instanceId))
                    instanceId = "0";
                id = AdNetwork.IRONSOURCE.getValue() + "_i_" + instanceId;
            }else if(networkName.equals(AdNetwork.IRONSOURCE_R.getValue())){
                if(TextUtils.isEmpty(instanceId))
                    instanceId = "0";
                // Uses the same ironsource_r_ prefix as the reward-video ironsource branch, so an
                // ironsource_reward_interstitial unit with instance 3 and an ironsource
                // reward-video unit with instance 3 both give ironsource_r_3 and are equal.
                id = AdNetwork.IRONSOURCE.getValue() + "_r_" + instanceId;
            }
        }else if(adType == AdType.REWARDVIDEO){
            if(networkName.equals(AdNetwork.PLAYABLEADS.getValue())
                    || networkName.equals(AdNetwork.PLAYABLEADS_INNER.getValue())){
                // Playable networks use the bare name here, so all reward-video units of one such
                // network share a single key.
                id = networkName;
            }else if(networkName.equals(AdNetwork.CHARTBOOST.getValue())
                    || networkName.equals(AdNetwork.CHARTBOOST_N.getValue())) {
                id = networkName + "_" + subId;
            }else if(networkName.equals(AdNetwork.VUNGLE.getValue())
                    || networkName.equals(AdNetwork.UNITY.getValue())){
                id = networkName + "_" + instanceId;
            }else if(networkName.equals(AdNetwork.IRONSOURCE.getValue())) {
                if(TextUtils.isEmpty(instanceId))
                    instanceId = "0";
                id = networkName + "_r_" + instanceId;
            }else if(networkName.equals(AdNetwork.VK.getValue())){
                id = networkName + "_" + placementId;
            }else if(networkName.equals(AdNetwork.NEND.getValue())){
                id = networkName + "_" + index;
            }else if(networkName.equals(AdNetwork.MAIO.getValue())
                    || networkName.equals(AdNetwork.APPLOVIN.getValue())
                    || networkName.equals(AdNetwork.ADCOLONY.getValue())){
                id = networkName + "_" + appId;
            }else if(networkName.equals(AdNetwork.ADMOB.getValue())){
                // This is the same fixed key as admob_reward_interstitial interstitials, so those
                // units and admob reward-video units compare equal.
                id = "admob_reward_video";
            }else if(networkName.equals(AdNetwork.ADMOB_NEW.getValue())){
                id = "admob_new_" + ext;
            }else if(networkName.equals(AdNetwork.FACEBOOK.getValue())){
                id = "facebook_rd_" + placementId;
            }
        }

        return id;
    }

    @Override
    public String toString() {
        // Returns the label, which stays null unless a caller sets it.
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null or any non-AdUnitInfo; otherwise both keys are rebuilt and
        // compared, which may also fill in an empty ironSource instanceId on either object.
        boolean ret = false;
        if(obj instanceof AdUnitInfo){
            AdUnitInfo affInfo = (AdUnitInfo) obj;
            ret = buildPlacementId().equals(affInfo.buildPlacementId());
        }

        return ret;
    }

    /**
     * Follows equals: units with the same placement key hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(buildPlacementId());
    }
}
