/*
 * Keeps one node of a tree-shaped index file in memory and reads, searches, inserts and removes
 * its entries, loading child nodes on demand through the index's node cache. Leaf entries hold a
 * row id and a key; branch entries hold a child block id and the highest key stored under that
 * child. A node counts as a branch when its first entry has a nonzero child id. Each edit is
 * written through notifyChanged as soon as it is made. Inserts descend by key and split full
 * nodes, retrying from the parent; deletes unlink emptied nodes upward. bulkLoad builds a whole
 * tree bottom-up from sorted input, with the root at this node's address.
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
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;

/**
 * A node of a paged index: a 4-byte entry count followed by fixed-length entries, each holding a
 * child block id, a row id and the key, in that order; numbers are little-endian.
 */
class IndexNode extends DbfIndexBase {
	/**
	 * Same value as the initial nodeType, which stays 0 only until loadNode runs in a constructor.
	 */
	static final int TYPE_UNSET = 0;

	/**
	 * Bytes per node, header included; a child block id times pageSize gives the child's file
	 * address.
	 */
	private int pageSize;

	/** The 4-byte entry count and the entries of the node. */
	protected byte[] header, nodeData;

	/** The number of entries in the node. */
	protected int entryCount;

	/** Bytes of a child block id or a row id. */
	protected int pointerSize = 4;

	/** Set when the header or the entries changed and must be written back by notifyChanged. */
	protected boolean modified, dirty;

	/** The position of this node in the file (IndexNode.position; nodes don't move). */
	private final long address;

	/** Writes the changed header and entries back (flushPendingWrites for this node's buffers). */
	protected final boolean notifyChanged() throws SQLException {
		// Both flags are passed to writeNode and then cleared, so a repeated call with no new edit
		// passes false for both.
		boolean written = writeNode(header, nodeData, modified, dirty);
		modified = false;
		dirty = false;
		return written;
	}

	protected boolean flushPendingWrites() throws SQLException {
		// Gives the inherited flush hook this node's write-back.
		return notifyChanged();
	}

	protected void open() throws SQLException {
		// Re-reads the node from the file; the header and entry arrays are replaced, so unwritten
		// edits are dropped.
		loadNode();
	}

	protected void writeKey(IntList key) throws SQLException {
		// Collects the row ids of this subtree in key order.
		forEachEntry(key);
	}

	protected void readValues(IndexProcedure procedure, byte[][] blobChunks, int valueCount, Object value, int blockSize) throws SQLException {
		// Range scans use visitRecords.
		visitRecords(procedure, blobChunks, valueCount, value, blockSize);
	}

	protected void readRecord(IndexProcedure procedure, MarkedValues mark, ColumnArrays array) throws SQLException {
		// Filtered scans use visitCursor.
		visitCursor(procedure, mark, array);
	}

	/**
	 * Returns true only when a matching key and row id entry was found and removed.
	 */
	protected boolean deleteKey(byte[] key, int recno) throws SQLException {
		return containsKey(key, recno);
	}

	private static final int TYPE_LEAF = 1;
	private static final int TYPE_BRANCH = 2;

	/**
	 * Set by loadNode and changed by splitNode and removeEntry as the node's role changes.
	 */
	private int nodeType = 0;

	// offset of this node's entry in the parent node, used as a lookup hint
	private int parentSlot;

	/**
	 * Returns the offset of the entry in the parent node that points to this
	 * node.
	 */
	private final int findChildSlot() throws SQLException {
		// Entries are walked by byte offset, one entry length apart.
		int anIndexEntryLen = ((IndexConfig) this.index).entryLength;

		// A root node has no parent entry, so asking for one means the tree on disk is
		// inconsistent.
		if (this.parent == null) {
			throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ")
					.append(this.index.value)
					.append(": Failed to find his parent node for a child index node at:").append(this.address)
					.toString(), 143360);
		}

		IndexNode aParent = (IndexNode) this.parent;

		// The stored slot is used as a hint and is accepted only if the parent's child id at that
		// offset still equals this node's block id.
		if (this.parentSlot < aParent.entryCount
				&& this.address / this.pageSize == ByteCodec.readIntLE(aParent.nodeData, this.parentSlot,
						aParent.pointerSize)) {
			return this.parentSlot;
		}

		// Block ids are stored little-endian, so the id is encoded the same way for a byte
		// comparison (page size 512, address 3072: block id 6).
		byte[] aBlockId = ByteCodec.intToBytesLE((int) (this.address / this.pageSize));

		// The hint failed, so the slot is rebuilt by a full scan of the parent.
		this.parentSlot = 0;

		for (int i = 0; i < aParent.entryCount; i++) {
			if (ArrayUtil.compareRange(aParent.nodeData, this.parentSlot, aParent.pointerSize, aBlockId) == 0) {
				return this.parentSlot;
			}

			this.parentSlot += anIndexEntryLen;
		}

		// Reached only when no parent entry points to this node.
		throw SQLState.SQLException(new StringBuffer().append("Please reindex index expression ")
				.append(this.index.value).append(": Failed to find a child node at:").append(this.address)
				.append(" in his parent node.").toString(), 143360);
	}

	protected IndexNode(IndexConfig indexConfig, int pageSize) throws SQLException {
		super(indexConfig);
		// The root's address is the position the base constructor set.
		this.address = this.position;

		this.pageSize = pageSize;

		loadNode();
	}

	private static IndexNode getOrCreateChild(IndexNode aNode, int aBlockId, int aSlot) throws SQLException {
		// Example: block id 6 with a page size of 512 gives address 3072.
		int anAddress = aBlockId * aNode.pageSize;

		// Reusing the cached node keeps one in-memory copy per address, so edits made through any
		// path are seen by the others.
		DbfIndexBase aChild = (DbfIndexBase) aNode.index.getCached(aNode, anAddress);

		if (aChild == null) {
			// The parent offset j is stored as this child's hint for findChildSlot.
			aChild = new IndexNode(aNode, aBlockId, aSlot);

			aNode.index.putCached(aChild);
		}

		return (IndexNode) aChild;
	}

	private IndexNode(IndexNode aParentNode, int aBlockId, int aParentSlot) throws SQLException {
		// The child's address is derived from its block id and the parent's page size.
		super(aParentNode, aBlockId * aParentNode.pageSize);
		this.address = this.position;

		this.parentSlot = aParentSlot;

		this.pageSize = aParentNode.pageSize;

		loadNode();
	}

	protected void loadNode() throws SQLException {
		// Header and body are read as one pair; the body is the page minus the 4-byte count.
		this.header = new byte[4];
		this.nodeData = new byte[this.pageSize - 4];

		this.index.getFile().readPairAt(this.address, this.header, this.nodeData);

		this.entryCount = ByteCodec.readIntLE(this.header, 0, 4);

		// A leaf's first entry has a zero child id, and an empty node is treated as a leaf.
		if (this.entryCount != 0 && ByteCodec.readIntLE(this.nodeData, 0, this.pointerSize) != 0) {
			this.nodeType = TYPE_BRANCH;
		} else {
			this.nodeType = TYPE_LEAF;
		}
	}

	/**
	 * Passes the row ids of the matching leaf entries to the given procedure,
	 * descending into the child nodes.
	 * 
	 * @param aLocator
	 * @throws SQLException
	 */
	protected void visitRecords(IndexProcedure aLocator, byte[][] aStart, int aStartInc, Object aTerminator,
			int aTerminatorInc) throws SQLException {

		DbfIndex anIndex = this.index;
		int anIndexEntryLen = ((IndexConfig) anIndex).entryLength;
		int i = 0, j, k, aResult;

		// j is the byte offset of entry i; the key starts after the child id and the row id.
		for (i = 0, j = 0; i < this.entryCount; i++, j += anIndexEntryLen) {
			aResult = searchKey(anIndex, this.nodeData, j + this.pointerSize + this.pointerSize,
					aTerminatorInc, aStart, aStartInc, aTerminator, this.nodeType == TYPE_BRANCH);

			// Result bit 4 suppresses the descent, so a branch entry whose child may hold matches
			// is followed before the stop check below.
			if ((aResult & 4) == 0
					&& this.nodeType == TYPE_BRANCH
					&& (k = ByteCodec.readIntLE(this.nodeData, j, this.pointerSize)) > 0) {

				IndexNode.getOrCreateChild(this, k, j).visitRecords(aLocator, aStart, aStartInc, aTerminator,
						aTerminatorInc);
			}

			// Bit 2 ends the scan of this node, after any descent into the current child.
			if ((aResult & 2) != 0) {
				break;
			}

			// Bit 1 marks a match; only leaves hold row ids, and a zero row id is skipped.
			if ((aResult & 1) != 0 && this.nodeType == TYPE_LEAF) {
				k = ByteCodec.readIntLE(this.nodeData, j + this.pointerSize, this.pointerSize);

				if (k > 0) {
					aLocator.add(k);
				}
			}
		}
	}

	protected void visitCursor(IndexProcedure aLocator, MarkedValues aMarker, ColumnArrays aCursor)
			throws SQLException {

		DbfIndex anIndex = this.index;
		int anIndexEntryLen = ((IndexConfig) anIndex).entryLength;
		int i = 0, j, k, aResult;

		// Follows the same result bit rules as visitRecords, with results from evaluateFilter on
		// the cursor's values.
		for (i = 0, j = 0; i < this.entryCount; i++, j += anIndexEntryLen) {
			aResult = evaluateFilter(anIndex, this.nodeData, j + this.pointerSize + this.pointerSize, aMarker,
					aCursor, this.nodeType == TYPE_BRANCH);

			if ((aResult & 4) == 0
					&& this.nodeType == TYPE_BRANCH
					&& (k = ByteCodec.readIntLE(this.nodeData, j, this.pointerSize)) > 0) {

				IndexNode.getOrCreateChild(this, k, j).visitCursor(aLocator, aMarker, aCursor);
			}

			if ((aResult & 2) != 0) {
				break;
			}

			if ((aResult & 1) != 0 && this.nodeType == TYPE_LEAF) {
				k = ByteCodec.readIntLE(this.nodeData, j + this.pointerSize, this.pointerSize);

				if (k > 0) {
					aLocator.add(k);
				}
			}
		}
	}

	/**
	 * Walks the subtree depth-first, so row ids are added in key order; zero child ids and zero
	 * row ids are skipped.
	 */
	protected final void forEachEntry(IntList rowIds) throws SQLException {

		final int anIndexEntryLen = ((IndexConfig) this.index).entryLength;
		int i = 0, j = 0, k;

		for (i = 0, j = 0; i < this.entryCount; i++, j += anIndexEntryLen) {
			if (this.nodeType == TYPE_BRANCH) {
				k = ByteCodec.readIntLE(this.nodeData, j, this.pointerSize);

				if (k > 0) {
					IndexNode.getOrCreateChild(this, k, j).forEachEntry(rowIds);
				}
			} else {
				k = ByteCodec.readIntLE(this.nodeData, j + this.pointerSize, this.pointerSize);

				if (k > 0) {
					rowIds.add(k);
				}
			}
		}
	}

	protected boolean containsKey(byte[] aKey, int aRowID) throws SQLException {
		// The row id is turned into little-endian bytes once so each leaf can compare its row id
		// slot directly.
		return this.searchEntry(aKey, ByteCodec.intToBytesLE(aRowID), aRowID);
	}

	/**
	 * Looks up the entry of the given key and row id and removes it when found.
	 */
	private boolean searchEntry(byte[] aKey, byte[] aRowIDBytes, int aRowID) throws SQLException {
		// Duplicate keys may span several children, so a child that returns false lets the scan go
		// on to the next entry.
		final int anIndexEntryLen = ((IndexConfig) this.index).entryLength;
		int i = 0, j = 0, k, aResult;

		for (i = 0, j = 0; i < this.entryCount; i++, j += anIndexEntryLen) {
			aResult = ArrayUtil.compareAt(this.nodeData, j + this.pointerSize + this.pointerSize, aKey);

			// Branch keys are each child's highest key, so a child is searched when its key
			// compares non-negative to the sought key.
			if (aResult >= 0 && this.nodeType == TYPE_BRANCH
					&& (k = ByteCodec.readIntLE(this.nodeData, j, this.pointerSize)) > 0) {

				if (IndexNode.getOrCreateChild(this, k, j).searchEntry(aKey, aRowIDBytes, aRowID)) {
					return true;
				}
			}

			// A positive comparison means no later entry can hold the key.
			if (aResult > 0) {
				break;
			}

			// Only an entry whose key and row id both match is removed.
			if (aResult == 0 && ArrayUtil.compareAt(this.nodeData, j + this.pointerSize, aRowIDBytes) == 0) {

				this.removeEntry(j);

				return true;
			}
		}

		return false;
	}

	private void removeEntry(int aPosition) throws SQLException {
		final int anIndexindexEntryLen = ((IndexConfig) this.index).entryLength;

		// Shifts the later entries one slot left (entry length 16, 5 entries, removing offset 32:
		// 32 bytes move from 48 to 32).
		NumericCodec.moveBytes(this.nodeData, aPosition + anIndexindexEntryLen, aPosition, this.entryCount
				* anIndexindexEntryLen - anIndexindexEntryLen - aPosition);

		// The freed last slot is zeroed so no stale child id or row id stays in the body.
		ArrayUtil.clear(this.nodeData, this.entryCount * anIndexindexEntryLen - anIndexindexEntryLen,
				anIndexindexEntryLen);

		this.entryCount--;

		ByteCodec.writeIntLE(this.entryCount, this.header, 0, 4);

		this.modified = true;
		this.dirty = true;

		this.notifyChanged();

		// An emptied node becomes a leaf; a non-root one is also dropped from the cache and
		// unlinked from its parent, which may empty the parent in turn.
		if (this.entryCount == 0) {

			this.nodeType = TYPE_LEAF;

			if (this.parent != null) {
				// an empty child node is released and unlinked from its parent
				this.index.setPosition((int) this.address);

				this.index.removeCached(this);

				((IndexNode) this.parent).removeEntry(this.findChildSlot());
			}
		}
	}

	protected void buildFrom(ExternalSorter sorter) throws SQLException {
		int indexElementsSize = ((IndexConfig) this.index).entryLength;
		int indexElementsPerNode = ((IndexConfig) this.index).entriesPerNode;

		// Entry length and entries per node come from the index configuration.
		IndexNode.bulkLoad(this, sorter, this.index.keyLength, indexElementsSize, indexElementsPerNode);

		// The index is repositioned after the tree is rebuilt.
		this.index.seek(false);
	}

	/**
	 * Writes the sorted entries into leaf nodes and then builds the upper levels
	 * from the collected node pointers until a single root node is left.
	 */
	private static final void bulkLoad(final IndexNode anIndexNode, ExternalSorter sorter, int keyLength,
			int indexElementsSize, int indexElementsPerNode) throws SQLException {

		final DbfIndex anIndex = anIndexNode.index;

		// aValue holds one entry: child id, row id, key.
		byte[] aValue = new byte[indexElementsSize];
		BlockBuffer indexNodes = new BlockBuffer(aValue.length, sorter.getConfig(), 500);
		int aIndex = 0;
		int k;

		// The buffer has a whole page, header included, so entries start at offset 4.
		final byte[] aNodeData = new byte[anIndexNode.pageSize];

		for (int i = 0; i < sorter.getFieldCount(); i++) {
			// The key goes after the two 4-byte pointers.
			sorter.readRecordTo(i, aValue, 8);

			sorter.readTailTo(i, aValue, 4);

			// The sorter holds the row id big-endian; reversed, it is the little-endian row id that
			// leaf entries keep at offset 4.
			ArrayUtil.reverseBytes(aValue, 4, 4);

			// Row id and key are copied after the zero child id, so these nodes load as leaves.
			ArrayUtil.copy(aValue, 4, aNodeData, 4 + (aIndex++) * indexElementsSize + 4, aValue.length - 4);

			// A full leaf is written at the offset given by getCount, and an entry with its block
			// id, a zero row id and its last key, still in aValue, is queued for the next level
			// up.
			if (indexElementsPerNode == aIndex) {

				ByteCodec.writeIntLE(aIndex, aNodeData, 0, 4);

				k = anIndex.getCount();

				anIndex.getFile().writeAt(k, aNodeData);

				ArrayUtil.clearAll(aNodeData);

				ByteCodec.writeIntLE(k / anIndexNode.pageSize, aValue, 0, 4);
				ByteCodec.writeIntLE(0, aValue, 4, 4);

				indexNodes.append(aValue);

				aIndex = 0;
			}
		}

		// With no full leaf written, the single partial leaf is the whole tree and is stored at
		// this node's address as the root.
		if (indexNodes.getCount() == 0) {
			k = (int) anIndexNode.address;

			((IndexConfig) anIndex).setRootAddress((long) k);
		} else {

			// Otherwise the last partial leaf gets its own page and a pointer entry of its own.
			k = anIndex.getCount();

			ByteCodec.writeIntLE(k / anIndexNode.pageSize, aValue, 0, 4);
			ByteCodec.writeIntLE(0, aValue, 4, 4);

			indexNodes.append(aValue);
		}

		ByteCodec.writeIntLE(aIndex, aNodeData, 0, 4);

		anIndex.getFile().writeAt(k, aNodeData);

		if (indexNodes.getCount() > 0) {

			// aHalted and aStep bound the current level's pointers inside indexNodes; each pass
			// appends the next level's pointers after them.
			int aHalted = 0, aStep;

			while ((aStep = indexNodes.getCount()) > aHalted) {
				aIndex = 0;

				ArrayUtil.clearAll(aNodeData);

				for (int i = aHalted; i < aStep; i++) {

					indexNodes.readBlock(i, aValue);

					// Pointer entries are copied whole, child id included, so these nodes load as
					// branches.
					ArrayUtil.copy(aValue, 0, aNodeData, 4 + (aIndex++) * indexElementsSize, aValue.length);

					if (indexElementsPerNode == aIndex) {

						ByteCodec.writeIntLE(aIndex, aNodeData, 0, 4);

						k = anIndex.getCount();

						anIndex.getFile().writeAt(k, aNodeData);

						ArrayUtil.clearAll(aNodeData);

						ByteCodec.writeIntLE(k / anIndexNode.pageSize, aValue, 0, 4);

						indexNodes.append(aValue);

						aIndex = 0;
					}
				}

				// A level that filled no node fits in one, and that node becomes the root at this
				// node's address, which ends the loop. With 10 per node and 245 rows: 25 leaves,
				// then 3 branches, then the root.
				if (aStep == indexNodes.getCount()) {
					k = (int) anIndexNode.address;

					((IndexConfig) anIndex).setRootAddress((long) k);
				} else {

					k = anIndex.getCount();

					ByteCodec.writeIntLE(k / anIndexNode.pageSize, aValue, 0, 4);
					ByteCodec.writeIntLE(0, aValue, 4, 4);

					indexNodes.append(aValue);
				}

				ByteCodec.writeIntLE(aIndex, aNodeData, 0, 4);

				anIndex.getFile().writeAt(k, aNodeData);

				aHalted = aStep;
			}
		}

		indexNodes.release();
	}

	protected boolean insertKey(byte[] aKey, int aRowID) throws SQLException {
		final int anIndexEntryLen = ((IndexConfig) this.index).entryLength;
		final int anIndexElementsPerNode = ((IndexConfig) this.index).entriesPerNode;
		// The compare type depends on uniqueness; the loop stops at the first entry whose result
		// has bit 1 set.
		final int aCompareType = this.index.isUnique() ? 34 : 32;

		int aResult = -1;
		int j = 0;
		int i;

		for (i = 0; i < this.entryCount; i++) {
			aResult = ArrayUtil.compareRange(this.nodeData, j + this.pointerSize + this.pointerSize,
					this.index.keyLength, aKey);

			if ((Bits.ordinaryResult(aResult, aCompareType) & 1) != 0) {
				break;
			}

			j += anIndexEntryLen;
		}

		if (this.nodeType == TYPE_LEAF) {
			// A leaf inserts at offset j unless the index is unique and the last comparison gave
			// 0, Integer.MAX_VALUE or Integer.MIN_VALUE.
			if (aResult != 0 && aResult != Integer.MAX_VALUE && aResult != Integer.MIN_VALUE
					|| !this.index.isUnique()) {

				this.insertAt(j, aKey, aRowID);

				return true;
			}

			// For index type 2 such a duplicate is refused without an error.
			if (this.index.type == 2) {
				return false;
			}

			throw SQLState.SQLException(new StringBuffer().append("Failed to insert a duplicate key of Record ")
					.append(aRowID).toString(), 143360);
		}

		// No entry stopped the scan, so the key goes under the last child.
		if (i == this.entryCount) {
			i--;

			j -= anIndexEntryLen;

			// the new key is beyond the last entry, so the last entry's key is raised
			if (aResult != 0) {
				ArrayUtil.copyInto(aKey, this.nodeData, j + this.pointerSize + this.pointerSize,
						this.index.keyLength);

				this.dirty = true;

				this.notifyChanged();
			}
		}

		final int aChildBlockId = ByteCodec.readIntLE(this.nodeData, j, this.pointerSize);

		if (aChildBlockId > 0) {
			IndexNode aChildIndexBlock = IndexNode.getOrCreateChild(this, aChildBlockId, j);

			// When both this node and the target child are full, half of this node is pushed down
			// a level and the insert restarts one level up, since offsets here changed.
			if (aChildIndexBlock.entryCount == anIndexElementsPerNode && this.entryCount >= anIndexElementsPerNode) {

				this.pushDownHalf(j);

				return (this.parent == null ? this : (IndexNode) this.parent).insertKey(aKey, aRowID);
			}

			return aChildIndexBlock.insertKey(aKey, aRowID);
		}

		return false;
	}

	/**
	 * Inserts an entry at the given offset, splitting this node when it is full.
	 */
	private void insertAt(int aPosition, byte[] aKey, int aPointer) throws SQLException {
		final int anIndexEntryLen = ((IndexConfig) this.index).entryLength;
		final int anIndexElementsPerNode = ((IndexConfig) this.index).entriesPerNode;
		// Leaves store the pointer in the row id slot at offset 4; branches store it in the child
		// id slot at offset 0.
		final int leave = this.nodeType == TYPE_LEAF ? 4 : 0;

		if (anIndexElementsPerNode > this.entryCount) {

			// Shifts the entries from aPosition one slot right to open a gap.
			NumericCodec.moveBytes(this.nodeData, aPosition, aPosition + anIndexEntryLen, this.entryCount
					* anIndexEntryLen - aPosition);

			ByteCodec.writeIntLE(aPointer, this.nodeData, aPosition + leave, this.pointerSize);

			ArrayUtil.copyInto(aKey, this.nodeData, aPosition + this.pointerSize + this.pointerSize,
					this.index.keyLength);

			this.entryCount++;

			ByteCodec.writeIntLE(this.entryCount, this.header, 0, 4);

			this.modified = true;
			this.dirty = true;

			this.notifyChanged();
		} else {

			// A full node is split first, and the insert is then repeated from the parent, because
			// the target entry may now be in the new node.
			this.splitNode(aPosition);

			(this.parent == null ? this : (IndexNode) this.parent).insertKey(aKey, aPointer);
		}
	}

	/**
	 * Moves the entries after the split point into a new node; a root node
	 * becomes a branch over two new nodes.
	 */
	private void splitNode(int aPosition) throws SQLException {
		DbfIndex anIndex = this.index;
		final int anIndexEntryLen = ((IndexConfig) anIndex).entryLength;
		final int anIndexElementsPerNode = ((IndexConfig) anIndex).entriesPerNode;

		// aSplit is the entry index of the insert point, moved off the ends so both halves keep
		// entries (10 entries, offset 48 with length 16: index 3 becomes 4, and 6 entries move).
		int aSplit = aPosition / anIndexEntryLen;

		if (aSplit == 0) {
			aSplit++;
		} else if (aSplit == this.entryCount) {
			aSplit--;
		} else if (aSplit < this.entryCount - 1) {
			aSplit++;
		}

		int aMovedCount = this.entryCount - aSplit;

		byte[] aMoved = new byte[this.nodeData.length];

		ArrayUtil.copy(this.nodeData, aSplit * anIndexEntryLen, aMoved, 0, aMovedCount * anIndexEntryLen);

		// The header briefly holds the moved count for writing the new node, then is reset.
		ByteCodec.writeIntLE(aMovedCount, this.header, 0, 4);

		int aMovedAddress = anIndex.getCount();

		anIndex.getFile().writePairAt(aMovedAddress, this.header, aMoved);

		ArrayUtil.clear(this.nodeData, aSplit * anIndexEntryLen, aMovedCount * anIndexEntryLen);

		// A root keeps its address, so its kept half also moves to a new page and the root becomes
		// a branch with two entries.
		if (this.parent == null) {
			ByteCodec.writeIntLE(aSplit, this.header, 0, 4);

			int aKeptAddress = anIndex.getCount();

			anIndex.getFile().writePairAt(aKeptAddress, this.header, this.nodeData);

			this.entryCount = 2;
			this.nodeType = TYPE_BRANCH;

			ByteCodec.writeIntLE(aKeptAddress / this.pageSize, this.nodeData, 0, this.pointerSize);
			ByteCodec.writeIntLE(0, this.nodeData, this.pointerSize, this.pointerSize);

			// The kept half's last key is copied to entry 0 before entry 1's key is overwritten,
			// since it may sit in entry 1.
			ArrayUtil.copy(this.nodeData, (aSplit - 1) * anIndexEntryLen + this.pointerSize + this.pointerSize,
					this.nodeData, this.pointerSize + this.pointerSize, anIndex.keyLength);

			ByteCodec.writeIntLE(aMovedAddress / this.pageSize, this.nodeData, anIndexEntryLen, this.pointerSize);
			ByteCodec.writeIntLE(0, this.nodeData, anIndexEntryLen + this.pointerSize, this.pointerSize);

			ArrayUtil.copy(aMoved, (aMovedCount - 1) * anIndexEntryLen + this.pointerSize + this.pointerSize,
					this.nodeData, anIndexEntryLen + this.pointerSize + this.pointerSize, anIndex.keyLength);

			ArrayUtil.clear(this.nodeData, 2 * anIndexEntryLen, (aSplit - 2) * anIndexEntryLen);
		} else {
			// Otherwise the parent entry for this node takes the kept half's last key, and a new
			// parent entry just after it points to the moved half, which may split the parent too.
			int aSlot = this.findChildSlot();

			ArrayUtil.copy(this.nodeData, (aSplit - 1) * anIndexEntryLen + this.pointerSize + this.pointerSize,
					((IndexNode) this.parent).nodeData, aSlot + this.pointerSize + this.pointerSize,
					anIndex.keyLength);

			((IndexNode) this.parent).dirty = true;

			((IndexNode) this.parent).notifyChanged();

			byte[] aLastKey = ArrayUtil.slice(aMoved, (aMovedCount - 1) * anIndexEntryLen + this.pointerSize
					+ this.pointerSize, anIndex.keyLength);

			((IndexNode) this.parent).insertAt(aSlot + anIndexEntryLen, aLastKey, aMovedAddress / this.pageSize);

			this.entryCount = aSplit;
		}

		ByteCodec.writeIntLE(this.entryCount, this.header, 0, 4);

		this.modified = true;
		this.dirty = true;

		this.notifyChanged();
	}

	/**
	 * Moves one part of this node's entries into a new child node and puts an
	 * entry pointing to that child in their place.
	 */
	private void pushDownHalf(int aPosition) throws SQLException {
		final int anIndexEntryLen = ((IndexConfig) this.index).entryLength;
		DbfIndex anIndex = this.index;

		// Entries past the target move down when it is in the first half; otherwise the entries
		// before it move down.
		int aSplit = aPosition / anIndexEntryLen;

		// Example with 10 entries: target 2 moves entries 3 to 9 into a child, and entry 3 becomes
		// its pointer, leaving 4 entries.
		if (aSplit < this.entryCount / 2) {
			aSplit++;

			int aMovedCount = this.entryCount - aSplit;

			byte[] aMoved = new byte[this.nodeData.length];

			ArrayUtil.copy(this.nodeData, aSplit * anIndexEntryLen, aMoved, 0, aMovedCount * anIndexEntryLen);

			ByteCodec.writeIntLE(aMovedCount, this.header, 0, 4);

			int aMovedAddress = anIndex.getCount();

			anIndex.getFile().writePairAt(aMovedAddress, this.header, aMoved);

			ArrayUtil.clear(this.nodeData, aSplit * anIndexEntryLen, aMovedCount * anIndexEntryLen);

			// The pointer entry gets a zero row id and the moved node's last key, as branch
			// entries need.
			ByteCodec.writeIntLE(aMovedAddress / this.pageSize, this.nodeData, aSplit * anIndexEntryLen,
					this.pointerSize);
			ByteCodec.writeIntLE(0, this.nodeData, aSplit * anIndexEntryLen + this.pointerSize, this.pointerSize);

			ArrayUtil.copy(aMoved, (aMovedCount - 1) * anIndexEntryLen + this.pointerSize + this.pointerSize,
					this.nodeData, aSplit * anIndexEntryLen + this.pointerSize + this.pointerSize, anIndex.keyLength);

			this.entryCount = aSplit + 1;
		} else {
			// Example with 10 entries: target 7 moves entries 0 to 6 into a child, and the 3 kept
			// entries shift to slots 1 to 3 behind a new pointer at slot 0.
			int aKeptCount = this.entryCount - aSplit;

			byte[] aMoved = new byte[this.nodeData.length];

			ArrayUtil.copy(this.nodeData, 0, aMoved, 0, aSplit * anIndexEntryLen);

			ByteCodec.writeIntLE(aSplit, this.header, 0, 4);

			int aMovedAddress = anIndex.getCount();

			anIndex.getFile().writePairAt(aMovedAddress, this.header, aMoved);

			// Kept entries move to start at slot 1, leaving slot 0 free for the pointer to the new
			// child.
			NumericCodec.moveBytes(this.nodeData, aSplit * anIndexEntryLen, anIndexEntryLen, aKeptCount
					* anIndexEntryLen);

			ArrayUtil.clear(this.nodeData, (aKeptCount + 1) * anIndexEntryLen, (aSplit - 1) * anIndexEntryLen);

			ByteCodec.writeIntLE(aMovedAddress / this.pageSize, this.nodeData, 0, this.pointerSize);
			ByteCodec.writeIntLE(0, this.nodeData, this.pointerSize, this.pointerSize);

			ArrayUtil.copy(aMoved, (aSplit - 1) * anIndexEntryLen + this.pointerSize + this.pointerSize,
					this.nodeData, this.pointerSize + this.pointerSize, anIndex.keyLength);

			this.entryCount = aKeptCount + 1;
		}

		ByteCodec.writeIntLE(this.entryCount, this.header, 0, 4);

		this.modified = true;
		this.dirty = true;

		this.notifyChanged();
	}
}
