package com.dorlafen.util;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Collating sequences of FoxPro compact index tags. The name of the sequence is stored in 8 bytes
 * at offset 494 of a tag header. The driver keeps keys in MACHINE order (0), the plain byte order
 * of the code page; a tag in another sequence (GENERAL and the national ones) orders its keys by
 * a weight table this driver doesn't have, so it can't be read or kept up to date.
 */
public final class CollationTables {

    /** The byte order of the code page: keys are stored untranslated. */
    public static final short MACHINE = 0;

    static final String MACHINE_NAME = "MACHINE";

    private CollationTables() {
    }

    /**
     * Reads the collating sequence name at off (8 bytes, zero padded). A blank name is MACHINE.
     *
     * @throws SQLException 40960 for any other sequence
     */
    public static short readCollationId(byte[] header, int off, String charset) throws SQLException {
        int end = off;
        // The name ends at the first zero byte, or after 8 bytes when there is none.
        while (end < off + 8 && header[end] != 0) {
            end++;
        }
        // Trimming accepts blank-padded names as well as zero-padded ones. The comparison below
        // ignores case.
        String name = StringCodec.decode(header, off, end - off, charset).trim();
        if (name.length() == 0 || MACHINE_NAME.equalsIgnoreCase(name)) {
            return MACHINE;
        }
        throw SQLState.SQLException("Index tags in collating sequence " + name + " aren't supported, only "
                + MACHINE_NAME + ": connect with loadIndices=false to use the table without its indexes.", 40960);
    }

    /**
     * The byte that pads character keys: blanks in the byte order of MACHINE, the sequence of
     * every tag readCollationId accepts. Other key types are padded with zeros. isNull selects the
     * pad of null keys rather than of blank text.
     */
    public static byte getPadByte(short collation, int sqlType, boolean isNull) {
        // Only the SQL type decides the pad. Binary keys get blanks, the same as text.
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
     * The translation table of a collating sequence: none, since MACHINE keys are the text bytes
     * themselves.
     */
    public static Object getSortTable(short collation) {
        return null;
    }
}
