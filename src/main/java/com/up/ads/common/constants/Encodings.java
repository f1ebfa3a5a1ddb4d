/*
 * Charset name constant for byte and string conversions.
 */
package com.up.ads.common.constants;

public class Encodings {
    public static final String CHARSET = "UTF-8";
}
