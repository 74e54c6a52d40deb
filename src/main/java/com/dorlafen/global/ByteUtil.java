package com.dorlafen.global;

/**
 * The byte-array helpers of ArrayUtil under the names result sets use.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        return ArrayUtil.bytesEqual(a, b);
    }

    public static String toHex(byte[] a) {
        return ArrayUtil.toHex(a);
    }
}
