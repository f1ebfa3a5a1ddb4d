/*
 * SDK version and keys shared by requests; SDK_VERSION also goes into NetUtils' User-Agent header,
 * and ASYNC_ID_KEY backs DeviceKeys.ADVERTISING_ID.
 */
package com.up.ads.core.constants;

public class SdkConstants {
    public static final String SDK_VERSION = "1.0.0";
    /** Keys of EventReporter.config and extras that the requests send. */
    public static final String ASYNC_ID_KEY = "gaid";
    public static final String CONFIG_ID_KEY = "device_id";
    public static final String EXTRA_ID_KEY = "uid";
    public static final String URL_SEGMENT_KEY = "pkg";
    public static final String URL_SUB_SEGMENT_KEY = "sdk_ver";
    public static final String PATH_SEPARATOR = "/";
    public static final String VERSION_PATH = "/";
}
