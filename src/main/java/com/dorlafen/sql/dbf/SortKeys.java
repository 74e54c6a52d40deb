package com.dorlafen.sql.dbf;

/**
 * Sort keys of collating sequences whose table is neither a byte map nor a two-level weight
 * table. CollationTables gives no such table yet.
 */
final class SortKeys {

    private SortKeys() {
    }

    static byte[] encode(byte[] text, int length) {
        throw new UnsupportedOperationException("step 8: sort keys of a collating sequence");
    }

    static byte[] decode(byte[] key) {
        throw new UnsupportedOperationException("step 8: sort keys of a collating sequence");
    }
}
