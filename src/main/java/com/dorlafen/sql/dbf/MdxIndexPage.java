/*
 * Keeps one page of a B-tree index stored in a DBF index file and serves lookups, full scans,
 * inserts and deletes over it, recursing into child pages loaded through the tag's page cache.
 * Each page reads its 8-byte header and entry area once, in loadHeader. Every change edits the
 * byte arrays in place, sets dirty and modified, and writes back through store. Inserting into a
 * full leaf splits it, and descending into a full child of a full branch first redistributes the
 * branch. Both allocate a page at getCount() and push it onto a page chain headed by the tag's
 * lastRecord and linked through each header's nextPage; removing an emptied page unlinks it from
 * that chain again.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.Bits;
import com.dorlafen.sql.ColumnArrays;
import com.dorlafen.sql.MarkedValues;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;

/**
 * A page of a DBF index tree. Entries are indexOffset bytes apart, each a pointer of pointerSize
 * bytes followed by a key. A branch also keeps one pointer after its last entry, so it holds
 * recordCount + 1 child pointers. nodeKind 1 marks a leaf, 2 a branch. Numbers are
 * little-endian, as in dBase MDX files.
 */
class MdxIndexPage extends DbfIndexBase {
    static final int NODE_KIND_NONE = 0;

    /**
     * Number of blocks one page spans; the entry area is blockCount * blockSize - 8 bytes.
     */
    private int blockCount;

    /**
     * Bytes per block; page numbers stored in pointers and headers are byte offsets divided by
     * this.
     */
    private int blockSize;

    /**
     * Second header word: the page number of the next page in the chain that starts at the tag's
     * lastRecord, kept so removeEntry can unlink a page.
     */
    private int nextPage;

    private static final int KIND_LEAF = 1;

    private static final int KIND_BRANCH = 2;

    private int nodeKind = 0;

    /**
     * Byte offset, within the parent's data, of the pointer to this page; only a hint, rechecked
     * by findChildSlot.
     */
    private int slotInParent;

    /** The index this page belongs to (the inherited table, typed). */
    private final DbfIndexTag getReduceTable;

    /** The 8-byte page header and the entries of the page. */
    protected byte[] header, data;

    /** The number of entries in the page. */
    protected int recordCount;

    /** Bytes of the pointer in front of each key. */
    protected short pointerSize = 4;

    /** Set when the data or the header changed and must be written back by store. */
    protected boolean dirty, modified;

    /**
     * The position of this page in the file. A split moves the page, and every such assignment
     * sets IndexNode.position too, which keys the node cache.
     */
    private long pageOffset;

    /** Writes the changed header and data back (flushPendingWrites for this page's buffers). */
    protected final boolean store() throws SQLException {
        // writeNode gets both flags before they are cleared, so a second call writes nothing new
        // until another change sets them.
        boolean written = writeNode(header, data, modified, dirty);
        modified = false;
        dirty = false;
        return written;
    }

    /**
     * Delegates to store, so it shares store's flag handling.
     */
    protected boolean flushPendingWrites() throws SQLException {
        return store();
    }

    /**
     * Rereads the header and entries from the file, which replaces any unsaved in-memory changes.
     */
    protected void open() throws SQLException {
        loadHeader();
    }

    /**
     * Forwards to collectKeyMatches. The last argument is handed on as that method's operator.
     */
    protected void readValues(IndexProcedure procedure, byte[][] blobChunks, int valueCount, Object value, int blockSize)
            throws SQLException {
        collectKeyMatches(procedure, blobChunks, valueCount, value, blockSize);
    }

    /**
     * Forwards to collectValueMatches, which walks the tree like collectKeyMatches but tests
     * entries with evaluateFilter.
     */
    protected void readRecord(IndexProcedure procedure, MarkedValues mark, ColumnArrays array) throws SQLException {
        collectValueMatches(procedure, array, mark);
    }

    /**
     * Fills key with every record number under this page, in entry order.
     */
    protected void writeKey(IntList key) throws SQLException {
        gatherAllRecords(key);
    }

    /**
     * Goes through containsKey and findEntry, which removes the matching leaf entry rather than
     * only testing for it.
     */
    protected boolean deleteKey(byte[] key, int recno) throws SQLException {
        return containsKey(key, recno);
    }

    /**
     * Returns the byte offset of the parent pointer that names this page, scanning all recordCount
     * + 1 pointers including the trailing one. Fails with a reindex message when there is no
     * parent or no pointer matches.
     */
    private final int findChildSlot() throws SQLException {
        int childOffset = this.getReduceTable.indexOffset;
        if (this.parent == null) {
            throw SQLState.SQLException("Please reindex index expression " + this.getReduceTable.value
                    + ": Failed to find his parent node for a child index node at:" + this.pageOffset, 143360);
        }
        MdxIndexPage parentPage = (MdxIndexPage) this.parent;

        // The remembered slot is still valid if it points back to this page.
        if (this.slotInParent <= parentPage.recordCount
                && this.pageOffset / this.blockSize == ByteCodec.readIntLE(parentPage.data, this.slotInParent, parentPage.pointerSize)) {
            return this.slotInParent;
        }
        // Pointers hold page numbers, so the byte offset is divided by blockSize before comparing
        // with the pointer bytes.
        byte[] pageBytes = ByteCodec.intToBytesLE((int) (this.pageOffset / this.blockSize));
        this.slotInParent = 0;
        for (int hit = 0; hit <= parentPage.recordCount; hit++) {
            if (ArrayUtil.compare(parentPage.data, this.slotInParent, parentPage.pointerSize, pageBytes) == 0) {
                return this.slotInParent;
            }
            this.slotInParent += childOffset;
        }
        throw SQLState.SQLException("Please reindex index expression " + this.getReduceTable.value
                + ": Failed to find a child node at:" + this.pageOffset + " in his parent node.", 143360);
    }

    /**
     * Builds a root page at the inherited position and reads it at once; child pages share this
     * page's geometry through the private constructor.
     */
    protected MdxIndexPage(DbfIndexTag tag, int blockCount, int blockSize, short pointerSize) throws SQLException {
        super(tag);
        this.getReduceTable = tag;
        this.pageOffset = position;
        this.blockCount = blockCount;
        this.blockSize = blockSize;
        this.pointerSize = pointerSize;
        loadHeader();
    }

    /**
     * Turns a page number into a byte offset for the cache key; a page that is not cached is read
     * from the file and cached, so later visits reuse the same object and its unsaved state.
     */
    private static MdxIndexPage getChildPage(MdxIndexPage page, int pageNumber, int slot) throws SQLException {
        int indexOffset = pageNumber * page.blockSize;
        DbfIndexBase cached = (DbfIndexBase) page.getReduceTable.getCached(page, indexOffset);
        if (cached == null) {
            cached = new MdxIndexPage(page, pageNumber, slot);
            page.getReduceTable.putCached(cached);
        }
        return (MdxIndexPage) cached;
    }

    /**
     * slot is the byte offset of the pointer in the parent that led here; it seeds slotInParent.
     */
    private MdxIndexPage(MdxIndexPage parentPage, int pageNumber, int slot) throws SQLException {
        super(parentPage, pageNumber * parentPage.blockSize);
        this.getReduceTable = parentPage.getReduceTable;
        this.pageOffset = position;
        this.slotInParent = slot;
        this.blockCount = parentPage.blockCount;
        this.blockSize = parentPage.blockSize;
        this.pointerSize = parentPage.pointerSize;
        loadHeader();
    }

    /**
     * Reads the header (entry count, next page) and the entry area, then decides whether the page
     * is a leaf or a branch from the pointer that follows the last entry. With indexOffset 12 and
     * recordCount 3, that pointer sits at byte 36.
     */
    protected void loadHeader() throws SQLException {
        this.header = new byte[8];
        this.data = new byte[this.blockSize * this.blockCount - 8];
        ((DbfIndex) this.getReduceTable).getFile().readPairAt(this.pageOffset, this.header, this.data);
        this.recordCount = ByteCodec.readIntLE(this.header, 0, 4);
        this.nextPage = ByteCodec.readIntLE(this.header, 4, 4);
        int indexOffset = this.getReduceTable.indexOffset;
        // A count above the tag's keyFlags cannot be right, so the page is treated as an empty
        // leaf.
        if (this.recordCount > this.getReduceTable.keyFlags) {
            this.recordCount = 0;
            this.nodeKind = 1;
            return;
        }
        // A full page with no room for a trailing pointer can only be a leaf.
        if (this.recordCount == this.getReduceTable.keyFlags
                && this.recordCount * indexOffset + this.pointerSize > this.data.length) {
            this.nodeKind = 1;
            return;
        }
        // A zero trailing pointer marks a leaf.
        if (ByteCodec.readIntLE(this.data, this.recordCount * indexOffset, this.pointerSize) == 0) {
            this.nodeKind = 1;
        } else {
            this.nodeKind = 1;
            // Highest byte offset at which a whole block still fits in the file; any child pointer
            // beyond it makes the page a leaf.
            long maxOffset = ((DbfIndex) this.getReduceTable).getFile().size() - this.blockSize;
            // The page is a branch only if every child pointer lies inside the file.
            for (int hit = this.recordCount; hit >= 0; hit--) {
                int pointer = ByteCodec.readIntLE(this.data, hit * indexOffset, this.pointerSize);
                if (pointer <= 0 || pointer * this.blockSize > maxOffset) {
                    // Clears the trailing pointer in memory so that later scans see a leaf.
                    ByteCodec.writeIntLE(0, this.data, this.recordCount * indexOffset, this.pointerSize);
                    return;
                }
            }
            this.nodeKind = 2;
        }
    }

    /**
     * Walks the entries in order and uses the flags searchKey returns. Bit 4 skips the child, bit
     * 2 stops the whole walk, and bit 1 marks a leaf entry as a match. A branch visits each
     * entry's child before testing bit 2, and visits the trailing child only if no entry stopped
     * the walk.
     */
    protected void collectKeyMatches(IndexProcedure procedure, byte[][] keys, int keyIndex, Object value, int operator) throws SQLException {
        DbfIndex dbfIndex = (DbfIndex) this.getReduceTable;
        int indexOffset = ((DbfIndexTag) dbfIndex).indexOffset;
        int pageIndex = 0;
        for (int item = 0; item < this.recordCount; item++) {
            // Keys start pointerSize bytes into each entry; the last argument tells searchKey
            // whether this is a branch.
            int result = searchKey(dbfIndex, this.data, pageIndex + this.pointerSize, operator, keys, keyIndex, value, this.nodeKind == 2);
            int child;
            if ((result & 4) == 0 && this.nodeKind == 2 && (child = ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize)) > 0) {
                getChildPage(this, child, pageIndex).collectKeyMatches(procedure, keys, keyIndex, value, operator);
            }
            if ((result & 2) != 0) {
                return;
            }
            if ((result & 1) != 0 && this.nodeKind == 1) {
                int recordNumber = ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize);
                if (recordNumber > 0) {
                    // Leaf pointers hold record numbers; a zero or negative pointer adds nothing.
                    procedure.add(recordNumber);
                }
            }
            pageIndex += indexOffset;
        }
        if (this.nodeKind == 2) {
            getChildPage(this, ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize), pageIndex)
                    .collectKeyMatches(procedure, keys, keyIndex, value, operator);
        }
    }

    /**
     * Same walk as collectKeyMatches, with evaluateFilter deciding skip, stop and match for each
     * entry.
     */
    protected void collectValueMatches(IndexProcedure procedure, ColumnArrays columns, MarkedValues values) throws SQLException {
        DbfIndex dbfIndex = (DbfIndex) this.getReduceTable;
        int indexOffset = ((DbfIndexTag) dbfIndex).indexOffset;
        int pageIndex = 0;
        for (int item = 0; item < this.recordCount; item++) {
            int result = evaluateFilter(dbfIndex, this.data, pageIndex + this.pointerSize, values, columns, this.nodeKind == 2);
            int child;
            if ((result & 4) == 0 && this.nodeKind == 2 && (child = ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize)) > 0) {
                getChildPage(this, child, pageIndex).collectValueMatches(procedure, columns, values);
            }
            if ((result & 2) != 0) {
                return;
            }
            if ((result & 1) != 0 && this.nodeKind == 1) {
                int recordNumber = ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize);
                if (recordNumber > 0) {
                    procedure.add(recordNumber);
                }
            }
            pageIndex += indexOffset;
        }
        if (this.nodeKind == 2) {
            getChildPage(this, ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize), pageIndex)
                    .collectValueMatches(procedure, columns, values);
        }
    }

    /**
     * Depth-first walk with no key test. A leaf adds each positive pointer as a record number, and
     * a branch descends into each positive pointer and then into the trailing one.
     */
    protected final void gatherAllRecords(IntList records) throws SQLException {
        int indexOffset = this.getReduceTable.indexOffset;
        int pageIndex = 0;
        for (int hits = 0; hits < this.recordCount; hits++) {
            int recordNumber = ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize);
            if (recordNumber > 0) {
                if (this.nodeKind == 1) {
                    records.add(recordNumber);
                } else {
                    getChildPage(this, recordNumber, pageIndex).gatherAllRecords(records);
                }
            }
            pageIndex += indexOffset;
        }
        // The trailing pointer is followed without the positive check used for the entries above.
        if (this.nodeKind == 2) {
            getChildPage(this, ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize), pageIndex).gatherAllRecords(records);
        }
    }

    /**
     * The record number is packed into 4 little-endian bytes so that it can be compared byte for
     * byte with the leaf pointer.
     */
    protected boolean containsKey(byte[] keyAttributes, int record) throws SQLException {
        return findEntry(keyAttributes, ByteCodec.intToBytesLE(record), record);
    }

    /**
     * Finds the leaf entry with this key and record pointer and removes it, returning true. Leaves
     * are scanned in key order and the scan stops at the first larger key. A branch descends into
     * each child whose key compares at or above the target, then into the trailing child when no
     * entry stopped the loop.
     */
    private boolean findEntry(byte[] keyAttributes, byte[] keyValue, int record) throws SQLException {
        DbfIndex dbfIndex = (DbfIndex) this.getReduceTable;
        int pageSize = ((DbfIndexTag) dbfIndex).indexOffset;
        int pageIndex = 0;
        int item;
        for (item = 0; item < this.recordCount; item++) {
            int comparison = compareKey(dbfIndex, this.data, pageIndex + this.pointerSize, dbfIndex.keyLength, keyAttributes);
            if (this.nodeKind == 1) {
                if (comparison > 0) {
                    break;
                }
                // Equal keys can belong to several records, so the pointer must match too.
                if (comparison == 0 && ArrayUtil.compareAt(this.data, pageIndex, keyValue) == 0) {
                    removeEntry(pageIndex);
                    return true;
                }
            } else {
                int child;
                // Children are tried left to right; the first one that removes the entry ends the
                // search.
                if (comparison >= 0 && (child = ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize)) > 0
                        && getChildPage(this, child, pageIndex).findEntry(keyAttributes, keyValue, record)) {
                    return true;
                }
            }
            pageIndex += pageSize;
        }
        if (item == this.recordCount && this.nodeKind == 2) {
            return getChildPage(this, ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize), pageIndex)
                    .findEntry(keyAttributes, keyValue, record);
        }
        return false;
    }

    /**
     * Closes the gap at pageIndex by shifting the later entries down one slot and zeroing the slot
     * freed at the end. With indexOffset 12, three entries and pageIndex 12, a leaf moves 12 bytes
     * from 24 to 12 and zeroes 24..35. A branch also moves the trailing pointer, shifting 16
     * bytes, and zeroes 28..39.
     */
    private void removeEntry(int pageIndex) throws SQLException {
        DbfIndex dbfIndex = (DbfIndex) this.getReduceTable;
        int pageSize = ((DbfIndexTag) dbfIndex).indexOffset;
        if (this.nodeKind == 1) {
            NumericCodec.moveBytes(this.data, pageIndex + pageSize, pageIndex, (this.recordCount - 1) * pageSize - pageIndex);
            ArrayUtil.zero(this.data, (this.recordCount - 1) * pageSize, pageSize);
        } else {
            NumericCodec.moveBytes(this.data, pageIndex + pageSize, pageIndex, (this.recordCount - 1) * pageSize - pageIndex + this.pointerSize);
            ArrayUtil.zero(this.data, (this.recordCount - 1) * pageSize + this.pointerSize, pageSize);
        }
        this.recordCount -= 1;
        // The header never records a negative count, even when a branch drops below zero.
        ByteCodec.writeIntLE(this.recordCount >= 0 ? this.recordCount : 0, this.header, 0, 4);

        // An emptied page is released and unlinked from its parent.
        boolean flag = this.recordCount == 0 && this.nodeKind == 1 || this.recordCount < 0;
        if (flag) {
            ArrayUtil.zeroAll(this.data);
            this.recordCount = 0;
            this.nodeKind = 1;
        }
        this.dirty = true;
        this.modified = true;
        store();

        // Only an emptied page that is not the parent's trailing child is unlinked. Removing the
        // parent's entry can in turn empty the parent and recurse upward.
        if (flag && this.parent != null) {
            int slot = findChildSlot();
            if (slot >= 0 && slot < ((MdxIndexPage) this.parent).recordCount * pageSize) {
                ((MdxIndexPage) this.parent).removeEntry(slot);
                dbfIndex.setPosition((int) this.pageOffset);
                dbfIndex.removeCached(this);
                // The page chain starts at lastRecord and runs through nextPage. If this page is
                // not the head, the chain is walked to the page that points here, and that page is
                // relinked past this one.
                if (((DbfIndexTag) dbfIndex).lastRecord != this.pageOffset / this.blockSize) {
                    int pagedRecord = ((DbfIndexTag) dbfIndex).lastRecord;
                    IntList intList = new IntList(100);
                    intList.add((int) this.pageOffset / this.blockSize);
                    MdxIndexPage localObject;
                    // The visited list stops the walk on a cycle; a zero or negative page number
                    // ends it.
                    for (; pagedRecord > 0 && !intList.contains(pagedRecord); pagedRecord = localObject.nextPage) {
                        intList.add(pagedRecord);
                        localObject = getChildPage(this, pagedRecord, 0);
                        if (localObject.parent == this) {
                            dbfIndex.removeCached(localObject);
                        }
                        if (localObject.nextPage == this.pageOffset / this.blockSize) {
                            localObject.nextPage = this.nextPage;
                            ByteCodec.writeIntLE(localObject.nextPage, localObject.header, 4, 4);
                            localObject.store();
                            // When this page was the tag's firstRecord, that role passes to the
                            // predecessor in the chain.
                            if (((DbfIndexTag) dbfIndex).firstRecord == this.pageOffset / this.blockSize) {
                                ((DbfIndexTag) dbfIndex).setFirstRecord(pagedRecord);
                            }
                            return;
                        }
                    }
                    // Reached after walking the whole chain without finding this page; the head is
                    // updated below only when this page was the head.
                    return;
                }
                ((DbfIndexTag) dbfIndex).setLastRecord(this.nextPage);
            }
        }
    }

    /**
     * Inserts a key and record pointer below this page and returns whether an entry was added. The
     * scan stops at the first entry for which Bits.ordinaryResult reports bit 1, using flags 34
     * for a unique index and 32 otherwise. pageIndex is then the insert slot, or the trailing
     * pointer when no entry stopped the scan.
     */
    protected boolean insertKey(byte[] keyAttributes, int record) throws SQLException {
        DbfIndex dbfIndex = (DbfIndex) this.getReduceTable;
        int pageSize = ((DbfIndexTag) dbfIndex).indexOffset;
        int maxCount = ((DbfIndexTag) dbfIndex).keyFlags;
        int flags = dbfIndex.isUnique() ? 34 : 32;
        // Stays -1 on an empty page, so the first key always counts as new.
        int comparison = -1;
        int pageIndex = 0;
        for (int item = 0; item < this.recordCount; item++) {
            comparison = compareKey(dbfIndex, this.data, pageIndex + this.pointerSize, dbfIndex.keyLength, keyAttributes);
            if ((Bits.ordinaryResult(comparison, flags) & 1) != 0) {
                break;
            }
            pageIndex += pageSize;
        }
        if (this.nodeKind == 1) {
            // A unique index rejects a key that compared equal, or that gave Integer.MAX_VALUE or
            // Integer.MIN_VALUE.
            if (comparison != 0 && comparison != Integer.MAX_VALUE && comparison != Integer.MIN_VALUE || !dbfIndex.isUnique()) {
                if (maxCount > this.recordCount) {
                    insertAt(pageIndex, keyAttributes, record);
                    return true;
                }
                splitPage(pageIndex);
                // After a split this page holds only part of its keys, so the insert restarts one
                // level up. A root split turns this page itself into the new root.
                return (this.parent == null ? this : (MdxIndexPage) this.parent).insertKey(keyAttributes, record);
            }
            // A unique index of type 2 skips the duplicate quietly; other types throw.
            if (dbfIndex.type == 2) {
                return false;
            }
            throw SQLState.SQLException("Failed to insert a duplicate key of Record " + record, 143360);
        }
        int child = ByteCodec.readIntLE(this.data, pageIndex, this.pointerSize);
        if (child > 0) {
            MdxIndexPage localObject = getChildPage(this, child, pageIndex);
            // The child is entered directly when it is not full (a leaf below keyFlags, a branch
            // below keyFlags - 1), or when this page can still take the separator that a child
            // split adds.
            if (localObject.recordCount != maxCount && (localObject.nodeKind != 2 || localObject.recordCount != maxCount - 1)
                    || this.recordCount < maxCount - 1) {
                return localObject.insertKey(keyAttributes, record);
            }
            // Both this page and its child are full, so this page is split first and the insert
            // restarts one level up.
            redistribute(pageIndex);
            return (this.parent == null ? this : (MdxIndexPage) this.parent).insertKey(keyAttributes, record);
        }
        return false;
    }

    private void insertAt(int pageIndex, byte[] keyAttributes, int record) throws SQLException {
        int i = this.getReduceTable.indexOffset;
        if (this.nodeKind == 2) {
            // A branch also shifts its trailing pointer, so the move covers recordCount *
            // indexOffset + pointerSize - pageIndex bytes.
            NumericCodec.moveBytes(this.data, pageIndex, pageIndex + i, this.recordCount * i + this.pointerSize - pageIndex);
        } else {
            NumericCodec.moveBytes(this.data, pageIndex, pageIndex + i, this.recordCount * i - pageIndex);
        }
        // Works for both kinds: in a leaf the pointer is a record number, in a branch a child page
        // number.
        ByteCodec.writeIntLE(record, this.data, pageIndex, this.pointerSize);
        ArrayUtil.copyInto(keyAttributes, this.data, pageIndex + this.pointerSize, this.getReduceTable.keyLength);
        this.recordCount += 1;
        ByteCodec.writeIntLE(this.recordCount, this.header, 0, 4);
        this.dirty = true;
        this.modified = true;
        store();
    }

    /**
     * Splits a full leaf around the insert position. The lower entries are written straight back
     * to the old offset, and this object keeps the upper entries and moves to a page at
     * getCount(). The new page is pushed onto the lastRecord chain.
     */
    private void splitPage(int offset) throws SQLException {
        DbfIndex dbfIndex = (DbfIndex) this.getReduceTable;
        int elemSize = ((DbfIndexTag) dbfIndex).indexOffset;
        // Entry index of the insert point, moved one forward unless it is already at or next to
        // the end. With ten entries and offset 36 on 12-byte entries, index 3 becomes 4, so four
        // entries stay and six move.
        int counter = offset / elemSize;
        if (counter == 0) {
            counter++;
        } else if (counter != this.recordCount && counter < this.recordCount - 1) {
            counter++;
        }
        int j = this.recordCount - counter;
        byte[] arrayOfByte = new byte[this.data.length];
        int oldPage = (int) this.pageOffset;
        // The page is about to change offset, so its cache entry under the old offset is dropped
        // first.
        dbfIndex.removeCachedAt(this.pageOffset);
        int newPage = dbfIndex.getCount();

        // The lower part stays at the old offset, the upper part moves to the new page.
        ArrayUtil.copy(this.data, 0, arrayOfByte, 0, counter * elemSize);
        // The lower page takes this header with its count set to counter and keeps the old
        // nextPage.
        ByteCodec.writeIntLE(counter, this.header, 0, 4);
        dbfIndex.getFile().writePairAt(oldPage, this.header, arrayOfByte);
        NumericCodec.moveBytes(this.data, counter * elemSize, 0, j * elemSize);
        ArrayUtil.zero(this.data, j * elemSize, counter * elemSize);
        this.recordCount = j;
        ByteCodec.writeIntLE(this.recordCount, this.header, 0, 4);
        // The new page links to the previous chain head and becomes the new head.
        this.nextPage = ((DbfIndexTag) dbfIndex).lastRecord;
        ByteCodec.writeIntLE(this.nextPage, this.header, 4, 4);
        ((DbfIndexTag) dbfIndex).setLastRecord(newPage / this.blockSize);

        if (this.parent == null) {
            // Splitting the root: write the new page and turn this one into a new root.
            dbfIndex.getFile().writePairAt(newPage, this.header, this.data);
            // The new root's first entry points to the lower page and takes the last key of the
            // lower page as separator; its trailing pointer at elemSize names the upper page.
            ByteCodec.writeIntLE(oldPage / this.blockSize, this.data, 0, this.pointerSize);
            ArrayUtil.copy(arrayOfByte, (counter - 1) * elemSize + this.pointerSize, this.data, this.pointerSize, dbfIndex.keyLength);
            ByteCodec.writeIntLE(newPage / this.blockSize, this.data, elemSize, this.pointerSize);
            ArrayUtil.zero(this.data, elemSize + this.pointerSize, (this.recordCount - 2) * elemSize + dbfIndex.keyLength);
            // The new root takes the offset getCount() returns after the upper half was written,
            // and the tag's root offset follows it.
            this.position = this.pageOffset = dbfIndex.getCount();
            ((DbfIndexTag) dbfIndex).setRootOffset((int) this.pageOffset);
            this.recordCount = 1;
            ByteCodec.writeIntLE(this.recordCount, this.header, 0, 4);
            this.nextPage = ((DbfIndexTag) dbfIndex).lastRecord;
            ByteCodec.writeIntLE(this.nextPage, this.header, 4, 4);
            ((DbfIndexTag) dbfIndex).setLastRecord((int) this.pageOffset / this.blockSize);
            this.nodeKind = 2;
        } else {
            // The separator is the last key that stays in the lower page.
            byte[] keyValue = ArrayUtil.copyRange(arrayOfByte, (counter - 1) * elemSize + this.pointerSize, dbfIndex.keyLength);
            // The slot must be found before pageOffset changes, because the parent still names the
            // old page.
            int slot = findChildSlot();
            this.position = this.pageOffset = newPage;
            // The parent slot is redirected to the upper page. insertAt then shifts it one entry
            // on and puts the lower page with the separator in front of it.
            ByteCodec.writeIntLE(this.pageOffset / this.blockSize, ((MdxIndexPage) this.parent).data, slot, this.pointerSize);
            ((MdxIndexPage) this.parent).insertAt(slot, keyValue, oldPage / this.blockSize);
            int nextSlot = slot + elemSize;
        }
        this.dirty = true;
        this.modified = true;
        store();
    }

    /**
     * Splits a full branch before descending into its full child at offset. The first j - 1
     * entries and the pointer of entry j - 1 stay at the old offset, and key j - 1 becomes the
     * separator. This object keeps the rest and moves to a page at getCount(), which is pushed
     * onto the lastRecord chain.
     */
    private void redistribute(int offset) throws SQLException {
        DbfIndex dbfIndex = (DbfIndex) this.getReduceTable;
        int elemSize = ((DbfIndexTag) dbfIndex).indexOffset;
        int maxElemCount = ((DbfIndexTag) dbfIndex).keyFlags;
        int counter = offset / elemSize;
        int j;
        // The split point leans toward the insert position. With nine entries, index 7 gives j = 6
        // and k = 3, index 4 gives j = 4, and index 1 gives j = 3.
        if (counter > this.recordCount * 2 / 3) {
            j = this.recordCount * 2 / 3;
        } else if (counter > this.recordCount / 3) {
            j = this.recordCount / 2;
        } else {
            j = this.recordCount / 3;
        }
        // j = 1 would leave the lower page with no entries.
        if (j == 1) {
            j = 2;
        }
        int k = this.recordCount - j;
        byte[] arrayOfByte = new byte[this.data.length];
        int oldPage = (int) this.pageOffset;
        dbfIndex.removeCachedAt(this.pageOffset);
        int newPage = dbfIndex.getCount();
        // (j - 1) entries plus one pointer: the pointer of entry j - 1 becomes the lower page's
        // trailing child.
        ArrayUtil.copy(this.data, 0, arrayOfByte, 0, (j - 1) * elemSize + this.pointerSize);
        ByteCodec.writeIntLE(j - 1, this.header, 0, 4);
        dbfIndex.getFile().writePairAt(oldPage, this.header, arrayOfByte);
        this.nextPage = ((DbfIndexTag) dbfIndex).lastRecord;
        ByteCodec.writeIntLE(this.nextPage, this.header, 4, 4);
        ((DbfIndexTag) dbfIndex).setLastRecord(newPage / this.blockSize);
        // When the tag's size field equals this page's offset, the tag's root offset moves with
        // the page.
        if (dbfIndex.size == this.pageOffset) {
            ((DbfIndexTag) dbfIndex).setRootOffset(newPage);
        }
        if (this.parent != null) {
            int slot = findChildSlot();
            this.position = this.pageOffset = newPage;
            ByteCodec.writeIntLE(this.pageOffset / this.blockSize, ((MdxIndexPage) this.parent).data, slot, this.pointerSize);
        } else {
            this.position = this.pageOffset = newPage;
        }
        // findChildSlot now finds the slot that points to the new offset. insertAt moves that
        // pointer one entry on, so slotInParent is advanced to match.
        if (this.parent != null && ((MdxIndexPage) this.parent).recordCount < maxElemCount - 1 && findChildSlot() >= 0) {
            // The parent has room: move the separating key up into it.
            byte[] keyValue = ArrayUtil.copyRange(this.data, (j - 1) * elemSize + this.pointerSize, dbfIndex.keyLength);
            NumericCodec.moveBytes(this.data, j * elemSize, 0, k * elemSize + this.pointerSize);
            ArrayUtil.zero(this.data, k * elemSize + this.pointerSize, j * elemSize);
            ((MdxIndexPage) this.parent).insertAt(findChildSlot(), keyValue, oldPage / this.blockSize);
            this.slotInParent += elemSize;
            this.recordCount = k;
        } else {
            // With no parent, or a parent without room, the separator stays here: entry j - 1
            // becomes this page's first entry, its pointer is rewritten to the lower page, and the
            // upper entries follow it.
            NumericCodec.moveBytes(this.data, (j - 1) * elemSize, 0, (k + 1) * elemSize + this.pointerSize);
            ByteCodec.writeIntLE(oldPage / this.blockSize, this.data, 0, this.pointerSize);
            ArrayUtil.zero(this.data, (k + 1) * elemSize + this.pointerSize, (j - 1) * elemSize);
            this.recordCount = k + 1;
        }
        ByteCodec.writeIntLE(this.recordCount, this.header, 0, 4);
        this.dirty = true;
        this.modified = true;
        store();
    }
}
