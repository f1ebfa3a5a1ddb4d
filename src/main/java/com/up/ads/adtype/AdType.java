/*
 * Ad kinds; a constant's name begins the keys ParallelLoader builds.
 */
package com.up.ads.adtype;

public enum AdType {
    BANNER, RECTANGLE, INTERSTITIAL, REWARDVIDEO, ICON
}
