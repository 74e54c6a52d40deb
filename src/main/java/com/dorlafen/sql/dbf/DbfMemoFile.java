/*
 * Reads and writes memo values kept in a companion file beside a DBF table. openTableOfType picks
 * the sibling file by extension and records a format number in its flags. The constructor opens
 * the store, refines that number from header signatures, and reads the block count and block size
 * from the header. readMemoField turns a block number into a byte offset and decodes the block by
 * format number and field type. writeField locks the file and serializes the value, then reserves
 * space at the end through allocateBlocks and writes a block header and the data; blockCount is
 * shared state that allocateBlocks and flushBlocks keep in step with the count word at offset 0.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ReadOnlyBlob;
import com.dorlafen.sql.ReadOnlyClob;
import com.dorlafen.storage.ByteRangeMap;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.StoreFactory;
import com.dorlafen.util.DateUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

/**
 * Each instance owns one open store for its memo file until close; close, resize and writeField
 * are synchronized on the instance, while readMemoField and flushBlocks are not.
 */
class DbfMemoFile {

    // The actural object that does the file access.
    protected RandomAccessStore memoFile = null;

    /** File that embedded memo fields are stored in. */
    protected StorageFile table = null;

    /** Size of the buffer to use. */
    protected int bufferSize;

    /** Number of blocks currently in the memo file. */
    protected int blockCount;

    /** Actual block size for memo files. */
    protected int blockSize;

    private static final int MEMO_NONE = 0x0000;
    private static final int MEMO_ONE = 0x0001;
    private static final int MEMO_TWO = 0x0002;

    private static final int FORMAT_DBASE = 0x0000;
    private static final int FORMAT_FOXPRO = 0x0002;

    /**
     * Block-type values matched by readMemoField for formats 1, 3, 5, 6 and 7; FLAG_128 is also a
     * block type storeValue can assign for format 6.
     */
    private static final int FLAG_8 = 0x0008;
    private static final int FLAG_32 = 0x0020;
    private static final int FLAG_128 = 0x0080;
    private static final int FLAG_1024 = 0x0400;
    private static final int FLAG_32768 = 0x8000;

    /**
     * Block-type numbers for typed values; storeValue writes TYPE_1002, TYPE_TRUE, TYPE_FALSE,
     * TYPE_SHORT, TYPE_INT and TYPE_1016 for formats 5 and 7, and readMemoField maps each one it
     * matches back to a value.
     */
    private static final int TYPE_1002 = 1002;
    private static final int TYPE_1003 = 1003;
    private static final int TYPE_1004 = 1004;
    private static final int TYPE_1005 = 1005;
    private static final int TYPE_1006 = 1006;
    private static final int TYPE_TRUE = 1007;
    private static final int TYPE_FALSE = 1008;
    private static final int TYPE_1009 = 1009;
    private static final int TYPE_1010 = 1010;
    private static final int TYPE_1011 = 1011;
    private static final int TYPE_SHORT = 1012;
    private static final int TYPE_1013 = 1013;
    private static final int TYPE_INT = 1014;
    private static final int TYPE_1015 = 1015;
    private static final int TYPE_1016 = 1016;
    private static final int TYPE_1017 = 1017;
    private static final int TYPE_1018 = 1018;

    /**
     * Tag bytes that precede each element of a serialized array; decodeValue reads one before each
     * element, and writeValue emits tags 0, 3, 5, 7, 9, 12, 14, 25 and 26.
     */
    private static final byte KIND_NULL = 0;
    private static final byte KIND_BYTE = 1;
    private static final byte KIND_CHAR = 2;
    private static final byte KIND_SHORT = 3;
    private static final byte KIND_INT4 = 4;
    private static final byte KIND_INT5 = 5;
    private static final byte KIND_BYTES = 0x7;
    private static final byte KIND_DOUBLE = 0x9;
    private static final byte KIND_INT10 = 10;
    private static final byte KIND_BOOL = 11;
    private static final byte KIND_ARRAY = 12;
    private static final byte KIND_DATE = 14;
    private static final byte KIND_INT15 = 15;
    private static final byte KIND_CHAR17 = 17;
    private static final byte KIND_CHAR18 = 18;
    private static final byte KIND_SHORT19 = 19;
    private static final byte KIND_INT20 = 20;
    private static final byte KIND_INT21 = 21;
    private static final byte KIND_NULL24 = 24;
    private static final byte KIND_TRUE25 = 25;
    private static final byte KIND_FALSE26 = 26;
    private static final byte KIND_MAP27 = 27;
    private static final byte KIND_LONG28 = 28;
    private static final byte KIND_LONG29 = 29;
    private static final byte KIND_SHORT30 = 30;
    private static final byte KIND_INT31 = 31;
    private static final byte KIND_INT32 = 32;
    private static final byte KIND_LONG33 = 33;

    private boolean dirty;
    /**
     * Memo field type given at construction, or 140 when isChar is set; it selects the block
     * layout whenever the format number matches none of the typed formats.
     */
    private int fieldType;

    /**
     * Releases the store if the object is collected without an explicit close; a repeated close
     * does nothing because close clears memoFile.
     */
    protected void finalize() throws SQLException {
        close();
    }

    protected synchronized void close() throws SQLException {
        try {
            Throwable t = null;
            if (memoFile != null) {
                memoFile.close();
                // Clearing both references makes any later close, including the one from finalize,
                // a no-op.
                memoFile = null;
                table = null;
            }
            if (t != null) {
                throw t;
            }
        } catch (Throwable ct) {
            // Any Throwable from closing, checked or not, is rethrown unchanged through
            // sneakyThrow, so it can leave this method even if it is not an SQLException.
            throw sneakyThrow(ct);
        }
    }

    /**
     * Lock flags passed to lockRegion: a fixed mask when the memo format number is 2, and 0 for
     * every other format.
     */
    protected long getFileFlags() {
        long flags = 0;
        switch (table.getFlags()) {
            case 2:
                flags = 0xEFFFFFFEL;
                break;
        }
        return flags;
    }

    /**
     * Lock block type for lockRegion: 2 for format 2, 1 for every other format.
     */
    protected int getBlockType() {
        int type = 1;
        switch (table.getFlags()) {
            case 2:
                type = 2;
                break;
        }
        return type;
    }

    protected LockHandle openMemoFile(boolean isRead, int timeout) throws SQLException {
        try {
            // The caller must hand the returned handle to LockHandle.release. Any SQLException
            // from lockRegion is replaced by a new one that reports the file as locked by another
            // process, built without the original exception.
            return memoFile.lockRegion(null, getFileFlags(), getBlockType(), isRead, timeout);
        } catch (SQLException e) {
            throw SQLState.SQLException(
                "Memo file " + memoFile + " has been locked by another process",
                721152);
        }
    }

    /**
     * Utility routine to create a new representation of the file that holds
     * memo fields associated with this table. The memo file may not actually
     * exist.
     *
     * @param table the table the memo file belongs to
     * @param memoType the requested memo format
     * @return the memo file, with the detected memo format set as its flags
     */
    protected static final StorageFile openTableOfType(DbfTable table, int memoType) throws SQLException {
        StorageFile result = null;

        // A table whose file type is 2 always uses format 3 and therefore looks for a .dct
        // sibling, whatever memoType was passed.
        if (table.getFileType() == 2) {
            memoType = 3;
        }

        String ext;
        // Formats 2, 3 and 4 have their own extensions; any other number, including 0 and 1, looks
        // for .fpt.
        switch (memoType) {
            case 2:
                ext = "dbt";
                break;
            case 3:
                ext = "dct";
                break;
            case 4:
                ext = "smt";
                break;
            default:
                ext = "fpt";
                break;
        }
        result = table.getFile().sibling(ext);
        // An existing file with no requested format (0) is taken as format 1; any other requested
        // number stands.
        if (result.isPlainFile()) {
            if (memoType == 0) {
                memoType = 1;
            }
        } else {
            // When the chosen file is missing and the format is not 2, a .dbt sibling is tried. If
            // that is also missing, the format becomes 0 and result still names the missing first
            // file. For example, memoType 0 on a table with only a .dbt file yields the .dbt file
            // with flags 2.
            if (memoType != 2) {
                // fall back to a .dbt memo file
                StorageFile dbt = table.getFile().sibling("dbt");
                if (dbt.isPlainFile()) {
                    memoType = 2;
                    result = dbt;
                } else {
                    memoType = 0;
                }
            }
        }
        // The format number travels with the file in its flags; the constructor and every read and
        // write path switch on it.
        result.setFlags(memoType);

        return result;
    }

    /**
     * Creates the memo file in memory, as a wrapper to the physical file.
     *
     * @param fieldType
     *            The memo field type.
     * @param isChar
     *            forces the field type 140.
     * @param table
     *            a StorageFile for the memo file.
     * @throws SQLException
     *             if problems accessing the memo file.
     */
    protected DbfMemoFile(int fieldType, boolean isChar, StorageFile table, int fileOpenMode, int flags,
                          ConnectionSettings settings) throws SQLException {
        this.fieldType = fieldType;
        // isChar replaces the given type with 140, which shares its header and block layout with
        // 139 and 203.
        if (isChar) {
            this.fieldType = 140;
        }
        this.table = table;
        this.memoFile = StoreFactory.open(table, fileOpenMode, flags, settings);

        // 22 bytes covers the furthest header field read below, the two-byte block size at offset
        // 20.
        byte[] buffer = new byte[22];
        // Only format 1 is probed for signatures, and only when the file is at least 512 bytes, so
        // a shorter format 1 file keeps format 1.
        if (table.getFlags() == 1) {
            if (memoFile.size() >= 512) {
                // Seven bytes at offset 8 are compared with the text SIxMemo; a match switches the
                // format to 6.
                memoFile.readRangeAt(8, buffer, 0, 7);

                if (buffer[0x0] == 'S' && buffer[0x1] == 'I' && buffer[0x2] == 'x'
                    && buffer[0x3] == 'M' && buffer[0x4] == 'e' && buffer[0x5] == 'm'
                    && buffer[0x6] == 'o') {
                    table.setFlags(6);
                } else {
                    // check FlexFile
                    if (memoFile.size() >= 1024) {
                        // A file of at least 1024 bytes may carry the text FlexFile at offset 512,
                        // followed by a version character at 520 and a byte at 521.
                        memoFile.readRangeAt(0x200, buffer, 0, 10);
                        if (buffer[0x0] == 'F' && buffer[0x1] == 'l' && buffer[0x2] == 'e'
                            && buffer[0x3] == 'x' && buffer[0x4] == 'F' && buffer[0x5] == 'i'
                            && buffer[0x6] == 'l' && buffer[0x7] == 'e') {
                            // Version character 3 gives format 7 when the next byte is 2 and
                            // format 5 otherwise; any other version character throws, so the memo
                            // file cannot be opened.
                            if (buffer[8] == '3') {
                                if (buffer[9] == 0x2) {
                                    table.setFlags(7);
                                } else {
                                    table.setFlags(5);
                                }
                            } else {
                                throw SQLState.SQLException("DBF driver doesn't support FlexFile"
                                    + buffer[8]
                                    + ". Please email support@vendor.example a dbf sample file with your memo file."
                                    , 786689);
                            }
                        }
                    }
                }
            }
        }

        // Read the first few fields of the header.
        memoFile.readRangeAt(0, buffer, 0, 22);

        // The first four header bytes hold the block count, big-endian for formats 1, 3, 5, 6 and
        // 7 and little-endian for 2 and 4; any other format leaves blockCount at 0.
        switch (table.getFlags()) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
                blockCount = ByteCodec.readIntBE(buffer, 0, 4);
                break;
            case 2:
            case 4:
                blockCount = ByteCodec.readIntLE(buffer, 0, 4);
                break;
            default:
                break;
        }

        // bufferSize is the header length that allocateBlocks, flushBlocks and createBlankMemo
        // rely on. The width, offset and byte order of blockSize differ per format.
        switch (table.getFlags()) {
            case 1:
            case 3:
            case 6:
                bufferSize = 512;
                // Two big-endian bytes at offset 6; for example, bytes 0x00 0x40 give a block size
                // of 64.
                blockSize = ByteCodec.readIntBE(buffer, 6, 2);
                break;
            case 4:
                bufferSize = 512;
                blockSize = ByteCodec.readIntLE(buffer, 4, 4);
                break;
            case 5:
                bufferSize = 1024;
                blockSize = ByteCodec.readIntBE(buffer, 4, 4);
                break;
            case 7:
                bufferSize = 1024;
                blockSize = ByteCodec.readIntBE(buffer, 4, 4);
                // A zero block size for format 7 is replaced by the little-endian two-byte value
                // at offset 540, which is read into the start of buffer.
                if (blockSize == 0) {
                    // block size is taken from offset 540
                    memoFile.readRangeAt(540, buffer, 0, 2);
                    blockSize = ByteCodec.readIntLE(buffer, 0, 2);
                }
                break;
            // Formats 0 and 2, and any unmatched number, take their layout from the field type
            // instead.
            default:
                switch (this.fieldType) {
                    // Type 131 uses fixed 512-byte blocks and ignores any block size in the
                    // header.
                    case 131:
                        blockSize = 512;
                        bufferSize = blockSize;
                        break;
                    case 139:
                    case 140:
                    case 203:
                        // A zero value defaults to 512. bufferSize is at least 512 and grows to
                        // blockSize when that is larger: 1024 gives bufferSize 1024, while 64
                        // gives 512.
                        blockSize = ByteCodec.readIntLE(buffer, 20, 2);

                        if (blockSize == 0) {
                            blockSize = 512;
                        }
                        if (blockSize > 512) {
                            bufferSize = blockSize;
                        } else {
                            bufferSize = 512;
                        }
                        break;
                    default:
                        // Same defaults as above, but the block size is read as four big-endian
                        // bytes at offset 4.
                        blockSize = ByteCodec.readIntBE(buffer, 4, 4);
                        if (blockSize == 0) {
                            blockSize = 512;
                        }
                        if (blockSize > 512) {
                            bufferSize = blockSize;
                        } else {
                            bufferSize = 512;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Passes the count straight to the store's setMode; blockCount is not updated here.
     */
    protected synchronized void resize(int blocks) throws SQLException {
        memoFile.setMode(blocks);
    }

    /**
     * Creates the header of a blank (empty) memo file.
     *
     * @param memo
     *            if non-null, its current header is reused. Otherwise a blank
     *            header of the described format is returned.
     * @param memoName
     *            The name to embed in the memo file header, if required.
     * @param fieldType
     *            the memo field type
     * @param blockSize
     *            the block size to use when memo is null
     * @param encoding
     *            the encoding of the memo name
     * @throws java.sql.SQLException
     *             if the header can't be read.
     */
    protected static final byte[] createBlankMemo(DbfMemoFile memo, String memoName, short fieldType,
                                                  int blockSize, String encoding) throws SQLException {
        byte[] buffer = null;
        // Without an existing memo, the buffer length depends on the field type. With one, its
        // current header of bufferSize bytes is reused along with its block size, and the
        // blockSize argument is ignored.
        if (memo == null) {
            int size;
            switch (fieldType) {
                case 48:
                case 49:
                case 50:
                case 245:
                    size = 512;
                    break;
                case 131:
                    blockSize = 512;
                    size = blockSize;
                    break;
                case 139:
                case 140:
                case 203:
                    // These types need a nonzero multiple of 512, so 100 becomes 512 and 1024
                    // stays 1024; the header buffer is one block long.
                    if (blockSize == 0 || blockSize % 512 != 0) {
                        blockSize = 512;
                    }
                    size = blockSize;
                    break;
                case 229:
                    size = 512;
                    // Type 229 keeps any nonzero block size, defaulting to 128, and uses a
                    // 512-byte header.
                    if (blockSize == 0) {
                        blockSize = 128;
                    }
                    break;
                default:
                    size = 512;
                    // Other types also force a nonzero multiple of 512 but keep a 512-byte header
                    // even with larger blocks.
                    if (blockSize == 0 || blockSize % 512 != 0) {
                        blockSize = 512;
                    }
                    break;
            }
            buffer = new byte[size];
        } else {
            buffer = new byte[memo.bufferSize];
            // The buffer is filled from offset 0, so the new header starts as a copy of the old
            // one before the writes below overwrite parts of it.
            memo.memoFile.readAt(0, buffer);
            blockSize = memo.blockSize;
        }

        // next free block
        switch (fieldType) {
            case 48:
            case 49:
            case 50:
            case 245:
                // These types store, big-endian, the first free block as 512 bytes rounded up to
                // whole blocks (block size 64 gives 8, block size 100 gives 6), followed by the
                // block size.
                int blocks = 512 / blockSize;
                if (512 % blockSize != 0) {
                    blocks++;
                }
                ByteCodec.writeIntBE(blocks, buffer, 0, 4);
                ByteCodec.writeIntBE(blockSize, buffer, 4, 4);
                break;
            case 229:
                // Type 229 starts the free-block word at 1 and stores the block size
                // little-endian.
                ByteCodec.writeIntLE(1, buffer, 0, 4);
                ByteCodec.writeIntLE(blockSize, buffer, 4, 4);
                break;
            default:
                // Other types store the header length in blocks, little-endian; a 512-byte header
                // with 512-byte blocks gives 1.
                ByteCodec.writeIntLE(buffer.length / blockSize, buffer, 0, 4);
                break;
        }

        switch (fieldType) {
            // The encoded name goes into copyInto with offset 8 and count 8. Bytes 17 to 21 then
            // receive 512, a 1 and the block size; the constructor reads the block size back from
            // offset 20.
            case 139:
            case 140:
                // Set memo filename in memo file header.
                ArrayUtil.copyInto(StringCodec.encode(memoName, encoding), buffer, 8, 8);
                ByteCodec.writeIntLE(512, buffer, 17, 2);
                buffer[19] = 1;
                ByteCodec.writeIntLE(blockSize, buffer, 20, 2);
                break;
            case 229:
                // Type 229 writes SIxMemo at offset 8, the same signature the constructor checks
                // to choose format 6.
                buffer[8] = 'S';
                buffer[9] = 'I';
                buffer[10] = 'x';
                buffer[11] = 'M';
                buffer[12] = 'e';
                buffer[13] = 'm';
                buffer[14] = 'o';
                break;
            default:
                break;
        }
        return buffer;
    }

    /**
     * Uses long arithmetic, so block 5,000,000 with 512-byte blocks gives 2,560,000,000 instead of
     * wrapping past the int range.
     */
    private long blockOffset(int blockNumber) {
        return (((long) blockNumber) * (long) (blockSize));
    }

    /**
     * Get the value of a memo field stored at a block of the memo file.
     *
     * @param table
     *            the field description.
     * @param block
     *            the first block of the memo.
     * @param length
     *            the memo length, used for .smt files.
     * @return the memo value, or null if the block holds none.
     */
    protected Object readMemoField(DbfColumn table, int block, int length, String encoding) throws SQLException {
        // Block 0 holds the file header, so block numbers below 1 are answered with null before
        // any read.
        long pos = blockOffset(block);

        // If the block is < 1, then the file can't be positioned to that.
        if (block < 1 || pos < 0) {
            return null;
        }

        // Formats 1, 3, 5, 6 and 7 start each memo with a typed header. Format 4 has no header and
        // relies on the caller's length. All others depend on fieldType.
        switch (this.table.getFlags()) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7: {
                // Eight bytes are read even for format 6, whose header is six bytes, so there
                // bytes 6 and 7 are already the first data bytes.
                byte[] headerBuffer = new byte[8];
                memoFile.readRangeAt(pos, headerBuffer, 0, 8);
                int blockType;
                // Format 6 keeps a two-byte type and the others a four-byte type, both big-endian.
                switch (this.table.getFlags()) {
                    case 6:
                        blockType = ByteCodec.readIntBE(headerBuffer, 0, 2);
                        break;
                    default:
                        blockType = ByteCodec.readIntBE(headerBuffer, 0, 4);
                        break;
                }

                // The data follows the length: 6 bytes into a SIx block (2 bytes type), else 8.
                int head = this.table.getFlags() == 6 ? 6 : 8;
                // The length sits just before the data: bytes 2 to 5 for format 6, bytes 4 to 7
                // otherwise.
                int length2 = ByteCodec.readIntBE(headerBuffer, head - 4, 4);

                // Lengths up to 65536 are accepted without a size check; larger ones must fit in
                // the file. A 100000-byte memo at offset 1024 with an 8-byte header needs a file
                // of at least 101032 bytes.
                if (length2 > 0 && (length2 <= 65536 || memoFile.size() >= (pos + head + length2))) {
                    // Scalar types return at once. Types 1 and FLAG_1024, type 0 and 2 outside
                    // format 6, and pointer types whose length is not 1 fall through to the byte
                    // or LOB read below.
                    switch (blockType) {
                        case 0:
                            if (this.table.getFlags() == 6) {
                                return null;
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            if (this.table.getFlags() == 6) {
                                // Format 6 type 2 holds a four-byte little-endian int right after
                                // the six-byte header, the layout storeValue uses for Integers in
                                // that format.
                                memoFile.readRangeAt(pos + 6, headerBuffer, 0, 4);
                                return ValueConverter.integerObject(ByteCodec.readIntLE(headerBuffer, 0, 4));
                            }
                            break;
                        case FLAG_8:
                            ByteCodec.readIntLE(headerBuffer, 2, 2);
                            ByteCodec.readIntLE(headerBuffer, 4, 2);
                            memoFile.readRangeAt(pos + 8, headerBuffer, 0, 8);
                            // The eight data bytes are read as a little-endian long and passed to
                            // longToDoubleObject, matching how storeValue writes Doubles through
                            // doubleToLongBits.
                            return ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(headerBuffer, 0, 8));
                        case FLAG_32:
                            memoFile.readRangeAt(pos + 6, headerBuffer, 0, 4);
                            // The four bytes after a six-byte offset are taken as a Julian day
                            // number and turned into a date.
                            return DateUtils.fromJulianDay(ByteCodec.readLittleEndianLong(headerBuffer, 0, 4));
                        case FLAG_128:
                            // The two bytes at offset 6 give true when nonzero.
                            return ByteCodec.readIntLE(headerBuffer, 6, 2) != 0 ? Boolean.TRUE : Boolean.FALSE;
                        case TYPE_1002: {
                            // The payload is a whole serialized array. decodeValue starts at
                            // position 0 in typed mode, reading an element count with no tag byte
                            // first, which matches writeValue called with isArray true.
                            byte[] serialized = new byte[length2];
                            memoFile.readAt(pos + 8, serialized);
                            return decodeValue(serialized, new int[1], true, encoding);
                        }
                        case TYPE_1006:
                            return null;
                        // Booleans carry their value in the block type; the single data byte
                        // storeValue writes is not read.
                        case TYPE_TRUE:
                            return Boolean.TRUE;
                        case TYPE_FALSE:
                            return Boolean.FALSE;
                        case TYPE_1009:
                            memoFile.readRangeAt(pos + 8, headerBuffer, 0, 4);
                            return DateUtils.fromJulianDay(ByteCodec.readLittleEndianLong(headerBuffer, 0, 4));
                        case TYPE_1010:
                        case TYPE_1011:
                            // block pointer
                            if (length2 == 1) {
                                // A length of 1 marks a pointer: the four little-endian bytes
                                // after the header name another block, which is read recursively
                                // with the same length and encoding.
                                memoFile.readRangeAt(pos + 8, headerBuffer, 0, 4);
                                return readMemoField(table, ByteCodec.readIntLE(headerBuffer, 0, 4), length, encoding);
                            }
                            break;
                        case TYPE_SHORT: {
                            memoFile.readRangeAt(pos + 8, headerBuffer, 0, 2);
                            int value = ByteCodec.readIntLE(headerBuffer, 0, 2);
                            return new Short((short) value);
                        }
                        case TYPE_1013:
                            memoFile.readRangeAt(pos + 8, headerBuffer, 0, 2);
                            return ValueConverter.integerObject(ByteCodec.readIntLE(headerBuffer, 0, 2));
                        case TYPE_INT:
                            memoFile.readRangeAt(pos + 8, headerBuffer, 0, 4);
                            return ValueConverter.integerObject(ByteCodec.readIntLE(headerBuffer, 0, 4));
                        case TYPE_1015:
                            memoFile.readRangeAt(pos + 8, headerBuffer, 0, 4);
                            return ValueConverter.longObject(ByteCodec.readLittleEndianLong(headerBuffer, 0, 4));
                        case TYPE_1016:
                        case TYPE_1017:
                            memoFile.readRangeAt(pos + 8, headerBuffer, 0, 8);
                            return ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(headerBuffer, 0, 8));
                        case FLAG_1024:
                            // The length is replaced by the two little-endian bytes at offset 2
                            // before the raw read.
                            length2 = ByteCodec.readIntLE(headerBuffer, 2, 2);
                            break;
                        case FLAG_32768: {
                            int arraySize = ByteCodec.readIntLE(headerBuffer, 2, 2);
                            Object[] array = new Object[arraySize];
                            if (1 <= arraySize) {
                                throw SQLState.SQLException(
                                    "An unknown SIxMemo array type in memory file",
                                    40960);
                            }
                            return array;
                        }
                        default:
                            // Unknown block types give null rather than an exception.
                            return null;
                    }

                    // Large memos are read lazily.
                    if (length2 > 256 && table.getLobMode() != -1) {
                        ByteRangeMap map = new ByteRangeMap();
                        // Skip the block header.
                        map.add(pos + head, length2);
                        return table.getLobMode() == 2005 ? new ReadOnlyClob(memoFile, map, encoding) : new ReadOnlyBlob(memoFile, map);
                    }
                    // Shorter memos, or any memo when the lob mode is -1, are copied whole into a
                    // byte array.
                    byte[] buffer = new byte[length2];
                    // Skip the block header, lets just read the rest.
                    memoFile.readAt(pos + head, buffer);
                    return buffer;
                }
                // Zero, negative, or oversized lengths that do not fit in the file give null.
                return null;
            }

            case 4: {
                // Read memo blocks by length of the field.
                byte[] buffer = new byte[length];
                // With no header, the caller's length alone decides how many bytes are read from
                // the block start.
                memoFile.readAt(pos, buffer);
                return buffer;
            }

            default:
                switch (fieldType) {
                    case 123:
                    case 139:
                    case 140:
                    case 203: {
                        // Memo blocks start with an 8 bytes header.
                        byte[] header = new byte[8];
                        // The first four bytes must equal the little-endian value of the bytes FF
                        // FF 08 00 that storeValue writes; anything else is treated as no value.
                        memoFile.readRangeAt(pos, header, 0, 8);
                        if (ByteCodec.readIntLE(header, 0, 4) != 589823) {
                            return null;
                        }
                        // The stored size includes the 8-byte header, so a size of 108 returns 100
                        // data bytes; sizes of 8 or less give null.
                        int size = ByteCodec.readIntLE(header, 4, 4);
                        if (size > 8 && (size <= 65536 || memoFile.size() >= (pos + size))) {
                            int size2 = size - 8;
                            byte[] array = new byte[size2];
                            memoFile.readRangeAt(pos + 8, array, 0, size2);
                            return array;
                        }
                        return null;
                    }
                    case 131: {
                        // Text terminated by two 0x1A bytes.
                        byte[] buffer = new byte[blockSize];
                        int x = 0;
                        byte previousByte = 'Z';
                        int substitute = -1;
                        boolean eof = false;
                        int substitutes = 0;
                        int bytesRead = 0;
                        // readAt reports how many bytes it read, and a negative count ends the
                        // loop.
                        while ((bytesRead = memoFile.readAt(pos + x, buffer)) >= 0) {
                            int y = 0;
                            for (; y < bytesRead; ++y) {
                                if (buffer[y] != 26) {
                                    previousByte = buffer[y];
                                } else if (previousByte != 26) {
                                    if (substitute < 0) {
                                        substitute = x + y;
                                    }
                                    previousByte = buffer[y];
                                    ++substitutes;
                                } else {
                                    // The second byte of a pair ends the scan. x + y - 1 is then
                                    // the offset of the first 0x1A, which is excluded: data 'AB'
                                    // 1A 1A gives y = 3 and x = 2.
                                    eof = true;
                                    break;
                                }
                            }
                            if (eof) {
                                x += y - 1;
                                break;
                            }
                            x += y;
                            // After more than two single 0x1A bytes, the scan gives up at the end
                            // of the current buffer.
                            if (substitutes > 2) {
                                break;
                            }
                        }
                        // Without a pair, a trailing 0x1A is dropped; otherwise the first lone
                        // 0x1A, if any, marks the end.
                        if (!eof) {
                            if (previousByte == 26) {
                                x -= 1;
                            } else if (substitute >= 0) {
                                x = substitute;
                            }
                        }

                        // A memo that begins with its terminator gives null.
                        if (x <= 0) {
                            return null;
                        } else if (x > blockSize || !eof) {
                            byte[] memo = new byte[x];
                            memoFile.readAt(pos, memo);
                            return memo;
                        } else {
                            return ArrayUtil.copyOfRange(buffer, 0, x);
                        }
                    }
                    default: {
                        // Other field types read a little-endian length at offset 4 and return
                        // that many bytes after the 8-byte header; the first four bytes are not
                        // checked.
                        byte[] buffer = new byte[8];
                        memoFile.readRangeAt(pos, buffer, 0, 8);
                        int size = ByteCodec.readIntLE(buffer, 4, 4);
                        if (size > 0 && (size <= 65536 || memoFile.size() >= (pos + 8 + size))) {
                            byte[] serialized = new byte[size];
                            memoFile.readRangeAt(pos + 8, serialized, 0, size);
                            return serialized;
                        } else {
                            return null;
                        }
                    }
                }
        }
    }

    /**
     * header is a one-element cursor shared across recursive calls. Each case moves header[0] past
     * the bytes its value occupies, even when the buffer is too short and null is returned.
     */
    private static Object decodeValue(final byte[] buffer, final int[] header, final boolean isTyped, String encoding) {
        int x = header[0];
        int type;
        // In typed mode no tag byte is read, and the bytes at the cursor are decoded as an array.
        if (isTyped) {
            type = KIND_ARRAY;
        } else {
            if (buffer.length <= x) {
                return null;
            }
            // The tag is read as an unsigned byte, and the cursor moves past it before the value
            // is decoded.
            type = 0xFF & buffer[x++];
            header[0] = x;
        }
        switch (type) {
            case KIND_NULL:
                return null;

            // Tags 1 and 2 turn one byte into a one-character string.
            case KIND_BYTE:
            case KIND_CHAR:
                header[0] = x + 1;
                if (x < buffer.length) {
                    return new StringBuffer().append((char) buffer[x]).append("").toString();
                } else {
                    return null;
                }

            case KIND_SHORT:
                header[0] = x + 2;
                if (x + 2 <= buffer.length) {
                    return new Short((short) ByteCodec.readIntLE(buffer, x, 2));
                } else {
                    return null;
                }

            case KIND_INT4:
                header[0] = x + 2;
                if (x + 2 <= buffer.length) {
                    return new Integer(ByteCodec.readIntLE(buffer, x, 2));
                } else {
                    return null;
                }

            case KIND_INT5:
                header[0] = x + 4;
                if (x + 4 <= buffer.length) {
                    return new Integer(ByteCodec.readIntLE(buffer, x, 4));
                } else {
                    return null;
                }

            // A two-byte little-endian length precedes the string bytes, which are decoded with
            // the given encoding. Length 3 at cursor 10 moves the cursor to 15.
            case KIND_BYTES:
                header[0] = x + 2;
                if (x + 2 <= buffer.length) {
                    int length = ByteCodec.readIntLE(buffer, x, 2);
                    x += 2;
                    header[0] = x + length;
                    if (x + length <= buffer.length) {
                        return StringCodec.decode(buffer, x, length, encoding);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }

            // Eight little-endian bytes are passed to longToDoubleObject, the inverse of
            // writeValue's doubleToLongBits for tag 9.
            case KIND_DOUBLE:
                header[0] = x + 8;
                if (x + 8 <= buffer.length) {
                    return ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(buffer, x, 8));
                } else {
                    return null;
                }

            // Tags 10 and 14 both hold a four-byte Julian day; writeValue always writes dates as
            // 14.
            case KIND_INT10:
            case KIND_DATE:
                header[0] = x + 4;
                if (x + 4 <= buffer.length) {
                    return DateUtils.fromJulianDay(ByteCodec.readLittleEndianLong(buffer, x, 4));
                } else {
                    return null;
                }

            case KIND_BOOL:
                header[0] = x + 1;
                if (x < buffer.length) {
                    return buffer[x] != 0 ? Boolean.TRUE : Boolean.FALSE;
                } else {
                    return null;
                }

            // An array holds a two-byte count and then that many tagged values. The cursor is set
            // past the count before the elements are decoded in order. Decoding stops early,
            // leaving the remaining slots null, once the cursor reaches the end of the buffer.
            case KIND_ARRAY:
                header[0] = x + 2;
                if (x + 2 <= buffer.length) {
                    int size = ByteCodec.readIntLE(buffer, x, 2);
                    x += 2;
                    Object[] array = new Object[size];
                    for (int i = 0; i < size; ++i) {
                        array[i] = decodeValue(buffer, header, false, encoding);
                        if (header[0] >= buffer.length) {
                            break;
                        }
                    }
                    return array;
                } else {
                    return null;
                }

            // Tag 15 occupies 10 bytes: two descriptor bytes, then an 8-byte value for
            // longToDoubleObject.
            case KIND_INT15:
                header[0] = x + 10;
                if (x + 10 <= buffer.length) {
                    int index = buffer[x];
                    byte flags = buffer[x + 1];
                    if (flags != 0) {
                        int scale = index - (flags + 1);
                    }
                    return ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(buffer, x + 2, 8));
                } else {
                    return null;
                }

            // Tags 17 and 18 take a big-endian two-byte character code, unlike the little-endian
            // numbers in the other tags.
            case KIND_CHAR17:
            case KIND_CHAR18:
                header[0] = x + 2;
                if (x + 2 <= buffer.length) {
                    int c = ByteCodec.readIntBE(buffer, x, 2);
                    return new StringBuffer().append((char) c).append(
                        "").toString();
                } else {
                    return null;
                }

            // Tag 19 consumes 3 bytes but builds the Short from the first two.
            case KIND_SHORT19:
                header[0] = x + 3;
                if (x + 3 <= buffer.length) {
                    return new Short((short) ByteCodec.readIntLE(buffer, x, 2));
                } else {
                    return null;
                }

            // Tag 20 consumes 3 bytes and builds the Integer from the first two.
            case KIND_INT20:
                header[0] = x + 3;
                if (x + 3 <= buffer.length) {
                    return new Integer(ByteCodec.readIntLE(buffer, x, 2));
                } else {
                    return null;
                }

            // Tag 21 consumes 5 bytes, with the value in the first four.
            case KIND_INT21:
                header[0] = x + 5;
                if (x + 5 <= buffer.length) {
                    return new Integer(ByteCodec.readIntLE(buffer, x, 4));
                } else {
                    return null;
                }

            // Tags 24 to 26 carry no data bytes, so the cursor stays just past the tag.
            case KIND_NULL24:
                return null;

            case KIND_TRUE25:
                return Boolean.TRUE;

            case KIND_FALSE26:
                return Boolean.FALSE;

            case KIND_MAP27:
                header[0] = x + 10;
                if (x + 10 <= buffer.length) {
                    int index = buffer[x];
                    byte flags = buffer[x + 1];
                    if (flags != 0) {
                        int scale = index - (flags + 1);
                    }
                    return ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(buffer, x + 2, 8));
                } else {
                    return null;
                }

            // Tags 28 and 29 consume 3 bytes, and the value comes from the first byte alone.
            case KIND_LONG28:
            case KIND_LONG29:
                header[0] = x + 3;
                if (x + 3 <= buffer.length) {
                    int index = buffer[x + 1];
                    byte flags = buffer[x + 2];
                    if (flags != 0) {
                        int scale = index - (flags + 1);
                        return ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(buffer, x, 1));
                    }
                    return ValueConverter.longToDoubleObject(ByteCodec.readLittleEndianLong(buffer, x, 1));
                } else {
                    return null;
                }

            // Tags 30 and 31 consume 4 bytes: a two-byte value followed by two descriptor bytes.
            case KIND_SHORT30:
                header[0] = x + 4;
                if (x + 4 <= buffer.length) {
                    int index = buffer[x + 2];
                    byte flags = buffer[x + 3];
                    if (flags != 0) {
                        int scale = index - (flags + 1);
                        return new Short((short) ByteCodec.readIntLE(buffer, x, 2));
                    } else {
                        return new Short((short) ByteCodec.readIntLE(buffer, x, 2));
                    }
                } else {
                    return null;
                }

            case KIND_INT31:
                header[0] = x + 4;
                if (x + 4 <= buffer.length) {
                    int index = buffer[x + 2];
                    byte flags = buffer[x + 3];
                    if (flags != 0) {
                        int scale = index - (flags + 1);
                        return new Integer(ByteCodec.readIntLE(buffer, x, 2));
                    } else {
                        return new Integer(ByteCodec.readIntLE(buffer, x, 2));
                    }
                } else {
                    return null;
                }

            // Tags 32 and 33 consume 6 bytes: a four-byte value, then two descriptor bytes; 33
            // widens the value to Long.
            case KIND_INT32:
                header[0] = x + 6;
                if (x + 6 <= buffer.length) {
                    int value = ByteCodec.readIntLE(buffer, x, 4);
                    int index = buffer[x + 4];
                    byte flags = buffer[x + 5];
                    if (flags != 0) {
                        int scale = index - (flags + 1);
                        return new Integer(value);
                    } else {
                        return new Integer(value);
                    }
                } else {
                    return null;
                }

            case KIND_LONG33:
                header[0] = x + 6;
                if (x + 6 <= buffer.length) {
                    int value = ByteCodec.readIntLE(buffer, x, 4);
                    int index = buffer[x + 4];
                    byte flags = buffer[x + 5];
                    if (flags != 0) {
                        int scale = index - (flags + 1);
                        return new Long(value);
                    } else {
                        return new Long(value);
                    }
                } else {
                    return null;
                }

            // Unknown tags give null and leave the cursor just after the tag byte.
            default:
                return null;
        }
    }

    /**
     * Appends one value in the tagged layout that decodeValue reads. With isArray set, a top-level
     * array writes its count without a tag, matching the typed decode.
     */
    private static void writeValue(SerialBuffer out, DbfColumn table, Object value, boolean isArray, String encoding)
        throws SQLException {
        if (value == null) {
            out.writeByte((byte) 0);

        } else if (value instanceof Boolean) {
            // Booleans are tag-only: 25 for true, 26 for false.
            out.writeByte(((Boolean) value).booleanValue() ? (byte) 25 : (byte) 26);

        } else if (value instanceof Date) {
            // Dates become tag 14 followed by a four-byte Julian day.
            out.writeByte((byte) 14);
            out.writeIntLE((int) DateUtils.toJulianDay((Date) value));

        } else if (value instanceof Short) {
            // Shorts become tag 3 followed by two little-endian bytes.
            out.writeByte((byte) 3);
            out.writeShortLE(((Number) value).shortValue());

        } else if (value instanceof Integer) {
            // Integers become tag 5 followed by four little-endian bytes.
            out.writeByte(KIND_INT5);
            out.writeIntLE(((Number) value).intValue());

        } else if (value instanceof Number) {
            // Any other Number, Long and BigDecimal included, is stored from its double value
            // under tag 9.
            out.writeByte(KIND_DOUBLE);
            out.writeLongLE(ValueConverter.doubleToLongBits(((Number) value).doubleValue()));

        } else if (value instanceof Object[]) {
            // Nested elements always pass isArray false, so arrays inside arrays do get tag 12.
            if (!isArray) {
                out.writeByte(KIND_ARRAY);
            }
            Object[] array = (Object[]) value;

            // The count is written as two little-endian bytes.
            out.writeShortLE(array.length);

            for (int i = 0; i < array.length; ++i) {
                writeValue(out, table, array[i], false, encoding);
            }

        } else {
            // Anything else becomes tag 7 with the column's byte form behind a two-byte length; a
            // null byte form writes a length of 0.
            out.writeByte(KIND_BYTES);
            byte[] stringRepresentation = DbfTable.toBytes(table, value, encoding);
            out.writeShortLE(stringRepresentation == null ? 0 : stringRepresentation.length);
            out.write(stringRepresentation);
        }
    }

    /**
     * Writes a memo field to the memo file.
     *
     * @param table
     *            the column definition the memo will be written to.
     * @param value
     *            the value / data to store in the memo file.
     * @param timeout
     *            the lock timeout.
     * @return the block that identifies the field within the memo file, or 0
     *         for no value.
     * @throws SQLException
     *             if the memo file can't be locked or written.
     */
    protected synchronized int writeField(DbfColumn table, Object value, String encoding, int timeout) throws SQLException {
        // The write lock is held only while storeValue allocates and writes, and it is released
        // even when that fails.
        LockHandle fl = openMemoFile(false, timeout);
        try {
            return storeValue(table, value, encoding);
        } finally {
            LockHandle.release(fl);
        }
    }

    private int storeValue(DbfColumn table, Object value, String encoding) throws SQLException {
        // Null values get block 0, which readMemoField treats as no value.
        if (value == null) {
            return 0;
        }

        int block;
        byte[] chunk;
        switch (this.table.getFlags()) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7: {
                // local collects the payload. Its size becomes the length field and decides how
                // many blocks are reserved.
                SerialBuffer local = new SerialBuffer();
                int type;
                // The default block type follows the column type: 77 gives 1, 80 gives 0, and
                // anything else gives 2.
                switch (table.fieldType) {
                    case 77:
                        type = 1;
                        break;
                    case 80:
                        type = 0;
                        break;
                    default:
                        type = 2;
                        break;
                }

                // direct marks a payload that is already complete, so the toBytes fallback below
                // is skipped even when local is empty.
                boolean direct = false;
                switch (this.table.getFlags()) {
                    case 5:
                    case 7:
                        // Formats 5 and 7 give arrays, booleans, shorts, integers and doubles
                        // their own block types. Dates and other values keep the column-based type
                        // and go through toBytes.
                        if (value instanceof Object[]) {
                            type = TYPE_1002;
                            // Written in typed mode to match the typed decode that readMemoField
                            // performs for TYPE_1002.
                            writeValue(local, table, value, true, encoding);
                        } else if (value instanceof Boolean) {
                            direct = true;
                            type = ((Boolean) value).booleanValue() ? TYPE_TRUE : TYPE_FALSE;
                            // One data byte: the reader takes a block of length 0 for no value.
                            local.writeByte(((Boolean) value).booleanValue() ? (byte) 1 : (byte) 0);
                        } else if (value instanceof Date) {
                            // store as regular object.
                        } else if (value instanceof Short) {
                            type = TYPE_SHORT;
                            local.writeShortLE(((Number) value).shortValue());
                        } else if (value instanceof Integer) {
                            type = TYPE_INT;
                            local.writeIntLE(((Number) value).intValue());
                        } else if (value instanceof Double) {
                            type = TYPE_1016;
                            local.writeLongLE(ValueConverter.doubleToLongBits(((Number) value).doubleValue()));
                        }
                        break;
                    case 6:
                        // In format 6, only whole-number types other than BigDecimal enter this
                        // branch, and among them Integer writes its four little-endian bytes with
                        // type 2.
                        if (value instanceof Number && !(value instanceof Double)
                            && !(value instanceof Float) && !(value instanceof BigDecimal)) {
                            if (value instanceof Integer) {
                                type = 2;
                                local.write(ByteCodec.intToBytesLE(((Number) value).intValue()));
                            } else if (value instanceof Date) {
                            } else if (value instanceof Boolean) {
                                type = FLAG_128;
                                byte[] array = new byte[2];

                                if (((Boolean) value).booleanValue()) {
                                    array[0] = 1;
                                }

                                local.write(array);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Everything else will be serialized or be null.
                if (local.size() == 0 && !direct) {
                    // Values with no payload yet are converted with the column's toBytes; a null
                    // result stores nothing and returns 0.
                    chunk = DbfTable.toBytes(table, value, encoding);
                    if (chunk == null) {
                        return 0;
                    }
                    local.write(chunk);
                }

                // allocateBlocks is given the payload length and adds 8 bytes of header room
                // itself.
                block = allocateBlocks(local.size());

                long pos = blockOffset(block);
                switch (this.table.getFlags()) {
                    case 6:
                        // 2 bytes type, 4 bytes length, then the data
                        memoFile.writeAt(pos, ByteCodec.shortToBytes((short) type));
                        memoFile.writeIntAt(pos + 2, local.size());
                        memoFile.writeRangeAt(pos + 6, local.getBuffer(), 0, local.size());
                        return block;
                    default:
                        // Other typed formats: a four-byte type, a four-byte length, and then the
                        // data from byte 8, the layout readMemoField reads back.
                        memoFile.writeIntAt(pos, type);
                        memoFile.writeIntAt(pos + 4, local.size());
                        memoFile.writeRangeAt(pos + 8, local.getBuffer(), 0, local.size());
                        return block;
                }
            }
            case 4:
                // Format 4 stores raw bytes with no header; readMemoField gets their length from
                // its caller.
                chunk = DbfTable.toBytes(table, value, encoding);
                if (chunk == null) {
                    return 0;
                }

                block = allocateBlocks(chunk.length);

                memoFile.writeAt(blockOffset(block), chunk);
                // The block is returned through the shared return at the end of the method.
                break;
            default:
                chunk = DbfTable.toBytes(table, value, encoding);
                if (chunk == null) {
                    return 0;
                }

                block = allocateBlocks(chunk.length);

                long position = blockOffset(block);
                switch (fieldType) {
                    // The data is followed by one 0x1A byte. allocateBlocks adds a second before
                    // placing the next memo, forming the pair that the reader stops at.
                    case 131:
                        // terminated by 0x1A
                        memoFile.writeBytesThenByteAt(position, chunk, (byte) 26);
                        return block;
                    case 139:
                    case 140:
                    case 203:
                        // An 8-byte header of FF FF 08 00 followed by the total length including
                        // the header; 100 data bytes give 108.
                        byte[] info = {
                            (byte) 0xFF, (byte) 0xFF, (byte) 8,
                            (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                        };

                        // length including the 8 bytes header
                        ByteCodec.writeIntLE(chunk.length + 8, info, 4, 4);
                        memoFile.writePairAt(position, info, chunk);
                        return block;
                    default:
                        throw SQLState
                            .SQLException("Now can't support Memo field type: "
                                + fieldType
                                , 139264);
                }
        }

        return block;
    }

    /**
     * Resets the memo file to its header. blockCount becomes the header length in blocks and is
     * written at offset 0, and the store is cut to bufferSize bytes. Returns 1 in every branch.
     */
    protected int flushBlocks() throws SQLException {
        switch (this.table.getFlags()) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // For example, bufferSize 1024 with blockSize 64 gives 16, and 512 with 100 gives
                // 6.
                blockCount = bufferSize / blockSize;
                if (bufferSize % blockSize != 0) {
                    blockCount++;
                }
                // Format 4 writes the count with writeIntRawAt and the others with writeIntAt,
                // pairing with the little-endian and big-endian reads in the constructor.
                if (this.table.getFlags() == 4) {
                    memoFile.writeIntRawAt(0, blockCount);
                } else {
                    memoFile.writeIntAt(0, blockCount);
                }
                break;
            default:
                switch (fieldType) {
                    case 131:
                        // Formats without a typed header set the count to 1 whatever the field
                        // type.
                        blockCount = 1;
                        memoFile.writeIntRawAt(0, blockCount);
                        memoFile.truncate(bufferSize); // resize
                        return 1;
                    default:
                        blockCount = 1;
                        memoFile.writeIntRawAt(0, blockCount);
                        memoFile.truncate(bufferSize); // resize
                        return 1;
                }
        }

        memoFile.truncate(bufferSize); // resize
        return 1;
    }

    protected StorageFile createTempMemo(final int lockGranularity, final ConnectionSettings props)
        throws SQLException {
        StorageFile result;
        // The temporary sibling keeps this file's extension and format number, and gets a blank
        // header built from this file's current header and block size.
        result = table.createTempSibling("TMPM", table.getExtension());

        result.setFlags(this.table.getFlags());
        StoreFactory.writeBytes(result,
            DbfMemoFile.createBlankMemo(this, table.getFullName(), (short) fieldType,
                blockSize, props.charSet),
            lockGranularity, props);
        return result;
    }

    /**
     * Allocates space for a memo field at the end of the memo file and updates
     * the next free block in the header.
     *
     * @param len
     *            The space required, in bytes
     * @return The block number of the 1st block of the new space.
     */
    private int allocateBlocks(int len) throws SQLException {
        // Rounds the file size up to whole blocks; 1300 bytes with 512-byte blocks gives 3.
        long size = memoFile.size();
        int blocks = (int) (size / blockSize);
        if ((size % blockSize) != 0) {
            blocks += 1;
        }

        // The start block is the larger of the rounded file size and the header's count.
        if (blocks < blockCount) {
            blocks = blockCount;
        }

        // Compares blocks with (Integer.MAX_VALUE - size) / blockSize. A file of 1073741824 bytes
        // with 512-byte blocks allows at most 2097151, so blocks of 2097152 throws.
        if (blocks > (Integer.MAX_VALUE - size) / blockSize) {
            throw SQLState.SQLException("Memo file " + memoFile
                + " can't beyond a maximum file size of 2GB.", 786950);
        }

        // When the file has grown past the recorded count, the header is updated first in the
        // format's byte order.
        if (blocks != blockCount) {
            blockCount = blocks;
            switch (table.getFlags()) {
                case 1:
                case 3:
                case 5:
                case 6:
                case 7:
                    memoFile.writeIntAt(0, blockCount);
                    break;
                case 2:
                case 4:
                    memoFile.writeIntRawAt(0, blockCount);
                    break;
                default:
                    break;
            }
        }

        switch (table.getFlags()) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
                // Must include in new memos header size as well ...
                blockCount = blocks + ((len + 8) / blockSize);
                if (((len + 8) % blockSize) != 0) {
                    blockCount += 1;
                }
                memoFile.writeIntAt(0, blockCount);
                break;
            case 4:
                // Format 4 adds to blockCount with no header bytes; len 1024 with 512-byte blocks
                // adds 2.
                blockCount += len / blockSize;
                if ((len % blockSize) != 0) {
                    blockCount += 1;
                }
                memoFile.writeIntRawAt(0, blockCount);
                break;
            default:
                switch (fieldType) {
                    case 131:
                        // The last block is scanned for the first 0x1A of the previous memo, and a
                        // second 0x1A is written right after it. When the first 0x1A is the
                        // block's last byte, the second is written at the next block boundary and
                        // the count grows by one.
                        if (blockCount > 1) {
                            // Make sure the previous memo ends with two 0x1A bytes.
                            long eofPosition = blockOffset(blocks);

                            byte[] list = new byte[blockSize];
                            int size2 = memoFile.readAt(eofPosition - blockSize, list);
                            int x = 0;
                            for (; x < size2; ++x) {
                                if (list[x] == 26) {
                                    if (x < (blockSize - 1)) {
                                        if (list[x + 1] != 26) {
                                            memoFile.writeByteAt(((eofPosition - blockSize) + x + 1), 26);
                                        }
                                        break;
                                    }
                                    blockCount += 1;
                                    memoFile.writeByteAt(eofPosition, 26);
                                    eofPosition += (long) blockSize;
                                    break;
                                }
                            }
                        }
                        // +1, includes the end of file indicator.
                        blockCount += (len + 1) / blockSize;
                        // With 512-byte blocks, a len of 511 plus its terminator reserves exactly
                        // 1 block.
                        if (((len + 1) % blockSize) != 0) {
                            blockCount += 1;
                        }
                        memoFile.writeIntRawAt(0, blockCount);
                        // Returns the first block of the reserved space, computed before the count
                        // was advanced.
                        return blocks;
                    case 139:
                    case 140:
                    case 203:
                        // Must include in new memos header size as well ...
                        blockCount = blocks + ((len + 8) / blockSize);
                        if (((len + 8) % blockSize) != 0) {
                            blockCount += 1;
                        }
                        memoFile.writeIntRawAt(0, blockCount);
                        return blocks;
                    default:
                        throw SQLState
                            .SQLException("Now can't support Memo field type: "
                                + fieldType
                                , 139264);
                }
        }

        return blocks;
    }

    /**
     * Rethrows any Throwable without declaring it. The cast to T is unchecked and erased, so the
     * original exception object propagates; the RuntimeException return type only lets callers
     * write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
