package com.dorlafen.util;

import com.dorlafen.global.StringCodec;

/**
 * Turns the collating sequence id of a compact FoxPro index tag into the name bytes stored at
 * offset 494 of its header (the reverse of CollationTables.readCollationId).
 */
public final class ShortCodec {

    private ShortCodec() {
    }

    /** The name of the sequence: MACHINE, the only one CollationTables gives an id. */
    public static byte[] toBytes(short collation) {
        // Latin-1 gives one byte per character, so the 7 bytes of MACHINE fit the 8-byte field
        // that readCollationId reads.
        return StringCodec.encodeString(CollationTables.MACHINE_NAME, "ISO8859_1");
    }
}
