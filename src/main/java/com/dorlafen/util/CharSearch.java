package com.dorlafen.util;

import java.math.BigDecimal;

/**
 * Character searches: SQL LIKE patterns and character sequences, and numbers as fixed-width
 * text.
 */
public final class CharSearch {

    private CharSearch() {
    }

    /**
     * SQL LIKE: '%' matches any run of characters, '_' any one character, every other character
     * itself.
     */
    public static boolean like(String value, String pattern) {
        return like(value, 0, pattern, 0);
    }

    private static boolean like(String value, int v, String pattern, int p) {
        for (; p < pattern.length(); p++) {
            char c = pattern.charAt(p);
            if (c == '%') {
                // Each possible length of the run is tried against the rest of the pattern.
                for (int i = value.length(); i >= v; i--) {
                    if (like(value, i, pattern, p + 1)) {
                        return true;
                    }
                }
                return false;
            }
            // '_' needs a character to match, so "a_" doesn't match "a".
            if (v >= value.length() || (c != '_' && c != value.charAt(v))) {
                return false;
            }
            v++;
        }
        // Once the pattern is used up, the value must be used up too: "a" doesn't match "ab".
        return v == value.length();
    }

    /**
     * @return the first position at or after from where pattern occurs in text, or -1
     */
    public static int indexOf(char[] text, int from, char[] pattern) {
        // The bound keeps i + j inside text. An empty pattern matches at from whenever from <=
        // text.length.
        for (int i = from; i + pattern.length <= text.length; i++) {
            int j = 0;
            while (j < pattern.length && text[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The number as ASCII text with the given decimals, right-aligned in width bytes and padded on
     * the left with pad. A number too wide for the field gives width '*' bytes, as in a DBF
     * numeric field that overflows.
     */
    public static byte[] formatNumber(Number value, int width, int decimals, byte pad) {
        // The text is rounded half up and written without an exponent. For example 2.345 with 2
        // decimals in width 5, padded with ' ', gives " 2.35", and -1.5 with 0 decimals gives
        // "-2".
        String text = new BigDecimal(value.toString()).setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
        byte[] result = new byte[width];
        int start = width - text.length();
        for (int i = 0; i < width; i++) {
            // A negative start means the text is longer than the field, so every byte becomes '*'.
            if (start < 0) {
                result[i] = '*';
            } else {
                result[i] = i < start ? pad : (byte) text.charAt(i - start);
            }
        }
        return result;
    }
}
