package com.dorlafen.sql.dbf;

import com.dorlafen.global.SQLState;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.sql.ColumnArrays;
import com.dorlafen.sql.MarkedValues;
import com.dorlafen.global.IntMapper;

import java.sql.SQLException;

/**
 * A node of the on-disk B-tree of an index.
 *
 * Each node is one page of the index file. The page buffer layout is:
 *
 * <pre>
 * offset 0..1024 (page):
 *   +0  ushort  current key count              <-- keyBuffer (0..2)
 *   +2  ushort × maxKeys+1  slot offsets       <-- slotOffset()
 *   then  [child-ptr(4) | record-ptr(4) | key]  <-- dataBuffer + keyBuffer.length
 * </pre>
 *
 * There are maxKeys+1 slot offsets, as a node of maxKeys keys has
 * maxKeys+1 child pointers; the last slot only holds the right-most child pointer.
 *
 * The map(i) function returns the page offset of the i-th entry.
 *
 * <h2>Search and insertion algorithm</h2>
 * <p>
 * Each level uses the same shape:
 * <ol>
 * <li>Read the slot offsets for the node.</li>
 * <li>Binary-search the key array to find where the new key fits.</li>
 * <li>If the node is a leaf, insert the key into it.</li>
 * <li>If the node is full, split it in half (copy the upper half into a
 *     fresh page). If we're splitting the root, allocate one more page.</li>
 * </ol>
 */
class BTreeNode extends DbfIndexBase implements IntMapper {
    /**
     * A child pointer of 0 marks a leaf entry or a missing subtree. The private constructor never
     * accepts page offset 0 as a child page.
     */
    static final int NULL_OFFSET = 0; //sign of empty pointer.
    private static final int PAGE_SIZE = 1024; // size of an index page.

    /**
     * Counts parent slots 0..parent count, where the value equal to the parent's count means its
     * right-most pointer. indexInParent() checks it before use and rewrites it on a miss.
     */
    private int childIndex; // cached position of the pointer to this node within its parent (basis 0)


    /**
     * Fill the slot-offset array of a freshly allocated page.
     *
     * <p>The first entry sits at {@code 2 + maxKeys*2 + 2}
     * (i.e. just past the slot array, accounting for the page count
     * word).  Each subsequent entry lives {@code elementSize} bytes after
     * the previous one.</p>
     *
     * <pre>
     * page layout after init:
     *   +0..1       ushort current count = 0
     *   +2..2+2n    ushort slot offsets[0..n]      <-- this method fills these
     *   +2+2n..1023 data area (keys later inserted)
     * </pre>
     */
    protected static final void fillSlots(byte[] page, int maxKeys, int elementSize) {
        // pc skips the two-byte count word, and kp walks maxKeys+1 slots. For maxKeys=4 and
        // elementSize=20, the slots at page offsets 2,4,6,8,10 get 12,32,52,72,92. Only this
        // method writes slot offsets, so entries later move by copying bytes between fixed slots.
        int pc = 2;
        int kp = 0;
        int sp = 2 + maxKeys * 2 + 2;
        while (kp <= maxKeys * 2) {
            ByteCodec.writeIntLE(sp, page, pc + kp, 2);
            kp += 2;
            sp = sp + elementSize;
        }
    }

    /**
     * @return my index within my parent node
     * @throws SQLException if this node cannot be found in its parent.
     */
    private final int indexInParent() throws SQLException {
        if (parent == null) {
            throw SQLState.SQLException("Please reindex index expression " +
                    table.value + ": Failed to find its parent node for a child index node at:" + position, 143360);
        } else {
            // check my childIndex -- see if I'm there.
            int sp = ((BTreeNode)parent).map(childIndex);
            // The cached guess holds only if it is within the parent's slots and the 4-byte child
            // pointer stored there equals this page's position. sp is a page offset, hence the
            // keyBuffer.length subtraction.
            if (childIndex <= ((DbfIndexBase)parent).pendingOffset
                    && position == ByteCodec.readIntLE(((DbfIndexBase)parent).dataBuffer, sp-keyBuffer.length,4)) {
                return childIndex; // guess worked.
            } else {
                // guess wrong: look for a pointer to my position
                byte[] pn = ByteCodec.intToBytesLE((int)position);
                // The scan runs up to and including slot pendingOffset, the right-most pointer. It
                // compares the raw on-page bytes of the position and leaves childIndex at the hit,
                // refreshing the cache.
                childIndex = 0;
                while (childIndex <= ((DbfIndexBase)parent).pendingOffset) {
                    sp = ((BTreeNode)parent).map(childIndex);
                    if (ArrayUtil.compareBytes(((DbfIndexBase)parent).dataBuffer, sp - keyBuffer.length, 4, pn) == 0) {
                        return childIndex;
                    } else {
                        childIndex++;
                    }
                }

                // can't find me in my parent: garbage
                throw SQLState.SQLException("Please reindex index expression " +
                    table.value + ": Failed to find a child node at:" + position + " in his parent node.", 143360);
            }
        }
    }

    protected boolean insertKey(byte[] key, int recno) throws SQLException {
        return checkTryKey(key, recno);
    }

    protected boolean deleteKey(byte[] key, int recno) throws SQLException {
        return checkByteKey(key, recno);
    }

    protected BTreeNode(NtxIndexFile itbl) throws SQLException {
        super(itbl);
        open();
    }

    /**
     * Look up the child node at {@code n} (a page position) via the table
     * cache.  The child gets its {@code childIndex} set to {@code ci}.
     */
    private static BTreeNode childNode(BTreeNode aparent, int n, int ci) throws SQLException {
        // A node already cached for this page is reused. Only on a miss is the page read and the
        // new node cached.
        DbfIndexBase res = (DbfIndexBase)aparent.table.getCached(aparent, n);
        if (res == null) {
            res = new BTreeNode(aparent, n, ci);
            aparent.table.putCached(res);
        }
        return (BTreeNode)res;
    }

    private BTreeNode(BTreeNode aparent, int n, int ci) throws SQLException {
        super(aparent, n);
        // Child pointers must be page-aligned and at least one page in. Offset 0 and misaligned
        // values are reported as a damaged index.
        if (n % PAGE_SIZE == 0 && n >= PAGE_SIZE) {
            childIndex = ci;
            open();
        } else {
            throw SQLState.SQLException("Please reindex index expression " +
                    table.value + ": Failed to find a child node at:" + n + " in his parent node.", 143360);
        }
    }


    /**
     * Reads this page: fills {@link #keyBuffer} with the
     * count and {@link #dataBuffer} with the slot-offset array + data.
     * Sets {@link #pendingOffset}.
     */
    protected void open() throws SQLException {
        // The count word is kept apart from the rest of the page. So a page offset p from the slot
        // table is dataBuffer index p-2, which is why every access subtracts keyBuffer.length.
        keyBuffer = new byte[2];
        dataBuffer = new byte[PAGE_SIZE -2];
        ((DbfIndex) table).getFile().readPairAt(position, keyBuffer, dataBuffer);
        pendingOffset = readCount(keyBuffer);
    }

    private static final int readCount(byte[] rec) {
        return ByteCodec.readIntLE(rec, 0, 2);
    }

    protected static final void writeCount(byte[] rec, int cnt) {
        ByteCodec.writeIntLE(cnt, rec, 0, 2);
    }

    private void setCount(int cnt) {
        pendingOffset = cnt;
        writeCount(keyBuffer, cnt);
        hasPendingKey = true;
    }

    protected void readValues(IndexProcedure proc, byte[][]lowerbound, int opcode, Object value, int filter) throws SQLException{
        DbfIndex idbf = (DbfIndex)table;
        if (isInternal()) {
            int skey = 0;
            int ekey = pendingOffset;
            // opcode 37: start at the position of the lower bound.
            if (opcode == 37) {
                // A negative result is -1-insertionPoint. In both cases skey becomes the first
                // entry not before the lower bound.
                skey = idbf.nullFlags[0] ? ArrayUtil.searchDescendingFirst(dataBuffer, 8 - keyBuffer.length,
                    pendingOffset, this, lowerbound[0]) : ArrayUtil.searchAscendingFirst(dataBuffer,
                    8 - keyBuffer.length, pendingOffset, this, lowerbound[0]);
                if (skey < 0) {
                    skey = -1-skey;
                }
                // A unique index holds at most one entry per full-length key, so only entry skey
                // is examined. The trailing child after the loop is still read.
                if (idbf.isUnique() && skey < pendingOffset && idbf.keyLength == lowerbound[0].length) {
                    ekey = skey+1;
                }
            }
            int nk = skey;
            int n;
            // Keys in an entry's child subtree come before the entry's own key, so the child is
            // read before the entry's record, giving key order.
            for (n = skey; n < ekey ; n++) {
                nk = map(n);
                if (nk != 0) { //otherwise, it's deleted!
                // to read a leaf we must check for its matching key.
                    int rv = searchKey(idbf, dataBuffer, nk - keyBuffer.length+8, filter, lowerbound, opcode, value, true);
                    // bit 4: skip the child; bit 2: stop; bit 1: the key matches.
                    if ((rv & 4) == 0)  {
                        int pointer = childPointer(nk);
                        if (pointer != 0) {
                            childNode(this, pointer, n).readValues(proc, lowerbound, opcode, value, filter);
                        }
                    }
                    if ((rv & 2) != 0) {
                        return;
                    } else if ((rv & 1) != 0) {
                        int ni= dataPointer(nk);
                        // Record numbers of 0 or below are never visited.
                        if (ni > 0) proc.add(ni);
                    }
                }
            }
            // Here n equals ekey unless the loop returned early. Slot n's pointer leads to the
            // keys after entry n-1, which is the right-most subtree when ekey is the count.
            nk = map(n);
            if (nk != 0) { //otherwise, it's deleted!
                int pointer = childPointer(nk);
                if (pointer != 0) {
                    childNode(this, pointer, n).readValues(proc, lowerbound, opcode, value, filter);
                }
            }
        } else {
            int skey = 0;
            int ekey = pendingOffset;
            // opcode 37: start at the position of the lower bound.
            if (opcode == 37) {
                skey = idbf.nullFlags[0] ? ArrayUtil.searchDescendingFirst(dataBuffer, 8 - keyBuffer.length,
                    pendingOffset, this, lowerbound[0]) : ArrayUtil.searchAscendingFirst(dataBuffer, 8 - keyBuffer.length,
                    pendingOffset, this, lowerbound[0]);
                if (skey < 0) {
                    skey = -1-skey;
                }
                if (idbf.isUnique() && skey < pendingOffset && idbf.keyLength == lowerbound[0].length) {
                    ekey = skey+1;
                }
            }
            for (int n = skey; n < ekey ; n++) {
                int nk = map(n);
                if (nk != 0) { //otherwise, it's deleted!
                // to read a leaf we must check for its matching key.
                    int rv = searchKey(idbf, dataBuffer, nk - keyBuffer.length+8, filter, lowerbound, opcode, value, false);
                    // bit 2: stop; bit 1: the key matches.
                    if ((rv & 2) != 0) {
                        return;
                    } else if ((rv & 1) != 0) {
                        int ni= dataPointer(nk);
                        if (ni > 0) proc.add(ni);
                    }
                }
            }
        }
    }

    /**
     * Visits the record numbers of the keys in this subtree that pass the filter.
     */
    protected void readRecord(IndexProcedure proc, MarkedValues rv, ColumnArrays rec) throws SQLException {
        DbfIndex idbf = (DbfIndex)table;
        if (isInternal()) {
            int n = 0;
            for (; n < pendingOffset ; n++) {
                int nk = map(n);
                if (nk != 0) { //otherwise, it's deleted!
                    // Same in-order walk as readValues but over every entry, with the filter
                    // deciding per key.
                    int rv1 = evaluateFilter(idbf, dataBuffer, nk - keyBuffer.length+8, rv, rec, true);
                    // bit 4: skip the child; bit 2: stop; bit 1: the key matches.
                    if ((rv1 & 4) == 0)  {
                        int pointer = childPointer(nk);
                        if (pointer != 0) {
                            childNode(this, pointer, n).readRecord(proc, rv, rec);
                        }
                    }
                    if ((rv1 & 2) != 0) {
                        return;
                    } else if ((rv1 & 1) != 0) {
                        int ni= dataPointer(nk);
                        if (ni > 0) proc.add(ni);
                    }
                }
            }
            int nk = map(n);
            if (nk != 0) { //otherwise, it's deleted!
                int pointer = childPointer(nk);
                if (pointer != 0) {
                    childNode(this, pointer, n).readRecord(proc, rv, rec);
                }
            }
        } else {
            for (int n = 0; n < pendingOffset ; n++) {
                int nk = map(n);
                if (nk != 0) { //otherwise, it's deleted!
                    int rv1 = evaluateFilter(idbf, dataBuffer, nk - keyBuffer.length+8, rv, rec, false);
                    // bit 2: stop; bit 1: the key matches.
                    if ((rv1 & 2) != 0) {
                        return;
                    } else if ((rv1 & 1) != 0) {
                        int ni= dataPointer(nk);
                        if (ni > 0) proc.add(ni);
                    }
                }
            }
        }
    }

    /*
     * Adds the record number of every key in this subtree, in key order.
     */
    protected final void writeKey(IntList res) throws SQLException{
        // Record numbers are added in key order: each child subtree, then its entry, then the
        // right-most subtree. Non-positive record numbers are skipped.
        if (isInternal()) {
            int n = 0;
            for (; n < pendingOffset ; n++) {
                int nk = map(n);
                if (nk != 0) { //otherwise, it's deleted!
                    int pointer = childPointer(nk);
                    if (pointer != 0) {
                        childNode(this, pointer, n).writeKey(res);
                    }
                    int ni= dataPointer(nk);
                    if (ni > 0) {
                        res.add(ni);
                    }
                }
            }
            int nk = map(n);
            if (nk != 0) { //otherwise, it's deleted!
                int pointer = childPointer(nk);
                if (pointer != 0) {
                    childNode(this, pointer, n).writeKey(res);
                }
            }
        } else {
            for (int n = 0; n < pendingOffset ; n++) {
                int nk = map(n);
                if (nk != 0) { //otherwise, it's deleted!
                    int ni= dataPointer(nk);
                    if (ni > 0) {
                        res.add(ni);
                    }
                }
            }
        }
    }

    protected AbstractObjectList toKeyList() throws SQLException {
        CircularLinkedList result = new CircularLinkedList();
        collectKeysInto(result);
        return result;

    }

    private final void collectKeysInto(AbstractObjectList keys) throws SQLException {
        int n = 0;
        for (; n < pendingOffset ; n++) {
            int nk = map(n);
            if (nk != 0) { //otherwise, it's deleted!
                int pointer = childPointer(nk);
                if (pointer != 0) {
                    childNode(this, pointer, n).collectKeysInto(keys);
                }
                // key starts at byte 8 of the entry.
                keys.add(new String(dataBuffer, nk - keyBuffer.length + 8,
                        table.precision));
            }
        }
        int nk = map(n);
        if (nk != 0) { //otherwise, it's deleted!
            int pointer = childPointer(nk);
            if (pointer != 0) {
                childNode(this, pointer, n).collectKeysInto(keys);
            }
        }
    }

    protected boolean checkByteKey(byte[] key, int loc) throws SQLException {
        // The record number is encoded as on the page so removeEntry can compare the 4 record
        // bytes directly. Both key and record must match, because a non-unique index repeats keys.
        byte[] key0 = ByteCodec.intToBytesLE(loc);
        return removeEntry(key, key0, loc);
    }

    private boolean removeEntry(byte[] key, byte[]key0, int loc) throws SQLException {
        int kl = ((NtxIndexFile)table).keyLength2;
        if (isInternal()) {
            int skey = 0;
            // Starts at the first entry not before the key; the insertion point is used when the
            // search finds no entry.
            skey = table.nullFlags[0] ? ArrayUtil.searchDescendingFirst(dataBuffer, 8 - keyBuffer.length,
                pendingOffset, this, key) : ArrayUtil.searchAscendingFirst(dataBuffer,
                8 - keyBuffer.length, pendingOffset, this, key);
            int ekey = pendingOffset;
            if (skey < 0) {
                skey = -1-skey;
            }
            // A unique index can hold the key in at most one entry.
            if (table.isUnique() && skey < pendingOffset) {
                ekey = skey+1;
            }

            int nk = skey;
            // look for the entry with this key and record number.
            int n;
            for (n = skey; n < ekey ; n++) {
                nk = map(n);
                if (nk != 0) { //otherwise, it's deleted!
                    int rv = ArrayUtil.compareBytes(dataBuffer, nk - keyBuffer.length+8, key);
                    if (table.nullFlags[0] ? rv <= 0 : rv >= 0) {
                        int pointer = childPointer(nk);
                        if (rv == 0 && ArrayUtil.compareBytes(dataBuffer, nk - keyBuffer.length+4, key0) == 0) {
                            if (pointer != 0) {
                                // replace it with the last entry of the right-most leaf below its child.
                                BTreeNode next = childNode(this, pointer, n);
                                while (next.isInternal()) {
                                    // The right-most pointer sits in slot pendingOffset, so that
                                    // count is also the child's index in its parent.
                                    next = childNode(next, next.childPointer(next.map(next.pendingOffset)), next.pendingOffset);
                                }
                                // Only the record number and key (kl-4 bytes from +4) are copied,
                                // so this entry keeps its child pointer. This page is written
                                // before the leaf removal, which may rebalance and rewrite its
                                // ancestors.
                                ArrayUtil.copyBytes(next.dataBuffer, next.map(next.pendingOffset-1)-keyBuffer.length+4,
                                                    dataBuffer, nk - keyBuffer.length+4, kl-4);
                                hasPendingData = true;
                                flushPendingWrites();
                                next.removeAt(next.pendingOffset-1);
                            } else {
                                removeAt(n);
                            }
                            return true;
                        } else {
                            // Entries with the same key but other record numbers can put the
                            // target in the subtree before this entry. Once an entry's key is
                            // strictly after the key, no later entry can match.
                            if (pointer != 0 && childNode(this, pointer, n).removeEntry(key, key0, loc)) {
                                return true;
                            } else if (table.nullFlags[0] ? rv < 0 : rv > 0) {
                                break;
                            }
                        }
                    }
                }
            }
            // After the loop, slot n's pointer leads to the keys after entry n-1 and is searched
            // last.
            nk = map(n);
            if (nk != 0) { //otherwise, it's deleted!
                int pointer = childPointer(nk);
                if (pointer != 0) {
                    return childNode(this, pointer, n).removeEntry(key, key0, loc);
                }
            }
            return false;
        } else {
            int skey = 0;
            skey = table.nullFlags[0] ? ArrayUtil.searchDescendingFirst(dataBuffer, 8 - keyBuffer.length,
                pendingOffset, this, key) : ArrayUtil.searchAscendingFirst(dataBuffer,
                8 - keyBuffer.length, pendingOffset, this, key);
            int ekey = pendingOffset;
            if (skey < 0) {
                skey = -1-skey;
            }
            if (table.isUnique() && skey < pendingOffset) {
                ekey = skey+1;
            }
            // look for the entry with this key and record number.
            for (int n = skey; n < ekey ; n++) {
                int nk = map(n);
                if (nk != 0) { //otherwise, it's deleted!
                    int rv = ArrayUtil.compareBytes(dataBuffer, nk - keyBuffer.length+8, key);
                    // Leaf entries are sorted, so once one is past the key nothing later can
                    // match.
                    if (table.nullFlags[0] ? rv < 0 : rv > 0) {
                        return false;
                    }
                    if (rv == 0 && ArrayUtil.compareBytes(dataBuffer, nk - keyBuffer.length+4, key0) == 0) {
                        removeAt(n);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /* Remove an entry at a certain index.
     * If the parent has no keys left, this node takes over the parent's page;
     * if fewer than maxKeys / 2 keys remain, the node is merged with or
     * rebalanced against a sibling.
     */
    private void removeAt(int pos) throws SQLException {
        DbfIndex itbl = (DbfIndex)table;
        int kl = ((NtxIndexFile)table).keyLength2;
        int maxKeysL2 = ((NtxIndexFile)table).maxKeys;
        // shift the following entries down over it.
        int offset = map(pos);
        if (pos < pendingOffset) {
            for (int n = pos+1; n < pendingOffset ; n++) {
                int no = map(n);
                ArrayUtil.copyBytes(dataBuffer, no-keyBuffer.length,
                                    dataBuffer, offset-keyBuffer.length, kl);
                offset = no;
            }
            // and the right-most child pointer.
            ArrayUtil.copyBytes(dataBuffer, map(pendingOffset)-keyBuffer.length,
                                dataBuffer, offset-keyBuffer.length, 4);
        } else {
            // pos equal to the count names the right-most pointer; only that pointer is cleared.
            ArrayUtil.zeroBytes(dataBuffer, offset-keyBuffer.length, 4);
        }
        setCount(pendingOffset-1);
        hasPendingData = true;
        flushPendingWrites();

        // A parent with no keys has only its pointer to this node. The parent takes over this
        // node's buffers and count and flushes them itself, so the tree loses a level, and this
        // node is dropped from the table.
        if (parent != null && ((DbfIndexBase)parent).pendingOffset == 0) {
            // the parent has no keys left.
            itbl.setPosition((int)position);
            itbl.removeCached(this);

            // replace parents data buffer, so that effectively this node gets eliminated from attention.
            ((DbfIndexBase)parent).pendingOffset = pendingOffset;
            ((DbfIndexBase)parent).keyBuffer = keyBuffer;
            ((DbfIndexBase)parent).dataBuffer = dataBuffer;
            ((DbfIndexBase)parent).hasPendingData = true;
            ((DbfIndexBase)parent).flushPendingWrites();
        } else if (pendingOffset < (maxKeysL2 / 2) && parent != null && ((DbfIndexBase)parent).pendingOffset > 0) {
            // we may have to rebalance here.
            int pinx = this.indexInParent();
            //now we need to shuffle with a sibling.
            BTreeNode neighbor;
            BTreeNode pn;
            if (pinx == ((DbfIndexBase)parent).pendingOffset) {
                neighbor = childNode(((BTreeNode)parent),
                    ((BTreeNode)parent).childPointer(((BTreeNode)parent).map(pinx-1)), pinx-1);
                pn = this;
            } else {
                pn = childNode(((BTreeNode)parent),
                    ((BTreeNode)parent).childPointer(((BTreeNode)parent).map(pinx+1)), pinx+1);
                neighbor = this;
            }
            ((BTreeNode)parent).rebalance(neighbor, pn);
        }
    }

    /**
      * Rebalance pages.
      */
    private void rebalance(BTreeNode bnp, BTreeNode bns) throws SQLException {
        int kl = ((NtxIndexFile)table).keyLength2;
        int maxKeysL2 = ((NtxIndexFile)table).maxKeys;

        // bnp is the left sibling and bns the right one; both are children of this node.
        int tkeys = bnp.pendingOffset + 1 + bns.pendingOffset;
        // For maxKeys 10, 3 left keys + separator + 4 right keys = 8, so the siblings merge into
        // one page. With 9 + 1 + 2 = 12 they rotate instead.
        if (tkeys <= (maxKeysL2)) { // can squash
            // merge: the separator and all of bns's entries move into bnp.
            int ptr = bnp.indexInParent();
            // The separator's record and key fill bnp's slot pendingOffset. bnp's right-most
            // pointer stays there as its child.
            ArrayUtil.copyBytes(dataBuffer, map(ptr)-keyBuffer.length+4,
                                bnp.dataBuffer, bnp.map(bnp.pendingOffset)-keyBuffer.length+4,
                                kl-4);
            for (int n = 0; n < bns.pendingOffset; n++) {
                ArrayUtil.copyBytes(bns.dataBuffer, bns.map(n)-keyBuffer.length,
                                    bnp.dataBuffer, bnp.map(bnp.pendingOffset+1+n)-keyBuffer.length,
                                    kl);
            }
            // I didn't do the end pointer: copy that.
            ArrayUtil.copyBytes(bns.dataBuffer, bns.map(bns.pendingOffset)-keyBuffer.length,
                                bnp.dataBuffer,
                                bnp.map(bnp.pendingOffset+1+bns.pendingOffset)-keyBuffer.length,
                                4);
            // update count, mark dirty for flushing.
            bnp.setCount(bnp.pendingOffset+1+bns.pendingOffset);
            bnp.hasPendingData = true;
            bnp.flushPendingWrites();
            // remove the separator for bns from this node.
            int sptr = bns.indexInParent();
            if (sptr < pendingOffset) {
                ArrayUtil.copyBytes(dataBuffer, map(sptr)-keyBuffer.length+4,
                                    dataBuffer, map(ptr)-keyBuffer.length+4, kl-4);
            }
            // Removing from this node can underflow it in turn and rebalance one level up.
            removeAt(sptr);
            ((DbfIndex)table).setPosition((int)bns.position);
            table.removeCached(bns);
        } else { // can't squash, so rotate
            // divide keys in half
            int tkeysD2 = tkeys / 2;
            if (tkeys % 2 != 0) {
                tkeysD2++;
            } // tkeysD2 now = ceiling.
            int rotate = (bnp.pendingOffset + 1 - tkeysD2);
            if (rotate == 0) {
                return; // nothing to do.
            } else if (rotate > 0) { // moving stuff from the p to the s end.
                // bns is widened first, from the right-most pointer down to entry 0, so each entry
                // is moved before a lower slot overwrites it.
                ArrayUtil.copyBytes(bns.dataBuffer, bns.map(bns.pendingOffset)-keyBuffer.length,
                                    bns.dataBuffer, bns.map(bns.pendingOffset+rotate)-keyBuffer.length, 4);
                // make room in bns.
                int n = bns.pendingOffset-1;
                while (n >= 0) {
                    ArrayUtil.copyBytes(bns.dataBuffer, bns.map(n)-keyBuffer.length,
                                        bns.dataBuffer, bns.map(n+rotate)-keyBuffer.length, kl);
                    n--;
                }
                // the separator moves down into bns.
                ArrayUtil.copyBytes(dataBuffer, map(bnp.indexInParent())-keyBuffer.length+4,
                                    bns.dataBuffer, bns.map(rotate-1)-keyBuffer.length+4, kl-4);
                // now copy extra keys.
                for (n = 0; n < rotate-1; n++) {
                    ArrayUtil.copyBytes(bnp.dataBuffer, bnp.map(bnp.pendingOffset+1-rotate+n)-keyBuffer.length,
                                        bns.dataBuffer, bns.map(n)-keyBuffer.length, kl);
                }
                // bnp's right-most pointer becomes the child of the separator that moved down.
                ArrayUtil.copyBytes(bnp.dataBuffer, bnp.map(bnp.pendingOffset)-keyBuffer.length,
                                    bns.dataBuffer, bns.map(rotate-1)-keyBuffer.length, 4);
                // bnp's entry at count-rotate moves its record and key up. Its child pointer stays
                // and becomes bnp's right-most pointer once the count drops by rotate.
                ArrayUtil.copyBytes(bnp.dataBuffer, bnp.map(bnp.pendingOffset-rotate)-keyBuffer.length+4,
                                    dataBuffer, map(bnp.indexInParent())-keyBuffer.length+4, kl-4);
            } else { // negative rotate moving stuff from s to p end.
                // For 2 left and 9 right keys: tkeys=12, tkeysD2=6, rotate=-3. Left ends with 5
                // keys, right with 6.
                rotate = -rotate;
                // the separator moves down into bnp.
                ArrayUtil.copyBytes(dataBuffer, map(bnp.indexInParent())-keyBuffer.length+4,
                                    bnp.dataBuffer, bnp.map(bnp.pendingOffset)-keyBuffer.length+4, kl-4);
                for (int n = 0; n < rotate-1; n++) {
                    ArrayUtil.copyBytes(bns.dataBuffer, bns.map(n)-keyBuffer.length,
                                        bnp.dataBuffer, bnp.map(bnp.pendingOffset+1+n)-keyBuffer.length, kl);
                }
                // The child pointer and key of bns entry rotate-1 are taken before the shift below
                // overwrites that slot.
                ArrayUtil.copyBytes(bns.dataBuffer, bns.map(rotate-1)-keyBuffer.length,
                                    bnp.dataBuffer, bnp.map(bnp.pendingOffset+rotate)-keyBuffer.length, 4);
                ArrayUtil.copyBytes(bns.dataBuffer, bns.map(rotate-1)-keyBuffer.length+4,
                                    dataBuffer, map(bnp.indexInParent())-keyBuffer.length+4, kl-4);
                // now shift the rest of bns down.
                for (int n = 0; n < (bns.pendingOffset-rotate); n++) {
                    ArrayUtil.copyBytes(bns.dataBuffer, bns.map(n+rotate)-keyBuffer.length,
                                        bns.dataBuffer, bns.map(n)-keyBuffer.length, kl);
                }
                ArrayUtil.copyBytes(bns.dataBuffer, bns.map(bns.pendingOffset)-keyBuffer.length,
                                    bns.dataBuffer, bns.map(bns.pendingOffset-rotate)-keyBuffer.length, 4);
                // Making rotate negative again lets the same count updates move keys in either
                // direction.
                rotate = -rotate;
            }
            // Counts change only after all copies, because every map index above relies on the old
            // counts.
            bnp.setCount(bnp.pendingOffset-rotate);
            bnp.hasPendingData = true;
            bnp.flushPendingWrites();
            bns.setCount(bns.pendingOffset+rotate);
            bns.hasPendingData = true;
            bns.flushPendingWrites();
            hasPendingData = true;
            flushPendingWrites();
        }
    }

    /**
     * Return the byte offset into a node's data for the n-th entry.
     */
    private static int slotOffset(byte[] buf, int n) {
        // Reads from a whole page array that still has its count word, as used for freshly built
        // pages. The result indexes that array directly.
        return ByteCodec.readIntLE(buf, 2 + (n << 1), 2);
    }

    /**
     * Return the byte offset into the data for the n-th item.
     */
    public int map(int n) {
        // Returns a page offset; subtract keyBuffer.length to index dataBuffer.
        return ByteCodec.readIntLE(dataBuffer, n << 1, 2);
    }

    /*
     * Child page pointer of the entry at page offset nk.
     */
    private int childPointer(int nk) {
        return ByteCodec.readIntLE(dataBuffer, nk- keyBuffer.length, 4);
    }

    private int dataPointer(int nk) {
        return ByteCodec.readIntLE(dataBuffer, nk- keyBuffer.length+4, 4);
    }

    private boolean isInternal() {
        // Only the first entry is tested. An all-zero fresh page reads as a leaf.
        return childPointer(map(0)) != NULL_OFFSET;
    }

    /**
     * Inserts a key for a record into this subtree.
     * An SQLException is thrown when a unique index already holds the key.
     *
     * @param key bytes of the key
     * @param rec index of the record in the dbf file
     */
    protected boolean checkTryKey(byte[] key, int rec) throws SQLException {
        // depending on search direction we search for key location!
        if (isInternal()) {
            // Unique indexes use the Unique search, and a non-negative result there means the key
            // already exists. Other indexes use the Last search. A negative result is
            // -1-insertionPoint.
            int pnx = (table.isUnique() ? (table.nullFlags[0] ?
                    ArrayUtil.searchDescendingUnique(dataBuffer, 8 - keyBuffer.length, pendingOffset, this, key)
                    : ArrayUtil.searchAscendingUnique(dataBuffer, 8 - keyBuffer.length, pendingOffset, this, key))
                    : (table.nullFlags[0] ? ArrayUtil.searchDescendingLast(dataBuffer, 8 - keyBuffer.length, pendingOffset, this, key) :
                    ArrayUtil.searchAscendingLast(dataBuffer, 8 - keyBuffer.length, pendingOffset, this, key)));
            // apnx starts true for non-unique indexes, so the clash check below applies only to
            // unique ones.
            boolean apnx = table.isUnique() ? false : true;
            if (pnx < 0) {
                pnx = -1-pnx;
                apnx = true;
            }
            if (!apnx &&  table.isUnique()) { // <- it's a unique key and a clash.
                throw SQLState.SQLException("Failed to insert a duplicate key of Record "+rec, 143360);
            }

            // Recurse into the correct child node.  When there's no child
            // page yet we allocate one, write it out, point to it from this
            // node, and recurse into that fresh page.
            //
            int nx = childPointer(map(pnx));
            // The new page is written before childNode runs, because the constructor reads the
            // page from the file. The pointer to it is stored and flushed here first.
            if (nx == NULL_OFFSET) {
                // Allocate and fully initialise the new child page.
                byte[] nul = new byte[PAGE_SIZE];
                fillSlots(nul, ((NtxIndexFile)table).maxKeys, ((NtxIndexFile)table).keyLength2);
                nx = ((DbfIndex)table).getCount();
                ((DbfIndex)table).getFile().writeAt(nx,nul);

                ByteCodec.writeIntLE(nx, dataBuffer, map(pnx)-keyBuffer.length, 4);
                hasPendingData = true;
                flushPendingWrites();
            }
            return childNode(this, nx, pnx).checkTryKey(key, rec);
        } else {
            // leaf.
            int pnx = (table.isUnique() ? (table.nullFlags[0] ?
                    ArrayUtil.searchDescendingUnique(dataBuffer, 8 - keyBuffer.length, pendingOffset, this, key)
                    : ArrayUtil.searchAscendingUnique(dataBuffer, 8 - keyBuffer.length, pendingOffset, this, key))
                    : (table.nullFlags[0] ? ArrayUtil.searchDescendingLast(dataBuffer, 8 - keyBuffer.length, pendingOffset, this, key) :
                    ArrayUtil.searchAscendingLast(dataBuffer, 8 - keyBuffer.length, pendingOffset, this, key)));
            boolean apnx = table.isUnique() ? false : true;
            if (pnx < 0) {
                pnx = -1-pnx;
                apnx = true;
            }
            if (!apnx &&  table.isUnique()) { // <- it's a unique key and a clash.
                throw SQLState.SQLException("Failed to insert a duplicate key of Record "+rec, 143360);
            }
            insertInLeaf(pnx, key, rec);
            return true;
        }
    }

    /**
     * Insert <code>key</code> into this leaf at position <code>pnx</code>.
     * If the leaf has free room, write directly.  Otherwise we have to
     * split, which goes through {@link #splitAndInsert}.
     */
    private void insertInLeaf(int pnx, byte[] key, int rec) throws SQLException {
        int kl = ((NtxIndexFile)table).keyLength2;
        if (((NtxIndexFile)table).maxKeys > pendingOffset) {
            // shuffle numbers up to make space.
            // do it via byte operations:
            ArrayUtil.copyBytes(dataBuffer, map(pendingOffset) - keyBuffer.length,
                                dataBuffer, map(pendingOffset + 1)- keyBuffer.length, 4);
            for (int n = pendingOffset - 1; n >= pnx; n--) {
                ArrayUtil.copyBytes(dataBuffer, map(n) - keyBuffer.length,
                                    dataBuffer, map(n + 1)- keyBuffer.length, kl);
            }
            int sx = map(pnx);
            ByteCodec.writeIntLE(NULL_OFFSET, dataBuffer, sx-keyBuffer.length, 4);
            ByteCodec.writeIntLE(rec, dataBuffer, sx-keyBuffer.length+4, 4);
            ArrayUtil.copyBytes(key, dataBuffer, sx - keyBuffer.length + 8);

            // The new count is written with the entry; callers rely on the leaf never exceeding
            // maxKeys.
            setCount(pendingOffset + 1);
            hasPendingData = true;
            flushPendingWrites();
        } else {
            splitAndInsert(pnx, key, rec);
        }
    }

    /**
     * Split a leaf into two halves and insert the new key into whichever
     * half it belongs to.  Then propagate the new separator up to the
     * parent (by recursing into {@link #insertSeparator}), or into a new root.
     *
     * @param pnx position to insert at (0-based in [0, maxKeys])
     * @param key key bytes
     * @param rec record number
     */
    private void splitAndInsert(int pnx, byte[] key, int rec) throws SQLException {
        DbfIndex itbl = (DbfIndex)table;
        int kl = ((NtxIndexFile)table).keyLength2;
        int maxKeysL2 = ((NtxIndexFile)table).maxKeys;
        // splitting.....
        byte[] upper = new byte[PAGE_SIZE];
        fillSlots(upper, maxKeysL2, kl);

        byte[]sep;
        // For maxKeys 10, half is 5, and the page holds 10 keys plus the new one. Both halves end
        // with 5 keys and one key goes up as separator. When pnx ≤ 5, entries 5..9 go to the new
        // page.
        if (pnx <= (maxKeysL2 / 2)) { //left side.
            // the upper half of the keys goes to the new page.
            for (int n = 0; n < maxKeysL2 / 2; n++) {
                ArrayUtil.copyBytes(dataBuffer, map(maxKeysL2/2+n) - keyBuffer.length,
                                    upper, slotOffset(upper, n), kl);
            }
            if (pnx == (maxKeysL2/2)) {
                // the new key itself becomes the separator.
                sep = new byte[kl];
                // record number at offset 4.
                ByteCodec.writeIntLE(rec, sep, 4, 4);
                ArrayUtil.copyBytes(key, sep, 8, key.length);
                setCount(maxKeysL2/2);
                hasPendingData = true;
                flushPendingWrites();
            } else {
                // the last key of the lower half becomes the separator; then insert into the shortened node.
                int pnx2 = (maxKeysL2/2)-1;
                int pnx2x = map(pnx2);
                sep = ArrayUtil.sliceBytes(dataBuffer, pnx2x - keyBuffer.length, kl);
                // The count word is not written here, because insertInLeaf's setCount writes the
                // final count of maxKeys/2. Entry half-1 is beyond the count but its bytes were
                // already sliced into sep.
                pendingOffset = maxKeysL2/2-1;
                insertInLeaf(pnx, key, rec);
            }
        } else {
            sep = ArrayUtil.sliceBytes(dataBuffer, map(maxKeysL2/2) - keyBuffer.length, kl);
            // move the upper keys up to the next starting at 0.
            int valf = pnx-(maxKeysL2/2+1);
            if (valf > 0) {
                for (int n = 0; n < valf;n++) {
                    ArrayUtil.copyBytes(dataBuffer, map(maxKeysL2/2+1+n)-keyBuffer.length,
                                        upper, slotOffset(upper,n), kl);
                }
            }
            // new entry: no child, the record number, then the key.
            int slot = slotOffset(upper,valf);
            ByteCodec.writeIntLE(NULL_OFFSET, upper, slot, 4);
            ByteCodec.writeIntLE(rec, upper, slot+4, 4);
            ArrayUtil.copyBytes(key, upper, slot + 8);
            // then the keys above it.
            for (int n = 0; n < (maxKeysL2/2)-1-valf;n++) {
                ArrayUtil.copyBytes(dataBuffer, map(maxKeysL2/2+1+valf+n)-keyBuffer.length,
                                    upper, slotOffset(upper,valf+1+n), kl);
            }
            setCount(maxKeysL2 / 2);
            hasPendingData = true;
            flushPendingWrites();
        }
        // The new page always starts with exactly maxKeys/2 keys.
        writeCount(upper,(maxKeysL2 / 2));
        // now write upper
        int npst = itbl.getCount();
        itbl.getFile().writeAt(npst, upper);
        // The root keeps its own page position. The lower half is written to page nx, and the root
        // is rebuilt with one separator pointing at nx and a right-most pointer at npst.
        if (parent == null) {
            int nx = itbl.getCount();
            // the root's contents move to a new page; this page becomes the new root holding only the separator.
            itbl.getFile().writePairAt(nx, keyBuffer, dataBuffer);
            ByteCodec.writeIntLE(nx, sep, 0, 4);
            int first = map(0);
            ArrayUtil.copyBytes(sep, dataBuffer, first - keyBuffer.length, kl);
            setCount(1);
            // right-most child pointer: the upper half.
            int last = map(pendingOffset);
            ByteCodec.writeIntLE(npst, dataBuffer, last-keyBuffer.length, 4);
            hasPendingData = true;
            flushPendingWrites();
        } else {
            // the parent's pointer to me now points at the upper half;
            // the separator, pointing at me, goes in front of it.
            pnx = indexInParent();
            // The pointer must be updated before insertSeparator, which shifts entries from pnx
            // up. That carries the updated pointer to pnx+1 and places sep, pointing at this page,
            // in front of it.
            ByteCodec.writeIntLE(npst, ((DbfIndexBase)parent).dataBuffer, ((BTreeNode)parent).map(pnx)-keyBuffer.length, 4);
            ByteCodec.writeIntLE(position, sep, 0, 4);
            ((BTreeNode)parent).insertSeparator(pnx, sep);
        }
    }

    /*
     * Inserts a separator entry at position pnx, splitting this node when it is full.
     */
    private void insertSeparator(int pnx, byte[] rb) throws SQLException {
        int kl = ((NtxIndexFile)table).keyLength2;
        if (((NtxIndexFile)table).maxKeys > pendingOffset) {
            // shuffle numbers up to make space.
            // do it via byte operations:
            ArrayUtil.copyBytes(dataBuffer, map(pendingOffset) - keyBuffer.length,
                                dataBuffer, map(pendingOffset + 1) - keyBuffer.length, 4);
            for (int n = pendingOffset - 1; n >= pnx; n--) {
                ArrayUtil.copyBytes(dataBuffer, map(n) - keyBuffer.length,
                                    dataBuffer, map(n + 1) - keyBuffer.length, kl);
            }
            // rb is a whole kl-byte entry, its child pointer included.
            ArrayUtil.copyBytes(rb, dataBuffer, map(pnx) - keyBuffer.length);
            setCount(pendingOffset+1);
            hasPendingData = true;
            flushPendingWrites();
        } else {
            splitInternal(pnx, rb);
        }
    }

    /**
     * Splits this full internal node and inserts the separator at position pnx.
     * The middle entry moves up to the parent, or into a new root.
     * @param pnx position of the new separator
     * @param rb separator entry: child pointer, record number and key
     */
    private void splitInternal(int pnx, byte[] rb) throws SQLException {
        int kl = ((NtxIndexFile)table).keyLength2;
        int maxKeysL2 = ((NtxIndexFile)table).maxKeys;
        byte[] upper = new byte[PAGE_SIZE];
        fillSlots(upper, maxKeysL2, kl);

        byte[]sep;
        // For maxKeys 10, entries 5..9 and the right-most pointer in slot 10 go to slots 0..4 and
        // 5 of the new page.
        if (pnx <= (maxKeysL2 / 2)) {
            for (int n = 0; n < (maxKeysL2 / 2);n++) {
                 ArrayUtil.copyBytes(dataBuffer, map(maxKeysL2 / 2 + n) -keyBuffer.length,
                                    upper, slotOffset(upper,n), kl);
            }
            ArrayUtil.copyBytes(dataBuffer, map(maxKeysL2) -keyBuffer.length,
                                upper, slotOffset(upper,maxKeysL2 / 2), 4);
            if (pnx == (maxKeysL2 / 2)) {
                // the separator's child pointer becomes the right-most pointer of the lower half.
                ArrayUtil.copyBytes(rb, 0, dataBuffer,
                                    map(maxKeysL2/2)-keyBuffer.length, 4);
                sep = rb;
                setCount(maxKeysL2/2);
                hasPendingData = true;
                flushPendingWrites();
            } else {
                // the last key of the lower half becomes the separator; then insert into the shortened node.
                int pnx2 = maxKeysL2/2-1;
                pnx2 = map(pnx2);
                sep = ArrayUtil.sliceBytes(dataBuffer, pnx2 - keyBuffer.length, kl);
                // The count word is left to insertSeparator. Entry half-1's child pointer stays in
                // slot half-1, which insertSeparator treats as the right-most pointer and carries
                // to the end.
                pendingOffset = maxKeysL2/2-1;
                insertSeparator(pnx, rb);
            }
        } else {
            // Entry half's record and key go up in sep. Its child pointer stays on this page and
            // becomes the right-most pointer once the count is set to half.
            sep = ArrayUtil.sliceBytes(dataBuffer, map(maxKeysL2/2) - keyBuffer.length, kl);
            // move the upper keys up to the next starting at 0.
            int j = pnx-(maxKeysL2/2+1);
            if (j > 0) {
                for (int n = 0; n < j;n++) {
                    ArrayUtil.copyBytes(dataBuffer, map(maxKeysL2/2+1+n)- keyBuffer.length,
                                        upper, slotOffset(upper,n), kl);
                }
            }
            ArrayUtil.copyBytes(rb, upper, slotOffset(upper, j), kl);
            // then the keys above it.
            for (int n = 0; n < (maxKeysL2/2)-1-j;n++) {
                ArrayUtil.copyBytes(dataBuffer, map(maxKeysL2/2+1+j+n)-keyBuffer.length,
                                    upper, slotOffset(upper,j+1+n), kl);
            }
            ArrayUtil.copyBytes(dataBuffer, map(maxKeysL2)-keyBuffer.length,
                                upper, slotOffset(upper,maxKeysL2/2), 4);
            setCount(maxKeysL2/2);
            hasPendingData = true;
            flushPendingWrites();
        }
        writeCount(upper,(maxKeysL2/2));
        int npst = ((DbfIndex)table).getCount();
        ((DbfIndex)table).getFile().writeAt(npst, upper);
        if (parent == null) {
            int nx = ((DbfIndex)table).getCount();
            // the root's contents move to a new page; this page becomes the new root holding only the separator.
            ((DbfIndex)table).getFile().writePairAt(nx, keyBuffer, dataBuffer);
            ByteCodec.writeIntLE(nx, sep, 0, 4);
            nx = map(0);
            ArrayUtil.copyBytes(sep, dataBuffer, nx -keyBuffer.length, kl);
            setCount(1);
            nx = map(pendingOffset);
            ByteCodec.writeIntLE(npst, dataBuffer, nx-keyBuffer.length, 4);
            hasPendingData = true;
            flushPendingWrites();
        } else {
            // the parent's pointer to me now points at the upper half;
            // the separator, pointing at me, goes in front of it.
            int npar = indexInParent();
            ByteCodec.writeIntLE(npst, ((DbfIndexBase)parent).dataBuffer, ((BTreeNode)parent).map(npar)-keyBuffer.length, 4);
            ByteCodec.writeIntLE(position, sep, 0, 4);
            ((BTreeNode)parent).insertSeparator(npar, sep);
        }
    }
}
