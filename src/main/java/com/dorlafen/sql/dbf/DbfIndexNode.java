/*
 * Searches, scans and changes one page of a dbf index B-tree, recursing into child pages that are
 * shared through the index cache. Walks go left to right, taking an entry's left subtree before
 * its record number, so record numbers come out in key order. insert seeks the slot and tries the
 * child first. It then binds to an empty slot or adds an entry, splitting a full page with
 * rebalance and retrying from the parent. removeFrom clears or shifts out entries and drops
 * emptied non-root pages from their parent. Changes reach the file through markChanged, driven by
 * the dirty flags.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.storage.BlockBuffer;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.sql.Bits;
import com.dorlafen.sql.MarkedValues;
import com.dorlafen.sql.ColumnArrays;
import com.dorlafen.util.NumericCodec;
import com.dorlafen.aggregate.ExternalSorter;

import java.sql.SQLException;

/**
 * One node of a dbf index tree. Nodes of key type 'R' keep child pointers, record numbers
 * and keys in separate arrays; other nodes keep them as interleaved entries.
 */
class DbfIndexNode extends DbfIndexBase {

	/**
	 * Byte offset of this node's pointer inside its parent's nodeData, which findChildOffset tries
	 * before scanning; a child starts with the offset it was reached from, but loadNode replaces
	 * it for non-'R' nodes.
	 */
	private int cachedIndex;

	/** The node header (4 bytes in 'R' nodes, 12 otherwise) and the rest of the node. */
	protected byte[] nodeHeader, nodeData;

	/** The number of keys in the node. */
	protected int entryCount;

	/** Bytes of a child pointer or a record number. */
	protected int entrySize = 4;

	/** Set when the header or the data changed and must be written back by markChanged. */
	protected boolean headerDirty, dirty;

	/** The position of this node in the file (IndexNode.position; nodes don't move). */
	private final long pageOffset;

	/** Writes the changed header and data of this node back (flushPendingWrites for its buffers). */
	protected final boolean markChanged() throws SQLException {
		// Both flags are cleared after writeNode returns, so a later call with no change in
		// between passes false for each.
		boolean written = writeNode(nodeHeader, nodeData, headerDirty, dirty);
		headerDirty = false;
		dirty = false;
		return written;
	}

	protected boolean flushPendingWrites() throws SQLException {
		return markChanged();
	}

	/**
	 * loadNode allocates fresh arrays, so any change not yet written by markChanged is lost.
	 */
	protected void open() throws SQLException {
		loadNode();
	}

	protected void writeKey(IntList key) throws SQLException {
		scanAll(key);
	}

	protected void readValues(IndexProcedure procedure, byte[][] blobChunks, int valueCount, Object value, int blockSize) throws SQLException {
		visit(procedure, blobChunks, valueCount, value, blockSize);
	}

	protected void readRecord(IndexProcedure procedure, MarkedValues mark, ColumnArrays array) throws SQLException {
		visitRange(procedure, mark, array);
	}

	protected boolean insertKey(byte[] key, int recno) throws SQLException {
		return tryInsert(key, recno);
	}

	protected boolean deleteKey(byte[] key, int recno) throws SQLException {
		return remove(key, recno);
	}

	/**
	 * find the position of this node in his parent node.
	 */
	private final int findChildOffset() throws SQLException {
		// Only the root has no parent, so reaching here means there is no entry to look for.
		if (parent == null) {
			throw SQLState.SQLException("Please reindex index expression " + index.indexName + ": Failed to find his parent node for a child index node at:" + pageOffset, 143360);
		}
		final DbfIndexNode parentNode = (DbfIndexNode) parent;
		if (((DbfIndexHeader) index).keyType == 'R') {
			// Fast path: if the pointer at the remembered offset, taken as a block number times
			// blockSize, equals this node's offset, no scan is needed.
			if (cachedIndex < parentNode.entryCount && pageOffset == ByteCodec.readInt(parentNode.nodeData, cachedIndex, parentNode.entrySize) * ((DbfIndexHeader) index).blockSize) {
				return cachedIndex;
			}
			// The node's block number (offset 5120 with blockSize 1024 gives 5) is encoded so it
			// can be compared byte for byte with each stored pointer.
			final byte[] buf = ByteCodec.toBytes((int) pageOffset / ((DbfIndexHeader) index).blockSize);
			cachedIndex = 0;
			// An 'R' node with k keys has k+1 child pointers: the search takes the rightmost too.
			for (int n = 0; n <= parentNode.entryCount; n++) {
				if (ArrayUtil.compare(parentNode.nodeData, cachedIndex, parentNode.entrySize, buf) == 0)
					return cachedIndex;
				cachedIndex += parentNode.entrySize;
			}
		} else {
			if (cachedIndex < parentNode.entryCount && pageOffset == ByteCodec.readInt(parentNode.nodeData, cachedIndex, parentNode.entrySize) * ((DbfIndexHeader) index).blockSize) {
				return cachedIndex;
			}
			final byte[] buf = ByteCodec.toBytes((int) pageOffset / ((DbfIndexHeader) index).blockSize);
			cachedIndex = 0;
			// Non-'R' parents hold one pointer per entry, so the scan steps a whole entry (two
			// numbers and a key) and checks entryCount pointers only.
			for (int n = 0; n < parentNode.entryCount; n++) {
				if (ArrayUtil.compare(parentNode.nodeData, cachedIndex, parentNode.entrySize, buf) == 0)
					return cachedIndex;
				cachedIndex += (parentNode.entrySize * 2 + index.keyLength);
			}
		}
		// Falling out of either scan means the parent holds no pointer to this node's block.
		throw SQLState.SQLException("Please reindex index expression " + index.indexName + ": Failed to find a child node at:" + pageOffset + " in his parent node.", 143360);
	}

	/**
	 * Opens the root node of an index.
	 *
	 * @param expr The index expression that open index file.
	 */
	protected DbfIndexNode(DbfIndexHeader expr) throws SQLException {
		super(expr);
		pageOffset = position;
		loadNode();
	}

	/**
	 * Returns the index's cached node for the page if there is one, so repeated descents share one
	 * object and its dirty flags; otherwise it loads the page and caches it.
	 */
	private static DbfIndexNode getOrCreateChild(DbfIndexNode n, int pageOffset, int pageFrom) throws SQLException {
		DbfIndexBase newNode = (DbfIndexBase) n.index.getCached(n, pageOffset);
		if (newNode == null) {
			newNode = new DbfIndexNode(n, pageOffset, pageFrom);
			n.index.putCached(newNode);
		}
		return (DbfIndexNode) newNode;
	}

	/**
	 * cachedPos is the byte offset of the pointer the parent followed, kept as the findChildOffset
	 * hint.
	 */
	private DbfIndexNode(DbfIndexNode parentNode, int pageOffset, int cachedPos) throws SQLException {
		super(parentNode, pageOffset);
		this.pageOffset = position;
		this.cachedIndex = cachedPos;
		loadNode();
	}

	/**
	 * 'R' nodes keep entryCount+1 child pointers from byte 0 of nodeData, the record numbers from
	 * nodeCapacity*4+4 and the keys from nodeCapacity*8+4; other nodes hold entries of pointer,
	 * record number and key one after another.
	 */
	protected void loadNode() throws SQLException {
		if (((DbfIndexHeader) index).keyType == 'R') {
			nodeHeader = new byte[4];
			nodeData = new byte[1020];
		} else {
			nodeHeader = new byte[12];
			nodeData = new byte[500];
		}
		index.getFile().readPairAt(pageOffset, nodeHeader, nodeData);
		entryCount = ByteCodec.readInt(nodeHeader, 0, 4);
		// Non-'R' nodes take their cached offset from the first two header bytes times 4,
		// overriding the one the constructor set.
		if (((DbfIndexHeader) index).keyType != 'R')
			cachedIndex = ByteCodec.readInt(nodeHeader, 0, 2) * 4;
	}

	/**
	 * Appends every positive record number in the subtree in key order: each entry's left subtree
	 * first, then its own record number, and in 'R' nodes the rightmost subtree last. Zero
	 * pointers and zero record numbers are skipped.
	 */
	protected final void scanAll(IntList results) throws SQLException {
		int offset = 0;

		if (((DbfIndexHeader) index).keyType == 'R') {
			for (int n = 0; n < entryCount; n++) {
				int child = ByteCodec.readInt(nodeData, offset, entrySize) * 1024;
				if (child != 0)
					getOrCreateChild(this, child, offset).scanAll(results);
				// Record number of entry n: with nodeCapacity 10, entry 3 has its pointer at 12
				// and its record number at 12 + 10*4 + 4 = 56.
				int v = ByteCodec.readInt(nodeData, offset + ((DbfIndexHeader) index).nodeCapacity * entrySize + 4, entrySize);
				if (v > 0)
					results.add(v);
				offset += entrySize;
			}
			// After the loop, offset is entryCount*4, the extra rightmost pointer.
			int child = ByteCodec.readInt(nodeData, offset, entrySize) * 1024;
			if (child != 0)
				getOrCreateChild(this, child, offset).scanAll(results);
		} else {
			for (int n = 0; n < entryCount; n++) {
				// Non-'R' pointers count 512-byte units, where 'R' pointers count 1024-byte units.
				int child = ByteCodec.readInt(nodeData, offset, entrySize) * 512;
				if (child != 0)
					getOrCreateChild(this, child, offset).scanAll(results);
				offset += entrySize;
				int v = ByteCodec.readInt(nodeData, offset, entrySize);
				if (v > 0)
					results.add(v);
				// Entries are entryStride bytes (pointer, record number, key), as insertEntry writes
				// them: steps from the record number to the next entry's pointer.
				offset += ((DbfIndexHeader) index).entryStride - entrySize;
			}
		}
	}

	/**
	 * Walks the subtree in key order with searchKey judging each entry key. A result without bit 4
	 * lets the left child be searched, bit 2 ends the walk, and bit 1 adds the entry's positive
	 * record number to proc. The other arguments pass unchanged to searchKey and to the recursive
	 * calls.
	 */
	protected void visit(IndexProcedure proc, byte[][] params, int offset, Object minValue, int opKind) throws SQLException {
		DbfIndex indexExpr = index;
		int n, child;
		int pos = 0;
		if (((DbfIndexHeader) indexExpr).keyType == 'R') {
			for (n = 0; n < entryCount; n++) {

				// Key n of an 'R' node sits after both arrays: with nodeCapacity 10 and keyLength
				// 8, key 3 starts at 10*4*2 + 4 + 3*8 = 108.
				int rc = searchKey(indexExpr, nodeData, ((DbfIndexHeader) indexExpr).nodeCapacity * entrySize * 2 + 4 + n * ((DbfIndexHeader) indexExpr).keyLength, opKind, params, offset, minValue, true);
				if ((rc & 4) == 0) {
					child = ByteCodec.readInt(nodeData, pos, entrySize) * 1024;
					if (child != 0) {
						getOrCreateChild(this, child, pos).visit(proc, params, offset, minValue, opKind);
						// Bit 2 after a child walk means nothing further right can match, so this
						// node stops too.
						if ((rc & 2) != 0)
							return;
					}
				}
				if ((rc & 2) != 0)
					return;

				if ((rc & 1) != 0) {
					int v = ByteCodec.readInt(nodeData, pos + ((DbfIndexHeader) indexExpr).nodeCapacity * entrySize + 4, entrySize);
					if (v > 0)
						proc.add(v);
				}
				pos += entrySize;
			}
			// Reached only when no entry set bit 2, so the subtree right of the last key is walked
			// as well.
			child = ByteCodec.readInt(nodeData, pos, entrySize) * 1024;
			if (child != 0)
				getOrCreateChild(this, child, pos).visit(proc, params, offset, minValue, opKind);
		} else {
			for (n = 0; n < entryCount; n++) {
				// Non-'R' entries: pointer at pos, record number at pos+4, key at pos+8; there is
				// no rightmost pointer to follow after the last entry.
				int rc = searchKey(indexExpr, nodeData, pos + entrySize * 2, opKind, params, offset, minValue, true);
				if ((rc & 4) == 0) {
					child = ByteCodec.readInt(nodeData, pos, entrySize) * 512;
					if (child != 0) {
						getOrCreateChild(this, child, pos).visit(proc, params, offset, minValue, opKind);
						if ((rc & 2) != 0)
							break;
					}
				}
				// pos now points at the entry's record number, read below when bit 1 is set.
				pos += entrySize;
				if ((rc & 2) != 0)
					break;

				if ((rc & 1) != 0) {
					int v = ByteCodec.readInt(nodeData, pos, entrySize);
					if (v > 0)
						proc.add(v);
				}
				pos += entrySize + indexExpr.keyLength;
			}
		}
	}

	/**
	 * Same walk as visit, with evaluateFilter judging each key against params and valueObject, and
	 * the same meaning for bits 4, 2 and 1.
	 */
	protected void visitRange(IndexProcedure proc, MarkedValues params, ColumnArrays valueObject) throws SQLException {
		DbfIndex indexExpr = index;
		int n, child;
		int offset = 0;
		if (((DbfIndexHeader) indexExpr).keyType == 'R') {
			for (n = 0; n < entryCount; n++) {

				int rc = evaluateFilter(indexExpr, nodeData, ((DbfIndexHeader) indexExpr).nodeCapacity * entrySize * 2 + 4 + n * ((DbfIndexHeader) indexExpr).keyLength, params, valueObject, true);
				if ((rc & 4) == 0) {
					child = ByteCodec.readInt(nodeData, offset, entrySize) * 1024;
					if (child != 0) {
						getOrCreateChild(this, child, offset).visitRange(proc, params, valueObject);
						if ((rc & 2) != 0)
							return;
					}
				}
				if ((rc & 2) != 0)
					return;

				if ((rc & 1) != 0) {
					int v = ByteCodec.readInt(nodeData, offset + ((DbfIndexHeader) indexExpr).nodeCapacity * entrySize + 4, entrySize);
					if (v > 0)
						proc.add(v);
				}
				offset += entrySize;
			}
			child = ByteCodec.readInt(nodeData, offset, entrySize) * 1024;
			if (child != 0)
				getOrCreateChild(this, child, offset).visitRange(proc, params, valueObject);
		} else {
			for (n = 0; n < entryCount; n++) {
				int rc = evaluateFilter(indexExpr, nodeData, offset + entrySize * 2, params, valueObject, true);
				if ((rc & 4) == 0) {
					child = ByteCodec.readInt(nodeData, offset, entrySize) * 512;
					if (child != 0) {
						getOrCreateChild(this, child, offset).visitRange(proc, params, valueObject);
						if ((rc & 2) != 0)
							break;
					}
				}
				offset += entrySize;
				if ((rc & 2) != 0)
					break;

				if ((rc & 1) != 0) {
					int v = ByteCodec.readInt(nodeData, offset, entrySize);
					if (v > 0)
						proc.add(v);
				}
				offset += entrySize + indexExpr.keyLength;
			}
		}
	}

	/**
	 * Returns the record number stored for the key, or 0 if none is found.
	 */
	protected int findRecord(byte[] optValues) throws SQLException {
		// Returns the first positive record number found in key order for an equal key. Each entry
		// whose key is not less than the search key has its left subtree searched first; the first
		// greater key ends the search.
		int result;
		int cmp;
		int child;
		int offset = 0;

		if (((DbfIndexHeader) index).keyType == 'R') {
			for (int n = 0; n < entryCount; n++) {

				cmp = ArrayUtil.compare(nodeData, ((DbfIndexHeader) index).nodeCapacity * entrySize * 2 + 4 + n * ((DbfIndexHeader) index).keyLength, index.keyLength, optValues);
				if (cmp >= 0) {
					// visit left child
					child = ByteCodec.readInt(nodeData, offset, entrySize) * 1024;
					if (child != 0) {
						result = getOrCreateChild(this, child, offset).findRecord(optValues);
						if (result > 0)
							return result;
						// A greater key with nothing found in its left subtree means no later
						// entry can hold the key.
						if (cmp > 0)
							break;
					}
				}

				if (cmp > 0)
					break;

				// An equal key with record number 0 carries no record here, so 'R' nodes keep
				// looking at the next entries.
				if (cmp == 0) {
					int v = ByteCodec.readInt(nodeData, offset + ((DbfIndexHeader) index).nodeCapacity * entrySize + 4, entrySize);
					if (v > 0)
						return v;
				}
				offset += entrySize;
			}

			// When the loop runs out, offset is entryCount*4 and names the rightmost pointer;
			// after a break it still names the pointer of the entry that ended the loop.
			child = ByteCodec.readInt(nodeData, offset, entrySize) * 1024;
			if (child != 0) {
				result = getOrCreateChild(this, child, offset).findRecord(optValues);
				if (result > 0)
					return result;
			}
			return 0;
		} else {
			for (int n = 0; n < entryCount; n++) {
				cmp = ArrayUtil.compare(nodeData, offset + entrySize * 2, index.keyLength, optValues);
				if (cmp >= 0) {
					child = ByteCodec.readInt(nodeData, offset, entrySize) * 512;
					if (child != 0) {
						int childSeek = getOrCreateChild(this, child, offset).findRecord(optValues);
						if (childSeek > 0)
							return childSeek;
						if (cmp > 0)
							return 0;
					}
				}
				offset += entrySize;
				if (cmp > 0)
					return 0;
				// Non-'R' nodes return the stored number for the first equal key, even when it is
				// 0.
				if (cmp == 0)
					return ByteCodec.readInt(nodeData, offset, entrySize);

				offset += entrySize + index.keyLength;
			}
			return 0;
		}
	}

	/**
	 * Insert key with its record number at the given position, splitting the node when it is full.
	 */
	private void insertEntry(int pageFrom, byte[] buf, int recno, boolean uniq) throws SQLException {
		// uniq decides where recno lands: true stores it as the entry's record number with a zero
		// child pointer, false stores it as the child pointer with a zero record number. pageFrom
		// is the byte offset of the entry's pointer.
		int nodeCapacity = ((DbfIndexHeader) index).nodeCapacity;
		if (nodeCapacity > entryCount) { // 1. Available array is not full, insert it, and return.
			if (((DbfIndexHeader) index).keyType == 'R') {
				// Moves the pointers from pageFrom on, the rightmost one included, up one slot;
				// entryCount 3 and pageFrom 4 move 3*4 - 4 + 4 = 12 bytes from 4 to 8.
				NumericCodec.moveBytes(nodeData, pageFrom, pageFrom + 4, entryCount * 4 - pageFrom + 4);
				ByteCodec.storeInt(uniq ? 0 : recno, nodeData, pageFrom, entrySize);
				// The record numbers move by the same slots, without an extra rightmost one.
				NumericCodec.moveBytes(nodeData, pageFrom + nodeCapacity * 4 + 4, pageFrom + nodeCapacity * 4 + 8, entryCount * 4 - pageFrom);
				ByteCodec.storeInt(uniq ? recno : 0, nodeData, pageFrom + nodeCapacity * 4 + 4, entrySize);
				// pageFrom/4 turns the byte offset in the pointer array into an entry index, which
				// then locates the key slot; the keys from there on move up one slot first.
				NumericCodec.moveBytes(nodeData, nodeCapacity * 8 + 4 + pageFrom / 4 * index.keyLength, nodeCapacity * 8 + 4 + pageFrom / 4 * index.keyLength + index.keyLength, (entryCount * 4 - pageFrom) / 4 * index.keyLength);
				ArrayUtil.copyInto(buf, nodeData, nodeCapacity * 8 + 4 + pageFrom / 4 * index.keyLength, index.keyLength);
			} else {
				int te = ((DbfIndexHeader) index).entryStride;
				// Every entry from pageFrom to the end moves up by one entry stride to open the
				// slot.
				NumericCodec.moveBytes(nodeData, pageFrom, pageFrom + te, entryCount * te - pageFrom);
				ByteCodec.storeInt(uniq ? 0 : recno, nodeData, pageFrom, entrySize);
				ByteCodec.storeInt(uniq ? recno : 0, nodeData, pageFrom + 4, entrySize);
				ArrayUtil.copyInto(buf, nodeData, pageFrom + 8, index.keyLength);
			}
			// The new count goes to both the field and the header before markChanged writes both
			// back.
			entryCount++;
			ByteCodec.writeInt(entryCount, nodeHeader, 0, 4);
			dirty = true;
			headerDirty = true;
			markChanged();
		} else { // 2. the node is full: split it first, then insert again.
			// After the split the key may belong in either half, so the search restarts at the
			// parent, or at this node if it is the root.
			rebalance(pageFrom);

			DbfIndexNode root = (parent == null) ? this : (DbfIndexNode) parent;
			root.insert(buf, recno, uniq);
		}
	}

	/**
	 * Splits a full node: the entries above a cut point chosen from the insertion offset go to a
	 * new page, and this node keeps the lower ones.
	 */
	private void rebalance(int pageFrom) throws SQLException {
		DbfIndex indexExpr = index;
		int nodeCapacity = ((DbfIndexHeader) indexExpr).nodeCapacity;
		// Entries this node keeps, from the insertion index: 0 keeps 1, the last index keeps one
		// fewer, and otherwise the count is clamped to two thirds, a half or a third. With 9
		// entries, index 7 gives 6, index 4 gives 4 and index 2 gives 3.
		int newEntryCount = (((DbfIndexHeader) indexExpr).keyType == 'R') ? (pageFrom / 4) : (pageFrom / ((DbfIndexHeader) indexExpr).entryStride);
		if (newEntryCount == 0)
			newEntryCount++;
		else if (newEntryCount == entryCount)
			newEntryCount--;
		else if (newEntryCount > (entryCount * 2 / 3))
			newEntryCount = entryCount * 2 / 3;
		else if (newEntryCount > (entryCount / 3))
			newEntryCount = entryCount / 2;
		else
			newEntryCount = entryCount / 3;
		// With 9 entries and 6 kept, 3 move out.
		int rcount = entryCount - newEntryCount;

		// 1. move the upper part of the entries to a new buffer.
		byte[] buf = new byte[nodeData.length];
		if (((DbfIndexHeader) indexExpr).keyType == 'R') {
			// One more pointer than entries is copied, so the moved entries keep the rightmost
			// pointer.
			ArrayUtil.copy(nodeData, newEntryCount * 4, buf, 0, rcount * 4 + 4);
			ArrayUtil.clear(nodeData, newEntryCount * 4, rcount * 4 + 4);
			ArrayUtil.copy(nodeData, newEntryCount * 4 + nodeCapacity * 4 + 4, buf, nodeCapacity * 4 + 4, rcount * 4);
			ArrayUtil.clear(nodeData, newEntryCount * 4 + nodeCapacity * 4 + 4, rcount * 4);
			ArrayUtil.copy(nodeData, newEntryCount * indexExpr.keyLength + nodeCapacity * 8 + 4, buf, nodeCapacity * 8 + 4, rcount * indexExpr.keyLength);
			ArrayUtil.clear(nodeData, newEntryCount * indexExpr.keyLength + nodeCapacity * 8 + 4, rcount * indexExpr.keyLength);
		} else {
			int te = ((DbfIndexHeader) indexExpr).entryStride;
			ArrayUtil.copy(nodeData, newEntryCount * te, buf, 0, rcount * te);
			ArrayUtil.clear(nodeData, newEntryCount * te, rcount * te);
		}

		int newPageOffset = indexExpr.getCount();
		int oldPageOffset;
		int position;
		// position, written into the new page's header for non-'R' nodes, is the getCount value
		// for a root and this node's own offset otherwise.
		if (parent == null) {
			position = indexExpr.getCount();
		} else {
			oldPageOffset = (int) pageOffset;
			position = oldPageOffset;
			indexExpr.removeCachedAt(pageOffset);
		}

		// The header is first filled for the new page; non-'R' headers also get position in
		// 1024-byte units and the kept count.
		ByteCodec.writeInt(rcount, nodeHeader, 0, 4);
		if (((DbfIndexHeader) indexExpr).keyType != 'R') {
			ByteCodec.writeInt(position / 1024, nodeHeader, 4, 4);
			ByteCodec.writeInt(newEntryCount, nodeHeader, 8, 2);
		}

		// The new page is written before this node's count is put back, since both pages share
		// nodeHeader.
		indexExpr.getFile().writePairAt(newPageOffset, nodeHeader, buf);

		entryCount = newEntryCount;
		ByteCodec.writeInt(entryCount, nodeHeader, 0, 4);
		if (((DbfIndexHeader) indexExpr).keyType == 'R') {
			// The pointer slot just after the kept entries, now this node's rightmost pointer, is
			// set to the new page in 1024-byte units.
			ByteCodec.writeInt(newPageOffset / 1024, nodeData, newEntryCount * 4, 4);
		}
		dirty = true;
		headerDirty = true;
		markChanged();
	}

	/**
	 * Builds the whole tree from the sorter's output, then calls index.seek(false).
	 */
	protected void bulkLoad(ExternalSorter sorter) throws SQLException {
		bulkLoadInto(this, sorter);
		index.seek(false);
	}

	/**
	 * Builds the tree bottom up. Sorted entries fill leaf pages one after another, and each time a
	 * page is full the next entry goes up a level as the separator pointing to that page. The
	 * separators, held in the BlockBuffer, are then packed into pages level by level until a level
	 * fits in one page, which is written at this node's own offset as the root.
	 */
	private static final void bulkLoadInto(DbfIndexNode n, ExternalSorter sorter) throws SQLException {
		DbfIndexHeader idxHdr = (DbfIndexHeader) n.index;
		// Each entry is a 4-byte pointer, a 4-byte record number and the key.
		byte[] bsEntry = new byte[8 + idxHdr.keyLength];
		BlockBuffer buffer = new BlockBuffer(bsEntry.length, sorter.getConfig(), 500);
		int buf_count = 0;
		final int nodeCapacity = idxHdr.nodeCapacity;
		byte[] page = new byte[idxHdr.blockSize];

		for (int i = 0; i < sorter.getFieldCount(); i++) {
			sorter.readRecord(i, bsEntry);

			// Leaf pages are filled at the node layout offsets plus the header, 4 bytes for 'R'
			// and 12 otherwise.
			if (nodeCapacity > buf_count) { // avail!
				// 1. copy offset to block
				if (idxHdr.keyType == 'R') {
					ArrayUtil.copy(bsEntry, 0, page, 4 + buf_count * 4, 4);
					ArrayUtil.copy(bsEntry, 4, page, 4 + nodeCapacity * 4 + 4 + buf_count * 4, 4);
					ArrayUtil.copy(bsEntry, 8, page, 4 + nodeCapacity * 8 + 4 + buf_count * idxHdr.keyLength, idxHdr.keyLength);
				} else {
					ArrayUtil.copy(bsEntry, 0, page, 12 + buf_count * bsEntry.length, bsEntry.length);
				}
				buf_count++;
			} else {
				// The page is full: it is written at the offset getCount gives and cleared, and
				// the entry just read is not put in a leaf.
				int n_off = idxHdr.getCount();
				ByteCodec.writeInt(buf_count, page, 0, 4);
				idxHdr.getFile().writeAt(n_off, page);
				ArrayUtil.zero(page);

				// 2. make entry
				ByteCodec.writeInt(n_off / idxHdr.blockSize, bsEntry, 0, 4);
				buffer.append(bsEntry);
				buf_count = 0;
			}
		}

		// No page filled up, so the single leaf is the root and goes to this node's offset.
		if (buffer.getCount() == 0) {
			int n_off = (int) n.pageOffset;
			ByteCodec.writeInt(buf_count, page, 0, 4);
			idxHdr.getFile().writeAt(n_off, page);
		} else {
			// The last, partly filled leaf gets a page of its own and a separator entry that
			// carries no record.
			int n_off = idxHdr.getCount();
			ByteCodec.writeInt(buf_count, page, 0, 4);
			idxHdr.getFile().writeAt(n_off, page);
			ArrayUtil.zero(page);

			// 2. make entry
			ByteCodec.writeInt(n_off / idxHdr.blockSize, bsEntry, 0, 4);
			// Record number 0 marks the entry as holding only a pointer; its key bytes are those
			// of the last entry read.
			ByteCodec.writeInt(0, bsEntry, 4, 4);
			buffer.append(bsEntry);

			// Each pass packs the entries [i, j) of one level; the entries appended during the
			// pass form the next level, and the loop ends once a pass appends none.
			for (int i = 0, j; (j = buffer.getCount()) > i; i = j) {

				// 1. merge each entry in the block buffer
				buf_count = 0;
				// Page bytes from 12 on are cleared before each level is packed.
				ArrayUtil.clear(page, 12, 500);
				for (int k = i; k < j; k++) {
					buffer.readBlock(k, bsEntry);
					if (nodeCapacity > buf_count) { // array not full
						ArrayUtil.copy(bsEntry, 0, page, 12 + buf_count * bsEntry.length, bsEntry.length);
						buf_count++;
					} else { // array full
						// A full page of this level is written, and an entry pointing to it, with
						// record 0, is appended for the next level.
						int oo = idxHdr.getCount();
						ByteCodec.writeInt(buf_count, page, 0, 4);
						idxHdr.getFile().writeAt(oo, page);
						// For 'R' pages each child page is told its parent: the parent's block
						// number goes at child offset +4 and the child's index, as 2 bytes, at +8.
						if (idxHdr.keyType == 'R') {
							int ch_off;
							for (int ci = 0; ci < buf_count; ci++) {
								ch_off = ByteCodec.readInt(page, 4 + ci * 4, 4) * idxHdr.blockSize;
								idxHdr.getFile().writeIntAt(ch_off + 4, oo / idxHdr.blockSize);
								idxHdr.getFile().writeSizedIntAt(ch_off + 8, ci, 2);
							}
						}
						ArrayUtil.zero(page);
						ByteCodec.writeInt(oo / idxHdr.blockSize, bsEntry, 0, 4);
						ByteCodec.writeInt(0, bsEntry, 4, 4);
						buffer.append(bsEntry);
						buf_count = 0;

						// The entry that found the page full is read again into the fresh page.
						k--; // back one key
					}
				} // for each key of the block buffer for some b-tree node.

				// 3. make root block/node
				int node_off;
				// No entry was appended during this pass, so this page is alone at the top and
				// becomes the root at this node's offset.
				if (j == buffer.getCount()) {
					node_off = (int) n.pageOffset;
				} else {
					node_off = idxHdr.getCount();
					ByteCodec.writeInt(node_off / idxHdr.blockSize, bsEntry, 0, 4);
					ByteCodec.writeInt(0, bsEntry, 4, 4);
					buffer.append(bsEntry);
				}

				ByteCodec.writeInt(buf_count, page, 0, 4);
				idxHdr.getFile().writeAt(node_off, page);
				if (idxHdr.keyType == 'R') {
					int ch_off;
					for (int ci = 0; ci < buf_count; ci++) {
						ch_off = ByteCodec.readInt(page, 4 + ci * 4, 4) * idxHdr.blockSize;
						idxHdr.getFile().writeIntAt(ch_off + 4, node_off / idxHdr.blockSize);
						idxHdr.getFile().writeSizedIntAt(ch_off + 8, ci, 2);
					}
				}

				ArrayUtil.zero(page);
			}
		}
		buffer.release();
	}

	/**
	 * Inserts a key with record number n; insert with a false last argument instead binds n as a
	 * child pointer.
	 */
	protected boolean tryInsert(byte[] optValues, int n) throws SQLException {
		return insert(optValues, n, true);
	}

	/**
	 * Seeks the first entry the key should not pass and tries the child on that side. It then
	 * binds n to an empty slot of an equal entry, rejects a duplicate in a unique index, or adds a
	 * new entry here. _try true treats n as a record number, false as a child block number.
	 */
	protected boolean insert(byte[] optValues, int n, boolean _try) throws SQLException {
		int rc;
		int pageFrom;

		// The seek ends at the first entry whose comparison result, passed through
		// Bits.ordinaryResult with these flags, has bit 1 set.
		int flgMatch = index.isUnique() ? 34 : 32;
		// rc stays -1 for an empty node, so neither the bind step nor the duplicate test applies
		// and the key is added as a new entry.
		rc = -1;
		if (((DbfIndexHeader) index).keyType == 'R') {
			// pageFrom starts at 0 for 'R' nodes and at 12 otherwise, and steps by 4 or by
			// keyLength + 8 per entry.
			pageFrom = 0;
		} else {
			pageFrom = 12;
		}

		// 1. seek sequence
		int n_ptr;
		for (n_ptr = 0; n_ptr < entryCount; n_ptr++) {
			if (((DbfIndexHeader) index).keyType == 'R') {
				rc = ArrayUtil.compare(nodeData, pageFrom / 4 * index.keyLength + ((DbfIndexHeader) index).nodeCapacity * 8 + 4, index.keyLength, optValues);
			} else {
				rc = ArrayUtil.compare(nodeData, pageFrom, index.keyLength, optValues);
			}

			if ((Bits.ordinaryResult(rc, flgMatch) & 1) != 0)
				break;

			if (((DbfIndexHeader) index).keyType == 'R') {
				pageFrom += 4;
			} else {
				pageFrom += index.keyLength + 8;
			}
		}

		// 2. test split sequence: the child left of a greater key, or the rightmost child, takes the key
		if (n_ptr == entryCount || rc > 0) {
			// The pointer at pageFrom is the left child of the stopping entry, or the rightmost
			// pointer when the seek ran past every entry.
			int child = ByteCodec.readInt(nodeData, pageFrom, entrySize) * (((DbfIndexHeader) index).keyType == 'R' ? 1024 : 512);
			if (child != 0) {
				// A false result from the child falls through so the key can still be placed here.
				if (getOrCreateChild(this, child, pageFrom).insert(optValues, n, _try))
					return true;
			}
		}

		// 3. test and bind sequence: only at the entry the seek stopped on, not past the last one
		if (rc == 0 && n_ptr < entryCount) {
			// An equal key whose record number slot is 0 is reused for the new record instead of
			// adding an entry.
			if (_try) {
				if (((DbfIndexHeader) index).keyType == 'R') {
					int r = ByteCodec.readInt(nodeData, pageFrom + ((DbfIndexHeader) index).nodeCapacity * 4 + 4, 4);
					if (r == 0) {
						ByteCodec.writeInt(n, nodeData, pageFrom + ((DbfIndexHeader) index).nodeCapacity * 4 + 4, 4);
						dirty = true;
						markChanged();
						return true;
					}
				} else {
					int r = ByteCodec.readInt(nodeData, pageFrom + 4, 4);
					if (r == 0) {
						ByteCodec.writeInt(n, nodeData, pageFrom + 4, 4);
						dirty = true;
						markChanged();
						return true;
					}
				}
			} else {
				// When binding a child, an equal key whose pointer slot is 0 takes n as its
				// pointer.
				if (((DbfIndexHeader) index).keyType == 'R') {
					int r = ByteCodec.readInt(nodeData, pageFrom, 4);
					if (r == 0) {
						ByteCodec.writeInt(n, nodeData, pageFrom, 4);
						dirty = true;
						markChanged();
						return true;
					}
				} else {
					int r = ByteCodec.readInt(nodeData, pageFrom, 4);
					if (r == 0) {
						ByteCodec.writeInt(n, nodeData, pageFrom, 4);
						dirty = true;
						markChanged();
						return true;
					}
				}
			}
		}

		// 4. test res sequence
		if ((rc == 0 || rc == Integer.MAX_VALUE || rc == Integer.MIN_VALUE) && index.isUnique()) {
			// Duplicate key in a unique index: index type 2 reports it with false, any other type
			// throws SQLException 143360.
			if (index.type == 2)
				return false;
			else {
				throw SQLState.SQLException("Failed to insert a duplicate key of Record " + n, 143360);
			}
		} else { // split node
			// pageFrom is where the seek stopped, so the entry goes before the stopping entry or
			// after the last one.
			insertEntry(pageFrom, optValues, n, _try);
			return true;
		}
	}

	/**
	 * Remove the entry at the given position; an emptied non-root node is dropped from its parent.
	 */
	private void removeEntry(int pageFrom, boolean uniq) throws SQLException {
		// When the entry's own record goes (uniq), an entry that still has a child keeps it and
		// loses only its record number; when its emptied child goes, an entry that still has a
		// record keeps it and loses only the child pointer, as does the rightmost pointer of an 'R'
		// node, which has no entry. Otherwise the entry is shifted out.
		if (uniq) {
			if (((DbfIndexHeader) index).keyType == 'R') {
				if (ByteCodec.readInt(nodeData, pageFrom, 4) != 0) {
					ByteCodec.writeInt(0, nodeData, pageFrom + ((DbfIndexHeader) index).nodeCapacity * 4 + 4, 4);
					dirty = true;
					markChanged();
					return;
				}
			} else {
				int r = ByteCodec.readInt(nodeData, pageFrom, 4);
				if (r != 0) {
					ByteCodec.writeInt(0, nodeData, pageFrom + 4, 4);
					dirty = true;
					markChanged();
					return;
				}
			}
		} else {
			if (((DbfIndexHeader) index).keyType == 'R') {
				if (pageFrom == entryCount * 4 || ByteCodec.readInt(nodeData, pageFrom + ((DbfIndexHeader) index).nodeCapacity * 4 + 4, 4) != 0) {
					ByteCodec.writeInt(0, nodeData, pageFrom, 4);
					dirty = true;
					markChanged();
					return;
				}
			} else {
				if (ByteCodec.readInt(nodeData, pageFrom + 4, 4) != 0) {
					ByteCodec.writeInt(0, nodeData, pageFrom, 4);
					dirty = true;
					markChanged();
					return;
				}
			}
		}

		if (((DbfIndexHeader) index).keyType == 'R') {
			// 2.1 remove each child pointer in the node; the rightmost pointer moves down too
			NumericCodec.moveBytes(nodeData, pageFrom + 4, pageFrom, entryCount * 4 - pageFrom);
			// 2.2 remove each record number in the node
			NumericCodec.moveBytes(nodeData, pageFrom + ((DbfIndexHeader) index).nodeCapacity * 4 + 8, pageFrom + ((DbfIndexHeader) index).nodeCapacity * 4 + 4, (entryCount - 1) * 4 - pageFrom);

			// 2.3 remove key fixed array in the node
			NumericCodec.moveBytes(nodeData, pageFrom / 4 * index.keyLength + ((DbfIndexHeader) index).nodeCapacity * 8 + 4 + index.keyLength, pageFrom / 4 * index.keyLength + ((DbfIndexHeader) index).nodeCapacity * 8 + 4, ((entryCount - 1) * 4 - pageFrom) / 4 * index.keyLength);
		} else {
			// 2.1 remove the entry
			int te = ((DbfIndexHeader) index).entryStride;
			NumericCodec.moveBytes(nodeData, pageFrom + te, pageFrom, (entryCount - 1) * te - pageFrom);
		}

		// The count drops only on the shifting path; the early returns above leave it unchanged.
		entryCount--;
		ByteCodec.writeInt(entryCount, nodeHeader, 0, 4);

		// Drop an emptied non-root node from its parent.
		if (parent != null && entryCount == 0) {
			// find current node.
			int me = findChildOffset();
			// The emptied node gives the index its offset and leaves the cache, then the parent
			// removes or clears its pointer with uniq false.
			index.setPosition((int) pageOffset);
			index.removeCached(this);
			((DbfIndexNode) parent).removeEntry(me, false);
			((DbfIndexNode) parent).markChanged();
		}

		dirty = true;
		headerDirty = true;
		markChanged();
	}

	/**
	 * The record number is compared in its 4-byte encoded form, so only the entry holding both
	 * this key and this record is removed.
	 */
	protected boolean remove(byte[] optValues, int n) throws SQLException {
		return removeFrom(optValues, ByteCodec.toBytes(n), n);
	}

	/**
	 * Internal remove method.
	 *
	 * @return removed flag
	 */
	private boolean removeFrom(byte[] nullbuf, byte[] nulls, int n) throws SQLException {
		// Finds and removes the entry with key nullbuf and record bytes nulls, searching the left
		// subtree of each entry whose key is not less than nullbuf first. Returns true once an
		// entry is removed and false at the first greater key or when nothing matches.
		int offset = 0;
		int child;
		int cmp;

		if (((DbfIndexHeader) index).keyType == 'R') {
			for (int n_ptr = 0; n_ptr < entryCount; n_ptr++) {
				// An 'R' node compares the key of entry offset/4 past the two arrays; offset advances
				// by 4 per entry.
				cmp = ArrayUtil.compareAt(nodeData, offset / 4 * index.keyLength + ((DbfIndexHeader) index).nodeCapacity * 8 + 4, nullbuf);

				if (cmp >= 0) {
					// visit left child
					child = ByteCodec.readInt(nodeData, offset, entrySize) * ((DbfIndexHeader) index).blockSize;
					if (child != 0) {
						if (getOrCreateChild(this, child, offset).removeFrom(nullbuf, nulls, n))
							return true;
						if (cmp > 0)
							return false;
					}
				}
				if (cmp > 0)
					return false;
				// An equal key matches only when its stored record number equals the one being
				// removed; otherwise the scan moves on to later equal keys.
				if (cmp == 0 && ArrayUtil.compareAt(nodeData, offset + ((DbfIndexHeader) index).nodeCapacity * 4 + 4, nulls) == 0) {
					removeEntry(offset, true);
					return true;
				}
				offset += 4;
			}

			// The rightmost subtree of an 'R' node is tried only when every key was smaller or
			// equal without a match.
			child = ByteCodec.readInt(nodeData, offset, entrySize) * 1024;
			if (child != 0) {
				if (getOrCreateChild(this, child, offset).removeFrom(nullbuf, nulls, n))
					return true;
			}
		} else {
			// Non-'R' nodes step one entryStride per entry and have no rightmost pointer to try.
			int te = ((DbfIndexHeader) index).entryStride;
			for (int n_ptr = 0; n_ptr < entryCount; n_ptr++) {
				cmp = ArrayUtil.compareAt(nodeData, offset + 8, nullbuf);

				if (cmp >= 0) {
					// visit left child
					child = ByteCodec.readInt(nodeData, offset, entrySize) * ((DbfIndexHeader) index).blockSize;
					if (child != 0) {
						if (getOrCreateChild(this, child, offset).removeFrom(nullbuf, nulls, n))
							return true;
						if (cmp > 0)
							return false;
					}
				}
				if (cmp > 0)
					return false;
				if (cmp == 0 && ArrayUtil.compareAt(nodeData, offset + 4, nulls) == 0) {
					removeEntry(offset, true);
					return true;
				}
				offset += te;
			}
		}
		return false;
	}
}
