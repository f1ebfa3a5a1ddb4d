/*
 * Plain data holder with public fields for one inner ad; StrategyConfig keeps a list of them.
 */
package com.up.ads.adtype.model;

/**
 * One entry of the config's inner-ads list.
 */
public class InnerAdInfo {
    public String name, pkg, title, desc, icon, detail, apk, file, md5, thumb, showUrl, clickUrl, ext, tag;
    public long versionCode, sizeBytes, updateTime;
    public int order, weight, level;
}
