/*
 * Ignores its data and key, so every input gives the same result.
 */
package com.up.ads.strings;

/**
 * Backs the StringTable getters, which nothing calls. It decodes nothing.
 */
class StringDecoder {

    static String decode(int[] data, int key) {
        return "";
    }
}
