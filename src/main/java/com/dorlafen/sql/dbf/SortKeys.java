package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtil;

/**
 * Sort keys of collating sequences whose table is neither a byte map nor a two-level weight
 * table. CollationTables gives no such table, so the keys are those of MACHINE order: the text
 * bytes themselves.
 */
final class SortKeys {

    private SortKeys() {
    }

    /** The text cut or padded with blanks to length bytes. */
    static byte[] encode(byte[] text, int length) {
        byte[] key = new byte[length];
        // Text longer than length is cut: "ABCD" at 2 gives "AB", and "AB" at 4 gives "AB" and two
        // blanks.
        int n = Math.min(text.length, length);
        System.arraycopy(text, 0, key, 0, n);
        for (int i = n; i < length; i++)
            key[i] = ' ';
        return key;
    }

    /** The text of a key, without the zeros that end it. */
    static byte[] decode(byte[] key) {
        // Only trailing zero bytes are removed; a key that does not end in zeros comes back whole.
        return ArrayUtil.trimRight(key, (byte) 0);
    }
}
