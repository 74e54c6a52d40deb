package com.dorlafen.util;

import com.dorlafen.global.StringCodec;

import java.sql.Types;

/**
 * Collating sequences of FoxPro compact index tags. The name of the sequence is stored in 8 bytes
 * at offset 494 of a tag header; only MACHINE (0), the plain byte order, has no translation table.
 */
public final class CollationTables {

    /** The byte order of the code page: keys are stored untranslated. */
    public static final short MACHINE = 0;

    static final String MACHINE_NAME = "MACHINE";

    private CollationTables() {
    }

    /**
     * Reads the collating sequence name at off (8 bytes, zero padded). A blank name is MACHINE.
     */
    public static short readCollationId(byte[] header, int off, String charset) {
        int end = off;
        while (end < off + 8 && header[end] != 0) {
            end++;
        }
        String name = StringCodec.decode(header, off, end - off, charset).trim();
        if (name.length() == 0 || MACHINE_NAME.equalsIgnoreCase(name)) {
            return MACHINE;
        }
        throw new UnsupportedOperationException("step 8: collating sequence " + name);
    }

    /**
     * The byte that pads character keys: blanks in the byte order of MACHINE. Other key types are
     * padded with zeros. isNull selects the pad of null keys rather than of blank text.
     */
    public static byte getPadByte(short collation, int sqlType, boolean isNull) {
        if (collation != MACHINE) {
            throw new UnsupportedOperationException("step 8: collating sequence " + collation);
        }
        switch (sqlType) {
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
            return (byte) ' ';
        default:
            return 0;
        }
    }

    /**
     * The translation table of a collating sequence: null for MACHINE, whose keys are the text
     * bytes themselves.
     */
    public static Object getSortTable(short collation) {
        if (collation == MACHINE) {
            return null;
        }
        throw new UnsupportedOperationException("step 8: collating sequence " + collation);
    }
}
