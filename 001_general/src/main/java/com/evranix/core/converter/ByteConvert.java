package com.evranix.core.converter;

import java.nio.charset.StandardCharsets;

/**
 * Conversions from raw bytes.
 */
public class ByteConvert {

    /**
     * Text of the first size bytes, read as ASCII.
     */
    public static String bytes2String(byte[] bytes, int size) {
        // Bytes above 127 decode to the replacement character. size must not exceed bytes.length.
        return new String(bytes, 0, size, StandardCharsets.US_ASCII);
    }
}
