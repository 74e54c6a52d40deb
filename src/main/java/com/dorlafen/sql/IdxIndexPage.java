package com.dorlafen.sql;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.BlockBuffer;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;

/**
 * This class represents an index page to an index table. IdxIndexPage supports
 * multilevel B+tree structure.
 * 
 */
class IdxIndexPage extends IndexNode {

	// store the header (12 bytes) of this page
	// [flags(2)][slots(2)][pPage(4)][nPage(4)]
	protected byte[] header;
	/**
	 * Header and data are tracked apart, so flush writes only the part that changed.
	 */
	protected boolean headerDirty = false;

	// store the slot information of this page
	protected byte[] data;
	protected boolean dataDirty = false;

	// slots information
	protected int count = 0;

	// size in bytes of a stored file pointer
	protected short pointerSize = 4;

	// -------------------------------------------
	// Values of page type
	protected static final int NODE_NONE = 0;
	/**
	 * Flags are bits: a page can be root and leaf at once, as the single page of a small
	 * bulk-loaded index is.
	 */
	protected static final int NODE_ROOT = 1;
	protected static final int NODE_LEAF = 2;

	private int slot;
	private int flags = NODE_NONE;
	/**
	 * Sibling links hold page positions; -1 is written where a page has no neighbour.
	 */
	private int prevPage = NODE_NONE;
	private int nextPage = NODE_NONE;

	/**
	 * This method will force flush all modified values to the physical table.
	 */
	protected final boolean flush() throws SQLException {
		PageFile table = (PageFile) this.table;
		// The result is true when the table's flushIfDirty reports true or this page writes
		// anything.
		boolean wasDirty = table.flushIfDirty(headerDirty || dataDirty);

		if (headerDirty && dataDirty) {
			// Data sits on disk right after the header, so both go out in one call when both
			// changed.
			table.index.writePairAt(position, header, data);

			headerDirty = false;
			dataDirty = false;
			wasDirty = true;
		} else if (headerDirty) {
			table.index.writeAt(position, header);

			headerDirty = false;
			wasDirty = true;
		} else if (dataDirty) {
			// Data alone starts right after the 12-byte header.
			table.index.writeAt(position + header.length, data);

			dataDirty = false;
			wasDirty = true;
		}

		return wasDirty;
	}

	/**
	 * Find the current slot position in his parent.
	 */
	private final int findSlot() throws SQLException {
		// Only a non-root page has an entry in a parent; without one the index must be rebuilt
		// (code 143360).
		if (parent == null)
			throw SQLState.SQLException("Please reindex index expression "
					+ table.value
					+ ": Failed to find his parent node for a child "
					+ "index node at:" + position, 143360);

		IdxIndexPage parentPage = (IdxIndexPage) parent;

		// slot is a byte offset into the parent's data, and the child pointer follows the key at
		// slot + precision. The cached slot is tried first, since entries shift when the parent
		// inserts or removes.
		if ((slot < parentPage.count)
				&& (position == ByteCodec.readPointer(parentPage.data, slot
						+ table.precision, parentPage.pointerSize))) {
			return slot;
		}

		// The position is turned into bytes so it can be compared against the stored child
		// pointers byte for byte.
		byte[] target = ByteCodec.toBytes((int) position);

		slot = 0;
		for (int i = 0; i < parentPage.count; i++) {
			if (ArrayUtil.compareKeys(parentPage.data, slot + table.precision,
					parentPage.pointerSize, target) == 0)
				return slot;

			// Advance one entry: the key, then the pointer.
			slot += table.precision + parentPage.pointerSize;
		}

		throw SQLState.SQLException("Please reindex index expression "
				+ table.value
				+ ": Failed to find a child node at:" + position
				+ " in his parent node.", 143360);
	}

	protected IdxIndexPage(PageFile pageFile) throws SQLException {
		// The root has no parent and is read from pageFile.rootPage.
		super(pageFile, null, pageFile.rootPage);
		readHeader();
	}

	private static IdxIndexPage getOrCreateChild(IdxIndexPage parent, int position,
			int slot) throws SQLException {
		// Pages come from the table's cache, so a page reached twice is the same object with
		// shared dirty flags and slot.
		IndexNode node = parent.table.getCached(parent, position);
		if (node == null) {
			node = new IdxIndexPage(parent, position, slot);
			parent.table.putCached(node);
		}

		return (IdxIndexPage) node;
	}

	/**
	 * Get a child node from its parent.
	 * 
	 * @param parent
	 *            Reference to the parent node.
	 * @param position
	 *            Node position in the physical table.
	 * @param slot
	 *            Offset of the entry for this node in the parent node.
	 */
	private IdxIndexPage(IdxIndexPage parent, int position, int slot)
			throws SQLException {
		super(parent.table, parent, position);
		// The byte offset of this page's entry in the parent, which findSlot tries first.
		this.slot = slot;
		readHeader();
	}

	/**
	 * Read header of this index page.
	 */
	protected void readHeader() throws SQLException {
		header = new byte[12];
		// The data buffer is the page less its 12-byte header; a 512-byte page, for example,
		// leaves 500 bytes for entries.
		data = new byte[table.getPageSize() - header.length];

		((PageFile) table).index.readPairAt(position, header, data);

		flags = ByteCodec.readInt(header, 0, 2);
		count = ByteCodec.readInt(header, 2, 2);
		prevPage = ByteCodec.readInt(header, 4, 4);
		nextPage = ByteCodec.readInt(header, 8, 4);
	}

	protected final static int search(PageFile pageFile, byte[] key,
			int keyOffset, int keyLength, byte[][] bounds,
			SqlExpression expr, boolean firstOnly) throws SQLException {

		// The search starts at the middle bound; with 5 bounds, for example, mid is 2, lo 0 and hi
		// 4.
		return searchRange(pageFile, key, keyOffset, keyLength, bounds, expr,
				(bounds.length - 1) / 2, 0, bounds.length - 1, firstOnly);
	}

	// Result bits: 1 the key matches, 2 no following key can match,
	// 4 the key lies before the searched range.
	private final static int searchRange(PageFile pageFile, byte[] key,
			int keyOffset, int keyLength, byte[][] bounds,
			SqlExpression expr, int mid, int lo, int hi, boolean firstOnly)
			throws SQLException {

		// opCode 99 matches every key.
		if (expr.opCode == 99)
			return 1;

		// For opCode 96, bounds[mid] keeps the last distinct key seen, so a repeat of that key
		// reports no match; the firstOnly flag, used when walking inner nodes, skips this check.
		if (expr.opCode == 96) {
			if (firstOnly) {
				return 1;
			}

			if (bounds[mid] == null) {
				bounds[mid] = ArrayUtil.copyOfRange(key, keyOffset, keyLength);

				return 1;
			} else {
				if (ArrayUtil.compareKeys(key, keyOffset, keyLength,
						bounds[mid]) == 0)
					return 0;

				// find a larger partial pre-key for this node.
				ArrayUtil.copyRange(key, keyOffset, bounds[mid], 0, keyLength);

				return 1;
			}
		}

		// The cases below accept Integer.MAX_VALUE from compareKeys as a match alongside 0.
		int cmp = ArrayUtil.compareKeys(key, keyOffset, keyLength, bounds[mid]);

		switch (expr.opCode) {
		case 38: {
			// A full-length exact match counts as a hit; a prefix or sentinel result is tested
			// with LIKE.
			if ((cmp == 0) && (keyLength == pageFile.precision))
				return 1;
			else if ((cmp == 0) || (cmp == Integer.MAX_VALUE)) {
				Boolean found = SqlExpression.matchLike(ArrayUtil.toKey(
						ArrayUtil.copyOfRange(key, keyOffset, keyLength),
						(byte) 0), (Object[]) expr.right, 32, null);
				// matchLike may return null, which counts as no match.
				if ((found instanceof Boolean) && (found.booleanValue()))
					return 1;

				return 0;
			}

			// A key past the bound ends the scan (bit 2), since later keys are larger.
			if (cmp > 0)
				return 2;

			// A key below the bound lies before the range (bit 4).
			return 4;
		}
		case 41: {
			if ((cmp == 0) || (cmp == Integer.MAX_VALUE))
				return 1;

			// The bounds are checked in order; only after the last bound does a key at or below it
			// count as a match.
			if (mid < hi) {
				if (cmp >= 0) {
					return searchRange(pageFile, key, keyOffset, keyLength,
							bounds, expr, (mid + 1), lo, hi, firstOnly);
				}

				return 4;
			}

			if (cmp <= 0)
				return 1;

			return 2;
		}
		case 40: {
			if ((cmp == 0) || (cmp == Integer.MAX_VALUE))
				return 1;

			if ((cmp > 0) || (cmp < 0)) {
				if (cmp > 0) {
					lo = mid + 1;
				} else {
					hi = mid - 1;
				}

				// The bounds are probed by binary search, and a key that lands between two bounds,
				// not on either end, gives no match without ending the scan.
				int next = (lo + hi) / 2;
				if ((lo <= hi) && (next != mid)) {
					return searchRange(pageFile, key, keyOffset, keyLength,
							bounds, expr, next, lo, hi, firstOnly);
				}

				// A key above the highest bound ends the scan (2) and one below the lowest lies
				// before the range (4); between bounds it merely doesn't match (0).
				if (cmp > 0) {
					if (mid < (bounds.length - 1))
						return 0;

					return 2;
				}

				if (mid > 0)
					return 0;

				return 4;
			}

			return 1;
		}
		}

		return Bits.ordinaryResult(cmp, expr.opCode);
	}

	/**
	 * Get all references of an index page.
	 */
	protected final void visitAll(IntList list) throws SQLException {
		int entrySize = ((PageFile) table).entrySize;
		int off = 0;

		if ((flags & NODE_LEAF) != NODE_NONE) {
			for (int i = 0; i < count; i++) {
				int ptr = ByteCodec.readPointer(data, off + table.precision,
						pointerSize);
				// Only positive pointers are collected.
				if (ptr > 0)
					list.add(ptr);

				off += entrySize;
			}
		} else {
			for (int i = 0; i < count; i++) {
				int pos = ByteCodec.readPointer(data, off + table.precision,
						pointerSize);

				// off is passed as the child's slot, its byte offset in this page.
				IdxIndexPage next = getOrCreateChild(this, pos, off);
				next.visitAll(list);

				off += entrySize;
			}
		}
	}

	protected void scanWithCondition(IndexProcedure procedure,
			SqlExpression expr, byte[][] bounds) throws SQLException {

		int off = 0;
		PageFile table = (PageFile) this.table;
		int entrySize = table.entrySize;

		if ((flags & NODE_LEAF) != 0) {
			int start = 0, end = count;

			// opCode 37 starts at the first slot not below bounds[0], and a unique full-length key
			// visits at most one slot.
			if (expr.opCode == 37) {
				start = ArrayUtil
						.binarySearch(data, 0, count, entrySize, bounds[0]);
				// binarySearch returns -1 minus the insertion point when the key is absent; this
				// restores the insertion point.
				if (start < 0)
					start = -1 - start;

				if (table.isUnique() && (start < count)
						&& (table.precision == bounds[0].length))
					end = start + 1;

				// off moves to the first slot examined; the loop then steps one entry at a time
				// (precision plus pointerSize).
				off += start * entrySize;
			}

			for (int i = start; i < end; i++) {
				int result = search(table, data, off, table.precision, bounds,
						expr, false);

				// next is the offset of the row pointer that follows the key.
				int next = off + table.precision;

				// Bit 2 means no later key can match, so the rest of this leaf is skipped.
				if ((result & 2) != 0) {
					// Done on this page.
					// All keys are in ascending order on the same physical page
					return;
				}

				if ((result & 1) != 0) {
					int ptr = ByteCodec.readPointer(data, next, pointerSize);
					// Zero or negative pointers are not reported.
					if (ptr > 0)
						procedure.add(ptr);
				}

				off = next + pointerSize;
			}
		} else {
			int start = 0, end = count;

			if (expr.opCode == 37) {
				start = ArrayUtil
						.binarySearch(data, 0, count, entrySize, bounds[0]);

				if (start < 0)
					start = -1 - start;

				if (table.isUnique() && (start < count)
						&& (table.precision == bounds[0].length))
					end = start + 1;

				off = start * entrySize;
			}

			for (int i = start; i < end; i++) {
				// Separators are searched with firstOnly set, so opCode 96 neither records them as
				// seen keys nor rejects them.
				int result = search(table, data, off, table.precision, bounds,
						expr, true);

				// Bit 4 means the separator is below the range, so the child holds only smaller
				// keys and is skipped.
				if ((result & 4) == 0) {
					IdxIndexPage pNode = getOrCreateChild(this, ByteCodec
							.readPointer(data, off + table.precision,
									pointerSize), off);

					pNode.scanWithCondition(procedure, expr, bounds);

					// The child was scanned before this break, since a separator is the highest
					// key of its child and a bit-2 separator's child can still hold keys in range.
					if ((result & 2) != 0) {
						// Done on all pages.
						// Since all children are in ascending order
						break;
					}
				}

				off += entrySize;
			}
		}
	}

	/**
	 * Insert a reference to the index table.
	 */
	protected boolean insert(byte[] key, int value)
			throws SQLException {
		int entrySize = ((PageFile) table).entrySize;
		boolean isLeaf = (flags & NODE_LEAF) != NODE_NONE;

		int idx;
		int cmp;

		// A unique index seeks the upper insertion point and a non-unique one the lower. For a
		// non-unique index cmp stays 1, so the duplicate check below never fires.
		if (table.isUnique()) {
			idx = ArrayUtil.binarySearchUpper(data, 0, count, entrySize, key);
			cmp = 0;
		} else {
			idx = ArrayUtil.binarySearchLower(data, 0, count, entrySize, key);
			cmp = 1;
		}

		// A negative result encodes the insertion point as -1 - idx; -3, for example, gives slot
		// 2.
		if (idx < 0) {
			idx = -1 - idx;
			cmp = 1;
		}

		int off = idx * entrySize;
		// cmp2 is computed only for a unique index past slot 0; otherwise it stays -1.
		int cmp2 = -1;

		if ((idx > 0) && (table.isUnique())) {
			// Get result of comparing the key with the slot at the previous
			// one.
			cmp2 = ArrayUtil.compareKeys(data, off - entrySize, table.precision,
					key);

			if (idx == count) {
				// cmp2 will be used inside the internal node.
				cmp = cmp2;
			}
		}

		if (isLeaf) {
			// For unique indexes, a zero result and the two extreme sentinel results from the
			// comparison are all treated as a duplicate key.
			if (((cmp == 0) || (cmp == Integer.MAX_VALUE)
					|| (cmp == Integer.MIN_VALUE)) && (table.isUnique())) {
				// A UNIQUE index (type 2) drops a duplicate silently by returning false; a
				// candidate key (type 4) raises an error.
				if (table.type == 2)
					return false;

				throw SQLState.SQLException(
						"Failed to insert a duplicate key of Record " + value,
						143360);
			}

			insertAt(off, key, value);

			return true;
		}

		// An inner node with no entries gets a fresh leaf holding the key, which completes the
		// insert.
		if (count == 0) {
			// newPage writes a leaf holding the key and row pointer; the entry here takes the same
			// key and points at that leaf.
			insertAt(off, key, newPage(NODE_LEAF, key, value, -1, -1));

			return true;
		}

		// For a unique index whose key sorts after every entry here, step back to the last child,
		// so the new key descends through the rightmost child rather than past the end.
		if ((idx == count) && (cmp == 0)) {
			idx--;
			off -= entrySize;
		}

		IdxIndexPage node;

		// idx equal to count means the key is larger than every separator here; each separator is
		// an upper bound, so the last key on the rightmost path is raised to the new key at every
		// level before descending.
		if (idx >= count) {
			node = this;

			// Need to insert key of the new value to the rightmost leaf.
			// To simplify insertion, we only need to add the key to every
			// parent node for the last child node.
			while (true) {
				int lastOff = (node.count - 1)
						* (table.precision + node.pointerSize);

				// Replace the last key with the new key.
				ArrayUtil.copyInto(key, node.data, lastOff, table.precision);

				node.dataDirty = true;
				// Each raised separator is written at once, before moving down a level.
				node.flush();

				node = getOrCreateChild(node, ByteCodec.readPointer(node.data,
						lastOff + table.precision, node.pointerSize), lastOff);

				// Stop at a leaf or an empty child; the recursive insert below then places the key
				// there.
				if ((node.count == 0) || ((node.flags & NODE_LEAF) != 0)) {
					break;
				}
			}
		} else {
			node = getOrCreateChild(this, ByteCodec.readPointer(data, off
					+ table.precision, pointerSize), off);

			// With duplicates allowed, an equal key may already sit at the end of the previous
			// child; if the chosen child starts with a larger key, the previous child is used so
			// equal keys stay contiguous.
			if ((cmp > 0) && (cmp2 == 0)
					&& (ArrayUtil.compareKeys(node.data, 0, table.precision,
							key) > 0)) {
				// The key equals the previous key, so insert into the
				// previous child node.
				int lastOff = (off - entrySize);

				node = getOrCreateChild(this, ByteCodec.readPointer(data,
						lastOff + table.precision, pointerSize), lastOff);
			}
		}

		// The insert recurses down to a leaf, which checks duplicates and writes the entry.
		return node.insert(key, value);
	}

	/**
	 * Insert a key-value pair at a specified offset of the node, splitting
	 * the node when it is full. [key(n)], [ptr(4)]
	 */
	private void insertAt(int off, byte[] key, int value)
			throws SQLException {
		int entrySize = ((PageFile) table).entrySize;

		// There is room while count is below the page capacity entryCount.
		if (((PageFile) table).entryCount > count) {
			// The used bytes from off on shift right by one entry; with count 5, entrySize 12 and
			// off 24, that is 5 * 12 - 24 = 36 bytes.
			NumericCodec.moveBytes(data, off, off + entrySize, count
					* entrySize - off);

			ArrayUtil.copyInto(key, data, off, table.precision);
			ByteCodec.writePointer(value, data, off + table.precision, pointerSize);

			count = count + 1;

			// The count is stored in 2 bytes at offset 2 of the header, so it must stay below
			// 65536.
			ByteCodec.writeInt(count, header, 2, 2);

			headerDirty = true;
			dataDirty = true;

			flush();
			return;
		}

		splitNode(off);

		// After a node is split, we need to search again for the value.
		IdxIndexPage pPage = (parent == null ? this : (IdxIndexPage) parent);

		// A root that splits keeps its position and now holds both halves, so inserting from it
		// reaches the right one.
		pPage.insert(key, value);
	}

	/**
	 * Split the data in the current slots. Keys are searched again for its
	 * PageData.
	 */
	private void splitNode(final int off) throws SQLException {
		PageFile table = (PageFile) this.table;
		int entrySize = table.entrySize;
		// oldCount is the page capacity, used to tell whether the parent is full.
		int oldCount = table.entryCount;

		// The split point comes from the insertion slot, kept strictly inside the node so both
		// halves are non-empty. For example, with count 30 and insertion at slot 25, 25 > 20, so
		// split becomes 20 and 10 entries move out.
		int split = off / entrySize;
		if (split == 0)
			split += 1;
		else if (split == count)
			split -= 1;
		else if (split > (count * 2 / 3))
			split = (count * 2 / 3);
		else if (split > (count / 3))
			split = (count / 2);
		else
			split = (count / 3);

		int moved = (count - split);

		// For the new split-off node.
		byte[] spill = new byte[data.length];

		ArrayUtil.copyRange(data, split * entrySize, spill, 0, moved
				* entrySize);

		// The moved entries are zeroed, so this page keeps only its first split entries.
		ArrayUtil.clearRange(data, split * entrySize, moved * entrySize);

		boolean isRoot = ((flags & NODE_ROOT) != 0);
		if (isRoot) {
			// Clear the root flag of this node.
			this.flags = (this.flags & 0xFFFE);

			// 0xFFFE clears the root bit and keeps the leaf bit; the spilled half, written with
			// this header, takes the cleared flags too.
			ByteCodec.writeInt(flags, header, 0, 2);
		}

		// newSlot receives the upper half; the lower half stays at this page, or moves to ePage
		// for a root.
		int newSlot = table.allocateSlot();
		int ePage;

		// A root has no parent to take a new separator, so a second page is allocated to receive
		// the old root content, and this page then becomes the root above both halves.
		if (parent == null) {
			ePage = table.allocateSlot();
		} else {
			ePage = (int) position;
			// A non-root page stays in place as the lower half, and its cache entry at that
			// position is dropped.
			table.removeCachedAt(position);
		}

		// The upper half keeps this page's flags and its old next link still in the header, takes
		// moved as its count and ePage as its previous page; the old next page's prev is then
		// pointed at newSlot.
		ByteCodec.writeInt(moved, header, 2, 2);
		// The spilled half is written with the same header buffer, so its count and previous link
		// are set first; the header is restored for this page right afterwards.
		ByteCodec.writeInt(ePage, header, 4, 4); // Previous page of the new node

		// Write to the new slot.
		table.index.writePairAt(newSlot, header, spill);

		// Modify the pointer of the following nodes.
		updatePointer(nextPage, newSlot, true);

		count = split;
		ByteCodec.writeInt(count, header, 2, 2);
		ByteCodec.writeInt(prevPage, header, 4, 4);

		// This page now links forward to its new upper half.
		nextPage = newSlot;
		ByteCodec.writeInt(nextPage, header, 8, 4);

		// For a root the lower half moved to ePage, so the previous page's next link is redirected
		// to it.
		if (ePage != position) {
			updatePointer(prevPage, ePage, false);
		}

		// When the parent is already full, it is rebalanced before the separator insert below, and
		// the returned offset becomes this node's slot in the parent.
		if (parent != null) {
			if (oldCount == ((IdxIndexPage) parent).count) {
				// The parent node is full.
				slot = ((IdxIndexPage) parent).rebalance(findSlot());
			}
		}

		if (parent == null) {
			// Move the old root content to a new page and turn this page into
			// a root with two children.
			table.index.writePairAt(ePage, header, data);

			// Each root entry takes the last key of one half; with split 20, for example, the left
			// key sits at 19 * entrySize in data.
			initRootPair(this, NODE_ROOT, data, (split - 1) * entrySize,
					ePage, spill, (moved - 1) * entrySize, newSlot);
		}

		// Write the adjusted info for the current page.
		headerDirty = true;
		dataDirty = true;

		flush();

		if (parent != null) {
			// findSlot runs after any rebalance, so it finds this page wherever its entry moved.
			// The new page's entry goes one entry later, at parentSlot + entrySize, and that
			// insert may split the parent in turn.
			int parentSlot = findSlot();

			// Replace the old key for this page in parent.
			ArrayUtil.copyRange(data, (split - 1) * entrySize,
					((IdxIndexPage) parent).data, parentSlot,
					table.precision);

			// The last key in the spill becomes the key of the new page in
			// the parent node.
			byte[] pKey = ArrayUtil
					.copyOfRange(spill, (moved - 1) * entrySize,
							table.precision);

			((IdxIndexPage) parent).insertAt(parentSlot + entrySize, pKey,
					newSlot);
		}
	}

	private int rebalance(int off) throws SQLException {
		PageFile table = (PageFile) this.table;
		int entrySize = table.entrySize;
		int oldCount = table.entryCount;

		// off is the child's byte offset in this page; split is its entry index.
		int split = off / entrySize;

		// For the new split-off node.
		byte[] spill = new byte[data.length];

		// Find a new slot for the new split-off node
		int newSlot = table.allocateSlot();

		int moved;
		int spillCount;
		int prev = -1;
		int next = -1;

		// The half that is moved out depends on which side of the midpoint the child slot lies, so
		// that offset stays valid for the caller.
		if (split < (count / 2)) {
			// The child's entry stays here, and only the entries after it move out.
			split += 1;

			moved = (count - split);

			ArrayUtil.copyRange(data, split * entrySize, spill, 0, moved
					* entrySize);

			ArrayUtil.clearRange(data, split * entrySize, moved * entrySize);

			spillCount = moved;

			// With no room in the parent, the new page is reached through an extra entry appended
			// here: the spill's last key with a pointer to newSlot.
			if ((parent == null) || (oldCount == ((IdxIndexPage) parent).count)) {
				// No room in the parent node: link the new node from the
				// last entry of this node.
				ArrayUtil.copyRange(spill, (moved - 1) * entrySize, data, split
						* entrySize, table.precision);

				ByteCodec.writePointer(newSlot, data, split * entrySize
						+ table.precision, pointerSize);

				// The count includes the extra linking entry.
				count = split + 1;
			} else {
				// This page's last remaining key replaces its separator in the parent, and the new
				// page is entered right after it.
				ArrayUtil.copyRange(data, (split - 1) * entrySize,
						((IdxIndexPage) parent).data, findSlot(),
						table.precision);

				byte[] pKey = ArrayUtil.copyOfRange(spill, (moved - 1)
						* entrySize, table.precision);

				((IdxIndexPage) parent).insertAt(findSlot() + entrySize, pKey,
						newSlot);

				count = split;
			}
		} else {
			// Entries before the child (split of them) go to the new page; the child and the
			// entries after it stay.
			moved = count - split;

			ArrayUtil.copyRange(data, 0, spill, 0, split * entrySize);

			spillCount = split;

			// When the parent still has room, the left part moves to the new page and the parent
			// gets its last key, so the returned offset becomes 0.
			if ((parent != null) && (oldCount != ((IdxIndexPage) parent).count)) {
				// The begin key should be put to the parent.

				// Move all data after the insertion point.
				NumericCodec.moveBytes(data, split * entrySize, 0, moved
						* entrySize);

				ArrayUtil.clearRange(data, moved * entrySize, split * entrySize);

				count = moved;

				byte[] pKey = ArrayUtil.copyOfRange(spill, (split - 1)
						* entrySize, table.precision);

				((IdxIndexPage) parent).insertAt(findSlot(), pKey, newSlot);

				off = 0;
			} else {
				// Used as the leftmost pointer of the current node.
				NumericCodec.moveBytes(data, (split - 1) * entrySize, 0, (moved + 1)
						* entrySize);

				// Clear the moved data
				ArrayUtil.clearRange(data, (moved + 1) * entrySize, (split - 1)
						* entrySize);

				// Entry 0 keeps the key of entry split-1, the spill's last key, and now points to
				// the new page.
				ByteCodec.writePointer(newSlot, data, table.precision,
						pointerSize);

				count = moved + 1;

				// The child moved from index split to index 1, one entry in.
				off = entrySize;
			}
		}

		// The header buffer is briefly reused for the new page, with no flags and no sibling
		// links, and then restored from the fields below.
		ByteCodec.writeInt(NODE_NONE, header, 0, 2);
		ByteCodec.writeInt(spillCount, header, 2, 2);

		ByteCodec.writeInt(prev, header, 4, 4);
		ByteCodec.writeInt(next, header, 8, 4);

		// Write spill data to the table.
		table.index.writePairAt(newSlot, header, spill);

		ByteCodec.writeInt(flags, header, 0, 2);
		ByteCodec.writeInt(count, header, 2, 2);
		ByteCodec.writeInt(prevPage, header, 4, 4);
		ByteCodec.writeInt(nextPage, header, 8, 4);

		headerDirty = true;
		dataDirty = true;

		flush();

		// The offset where the child's entry now sits; the caller stores it as the child's slot.
		return off;
	}

	/**
	 * The prev flag picks which link field in the page header is overwritten: offset 4 holds the
	 * previous link and offset 8 holds the next link. A target of -1 means there is no neighbour,
	 * so nothing is written.
	 */
	private boolean updatePointer(long target, int value, boolean prev)
			throws SQLException {
		if (target == -1)
			return false;

		((PageFile) table).index.writeIntAt(
				target + (prev ? 4 : 8), value);

		// The neighbour's cached page is dropped, so its next read sees the new link.
		table.removeCachedAt(target);

		return true;
	}

	private final static void initRootPair(IdxIndexPage page, int newFlags,
			byte[] leftData, int leftOff, long leftPtr, byte[] rightData,
			int rightOff, long rightPtr) {

		page.flags = newFlags;
		ByteCodec.writeInt(page.flags, page.header, 0, 2);

		page.count = 2;
		ByteCodec.writeInt(page.count, page.header, 2, 2);

		// A root has no siblings.
		page.prevPage = -1;
		ByteCodec.writeInt(page.prevPage, page.header, 4, 4);

		page.nextPage = -1;
		ByteCodec.writeInt(page.nextPage, page.header, 8, 4);

		// Each entry is precision key bytes followed by a pointer.
		int start = 0;
		ArrayUtil.copyRange(leftData, leftOff, page.data, start,
				page.table.precision);

		start += page.table.precision;
		ByteCodec.writePointer(leftPtr, page.data, start, page.pointerSize);

		start += page.pointerSize;
		ArrayUtil.copyRange(rightData, rightOff, page.data, start,
				page.table.precision);

		start += page.table.precision;
		ByteCodec.writePointer(rightPtr, page.data, start, page.pointerSize);
	}

	/**
	 * Populate the header of the page with given values.
	 */
	protected final static void writeHeader(byte[] header, int flags,
			int count, int prevPage, int nextPage) {

		ByteCodec.writeInt(flags, header, 0, 2);

		// Count of slots.
		ByteCodec.writeInt(count, header, 2, 2);

		// Positions of the prev and the next node.
		ByteCodec.writeInt(prevPage, header, 4, 4);
		ByteCodec.writeInt(nextPage, header, 8, 4);
	}

	/**
	 * Bulk load the index file with a sorted byte array for optimization. Use
	 * another array to avoid using external sort for deep levels of the index
	 * nodes.
	 */
	protected final static void bulkLoad(IdxIndexPage page,
			ExternalSorter sorter, int valueSize) throws SQLException {
		PageFile table = (PageFile) page.table;
		// A record is the key (valueSize bytes) followed by a 4-byte row or page pointer.
		byte[] rec = new byte[valueSize + 4];
		BlockBuffer buffer = new BlockBuffer(rec.length, sorter.getConfig(), 500);

		int flags = NODE_LEAF;
		int count = 0;

		// The usable space for records is the page size minus the 12-byte header. For example, a
		// 4096-byte page with 12-byte records gives (4096-12)/12 = 340 records per page.
		int maxCount = (table.getPageSize() - 12) / rec.length;

		int prev = -1;
		int next = -1;

		byte[] readBuf = new byte[512];
		byte[] pageBuf = new byte[table.getPageSize()];

		writeHeader(pageBuf, flags, count, prev, next);

		for (int i = 0; i < sorter.getFieldCount(); i++) {
			// Copy the search value to the array.
			int len = sorter.decodeRecord(i, readBuf);

			if (len > valueSize)
				len = valueSize;
			else if (len < valueSize)
				ArrayUtil.fill(rec, len, valueSize - len, table.padByte);

			// Keys are cut to valueSize or padded with the table's pad byte, so every record has
			// the same width; the pad goes in first and the copy then fills the first len bytes.
			System.arraycopy(readBuf, 0, rec, 0, len);

			// Append a reference to the data file.
			sorter.readTailTo(i, rec, valueSize);

			if (maxCount > count) {
				int start = 12 + (count * rec.length);
				ArrayUtil.copyRange(rec, 0, pageBuf, start, rec.length);

				// More records are added.
				count++;

				continue;
			}

			// Get a new page at position 'slot'.
			int slot;

			// The page's slot is taken from the next link reserved for the previous page, so each
			// written page's next pointer is correct.
			if (next == -1) {
				slot = table.allocateSlot();
			} else {
				slot = next;
				table.removeCachedAt(slot);
			}

			// The next page is reserved now, so this page's next link can be written before its
			// successor exists.
			next = table.allocateSlot();
			writeHeader(pageBuf, flags, count, prev, next);

			table.index.writeAt(slot, pageBuf);
			prev = slot;

			// Clear the previous data
			ArrayUtil.clearRange(pageBuf, 12, pageBuf.length - 12);

			// Read the key for i - 1
			len = sorter.decodeRecord(i - 1, readBuf);

			if (len > valueSize) {
				len = valueSize;
			} else if (len < valueSize) {
				ArrayUtil.fill(rec, len, valueSize - len, table.padByte);
			}

			System.arraycopy(readBuf, 0, rec, 0, len);

			// The page just written is entered in the level above under its last key, record i -
			// 1, with its slot as the pointer.
			ByteCodec.writePointer(slot, rec, valueSize, 4);

			buffer.append(rec);

			count = 0;
			// i steps back, so the record that didn't fit is read again into the emptied page.
			i--;
		}

		int slot;

		// If only one page was written, it takes the given page position and becomes the root.
		if (next == -1) {
			slot = (int) page.position;
			flags |= NODE_ROOT;
		} else {
			slot = next;
			// The last leaf has no next page; its slot was already reserved as next.
			next = -1;

			// rec still holds the last record read, so its key becomes the last separator.
			ByteCodec.writePointer(slot, rec, valueSize, 4);

			buffer.append(rec);
		}

		// With no records at all, this writes an empty leaf root at the given position.
		writeHeader(pageBuf, flags, count, prev, next);
		table.index.writeAt(slot, pageBuf);

		// Get all higher level pages.
		if (buffer.getCount() > 0) {
			flags = NODE_NONE;

			int i, start = 0;
			// Each pass builds one level from the separators appended by the previous level, and
			// stops when a level fits on one page, which then becomes the root.
			while ((i = buffer.getCount()) > start) {
				prev = -1;
				next = -1;
				count = 0;

				// Clear the previous data
				ArrayUtil.clearRange(pageBuf, 12, pageBuf.length - 12);

				for (int j = start; j < i; j++) {
					buffer.readBlock(j, rec);

					if (maxCount > count) {
						// Add more records to the page.
						int p = 12 + (count * rec.length);
						ArrayUtil.copyRange(rec, 0, pageBuf, p, rec.length);

						count++;
						continue;
					}

					if (next == -1) {
						slot = table.allocateSlot();
					} else {
						slot = next;
						table.removeCachedAt(slot);
					}

					next = table.allocateSlot();

					writeHeader(pageBuf, flags, count, prev, next);
					table.index.writeAt(slot, pageBuf);
					prev = slot;

					// Clear the previous data
					ArrayUtil.clearRange(pageBuf, 12, pageBuf.length - 12);

					// Record j - 1 was the last entry on the page just written and becomes its
					// separator.
					buffer.readBlock(j - 1, rec);
					ByteCodec.writePointer(slot, rec, valueSize, 4);

					buffer.append(rec);

					count = 0;
					j--;
				}

				if (next == -1) {
					slot = (int) page.position;
					flags |= NODE_ROOT;
				} else {
					slot = next;
					next = -1;
					ByteCodec.writePointer(slot, rec, valueSize, 4);

					buffer.append(rec);
				}

				writeHeader(pageBuf, flags, count, prev, next);
				table.index.writeAt(slot, pageBuf);

				// This level's separators were appended from index i on, so the next pass starts
				// there.
				start = i;
			}
		}

		buffer.release();
	}

	/**
	 * Allocate a new page in the index file.
	 */
	private int newPage(int flags, byte[] key, int pos, int prev,
			int next) throws SQLException {
		PageFile table = (PageFile) this.table;
		byte[] page = new byte[table.getPageSize()];

		// The record count is 1 when a key is given and 0 otherwise, so a null key yields an empty
		// page that still carries the given flags and links.
		writeHeader(page, flags, (key == null) ? 0 : 1, prev, next);

		if (key != null) {
			ArrayUtil.copyInto(key, page, 12, table.precision);

			ByteCodec.writePointer(pos, page, 12 + table.precision,
					pointerSize);
		}

		// The page is written whole at a new slot, whose position is returned as the parent's
		// pointer.
		int slot = table.allocateSlot();

		table.index.writeAt(slot, page);
		return slot;
	}

	/**
	 * Remove a key from the index node. If this node becomes empty, remove the
	 * parent key as well.
	 */
	private void removeAt(int off) throws SQLException {
		int entrySize = ((PageFile) table).entrySize;

		// Later entries shift left by one; with count 5, entrySize 12 and off 24, that moves 4 *
		// 12 - 24 = 24 bytes, the two entries after the removed one.
		NumericCodec.moveBytes(data, off + entrySize, off, (count - 1)
				* entrySize - off);

		count = (count - 1);

		ByteCodec.writeInt(count, header, 2, 2);

		// An emptied non-root node is unlinked from its siblings, its page is freed, and its entry
		// is removed from the parent, which may cascade upward.
		if ((parent != null) && (count == 0)) {
			// The node's slot in the parent must be found before removeNode runs, and the parent
			// entry removal must come after it.
			updatePointer(prevPage, nextPage, false); // prev.next is
			// this.next
			updatePointer(nextPage, prevPage, true); // next.prev is
			// this.prev

			int mySlot = findSlot();

			// Release the page of the current node.
			((PageFile) table).setFreeSlot((int) position);
			// The freed page also leaves the cache, so a later read of its slot doesn't return
			// this object.
			table.removeCached(this);

			((IdxIndexPage) parent).removeAt(mySlot);
			((IdxIndexPage) parent).flush();
		}

		headerDirty = true;
		dataDirty = true;

		flush();
	}

	/**
	 * Delete a value from the index pages.
	 */
	protected boolean delete(byte[] key, int value) throws SQLException {

		// The row number is turned into bytes and compared with stored pointers, since a key alone
		// may match several rows.
		return deleteFrom(key, ByteCodec.toBytes(value), value);
	}

	private boolean deleteFrom(byte[] key, byte[] searchVal, int value)
			throws SQLException {
		int off = 0;
		PageFile table = (PageFile) this.table;
		boolean isLeaf = (flags & NODE_LEAF) != NODE_NONE;

		int entrySize = table.entrySize;

		int idx = ArrayUtil.binarySearch(data, off / entrySize, count,
				entrySize, key);

		int end = count;

		if (idx < 0)
			idx = -1 - idx;

		// A unique index holds one entry per key, so only the found slot is checked.
		if (table.isUnique() && (idx < count))
			end = idx + 1;

		off = idx * entrySize;

		for (int i = idx; i < end; i++) {
			int cmp = ArrayUtil.compareAt(data, off, key);

			if (isLeaf) {
				// Leaf keys are in ascending order, so once a greater key is seen no later entry
				// can match.
				if (cmp > 0)
					// All following keys must be greater.
					return false;

				if ((cmp == 0)
						&& (ArrayUtil.compareAt(data, off + table.precision,
								searchVal) == 0)) {
					removeAt(off);

					return true;
				}
			} else if (cmp >= 0) {
				int pos = ByteCodec.readPointer(data, off + table.precision,
						pointerSize);

				// Duplicate keys may span several children, so equal separators are followed one
				// by one until the row pointer is found.
				if (getOrCreateChild(this, pos, off).deleteFrom(key, searchVal, value))
					return true;

				// A greater separator's child was the last that could hold the key.
				if (cmp > 0)
					return false;
			}

			off += entrySize;
		}

		return false;
	}

	/**
	 * Returns the row pointer of the first entry with an equal key, or 0 when none is found.
	 */
	protected int lookup(byte[] key) throws SQLException {
		int off = 0;
		int result = 0;

		if ((flags & NODE_LEAF) != NODE_NONE) {
			int entrySize = ((PageFile) table).entrySize;

			int start = off / entrySize;
			int end = count;

			int idx = ArrayUtil.binarySearch(data, start, count, entrySize, key);
			if (idx < 0) {
				idx = -1 - idx;
			}

			if (table.isUnique() && (idx < count))
				end = idx + 1;

			off = idx * entrySize;

			for (int i = idx; i < end; i++) {
				int cmp = ArrayUtil.compareKeys(data, off, table.precision, key);
				int next = off + table.precision;

				if (cmp > 0)
					break;
				else if (cmp == 0)
					return ByteCodec.readPointer(data, next, pointerSize);

				off = next + pointerSize;
			}
		} else {
			int entrySize = ((PageFile) table).entrySize;

			int start = off / entrySize;
			int end = count;

			int idx = ArrayUtil.binarySearch(data, start, count, entrySize, key);
			if (idx < 0) {
				idx = -1 - idx;
			}

			if (table.isUnique() && (idx < count))
				end = idx + 1;

			off = idx * entrySize;

			for (int i = idx; i < end; i++) {
				int cmp = ArrayUtil.compareKeys(data, off, table.precision, key);

				if (cmp >= 0) {
					int pos = ByteCodec.readPointer(data, off + table.precision,
							pointerSize);

					// A 0 from a child with an equal separator doesn't end the search, since equal
					// keys may go on in the next child.
					result = getOrCreateChild(this, pos, off).lookup(key);
					if (result > 0)
						return result;

					if (cmp > 0)
						break;
				}

				off += entrySize;
			}
		}

		return 0;
	}
}
