package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.util.ByteArrayList;

import java.sql.SQLException;

/**
 * Holds uncommitted row changes over the cached base query. A negative key index goes in
 * primaryRecords and is treated as a row this table added. A non-negative index goes in
 * secondaryRecords and is treated as a change to an existing base row. Scans and seeks merge the
 * two maps over the base results.
 */
public class RecordTable extends CachedQuery {

	private RowHashIndex primaryRecords = new RowHashIndex();
	private RowHashIndex secondaryRecords = new RowHashIndex();
	private CaseFoldHashMap recordCache = new CaseFoldHashMap();
	
	/**
	 * This is the end marker for backward navigation. previousRecord decrements it, and
	 * seekRowCached treats any key index at or below it as past the end.
	 */
	private int cepos = -1;

	RecordTable(Transaction txn, String tab, ColumnRef cr, int size,
			ConnectionSettings setting) {
		super(txn, tab, cr, size, setting);
	}

	/**
	 * Type codes 73 and -77 add the row to the store, 76 replaces oldRow with row, and 77 removes
	 * oldRow. Any other code only records the entry. When there is no store, only the in-memory
	 * maps change.
	 */
	public void updateRecord(int type, RecordEntry record) throws SQLException {

		int rx = this.indexOf(record.key);
		if (rx < 0) {
			primaryRecords.insert(record, rx);
		} else {
			secondaryRecords.insert(record, rx);
		}

		if (store == null) {
			return;
		}
		switch (type) {
		case -77:
		case 73:
			store.add(rx, record.row, 0, record.row.length,
					format.mode, format.charset);
			break;
		case 76:
			store.replace(rx, record.oldRow, 0, record.oldRow.length,
					record.row, 0, record.row.length,
					format.mode, format.charset);
			break;
		case 77:
			store.remove(rx, record.oldRow, 0, record.oldRow.length,
					format.mode, format.charset);
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes a change made by updateRecord: the entry is removed from its map and the store
	 * operation is reversed. For example, an add (73) becomes a remove of row. An unknown key
	 * returns without doing anything.
	 */
	public void applyRecordChange(KeyedRecord record) throws SQLException {
		int rv = this.indexOf(record.keyBytes);
		RecordEntry rec = rv < 0 ? 
				(RecordEntry) primaryRecords.pollByKey(rv) :
					(RecordEntry) secondaryRecords.pollByKey(rv);
		if (rec == null) {
			return;
		}
		if (store != null) {
			switch (record.type) {
			case -77:
			case 73:
				store.remove(rv, rec.row, 0, rec.row.length,
						format.mode, format.charset);
				break;
			case 76:
				store.replace(rv, rec.row, 0, rec.row.length,
						rec.oldRow, 0, rec.oldRow.length,
						format.mode, format.charset);
				break;
			case 77:
				store.add(rv, rec.oldRow, 0, rec.oldRow.length,
						format.mode, format.charset);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A non-negative key with no pending change returns the caller's value unchanged. A negative
	 * key with no entry may be found through the remap cache; otherwise it is an error. Entries
	 * that are found are returned as a copy, so the caller cannot change the pending row.
	 */
	public byte[] findRecord(byte[] key, byte[] value) throws SQLException {
		int r = this.indexOf(key);
		RecordEntry record = r < 0 ? (RecordEntry) primaryRecords.get(r) 
					: (RecordEntry) secondaryRecords.get(r);
		if (record == null) {
			if (r >= 0) {
				return value;
			} else if (config.remapMode == 1) {
				byte[] actualKey = (byte[]) recordCache.get(key);
				if (actualKey != null) {// we may have a remapping
					return findRecord(actualKey, value);// recursively lookup
				}
			}
			if (record == null) {
				throw SQLState.SQLException("Failed to go Record "
						+ ValueConverter.toStringValue(key, null)
						+ " of table " + getTableName(),
						393216);
			}
		}
		return ArrayUtil.copy(record.row);
	}

	public int countRecords(boolean accurate) throws SQLException {
		// Only added rows raise the count. Changed base rows are already counted in the base.
		return countBaseRecords(accurate ) + primaryRecords.size() ;
	}

	protected void removeRecord(byte[] key, KeyedRecord r) throws SQLException {
		int rv = indexOf(key);
		RecordEntry record = (RecordEntry) primaryRecords.removeByKey(rv);
		if (record != null) {
			if (store != null) {
				store.remove(rv, record.row, 0, record.row.length,
						format.mode, format.charset);
			}
			if (config.remapMode == 1) {
				// In remap mode the removed key is linked to the record's new key, so later
				// lookups and seeks by the old key go on to the new one.
				recordCache.put(key, r.keyBytes);
			}
		}
	}

	public void reset() {
		super.reset();
		clearRecords();
	}
	
	public void resetAll() {
		super.reset();
		clearRecords();
	}
	
	/**
	 * Before the maps are emptied, each entry's key is passed to cacheKey, and the store is
	 * cleared to match.
	 */
	private void clearRecords() {
		for (int i = 0; i < primaryRecords.size(); i++) {
            RecordEntry x = (RecordEntry) primaryRecords.peekByKey(i);
            cacheKey(x.key);
        }
		primaryRecords.clear();
		for(int i=0; i<secondaryRecords.size(); i++){
			RecordEntry record = (RecordEntry) secondaryRecords.peekByKey(i);
			cacheKey(record.key);
		}
		secondaryRecords.clear();
		if (store != null) {
			store.clear();
		}
	}

	protected void writeRecords(TypedParameter param) throws SQLException {
		for (int i = 0; i < primaryRecords.size(); i++) {
			RecordEntry v = (RecordEntry) primaryRecords.peekByKey(i);
			if (!TableBase.isNull(v.row)) {
				store.write(this.indexOf(v.key), v.row, 0,
						v.row.length);// write
				
				param.setIndexed( ExprFactory.evaluate(param.getValueObject(),
						format.mode, format.charset),i, format.charset);// write index too
			}
		}
		for(int i=0; i<secondaryRecords.size(); i++){
			RecordEntry v = (RecordEntry) secondaryRecords.peekByKey(i);
			if (!TableBase.isNull(v.row)) {
				store.write(this.indexOf(v.key), v.row, 0,
						v.row.length);// write
				
				param.setIndexed( ExprFactory.evaluate(param.getValueObject(),
						format.mode, format.charset),i, format.charset);// write index too
			}
		}
	}

	
	public byte[] lookupRecord(byte[] origin, byte[] matchCond,
			Object matchValue, SyncLock lock, IndexColumn ic, int mat,
			String charset) throws SQLException {
		// first try quick match
		byte[] key = origin;
		Object matched = null;
		if (origin != null) {
			// Fast path: a pending change to the base row at origin is checked against the index
			// filter and the encoded matched value. A deleted row (null row), a failed filter or
			// an encoded value that differs from matchCond falls back to a store lookup. A lookup
			// result of 0 means nothing was found.
			RecordEntry r = (RecordEntry) secondaryRecords.get(indexOf(origin));
			if (r != null) {
				if (TableBase.isNull(r.row)) {
					key = null;
				} else {
					// do double check
					synchronized (lock) {
						lock.setData(r.key, r.row);
						if (ic.filter == null
								|| ExprFactory.matches(ic.filter,
										mat, charset)) {
							matched = ExprFactory.evaluate(ic.valueExpression,
									mat, charset);// get the matched value
						} else {
							key = null;
						}
					}
					if (key != null
							&& !ArrayUtil
									.bytesEqual(ic
											.encode(matched,
													charset),
											matchCond)) {
						key = null;
					}
				}
			}
		}
		if (key == null) {
			TypedParameter qp = 
				createParameter(ic);
			int rx = this.store.lookup(qp, matchValue, format,
					format.charset);
			if (rx != 0) {
				key = recordAt(rx);
			}
		}
		return key;
	}

	protected static void bindRecord(ParamHolder query,
			RecordEntry record) {
		query.keys[0] = record.key;
		query.setRow(0, record.row);
	}

	protected int countBaseRecords(boolean accurate) throws SQLException {
		return super.countRecords(accurate);
	}

	protected boolean isEmpty() {
		return secondaryRecords.size() == 0
				&& primaryRecords.size() == 0;
	}

	protected RowCursor scanWithFilters(ResultTable source,
			Object[] filters, int[] orders, int maxOrder) throws SQLException {
		if (isEmpty()) {
			return super.scanWithFilters(source, filters, orders,
					maxOrder);
		}

		// The first filter builds the candidate set; each further filter narrows it, and the loop
		// stops early once no candidates are left.
		Bits filter = (Bits) filters[orders[0]];
		FieldDescriptor col = this.createIterator(source, filter, maxOrder);
		int pos = filter.mergeMode;
		for (int i = 1; i < orders.length && col.size() != 0; i++) {
			col = this.mergeStep(pos, 
					source, col, (Bits) filters[orders[i]],
					maxOrder);
		}
		return col.getElement(filter.cursorType);
	}

	private final FieldDescriptor mergeStep(int mergeMode,
                                                ResultTable pq, FieldDescriptor current,
			Bits next, int maxOrder) throws SQLException {

		String name = null;
		// For 8 or fewer candidates, each row is probed directly by its key. Larger sets are
		// merged with a full iterator over the next filter.
		if (current.size() <= 8) {
			ByteArrayList list = this.filterIntoIndex((ParamHolder) pq, current, next,
					maxOrder);
			return new ColumnDescriptor2(name, list, current.type);
		} else {
			return FieldMerger.merge( name, mergeMode, current,
					this.createIterator(pq, next, maxOrder));
		}
	}


	private ByteArrayList filterIntoIndex(ParamHolder qc,
			FieldDescriptor col, SqlExpression be, int maxOrder)
			throws SQLException {
		ByteArrayList list = new ByteArrayList(col.size());
		col.reset();
		while (col.hasNext()) {
			if (this.seekRowCached(col.getRawBytes(), qc, 1)
					&& !TableBase.isNull(qc.rows[0])
					&& ExprFactory.matches(be, maxOrder, defaultCharset)) {
				list.add(col.getRawBytes());
			}
		}
		return list;
	}

	protected FieldDescriptor createIterator(ResultTable pq, Bits e,
			int maxOrder) throws SQLException {
		return applyDeltas(super.createIterator(pq, e, maxOrder), 
				(ParamHolder) pq, e, maxOrder, defaultCharset);
	}

	protected FieldDescriptor applyDeltas(FieldDescriptor col, 
			ParamHolder qc, Bits next, int maxOrder, String charset) throws SQLException {
		// When no row has been added and either no base row has changed or the base result is
		// empty, the base column is returned as it is.
		if ((secondaryRecords.size() != 0 && col.size() != 0)
				|| primaryRecords.size() != 0) {

		} else {
			return col;
		}

		qc.offset = 0;
		qc.count = 1;
		int rx;
		ByteArrayList r = new ByteArrayList(16);
		IntList kk = new IntList();
		ByteArrayList offs = new ByteArrayList(16);
		if (secondaryRecords.size() > 0) {
			IntHashMap v;
			if (col instanceof ColumnDescriptor2) {
				v = ((ColumnDescriptor2) col).getCachedData();
			} else {
				col.appendAllTo(r);
				v = r.toIndex();
			}
			for (int i = 0; i < secondaryRecords.size(); i++) {
				RecordEntry record = (RecordEntry) secondaryRecords.peekByKey(i);
				rx = v.getKey(record.key);
				// A changed base row that is now deleted, or that no longer matches, is dropped
				// from the result by its position. A changed row that now matches but was not in
				// the base result is put at the front.
				if (TableBase.isNull(record.row)) {
					if (rx >= 0) {
						kk.add(rx);
					}
				} else {
					RecordTable.bindRecord(qc, record);
					if (ExprFactory.matches(next, maxOrder,
							charset)) {
						if (rx < 0) {
							offs.add(record.key);
						}
					} else {
						if (rx >= 0) {
							kk.add(rx);
						}
					}
				}
			}
			if (kk.size() == 0 && offs.size() == 0 && primaryRecords.size() == 0) {
				return col;
			}
			if (r.size() == 0) {
				col.appendAllTo(r);
			}
			if (kk.size() > 0) {
				// Positions are removed from highest to lowest so the earlier removals do not
				// shift the later ones.
				kk.sortAll();
				for (int i = kk.size() - 1; i >= 0; i--) {
					r.removeAt(kk.lookup(i));
				}
			}
			if (offs.size() > 0) {
				r.addAll(0, offs);
			}
		} else {
			col.appendAllTo(r);
		}
		// Added rows that match are appended after the base rows; deleted ones (null row) are
		// skipped.
		if (primaryRecords.size() > 0) {
			for (int i = 0; i < primaryRecords.size(); i++) {
				RecordEntry record = (RecordEntry) primaryRecords.peekByKey(i);
				if (TableBase.isNull(record.row)) {
					continue;
				}
				RecordTable.bindRecord(qc, record);
				if (ExprFactory.matches(next, maxOrder, charset)) {
					r.add(record.key);
				}
			}
		}
		return new ColumnDescriptor2(col.name, r, col.type);
	}

	public byte[] previousRecord() throws SQLException {
		return recordAt(cepos--);
	}

	private int indexOf(byte[] key) throws SQLException {
		return (this.getEngine()).bytesToInt(key);
	}
	

	private byte[] recordAt(int key) throws SQLException {
		return (this.getEngine()).intToBytes(key);
	}

	protected int getRowIndex(FixedRecordBuffer qc)
			throws SQLException {
		return ((ResultRow)qc).rowIndexes[qc.offset];
	}

	protected void resetToStart(ParamHolder qc)
			throws SQLException {
		qc.keys[0] = this.getFirstKey();
		qc.offset = 0;
		qc.count = 0;
	}


	protected void resetToEnd(ParamHolder qc) throws SQLException {
		qc.keys[0] = recordAt(cepos);
		qc.offset = 0;
		qc.count = 0;
	}

	protected boolean seekRow(ParamHolder query, int offset)
			throws SQLException {
		int target = offset + query.offset;
		// When the target is inside the rows already fetched, only the offset moves and nothing is
		// refetched.
		if (target >= 0 && target < query.count) {
			query.offset = target;
			byte[] key = query.keys[query.offset];
			return true;
		}
		byte[] key;
		if (target > 0) {
			if (query.count > 0) {
				// Moving forward past the fetched rows continues from the last fetched key and
				// subtracts the rows already passed. For example, with count 5 and target 7, it
				// steps 3 past keys[4].
				target -= query.count - 1;
				key = query.keys[query.count - 1];
			} else {
				key = query.keys[0];
			}
			int rx = indexOf(key);
			int ix = cepos;
			if (rx == ix) {
				resetToEnd(query);
				return false;
			}
			if (rx >= 0) {
				for ( ; target > 0; target--) {
					key = this.encodeKey(key, 1);
					if (key == this.getLastKey()) {
						break;
					}
				}
				// Once the base keys run out, the remaining steps go into the added rows. For
				// example, 2 steps left selects primary entry 1.
				if (key == this.getLastKey()) {
					if (target > primaryRecords.size()) {
						resetToEnd(query);
						return false;
					}
					key = ((RecordEntry) primaryRecords
							.peekByKey(target - 1)).key;
				}

			} else {
				int pos = primaryRecords.findIndex(rx);
				if (pos >= 0) {
					int next = target + pos;
					if (next >= primaryRecords.size()) {
						resetToEnd(query);
						return false;
					}
					key = ((RecordEntry) primaryRecords
							.peekByKey(next)).key;
				} else {
					boolean canTransit = false;
					if (config.remapMode == 1) {
						// In remap mode, a key that has left the added map is looked for in the
						// cache through the index of the shifted key. Without a match, the cursor
						// moves to the end.
						byte[] cachedKey = recordAt(indexOf(key) - target);
						key = (byte[]) recordCache.get(cachedKey);
						if (key != null) {
							canTransit = true;
						}
					}
					if (!canTransit) {
						resetToEnd(query);
						return false;
					}
				}
			}

		} else {
			key = query.keys[0];
			int rx = indexOf(key);
			if (rx < 0) {
				int pos = primaryRecords.findIndex(rx);
				if (pos >= 0) {
					target += pos;
					if (target >= 0) {
						key = ((RecordEntry) primaryRecords
								.peekByKey(target)).key;
					} else {
						key = encodeKey(this.getLastKey(), -1);
						if (key == this.getFirstKey()) {
							resetToStart(query);
							return false;
						}
						target++;
					}

				} else {// the entry may have been moved to the cache
					boolean canTransit = false;
					if (config.remapMode == 1) {
						byte[] cachedKey = recordAt(indexOf(key) + target);
						key = (byte[]) recordCache.get(cachedKey);
						if (recordCache.get(key) != null) {
							canTransit = true;
						}
					}
					if (!canTransit) {
						key = encodeKey(this.getLastKey(), -1);
					}

					if (key == this.getFirstKey()) {// already first
						resetToStart(query);
						return false;
					}
					target++;
				}
			}
			if (indexOf(key) > 0) {// more positive key required
				key = encodeKey(key, target);
				if (key == this.getFirstKey()) {
					resetToStart(query);
					return false;
				}
			}
		}
		return seekRowCached(key, query,
				query.fetchSize);
	}

	protected void refreshValues(ParamHolder query)
			throws SQLException {
		RecordEntry record;
		int rx;
		byte[] key;
		for (rx = 0; rx < query.count; rx++) {
			if (secondaryRecords.size() > 0) {
				key = query.keys[rx];
				record = (RecordEntry) secondaryRecords.get(indexOf(key));
				if (record != null) {
					query.setRow(rx, record.row);
				}
			}
		}
	}

	protected boolean seekRowCached(byte[] offset, ParamHolder qc,
			int count) throws SQLException {
		int keyIndex = countKeys(offset);// index of the key
		if (offset == this.getFirstKey()) {
			resetToStart(qc);// reach the start position
			return false;
		} else if (keyIndex <= cepos) {
			resetToEnd(qc);
			return false;
		}

		if (keyIndex >= 0) {
			// refresh the existing branches
			super.seekRowCached(offset, qc, count);
			if (qc.count > 0) {
				refreshValues(qc);
			}

			// After the base rows are fetched and pending edits laid over them, any space left in
			// the batch is filled from the start of the added rows, up to their count. The keys
			// are copied so the query's array does not share the entries' arrays.
			if (count > qc.count) {// fill the rest with primary records
				int exp = count - qc.count;
				if (exp > primaryRecords.size()) {
					exp = primaryRecords.size();
				}
				for (int i = 0; i < exp; i++) {
					RecordEntry vv = (RecordEntry) primaryRecords
					.peekByKey(i);
					qc.keys[qc.count] = ArrayUtil.copy(vv.key);
					qc.setRow(qc.count, vv.row);
					qc.count++;
				}
			}
		} else {
			int rx = primaryRecords.findIndex(keyIndex);
			if (rx < 0) {
				if (config.remapMode == 1) {
					byte[] key = (byte[]) recordCache.get(offset);
					
					if ( key != null ) {// we may have a remapping
						return seekRowCached(key, qc, count);
					}
				}
				resetToEnd(qc);
				return false;
			} else {
				qc.offset = 0;
				qc.count = 0;
				qc.prepare(0, count);
				// The batch is limited to the added rows from rx onward. For example, with 10
				// added rows, rx 7 and count 5, only 3 are filled.
				if (count > primaryRecords.size() - rx) {
					count = primaryRecords.size() - rx;
				}
				for (int i = 0; i < count; i++) {// fill the query param with
													// the records in primary
													// record
					RecordEntry vv = (RecordEntry) primaryRecords
							.peekByKey(rx + i);
					qc.keys[qc.count] = vv.key;
					qc.setRow(qc.count, vv.row);
					qc.count++;
				}
			}
		}
		return qc.count > 0;
	}

}
