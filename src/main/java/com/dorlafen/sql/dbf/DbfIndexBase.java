/*
 * Base class for the nodes of a DBF index: it tests filter conditions against the bytes of an
 * index key and writes changed node buffers back to the index file. Both evaluateFilter variants
 * pass into evaluateKeys, which checks each marked column at its offset in the key and calls
 * searchKey for a bit result: bit 1 means matched, bit 2 stops the scan, and bits 2 and 4 also
 * report the direction. binarySearchKey picks its behaviour by operator code and compares through
 * compareKey, which chooses a comparison by the key type. Subclasses read and change the keys, and
 * their edits go to disk through flushPendingWrites and writeNode.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.IntList;
import com.dorlafen.sql.Bits;
import com.dorlafen.sql.ColumnArrays;
import com.dorlafen.sql.IndexNode;
import com.dorlafen.sql.MarkedValues;
import com.dorlafen.util.NumericCodec;

import java.sql.SQLException;

abstract class DbfIndexBase extends IndexNode {
	/**
	 * Header bytes written at position; hasPendingKey marks that they must be written.
	 */
	protected byte[] keyBuffer;
	protected boolean hasPendingKey = false;
	/**
	 * Data bytes written right after keyBuffer; hasPendingData marks that they must be written.
	 */
	protected byte[] dataBuffer;
	protected boolean hasPendingData = false;
	protected int pendingOffset = 0;
	protected short keyWidth = 4;
	/** The index this node belongs to (the inherited table, typed). */
	protected DbfIndex index;

	/**
	 * A node built from the index itself has no parent node and takes index.size where a child
	 * node takes its offset.
	 */
	protected DbfIndexBase(DbfIndex index) throws SQLException {
		super(index, null, index.size);
		this.index = index;
	}

	/**
	 * A child node shares its parent's table and typed index.
	 */
	protected DbfIndexBase(DbfIndexBase index, int offset) throws SQLException {
		super(index.table, index, offset);
		this.index = index.index;
	}

	protected abstract void open() throws SQLException;

	protected static int evaluateFilter(DbfIndex index, byte[] key, int model, MarkedValues mark, ColumnArrays array, boolean keyMatch) throws SQLException {
		return evaluateKeys(index, key, model, mark.types, mark.markers, mark.chunks, mark.values, array, keyMatch);
	}

	protected static int evaluateFilterWithBlobs(DbfIndex index, byte[] key, int model, MarkedValues mark, ColumnArrays array, byte[][][] blobChunks,
			boolean keyMatch) throws SQLException {
		// With keyMatch the caller's blobChunks replace mark.chunks; the types, markers and values
		// still come from mark.
		byte[][][] chunks = keyMatch ? blobChunks : mark.chunks;
		return evaluateKeys(index, key, model, mark.types, mark.markers, chunks, mark.values, array, keyMatch);
	}

	private static int evaluateKeys(DbfIndex index, byte[] key, int model, int[] columns, int[] markers, byte[][][] chunks, Object[] values,
			ColumnArrays array, boolean keyMatch) throws SQLException {
		// Starts as matched; bit 1 is cleared on the first failing column.
		int result = 1;
		for (int i = 0; i < columns.length; ++i) {
			// The column's byte offset inside the key is the model offset plus the column's
			// position from ColumnArrays.
			int position = model + array.positions[columns[i]];
			int size = array.sizes[columns[i]];

			int matchResult = searchKey(index, key, position, size, chunks[i], markers[i], values[i], keyMatch);

			// Only the column equal to index.getWidth(0) adds its bits, such as 2 or 4, to result.
			if (columns[i] == index.getWidth(0)) {
				result |= matchResult;
			}

			// A failed column clears bit 1 and ends the scan; for example, a result of 3 becomes
			// 2.
			if ((matchResult & 1) == 0) {
				if ((result & 1) != 0) {
					--result;
				}
				break;
			}
			// Bit 2 ends the scan but keeps the match state that has been reached so far.
			if ((matchResult & 2) != 0) {
				break;
			}
		}
		return result;
	}

	protected static final int searchKey(DbfIndex index, byte[] key, int address, int length, byte[][] chunks, int operator, Object value, boolean keyMatch)
			throws SQLException {
		// Operators 40, 41, 96 and 99 compare the full length; the others compare at most the
		// first chunk's length, so a length of 10 against a 6-byte chunk becomes 6.
		switch (operator) {
		case 40:
		case 41:
		case 96:
		case 99:
			break;
		default:
			if (length > chunks[0].length)
				length = chunks[0].length;
		}
		// The search starts in the middle: for 5 chunks, middleIndex is 2 and the bounds are 0 and
		// 4.
		return binarySearchKey(index, key, address, length, chunks, operator, value, (chunks.length - 1) / 2, 0, chunks.length - 1, keyMatch);
	}

	private static final int binarySearchKey(DbfIndex index, byte[] key, int address, int length, byte[][] chunks, int operator, Object value, int middleIndex,
			int leftIndex, int rightIndex, boolean keyMatch) throws SQLException {
		if (operator == 99) {
			return 1;
		}

		// For operator 96 the middle chunk stores the last key it saw: the first call stores it,
		// an equal key returns 0, and a different key overwrites it and returns 1.
		if (operator == 96) {
			if (keyMatch) {
				return 1;
			}
			if (chunks[middleIndex] == null) {
				chunks[middleIndex] = ArrayUtil.subArray(key, address, length);
			} else {
				int comparison = (index instanceof DbfIndexTag) ? compareKey(index, key, address, length, chunks[middleIndex]) : ArrayUtil.comparePrefix(key, address,
						length, chunks[middleIndex]);
				if (comparison == 0) {
					return 0;
				}
				ArrayUtil.copyBytes(key, address, chunks[middleIndex], 0, length);
			}
			return 1;
		}

		byte[] chunk = chunks[middleIndex];

		int difference = (index instanceof DbfIndexTag) ? compareKey(index, key, address, length, chunk) : ArrayUtil.comparePrefix(key, address, length, chunk);

		// When isReverse is set, results 2 and 4 swap in every case below.
		boolean isReverse = index.nullFlags[0] && (index instanceof DescendingKeyIndex);

		switch (operator) {
		case 38: {
			// Operator 38 matches outright on equal bytes over the whole key length; any other
			// nonzero difference except Integer.MAX_VALUE gives 2 when the key is greater and 4
			// when it is smaller.
			if (difference == 0 && length == index.keyLength) {
				return 1;
			}

			if (difference != 0 && difference != Integer.MAX_VALUE) {
				return difference > 0 ? (isReverse ? 4 : 2) : (isReverse ? 2 : 4);
			}

			// Trailing filler is cut before the LIKE test: zero bytes if the last byte is 0,
			// otherwise spaces.
			byte[] text = ArrayUtil.subArray(key, address, length);
			if (text.length > 0) {
				byte lastChar = text[text.length - 1];
				text = ArrayUtil.trimTrailing(text, (lastChar == 0) ? (byte) 0 : (byte) ' ');
			}

			Object like;
			// For encryption types 0 to 2 the text is translated back before matching; any other
			// type counts as a match without testing.
			if (index instanceof DbfIndexSpec) {
				DbfIndexSpec spec = (DbfIndexSpec) index;
				switch (spec.encryptionType) {
				case 0:
				case 1:
				case 2:
					Object[] pattern = (Object[]) value;
					text = DbfIndexSpec.reverseTranslate(text, spec.defaultValue);
					like = SqlExpression.matchLike(text, pattern, 32, null);
					break;
				default:
					return 1;
				}
			} else {
				Object[] pattern = (Object[]) value;
				like = SqlExpression.matchLike(text, pattern, 32, null);
			}

			// A result that is not Boolean true counts as no match.
			return ((like instanceof Boolean) && ((Boolean) like).booleanValue()) ? 1 : 0;
		}

		case 41: {
			// Operator 41 steps right one chunk at a time while the key is not below the chunk.
			// With 3 chunks it starts at 1, moves to 2 if greater, and returns 2 if still greater
			// there.
			if (difference == 0 || difference == Integer.MAX_VALUE) {
				return 1;
			}

			if (middleIndex < rightIndex) {
				if (difference >= 0)
					return binarySearchKey(index, key, address, length, chunks, operator, value, middleIndex + 1, leftIndex, rightIndex, keyMatch);
				return isReverse ? 2 : 4;
			}
			if (difference > 0)
				return isReverse ? 4 : 2;
			return 1;
		}

		case 40: {
			// Operator 40 halves the bounds and recurses on the new midpoint. With 5 chunks,
			// middle 2 and a greater key, left becomes 3 and the next midpoint is (3+4)/2 = 3.
			// When the bounds can narrow no further, a key past the last chunk gives 2, a key
			// before the first gives 4, and a key in between gives 0.
			if (difference != 0 && difference != Integer.MAX_VALUE) {
				if (difference > 0) {
					leftIndex = middleIndex + 1;
				} else {
					rightIndex = middleIndex - 1;
				}
				int index2 = (leftIndex + rightIndex) / 2;
				if (leftIndex <= rightIndex && index2 != middleIndex) {
					return binarySearchKey(index, key, address, length, chunks, operator, value, index2, leftIndex, rightIndex, keyMatch);
				}
				if (difference > 0) {
					if (middleIndex >= chunks.length - 1)
						return isReverse ? 4 : 2;
					return 0;
				}
				if (middleIndex <= 0)
					return isReverse ? 2 : 4;
				return 0;
			}
			return 1;
		}

		default:
			// Other operators map the difference through Bits, using its descending form for
			// reverse indexes.
			return isReverse ? Bits.descendingResult(difference, operator) : Bits.ordinaryResult(difference, operator);
		}
	}

	/**
	 * Key type 91 compares the bytes as numbers, type 2 uses compareIndexKeys, and any other type
	 * goes to KeyComparer with index.keyType.
	 */
	protected static final int compareKey(DbfIndex index, byte[] key, int address, int length, byte[] value) {
		int result;
		int type = index.getKeyType();
		if (type == 91) {
			result = NumericCodec.compareBytes(key, address, length, value, 0, value.length);
		} else if (type == 2) {
			result = compareIndexKeys(key, address, value, 0);
		} else {
			result = KeyComparer.compare(index.keyType, key, address, length, value, 0, value.length);
		}
		return result;
	}

	// Keys whose second byte is -3 sort before the others and compare in reverse order among themselves.
	private static int compareIndexKeys(byte[] key1, int position1, byte[] key2, int position2) {
		if (key1[position1 + 1] == -3 || key2[position2 + 1] == -3) {
			if (key1[position1 + 1] == key2[position2 + 1]) {
				if (key1[position1] == key2[position2])
					return -ArrayUtil.compareRegions(key1, position1 + 2, 10, key2, position2 + 2, 10);
				if (key1[position1] < key2[position2])
					return 1;
				return -1;
			}
			if (key1[position1 + 1] == -3)
				return -1;
			return 1;
		}
		// Outside the -3 group the first byte decides, and on a tie the 10 bytes starting at
		// offset 2; byte 1 is only checked for -3.
		if (key1[position1] == key2[position2]) {
			return ArrayUtil.compareRegions(key1, position1 + 2, 10, key2, position2 + 2, 10);
		}
		if (key1[position1] < key2[position2]) {
			return -1;
		}
		return 1;
	}

	protected final IntList createKey() throws SQLException {
		IntList key = new IntList(20);
		writeKey(key);
		// The collected key is sorted only when nullFlags[0] is set and the index is not a
		// DescendingKeyIndex.
		if (table.nullFlags[0] && !(table instanceof DescendingKeyIndex)) {
			key.sort();
		}
		return key;
	}

	protected abstract void writeKey(IntList key) throws SQLException;

	protected abstract void readValues(IndexProcedure procedure, byte[][] blobChunks, int valueCount, Object value, int blockSize) throws SQLException;

	protected abstract void readRecord(IndexProcedure procedure, MarkedValues mark, ColumnArrays array) throws SQLException;

	/** Removes the key of the record; false when the index holds no such entry. */
	protected abstract boolean deleteKey(byte[] key, int recno) throws SQLException;

	/** Adds the key of the record; a unique index refuses a key it already holds. */
	protected abstract boolean insertKey(byte[] key, int recno) throws SQLException;

	/**
	 * Key and data sit back to back at position, so keyBuffer must be set even when only data is
	 * pending. Flags clear only after a write returns, so a failed write stays pending. Node
	 * classes that keep buffers of their own write those instead.
	 */
	protected boolean flushPendingWrites() throws SQLException {
		boolean changed = writeNode(keyBuffer, dataBuffer, hasPendingKey, hasPendingData);
		hasPendingKey = false;
		hasPendingData = false;
		return changed;
	}

	/** The same as flushPendingWrites (the name DbfIndex uses after a key change). */
	protected final boolean release() throws SQLException {
		return flushPendingWrites();
	}

	/**
	 * Writes the changed parts of a node whose header and data sit back to back at position, and
	 * flushes the index header. Node classes that keep their own buffers call it with theirs and
	 * clear their flags once it returns.
	 */
	protected final boolean writeNode(byte[] header, byte[] data, boolean headerChanged, boolean dataChanged)
			throws SQLException {
		// The seek's result is kept, so changed can be true even when no flag asks for a write.
		boolean changed = ((DbfIndex) table).seek(headerChanged || dataChanged);
		// When both buffers changed they are written in one paired write; data alone goes to
		// position + header.length.
		if (headerChanged && dataChanged) {
			((DbfIndex) table).getFile().writePairAt(position, header, data);
			changed = true;
		} else if (headerChanged) {
			((DbfIndex) table).getFile().writeAt(position, header);
			changed = true;
		} else if (dataChanged) {
			((DbfIndex) table).getFile().writeAt(position + header.length, data);
			changed = true;
		}
		return changed;
	}
}
