/*
 * Keeps one page of a disk-backed, B-tree-style index and searches, changes and rebuilds the tree
 * through it. Inner pages (flag bit 2 clear) hold fixed entries of key, 4-byte record id and child
 * page number, whose key bounds the child's keys from above; leaves (bit 2 set) hold bit-packed
 * slots at the front of pageData and prefix-compressed key bytes in a pool growing down from its
 * end. Children come through the table's node cache, so descents share one object and its dirty
 * flags, which flushDirty writes out. Full pages split and push entries into their parent;
 * bulkLoadFrom builds leaves, then inner levels, from sorted input.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.BlockBuffer;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;

/**
 * Fields table, parent and position are inherited from IndexNode; the root is built with no parent
 * at page number table.recordCount, and every other page is built through getOrCreateChild.
 */
public class IndexPage extends IndexNode {
	/**
	 * Raw header as read from disk: 12 bytes on inner pages and 24 on bit-packed leaves. Each
	 * change to a header field is mirrored here so flushDirty can write the array as it stands,
	 * and initSplitRoot tells a leaf root by its length of 24.
	 */
	protected byte[] headerBytes;
    /**
     * Set when headerBytes must be written; flushDirty clears it.
     */
    protected boolean keyDirty = false;
    /**
     * Page payload stored right after the header: payloadSize bytes on inner pages, innerSize
     * bytes on leaves. A leaf's slots start at offset 0 and its key pool ends at pageData.length.
     */
    protected byte[] pageData;
    protected boolean dataDirty = false;
    /**
     * Stored as a 2-byte unsigned value, so a page never holds more than 65535 entries.
     */
    protected int entryCount = 0;
    /**
     * On inner pages the byte width of each entry's child page number; on leaves the width of one
     * slot, which shiftEntriesRight can grow.
     */
    protected short entrySize = 4;//sizeof int
    protected static final int SEARCH_EXACT = 0;
    protected static final int SEARCH_LOWER = 1;
    protected static final int SEARCH_UPPER = 2;
    /**
     * Width of the record id between key and child page number in an inner entry; other places use
     * the literal 4 for the same field.
     */
    private static final int POINTER_SIZE = 4;
    /**
     * Byte offset of this page's entry in the parent's pageData, as passed to getOrCreateChild;
     * findChildSlot tries it first and rescans the parent when it no longer matches.
     */
    private int childIndex;
    /**
     * Bit 2 marks a bit-packed leaf; bit 1 is set on a page that becomes the root and cleared when
     * a page splits.
     */
    private int pageFlags = 0;
    /**
     * A value of -1 means there is no neighbour on that side, and releasePage then skips it.
     */
    private int prevPage = 0;
    private int nextPage = 0;
    /**
     * Leaf only: bytes between the end of the slots and the lowest used byte of the key pool.
     */
    private int freeSpace = 0;
    /**
     * Leaf only: the low keyBitStart bits of a slot, or all 32 when keyBitStart is 32 or more,
     * which hold the record id.
     */
    private int valueMask = 0;
    /**
     * Leaf only: one mask byte, or two when the field crosses a byte boundary, selecting the
     * prefix-length field (key) or the trailing-pad-count field (value) at its place in the slot.
     */
    private byte[] keyBitMask = null;
    private byte[] valueBitMask = null;
    /**
     * Byte within a slot where the prefix-length field starts, and its bit shift in that byte; the
     * value pair below does the same for the pad-count field.
     */
    private int keyByteOffset;
    private int keyBitShift;
    private int valueByteOffset;
    private int valueBitShift;
    /**
     * Bit where the prefix-length field starts; the bits below it hold the record id, so ids up to
     * 2^keyBitStart - 1 fit without widening the slots.
     */
    private short keyBitStart = 0;
    private short keyBitWidth = 0;
    private short valueBitWidth = 0;
    /**
     * Reconstructed key of entry number cachedVersion, kept by materializeEntries so the lookups
     * during a split can resume decoding instead of starting over.
     */
    private transient byte[] cachedEntries = null;
    /**
     * 88888 exceeds any 2-byte entry count, so while it is set the next materializeEntries call
     * decodes from the first slot.
     */
    private transient int cachedVersion = 88888;
    /**
     * Pool offset of the cached key's own bytes; cachedEntryOffset is the slot offset of the same
     * entry.
     */
    private transient int cachedOffset;
    private transient int cachedEntryOffset;

    /**
     * Tests one key against a condition and returns flags: bit 1 means the key matches, bit 2
     * makes scan stop, bit 4 makes an inner page skip that entry's child. The search over values
     * starts at the middle index, (5 - 1) / 2 = 2 for five values. keyScanned is true for
     * inner-entry keys, which only bound a child's keys.
     */
    protected static final int search(IndexFile table, byte[] keys, int low, int keyLen, byte[][] values, SqlExpression expression, boolean keyScanned) throws SQLException {
        return searchRange(table, keys, low, keyLen, values, expression, (values.length - 1) / 2, 0, values.length - 1, keyScanned);
    }

    private static final int searchRange(IndexFile table, byte[] keys, int low, int keyLen, byte[][] values, SqlExpression expression, int middle, int lower, int upper, boolean keyScanned) throws SQLException {
        // Code 99 accepts every key.
        if (expression.opCode == 99) return 1;
        // Code 96 keeps the last key seen in values[middle]: on leaves a key equal to it yields 0
        // and any other key is remembered and matched, while inner entries always pass so their
        // leaves get to see the keys.
        if (expression.opCode == 96) {
            if (keyScanned) return 1;
            else if (values[middle] == null) values[middle] = ArrayUtil.sliceBytes(keys, low, keyLen);
            else if (ArrayUtil.compareRange(keys, low, keyLen, values[middle]) == 0) return 0;
            else ArrayUtil.copyBytes(keys, low, values[middle], 0, keyLen);
            return 1;
        }
        // Integer.MAX_VALUE from compareRange is handled like 0 in the cases below.
        final int cmp = ArrayUtil.compareRange(keys, low, keyLen, values[middle]);
        switch (expression.opCode) {
            // Code 38: an equal key of full index width matches outright; an equal key of another
            // length, or a MAX_VALUE result, is tested with SqlExpression.matchLike on the key
            // bytes plus a trailing zero byte; a greater key stops the scan and a smaller one is
            // skipped.
            case 38: {
                if (cmp == 0 && keyLen == table.precision) return 1;
                else if (cmp == 0 || cmp == Integer.MAX_VALUE) {
                    final Object matched = SqlExpression.matchLike(ArrayUtil.appendByte(ArrayUtil.sliceBytes(keys, low, keyLen), (byte) 0), (Object[]) expression.right, 32, null);
                    if (matched instanceof Boolean && ((Boolean) matched).booleanValue()) return 1;
                    else return 0;
                } else if (cmp > 0) return 2;
                else return 4;
            }
            // Code 40 binary-searches values for an equal one. Example with five values: the key
            // above middle 2 sets lower to 3, so middle 3 is tried next. Once the midpoint cannot
            // move, a key above the last value stops the scan, a key below the first is skipped,
            // and any other key yields 0.
            case 40: {
                if (cmp == 0 || cmp == Integer.MAX_VALUE) return 1;
                if (cmp > 0) lower = middle + 1;
                else upper = middle - 1;
                int t;
                if (lower <= upper && (t = (lower + upper) / 2) != middle) {
                    return searchRange(table, keys, low, keyLen, values, expression, t, lower, upper, keyScanned);
                }
                if (cmp > 0) {
                    if (middle >= values.length - 1) return 2;
                    else return 0;
                } else {
                    if (middle <= 0) return 4;
                    else return 0;
                }
            }
            // Code 41 walks up from middle while the key is at or above each value. With two
            // values, middle 0 and upper 1: a key below values[0] is skipped, a key between the
            // two or equal to one matches, and a key above values[1] stops the scan.
            case 41: {
                if (cmp == 0 || cmp == Integer.MAX_VALUE) return 1;
                if (middle < upper) {
                    if (cmp >= 0) {
                        return searchRange(table, keys, low, keyLen, values, expression, middle + 1, lower, upper, keyScanned);
                    } else return 4;
                } else {
                    if (cmp > 0) return 2;
                    else return 1;
                }
            }
            default: {
                // Other codes go to Bits.ordinaryResult, whose result scan reads with the same
                // flag bits.
                return Bits.ordinaryResult(cmp, expression.opCode);
            }
        }
    }

    /**
     * Collects every positive record id in the leaves under this page, in key order, then sorts
     * them by id when table.nullFlags[0] is set.
     */
    protected final IntList toRecordIdList() throws SQLException {
        final IntList records = new IntList();
        collectEntries(records);
        if (table.nullFlags[0]) records.sort();
        return records;
    }

    /**
     * Writes only the parts marked dirty: header and payload together, or one of them, the payload
     * going to position + headerBytes.length. The table is flushed first in every case, and the
     * result is true when anything was written here or table.flush() returned true.
     */
    public boolean flushDirty() throws SQLException {
        final IndexFile table = (IndexFile) this.table;
        boolean saved = table.flush();
        if (keyDirty && dataDirty) {
            table.index.writePairAt(position, headerBytes, pageData);
            dataDirty = keyDirty = false;
            saved = true;
        } else if (keyDirty) {
            table.index.writeAt(position, headerBytes);
            keyDirty = false;
            saved = true;
        } else if (dataDirty) {
            table.index.writeAt(position + headerBytes.length, pageData);
            dataDirty = false;
            saved = true;
        }
        return saved;
    }

    /**
     * Returns the byte offset of this page's entry in the parent, matching each entry's child page
     * number at offset precision + 4. The stored childIndex is tried first; otherwise the parent
     * is scanned and childIndex is moved along with the scan. A page with no parent, or one its
     * parent does not name, raises SQL state 143360.
     */
    private final int findChildSlot() throws SQLException {
        if (parent == null)
            throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(table.indexName).append(": Failed to find his parent node for a child index node at:").append(position).toString(), 143360);
        final IndexPage parent = (IndexPage) this.parent;
        if (childIndex < parent.entryCount && position == ByteCodec.readInt(parent.pageData, childIndex + table.precision + 4, parent.entrySize)) {
            return childIndex;
        } else {
            // The page number is turned into bytes to compare with each entry's child field.
            final byte[] key = ByteCodec.toBytes((int) position);
            childIndex = 0;
            for (int i = 0; i < parent.entryCount; i++) {
                if (ArrayUtil.compareRange(parent.pageData, childIndex + table.precision + 4, parent.entrySize, key) == 0) {
                    return childIndex;
                } else childIndex += (table.precision + 4 + parent.entrySize);
            }
            throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(table.indexName).append(": Failed to find a child node at:").append(position).append(" in his parent node.").toString(), 143360);
        }
    }

    /**
     * Opens the root page at page number table.recordCount and reads its header and payload.
     */
    public IndexPage(IndexFile table) throws SQLException {
        super(table, null, table.recordCount);
        loadHeader();
    }

    /**
     * Returns the cached node for this page number under parent, or loads and registers one, so
     * later descents reuse the same object with its unsaved changes; childIndex is the byte offset
     * of the parent entry that points here.
     */
    private static IndexPage getOrCreateChild(IndexPage parent, int position, int childIndex) throws SQLException {
        IndexPage page = (IndexPage) parent.table.getCached(parent, position);
        if (page == null) {
            page = new IndexPage(parent, position, childIndex);
            parent.table.putCached(page);
        }
        return page;
    }

    private IndexPage(IndexPage parent, int position, int childIndex) throws SQLException {
        super(parent.table, parent, position);
        this.childIndex = childIndex;
        loadHeader();
    }

    /*
     * Page header: flags(0), entry count(2), prev page(4), next page(8);
     * bit-packed leaves add free space(12), value mask(14), key/value bit patterns(18, 19),
     * key bit start(20), key bit width(21), value bit width(22) and entry size(23).
     */
    private void loadHeader() throws SQLException {
        // Only the 2-byte flags are read first, since they decide header and payload sizes;
        // readPairAt then reads the whole page into the sized buffers.
        byte[] buffer = new byte[2];
        ((IndexFile) table).index.readAt(position, buffer);
        pageFlags = ByteCodec.readUnsigned(buffer, 0, 2);
        boolean bitPacked = (pageFlags & 2) != 0;
        if (bitPacked) {
            headerBytes = new byte[8 + 16];
            pageData = new byte[((IndexFile) table).innerSize];
        } else {
            headerBytes = new byte[8 + 4];
            pageData = new byte[((IndexFile) table).payloadSize];
        }
        ((IndexFile) table).index.readPairAt(position, headerBytes, pageData);
        entryCount = ByteCodec.readUnsigned(headerBytes, 2, 2);
        prevPage = ByteCodec.readUnsigned(headerBytes, 4, 4);
        nextPage = ByteCodec.readUnsigned(headerBytes, 8, 4);
        if (bitPacked) {
            freeSpace = ByteCodec.readUnsigned(headerBytes, 8 + 4, 2);
            valueMask = ByteCodec.readUnsigned(headerBytes, 8 + 6, 4);
            final short keyBitPattern = ByteCodec.toUnsignedShort(headerBytes[8 + 10]);
            final short valueBitPattern = ByteCodec.toUnsignedShort(headerBytes[8 + 11]);
            keyBitStart = ByteCodec.toUnsignedShort(headerBytes[8 + 12]);
            keyBitWidth = ByteCodec.toUnsignedShort(headerBytes[8 + 13]);
            valueBitWidth = ByteCodec.toUnsignedShort(headerBytes[8 + 14]);
            entrySize = ByteCodec.toUnsignedShort(headerBytes[8 + 15]);
            // Example: keyBitStart 22 and field widths of 5 give keyByteOffset 2 and shift 6; 6 +
            // 5 > 8, so the prefix mask takes two bytes, 0x1F << 6 giving 0xC0 and 0x1F >>> 2
            // giving 0x07. The pad field then starts at bit 27: byte 3, shift 3, and 3 + 5 = 8
            // fits in one mask byte, 0xF8.
            keyByteOffset = keyBitStart / 8;
            keyBitShift = keyBitStart % 8;
            if (keyBitShift + ((int) keyBitWidth) > 8) keyBitMask = new byte[2];
            else keyBitMask = new byte[1];
            keyBitMask[0] = (byte) (keyBitPattern << keyBitShift);
            if (keyBitMask.length == 2) keyBitMask[1] = (byte) (keyBitPattern >>> (8 - keyBitShift));
            valueByteOffset = (keyBitStart + keyBitWidth) / 8;
            valueBitShift = (keyBitStart + keyBitWidth) % 8;
            if (valueBitShift + ((int) valueBitWidth) > 8) valueBitMask = new byte[2];
            else valueBitMask = new byte[1];
            valueBitMask[0] = (byte) (valueBitPattern << valueBitShift);
            if (valueBitMask.length == 2) valueBitMask[1] = (byte) (valueBitPattern >>> (8 - valueBitShift));
        }
    }

    /**
     * Assembles mask.length bytes from data[fromIndex] with the later byte as the high one, keeps
     * only the masked bits, then shifts down by bitOffset. With masks 0xC0 and 0x07 and shift 6,
     * bits 6-7 of the first byte and bits 0-2 of the second form a 5-bit value.
     */
    private static final int readBitsField(byte[] mask, byte[] data, int fromIndex, int bitOffset) {
        int result = 0;
        for (int i = mask.length - 1; i >= 0; i--) {
            // 与掩码做按位与，取出目标位，掩码外的位全部填充0，所以b一定是一个正数
            final int b = mask[i] & data[fromIndex + i] & 0xFF;
            result = (result << 8) | b;
        }
        return result >>> bitOffset;
    }

    /**
     * Leaf slots yield their record ids and inner pages recurse into each child in entry order, so
     * ids come out in key order; ids of 0 are skipped.
     */
    protected final void collectEntries(IntList ret) throws SQLException {
        int i = 0;
        if ((pageFlags & 2) != 0) {
            // The id field is ceil(keyBitStart / 8) bytes, capped at 4, then masked: keyBitStart
            // 22 reads 3 bytes and keeps the low 22 bits.
            int field = keyBitStart / 8 + (keyBitStart % 8 == 0 ? 0 : 1);
            if (field > 4) field = 4;
            for (int j = 0; j < entryCount; j++) {
                final int entry = ByteCodec.readUnsigned(pageData, i, field) & valueMask;
                if (entry > 0) ret.add(entry);
                i += entrySize;
            }
        } else {
            for (int j = 0; j < entryCount; j++) {
                // The child page number follows the key and the 4-byte record id of each entry; i
                // becomes the child's slot hint.
                final IndexPage next = getOrCreateChild(
                        this,
                        ByteCodec.readInt(pageData, i + table.precision + 4, entrySize),
                        i);
                next.collectEntries(ret);
                i += (table.precision + 4 + entrySize);
            }
        }
    }

    /**
     * Gathers a copy of every leaf key under this page, in key order, padded to table.precision
     * bytes.
     */
    protected AbstractObjectList toRowCollector() throws SQLException {
        final ObjectList rowCollector = new ObjectList();
        collectRows(rowCollector);
        return rowCollector;
    }

    private final void collectRows(AbstractObjectList rowCollector) throws SQLException {
        final IndexFile table = (IndexFile) this.table;
        int i = 0;
        // Keys are decoded in slot order: a slot gives the bytes shared with the previous key and
        // the count of trailing pad bytes, and the rest comes from the pool, read from the end of
        // pageData downward. Example, precision 4: fields 0 and 2 take two bytes from the top of
        // the pool and pad twice; the next slot with 2 and 1 keeps those two bytes, takes one byte
        // from just below and pads once.
        if ((pageFlags & 2) != 0) {
            byte[] curKey = new byte[table.precision];
            int rIndex = -entrySize;
            int lIndex = pageData.length;
            int curKeyPrefixLength = 0;
            int curKeyValueLength = 0;
            int curKeyLeftLength = 0;
            for (int j = 0; j < entryCount; j++) {
                rIndex += entrySize;
                curKeyPrefixLength = readBitsField(keyBitMask, pageData, rIndex + keyByteOffset, keyBitShift);
                curKeyValueLength = readBitsField(valueBitMask, pageData, rIndex + valueByteOffset, valueBitShift);
                curKeyLeftLength = table.precision - curKeyPrefixLength - curKeyValueLength;
                // A negative own length means the slot fields do not fit the key width, so the
                // page is reported as damaged.
                if (curKeyLeftLength < 0)
                    throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(table.indexName).append(": Found some corrupted information at:").append(position).toString(), 143360);
                lIndex -= curKeyLeftLength;
                for (int k = 0; k < curKeyLeftLength; k++) {
                    curKey[curKeyPrefixLength + k] = pageData[lIndex + k];
                }
                for (int k = curKeyPrefixLength + curKeyLeftLength; k < curKey.length; k++) {
                    curKey[k] = table.padByte;
                }
                // A copy is stored because curKey is overwritten by the next entry.
                rowCollector.add(ArrayUtil.copyOf(curKey));
            }
        } else {
            for (int j = 0; j < entryCount; j++) {
                final IndexPage next = getOrCreateChild(
                        this,
                        ByteCodec.readInt(pageData, i + table.precision + 4, entrySize),
                        i);
                next.collectRows(rowCollector);
                i += (table.precision + 4 + entrySize);
            }
        }
    }

    /**
     * Feeds proc every record id whose key matches condition, in key order, and returns once a key
     * comes back with bit 2. Leaves test each decoded key; inner pages test each entry key,
     * descend unless bit 4 is set, and after a descent return when that entry had bit 2.
     */
    public void scan(IndexProcedure proc, SqlExpression condition, byte[][] values) throws SQLException {
        final IndexFile table = (IndexFile) this.table;
        int match = 0;
        int i = 0;
        if ((pageFlags & 2) != 0) {
            byte[] curKey = new byte[table.precision];
            int rIndex = -entrySize;
            int lIndex = pageData.length;
            int curKeyPrefixLength = 0;
            int curKeyValueLength = 0;
            int curKeyLeftLength = 0;
            // j holds the previous entry's pad count; -1 before the first entry, so the first key
            // is always tested.
            int j = -1;
            int field = keyBitStart / 8 + (keyBitStart % 8 == 0 ? 0 : 1);
            if (field > 4) field = 4;
            for (int k = 0; k < entryCount; k++) {
                rIndex += entrySize;
                curKeyPrefixLength = readBitsField(keyBitMask, pageData, rIndex + keyByteOffset, keyBitShift);
                curKeyValueLength = readBitsField(valueBitMask, pageData, rIndex + valueByteOffset, valueBitShift);
                curKeyLeftLength = table.precision - curKeyPrefixLength - curKeyValueLength;
                // With no own bytes and an unchanged pad count, prefix plus padding rebuild the
                // previous key exactly, so search is not asked again about a repeated key within
                // the page, and every record id under that key gets the same result.
                if (curKeyLeftLength == 0 && j == curKeyValueLength) {
                    // same key as the previous entry, reuse the last match
                    if ((match & 1) != 0) {
                        final int recordId = ByteCodec.readUnsigned(pageData, rIndex, field) & valueMask;
                        if (recordId > 0) proc.add(recordId);
                    }
                } else {
                    lIndex -= curKeyLeftLength;
                    System.arraycopy(pageData, lIndex, curKey, curKeyPrefixLength, curKeyLeftLength);
                    for (int m = curKeyPrefixLength + curKeyLeftLength; m < curKey.length; m++) {
                        curKey[m] = table.padByte;
                    }

                    // Leaf keys are tested with keyScanned false, so conditions that remember keys
                    // act here.
                    match = search(table, curKey, 0, table.precision, values, condition, false);
                    if ((match & 2) != 0) return;
                    if ((match & 1) != 0) {
                        final int recordId = ByteCodec.readUnsigned(pageData, rIndex, field) & valueMask;
                        if (recordId > 0) proc.add(recordId);
                    }
                    j = curKeyValueLength;
                }
            }
        } else {
            final int stride = table.precision + 4 + entrySize;
            int rIndex = entryCount;
            int sindex = 0;
            // Code 37 starts at the position ArrayUtil.searchNearest gives for values[0], a
            // negative result encoding the insertion point as -1 - index; on a unique index with a
            // full-width value only that one entry is visited.
            if (condition.opCode == 37) {
                sindex = ArrayUtil.searchNearest(pageData, sindex, entryCount, stride, values[0]);
                if (sindex < 0) sindex = -1 - sindex;
                if (table.isUnique() && sindex < entryCount && table.precision == values[0].length) {
                    rIndex = sindex + 1;
                }
                i = sindex * stride;
            }
            for (int j = sindex; j < rIndex; j++) {
                match = search(table, pageData, i, table.precision, values, condition, true);
                // Bit 4 means this entry's bound lies below the range, so its child is skipped;
                // bit 2 ends the scan once this child is done.
                if ((match & 4) == 0) {
                    final IndexPage next = getOrCreateChild(
                            this,
                            ByteCodec.readInt(pageData, i + table.precision + 4, entrySize),
                            i);
                    next.scan(proc, condition, values);
                    if ((match & 2) != 0) return;
                }
                i += stride;
            }
        }
    }

    /**
     * Returns the record id stored with the first key equal to key, or 0 when there is none. Leaf
     * slots are decoded in order and the walk stops at the first greater key. Inner pages start at
     * the ArrayUtil.searchNearest position, visit one entry on a unique index, descend into each
     * child whose bound is not below key, and stop after trying the first child with a greater
     * bound.
     */
    public int findRecordId(byte[] key) throws SQLException {
        final IndexFile table = (IndexFile) this.table;
        int recordId = 0;
        int i = 0;
        if ((pageFlags & 2) != 0) {
            byte[] curKey = new byte[table.precision];
            int rIndex = -entrySize;
            int lIndex = pageData.length;
            int curKeyPrefixLength = 0;
            int curKeyValueLength = 0;
            int curKeyLeftLength = 0;
            int field = keyBitStart / 8 + (keyBitStart % 8 == 0 ? 0 : 1);
            if (field > 4) field = 4;
            for (int j = 0; j < entryCount; j++) {
                rIndex += entrySize;
                curKeyPrefixLength = readBitsField(keyBitMask, pageData, rIndex + keyByteOffset, keyBitShift);
                curKeyValueLength = readBitsField(valueBitMask, pageData, rIndex + valueByteOffset, valueBitShift);
                curKeyLeftLength = table.precision - curKeyPrefixLength - curKeyValueLength;
                lIndex -= curKeyLeftLength;
                for (int k = 0; k < curKeyLeftLength; k++) {
                    curKey[curKeyPrefixLength + k] = pageData[lIndex + k];
                }
                for (int k = curKeyPrefixLength + curKeyLeftLength; k < curKey.length; k++) {
                    curKey[k] = table.padByte;
                }
                final int curCmp = ArrayUtil.compareRange(curKey, 0, table.precision, key);
                if (curCmp > 0) {
                    break;
                }
                if (curCmp == 0) {
                    recordId = ByteCodec.readUnsigned(pageData, rIndex, field) & valueMask;
                    break;
                }
            }
        } else {
            final int stride = table.precision + 4 + entrySize;
            int rIndex = entryCount;
            int sindex = 0;
            if ((sindex = ArrayUtil.searchNearest(pageData, sindex, entryCount, stride, key)) < 0) {
                sindex = -1 - sindex;
            }
            if (table.isUnique() && sindex < entryCount) {
                rIndex = sindex + 1;
            }
            i = sindex * stride;
            for (int j = sindex; j < rIndex; j++) {
                final int curCmp = ArrayUtil.compareRange(pageData, i, table.precision, key);
                if (curCmp >= 0) {
                    final IndexPage next = getOrCreateChild(
                            this,
                            ByteCodec.readInt(pageData, i + table.precision + 4, entrySize),
                            i);
                    final int found = next.findRecordId(key);
                    // Equal keys of a non-unique index can span several children, so the walk goes
                    // on past an equal entry when nothing was found under it.
                    if (found > 0) {
                        recordId = found;
                        break;
                    }
                    if (curCmp > 0) {
                        break;
                    }
                }
                i += stride;
            }
        }
        return recordId;
    }

    /**
     * Counts trailing bytes equal to ch: two letters followed by two pad bytes give 2, an empty
     * array 0, an all-pad array its full length.
     */
    private static final int countTrailingBytes(byte[] bytes, byte ch) {
        return countTrailingMatches(bytes, bytes.length, ch);
    }

    /**
     * Same count limited to the first length bytes.
     */
    private static final int countTrailingMatches(byte[] bytes, int length, byte ch) {
        int i = length - 1;
        while (i >= 0 && bytes[i] == ch) i--;
        return length - i - 1;
    }

    /**
     * Length of the common prefix of x and y, at most max; both arrays must be at least max bytes
     * long.
     */
    private static final int commonPrefixLength(byte[] x, byte[] y, int max) {
        int i = 0;
        while (i < max && x[i] == y[i]) i++;
        return i;
    }

    /**
     * Fills one leaf slot of byteCount bytes at target[index]: value is written least significant
     * byte first with zeros after it, then the prefix length (keyField) and pad count (valueField)
     * are ORed into their bit positions. The value must fit below keyBitStart or its bits mix with
     * the fields. Being static, it also serves bulkLoadFrom with the masks of each layout.
     */
    private static void writeFieldPair(byte[] target, int index, int value, int keyField, int valueField, int byteCount, byte[] keyMask, int keyByteOffset, int keyBitShift, byte[] valueMask, int valueByteOffset, int valueBitShift) {
        int i = 0;
        int v = value;
        while (v > 0) {
            target[index + i++] = (byte) (v & 0xFF);
            v >>>= 8;
        }
        while (i < byteCount) {
            target[index + i++] = 0;
        }
        target[index + keyByteOffset] |= (byte) ((keyField << keyBitShift) & 0xFF);
        if (keyMask.length == 2) target[index + keyByteOffset + 1] |= (byte) (keyField >>> (8 - keyBitShift));
        target[index + valueByteOffset] |= (byte) ((valueField << valueBitShift) & 0xFF);
        if (valueMask.length == 2) target[index + valueByteOffset + 1] |= (byte) (valueField >>> (8 - valueBitShift));
    }

    /**
     * Rewrites the two bit fields of an existing slot and keeps its record id: the field bits of
     * the shared byte are cleared and every later byte zeroed, which leaves the id intact because
     * it lies wholly below keyBitStart.
     */
    private void writeEntryBits(byte[] target, int fromIndex, int keyField, int valueField) {
        target[fromIndex + keyByteOffset] &= (0xFF ^ keyBitMask[0]);
        for (int j = keyByteOffset + 1; j < entrySize; j++) {
            target[fromIndex + j] = 0;
        }
        target[fromIndex + keyByteOffset] |= (byte) ((keyField << keyBitShift) & 0xFF);
        if (keyBitMask.length == 2) target[fromIndex + keyByteOffset + 1] |= (byte) (keyField >>> (8 - keyBitShift));
        target[fromIndex + valueByteOffset] |= (byte) ((valueField << valueBitShift) & 0xFF);
        if (valueBitMask.length == 2) target[fromIndex + valueByteOffset + 1] |= (byte) (valueField >>> (8 - valueBitShift));
    }

    /**
     * Widens every slot by extraBytes so larger record ids fit, moving slots from the last one
     * back to the first so none is overwritten before it is read. Zero bytes go between the id
     * bits and the field bits, keyBitStart rises by 8 per byte, and the header and masks are
     * rebuilt as in loadHeader. Example: 3 slots of 4 bytes with keyBitStart 22 become 5 bytes,
     * keyBitStart 30, valueMask 0x3FFFFFFF, costing 3 bytes of free space.
     */
    private void shiftEntriesRight(int extraBytes) {
        int dst = entryCount * (entrySize + extraBytes) - 1;
        // With the fields on a byte boundary whole bytes move: field bytes, then the new zero
        // bytes, then the id bytes.
        if (keyBitShift == 0) {
            for (int src = (entryCount - 1) * entrySize; src >= 0; src -= entrySize) {
                for (int i = entrySize - 1; i >= keyByteOffset; i--) {
                    pageData[dst--] = pageData[src + i];
                }
                for (int i = 0; i < extraBytes; i++) {
                    pageData[dst--] = 0;
                }
                for (int i = keyByteOffset - 1; i >= 0; i--) {
                    pageData[dst--] = pageData[src + i];
                }
            }
        } else {
            // Otherwise the byte holding both id and field bits is split: its high part travels
            // with the fields and its low part stays with the id, with extraBytes - 1 zero bytes
            // between.
            final byte low = (byte) ((1 << keyBitShift) - 1);
            final byte high = (byte) ~low;

            // shift entries to expand the value bits
            for (int src = (entryCount - 1) * entrySize; src >= 0; src -= entrySize) {
                for (int i = entrySize - 1; i > keyByteOffset; i--) {
                    pageData[dst--] = pageData[src + i];
                }
                pageData[dst--] = (byte) (pageData[src + keyByteOffset] & high);
                for (int i = 0; i < extraBytes - 1; i++) {
                    pageData[dst--] = 0;
                }
                pageData[dst--] = (byte) (pageData[src + keyByteOffset] & low);
                for (int i = keyByteOffset - 1; i >= 0; i--) {
                    pageData[dst--] = pageData[src + i];
                }
            }
        }

        // Slots grew into the free gap, so the caller must have checked that entryCount *
        // extraBytes bytes were free; the key pool does not move.
        freeSpace -= entryCount * extraBytes;
        ByteCodec.writeUnsigned(freeSpace, headerBytes, 8 + 4, 2);
        keyBitStart += extraBytes * 8;
        headerBytes[8 + 12] = (byte) keyBitStart;
        valueMask = -1 >>> (keyBitStart >= 32 ? 0 : 32 - (int) keyBitStart);
        ByteCodec.writeUnsigned(valueMask, headerBytes, 8 + 6, 4);
        entrySize += extraBytes;
        headerBytes[8 + 15] = (byte) entrySize;

        final short keyBitPattern = ByteCodec.toUnsignedShort(headerBytes[8 + 10]);
        final short valueBitPattern = ByteCodec.toUnsignedShort(headerBytes[8 + 11]);
        keyByteOffset = keyBitStart / 8;
        keyBitShift = keyBitStart % 8;
        if (keyBitShift + keyBitWidth > 8) keyBitMask = new byte[2];
        else keyBitMask = new byte[1];
        keyBitMask[0] = (byte) (keyBitPattern << keyBitShift);
        if (keyBitMask.length == 2) keyBitMask[1] = (byte) (keyBitPattern >>> (8 - keyBitShift));
        valueByteOffset = (keyBitStart + keyBitWidth) / 8;
        valueBitShift = (keyBitStart + keyBitWidth) % 8;
        if (valueBitShift + (int) valueBitWidth > 8) valueBitMask = new byte[2];
        else valueBitMask = new byte[1];
        valueBitMask[0] = (byte) (valueBitPattern << valueBitShift);
        if (valueBitMask.length == 2) valueBitMask[1] = (byte) (valueBitPattern >>> (8 - valueBitShift));
    }

    /**
     * Makes the next lookup decode from the first slot; called once a split has read the keys it
     * needs.
     */
    private void invalidateCache() {
        this.cachedVersion = 88888;
    }

    /**
     * Pool offset of the own bytes of entry number version, decoding as needed.
     */
    private int getCachedOffset(int version) {
        if (cachedVersion != version) {
            materializeEntries(version);
        }
        return cachedOffset;
    }

    /**
     * Rebuilds the key of entry number version, counting from 1, and returns a copy. A smaller
     * number than the cached one restarts from the first slot; a larger one continues from the
     * cached entry, so ascending calls cost only the entries in between. Example: cached at 1, a
     * call for 3 decodes slots 1 and 2. Afterwards cachedEntryOffset is that entry's slot and
     * cachedOffset the start of its own pool bytes.
     */
    private byte[] materializeEntries(int version) {
        int field;
        if (cachedVersion != version) {
            if (version < cachedVersion) {
                field = version;
                cachedEntryOffset = -entrySize;
                cachedOffset = pageData.length;
                if (cachedEntries == null) {
                    cachedEntries = new byte[table.precision];
                }
            } else {
                field = version - cachedVersion;
                cachedEntryOffset = (cachedVersion - 1) * entrySize;
            }
            for (int j = 0; j < field; j++) {
                cachedEntryOffset += entrySize;
                final int curKeyPrefixLength = readBitsField(keyBitMask, pageData, cachedEntryOffset + keyByteOffset, keyBitShift);
                final int curKeyValueLength = readBitsField(valueBitMask, pageData, cachedEntryOffset + valueByteOffset, valueBitShift);
                final int curKeyLeftLength = table.precision - curKeyPrefixLength - curKeyValueLength;
                cachedOffset -= curKeyLeftLength;
                for (int k = 0; k < curKeyLeftLength; k++) {
                    cachedEntries[curKeyPrefixLength + k] = pageData[cachedOffset + k];
                }
                for (int k = curKeyPrefixLength + curKeyLeftLength; k < cachedEntries.length; k++) {
                    cachedEntries[k] = ((IndexFile) table).padByte;
                }
            }
            cachedVersion = version;
        }
        // A copy is returned because cachedEntries changes on the next call.
        final byte[] entries = new byte[cachedEntries.length];
        for (int i = 0; i < cachedEntries.length; i++) {
            entries[i] = cachedEntries[i];
        }
        return entries;
    }

    /**
     * Record id of entry number version, read with the same width and mask as collectEntries.
     */
    private int readCachedValue(int version) {
        if (cachedVersion != version) {
            materializeEntries(version);
        }
        int field = keyBitStart / 8 + (keyBitStart % 8 == 0 ? 0 : 1);
        if (field > 4) field = 4;
        return ByteCodec.readUnsigned(pageData, cachedEntryOffset, field) & valueMask;
    }

    /**
     * Inserts key with recordId into this leaf. Keys are decoded in order until the first one for
     * which Bits.ordinaryResult, with code 34 on a unique index and 32 otherwise, sets bit 1; the
     * new entry goes at that index. On a unique index an equal key there, or a compare result of
     * Integer.MIN_VALUE or MAX_VALUE, raises SQL state 143360. splitAndInsert does the write and
     * splits the page when it is full.
     */
    private boolean insertBitPacked(byte[] key, int recordId) throws SQLException {
        final IndexFile table = (IndexFile) this.table;
        // A key wider than the index cannot be stored, so SQL state 139264 is raised.
        if (key.length > table.precision)
            throw SQLState.SQLException(
                    new StringBuffer()
                            .append("An unknown error when insert: keyLength is ")
                            .append(table.precision)
                            .append(" but the value length is ")
                            .append(key.length).toString(),
                    139264);
        int matchRight = 0;
        if (table.isUnique()) matchRight = 34;
        else matchRight = 32;
        int j = -1;
        // prevKey ends up holding the key just before the insertion point, needed for the new
        // key's prefix length; prevValueLength is that key's pad count.
        final byte[] prevKey = new byte[table.precision];
        int prevValueLength = 0;
        byte[] curKey = new byte[table.precision];
        int rIndex = -entrySize;
        int lIndex = pageData.length;
        int curKeyPrefixLength = 0;
        int curKeyValueLength = 0;
        int curKeyLeftLength = 0;
        int i = 0;
        loop:
        for (; i < entryCount; i++) {
            rIndex += entrySize;
            curKeyPrefixLength = readBitsField(keyBitMask, pageData, rIndex + keyByteOffset, keyBitShift);
            curKeyValueLength = readBitsField(valueBitMask, pageData, rIndex + valueByteOffset, valueBitShift);
            curKeyLeftLength = table.precision - curKeyPrefixLength - curKeyValueLength;
            if (curKeyLeftLength < 0)
                throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(table.indexName).append(": Found some corrupted information at:").append(position).toString(), 143360);
            lIndex -= curKeyLeftLength;
            for (int k = 0; k < curKeyLeftLength; k++) {
                curKey[curKeyPrefixLength + k] = pageData[lIndex + k];
            }
            for (int k = curKeyPrefixLength + curKeyLeftLength; k < curKey.length; k++) {
                curKey[k] = table.padByte;
            }
            final int cmp = ArrayUtil.compareArrays(curKey, key);
            if ((Bits.ordinaryResult(cmp, matchRight) & 1) != 0) {
                if (table.isUnique() && (cmp == 0 || cmp == Integer.MAX_VALUE || cmp == Integer.MIN_VALUE)) {
                    throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ").append(recordId).toString(), 143360);
                }
                break loop;
            }
            // remember the current key as the previous one
            for (int k = 0; k < curKeyLeftLength; k++) {
                prevKey[curKeyPrefixLength + k] = curKey[curKeyPrefixLength + k];
            }
            for (int k = 0; k < curKeyValueLength - prevValueLength; k++) {
                prevKey[curKeyPrefixLength + curKeyLeftLength + k] = table.padByte;
            }
            prevValueLength = curKeyValueLength;
        }

        // Insert after the last item
        if (i == entryCount) {
            // Past the last entry rIndex points at the first unused slot and no following key
            // needs re-encoding, so its lengths are zero; lIndex stays at the last key's own
            // bytes, the bottom of the pool.
            rIndex += entrySize;
            curKeyValueLength = 0;
            curKeyPrefixLength = 0;
            curKeyLeftLength = 0;
        }
        splitAndInsert(i, key, recordId, prevKey, curKey, lIndex, rIndex, curKeyLeftLength, curKeyPrefixLength, curKeyValueLength);
        keyDirty = true;
        dataDirty = true;
        return true;
    }

    /**
     * Stores the new entry at index i, where rIndex is its slot offset, lIndex the pool offset of
     * the following key's own bytes (or of the last key's when appending), and the cur values
     * describe that following key.
     */
    private void splitAndInsert(int i, byte[] key, int recordId, byte[] prevKey, byte[] curKey, int lIndex, int rIndex, int curKeyLeftLength, int curKeyPrefixLength, int curKeyValueLength) throws SQLException {
        final IndexFile table = (IndexFile) this.table;

        // 1. Calculate the new record values
        final int tailPadLen = countTrailingBytes(key, table.padByte);
        // The first entry of a leaf stores its whole key, so its prefix length is 0; otherwise
        // only bytes before the new key's trailing padding can count as shared.
        final int prefixLen = (i == 0 ? 0 : commonPrefixLength(prevKey, key, key.length - tailPadLen));
        final int insertedMiddleLen = key.length - prefixLen - tailPadLen;
        if (insertedMiddleLen < 0) {
            throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ").append(table.indexName).append(": Found some corrupted information at:").append(position).toString(), 143360);
        }

        // 2. Calculate the needed space and the extra bytes for a wider record id field.
        final int newKeyValueByteLength = bitLength(recordId);
        int newLeftKeyValueLength = entrySize;
        int leftKeyExtraBytes = 0;
        {
            newLeftKeyValueLength += insertedMiddleLen;
            int a = newKeyValueByteLength;
            int b = keyBitStart;
            while (a > b) {
                a -= 8;
                leftKeyExtraBytes++;
                newLeftKeyValueLength += (entryCount + 1);
            }
        }
        // the following key may share a longer prefix with the new key
        int prefixGain = 0;
        if (i < entryCount) {
            // Each byte of gain moves from the following key's own bytes into its prefix field,
            // shortening the pool by one byte, so the space needed falls by the same amount.
            prefixGain = commonPrefixLength(key, curKey, curKey.length - curKeyValueLength) - curKeyPrefixLength;
            if (prefixGain != 0) {
                curKeyPrefixLength += prefixGain;
                curKeyLeftLength -= prefixGain;
                newLeftKeyValueLength -= prefixGain;
            }
        }

        if (freeSpace >= newLeftKeyValueLength) {
            if (leftKeyExtraBytes > 0) {
                // Slots before i each grew by leftKeyExtraBytes, so the insertion slot moves up by
                // i times that, and shiftEntriesRight has already taken the widening cost off
                // freeSpace.
                shiftEntriesRight(leftKeyExtraBytes);
                rIndex += (i * leftKeyExtraBytes);
                newLeftKeyValueLength -= (entryCount * leftKeyExtraBytes);
            }

            // 2. Insert the old middle part
            if (i < entryCount) {
                // update the old key's bit fields when needed.
                if (prefixGain != 0) {
                    writeEntryBits(pageData, rIndex, curKeyPrefixLength, curKeyValueLength);
                }
                // 2.1 move the index entries
                NumericCodec.moveBytes(pageData, rIndex, rIndex + entrySize, entryCount * entrySize - rIndex);
                // 2.2 move the middle parts in the key pool
                int poolIndex = freeSpace + entryCount * entrySize;
                // The pool from its lowest used byte up to the following key moves down by
                // insertedMiddleLen - prefixGain; the following key's shortened own bytes are
                // rewritten at the new spot, and the new key's own bytes fill the gap above them,
                // below the previous key's bytes, since later keys sit lower in the pool.
                NumericCodec.moveBytes(pageData, poolIndex, poolIndex + prefixGain - insertedMiddleLen, lIndex - poolIndex);
                ArrayUtil.copyBytes(curKey, curKeyPrefixLength, pageData, lIndex + prefixGain - insertedMiddleLen, curKeyLeftLength);
            }

            // 3. Insert the inserted middle part
            writeFieldPair(pageData, rIndex, recordId, prefixLen, tailPadLen, entrySize, keyBitMask, keyByteOffset, keyBitShift, valueBitMask, valueByteOffset, valueBitShift);
            // When appending, curKeyLeftLength and prefixGain are 0, so the new own bytes go just
            // below lIndex.
            ArrayUtil.copyBytes(key, prefixLen, pageData, lIndex + prefixGain - insertedMiddleLen + curKeyLeftLength, insertedMiddleLen);
            // 4. add entryCount
            entryCount++;
            ByteCodec.writeUnsigned(entryCount, headerBytes, 2, 2);
            // 5. update freeSpace
            freeSpace -= (newLeftKeyValueLength);
            ByteCodec.writeUnsigned(freeSpace, headerBytes, 8 + 4, 2);
        } else {
            // 1. Calculate entryCount for left node and a new right node
            int leftEntryCount;
            int rightEntryCount;
            // Split point as a count of entries kept on the left: 1 when inserting first,
            // entryCount - 1 when appending, else two thirds, half or one third depending on where
            // i falls. Example: 30 entries and i 25 give 20 left and 10 right, and since 25 > 20
            // the new key goes right.
            if (i == 0) {
                leftEntryCount = i + 1;
            } else if (i == entryCount) {
                leftEntryCount = i - 1;
            } else if (i > entryCount * 2 / 3) {
                leftEntryCount = entryCount * 2 / 3;
            } else if (i > entryCount / 3) {
                leftEntryCount = entryCount / 2;
            } else {
                leftEntryCount = entryCount / 3;
            }
            rightEntryCount = entryCount - leftEntryCount;
            // insert to left?
            boolean insert2Left = i <= leftEntryCount;

            // The right half gets its first key stored whole at the top of its pool, the slots
            // after the split point, and below that key the remaining pool bytes of the right
            // half.
            final byte[] rightNodeData = new byte[pageData.length];
            // 2. Read the last key of the left part, the first key of the right part and the last key.
            byte[] middleKey = materializeEntries(leftEntryCount);
            int middlePointer = readCachedValue(leftEntryCount);
            final int middleKeyIndex = getCachedOffset(leftEntryCount);
            final byte[] leftNextKey = materializeEntries(leftEntryCount + 1);
            final int leftNextKeyIndex = getCachedOffset(leftEntryCount + 1);
            final int leftNextKeyValueLength = countTrailingBytes(leftNextKey, table.padByte);
            byte[] lastKey = materializeEntries(entryCount);
            final int lastKeyIndex = getCachedOffset(entryCount);
            int lastPointer = readCachedValue(entryCount);
            invalidateCache();

            // 3. Build the right part; its first key is stored without prefix.
            final int leftNextKeyLength = leftNextKey.length - leftNextKeyValueLength;
            ArrayUtil.copyBytes(leftNextKey, 0, rightNodeData, rightNodeData.length - leftNextKeyLength, leftNextKeyLength);
            ArrayUtil.copyBytes(pageData, leftEntryCount * entrySize, rightNodeData, 0, rightEntryCount * entrySize);
            // The right half's first slot gets prefix 0, since no earlier key shares its page.
            writeEntryBits(rightNodeData, 0, 0, leftNextKeyValueLength);
            ArrayUtil.copyBytes(pageData, lastKeyIndex, rightNodeData, rightNodeData.length - leftNextKeyLength - (leftNextKeyIndex - lastKeyIndex), leftNextKeyIndex - lastKeyIndex);
            // Free space on each half is the gap between its slots and its pool; the left half
            // keeps the original top of the pool, ending at its last key.
            final int rightFreeSpace = rightNodeData.length - rightEntryCount * entrySize - leftNextKeyLength - (leftNextKeyIndex - lastKeyIndex);
            final int leftFreeSpace = middleKeyIndex - leftEntryCount * entrySize;

            int rightNodeOffset = table.allocatePage();
            int leftNodeOffset;
            if (parent == null) leftNodeOffset = table.allocatePage();
            else {
                // reuse the current node's page.
                leftNodeOffset = (int) position;
                // A non-root page keeps its own page number for the left page, so its cached node
                // is dropped. The root keeps its position, so both halves get new pages.
                table.removeCachedAt(position);
            }

            // A page that splits is no longer the root, so flag bit 1 is cleared in the header
            // both halves inherit.
            if ((pageFlags & 1) != 0) {
                pageFlags &= 0xFFFE;
                ByteCodec.writeUnsigned(pageFlags, headerBytes, 0, 2);
            }

            // Here this object keeps the left half. The header first takes the right half's count,
            // free space and a back link to the left page and is written with rightNodeData to the
            // new page, whose old next neighbour is linked back to it; then the header is set to
            // the left half's values.
            if (insert2Left) {
                // link the old right neighbour to the new right node
                releasePage(nextPage, rightNodeOffset, true);
                ByteCodec.writeUnsigned(rightEntryCount, headerBytes, 2, 2);
                ByteCodec.writeUnsigned(leftNodeOffset, headerBytes, 4, 4);
                ByteCodec.writeUnsigned(rightFreeSpace, headerBytes, 8 + 4, 2);
                table.index.writePairAt(rightNodeOffset, headerBytes, rightNodeData);
                // update this node
                entryCount = leftEntryCount;
                ByteCodec.writeUnsigned(entryCount, headerBytes, 2, 2);
                ByteCodec.writeUnsigned(prevPage, headerBytes, 4, 4);
                nextPage = rightNodeOffset;
                ByteCodec.writeUnsigned(nextPage, headerBytes, 8, 4);
                freeSpace = leftFreeSpace;
                ByteCodec.writeUnsigned(freeSpace, headerBytes, 8 + 4, 2);
            } else {
                // link the old left neighbour to the new page holding the left part
                releasePage(prevPage, rightNodeOffset, false);
                // In this branch the page at rightNodeOffset receives the left half: its header
                // gets leftEntryCount, the left free space and a next link to leftNodeOffset,
                // where this object, now holding the right half, is written; its prev link stays
                // the old prevPage, whose next link now points to it.
                ByteCodec.writeUnsigned(leftEntryCount, headerBytes, 2, 2);
                ByteCodec.writeUnsigned(leftNodeOffset, headerBytes, 8, 4);
                ByteCodec.writeUnsigned(leftFreeSpace, headerBytes, 8 + 4, 2);
                table.index.writePairAt(rightNodeOffset, headerBytes, pageData);
                // this node keeps the right part
                entryCount = rightEntryCount;
                ByteCodec.writeUnsigned(entryCount, headerBytes, 2, 2);
                prevPage = rightNodeOffset;
                ByteCodec.writeUnsigned(prevPage, headerBytes, 4, 4);
                ByteCodec.writeUnsigned(nextPage, headerBytes, 8, 4);
                freeSpace = rightFreeSpace;
                ByteCodec.writeUnsigned(freeSpace, headerBytes, 8 + 4, 2);
                // pageData now holds only the right half; the old buffer was written out with the
                // left half.
                pageData = rightNodeData;
            }

            // A root that splits keeps its page number and becomes an inner page over both halves.
            if (parent == null) {
                // 4. Insert the key into this node, then turn this node into the new root.
                insertBitPacked(key, recordId);
                table.index.writePairAt(leftNodeOffset, headerBytes, pageData);
                // After the swap leftNodeOffset names the page holding the left half.
                if (!insert2Left) {
                    final int tempOffset = rightNodeOffset;
                    rightNodeOffset = leftNodeOffset;
                    leftNodeOffset = tempOffset;
                }
                // When the new key lands last in a half, it replaces that half's bounding key and
                // id in the new root.
                if (i == leftEntryCount) {
                    middleKey = key;
                    middlePointer = recordId;
                } else if (i == leftEntryCount + rightEntryCount) {
                    lastKey = key;
                    lastPointer = recordId;
                }
                initSplitRoot(this, middleKey, 0, middlePointer, leftNodeOffset, lastKey, 0, lastPointer, rightNodeOffset);
            } else {
                // 4. Update the parent, then insert the key into this node.
                final int rIdx = findChildSlot();
                // This object, still at its own page number, holds the left half: its parent entry
                // takes the left's last key and id, and a new entry after it points to the new
                // right page with the old last key.
                if (insert2Left) {
                    if (i == leftEntryCount) {
                        middleKey = key;
                        middlePointer = recordId;
                    }
                    ArrayUtil.copyInto(middleKey, ((IndexPage) parent).pageData, rIdx, table.precision);
                    ByteCodec.writeInt(middlePointer, ((IndexPage) parent).pageData, rIdx + table.precision, 4);
                    ((IndexPage) parent).insertEntryAt(rIdx + table.precision + 4 + ((IndexPage) parent).entrySize, lastKey, lastPointer, rightNodeOffset);
                } else {
                    ((IndexPage) parent).insertEntryAt(rIdx, middleKey, middlePointer, rightNodeOffset);
                }
                ((IndexPage) parent).flushDirty();
                // The retry runs on this object, which holds the half the key belongs to.
                insertBitPacked(key, recordId);
            }
        }
    }

    /**
     * Puts an inner entry (key, record id, child page) at byte offset index, moving later entries
     * up; a full page splits, updating the parent or forming a new root by the same rules as
     * splitAndInsert, and the split may climb the tree.
     */
    private void insertEntryAt(int index, byte[] key, int pointer, int childPage) throws SQLException {
        final IndexFile table = (IndexFile) this.table;
        final int entryLength = table.precision + 4 + entrySize;
        // Capacity is pageData.length / entryLength whole entries.
        if (pageData.length / entryLength > entryCount) {
            NumericCodec.moveBytes(pageData, index, index + entryLength,
                    entryCount * entryLength - index);
            ArrayUtil.copyInto(key, pageData, index, table.precision);
            ByteCodec.writeInt(pointer, pageData, index + table.precision, 4);
            ByteCodec.writeInt(childPage, pageData, index + table.precision + 4, entrySize);
            ++entryCount;
            ByteCodec.writeUnsigned(entryCount, headerBytes, 2, 2);
        } else {
            // split
            final byte[] newNodeData = new byte[pageData.length];
            // same split ratios as splitAndInsert.
            int leftEntryCount;
            int rightEntryCount;
            { // calculate entrycount for left node and right node.
                // ni is the new entry's index; the left count follows the same thirds as
                // splitAndInsert but counts the new entry, so the right side gets entryCount + 1 -
                // leftEntryCount.
                int ni = index / entryLength;
                int ni0 = ni;
                if (ni == 0) {
                    ni0 = ni + 1;
                } else if (ni == entryCount + 1) {
                    ni0 = ni - 1;
                } else if (ni > entryCount * 2 / 3) {
                    ni0 = entryCount * 2 / 3;
                } else if (ni > entryCount / 3) {
                    ni0 = entryCount / 2;
                } else if (ni < entryCount / 3) {
                    ni0 = entryCount / 3;
                }
                leftEntryCount = ni0;
                rightEntryCount = entryCount + 1 - ni0;
            }
            int lastValueIndex = 0;
            // If the new entry belongs right, the right page gets the old entries from
            // leftEntryCount up to it, the new entry, then the rest; otherwise it takes the old
            // entries from leftEntryCount - 1 on, and the new one is shifted into the left part,
            // which again ends with leftEntryCount entries.
            if (index >= leftEntryCount * entryLength) {
                lastValueIndex = leftEntryCount * entryLength;
                // right node takes the entries before the new one
                ArrayUtil.copyBytes(pageData, lastValueIndex, newNodeData, 0, index - lastValueIndex);
                // copy new key
                ArrayUtil.copyInto(key, newNodeData, index - lastValueIndex, table.precision);
                ByteCodec.writeInt(pointer, newNodeData, index - lastValueIndex + table.precision, 4);
                ByteCodec.writeInt(childPage, newNodeData, index - lastValueIndex + table.precision + POINTER_SIZE, entrySize);
                // and the entries after the new one
                ArrayUtil.copyBytes(pageData, index, newNodeData, index - lastValueIndex + entryLength, entryCount * entryLength - index);
            } else {
                lastValueIndex = (leftEntryCount - 1) * entryLength;
                // right node takes the tail entries
                ArrayUtil.copyBytes(pageData,
                        lastValueIndex,
                        newNodeData, 0, rightEntryCount * entryLength);
                // insert the new entry into the left part
                NumericCodec.moveBytes(pageData, index, index + entryLength, lastValueIndex - index);
                ArrayUtil.copyInto(key, pageData, index, table.precision);
                ByteCodec.writeInt(pointer, pageData, index + table.precision, 4);
                ByteCodec.writeInt(childPage, pageData, index + table.precision + 4, entrySize);
            }
            if ((pageFlags & 1) != 0) {
                pageFlags &= 0xFFFE;
                ByteCodec.writeUnsigned(pageFlags, headerBytes, 0, 2);
            }
            // As in splitAndInsert, a root needs two new pages and any other page keeps its number
            // for the left half.
            final int newNodeOffset = table.allocatePage();
            final int leftNodeOffset;
            if (parent == null) leftNodeOffset = table.allocatePage();
            else {
                leftNodeOffset = (int) position;
                table.removeCachedAt(position);
            }
            // write right node and link it
            ByteCodec.writeUnsigned(rightEntryCount, headerBytes, 2, 2);
            ByteCodec.writeUnsigned(leftNodeOffset, headerBytes, 4, 4);
            table.index.writePairAt(newNodeOffset, headerBytes, newNodeData);
            releasePage(nextPage, newNodeOffset, true);
            // update the left node
            entryCount = leftEntryCount;
            ByteCodec.writeUnsigned(entryCount, headerBytes, 2, 2);
            ByteCodec.writeUnsigned(prevPage, headerBytes, 4, 4);
            nextPage = newNodeOffset;
            ByteCodec.writeUnsigned(nextPage, headerBytes, 8, 4);
            // The previous neighbour's next link is pointed at leftNodeOffset, which matters when
            // the left half moved to a new page.
            releasePage(prevPage, leftNodeOffset, false);
            // put parent
            if (parent == null) {
                // write left node
                table.index.writePairAt(leftNodeOffset, headerBytes, pageData);
                // The new root gets two entries: each half's last key and record id with that
                // half's page number.
                final int middleIndex = (leftEntryCount - 1) * entryLength;
                final int middlePointer = ByteCodec.readInt(pageData, middleIndex + table.precision, 4);
                final int newMiddleIndex = (rightEntryCount - 1) * entryLength;
                final int newMiddlePointer = ByteCodec.readInt(newNodeData, newMiddleIndex + table.precision, 4);
                initSplitRoot(this, pageData, middleIndex, middlePointer, leftNodeOffset, newNodeData, newMiddleIndex, newMiddlePointer, newNodeOffset);
            } else {
                final int middleIndex = (leftEntryCount - 1) * entryLength;
                final int middlePointer = ByteCodec.readInt(pageData, middleIndex + table.precision, 4);
                // The parent's entry for this page takes the left half's last key and id, and a
                // new entry right after it covers the new page with that page's last key.
                final int rIdx = findChildSlot();
                ArrayUtil.copyBytes(pageData, middleIndex, ((IndexPage) parent).pageData, rIdx, table.precision);
                ByteCodec.writeInt(middlePointer, ((IndexPage) parent).pageData, rIdx + table.precision, 4);
                // the right node's last entry goes into the parent
                final int newMiddleIndexR = (rightEntryCount - 1) * entryLength;
                final int newMiddlePointerR = ByteCodec.readInt(newNodeData, newMiddleIndexR + table.precision, 4);

                ((IndexPage) parent).insertEntryAt(
                        rIdx + table.precision + POINTER_SIZE + ((IndexPage) parent).entrySize,
                        ArrayUtil.sliceBytes(newNodeData, newMiddleIndexR, table.precision),
                        newMiddlePointerR,
                        newNodeOffset);
                ((IndexPage) parent).flushDirty();
            }
        }
        // The left half stays in this object and is written by a later flushDirty.
        keyDirty = true;
        dataDirty = true;
    }

    /**
     * Sets one link in a neighbour page's header on disk: with next true the neighbour is this
     * page's next one and its prev field (offset 4) gets updatePageOffset, otherwise its next
     * field (offset 8) does. A -1 neighbour is skipped and false returned; the neighbour's cached
     * node is dropped so it is reloaded with the new link.
     */
    private boolean releasePage(int removePageOffset, int updatePageOffset, boolean next) throws SQLException {
        if (removePageOffset == -1) return false;
        ((IndexFile) table).index.writeIntAt(removePageOffset + (next ? 4 : 8), updatePageOffset);
        table.removeCachedAt(removePageOffset);
        return true;
    }

    /**
     * Number of significant bits: 5 gives 3, 5,000,000 gives 23; 0 and negative values give 0.
     */
    protected static final int bitLength(int i) {
        int bits = 0;
        while (i > 0) {
            bits++;
            i /= 2;
        }
        return bits;
    }

    /**
     * An int with the low m bits set: 5 gives 0x1F.
     */
    private static final int maskOfBits(int m) {
        int mask = 0;
        for (int i = 0; i < m; i++) {
            mask <<= 1;
            mask += 1;
        }
        return mask;
    }

    /**
     * Fills the leaf header fields. Both bit fields take keyBitWidth bits at the top of each slot,
     * so keyBitStart is entrySize * 8 - 2 * keyBitWidth and the record id gets the bits below.
     * Example: entrySize 4 and keyBitWidth 5 give keyBitStart 22, valueMask 0x3FFFFF and bit
     * patterns 0x1F.
     */
    protected static final void initHeader(byte[] headerBytes, int pageFlags, int entryCount, int freeSpace, int prevPage, int nextPage, int keyBitWidth, int entrySize) {
        writeHeaderFields(headerBytes, pageFlags, entryCount, prevPage, nextPage);
        ByteCodec.writeUnsigned(freeSpace, headerBytes, 8 + 4, 2);
        headerBytes[8 + 12] = (byte) ((entrySize * 8 - keyBitWidth * 2));
        headerBytes[8 + 13] = (byte) keyBitWidth;
        headerBytes[8 + 14] = headerBytes[8 + 13];
        headerBytes[8 + 15] = (byte) entrySize;
        int valueMask = -1 >>> (headerBytes[8 + 12] >= 32 ? 0 : 32 - (int) headerBytes[8 + 12]);
        ByteCodec.writeUnsigned(valueMask, headerBytes, 8 + 6, 4);
        headerBytes[8 + 10] = (byte) maskOfBits(keyBitWidth);
        headerBytes[8 + 11] = headerBytes[8 + 10];
    }

    /**
     * Turns root into an inner page with two entries, (key at offset key1 of pageData1, pointer1,
     * child nextPage1) and (key at offset key2 of pageData2, pointer2, child nextPage2), with flag
     * bit 1 set and no siblings. A leaf root first switches to the 12-byte header and payloadSize
     * buffer with its leaf fields reset. Nothing is written to disk here.
     */
    private static final void initSplitRoot(IndexPage root, byte[] pageData1, int key1, int pointer1, int nextPage1, byte[] pageData2, int key2, int pointer2, int nextPage2) {
        final IndexFile table = (IndexFile) root.table;
        if (root.headerBytes.length == 24) {
            root.headerBytes = new byte[8 + 4];
            root.pageData = new byte[table.payloadSize];
            root.freeSpace = 0;
            root.valueMask = 0;
            root.keyBitStart = 0;
            root.keyBitWidth = 0;
            root.valueBitWidth = 0;
            root.keyByteOffset = 0;
            root.keyBitShift = 0;
            root.valueByteOffset = 0;
            root.valueBitShift = 0;
            root.keyBitMask = null;
            root.valueBitMask = null;
            root.entrySize = 4;
        }
        root.pageFlags = 1;
        ByteCodec.writeUnsigned(root.pageFlags, root.headerBytes, 0, 2);
        root.entryCount = 2;
        ByteCodec.writeUnsigned(root.entryCount, root.headerBytes, 2, 2);
        root.prevPage = -1;
        ByteCodec.writeUnsigned(root.prevPage, root.headerBytes, 4, 4);
        root.nextPage = -1;
        ByteCodec.writeUnsigned(root.nextPage, root.headerBytes, 8, 4);
        int pageIndex = 0;
        ArrayUtil.copyBytes(pageData1, key1, root.pageData, pageIndex, table.precision);
        pageIndex += table.precision;
        ByteCodec.writeInt(pointer1, root.pageData, pageIndex, 4);
        pageIndex += 4;
        ByteCodec.writeInt(nextPage1, root.pageData, pageIndex, root.entrySize);
        pageIndex += root.entrySize;
        ArrayUtil.copyBytes(pageData2, key2, root.pageData, pageIndex, table.precision);
        pageIndex += table.precision;
        ByteCodec.writeInt(pointer2, root.pageData, pageIndex, 4);
        ByteCodec.writeInt(nextPage2, root.pageData, pageIndex + 4, root.entrySize);
    }

    /**
     * The 12-byte header shared by both page kinds.
     */
    protected static final void writeHeaderFields(byte[] headerBytes, int pageFlags, int entryCount, int prevPage, int nextPage) {
        // pageFlags + entryCount + prevPage + nextPage
        ByteCodec.writeUnsigned(pageFlags, headerBytes, 0, 2);
        ByteCodec.writeUnsigned(entryCount, headerBytes, 2, 2);
        ByteCodec.writeUnsigned(prevPage, headerBytes, 4, 4);
        ByteCodec.writeUnsigned(nextPage, headerBytes, 8, 4);
    }

    /**
     * Creates an empty leaf on a newly allocated page with 3-byte slots and loads it as a child at
     * parent offset childIndex. Example: precision 20 gives 5-bit fields and keyBitStart 14, so
     * ids below 16384 fit before the slots widen.
     */
    private IndexPage newChildPage(int childIndex) throws SQLException {
        final IndexFile table = (IndexFile) this.table;
        // newChildPage and bulkLoadFrom write header and data in one buffer of table.columnId
        // bytes, with entries at offset 24.
        final byte[] headerBytes = new byte[table.columnId];
        final int keyBitWidth = bitLength(table.precision);
        final int entrySize = 3;
        // leaf node, entryCount=0, largePageSize free, no prevPage, no nextPage
        initHeader(headerBytes, 2, 0, table.innerSize, -1, -1, keyBitWidth, entrySize);
        int position = table.allocatePage();
        table.index.writeAt(position, headerBytes);
        return getOrCreateChild(this, position, childIndex);
    }

    /**
     * Builds the tree from the records of fp, expected in key order. Leaves are filled one after
     * another, each starting with the narrowest slot layout; the last key, record id and page
     * number of each finished leaf go into a BlockBuffer, which then feeds inner levels built the
     * same way until one page remains, and that page is written at the root's position.
     */
    protected static final void bulkLoadFrom(IndexPage root, ExternalSorter fp, int keyLength) throws SQLException {
        final IndexFile table = (IndexFile) root.table;
        // One buffer record: key, record id, then page number, the same layout as an inner entry
        // with 4-byte child numbers.
        final byte[] recordIdBytes = new byte[keyLength + 4 + 4];
        final BlockBuffer buffer = new BlockBuffer(recordIdBytes.length,
                fp.getConfig(),
                500);
        int pageFlags = 2;
        final int keyBitWidth = bitLength(keyLength);

        // Smallest slot width leaving at least 6 bits for the record id: keyLength 20 gives 5-bit
        // fields, and 2 bytes leave 16 - 10 = 6 bits. Layouts are prepared for every width from
        // there up to 6 bytes.
        int entrySize = 2;
        while (entrySize * 8 - keyBitWidth * 2 < 6) entrySize++;
        final byte headerBytes[][] = new byte[7 - entrySize][];
        final byte keyBitMasks[][] = new byte[headerBytes.length][];
        final byte valueBitMasks[][] = new byte[headerBytes.length][];
        final int entrySizes[] = new int[headerBytes.length];
        final int keyBitStarts[] = new int[headerBytes.length];
        final int keyByteOffsets[] = new int[headerBytes.length];
        final int keyBitShifts[] = new int[headerBytes.length];
        final int valueByteOffsets[] = new int[headerBytes.length];
        final int valueBitShifts[] = new int[headerBytes.length];

        // one leaf header layout per entry size
        for (int i = 0; i < headerBytes.length; i++) {
            // Each layout has its own page buffer of table.columnId bytes holding header and slots
            // together; its masks and offsets are worked out once, as loadHeader does.
            headerBytes[i] = new byte[table.columnId];
            initHeader(headerBytes[i], pageFlags, 0, table.innerSize, -1, -1, keyBitWidth, entrySize + i);
            byte[] buf = headerBytes[i];
            ByteCodec.readUnsigned(buf, 8 + 6, 4);
            final short keyBitPattern = ByteCodec.toUnsignedShort(buf[8 + 10]);
            final short valueBitPattern = ByteCodec.toUnsignedShort(buf[8 + 11]);
            final short keyBitStart = ByteCodec.toUnsignedShort(buf[8 + 12]);
            final short headerKeyBitWidth = ByteCodec.toUnsignedShort(buf[8 + 13]);
            final short valueBitWidth = ByteCodec.toUnsignedShort(buf[8 + 14]);
            final short headerEntrySize = ByteCodec.toUnsignedShort(buf[8 + 15]);
            final int keyByteOffset = keyBitStart / 8;
            final int keyBitShift = keyBitStart % 8;
            byte[] keyBitMask = null;
            if (keyBitShift + ((int) headerKeyBitWidth) > 8) keyBitMask = new byte[2];
            else keyBitMask = new byte[1];
            keyBitMask[0] = (byte) (keyBitPattern << keyBitShift);
            if (keyBitMask.length == 2) keyBitMask[1] = (byte) (keyBitPattern >>> (8 - keyBitShift));
            final int valueByteOffset = (keyBitStart + headerKeyBitWidth) / 8;
            final int valueBitShift = (keyBitStart + headerKeyBitWidth) % 8;
            byte[] valueBitMask = null;
            if (valueBitShift + ((int) valueBitWidth) > 8) valueBitMask = new byte[2];
            else valueBitMask = new byte[1];
            valueBitMask[0] = (byte) (valueBitPattern << valueBitShift);
            if (valueBitMask.length == 2)
                valueBitMask[1] = (byte) (valueBitPattern >>> (8 - valueBitShift));

            keyBitMasks[i] = keyBitMask;
            valueBitMasks[i] = valueBitMask;
            entrySizes[i] = headerEntrySize;
            keyBitStarts[i] = keyBitStart;
            keyByteOffsets[i] = keyByteOffset;
            keyBitShifts[i] = keyBitShift;
            valueByteOffsets[i] = valueByteOffset;
            valueBitShifts[i] = valueBitShift;
        }

        int rightPageOffset = -1, pageOffset = -1;
        // lastKey receives the next decoded key while lastLastKey holds the previous one; the two
        // arrays swap after each stored entry.
        byte[] lastKey = new byte[512];
        byte[] lastLastKey = new byte[lastKey.length];
        int lastKeyLength = 0, lastValue = 0, entryCount = 0;
        int entrySizeIndex = 0;
        int freeSpace = table.innerSize;
        for (int i = 0; i < fp.getFieldCount(); i++) {
            int keyLength0 = fp.decodeRecord(i, lastKey);
            fp.readTail(i, recordIdBytes);
            int recordId = ByteCodec.readInt(recordIdBytes, 0, 4);
            int keyValueByteLength = bitLength(recordId);

            // A record id wider than the layout allows moves to the first wider layout with enough
            // bits; if the page already has entries it is refilled from its first record with the
            // wider slots, i being wound back by entryCount plus one before the loop adds one.
            if (keyValueByteLength > keyBitStarts[entrySizeIndex]) {
                do {
                    entrySizeIndex++;
                } while (keyBitStarts[entrySizeIndex] < keyValueByteLength);
                entrySize = entrySizes[entrySizeIndex];
                freeSpace = table.innerSize;
                if (entryCount > 0) {
                    ArrayUtil.putInt(headerBytes[entrySizeIndex], 8 + 16, table.innerSize);
                    // rollback and refill the current page with the wider entry size
                    i -= entryCount;
                    i--;
                    entryCount = 0;
                    continue;
                }
            }

            // The pad count covers the bytes missing up to keyLength plus the trailing pad bytes
            // in the decoded part; a key longer than keyLength is cut to it first.
            int keyPadLength = 0;
            if (keyLength0 > keyLength) {
                keyLength0 = keyLength;
                keyPadLength = countTrailingMatches(lastKey, keyLength0, table.padByte);
            } else {
                keyPadLength = keyLength - keyLength0 + countTrailingMatches(lastKey, keyLength0, table.padByte);
            }
            // The page's first key has no prefix, so each leaf decodes on its own.
            final int keyPrefixLength = (entryCount == 0 ? 0 : commonPrefixLength(lastLastKey, lastKey, keyLength0 - keyPadLength));
            final int keyLeftLength = keyLength - keyPrefixLength - keyPadLength;

            // The slot goes at 24 + entryCount * entrySize, after the 24-byte leaf header, and the
            // own bytes at the top of the remaining free gap, right below the pool.
            if (freeSpace >= entrySize + keyLeftLength) {
                writeFieldPair(headerBytes[entrySizeIndex],
                        24 + entryCount * entrySize,
                        recordId,
                        keyPrefixLength,
                        keyPadLength,
                        entrySize, keyBitMasks[entrySizeIndex],
                        keyByteOffsets[entrySizeIndex],
                        keyBitShifts[entrySizeIndex],
                        valueBitMasks[entrySizeIndex],
                        valueByteOffsets[entrySizeIndex],
                        valueBitShifts[entrySizeIndex]);
                ArrayUtil.copyBytes(lastKey, keyPrefixLength, headerBytes[entrySizeIndex], 24 + entryCount *
                        entrySize + freeSpace - keyLeftLength, keyLeftLength);
                freeSpace -= (entrySize + keyLeftLength);
                entryCount++;
                // exchange the array ref.
                byte[] temp = lastKey;
                lastKey = lastLastKey;
                lastLastKey = temp;
                lastKeyLength = keyLength0;
                lastValue = recordId;
            } else {
                int page;
                // Each page number is set aside one page ahead so the page written now can name
                // its right neighbour. The number taken on the previous pass is used here, and any
                // cached node at it is dropped.
                if (rightPageOffset == -1) {
                    page = table.allocatePage();
                } else {
                    page = rightPageOffset;
                    table.removeCachedAt(page);
                }
                rightPageOffset = table.allocatePage();
                // The header records count, free space and both links, then the whole buffer is
                // written, so slots and pool reach disk in one write.
                initHeader(headerBytes[entrySizeIndex], pageFlags, entryCount, freeSpace, pageOffset, rightPageOffset, keyBitWidth, entrySize);
                // write the current page-block
                table.index.writeAt(page, headerBytes[entrySizeIndex]);

                pageOffset = page;
                ArrayUtil.putInt(headerBytes[entrySizeIndex], 8 + 16, table.innerSize);

                // the last key of the page goes to the buffer for the inner levels
                System.arraycopy(lastLastKey, 0, recordIdBytes, 0, lastKeyLength);
                // The key is padded to keyLength so every buffer record has the same width.
                if (lastKeyLength < keyLength)
                    ArrayUtil.fillBytes(recordIdBytes, lastKeyLength, keyLength - lastKeyLength, table.padByte);
                ByteCodec.writeInt(lastValue, recordIdBytes, keyLength, 4);// recordId
                ByteCodec.writeInt(page, recordIdBytes, keyLength + 4, 4);
                buffer.append(recordIdBytes);

                entryCount = 0;
                freeSpace = table.innerSize;
                entrySizeIndex = 0;
                entrySize = entrySizes[entrySizeIndex];
                // The record that did not fit is read again for the fresh page.
                i--;
            }
        }

        final int lastPage;
        // With no leaf written yet the only leaf is the root, written at the root's position with
        // flag bit 1; otherwise the last leaf goes to the number reserved for it and also gets an
        // entry in the buffer.
        if (rightPageOffset == -1) {
            lastPage = (int) root.position;
            pageFlags |= 1;
        } else {
            lastPage = rightPageOffset;
            rightPageOffset = -1;
            System.arraycopy(lastLastKey, 0, recordIdBytes, 0, lastKeyLength);
            if (lastKeyLength < keyLength)
                ArrayUtil.fillBytes(recordIdBytes, lastKeyLength, keyLength - lastKeyLength, table.padByte);
            ByteCodec.writeInt(lastValue, recordIdBytes, keyLength, 4);// recordId
            ByteCodec.writeInt(lastPage, recordIdBytes, keyLength + 4, 4);
            buffer.append(recordIdBytes);
        }

        // write the last leaf page
        initHeader(headerBytes[entrySizeIndex], pageFlags, entryCount, freeSpace, pageOffset, rightPageOffset, keyBitWidth, entrySize);
        // rightPageOffset is -1 by now, so the last leaf has no next link.
        table.index.writeAt(lastPage, headerBytes[entrySizeIndex]);
        // build the inner levels
        if (buffer.getCount() > 0) {
            // Inner levels: each pass packs the entries appended by the previous pass, [limitBase,
            // limit), into pages of hpSize entries after a 12-byte header, appending one entry per
            // page for the next pass.
            pageFlags = 0;
            final byte[] newHeaderBytes = new byte[table.columnId];
            writeHeaderFields(newHeaderBytes, pageFlags, 0, -1, -1);
            // Example: payloadSize 4000 and keyLength 20 give 28-byte entries and 142 per page.
            int hpSize = table.payloadSize / recordIdBytes.length;
            int limit = 0, limitBase = 0;

            while ((limit = buffer.getCount()) > limitBase) {
                int pageIndexLeft = -1;
                int pageIndexRight = -1;
                entryCount = 0;
                // reset freespace for next index page
                ArrayUtil.putInt(newHeaderBytes, 8 + 4, table.payloadSize);

                for (int j = limitBase; j < limit; j++) {
                    buffer.readBlock(j, recordIdBytes);
                    if (hpSize > entryCount) {
                        ArrayUtil.copyBytes(recordIdBytes, 0,
                                newHeaderBytes,
                                12 + entryCount * recordIdBytes.length,
                                recordIdBytes.length);
                        entryCount++;
                    } else {
                        int page;
                        if (pageIndexRight == -1) {
                            page = table.allocatePage();
                        } else {
                            page = pageIndexRight;
                            table.removeCachedAt(page);
                        }
                        pageIndexRight = table.allocatePage();
                        writeHeaderFields(newHeaderBytes, pageFlags, entryCount, pageIndexLeft, pageIndexRight);
                        table.index.writeAt(page, newHeaderBytes);
                        pageIndexLeft = page;
                        // reset freespace to maximum for the next index page
                        ArrayUtil.putInt(newHeaderBytes, 8 + 4, table.payloadSize);
                        // the last entry of the page goes to the next level
                        buffer.readBlock(j - 1, recordIdBytes);
                        // The entry keeps the last key and id of the full page and takes that
                        // page's number as its child.
                        ByteCodec.writeInt(page, recordIdBytes, keyLength + 4, 4);
                        buffer.append(recordIdBytes);
                        entryCount = 0;
                        // j steps back so the entry that did not fit starts the next page.
                        j--;
                    }
                }

                final int levelLastPage;
                if (pageIndexRight == -1) {  // a single page becomes the root
                    levelLastPage = (int) root.position;
                    pageFlags |= 1;
                } else {
                    levelLastPage = pageIndexRight;
                    pageIndexRight = -1;
                    ByteCodec.writeInt(levelLastPage, recordIdBytes, keyLength + 4, 4);
                    buffer.append(recordIdBytes);
                }
                // A level that fits on one page ends the loop, because it appends nothing and
                // getCount stays at limit.
                writeHeaderFields(newHeaderBytes, pageFlags, entryCount, pageIndexLeft, pageIndexRight);
                table.index.writeAt(levelLastPage, newHeaderBytes);

                limitBase = limit;
            }
        }
        buffer.release();
    }

    /**
     * Inserts key with recordId under this page. Leaves insert directly; inner pages pick an entry
     * with ArrayUtil.searchUnique or binarySearch, raise the bounds along the rightmost path when
     * key lies above every key, and pass the key to a child, flushing it after its insert returns.
     */
    public boolean insertRecord(byte[] key, int recordId) throws SQLException {
        if ((pageFlags & 2) != 0) return insertBitPacked(key, recordId);
        final int entryLength = table.precision + 4 + entrySize;
        int index;
        int next;
        if (table.isUnique()) {
            index = ArrayUtil.searchUnique(pageData, 0, entryCount, entryLength, key);
            next = 0;
        } else {
            index = ArrayUtil.binarySearch(pageData, 0, entryCount, entryLength, key);
            next = 1;
        }
        // A negative search result encodes the insertion point as -1 - index.
        if (index < 0) {
            index = -1 - index;
            next = 1;
        }
        int i = index;
        int pi = i * entryLength;
        int cmp = -1;
        // On a unique index the entry before the insertion point is compared with key; when the
        // point is past the end, that result tells whether key equals the current maximum.
        if (i > 0 && table.isUnique()) {
            cmp = ArrayUtil.compareRange(pageData, pi - entryLength, table.precision, key);
            if (i == entryCount) next = cmp;
        }

        IndexPage child;
        // An inner page with no entries gets a fresh leaf and one entry pointing to it, with key
        // as bound.
        if (entryCount == 0) {
            child = newChildPage(0);
            child.insertRecord(key, recordId);
            child.flushDirty();
            insertEntryAt(pi, key, recordId, (int) child.position);
            return true;
        } else if (i == entryCount) {
            // Key equal to the last entry's key: only that entry's record id is replaced, and the
            // insert continues into the last child.
            if (next == 0) {// == maxVal
                --i;
                pi -= entryLength;
                ByteCodec.writeInt(recordId, pageData, pi + table.precision, 4);
                dataDirty = true;
                flushDirty();
            }
        }
        if (i >= entryCount) {
            // the key is above all keys: update the last entry down to the leaf
            IndexPage ipg = this;
            // Each inner page on the rightmost path gets key and recordId in its last entry and is
            // flushed, until a leaf or an empty inner page is reached.
            do {
                i = ipg.entryCount - 1;
                pi = i * (ipg.table.precision + 4 + ipg.entrySize);
                ArrayUtil.copyInto(key, ipg.pageData, pi, ipg.table.precision);
                ByteCodec.writeInt(recordId, ipg.pageData, pi + ipg.table.precision, 4);
                ipg.dataDirty = true;
                ipg.flushDirty();
                ipg = getOrCreateChild(ipg, ByteCodec.readInt(ipg.pageData, pi + ipg.table.precision + 4, ipg.entrySize), pi);
            } while (ipg.entryCount > 0 && (ipg.pageFlags & 2) == 0);
            child = ipg;
        } else {
            child = getOrCreateChild(
                    this,
                    ByteCodec.readInt(pageData, pi + table.precision + 4, entrySize),
                    pi);
            // When the previous entry's key equals key and the chosen child's first stored key
            // bytes sort above it, the previous child is used instead.
            if (next > 0) {
                if (cmp == 0 && ArrayUtil.compareRange(child.pageData, 0, table.precision, key) > 0) {
                    child = getOrCreateChild(this, ByteCodec.readInt(pageData, pi - entryLength + table.precision + 4, entrySize), pi - entryLength);
                }
            }
        }
        // The child is flushed here because flushDirty writes only its own page.
        final boolean inserted = child.insertRecord(key, recordId);
        child.flushDirty();
        return inserted;
    }

    /**
     * Removes the leaf entry holding key with recordId and returns false when it is missing. Keys
     * are decoded in order with prevKey kept as in insertBitPacked, stopping at the first greater
     * key.
     */
    private boolean removeEntry(byte[] key, int recordId) throws SQLException {
        final IndexFile table = (IndexFile) this.table;
        final int matchRight = (table.isUnique() ? 34 : 32);
        int j = 0;
        final byte[] prevKey = new byte[table.precision];
        byte[] curKey = new byte[table.precision];
        int rIndex = -entrySize;
        int lIndex = pageData.length;
        int curKeyPrefixLength = 0;
        int curKeyValueLength = 0;
        int curKeyLeftLength = 0;

        int i = 0;
        int field = keyBitStart / 8 + (keyBitStart % 8 == 0 ? 0 : 1);
        if (field > 4) field = 4;
        while (i < entryCount) {
            rIndex += entrySize;
            curKeyPrefixLength = readBitsField(keyBitMask, pageData, rIndex + keyByteOffset, keyBitShift);
            curKeyValueLength = readBitsField(valueBitMask, pageData, rIndex + valueByteOffset, valueBitShift);
            curKeyLeftLength = table.precision - curKeyPrefixLength - curKeyValueLength;

            lIndex -= curKeyLeftLength;
            for (int k = 0; k < curKeyLeftLength; k++)
                curKey[curKeyPrefixLength + k] = pageData[lIndex + k];
            for (int k = curKeyPrefixLength + curKeyLeftLength; k < curKey.length; k++)
                curKey[k] = table.padByte;
            int cmp = ArrayUtil.compareArrays(curKey, key);
            if (cmp > 0) {
                return false;
            }
            if (cmp == 0 && (ByteCodec.readUnsigned(pageData, rIndex, field) & valueMask) == recordId) {
                break;
            }

            for (int k = 0; k < curKeyLeftLength; k++) prevKey[curKeyPrefixLength + k] = curKey[curKeyPrefixLength + k];
            for (int k = 0; k < curKeyValueLength - j; k++) prevKey[curKeyPrefixLength + curKeyLeftLength + k] = table.padByte;
            j = curKeyValueLength;
            i++;
        }

        if (i == entryCount) return false;
        // keyLeftChange ends as the number of pool bytes freed: the removed key's own bytes when
        // it is last, otherwise that plus the following key's old own bytes minus its new ones.
        int keyLeftChange = curKeyLeftLength;
        // A following key was encoded against the removed one, so it is rebuilt and re-encoded
        // against the key before it, with prefix 0 when it becomes first. Example, precision 3:
        // removing a first key abc before abd turns the next slot from prefix 2 plus one byte into
        // prefix 0 plus three bytes, freeing 3 + 1 - 3 = 1 pool byte.
        if (i < entryCount - 1) {
            final int removedLeftLength = curKeyLeftLength;
            final int lIndexPrev = lIndex;
            // move record
            NumericCodec.moveBytes(pageData, rIndex + entrySize, rIndex, (entryCount - i - 1) * entrySize);
            // re-encode the following key against the previous key
            curKeyPrefixLength = readBitsField(keyBitMask, pageData, rIndex + keyByteOffset, keyBitShift);
            curKeyValueLength = readBitsField(valueBitMask, pageData, rIndex + valueByteOffset, valueBitShift);
            curKeyLeftLength = table.precision - curKeyPrefixLength - curKeyValueLength;
            final int nextKeyIndex = lIndex - curKeyLeftLength;
            for (int k = 0; k < curKeyLeftLength; k++) curKey[curKeyPrefixLength + k] = pageData[nextKeyIndex + k];
            for (int k = curKeyPrefixLength + curKeyLeftLength; k < curKey.length; k++)
                curKey[k] = table.padByte;

            keyLeftChange += curKeyLeftLength;
            curKeyPrefixLength = (i == 0 ? 0 : commonPrefixLength(prevKey, curKey, curKey.length - curKeyValueLength));
            int keyLeftLength0 = table.precision - curKeyPrefixLength - curKeyValueLength;
            keyLeftChange -= keyLeftLength0;

            // Pool bytes below the following key move up by keyLeftChange, and its re-encoded own
            // bytes then end where the removed key's own bytes ended.
            NumericCodec.moveBytes(pageData,
                    entryCount * entrySize,
                    entryCount * entrySize + keyLeftChange,
                    nextKeyIndex - entryCount * entrySize);
            ArrayUtil.copyBytes(curKey, curKeyPrefixLength, pageData, lIndexPrev + removedLeftLength - keyLeftLength0, keyLeftLength0);
            writeEntryBits(pageData, rIndex, curKeyPrefixLength, curKeyValueLength);
        }
        // remove key
        final int entryLength = keyLeftChange + entrySize;
        entryCount--;
        ByteCodec.writeUnsigned(entryCount, headerBytes, 2, 2);
        freeSpace += entryLength;
        ByteCodec.writeUnsigned(freeSpace, headerBytes, 8 + 4, 2);
        // An emptied non-root leaf is unlinked from both siblings, dropped from the cache and
        // removed from its parent, which may empty and cascade the same way; table.setRootPage is
        // called with its page number.
        if (parent != null && entryCount == 0) {//empty node,except root
            releasePage(prevPage, nextPage, false);
            releasePage(nextPage, prevPage, true);
            final int rIdx = findChildSlot();
            table.setRootPage((int) position);
            table.removeCached(this);
            ((IndexPage) parent).removeEntryAt(rIdx);
            ((IndexPage) parent).flushDirty();
        }
        keyDirty = true;
        dataDirty = true;
        return true;
    }

    /**
     * Removes the inner entry at byte offset index by moving later entries down; an emptied
     * non-root page is unlinked and removed from its parent like an emptied leaf.
     */
    private void removeEntryAt(int index) throws SQLException {
        final int entryLength = table.precision + 4 + entrySize;
        NumericCodec.moveBytes(pageData, index + entryLength, index, (entryCount - 1) * entryLength - index);
        entryCount--;
        ByteCodec.writeUnsigned(entryCount, headerBytes, 2, 2);
        if (parent != null && entryCount == 0) {
            releasePage(prevPage, nextPage, false);
            releasePage(nextPage, prevPage, true);
            final int rIdx = findChildSlot();
            ((IndexFile) table).setRootPage((int) position);
            table.removeCached(this);
            ((IndexPage) parent).removeEntryAt(rIdx);
            ((IndexPage) parent).flushDirty();
        }
        keyDirty = true;
        dataDirty = true;
    }

    /**
     * Removes the entry with key and recordId from the tree under this page and reports whether
     * one was found.
     */
    protected boolean removeKey(byte[] key, int recordId) throws SQLException {
        return removeKeyFrom(key, ByteCodec.toBytes(recordId), recordId);
    }

    /**
     * Inner pages start at the ArrayUtil.searchNearest position, visiting one entry on a unique
     * index, try each child whose bound is not below key, and give up after the first child with a
     * greater bound; the first child that succeeds is flushed.
     */
    private boolean removeKeyFrom(byte[] key, byte[] recordIdBytes, int recordId) throws SQLException {
        if ((pageFlags & 2) != 0) return removeEntry(key, recordId);
        final int entryLength = table.precision + 4 + entrySize;
        int index = ArrayUtil.searchNearest(pageData, 0, entryCount, entryLength, key);
        int d = entryCount;
        int i = index;
        if (index < 0) {
            i = -1 - index;
        }
        if (table.isUnique() && i < entryCount) d = i + 1;
        int pi = i * entryLength;
        for (int j = i; j < d; j++) {
            final int cmp = ArrayUtil.compareAt(pageData, pi, key);
            if (cmp >= 0) {
                final IndexPage child = getOrCreateChild(this, ByteCodec.readInt(pageData, pi + table.precision + 4, entrySize), pi);
                if (child.removeKeyFrom(key, recordIdBytes, recordId)) {
                    child.flushDirty();
                    return true;
                }
                if (cmp > 0) {
                    return false;
                }
            }
            pi += entryLength;
        }
        return false;
    }
}
