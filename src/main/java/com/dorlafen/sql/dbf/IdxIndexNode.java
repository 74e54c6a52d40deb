/*
 * Keeps a paged B-tree of fixed-width keys in an index file: each node page holds a 12-byte header
 * and a 500-byte area of slots, each slot a key followed by a page reference. Nodes with the
 * TYPE_ROOT flag bit are handled as leaves whose references are record numbers, and other nodes as
 * inner nodes whose references are child pages; each inner key is the highest key under its child.
 * Lookups, scans, inserts and deletes recurse from the called node through getChild, which shares
 * loaded nodes through the index's node cache. Changes are staged in the header and data arrays
 * and written back by markModified, while splits, rebalancing and bulkLoadSorted also write whole
 * pages directly.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.ColumnArrays;
import com.dorlafen.sql.MarkedValues;
import com.dorlafen.storage.BlockBuffer;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;

/**
 * An index node.
 */
class IdxIndexNode extends DbfIndexBase{
    /**
     * Flag values for nodeFlags: TYPE_ROOT is tested as a bit to choose leaf handling, and
     * TYPE_INDEX is the flag initRoot gives a node rebuilt as a two-slot root.
     */
    protected static final int TYPE_DATA = 0;
    protected static final int TYPE_INDEX = 1;
    protected static final int TYPE_ROOT = 2;
    /** Node flags. */
    private int nodeFlags;
    /**
     * Page numbers of the left and right neighbour nodes on the same level, decoded from header
     * offsets 4 and 8; initRoot sets both to -1.
     */
    private int prevPage;
    private int nextPage;
    /**
     * Byte offset of this node's slot in its parent's data; it goes stale when the parent shifts
     * slots, so indexInParent rechecks it before use.
     */
    private int childIndex;

    /** The index this node belongs to (the inherited table, typed). */
    private final DbfIndex reduceTable;

    /** The 12-byte node header and the 500 bytes of entries. */
    protected byte[] header, data;

    /** The number of entries in the node. */
    protected int count;

    /** Bytes of the page or record number that follows each key. */
    protected int pageRefSize = 4;

    /** Set when the header or the entries changed and must be written back by markModified. */
    protected boolean headerDirty, nodeDirty;

    /** The position of this node in the file (IndexNode.position; nodes don't move). */
    private final long pageNo;

    /** Writes the changed header and entries back (flushPendingWrites for this node's buffers). */
    protected final boolean markModified() throws SQLException {
        // writeNode gets both buffers plus which of them changed. The flags are cleared
        // afterwards, so a later call with no new change passes false for both; if writeNode
        // throws, the flags stay set.
        boolean written = writeNode(header, data, headerDirty, nodeDirty);
        headerDirty = false;
        nodeDirty = false;
        return written;
    }

    protected boolean flushPendingWrites() throws SQLException {
        // The wrappers below map the base-class operations onto this node's recursive methods
        // without changing their arguments.
        return markModified();
    }

    protected void open() throws SQLException {
        readHeader();
    }

    protected void writeKey(IntList key) throws SQLException {
        visitAll(key);
    }

    protected void readValues(IndexProcedure procedure, byte[][] blobChunks, int valueCount, Object value, int blockSize)
            throws SQLException {
        // Arguments pass on in order, so valueCount arrives in scanMatches as the op code and
        // blockSize as the type handed to searchKey.
        scanMatches(procedure, blobChunks, valueCount, value, blockSize);
    }

    protected void readRecord(IndexProcedure procedure, MarkedValues mark, ColumnArrays array) throws SQLException {
        scanEntries(procedure, mark, array);
    }

    protected boolean insertKey(byte[] key, int recno) throws SQLException {
        return insert(key, recno);
    }

    protected boolean deleteKey(byte[] key, int recno) throws SQLException {
        // remove encodes recno to bytes so a leaf slot is matched on both key and record.
        return remove(key, recno);
    }

    /**
     * Re-validates the link from this child to its parent.
     * 
     * @return The offset of this child's entry inside the parent.
     */
    private final int indexInParent() throws SQLException {
        // A node without a parent has no slot to find, so the call fails with code 143360.
        if (this.parent == null) {
			throw SQLState.SQLException("Please reindex index expression "+reduceTable.indexName+": Failed to find his parent node for a child index node at:"+this.pageNo, 
					143360);
		}

        IdxIndexNode parentNode = (IdxIndexNode) this.parent;
        // Fast path: the cached offset is still valid when it lies inside the parent's used slots
        // and the reference there equals this page number.
        if (childIndex >= parentNode.count
                || this.pageNo != ByteCodec.readInt(parentNode.data, childIndex
                        + reduceTable.keyWidth, parentNode.pageRefSize) ) {
            // Otherwise every parent slot is scanned, comparing its reference bytes with this page
            // number encoded by ByteCodec.toBytes. With keyWidth 10 and pageRefSize 4 the
            // references sit at 10, 24, 38. childIndex is left at the matching slot, so the next
            // call takes the fast path.
            byte[] key = ByteCodec.toBytes((int) this.pageNo);
            childIndex = 0;
            for (int i = 0; i < parentNode.count; i++) {
                if (ArrayUtil.compareKey(parentNode.data, childIndex + reduceTable.keyWidth, parentNode.pageRefSize, key) == 0) {
                    return childIndex;
                }
                childIndex += (reduceTable.keyWidth + parentNode.pageRefSize);
            }
            
            // Reached only when no parent slot refers to this page.
            throw SQLState.SQLException("Please reindex index expression "+reduceTable.indexName+": Failed to find a child node at:"+this.pageNo+" in his parent node.", 
    				143360);
        }
        return childIndex;
    }

    /**
     * Loads the root index node.
     */
    protected IdxIndexNode(IdxIndexFile index) throws SQLException {
        // This constructor takes no parent node, reading its page from the position the base class
        // set up.
        super(index);
        reduceTable = index;
        pageNo = position;
        nodeFlags = 0;
        prevPage = 0;
        nextPage = 0;
        readHeader();
    }

    /**
     * Loads a child index node with given page and entry offset in the parent,
     * reusing a cached node when there is one.
     */
    private static IdxIndexNode getChild(IdxIndexNode parentNode,
            int pos, int childIndex) throws SQLException {
        // Nodes are cached per parent and page number. A miss builds the node, which reads its
        // page at once, and stores it so later descents reuse the same instance and its staged
        // changes.
        DbfIndexBase child = (DbfIndexBase) parentNode.reduceTable.getCached(parentNode, pos);
        if(child == null){
        	child = new IdxIndexNode(parentNode, pos, childIndex);
        	parentNode.reduceTable.putCached(child);
        }
        return (IdxIndexNode) child;
    }

    /**
     * Loads an index node with the specified parent node.
     */
    private IdxIndexNode(IdxIndexNode parentNode, int pos,
            int childIndex) throws SQLException {
        super(parentNode, pos);
        reduceTable = parentNode.reduceTable;
        pageNo = position;
        nodeFlags = 0;
        prevPage = 0;
        nextPage = 0;
        // The slot offset in the parent is kept as a hint that indexInParent verifies.
        this.childIndex = childIndex;
        readHeader();
    }

    /**
     * {@inheritDoc}
     */
    protected void readHeader() throws SQLException {
        // header: flags(2), entry count(2), previous page(4), next page(4)
        header = new byte[12];
        data = new byte[500];
        // readPairAt fills the 12-byte header and then the 500-byte entry area from the page at
        // pageNo. Fresh arrays are allocated first, so any staged but unwritten changes in the old
        // arrays are dropped.
        reduceTable.getFile().readPairAt(pageNo, header, data);

        nodeFlags = ByteCodec.readUnsigned(header, 0, 2);
        count = ByteCodec.readUnsigned(header, 2, 2);
        prevPage = ByteCodec.readUnsigned(header, 4, 4);
        nextPage = ByteCodec.readUnsigned(header, 8, 4);
    }

    /**
     * Adds every record number below this node to a list.
     */
    protected final void visitAll(IntList list) throws SQLException {
        // Leaves add each record number above zero in slot order; inner nodes recurse into every
        // child in slot order.
        int slotSize = ((IdxIndexFile) reduceTable).slotSize;
        int pos = 0;
        if ((nodeFlags & TYPE_ROOT) != 0) {
            for (int i = 0; i < count;) {
                int rid = ByteCodec.readInt(data, pos + reduceTable.keyWidth, pageRefSize);
                if (rid > 0){
                    list.add(rid);
                }
                pos += slotSize;
                i++;
            }
        } else {
            for (int i = 0; i < count; i++) {
                getChild(this, ByteCodec.readInt(data,
                        pos + reduceTable.keyWidth, pageRefSize), pos)
                        .visitAll(list);
                pos += slotSize;
            }
        }
    }

    protected void scanMatches(IndexProcedure procedure,byte[][] keys, int op,
             Object value, int type)
            throws SQLException {
        // searchKey's result is read as bit flags: 1 accepts a leaf entry, 2 stops the scan (for
        // inner nodes after the current child) and 4 skips an inner entry's child. Op code 37
        // starts at the binary-search position of keys[0] instead of slot 0.
        int pos = 0;
        DbfIndex table = this.reduceTable;
        int slotSize = ((IdxIndexFile) table).slotSize;
        if ((nodeFlags & TYPE_ROOT) != 0) {
            int start = 0;
            int end = count;
            if (op == 37) {
                int idx = ArrayUtil.binarySearch(data, start, count, slotSize,
                        keys[0]);
                // A negative search result encodes the insertion point as -1 - idx, so -4 becomes
                // slot 3. With duplicates allowed and keys[0] of full key width, only that one
                // slot is examined.
                start = idx < 0 ? -1 - idx : idx;
                if (table.allowsDuplicates() && start < count
                        && table.keyWidth == keys[0].length) {
                    end = start + 1;
                }
                // pos becomes a byte offset; the loop advances it in two steps, past the key and
                // then past the reference, so it sits on the reference when a record number is
                // read.
                pos += start * slotSize;
            }
            for (int i = start; i < end; i++) {
                int flags = searchKey(table, data, pos, type, keys, op, value,
                        false);
                pos += table.keyWidth;
                if ((flags & 2) != 0) {
                    return;
                }
                if ((flags & 1) != 0) {
                    int rid = ByteCodec.readInt(data, pos, pageRefSize);
                    // Record numbers of zero or below are not reported.
                    if (rid > 0){
                        procedure.add(rid);
                    }
                    
                }
                pos += pageRefSize;
            }
            return;
        }
        int start = 0;
        int end = count;
        if (op == 37) {
            int idx = ArrayUtil.binarySearch(data, start, count, slotSize,
                    keys[0]);
            start = idx < 0 ? -1 - idx : idx;
            if (table.allowsDuplicates() && start < count
                    && table.keyWidth == keys[0].length) {
                end = start + 1;
            }
            pos = start * slotSize;
        }
        for (int i = start; i < end; i++) {
            int flags = searchKey(table, data, pos, type, keys, op, value, true);
            // Entries whose subtree searchKey rules out are passed over without loading the child
            // page.
            if ((flags & 4) != 0) {
                pos += slotSize;
                continue;
            }
            getChild(this, ByteCodec.readInt(data, pos + table.keyWidth, pageRefSize),
                    pos)
                    .scanMatches(procedure,keys, op,value, type);
            // The stop bit is honoured only after the child was scanned, since the entry that
            // stops the scan may still cover matching keys below it.
            if ((flags & 2) != 0) {
                return;
            }
            pos += slotSize;
        }
    }

    /**
     * Adds the record numbers of all entries accepted by the given filter.
     */
    protected void scanEntries(IndexProcedure procedure,MarkedValues marked,
            ColumnArrays array) throws SQLException {
        int pos = 0;
        DbfIndex table = this.reduceTable;
        int slotSize = ((IdxIndexFile) table).slotSize;
        int rid;
        
        // Same shape as scanMatches but driven by evaluateFilter with the same flag bits: leaves
        // add accepted record numbers above zero, and inner nodes skip a child on bit 4 and stop
        // after a child on bit 2.
        if ((nodeFlags & TYPE_ROOT) != 0) {
            for (int i = 0; i < count; i++) {
                int flags = evaluateFilter(table, data, pos, marked, array, false);
                // next points at the current slot's reference; pos then moves past it to the
                // following slot.
                int next = pos + table.keyWidth;
                if ((flags & 2) != 0) {
                    return;
                }
                if ((flags & 1) != 0){
                    rid = ByteCodec.readInt(data, next, pageRefSize);
                    if (rid > 0){
                        procedure.add(rid);
                    }
                    
                }
                pos = next + pageRefSize;
            }
            return;
        }

        for (int i = 0; i < count; i++) {
            int flags = evaluateFilter(table, data, pos, marked, array, true);
            if ((flags & 4) != 0) {
                pos += slotSize;
                continue;
            }
            rid = ByteCodec.readInt(data, pos + table.keyWidth, pageRefSize);
            getChild(this, rid, pos).scanEntries(procedure,
                    marked, array);
            if ((flags & 2) != 0) {
                return;
            }
            pos += slotSize;
        }
    }

    /**
     * Search for a key starting at the current node, returning the record position,
     * or 0 for not found.
     */
    protected int findValue(byte[] key) throws SQLException {
        int pos = 0;
        
        // In a leaf the compare starts at the binary-search position. The first equal key returns
        // its record number, and a greater key ends with 0. Example: keys 10, 20, 30 and a search
        // for 20 give idx 1 and return the reference after 20. With duplicates allowed only that
        // one slot is checked.
        if ((nodeFlags & TYPE_ROOT) != 0) {
        	int slotSize = ((IdxIndexFile) reduceTable).slotSize;
            int start = 0;
            int end = count;
            int idx = ArrayUtil.binarySearch(data, start, count, slotSize,
                    key);
            start = idx < 0 ? -1 - idx : idx;
            if (reduceTable.allowsDuplicates() && start < count) {
                end = start + 1;
            }
            pos += start * slotSize;
            for (int i = start; i < end; i++) {
                int result = ArrayUtil.compareKey(data, pos, reduceTable.keyWidth, key);
                pos += reduceTable.keyWidth;
                if (result>0){
                	break;
                } else if (result == 0) {
                	return ByteCodec.readInt(data, pos, pageRefSize);
                }
                pos += pageRefSize;
            }
            return 0;
        } else {
        	int slotSize = ((IdxIndexFile) reduceTable).slotSize;
            int start = 0;
            int end = count;
            int idx = ArrayUtil.binarySearch(data, start, count, slotSize, key);
            start = idx < 0 ? -1 - idx : idx;
            if (reduceTable.allowsDuplicates() && start < count) {
                end = start + 1;
            }
            pos = start * slotSize;
            for (int i = start; i < end; i++) {
                int cmp = ArrayUtil.compareKey(data, pos, reduceTable.keyWidth, key);
                // Children whose key is below the search key are passed over. The first child
                // whose key is equal or greater is searched. When it has no match, a strictly
                // greater key ends the loop, while an equal key lets the next child be tried,
                // since equal keys can span children.
                if (cmp >= 0) {
                	 int result = getChild(this, ByteCodec.readInt(data, pos + reduceTable.keyWidth, pageRefSize), pos)
                	 .findValue(key);
                	 if (result > 0){
                		 return result;
                	 } else if (cmp>0){
                		 break;
                	 }
                }
                pos += slotSize;
            }
            return 0;
        }
    }

    /**
     * Insert a value at a position, splitting the block if necessary.
     */
    private void insertAt(int pos, byte[] keyAndPage, int page)
            throws SQLException {
        int slotSize = ((IdxIndexFile) reduceTable).slotSize;
        // With room left, slots from pos to the end move right by one slot to open a gap. Example:
        // count 3, slotSize 14 and pos 14 move 28 bytes from offset 14 to 28.
        if (((IdxIndexFile) reduceTable).maxEntries > count) {
            NumericCodec.moveBytes(data, pos, pos + slotSize, count * slotSize
                    - pos);
            ArrayUtil.copyInto(keyAndPage, data, pos, reduceTable.keyWidth);
            ByteCodec.writeInt(page, data, pos + reduceTable.keyWidth,
                    pageRefSize);
            count++;
            // The new count goes into the header as well, and both dirty flags are set so
            // markModified writes header and entries together.
            ByteCodec.writeUnsigned(count, header, 2, 2);
            headerDirty = true;
            nodeDirty = true;
            markModified();
        } else {
            // A full node is split first. The entry is then inserted again from the parent, or
            // from this node when it has none, so the descent picks whichever half now covers the
            // key.
            splitNode(pos);
            (parent == null ? this : (IdxIndexNode) parent).insert(keyAndPage,
                    page);
        }
    }

    /**
     * Split this node, moving its upper entries to a new page.
     */
    private void splitNode(int pos) throws SQLException {
        DbfIndex table = this.reduceTable;
        int slotSize = ((IdxIndexFile) table).slotSize;
        int maxEntries = ((IdxIndexFile) table).maxEntries;
        // The split point starts at the insert slot. It is moved off the ends and otherwise
        // snapped to a third, a half or two thirds. With count 30: slot 25 gives 20, slot 15 gives
        // 15, slot 5 gives 10, slot 0 gives 1 and slot 30 gives 29.
        int idx = pos / slotSize;
        if (idx == 0) {
            idx++;
        } else if (idx == count) {
            idx--;
        } else if (idx > count * 2 / 3) {
            idx = count * 2 / 3;
        } else if (idx > count / 3) {
            idx = count / 2;
        } else {
            idx = count / 3;
        }
        int remain = this.count - idx;

        // Entries from idx on are copied to a fresh buffer for the new upper page and zeroed here.
        byte[] newData = new byte[data.length];
        ArrayUtil.copyBytes(data, idx * slotSize, newData, 0, remain
                * slotSize);
        ArrayUtil.clearBytes(data, idx * slotSize, remain * slotSize);
        // Flag bit 1 is cleared before the header is reused, so both halves are written without
        // it.
        if ((nodeFlags & 1) != 0) {
            nodeFlags &= 0xfffe;
            ByteCodec.writeUnsigned(nodeFlags, header, 0, 2);
        }
        // append is the page for the upper half. When this node has no parent, the lower half also
        // moves to a page from table.getCount(), because pageNo is then rebuilt as a two-slot root
        // by initRoot.
        int append = table.getCount();
        int page;
        if (parent == null) {
            page = table.getCount();
        } else {
            page = (int) pageNo;
            table.touchPage(pageNo);
        }
        // The shared header array is first filled for the new page. Its count is remain, its
        // previous link is the lower half's page, and its next link is still this node's old
        // nextPage. The following node's previous link is then pointed at the new page.
        ByteCodec.writeUnsigned(remain, header, 2, 2);
        ByteCodec.writeUnsigned(page, header, 4, 4);
        table.getFile().writePairAt(append, header, newData);
        linkPage(nextPage, append, true);
        // The header is then refilled for the lower half, which keeps idx entries and links
        // forward to the new page.
        count = idx;
        ByteCodec.writeUnsigned(count, header, 2, 2);
        ByteCodec.writeUnsigned(prevPage, header, 4, 4);
        nextPage = append;
        ByteCodec.writeUnsigned(nextPage, header, 8, 4);
        // Only when the lower half changed page does its left neighbour's next link need updating.
        if (page != pageNo) {
            linkPage(prevPage, page, false);
        }
        // A full parent cannot take another slot, so rebalance splits it first and returns this
        // node's new offset within it.
        if (parent != null && maxEntries == ((IdxIndexNode) parent).count) {
            childIndex = ((IdxIndexNode) parent).rebalance(indexInParent());
        }
        if (parent == null) {
            // Without a parent, the lower half is written to its new page and this node's buffers
            // become a root whose two slots carry the last key of each half; markModified below
            // writes them at pageNo.
            table.getFile().writePairAt(page, header, data);
            initRoot(this, TYPE_INDEX, data, (idx - 1) * slotSize, page,
                    newData, (remain - 1) * slotSize, append);
        }

        headerDirty = true;
        nodeDirty = true;
        markModified();
        if (parent != null) {
            // The parent's slot for this node takes the lower half's new last key. A slot for the
            // new page, keyed by its last key, goes right after it, and that insertAt may split
            // the parent in turn.
            pos = indexInParent();
            ArrayUtil.copyBytes(data, (idx - 1) * slotSize,
                    ((IdxIndexNode) parent).data, pos, reduceTable.keyWidth);
            newData = ArrayUtil.subBytes(newData, (remain - 1) * slotSize,
                    reduceTable.keyWidth);
            ((IdxIndexNode) parent).insertAt(pos + slotSize, newData, append);
        }
    }

    /**
     * Rebalance the index node in between its siblings.
     */
    private int rebalance(int pos) throws SQLException {
        // Splits this inner node so it can take one more slot, and returns the new offset of the
        // child slot that was at pos. The half without that slot goes to a new page at append. If
        // this node has a parent with room, that page gets its own slot in the parent; otherwise a
        // slot inside this node points at it.
        DbfIndex table = this.reduceTable;
        int slotSize = ((IdxIndexFile) table).slotSize;
        int maxEntries = ((IdxIndexFile) table).maxEntries;
        int idx = pos / slotSize;
        byte[] newData = new byte[data.length];
        int count, newCount, append = table.getCount(), prev = -1, next = -1;
        // Child in the lower half: every slot after it moves to the new page, and the child keeps
        // its offset, so pos is returned unchanged.
        if (idx < this.count / 2) {
            idx++;
            count = this.count - idx;
            ArrayUtil.copyBytes(data, idx * slotSize, newData, 0, count
                    * slotSize);
            ArrayUtil.clearBytes(data, idx * slotSize, count * slotSize);
            newCount = count;
            // Without room above, the first vacated slot is reused to point at the new page under
            // its last key. Example: count 10 and the child at slot 2: slots 3 to 9 move out, slot
            // 3 then refers to the new page, and count becomes 4.
            if (parent == null
                    || maxEntries == ((IdxIndexNode) parent).count) {
                ArrayUtil.copyBytes(newData, (count - 1) * slotSize, data, idx
                        * slotSize, reduceTable.keyWidth);
                ByteCodec.writeInt(append, data, idx * slotSize
                        + reduceTable.keyWidth, pageRefSize);
                this.count = idx + 1;
            } else {
                // With room above, the parent's key for this node becomes this node's new last
                // key, and the new page is inserted in the parent right after this node.
                ArrayUtil.copyBytes(data, (idx - 1) * slotSize,
                        ((IdxIndexNode) parent).data, indexInParent(),
                        reduceTable.keyWidth);
                ((IdxIndexNode) parent).insertAt(indexInParent() + slotSize,
                        ArrayUtil.subBytes(newData, (count - 1) * slotSize, reduceTable.keyWidth), append);
                this.count = idx;
            }
        } else {
            // Child in the upper half: the first idx slots are copied to the new page, which comes
            // before this node's remaining slots.
            count = this.count - idx;
            ArrayUtil.copyBytes(data, 0, newData, 0, idx * slotSize);
            newCount = idx;
            if (parent != null && maxEntries != ((IdxIndexNode) parent).count) {
                // The remaining slots slide to the front, so the child moves to offset 0. The new
                // page is inserted in the parent just before this node, keyed by its last key.
                NumericCodec.moveBytes(data, idx * slotSize, 0, count * slotSize);
                ArrayUtil.clearBytes(data, count * slotSize, idx * slotSize);

                this.count = count;
                pos = 0;
                ((IdxIndexNode) parent).insertAt(indexInParent(),
                        ArrayUtil.subBytes(newData, (idx - 1) * slotSize, reduceTable.keyWidth), append);
            } else {
                // Without room above, the copied slot at idx - 1 stays as slot 0 with its
                // reference replaced by the new page, so the child lands at offset slotSize.
                // Example: count 10 and the child at slot 6: slots 5 to 9 move to 0 to 4, and
                // count becomes 5.
                NumericCodec.moveBytes(data, (idx - 1) * slotSize, 0, (count + 1)
                        * slotSize);
                ArrayUtil.clearBytes(data, (count + 1) * slotSize, (idx - 1)
                        * slotSize);
                ByteCodec.writeInt(append, data, reduceTable.keyWidth, pageRefSize);
                this.count = count + 1;
                pos = slotSize;
            }
        }

        // The header array is borrowed to write the new page with flags 0 and links -1. It is then
        // restored from this node's fields before markModified writes this node.
        ByteCodec.writeUnsigned(0, header, 0, 2);
        ByteCodec.writeUnsigned(newCount, header, 2, 2);
        ByteCodec.writeUnsigned(prev, header, 4, 4);
        ByteCodec.writeUnsigned(next, header, 8, 4);
        table.getFile().writePairAt(append, header, newData);

        ByteCodec.writeUnsigned(nodeFlags, header, 0, 2);
        ByteCodec.writeUnsigned(this.count, header, 2, 2);
        ByteCodec
                .writeUnsigned(prevPage, header, 4, 4);
        ByteCodec
                .writeUnsigned(nextPage, header, 8, 4);
        headerDirty = true;
        nodeDirty = true;
        markModified();
        return pos;
    }

    /**
     * Writes a previous or next page link into the header of another page.
     */
    private boolean linkPage(long node, int linkId, boolean isPrev)
            throws SQLException {
        // A neighbour of -1 means there is none. Otherwise the link goes straight to the file at
        // node + 4 when isPrev is set, or at node + 8.
        if (node == -1) {
            return false;
        }
        reduceTable.getFile()
                .writeIntRawAt(node + (isPrev ? 4 : 8), linkId);
        reduceTable.touchPage(node);
        return true;
    }

    /**
     * Save the two new child nodes as the new root.
     */
    private final static void initRoot(IdxIndexNode thisNode, int nodeType,
            byte[] left, int leftPos, long leftPage, byte[] right, int rightPos,
            long rightPage) {

        // Only the in-memory header and entries are filled; the caller writes them. References are
        // written with writeLong at pageRefSize width, left half first.
        thisNode.nodeFlags = nodeType;
        ByteCodec.writeUnsigned(thisNode.nodeFlags, thisNode.header, 0, 2);
        thisNode.count = 2;
        ByteCodec.writeUnsigned(thisNode.count, thisNode.header, 2, 2);
        thisNode.prevPage = -1;
        ByteCodec.writeUnsigned(thisNode.prevPage, thisNode.header, 4, 4);
        thisNode.nextPage = -1;
        ByteCodec.writeUnsigned(thisNode.nextPage, thisNode.header, 8, 4);

        int pos = 0;
        ArrayUtil.copyBytes(left, leftPos, thisNode.data, pos,
                thisNode.reduceTable.keyWidth);
        ByteCodec
                .writeLong(leftPage, thisNode.data, pos + thisNode.reduceTable.keyWidth,
                        thisNode.pageRefSize);
        pos += thisNode.reduceTable.keyWidth + thisNode.pageRefSize;
        ArrayUtil.copyBytes(right, rightPos, thisNode.data, pos,
                thisNode.reduceTable.keyWidth);
        ByteCodec
                .writeLong(rightPage, thisNode.data, pos + thisNode.reduceTable.keyWidth,
                        thisNode.pageRefSize);
    }

    /**
     * Encodes the 12-byte header at the start of the given array. bulkLoadSorted and createNode
     * pass a whole 512-byte page image, so entries follow at offset 12.
     */
    protected final static void writeHeader(byte[] header, int nodeFlags,
            int count, int prevPage, int nextPage) {
        ByteCodec.writeUnsigned(nodeFlags, header, 0, 2);
        ByteCodec.writeUnsigned(count, header, 2, 2);
        ByteCodec.writeUnsigned(prevPage, header, 4, 4);
        ByteCodec.writeUnsigned(nextPage, header, 8, 4);
    }

    protected void bulkLoad(ExternalSorter sorter) throws SQLException {
        // bulkLoadSorted writes pages straight to the file rather than through this node's
        // buffers; reduceTable.seek(false) runs afterwards.
        IdxIndexNode.bulkLoadSorted(this,sorter, reduceTable.keyWidth);
        reduceTable.seek(false);
    }

    /**
     * Write all index entries from a sorted external file at once.
     */
    private static final void bulkLoadSorted(IdxIndexNode rootNode ,ExternalSorter sorter, int keyWidth) throws SQLException {
    	
        // Builds the tree bottom-up from records already in key order; each record is a key plus a
        // 4-byte reference, packed maxEntries to a page. For every full page, its last record, now
        // carrying the page number, goes to buffer as the entry for the level above. With keyWidth
        // 10 a record is 14 bytes and maxEntries is 35, so 1000 records fill 29 leaf pages, whose
        // 29 entries fit one top page.
        DbfIndex table = rootNode.reduceTable;
        byte[] record = new byte[keyWidth+4];
        BlockBuffer buffer = new BlockBuffer(record.length, sorter.getConfig(), 1000);
        int nodeFlags = TYPE_ROOT, count = 0, maxEntries = 500 / record.length;
        int prevPage = -1, nextPage = -1;
        byte[] data = new byte[512];
        writeHeader(data, nodeFlags, count, prevPage, nextPage);
        for (int i = 0; i < sorter.getFieldCount(); i++) {
        	//write data leaves
            sorter.readRecord(i, record);
            ByteCodec.readInt(record, keyWidth, 4);
            if (maxEntries > count) {
                ArrayUtil.copyBytes(record, 0, data, 12
                        + count * record.length, record.length);
                count++;
                continue;
            }
            int page;
            // The first full page takes its number from table.getCount(). Later pages use the
            // number already written into the previous page's next link.
            if (nextPage == -1) {
                page = table.getCount();
            } else {
                page = nextPage;
                table.touchPage(nextPage);
            }
            // The next number is fetched before writing, so this page's header can link forward to
            // it.
            nextPage = table.getCount();
            writeHeader(data, nodeFlags, count, prevPage, nextPage);
            table.getFile().writeAt(page, data);
            prevPage = page;
            ArrayUtil.clearBytes(data, 12, data.length - 12);
            // The last record stored in the page is read again and given this page's number as its
            // upper-level entry. i is stepped back so the current record opens the emptied page.
            sorter.readRecord(i - 1, record);
            ByteCodec.writeInt(page, record, keyWidth, 4);
            buffer.append(record);
            count = 0;
            --i;
        }
        
        int page;
        // If every record fit in one page, that page is written at the root's position with flag
        // bit 1; with no records at all it is written there empty. Otherwise the last page goes to
        // the number in its predecessor's next link and gets an upper entry like the others.
        if (nextPage == -1) {
            page = (int) rootNode.pageNo;
            nodeFlags |= 1;
        } else {
            page = nextPage;
            nextPage = -1;
            ByteCodec.writeInt(page, record, keyWidth, 4);
            buffer.append(record);
        }
        writeHeader(data, nodeFlags, count, prevPage, nextPage);
        table.getFile().writeAt(page, data);

            // Each pass packs the entries the previous pass appended, indices first to recordsUp,
            // into inner pages with flags 0, appending one entry per page for the next level. A
            // level that fits one page is written at the root's position and appends nothing,
            // which ends the loop.
            if (buffer.getCount() > 0) {
                int recordsUp = buffer.getCount();
                int first = 0;
                int pageUp;
                nodeFlags = 0;
                
                while (recordsUp > first) {
                	// one pass per upper level
                    prevPage = -1;
                    nextPage = -1;
                    count = 0;
                    ArrayUtil.clearBytes(data, 12, data.length
                            - 12);
                    for (int j = first; j < recordsUp; j++) {
                        buffer.readBlock(j, record);
                            if (maxEntries > count) {
                                ArrayUtil.copyBytes(record, 0, data,
                                        12 + count
                                                * record.length, record.length);
                                count++;
                                continue;
                            }
                            if (nextPage == -1) {
                                pageUp = table.getCount();
                            } else {
                                pageUp = nextPage;
                                table.touchPage(nextPage);
                            }
                            nextPage = table.getCount();
                            writeHeader(data, nodeFlags, count, prevPage, nextPage);
                            table.getFile().writeAt(pageUp, data);
                            prevPage = pageUp;
                            ArrayUtil.clearBytes(data, 12, data.length - 12);
                            buffer.readBlock(j - 1, record);
                            ByteCodec.writeInt(pageUp, record, keyWidth, 4);
                            buffer.append(record);
                            count = 0;
                            --j;
                    }
                    if (nextPage == -1) {
                        pageUp = (int) rootNode.pageNo;
                        nodeFlags |= 1;
                    } else {
                        pageUp = nextPage;
                        nextPage = -1;
                        ByteCodec.writeInt(pageUp, record, keyWidth, 4);
                        buffer.append(record);
                    }
                    writeHeader(data, nodeFlags, count, prevPage, nextPage);
                    table.getFile().writeAt(pageUp, data);
                    first = recordsUp;
                    recordsUp = buffer.getCount();
                }
            }
        buffer.release();
    }

    /**
     * Writes a new node page holding at most one entry and returns its page number.
     */
    private int createNode(int nodeFlags, byte[] keyAndPage, int prevPage,
            int nextPage, int page) throws SQLException {
        // Builds a page image with at most one slot, whose reference is the page argument. That
        // parameter is then reused for the page number from table.getCount(), where the image is
        // written and which is returned.
        byte[] data = new byte[512];
        writeHeader(data, nodeFlags, keyAndPage == null ? 0 : 1, prevPage, nextPage);
        if (keyAndPage != null) {
            ArrayUtil.copyInto(keyAndPage, data, 12,
                    reduceTable.keyWidth);
            ByteCodec.writeInt(page, data, 12
                    + reduceTable.keyWidth, pageRefSize);
        }
        DbfIndex file = reduceTable;
        page = file.getCount();
        file.getFile().writeAt(page, data);
        return page;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean insert(byte[] keyAndPage, int page) throws SQLException {
        // The slot comes from upperBound when duplicates are allowed and from lowerBound
        // otherwise, with a negative result decoded as -1 - idx. cmpResult starts at 0 with
        // duplicates and 1 without, becomes 1 on a negative result, and at the end of the node
        // takes the comparison with the last slot.
        int slotSize = ((IdxIndexFile) reduceTable).slotSize;
        int idx;
        boolean isLeaf = (nodeFlags & TYPE_ROOT) != 0;
        int cmpResult;

        if (reduceTable.allowsDuplicates()) {
        	idx = ArrayUtil.upperBound(data, 0, count, slotSize, keyAndPage);
        	cmpResult = 0;
        } else {
        	idx = ArrayUtil.lowerBound(data, 0, count, slotSize, keyAndPage);
        	cmpResult = 1;
        }
        if (idx < 0) {
        	idx = -1 - idx;
        	cmpResult = 1;
        }
        int pos = idx * slotSize;
        int prevCmp = -1;
        if (idx > 0 && this.reduceTable.allowsDuplicates()) {
            prevCmp = ArrayUtil.compareKey(data, pos - slotSize,
                    reduceTable.keyWidth, keyAndPage);
            if (idx == count) {
                cmpResult = prevCmp;
            }
        }
        if (isLeaf) {
            // A leaf takes the entry unless duplicates are allowed and cmpResult is 0 or one of
            // the int extremes. In that case an index of type 2 returns false and other types
            // throw.
            if (cmpResult != 0 && cmpResult != Integer.MAX_VALUE
                    && cmpResult != Integer.MIN_VALUE
                    || !reduceTable.allowsDuplicates()) {
                insertAt(pos, keyAndPage, page);
                return true;
            }
            if (reduceTable.type == 2) {
                return false;
            }
            throw SQLState.SQLException(
					"Failed to insert a duplicate key of Record " + page,
					143360);
        }
        
        // An empty inner node gets a new leaf holding the entry, linked by one slot. The new leaf
        // already stores the entry, so the insert is complete.
        if (count == 0) {
            insertAt(pos, keyAndPage, createNode(TYPE_ROOT, keyAndPage, -1, -1, page));
            return true;
        }
        // An equal last key with nothing after it sends the entry into the last child instead of
        // past the end.
        if (idx == count && cmpResult == 0) {
            idx--;
            pos -= slotSize;
        }
        IdxIndexNode childNode;
        // A key above every slot goes down the right edge. Each inner node's last key is raised to
        // the new key, keeping each inner key the highest below it, until a leaf or an empty node
        // is reached.
        if (idx >= count) {
            childNode = this;
            do {
                int last = (childNode.count - 1)
                        * (reduceTable.keyWidth + childNode.pageRefSize);
                ArrayUtil.copyInto(keyAndPage, childNode.data, last,
                        childNode.reduceTable.keyWidth);
                childNode.nodeDirty = true;
                childNode.markModified();
                childNode = getChild(childNode, ByteCodec.readInt(childNode.data, last
                        + reduceTable.keyWidth, childNode.pageRefSize), last);
            } while (childNode.count > 0 && (childNode.nodeFlags & TYPE_ROOT) == 0);
        } else {
            childNode = getChild(this, ByteCodec.readInt(this.data, pos
                    + reduceTable.keyWidth, pageRefSize), pos);
            // When the previous slot's key equals the new key and the chosen child's first key is
            // already greater, the entry goes to the previous child instead.
            if (cmpResult > 0 && prevCmp == 0
                    && ArrayUtil.compareKey(childNode.data, 0, reduceTable.keyWidth, keyAndPage) > 0) {
                int prevPos = pos - slotSize;
                childNode = getChild(this, ByteCodec.readInt(this.data, prevPos
                        + reduceTable.keyWidth, pageRefSize), prevPos);
            }
        }
        // The chosen child repeats the search; a full leaf is split inside insertAt.
        return childNode.insert(keyAndPage, page);
    }

    private void removeAt(int pos) throws SQLException {
        int slotSize = ((IdxIndexFile) reduceTable).slotSize;
        // Slots after pos shift left by one. Example: count 3, slotSize 14 and pos 14 move the 14
        // bytes at offset 28 to 14. The old last slot's bytes stay but fall outside count.
        NumericCodec.moveBytes(data, pos + slotSize, pos,
                ((count - 1) * slotSize) - pos);
        count--;
        ByteCodec.writeUnsigned(count, header, 2, 2);
        // A node with a parent that is left empty is unlinked from both neighbours and dropped
        // from the node cache. Its offset is found before the parent's slot is removed, and that
        // removal can empty the parent in turn.
        if (parent != null && count == 0) {
            linkPage(prevPage, nextPage, false);
            linkPage(nextPage, prevPage, true);
            pos = indexInParent();
            reduceTable.setPosition((int) pageNo);
            reduceTable.removeCached(this);
            ((IdxIndexNode) parent).removeAt(pos);
            ((IdxIndexNode) parent).markModified();
        }
        headerDirty = true;
        nodeDirty = true;
        markModified();
    }

    /**
     * {@inheritDoc}
     */
    protected boolean remove(byte[] keyAndPage, int page) throws SQLException {
        // The record number is encoded to bytes so leaf slots can be matched on key and record
        // together.
        return removeEntry(keyAndPage, ByteCodec.toBytes(page), page);
    }

    /**
     * @param ridBytes
     *            a byte array with record number
     * @param page
     *            an integer with record of Dbf row
     */
    private boolean removeEntry(byte[] data, byte[] ridBytes, int page)
            throws SQLException {
        DbfIndex table = this.reduceTable;
        int pos;
        boolean isRoot = (nodeFlags & TYPE_ROOT) != 0;
        int slotSize = ((IdxIndexFile) table).slotSize;
        // The parameter data is the key and shadows the entry array, reached as this.data. The
        // search starts at the binary-search position; with duplicates allowed only that slot is
        // tried.
        int idx = ArrayUtil.binarySearch(this.data, 0, this.count, slotSize, data);
        int maxMatch = this.count;
        if (idx < 0) {
            idx = -1 - idx;
        }
        if (table.allowsDuplicates() && idx < this.count) {
            maxMatch = idx + 1;
        }
        pos = idx * slotSize;
        for (int i = idx; i < maxMatch; i++) {
            int result = ArrayUtil.compareAt(this.data, pos, data);
            // In a leaf, a greater key means the entry is absent. An equal key is removed only
            // when its reference bytes equal the record number.
            if (isRoot) {
                if (result > 0){
                    return false;
                } else if (result == 0
                        && ArrayUtil.compareAt(this.data, pos + table.keyWidth,
                                ridBytes) == 0) {
                    removeAt(pos);
                    return true;
                }
            } else if (result >= 0) {
                // Inner nodes descend into each child whose key is at least the search key. A miss
                // under an equal key lets the next child be tried, while a miss under a greater
                // key ends the search.
                IdxIndexNode n = getChild(this, ByteCodec.readInt(this.data, pos
                        + table.keyWidth, pageRefSize), pos);
                if (n.removeEntry(data, ridBytes, page)) {
                    return true;
                } else if (result > 0) {
                    return false;
                }
            }
            pos += slotSize;
        }
        return false;
    }
}
