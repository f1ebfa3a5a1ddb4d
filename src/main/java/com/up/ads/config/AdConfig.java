/*
 * Base for a placement's config: subclasses add their type and settings, while this class holds
 * the name, the enabled switch, the trigger settings, the unit list and the load limit. Parsers
 * fill it through the setters; strategies read units through getAffInfos, whose copy protects the
 * stored list, though the AdUnitInfo objects inside it are shared.
 */
package com.up.ads.config;

import com.up.ads.adtype.AdType;
import com.up.ads.adtype.AdUnitInfo;
import com.up.ads.manager.trigger.TriggerParam;

import java.util.ArrayList;

/**
 * One placement of the config: its name, switch, trigger settings and ad units in config order.
 */
public abstract class AdConfig {
    private String placement;
    /**
     * A placement stays enabled unless the config switches it off.
     */
    private boolean enabled = true;
    private TriggerParam triggerParam;
    private final ArrayList<AdUnitInfo> affInfos = new ArrayList<AdUnitInfo>();
    protected int maxCount = -1;

    public abstract AdType getAdType();

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return placement;
    }

    /**
     * getConfigName, getName and getPlacement all return the same field.
     */
    public String getConfigName() {
        return placement;
    }

    public String getName() {
        return placement;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTriggerParam(TriggerParam triggerParam) {
        this.triggerParam = triggerParam;
    }

    public TriggerParam getStrategy() {
        return triggerParam;
    }

    /** A unit's priority is its position in the config list. */
    public void setAffInfos(ArrayList<AdUnitInfo> list) {
        // Replaces rather than appends: units from an earlier setAffInfos call are dropped.
        affInfos.clear();
        affInfos.addAll(list);
        for (int i = 0; i < affInfos.size(); i++) {
            // Writes into the caller's objects, numbering them 0, 1, 2 and so on in list order; a
            // unit given to two placements keeps the priority from the last call.
            affInfos.get(i).priority = i;
        }
    }

    /** A copy: a strategy may clear what it is given. */
    public ArrayList<AdUnitInfo> getAffInfos() {
        return new ArrayList<AdUnitInfo>(affInfos);
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    /** How many high-price groups load at once: the config's max count, -1 for no limit. */
    public int getLoadLimit() {
        return maxCount;
    }

    /**
     * Base configs have no slot delay and allow every network type.
     */
    public long getSlotDelay() {
        return 0;
    }

    public boolean isWifiOnly() {
        return false;
    }
}
