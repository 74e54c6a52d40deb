/*
 * Reads and maintains the 1024-byte header of a single-key DBF index file in one of two layouts,
 * VERSION_MARKER and VERSION_ALT, and turns key values into fixed-width byte strings. The
 * constructor calls open(), which checks the version, reads key length, node size, key type, free
 * or last block and the name and expression strings, and then builds the DbfIndexNode that does
 * the node work. Block allocation (getCount) and release (setPosition) change the in-memory header
 * and set a dirty flag; seek() later writes the header back. The synchronized methods guard the
 * shared freeBlock, lastBlock and modified state.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.Money;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;
import java.util.Date;

class DbfIndexHeader extends DbfIndex {
    final static byte VERSION_MARKER = 82;
    final static byte VERSION_ALT = -127;

    private int keyDecimals;
    /**
     * Defaults to 1024 until open() reads the node size from the header.
     */
    protected int itemSize = 1024;
    protected byte version;
    private byte[] collationBytes;
    /**
     * A byte offset of the one remembered free block, or NO_BLOCK.
     */
    private int freeBlock = 0;
    private int lastBlock = 0;
    private boolean modified = false;
    /**
     * -80298029 means no key type was read from the header; getKeyType then computes it lazily.
     */
    private int keyType3 = -80298029;
    protected int headerOffset = 0;
    final static int NO_BLOCK = -1;
    protected int recordCount = 0;
    /** The most keys a node holds (recordCount), and the node size (itemSize), as DbfIndexNode names them. */
    protected int nodeCapacity, blockSize;
    /** The bytes of one node entry in nodes of the VERSION_ALT layout. */
    protected int entryStride = 0;
    // 2 for a unique index, 1 otherwise: the index type, kept in type as well
    private int keyMode;

    protected long getMaxFileSize(int dataType) {
        // Data types come in three groups with fixed size limits; any other value gets 0.
        switch (dataType) {
        case 1:
        case 2:
        case 32:
        case 128:
        case 2048:
            return 2147483646L;
        case 4:
        case 64:
        case 512:
        case 1024:
            return 1073741824L;
        case 8:
        case 16:
        case 256:
            return 999999999L;
        }
        return 0L;
    }

    protected int getChunkSize(int dataType) {
        switch (dataType) {
        case 1:
        case 2:
        case 32:
        case 128:
        case 2048:
            return 1;
        case 4:
        case 64:
        case 512:
        case 1024:
            return 1073741823;
        case 8:
        case 16:
        case 256:
            return 2;
        }
        // Data types outside the three groups get a chunk size of 1024.
        return 1024;
    }

    protected int getItemSize() {
        return itemSize;
    }

    protected int getPageSize() {
        return itemSize;
    }

    protected int getKeyType() {
        // Header key codes other than the five that open() recognizes leave the sentinel, so the
        // type comes from the table state on first use and is then cached.
        if (keyType3 == -80298029) {
            keyType3 = TypeUtil.keyTypeOf(stateTable);
        }
        return keyType3;
    }

    // Reuses the free block if there is one, otherwise allocates a new block at the end of the file
    protected synchronized int getCount() throws SQLException {
        int block;
        // In ascending mode the free block is never reused, so every block comes from the end of
        // the file. The header is only marked modified here; seek() writes it. Blocks are stored
        // in item units at offset 4, as open() reads them: the free block of VERSION_MARKER files
        // (0 for none), the last block of the other version; VERSION_MARKER files keep no last
        // block.
        if (freeBlock == -1 || ascending) {
            // A new block is taken from the end of the file, and lastBlock becomes its end. For
            // example, with itemSize 1024 and a block at 4096, lastBlock is 5120 and the header
            // gets 5.
            block = allocate(itemSize);
            lastBlock = block + itemSize;
            if (version != VERSION_MARKER)
                ByteCodec.writeInt(lastBlock / itemSize, rawBytes, 4, 4);
            modified = true;
        } else {
            // Reusing the free block empties the slot, so the next call allocates again unless
            // setPosition has stored another block first.
            block = freeBlock;
            freeBlock = -1;
            if (version == VERSION_MARKER)
                ByteCodec.writeInt(0, rawBytes, 4, 4);
            modified = true;
        }
        return block;
    }

    /**
     * Only one free block is remembered, and a later call replaces it. The header is marked dirty
     * only when the value changes; only VERSION_MARKER files store it.
     */
    protected synchronized void setPosition(int recordOffset) {
        if (freeBlock != recordOffset) {
            freeBlock = recordOffset;
            if (version == VERSION_MARKER)
                ByteCodec.writeInt(freeBlock / itemSize, rawBytes, 4, 4);
            modified = true;
        }
    }

    protected synchronized boolean seek(boolean forceWrite) throws SQLException {
        // In ascending mode a forced call bumps the two-byte counter at offset 10 of a
        // VERSION_MARKER header and writes just those bytes to the file straight away, whether or
        // not the header is dirty.
        if (ascending && forceWrite && version == VERSION_MARKER) {
            int updateCount = ByteCodec.readInt(rawBytes, 10, 2) + 1;
            ByteCodec.writeInt(updateCount, rawBytes, 10, 2);
            getFile().writeRangeAt(keyOffset + 10, rawBytes, 10, 2);
        }
        if (modified) {
            // The whole header buffer goes back to its place in the file; the true result tells
            // the caller a write happened.
            getFile().writeAt(keyOffset, rawBytes);
            modified = false;
            return true;
        }
        return false;
    }

    protected void evaluate(ExternalSorter keySource) throws SQLException {
        ((DbfIndexNode) lockHandler).bulkLoad(keySource);
    }

    protected DbfIndexHeader(RandomAccessStore[] stores, int nullIndicator, int decimals, byte[] storageBytes, int keyStart, String indexName, short ordinal) throws SQLException {
        super(stores, nullIndicator, decimals, storageBytes, keyStart, indexName, ordinal);
        // The header is parsed during construction, so every later method can rely on version,
        // itemSize and lockHandler.
        open();
    }

    protected void open() throws SQLException {
        rawBytes = new byte[1024];
        // One 1024-byte read covers both layouts, which hold data up to offset 1023.
        getFile().readAt(keyOffset, rawBytes);
        version = rawBytes[0];
        // DbfIndexNode tells the node layout by keyType: 'R' (VERSION_MARKER) or the other one.
        keyType = version;
        // The version byte must repeat at offset 512; a mismatch or any other version is rejected.
        if (rawBytes[512] != version)
            throw SQLState.SQLException("Unknown index file version", 786691);
        else
            switch (version) {
            case -127:
            case 82:
                // Bit 0 of byte 1 selects keyMode 2, a unique index. Bit 1 of the same byte marks it
                // descending (see nullFlags).
                if ((rawBytes[1] & 1) != 0) {
                    keyMode = 2;
                } else {
                    keyMode = 1;
                }
                type = keyMode;
                int sqlType;
                // The key type code sits at offset 4 in VERSION_MARKER headers and at offset 20 in
                // the other layout.
                if (version == VERSION_MARKER)
                    sqlType = 4;
                else
                    sqlType = 20;
                switch (rawBytes[sqlType]) {
                case 67:
                    keyType3 = 12;
                    break;
                case 68:
                    keyType3 = 91;
                    break;
                case 73:
                    keyType3 = 4;
                    break;
                case 76:
                    keyType3 = -7;
                    break;
                case 78:
                    keyType3 = 2;
                    break;
                default:
                    break;
                }
                if (version == VERSION_MARKER) {
                    setKeyLength(ByteCodec.readInt(rawBytes, 2, 1));
                    if (keyType3 == 2)
                        keyDecimals = ByteCodec.readInt(rawBytes, 3, 1);
                    itemSize = ByteCodec.readInt(rawBytes, 8, 2);
                    size = ByteCodec.readInt(rawBytes, 16, 4) * itemSize;
                    freeBlock = ByteCodec.readInt(rawBytes, 4, 4) * itemSize;
                    // 0 in the header means there is no free block.
                    if (freeBlock == 0)
                        freeBlock = NO_BLOCK;
                    recordCount = ByteCodec.readInt(rawBytes, 24, 4);
                    lastBlock = ByteCodec.readInt(rawBytes, 4, 4) * itemSize;
                    int fileSize = (int) getFile().size();
                    // A last block that is 0 or more than one item away from the file size is
                    // replaced by the file size rounded down to whole items. For example, 5000
                    // bytes with itemSize 1024 gives 4096.
                    if (lastBlock == 0 || lastBlock > fileSize + itemSize || lastBlock < fileSize - itemSize)
                        lastBlock = fileSize / itemSize * itemSize;
                    int nameEnd;
                    // The index name is NUL-terminated from offset 82, ending before 512 at the
                    // latest; an empty name leaves statementIndex as it was.
                    for (nameEnd = 82; nameEnd < 512 && rawBytes[nameEnd] != 0; ++nameEnd)
                        ;
                    if (nameEnd > 82)
                        statementIndex = StringCodec.decodeRange(rawBytes, 82, nameEnd - 82, charset);
                    int exprEnd;
                    // The key expression runs from 538 until a NUL byte, ending before 738 at the
                    // latest.
                    for (exprEnd = 538; exprEnd < 738 && rawBytes[exprEnd] != 0; ++exprEnd)
                        ;
                    if (exprEnd > 538)
                        statementIndex2 = StringCodec.decodeRange(rawBytes, 538, exprEnd - 538, charset);
                } else {
                    setKeyLength(ByteCodec.readInt(rawBytes, 2, 1));
                    keyDecimals = ByteCodec.readInt(rawBytes, 3, 1);
                    lastBlock = ByteCodec.readInt(rawBytes, 4, 4) * itemSize;
                    int fileSize = (int) getFile().size();
                    if (lastBlock == 0 || lastBlock > fileSize + itemSize || lastBlock < fileSize - itemSize)
                        lastBlock = fileSize / itemSize * itemSize;
                    itemSize = ByteCodec.readInt(rawBytes, 8, 2);
                    entryStride = ByteCodec.readInt(rawBytes, 24, 4);
                    recordCount = ByteCodec.readInt(rawBytes, 28, 4);
                    int nameEnd;
                    // In this layout the name starts at 32 and ends before 452, and the expression
                    // may reach offset 767.
                    for (nameEnd = 32; nameEnd < 452 && rawBytes[nameEnd] != 0; ++nameEnd)
                        ;
                    if (nameEnd > 32)
                        statementIndex = StringCodec.decodeRange(rawBytes, 32, nameEnd - 32, charset);
                    int exprEnd;
                    for (exprEnd = 538; exprEnd < 768 && rawBytes[exprEnd] != 0; ++exprEnd)
                        ;
                    if (exprEnd > 538)
                        statementIndex2 = StringCodec.decodeRange(rawBytes, 538, exprEnd - 538, charset);
                }
                if (keyType3 == 12)
                    collationBytes = ArrayUtil.copyRange(rawBytes, 768, 256);
                nullFlags = new boolean[]{(rawBytes[1] & 2) != 0};
                indices = new int[]{keyLength};
                parseIndexExpressions(charset, true);
                // These copies are set just before DbfIndexNode is built with this header.
                nodeCapacity = recordCount;
                blockSize = itemSize;
                lockHandler = new DbfIndexNode(this);
                return;
            default:
                throw SQLState.SQLException("Unknown index file version", 786691);
            }
    }

    protected byte[] computeKeyBytes(int keyLength, Object object, String s) throws SQLException {
        // Uses the header key type when one was recognized, otherwise the lazily computed type.
        return convertToBytes(getKeyType(), object, keyLength, s);
    }

    // Keys are encoded so that an unsigned byte comparison gives the value order
    private static final byte[] convertToBytes(int sqlType, Object object, int keyLength, String s) throws SQLException {
        if (object == null) {
            // A null becomes keyLength zero bytes; date keys (91) also get 0x80 as their first
            // byte.
            byte[] buf = new byte[keyLength];
            switch (sqlType) {
            case 91:
                buf[0] = Byte.MIN_VALUE;
                return buf;
            default:
                return buf;
            }
        }
        switch (sqlType) {
        case -7: {
            byte[] buf = new byte[1];
            if (ValueConverter.toBoolean(object))
                buf[0] = 1;
            else
                buf[0] = 0;
            return buf;
        }
        case -6:
        case -5:
        case 4:
        case 5: {
            int value = ValueConverter.toInt(object, s);
            // Flipping the sign bit makes negatives sort below positives as unsigned bytes. For
            // example, 5 becomes 0x80000005 and -1 becomes 0x7FFFFFFF.
            if (value >= 0)
                value |= 0x80000000;
            else
                value &= 0x7fffffff;
            return ByteCodec.intToBytes(value);
        }
        case -2:
        case -3:
        case -4:
        case -1:
        case 1:
        case 12: {
            byte[] buf = ValueConverter.toBytes(object, s);
            // Byte strings are cut to keyLength or padded with byte 32. For example, two bytes
            // with keyLength 4 give those bytes followed by 32, 32.
            if (buf.length == keyLength)
                return buf;
            int copyLength = buf.length <= keyLength ? buf.length : keyLength;
            byte[] buf2 = new byte[keyLength];
            int index;
            for (index = 0; index < copyLength; ++index)
                buf2[index] = buf[index];
            for (index = copyLength; index < keyLength; ++index)
                buf2[index] = 32;
            return buf2;
        }
        case 6:
        case 7:
        case 8:
        case 2:
        case 3: {
            byte[] buf = NumericCodec.packDouble(ValueConverter.toDouble(object, s, null));
            // A first byte with its top bit clear gets that bit set; otherwise every byte is
            // inverted.
            if ((buf[0] & 0x80) == 0) {
                buf[0] |= 0x80;
            } else {
                for (int index = 0; index < buf.length; ++index)
                    buf[index] = (byte) (buf[index] ^ 0xff);
            }
            return buf;
        }
        case 91:
        case 92:
        case 93: {
            long key = DateUtil.toMillis(ValueConverter.toUtilDate(object, s));
            // A time of 0 ms skips the day arithmetic and stays 0 before the sign flip.
            if (key != 0L) {
                // Day number in the upper bits, scaled time of day below for timestamps
                if (sqlType == 93) {
                    long seconds = key % 86400000L / 1000L;
                    // Worked example at noon: seconds is 43200, scaled is 43200 * 116480 / 86399 =
                    // 58311, and its last digit 1 is not above 7, so rounded is 5831.
                    long scaled = seconds * 116480L / 86399L;
                    long rounded;
                    if (scaled % 10L > 7L)
                        rounded = scaled / 10L + 1L;
                    else
                        rounded = scaled / 10L;
                    key = (key / 86400000L << 31) + (4702495534168932352L + (seconds * 24855L + rounded));
                } else {
                    key = (key / 86400000L << 31) + 4702495534168932352L;
                }
            }
            // Same sign-bit flip as for ints, on 64 bits; negative keys are fully inverted.
            if (key >= 0L)
                key |= Long.MIN_VALUE;
            else
                key = ~key;
            return ByteCodec.longToBytes(key);
        }
        case 1112: {
            // Money values give their stored long directly; anything else is converted to a scaled
            // long first.
            long value = object instanceof Money ? ((Money) object).getValue() : ValueConverter.toScaledLong(object, s);
            if (value >= 0L)
                value |= Long.MIN_VALUE;
            else
                value &= Long.MAX_VALUE;
            return ByteCodec.longToBytes(value);
        }
        default:
            // Any key type not listed above fails, with the value's class and the type code in the
            // message.
            throw SQLState.SQLException("Failed to transfer class " + object.getClass().getName() + ": " + object + " to byte[] because data type is " + sqlType + ".", 139264);
        }
    }
}
