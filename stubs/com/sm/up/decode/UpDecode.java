// Stand-in for the maker's text codec library (com.sm.up.decode.UpDecode): encodes the config and
// the request/reply bodies with a key. Own format: UTF-8 text behind a marker and a CRC32, XORed
// with a SHA-256 keystream of the key, then URL-safe Base64 without padding or line breaks.
package com.sm.up.decode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;

public class UpDecode {
    private static final String DEFAULT_KEY = "standin-default-key";
    private static final byte[] MARKER = {'U', '1'};
    private static final int HEADER = MARKER.length + 4;

    /** Returns "" for null or empty text. A null key means the default key. */
    public static String encodeTextForString(String text, String key) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(HEADER + plain.length);
        buf.put(MARKER).putInt((int) crc(plain)).put(plain);
        byte[] data = buf.array();
        xor(data, key);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Returns "" for null, empty or undecodable text, or text encoded with another key. */
    public static String decodeTextForString(String text, String key) {
        if (text == null || text.trim().isEmpty()) {
            return "";
        }
        byte[] data;
        try {
            data = Base64.getUrlDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            return "";
        }
        if (data.length <= HEADER) {
            return "";
        }
        xor(data, key);
        ByteBuffer buf = ByteBuffer.wrap(data);
        if (buf.get() != MARKER[0] || buf.get() != MARKER[1]) {
            return "";
        }
        int sum = buf.getInt();
        byte[] plain = new byte[buf.remaining()];
        buf.get(plain);
        return (int) crc(plain) == sum ? new String(plain, StandardCharsets.UTF_8) : "";
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    // Keystream block i = SHA-256(key bytes + i), applied in place.
    private static void xor(byte[] data, String key) {
        byte[] k = (key == null ? DEFAULT_KEY : key).getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] block = null;
            for (int i = 0; i < data.length; i++) {
                int pos = i % 32;
                if (pos == 0) {
                    sha.update(k);
                    block = sha.digest(ByteBuffer.allocate(4).putInt(i / 32).array());
                }
                data[i] ^= block[pos];
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
