package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtil;

/**
 * Compares index keys of the formats whose character keys follow the sort order of the table's
 * language driver (MDX).
 */
final class KeyComparer {

    private KeyComparer() {
    }

    /**
     * Compares aLen bytes of a at aOff with bLen bytes of b at bOff as ArrayUtil.compareRegions
     * does, with Integer.MAX_VALUE when b is a proper prefix of a. Keys are compared in the byte
     * order of the code page, which is the order of the index files this driver writes.
     *
     * @param codePage the language driver of the index, which no other sort order uses yet
     */
    static int compare(short codePage, byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        // codePage is not consulted here, so every language driver gets plain byte order and a key
        // sorts the same under any code page.
        return ArrayUtil.compareRegions(a, aOff, aLen, b, bOff, bLen);
    }
}
