package com.up.ads.unity;

/**
 * State shared with the Unity side.
 */
public class BaseProxy {
    /**
     * The game activity's Configuration.orientation: 1 portrait, 2 landscape, 0 not known yet.
     */
    public static int sActivityOrentation = 0;
}
