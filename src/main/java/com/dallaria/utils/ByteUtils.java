/*
 * Reads a byte as 0..255, so (byte) 0xC8 gives 200 rather than -56.
 */
package com.dallaria.utils;

public class ByteUtils {
    public static int unsignedByte(byte b) {
        return b & 0xff;
    }
}
