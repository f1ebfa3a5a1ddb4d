/*
 * Bare public fields; IconAd reads only link, showUrl, clickUrl, apk and pkg.
 */
package com.up.ads.wrapper.icon;

/**
 * One entry of the config's icon-ads list.
 */
public class IconAdInfo {
    public String name, pkg, title, desc, link, apk, md5, showUrl, clickUrl, ext, tag, show;
    public long size, updateTime;
    public int order, weight, level;
}
