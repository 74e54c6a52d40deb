package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.StringCodec;
import com.dorlafen.sql.common.Money;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

class IdxIndexFile extends DbfIndex {

    static final int NOT_SET = -1;

    // constants
    protected static final int PAGE_SIZE = 512; // file page size in bytes
    protected static final int BUFFER_SIZE = 512;

    // data members
    protected int entrySize = 0; // index entry size in bytes
    protected int entriesPerPage = 0; // number of index entries in a page
    protected int flags = 0;
    protected int languageId = 0;

    // private data members
    private int cachedCodePage = -80298029;
    private boolean dirty = false;
    private int freeListHead = 0; // free pages list
    private int nextOffset = 0; // next page offset

    // the same two sizes under the names IdxIndexNode uses
    protected int slotSize = 0, maxEntries = 0;

    // where the header is read and written: keyOffset
    protected int headerOffset;

    // the key length (kept by setKeyLength as well) and the index type (kept in type as well)
    protected int recordLength, pointerSize;

    /**
     * Unknown key type codes give a maximum size of 0.
     */
    protected long getMaxFileSize(int keyType) {
        switch (keyType) {
            default:
                return 0;
            case 1:
            case 2:
            case 32:
            case 128:
            case 2048:
                return 0x7ffffffe; // 2147483646
            case 4:
            case 64:
            case 1024:
                return 0x40000000;
            case 8:
            case 16:
            case 256:
                return 999999999;
            case 512:
                return 0x3ffffffe; // 1073741822
        }
    }

    /**
     * Unknown key type codes give a chunk size of 1024.
     */
    protected int getChunkSize(int keyType) {
        switch (keyType) {
            default:
                return 1024;
            case 1:
            case 2:
            case 32:
            case 128:
            case 512:
            case 2048:
                return 1;
            case 4:
            case 64:
            case 1024:
                return 0x3fffffff; // 1073741823
            case 8:
            case 16:
            case 256:
                return 2;
        }
    }

    protected int getPageSize() {
        return PAGE_SIZE;
    }

    protected int getKeyType() {
        // The sentinel means the type code has not been looked up yet, so the lookup runs once and
        // is then cached.
        if (cachedCodePage == -80298029)
            cachedCodePage = TypeUtil.getTypeCode(stateTable);
        return cachedCodePage;
    }

    // returns a page offset, taken from the free list or newly allocated
    protected synchronized int getCount() throws SQLException {

        int recno;

        // A new page is also allocated when the free list is empty (-1) or when ascending is set.
        if (freeListHead == -1 || ascending) {

            // allocate a new page at the end of the file
            recno = allocate(512);

            // The next free offset moves one 512-byte page past the new page and is stored in
            // header bytes 8..11.
            nextOffset = recno + 512;
            ByteCodec.writeIntLE(nextOffset, rawBytes, 8, 4);
            dirty = true;

        } else {

            // reuse the free page
            recno = freeListHead;
            // Only one free page is tracked, so handing it out leaves the list empty; -1 is stored
            // in header bytes 4..7.
            freeListHead = -1;
            ByteCodec.writeIntLE(freeListHead, rawBytes, 4, 4);
            dirty = true;
        }

        return recno;
    }

    // sets the free list head
    protected synchronized void setPosition(int offset) {

        // The header is marked dirty only when the head actually changes.
        if (freeListHead != offset) {
            freeListHead = offset;
            ByteCodec.writeIntLE(freeListHead, rawBytes, 4, 4);
            dirty = true;
        }
    }

    // writes file header
    protected synchronized boolean seek(boolean check) throws SQLException {
        // Returns true only when the cached header was written; it is written at headerOffset,
        // never elsewhere.
        if (dirty) {
            getFile().writeAt(headerOffset, rawBytes);
            dirty = false;
            return true;
        } else
            return false;
    }

    protected void evaluate(ExternalSorter sorter) throws SQLException {
        ((IdxIndexNode) lockHandler).bulkLoad(sorter);
    }

    protected IdxIndexFile(RandomAccessStore[] data, int metaSize, int cmdSize, byte[] columnTypes,
            int pointerSize, String compareValue, short firstIndexField) throws SQLException {
        // open() must run before setDefault, because the header supplies statementIndex when no
        // column types are given.
        super(data, metaSize, cmdSize, columnTypes, pointerSize, compareValue, firstIndexField);
        headerOffset = keyOffset;
        open();
        if (columnTypes == null)
            setIndexName((Object) statementIndex);
    }

    protected void open() throws SQLException {

        // read the file and parse the header
        rawBytes = new byte[512];
        getFile().readAt(headerOffset, rawBytes);

        // read constant attributes
        size = ByteCodec.readIntLE(rawBytes, 0, 4);
        freeListHead = ByteCodec.readIntLE(rawBytes, 4, 4); // free list head
        nextOffset = ByteCodec.readIntLE(rawBytes, 8, 4); // next page offset
        setKeyLength(recordLength = ByteCodec.readIntLE(rawBytes, 12, 2)); // record length
        // Each entry is the key plus a 4-byte pointer, after the 12-byte node header; for example,
        // recordLength 10 gives 14-byte entries and 500 / 14 = 35 per page.
        entrySize = recordLength + 4;
        entriesPerPage = 500 / entrySize;
        slotSize = entrySize;
        maxEntries = entriesPerPage;
        flags = rawBytes[14];

        // set pointer size
        if ((flags & 4) != 0)
            pointerSize = 4;
        else if ((flags & 1) != 0)
            pointerSize = 2;
        else
            pointerSize = 1;
        type = pointerSize;

        // free list end marked with zero
        if (freeListHead == 0)
            freeListHead = -1;

        // check next page offset
        int actualFileSize = (int) getFile().size();

        // An offset more than one page away from the real file size is recomputed on a page
        // boundary; for example, size 2000 gives 1488 / 512 * 512 + 512 = 1536.
        if (nextOffset == 0 || nextOffset > actualFileSize + 512 || nextOffset < actualFileSize - 512)
            nextOffset = (actualFileSize - 512) / 512 * 512 + 512;

        // read language id
        languageId = rawBytes[15];

        nullFlags = new boolean[] { false };

        indices = new int[] { recordLength };

        // read the zero-terminated name at offset 16
        int offset = 16;
        // The name stops at the first zero byte and never runs past offset 236 into the comment
        // area.
        while (offset < 236 && rawBytes[offset] != (byte) 0)
            offset++;

        if (offset > 16)
            statementIndex = StringCodec.decode(rawBytes, 16, offset - 16, charset);

        // read the FOR expression
        if ((flags & 8) != 0) {
            offset = 236;
            while (offset < 456 && rawBytes[offset] != (byte) 0)
                offset++;
            if (offset > 236)
                statementIndex2 = StringCodec.decode(rawBytes, 236, offset - 236, charset);
        }

        // parse the index expressions
        parseIndexExpressions(charset, true);

        // create the lock handler
        lockHandler = new IdxIndexNode(this);
    }

    /**
     * transform the object to a byte array to store on disk.
     * 
     * @param width the length of the key in bytes;
     * @param obj the value to encode;
     * @param userCharset the charset used for conversion;
     * @return byte array in the given length.
     */
    protected byte[] computeKeyBytes(int width, Object obj, String userCharset) throws SQLException {
        // Keys are encoded so that comparing the bytes as unsigned values follows the order of the
        // values.
        return encodeValue(getKeyType(), obj, width, userCharset);
    }

    private static final byte[] encodeValue(int internalType, Object value, int targetWidth, String customCharset)
            throws SQLException {

        // Nulls are all zero bytes of the target width. For type 91 only the first byte is set to
        // 0x80.
        if (value == null) {
            // nulls are less than zeros
            byte[] array = new byte[targetWidth];
            switch (internalType) {
                default:
                    break;
                case 91: // Types.DATE
                    array[0] = Byte.MIN_VALUE;
                    break;
            }
            return array;
        }

        switch (internalType) {

            case Types.BIT: // BOOLEAN
                byte[] bout = new byte[1];
                if (ValueConverter.toBoolean(value))
                    bout[0] = (byte) 'T';
                else
                    bout[0] = (byte) 'F';
                return bout;

            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                // Flipping the sign bit makes negatives sort below non-negatives; for example, 5
                // becomes 0x80000005 and -1 becomes 0x7fffffff.
                int ngative = ValueConverter.toInt(value, customCharset);
                if (ngative >= 0)
                    ngative |= 0x80000000;
                else
                    ngative &= 0x7fffffff;
                return ByteCodec.intToBytes(ngative);

            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                double dvalue = ValueConverter.toDouble(value, customCharset, null);
                byte[] dbyte = NumericCodec.packDouble(dvalue);
                // The top bit of the first byte is taken as the sign. Positives get it set;
                // negatives have every byte inverted, so larger magnitudes sort lower.
                if ((dbyte[0] & 0x80) == 0)
                    dbyte[0] |= 0x80; // always positive
                else {
                    // complement code
                    for (int i = 0; i < dbyte.length; i++)
                        dbyte[i] ^= 0xff;
                }
                return dbyte;

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                byte[] base256 = ValueConverter.toBytes(value, customCharset);
                // Strings are cut to targetWidth or padded with spaces (32) up to it.
                if (base256.length == targetWidth)
                    return base256;
                else {
                    byte[] array = new byte[targetWidth];
                    int length = base256.length <= targetWidth ? base256.length : targetWidth;
                    for (int i = 0; i < length; i++)
                        array[i] = base256[i];
                    for (int i = length; i < targetWidth; i++)
                        array[i] = (byte) 32;
                    return array;
                }

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP: // DATETIME, TIMESTAMP
                long millis = DateUtil.dateToTicks(ValueConverter.toUtilDate(value, customCharset));
                // A zero tick count is left at zero, and so it encodes as 0x8000000000000000.
                if (millis != 0) {
                    if (internalType == Types.TIMESTAMP) {
                        // This is the number of seconds within the day; for example, 90061000 ms
                        // gives day 1 and 3661 seconds.
                        long seconds = millis % 86400000L / 1000L;
                        long ms = seconds * 116480L / 86399L;
                        // The scaled value is divided by 10, and it rounds up only when the
                        // dropped digit is 8 or 9.
                        ms = (ms % 10L) > 7L ? ((ms / 10L) + 1L) : (ms / 10L);
                        ms += 4702495534168932352L + seconds * 24855L;
                        millis = ms + (millis / 86400000L << 31);
                    } else
                        millis = 4702495534168932352L + (millis / 86400000L << 31);
                }
                long lout;
                // Non-negative values get the sign bit set; negative ones are bit-inverted so they
                // sort below.
                if (millis >= 0L)
                    lout = millis | 0x8000000000000000L;
                else
                    lout = ~millis;
                return ByteCodec.longToBytes(lout);

            case Types.BIGINT:
            case 1112: // money
                long amount = value instanceof Money ? ((Money) value).getValue()
                        : ValueConverter.toLong(value, customCharset);
                long mout;
                // The same sign-bit flip as for integers, done over 64 bits.
                if (amount >= 0L)
                    mout = amount | 0x8000000000000000L;
                else
                    mout = amount & 0x7fffffffffffffffL;
                return ByteCodec.longToBytes(mout);
        }

        throw SQLState.SQLException(
                "Failed to transfer class " + value.getClass().getName() + ": " + value
                        + " to byte[] because data type is " + internalType + ".",
                139264);
    }

}
