/*
 * Forty-four string constants, ADS_KEY_1 through ADS_KEY_44 with no gaps. Each value is the
 * constant's own name, so ADS_KEY_12 holds "ADS_KEY_12".
 */
package com.up.ads.strings;

/**
 * Entries of ActivityLifecycleTracker's ignore lists. Nothing reads those lists, so each entry
 * holds its own name.
 */
public class AdsConstants {
    /**
     * As compile-time constants these values are copied into the classes that use them, so
     * changing one needs those classes rebuilt. A renamed constant needs its string changed too,
     * to keep name and value equal.
     */
    public static final String ADS_KEY_1 = "ADS_KEY_1";
    public static final String ADS_KEY_2 = "ADS_KEY_2";
    public static final String ADS_KEY_3 = "ADS_KEY_3";
    public static final String ADS_KEY_4 = "ADS_KEY_4";
    public static final String ADS_KEY_5 = "ADS_KEY_5";
    public static final String ADS_KEY_6 = "ADS_KEY_6";
    public static final String ADS_KEY_7 = "ADS_KEY_7";
    public static final String ADS_KEY_8 = "ADS_KEY_8";
    public static final String ADS_KEY_9 = "ADS_KEY_9";
    /**
     * From ten on the suffix has two digits; ADS_KEY_1 and ADS_KEY_10 are still different strings,
     * even though one is a prefix of the other.
     */
    public static final String ADS_KEY_10 = "ADS_KEY_10";
    public static final String ADS_KEY_11 = "ADS_KEY_11";
    public static final String ADS_KEY_12 = "ADS_KEY_12";
    public static final String ADS_KEY_13 = "ADS_KEY_13";
    public static final String ADS_KEY_14 = "ADS_KEY_14";
    public static final String ADS_KEY_15 = "ADS_KEY_15";
    public static final String ADS_KEY_16 = "ADS_KEY_16";
    public static final String ADS_KEY_17 = "ADS_KEY_17";
    public static final String ADS_KEY_18 = "ADS_KEY_18";
    public static final String ADS_KEY_19 = "ADS_KEY_19";
    public static final String ADS_KEY_20 = "ADS_KEY_20";
    public static final String ADS_KEY_21 = "ADS_KEY_21";
    public static final String ADS_KEY_22 = "ADS_KEY_22";
    public static final String ADS_KEY_23 = "ADS_KEY_23";
    public static final String ADS_KEY_24 = "ADS_KEY_24";
    public static final String ADS_KEY_25 = "ADS_KEY_25";
    public static final String ADS_KEY_26 = "ADS_KEY_26";
    public static final String ADS_KEY_27 = "ADS_KEY_27";
    public static final String ADS_KEY_28 = "ADS_KEY_28";
    public static final String ADS_KEY_29 = "ADS_KEY_29";
    /**
     * The pattern is uniform, so any entry can be checked by comparing its value with its own
     * name.
     */
    public static final String ADS_KEY_30 = "ADS_KEY_30";
    public static final String ADS_KEY_31 = "ADS_KEY_31";
    public static final String ADS_KEY_32 = "ADS_KEY_32";
    public static final String ADS_KEY_33 = "ADS_KEY_33";
    public static final String ADS_KEY_34 = "ADS_KEY_34";
    public static final String ADS_KEY_35 = "ADS_KEY_35";
    public static final String ADS_KEY_36 = "ADS_KEY_36";
    public static final String ADS_KEY_37 = "ADS_KEY_37";
    public static final String ADS_KEY_38 = "ADS_KEY_38";
    public static final String ADS_KEY_39 = "ADS_KEY_39";
    public static final String ADS_KEY_40 = "ADS_KEY_40";
    public static final String ADS_KEY_41 = "ADS_KEY_41";
    public static final String ADS_KEY_42 = "ADS_KEY_42";
    public static final String ADS_KEY_43 = "ADS_KEY_43";
    /**
     * ADS_KEY_44 is the last; a new entry would continue as ADS_KEY_45 with the same self-named
     * value.
     */
    public static final String ADS_KEY_44 = "ADS_KEY_44";
}
