/*
 * Keeps a paged bitmap index in 512-byte pages of the index file: leaf pages (KIND_SECOND) hold
 * one bit per row counted from baseIndex, and branch pages hold 8-byte entries of a highest
 * covered row number and a child page position, in key order. Reads (find, collectAll) recurse
 * from a page into its children through childAt, which shares page objects through the owning
 * index's cache and records each child's entry offset in its parent. Writes (update, insert)
 * descend the same way. Inserts that fall outside a leaf's span or overflow a branch add pages,
 * relink same-level neighbours through the left and right header links and push a new entry into
 * the parent, rebuilding the root as a two-entry branch when the root itself splits. Each changed
 * page is written back at once through pageChanged.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.BitUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.ColumnArrays;
import com.dorlafen.sql.MarkedValues;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;

class IndexPage extends DbfIndexBase {
    /**
     * Page kind bits from the first two header bytes; KIND_SECOND marks a bitmap leaf, and
     * KIND_FIRST is cleared whenever the page splits or gains a sibling and set again by initRoot.
     */
    private int flags = 0;
    /**
     * File positions of the neighbouring pages on the same level, stored at header bytes 4 and 8;
     * -1 means none, which updateChildLink skips.
     */
    private int leftChild = 0, rightChild = 0;
    /**
     * Row number of bit 0 in a leaf, set by initPageHeader to a multiple of PAGE_SPAN; when it is
     * 0, find and collectAll skip row 0.
     */
    private int baseIndex = 0;

    /** The index this page belongs to (the inherited table, typed). */
    private final DbfIndex getReduceTable;

    /** The page header (16 bytes in a leaf, 12 otherwise) and the rest of the 512-byte page. */
    protected byte[] header, body;

    /** The number of bits in a leaf, or of entries in a branch. */
    protected int entryCount;

    /** Bytes of the row key and of the child page number in a branch entry. */
    protected int fieldSize = 4;

    /** Set when the header or the body changed and must be written back by pageChanged. */
    protected boolean changed, dirty;

    /** Writes the changed header and body back (flushPendingWrites for this page's buffers). */
    protected final boolean pageChanged() throws SQLException {
        // Both flags are reset after writeNode, whatever it returns, so the next call starts
        // clean.
        boolean written = writeNode(header, body, changed, dirty);
        changed = false;
        dirty = false;
        return written;
    }

    /**
     * These hooks forward to the page's own routines; deleteKey goes through update, which sets or
     * clears the row's bit from the first key byte.
     */
    protected boolean flushPendingWrites() throws SQLException {
        return pageChanged();
    }

    protected void open() throws SQLException {
        readHeader();
    }

    protected void readRecord(IndexProcedure procedure, MarkedValues mark, ColumnArrays array) throws SQLException {
        optimize(procedure, mark, array);
    }

    protected void readValues(IndexProcedure procedure, byte[][] blobChunks, int valueCount, Object value, int blockSize)
            throws SQLException {
        find(procedure, blobChunks, valueCount, value, blockSize);
    }

    protected void writeKey(IntList key) throws SQLException {
        collectAll(key);
    }

    protected boolean insertKey(byte[] key, int recno) throws SQLException {
        return insert(key, recno);
    }

    protected boolean deleteKey(byte[] key, int recno) throws SQLException {
        return update(key, recno);
    }
    /**
     * Page kind flags: KIND_SECOND marks a bitmap leaf, KIND_FIRST is set by initRoot on a new
     * root, KIND_NONE means neither.
     */
    protected static final int KIND_NONE = 0;
    protected static final int KIND_FIRST = 1;
    protected static final int KIND_SECOND = 2;
    /**
     * PAGE_SPAN is the bit count of a 496-byte leaf body (496 × 8 = 3968 rows), and MAX_ENTRIES
     * the number of whole 8-byte entries in a 500-byte branch body (500 / 8 = 62).
     */
    private static final int PAGE_SPAN = 3968, MAX_ENTRIES = 62;

    protected IndexPage(DbfIndexSpec reduceTable) throws SQLException {
        super(reduceTable);
        getReduceTable = reduceTable;
        readHeader();
    }

    /**
     * Reuses a page object cached for offset or reads a new one and caches it; childIndex is the
     * byte offset of the parent entry that points here, kept as a hint for findChildIndex.
     */
    private static IndexPage childAt(IndexPage parent, int offset, int childIndex) throws SQLException {
        IndexPage ip = (IndexPage) parent.getReduceTable.getCached(parent, offset);
        if (ip == null) {
            ip = new IndexPage(parent, offset, childIndex);
            parent.getReduceTable.putCached(ip);
        }
        return ip;
    }

    private IndexPage(IndexPage parent, int position, int childIndex) throws SQLException {
        super(parent, position);
        getReduceTable = parent.getReduceTable;
        this.childIndex = childIndex;
        readHeader();
    }

    // Reads the page header and the page body.
    protected void readHeader() throws SQLException {
        // Only the two flag bytes are read first because the header length, 16 for a leaf and 12
        // for a branch, depends on them.
        byte[] tmp = new byte[2];
        getReduceTable.getFile().readAt(position, tmp);
        flags = ByteCodec.readIntLE(tmp, 0, 2);
        boolean is_virable = (flags & KIND_SECOND) != 0;
        if (is_virable) {
            header = new byte[16];
            body = new byte[512 - 16];
        } else {
            header = new byte[12];
            body = new byte[512 - 12];
        }
        getReduceTable.getFile().readPairAt(position, header, body);
        // Header counts and links are little-endian, while baseIndex and the body entries are
        // big-endian.
        entryCount = ByteCodec.readIntLE(header, 2, 2);
        leftChild = ByteCodec.readIntLE(header, 4, 4);
        rightChild = ByteCodec.readIntLE(header, 8, 4);
        if (is_virable)
            baseIndex = ByteCodec.readIntBE(header, 12, 4);
    }

    protected void optimize(IndexProcedure action, MarkedValues at, ColumnArrays co) throws SQLException {
        // Every call fails with an SQLException; pages offer no expression optimization.
        throw SQLState.SQLException(
                "Inner error on optimize expression ", 393216);

    }

    protected void find(IndexProcedure action, byte[][] keys, int opt, Object k, int resultLen) throws SQLException {

        DbfIndex db = getReduceTable;

        if ((flags & KIND_SECOND) != 0) {
            // Leaf page: one bit per row, counted from baseIndex.
            int pos = (baseIndex == 0 ? 1 : 0);
            // Option codes 30 and 37 collect every row whose bit equals the first key byte, 43
            // only the first such row, and any other code asks searchKey about each bit as a
            // one-byte key, the low bit of its result meaning a match.
            switch (opt) {
                case 30:
                case 37:
                    byte key = keys[0][0];
                    for (int i = pos; i < entryCount; i++) {
                        if (BitUtil.getBit(body[i / 8], i % 8) == key)
                            action.add(baseIndex + i);
                    }
                    break;
                case 43:
                    byte kv = keys[0][0];
                    for (int i = pos; i < entryCount; i++) {
                        if (BitUtil.getBit(body[i / 8], i % 8) == kv) {
                            action.add(baseIndex + i);
                            break;
                        }
                    }
                    break;
                default:
                    byte[] tag = new byte[1];
                    for (int i = pos; i < entryCount; i++) {
                        tag[0] = BitUtil.getBit(body[i / 8], i % 8);

                        if ((searchKey(db, tag, 0, db.keyLength, keys, opt, k, false) & 1) != 0)
                            action.add(baseIndex + i);
                    }
            }
        } else {
            int pos = 0;
            // Each 8-byte entry holds a key and then the child position, so the child is read at
            // pos + 4, and pos is also passed on as the child's entry offset.
            for (int i = 0; i < entryCount; i++) {
                childAt(this,
                        ByteCodec.readIntBE(body, (pos + 4), fieldSize), pos).
                        find(action, keys, opt, k, resultLen);
                pos += 8;
            }
        }

    }

    /**
     * Adds the row number of every bit position below entryCount, whether the bit is set or not; a
     * leaf starting at row 0 leaves row 0 out.
     */
    protected void collectAll(IntList il) throws SQLException {
        if ((flags & KIND_SECOND) != 0) {
            int pos = 0;
            for (int i = ((baseIndex == 0) ? 1 : 0); i < entryCount; i++)
                il.add(baseIndex + i);
        } else {
            int pos = 0;
            for (int i = 0; i < entryCount; i++) {
                childAt(this,
                        ByteCodec.readIntBE(body, (pos + 4), fieldSize), pos).
                        collectAll(il);
                pos += 8;
            }
        }
    }

    protected boolean update(byte[] data, int data_pos) throws SQLException {
        if ((flags & KIND_SECOND) != 0) {
            // Example: with baseIndex 3968 and row 5000, bit 1032 sits in byte 129 at bit 0; rows
            // at or past entryCount are not touched and the method returns false.
            int i = data_pos - baseIndex;
            if (i >= 0 && i < entryCount) {
                if (data[0] == 1)
                    body[i / 8] = BitUtil.setBit(body[i / 8], i % 8);
                else
                    body[i / 8] = BitUtil.clearBit(body[i / 8], i % 8);
                dirty = true;
                pageChanged();
                return true;
            }
        } else {
            int pos = 0;
            for (int i = 0; i < entryCount; i++) {
                // Entries are ordered by key, the highest row each child covers, so the first key
                // at or above the row picks the child: with keys 3967 and 7935, row 5000 descends
                // into the second. A row above every key returns false.
                if (ByteCodec.readIntBE(body, pos, fieldSize) >= data_pos)
                    return childAt(this,
                            ByteCodec.readIntBE(body, (pos + 4), fieldSize), pos).
                            update(data, data_pos);
                pos += 8;

            }
        }
        return false;
    }

    /**
     * Writes flags, count and the two sibling links into the first 12 header bytes, little-endian.
     */
    protected static final void writeHeader(byte[] page, int head_size, int child_size, int left_box, int right_box) {
        ByteCodec.writeIntLE(head_size, page, 0, 2);
        ByteCodec.writeIntLE(child_size, page, 2, 2);
        ByteCodec.writeIntLE(left_box, page, 4, 4);
        ByteCodec.writeIntLE(right_box, page, 8, 4);
    }

    protected static void initPageHeader(byte[] page, int kind0, byte[] d, int i, int left_box, int right_box)
            throws SQLException {
        // Update head.
        int baseIndex = i / PAGE_SPAN * PAGE_SPAN;
        ByteCodec.writeIntBE(baseIndex, page, 12, 4);
        i -= baseIndex;
        writeHeader(page, kind0, i + 1, left_box, right_box);
        if (d != null)
            page[16 + i / 8] = BitUtil.setBit(page[16 + i / 8], i % 8);
    }

    private int createLeafPage(int kind0, byte[] d, int i, int left_box, int right_box) throws
            SQLException {
        byte[] page = new byte[512];
        initPageHeader(page, kind0, d, i, left_box, right_box);
        // The new page goes to the position getCount returns, and that position is handed back as
        // its page number.
        int pageNo = getReduceTable.getCount();
        getReduceTable.getFile().writeAt(pageNo, page);
        return pageNo;
    }

    protected boolean insert(byte[] data, int data_pos) throws SQLException {
        // Leaves are handled by insertOutOfRange, which also covers rows inside the leaf's span.
        if ((flags & KIND_SECOND) != 0)
            return insertOutOfRange(data, data_pos);

        int pos = 0, i;
        int center_file = 0;
        for (i = 0; i < entryCount; i++) {
            if (ByteCodec.readIntBE(body, pos, fieldSize) >= data_pos) {
                center_file = ByteCodec.readIntBE(body, (pos + 4), fieldSize);
                break;
            }
            pos += 8;
        }
        // center_file stays 0 when no key reaches the row; a fresh leaf then takes the row and its
        // entry goes at pos, after the existing entries, keyed by the top of the row's span: row
        // 5000 gives 3968 + 3967 = 7935.
        if (center_file == 0) {
            // Link a node freeNode to center branch.
            int freeNode = createLeafPage(KIND_SECOND, data, data_pos, -1, -1);
            insertEntry(pos,
                    data_pos / PAGE_SPAN * PAGE_SPAN + PAGE_SPAN - 1,
                    freeNode
            );
            return true;
        }
        // Down level to center section.
        return childAt(this,
                center_file, pos).

                insert(data, data_pos);
    }

    /**
     * Byte offset of this page's entry in the parent body, refreshed by findChildIndex when it no
     * longer matches.
     */
    private int childIndex;

    /**
     * Writes childPage into the header of the page at index, at offset 4 (its left link) when
     * right is true and offset 8 (its right link) otherwise, then drops that page's cached object
     * so the next access rereads it; -1 means there is no neighbour.
     */
    private boolean updateChildLink(int index, int childPage, boolean right) throws SQLException {
        if (index == -1)
            return false;

        getReduceTable.getFile().writeAt(index + (right ? 4 : 8), (ByteCodec.intToBytesLE(childPage)));
        getReduceTable.removeCachedAt(index);
        return true;
    }

    private void insertEntry(int pos, int key, int childPage) throws SQLException {

        DbfIndex db = getReduceTable;
        final int E = 8;

        // |---Before-----|--------After---------|
        if (MAX_ENTRIES > entryCount) {
            // With room left, the entries from pos on shift up one 8-byte slot to make space for
            // the new one.
            NumericCodec.moveBytes(body, //Array
                    pos, //Start
                    pos + E, //Target
                    entryCount * E - pos //Length
            );
            ByteCodec.writeIntBE(key, body, pos, fieldSize);
            ByteCodec.writeIntBE(childPage, body, pos + 4, fieldSize);
            entryCount++;
            ByteCodec.writeIntLE(entryCount, header, 2, 2);

        } else {
            byte[] right = new byte[body.length];
            int changePos;
//Middle position
            changePos = pos / E;
            if (changePos == 0)
                changePos++;
            else if (changePos == entryCount)
                changePos--;
            else if (changePos > entryCount * 2 / 3)
                changePos = entryCount * 2 / 3;
            else if (changePos > entryCount / 3)
                changePos = entryCount / 2;
            else
                changePos = entryCount / 3;

            int rightCount = entryCount + 1 - changePos;
            // When the new entry lands in the lower half, that half gains one entry, so the upper
            // half starts one slot earlier, at changePos - 1, and the lower entries from pos shift
            // up into the gap.
            if (pos < changePos * E) {
                final int previous_size_else = (changePos - 1) * E;
                ArrayUtil.copy(body, previous_size_else, right, 0, (rightCount) * E);
                NumericCodec.moveBytes(body,
                        pos,
                        pos + E,
                        previous_size_else - pos
                );
                ByteCodec.writeIntBE(key, body, pos, fieldSize);
                ByteCodec.writeIntBE(childPage, body, pos + 4, fieldSize);
            } else {
                // Otherwise the upper half is built from the entries between changePos and pos,
                // then the new entry, then the rest.
                final int previous_size = changePos * E;
                ArrayUtil.copy(body, previous_size, right, 0, pos - previous_size);
                ByteCodec.writeIntBE(key, right, pos - previous_size, fieldSize);
                ByteCodec.writeIntBE(childPage, right, pos - previous_size + 4, fieldSize);
                ArrayUtil.copy(body, pos, right, pos - previous_size + E, entryCount * E - pos);
            }

            // A split page loses KIND_FIRST; only the low 16 flag bits are kept.
            boolean left_has_links = (flags & KIND_FIRST) != 0;

            if (left_has_links) {
                flags &= (~KIND_FIRST & 0xFFFF);
                ByteCodec.writeIntLE(flags, header, 0, 2);
            }

            // Write the upper half to a new page linked after this one.
            int borrow;

            // The upper half goes to a new position from getCount; the root's lower half also gets
            // one from getCount because the root page is rebuilt below, while any other page keeps
            // its position and loses its cached object.
            int leftFile = db.getCount();
            if (parent == null)
                borrow = db.getCount();
            else {
                borrow = (int) position;
                db.removeCachedAt(position);
            }
            // The upper half reuses this header with its own count and a left link back to the
            // lower half; its right link is still that of the page being split, and that
            // neighbour's left link is pointed at the upper half.
            ByteCodec.writeIntLE(rightCount, header, 2, 2);
            ByteCodec.writeIntLE(borrow, header, 4, 4);
            db.getFile().writePairAt(leftFile, header, right);
            updateChildLink(rightChild, leftFile, true);

            // Split the current node.
            entryCount = changePos;
            ByteCodec.writeIntLE(entryCount, header, 2, 2);
            ByteCodec.writeIntLE(leftChild, header, 4, 4);
            rightChild = leftFile;
            ByteCodec.writeIntLE(rightChild, header, 8, 4);
            updateChildLink(leftChild, borrow, false);

            // A split root writes its lower half out and becomes a two-entry branch keyed by the
            // last key of each half.
            if (parent == null) {
                db.getFile().writePairAt(borrow, header, body);
                int leftKey, leftPage, rightKey, rightPage;
                leftKey = ByteCodec.readIntBE(body, (changePos - 1) * E, fieldSize);
                leftPage = borrow;
                rightKey = ByteCodec.readIntBE(right, (rightCount - 1) * E, fieldSize);
                rightPage = leftFile;

                initRoot(this, leftKey, leftPage, rightKey, rightPage);
            } else {
                int previous, change;
                // In the parent, this page's entry takes the lower half's last key and a new entry
                // for the upper half goes right after it, which may split the parent in turn.
                previous = ByteCodec.readIntBE(body, (changePos - 1) * E, fieldSize);
//index position.
                int childPos = findChildIndex();

                ByteCodec.writeIntBE(previous, ((IndexPage) parent).body, childPos, fieldSize);

                change = ByteCodec.readIntBE(right, (rightCount - 1) * E, fieldSize);
                ((IndexPage) parent).insertEntry(childPos + E, change, leftFile);
            }

        }
        // The plain insert and the split both end by writing this page's header and body.
        changed = true;
        dirty = true;
        pageChanged();
    }

    private final int findChildIndex() throws SQLException {
        if (parent == null)
            throw SQLState.SQLException(
                    "Please reindex index expression " +
                            getReduceTable.value +
                            ": Failed to find his parent node for a child index node at:" +
                            position, 143360);
        IndexPage parentPage = (IndexPage) parent;
        // The stored childIndex is tried first; if the parent's entries have moved, they are
        // scanned for this page's position and the offset is saved again.
        if (position ==
                ByteCodec.readIntBE(parentPage.body, (childIndex + 4), fieldSize))
            return childIndex;
        // Search the parent's entries for the link to this page.
        byte[] c = ByteCodec.intToBytesBE((int) position);
        childIndex = 0;
        for (int i = 0; i < parentPage.entryCount; i++) {
            if (ArrayUtil.compare(parentPage.body,
                    (childIndex + 4), fieldSize, c) == 0)
                return childIndex;
            childIndex += 8;
        }
        // Reached when no parent entry points at this page.
        throw SQLState.SQLException(
                "Please reindex index expression " +
                        getReduceTable.value +
                        ": Failed to find a child node at:" +
                        position +
                        " in his parent node.",
                143360);
    }

    private static final void initRoot(IndexPage root, int left, int lif_, int right, int rif_) {
        // A leaf that becomes the root needs branch-sized buffers: a 12-byte header and a 500-byte
        // body.
        if (root.header.length == 16) {
            root.header = new byte[12];
            root.body = new byte[512 - 12];
            root.fieldSize = 4;
        }

        root.flags = KIND_FIRST;
        ByteCodec.writeIntLE(root.flags, root.header, 0, 2);
        root.entryCount = 2;
        ByteCodec.writeIntLE(root.entryCount, root.header, 2, 2);
        // The root has no siblings, so both links are -1.
        root.leftChild = -1;
        ByteCodec.writeIntLE(root.leftChild, root.header, 4, 4);
        root.rightChild = -1;
        ByteCodec.writeIntLE(root.rightChild, root.header, 8, 4);

        int pos = 0;
        // Each entry is a key followed by its child page, the lower span first.
        ByteCodec.writeIntBE(left, root.body, pos, 4);
        pos += 4;
        ByteCodec.writeIntBE(lif_, root.body, pos, root.fieldSize);
        pos += root.fieldSize;
        ByteCodec.writeIntBE(right, root.body, pos, 4);
        pos += 4;
        ByteCodec.writeIntBE(rif_, root.body, pos, root.fieldSize);

    }


    private boolean insertOutOfRange(byte[] key, int k) throws SQLException {
        DbfIndex db = getReduceTable;
        // pos is the row's offset in this leaf; any offset below PAGE_SPAN fits, and entryCount
        // grows to cover it, so a count of 10 with row offset 20 becomes 21.
        int pos = k - baseIndex;
        if (pos >= 0 && pos < PAGE_SPAN) {
            if (key[0] == 1)
                body[pos / 8] = BitUtil.setBit(body[pos / 8], pos % 8);
            else
                body[pos / 8] = BitUtil.clearBit(body[pos / 8], pos % 8);

            if (pos >= entryCount) {
                entryCount = pos + 1;
                ByteCodec.writeIntLE(entryCount, header, 2, 2);
            }
            changed = true;
            dirty = true;
            pageChanged();
            return true;
        }
        // The row lies outside this page's span: add a new leaf page beside it.
        int leftFile, rightFile;
        // This page keeps its position (or, for the root, moves to a new one from getCount) as
        // leftFile, and the new leaf takes rightFile; the root moves because its page is rebuilt
        // below.
        if (parent == null)
            leftFile = db.getCount();
        else {
            leftFile = (int) position;
            db.removeCachedAt(position);
        }
        rightFile = db.getCount();

        byte[] child = new byte[512];
        // A row below this span puts the new leaf between the old left neighbour and this page; a
        // higher row puts it between this page and the old right neighbour.
        if (pos < 0) {
            initPageHeader(child, KIND_SECOND, key, k, leftChild, leftFile);
            leftChild = rightFile;
            ByteCodec.writeIntLE(leftChild, header, 4, 4);
        } else {
            initPageHeader(child, KIND_SECOND, key, k, leftFile, rightChild);
            rightChild = rightFile;
            ByteCodec.writeIntLE(rightChild, header, 8, 4);
        }

        // This page is a plain leaf from now on, no longer marked with KIND_FIRST.
        boolean left_has_links = (flags & KIND_FIRST) != 0;
        if (left_has_links) {
            flags &= (~KIND_FIRST & 0xFFFF);
            ByteCodec.writeIntLE(flags, header, 0, 2);
        }

        db.getFile().writePairAt(leftFile, header, body);
        db.getFile().writeAt(rightFile, child);

        if (parent == null) {
            int leftKey, rightKey;
            // Only rows below this span get here with pos <= 0, so the new leaf's span comes
            // first. Example: baseIndex 3968 and row 100 give key 3967 for the new leaf and 7935
            // for this page.
            if (pos <= 0) {
                int swap = rightFile;
                rightFile = leftFile;
                leftFile = swap;
                leftKey = k / PAGE_SPAN * PAGE_SPAN + PAGE_SPAN - 1;
                rightKey = baseIndex + PAGE_SPAN - 1;
            } else {
                leftKey = baseIndex + PAGE_SPAN - 1;
                rightKey = k / PAGE_SPAN * PAGE_SPAN + PAGE_SPAN - 1;
            }
            initRoot(this, leftKey, leftFile, rightKey, rightFile);
            changed = true;
            dirty = true;
            pageChanged();
        } else {
            int childPos = findChildIndex();
            // The new leaf's entry goes right after this page's entry in the parent when its span
            // is higher, and right before it otherwise.
            if (pos >= 0)
                childPos += 8;

            ((IndexPage) parent).insertEntry(childPos,
                    k / PAGE_SPAN * PAGE_SPAN + PAGE_SPAN - 1, rightFile);
        }

        return true;
    }
}
