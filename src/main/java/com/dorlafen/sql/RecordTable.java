/*
 * Layers pending row entries over the rows handled by CachedQuery. Each entry lives in one of two
 * RowHashIndex maps, chosen by the sign of the int that the engine's bytesToInt gives for its key,
 * and is mirrored into tempIndexState when that exists. Scans and seeks first take the superclass
 * result and then patch it. applyDeltas drops base keys whose entry has a null row or fails the
 * filter, prepends passing non-negative entries that are not in the base, and appends passing
 * negative-index entries. In ServerSettings.mode 1, keys removed from primaryRecords are
 * remembered in recordCache so that lookups and seeks can follow them to another key.
 */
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

public class RecordTable extends CachedQuery {

	/**
	 * Entries whose key index is negative. countRows adds its size to the base count, and seeks
	 * that run past the last base key continue into it by position.
	 */
	private RowHashIndex primaryRecords = new RowHashIndex();
	/**
	 * Entries whose key index is zero or positive. refreshValues copies their rows over the values
	 * of fetched base rows.
	 */
	private RowHashIndex secondaryRecords = new RowHashIndex();
	/**
	 * Maps a key removed from primaryRecords to the key bytes of the record passed to
	 * removeRecord. It is written and read only when ServerSettings.mode is 1.
	 */
	private CaseFoldHashMap recordCache = new CaseFoldHashMap();
	
	/**
	 * End position as a key index, starting at -1. resetToEnd converts it to a key, seekRowCached
	 * treats any countKeys result at or below it as past the end, and previousRecord steps it
	 * down.
	 */
	private int cepos = -1;

	RecordTable(Transaction txn, String tab, ColumnRef cr, int size,
			ConnectionSettings setting) {
		super(txn, tab, cr, size, setting);
	}

	/**
	 * Type codes 73 and -77 add the row (prefix) to the temporary indexes, 76 replaces the old row
	 * (suffix) with the row, and 77 removes the old row. Any other code only records the entry.
	 * When the table has no temporary indexes, only the in-memory maps change.
	 */
	public void updateRecord(int type, RecordEntry record) throws SQLException {

		// The same index selects the map and is sent to the temporary index. applyRecordChange and
		// findRecord recompute it with indexOf, so they must see the same key bytes.
		int rx = this.indexOf(record.key);
		if (rx < 0) {
			primaryRecords.insert(record, rx);
		} else {
			secondaryRecords.insert(record, rx);
		}

		if (tempIndexState == null) {
			return;
		}
		switch (type) {
		// -77 falls through and is handled exactly like 73.
		case -77:
		case 73:
			tempIndexState.sendBytes(rx, record.prefix, 0, record.prefix.length,
					descriptor.formatOptions, schemaName);
			break;
		case 76:
			tempIndexState.sendBytePair(rx, record.suffix, 0, record.suffix.length,
					record.prefix, 0, record.prefix.length,
					descriptor.formatOptions, schemaName);
			break;
		case 77:
			tempIndexState.sendBytesToAll(rx, record.suffix, 0, record.suffix.length,
					descriptor.formatOptions, schemaName);
			break;
		default:
			break;
		}
	}

	/**
	 * Undoes a change made by updateRecord: the entry is removed from its map and the index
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
		// Each case reverses updateRecord's index call. The case comes from record.kind, but the
		// bytes come from the stored entry. For 76 the pair is sent as (prefix, suffix) instead of
		// (suffix, prefix), and for 77 the suffix goes back through sendBytes.
		if (tempIndexState != null) {
			switch (record.kind) {
			case -77:
			case 73:
				tempIndexState.sendBytesToAll(rv, rec.prefix, 0, rec.prefix.length,
						descriptor.formatOptions, schemaName);
				break;
			case 76:
				tempIndexState.sendBytePair(rv, rec.prefix, 0, rec.prefix.length,
						rec.suffix, 0, rec.suffix.length,
						descriptor.formatOptions, schemaName);
				break;
			case 77:
				tempIndexState.sendBytes(rv, rec.suffix, 0, rec.suffix.length,
						descriptor.formatOptions, schemaName);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns a copy of the pending row for key. A non-negative key without an entry gets value
	 * back unchanged. A negative key without an entry is retried in mode 1 through recordCache,
	 * recursively. If that also finds nothing, an SQLException with code 393216 names the key and
	 * table.
	 */
	public byte[] findRecord(byte[] key, byte[] value) throws SQLException {
		int r = this.indexOf(key);
		RecordEntry record = r < 0 ? (RecordEntry) primaryRecords.get(r) 
					: (RecordEntry) secondaryRecords.get(r);
		if (record == null) {
			if (r >= 0) {
				return value;
			} else if (ServerSettings.mode == 1) {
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
		return ArrayUtil.copy(record.prefix);
	}

	/**
	 * Entries in secondaryRecords do not change the count; only negative-index entries are added
	 * to the base count.
	 */
	public int countRows(boolean accurate) throws SQLException {
		return countBaseRecords(accurate ) + primaryRecords.size() ;
	}

	/**
	 * Searches only primaryRecords, so a non-negative key, or a key without an entry, changes
	 * nothing. For a removed entry, its row goes to sendBytesToAll, and in mode 1 key is mapped to
	 * r.keyBytes so later lookups of key can follow it.
	 */
	protected void removeRecord(byte[] key, KeyedRecord r) throws SQLException {
		int rv = indexOf(key);
		RecordEntry record = (RecordEntry) primaryRecords.removeByKey(rv);
		if (record != null) {
			if (tempIndexState != null) {
				tempIndexState.sendBytesToAll(rv, record.prefix, 0, record.prefix.length,
						descriptor.formatOptions, schemaName);
			}
			if (ServerSettings.mode == 1) {
				recordCache.put(key, r.keyBytes);
			}
		}
	}

	/**
	 * Both reset paths let the superclass reset first and then drop all pending entries.
	 */
	protected void onReset() {
		super.onReset();
		clearRecords();
	}
	
	public void reset() throws SQLException {
		super.reset();
		clearRecords();
	}
	
	/**
	 * Before the maps are emptied, each entry's key is passed to cacheKey, and the temporary
	 * indexes are cleared to match.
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
		if (tempIndexState != null) {
			tempIndexState.reset();
		}
	}

	/**
	 * tempIndexState is used without a null check, so callers must call this only when temporary
	 * indexes exist. Entries with a null row are skipped. The position i passed to setIndexed
	 * restarts at 0 for the second map.
	 */
	protected void writeRecords(TypedParameter param) throws SQLException {
		for (int i = 0; i < primaryRecords.size(); i++) {
			RecordEntry v = (RecordEntry) primaryRecords.peekByKey(i);
			if (!TableBase.isNull(v.prefix)) {
				tempIndexState.writeBytes(this.indexOf(v.key), v.prefix, 0,
						v.prefix.length);// write
				
				param.setIndexed( ExprFactory.evaluate(param.getValueObject(),
						descriptor.formatOptions, schemaName),i, schemaName);// write index too
			}
		}
		for(int i=0; i<secondaryRecords.size(); i++){
			RecordEntry v = (RecordEntry) secondaryRecords.peekByKey(i);
			if (!TableBase.isNull(v.prefix)) {
				tempIndexState.writeBytes(this.indexOf(v.key), v.prefix, 0,
						v.prefix.length);// write
				
				param.setIndexed( ExprFactory.evaluate(param.getValueObject(),
						descriptor.formatOptions, schemaName),i, schemaName);// write index too
			}
		}
	}

	
	/**
	 * When origin has no entry in secondaryRecords, origin is returned without any check. lock is
	 * held while its data is replaced by the entry's row, so the filter and value are evaluated
	 * against that row. A nonzero index result is converted back to a key. Otherwise the result is
	 * null.
	 */
	public byte[] lookupRecord(byte[] origin, byte[] matchCond,
			Object matchValue, TableRowCursor lock, IndexColumn ic, int mat,
			String charset) throws SQLException {
		// first try quick match
		byte[] key = origin;
		Object matched = null;
		if (origin != null) {
			// Fast path: a pending change to the base row at origin is checked against the index
			// filter and the encoded matched value. A deleted row (null row), a failed filter or
			// an encoded value that differs from matchCond falls back to an index lookup. A lookup
			// result of 0 means nothing was found.
			RecordEntry r = (RecordEntry) secondaryRecords.get(indexOf(origin));
			if (r != null) {
				if (TableBase.isNull(r.prefix)) {
					key = null;
				} else {
					// do double check
					synchronized (lock) {
						lock.setData(r.key, r.prefix);
						if (ic.filter == null
								|| ExprFactory.matches(ic.filter,
										mat, charset)) {
							matched = ExprFactory.evaluate(ic.value,
									mat, charset);// get the matched value
						} else {
							key = null;
						}
					}
					if (key != null
							&& !ArrayUtil
									.bytesEqual(ic
											.readBytes(matched,
													charset),
											matchCond)) {
						key = null;
					}
				}
			}
		}
		if (key == null) {
			TypedParameter qp = 
				getTemporaryIndex(ic);
			int rx = this.tempIndexState.applyEntry(qp, matchValue, descriptor,
					schemaName);
			if (rx != 0) {
				key = recordAt(rx);
			}
		}
		return key;
	}

	/**
	 * Puts the entry's key and row into slot 0 of query. applyDeltas calls it before each match
	 * test on an entry.
	 */
	protected static void bindRecord(ParamHolder query,
			RecordEntry record) {
		query.bytes[0] = record.key;
		query.setValue(0, record.prefix);
	}

	protected int countBaseRecords(boolean accurate) throws SQLException {
		return super.countRows(accurate);
	}

	protected boolean isEmpty() {
		return secondaryRecords.size() == 0
				&& primaryRecords.size() == 0;
	}

	/**
	 * With pending entries, the scan starts from the index scan for the filter at orders[0] and
	 * narrows it with each later filter in orders. It stops early once the result is empty. The
	 * first filter's linkType sets the merge mode for every step, and orders must hold at least
	 * one position.
	 */
	protected RowCursor openRowScan(ResultTable source,
			Object[] filters, int[] orders, int maxOrder) throws SQLException {
		if (isEmpty()) {
			return super.openRowScan(source, filters, orders,
					maxOrder);
		}

		Bits filter = (Bits) filters[orders[0]];
		FieldDescriptor col = this.openIndexScan(source, filter, maxOrder);
		int pos = filter.linkType;
		for (int i = 1; i < orders.length && col.size() != 0; i++) {
			col = this.mergeStep(pos, 
					source, col, (Bits) filters[orders[i]],
					maxOrder);
		}
		return col.getElement(filter.sqlType);
	}

	private final FieldDescriptor mergeStep(int mergeMode,
                                                ResultTable pq, FieldDescriptor current,
			Bits next, int maxOrder) throws SQLException {

		String name = null;
		// A result of 8 keys or fewer is filtered key by key against next, while a larger one is
		// joined with a fresh index scan. For example, 5 keys are checked one by one and 20 keys
		// are joined. name stays null for the new descriptor.
		if (current.size() <= 8) {
			ByteArrayList list = this.filterIntoIndex((ParamHolder) pq, current, next,
					maxOrder);
			return new ByteListDescriptor(name, list, current.type);
		} else {
			return ConditionUtil.join( name, mergeMode, current,
					this.openIndexScan(pq, next, maxOrder));
		}
	}


	private ByteArrayList filterIntoIndex(ParamHolder qc,
			FieldDescriptor col, SqlExpression be, int maxOrder)
			throws SQLException {
		// Keeps each key of col whose row can be fetched into qc, is not null, and passes be. col
		// is rewound before the loop.
		ByteArrayList list = new ByteArrayList(col.size());
		col.reset();
		while (col.hasNext()) {
			if (this.seekRowCached(col.getRawBytes(), qc, 1)
					&& !TableBase.isNull(qc.fixedData[0])
					&& ExprFactory.matches(be, maxOrder, schemaName)) {
				list.add(col.getRawBytes());
			}
		}
		return list;
	}

	protected FieldDescriptor openIndexScan(ResultTable pq, Bits e,
			int maxOrder) throws SQLException {
		// Every index scan, including those from mergeStep, is patched with the pending entries
		// before use.
		return applyDeltas(super.openIndexScan(pq, e, maxOrder), 
				(ParamHolder) pq, e, maxOrder, schemaName);
	}

	protected FieldDescriptor applyDeltas(FieldDescriptor col, 
			ParamHolder qc, Bits next, int maxOrder, String charset) throws SQLException {
		// Returns col unchanged when no entry can alter it: primaryRecords is empty and either
		// secondaryRecords or col is empty.
		if ((secondaryRecords.size() != 0 && col.size() != 0)
				|| primaryRecords.size() != 0) {

		} else {
			return col;
		}

		// Sets qc to a single valid row at slot 0, the slot bindRecord fills.
		qc.currentRow = 0;
		qc.validRows = 1;
		int rx;
		ByteArrayList r = new ByteArrayList(16);
		IntList kk = new IntList();
		ByteArrayList offs = new ByteArrayList(16);
		// Base keys are indexed to positions in v. An entry with a null row or a failed filter
		// marks its base position in kk for removal. A passing entry missing from the base is
		// collected in offs. For example, with base [A,B,C], an entry for B that fails gives
		// kk=[1], and a passing entry for D gives offs=[D]. The result is [D,A,C].
		if (secondaryRecords.size() > 0) {
			IntHashMap v;
			if (col instanceof ByteListDescriptor) {
				v = ((ByteListDescriptor) col).getCachedData();
			} else {
				col.appendAllTo(r);
				v = r.toIndex();
			}
			for (int i = 0; i < secondaryRecords.size(); i++) {
				RecordEntry record = (RecordEntry) secondaryRecords.peekByKey(i);
				rx = v.get(record.key);
				if (TableBase.isNull(record.prefix)) {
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
			// Nothing to remove, prepend or append, so the base result stands.
			if (kk.size() == 0 && offs.size() == 0 && primaryRecords.size() == 0) {
				return col;
			}
			// r is still empty when a ByteListDescriptor's cached index was used, so the base keys
			// are copied in now.
			if (r.size() == 0) {
				col.appendAllTo(r);
			}
			if (kk.size() > 0) {
				// Positions are removed from the highest down, so each removal leaves the lower
				// positions still to remove in place.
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
		// Passing negative-index entries with a non-null row are appended after the base keys.
		if (primaryRecords.size() > 0) {
			for (int i = 0; i < primaryRecords.size(); i++) {
				RecordEntry record = (RecordEntry) primaryRecords.peekByKey(i);
				if (TableBase.isNull(record.prefix)) {
					continue;
				}
				RecordTable.bindRecord(qc, record);
				if (ExprFactory.matches(next, maxOrder, charset)) {
					r.add(record.key);
				}
			}
		}
		return new ByteListDescriptor(col.name, r, col.type);
	}

	/**
	 * Returns the key for the current cepos, then decrements it. From -1, this returns
	 * recordAt(-1) and leaves cepos at -2.
	 */
	public byte[] previousRecord() throws SQLException {
		return recordAt(cepos--);
	}

	/**
	 * Key bytes and key indices are converted through the engine, and the sign of the index picks
	 * the map.
	 */
	private int indexOf(byte[] key) throws SQLException {
		return (this.getEngine()).bytesToInt(key);
	}
	

	private byte[] recordAt(int key) throws SQLException {
		return (this.getEngine()).intToBytes(key);
	}

	/**
	 * Reads the slot for the current row. qc must be a ResultRow, or the cast throws.
	 */
	protected int getRowIndex(FixedRecordBuffer qc)
			throws SQLException {
		return ((ResultRow)qc).slots[qc.currentRow];
	}

	/**
	 * Leaves the cursor at the first key with no valid rows. resetToEnd does the same at the key
	 * for cepos.
	 */
	protected void resetToStart(ParamHolder qc)
			throws SQLException {
		qc.bytes[0] = this.getFirstKey();
		qc.currentRow = 0;
		qc.validRows = 0;
	}


	protected void resetToEnd(ParamHolder qc) throws SQLException {
		qc.bytes[0] = recordAt(cepos);
		qc.currentRow = 0;
		qc.validRows = 0;
	}

	protected boolean seekRow(ParamHolder query, int offset)
			throws SQLException {
		// Moves offset rows from currentRow. A move that stays within the fetched rows only
		// updates currentRow. A move past either end resets the cursor there and returns false.
		// Otherwise rows are fetched again from the new key.
		int target = offset + query.currentRow;
		if (target >= 0 && target < query.validRows) {
			query.currentRow = target;
			byte[] key = query.bytes[query.currentRow];
			return true;
		}
		byte[] key;
		if (target > 0) {
			if (query.validRows > 0) {
				// Forward moves are counted from the last fetched key. With validRows 3,
				// currentRow 2 and offset 2, target is 4, which becomes 2 steps past that key.
				target -= query.validRows - 1;
				key = query.bytes[query.validRows - 1];
			} else {
				key = query.bytes[0];
			}
			int rx = indexOf(key);
			int ix = cepos;
			if (rx == ix) {
				resetToEnd(query);
				return false;
			}
			// A non-negative key steps through encodeKey until it reaches the last base key. The
			// remaining steps then index into primaryRecords: target 1 lands on its first entry,
			// and more steps than entries means the end.
			if (rx >= 0) {
				for ( ; target > 0; target--) {
					key = this.encodeKey(key, 1);
					if (key == this.getLastKey()) {
						break;
					}
				}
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
					// A negative key moves by position within primaryRecords. For example,
					// position 2 plus target 3 reads position 5, and the cursor ends if the map
					// has 5 or fewer entries.
					int next = target + pos;
					if (next >= primaryRecords.size()) {
						resetToEnd(query);
						return false;
					}
					key = ((RecordEntry) primaryRecords
							.peekByKey(next)).key;
				} else {
					boolean canTransit = false;
					if (ServerSettings.mode == 1) {
						// In mode 1, the key whose index is target lower is looked up in
						// recordCache. Without a hit, the cursor ends.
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
			// Backward and zero moves start from the first fetched key. A negative key is shifted
			// by its position in primaryRecords. Stepping before the first entry continues from
			// the key one before the last base key.
			key = query.bytes[0];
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
					if (ServerSettings.mode == 1) {
						byte[] cachedKey = recordAt(indexOf(key) + target);
						key = (byte[]) recordCache.get(cachedKey);
						if (key != null) {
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
			// A key with an index above 0 is then moved by the remaining target through encodeKey.
			// Reaching the first key ends at the start.
			if (indexOf(key) > 0) {// more positive key required
				key = encodeKey(key, target);
				if (key == this.getFirstKey()) {
					resetToStart(query);
					return false;
				}
			}
		}
		return seekRowCached(key, query,
				query.rowCount);
	}

	protected void refreshValues(ParamHolder query)
			throws SQLException {
		RecordEntry record;
		int rx;
		byte[] key;
		// Rows that have an entry in secondaryRecords take that entry's row in place of the
		// fetched base value.
		for (rx = 0; rx < query.validRows; rx++) {
			if (secondaryRecords.size() > 0) {
				key = query.bytes[rx];
				record = (RecordEntry) secondaryRecords.get(indexOf(key));
				if (record != null) {
					query.setValue(rx, record.prefix);
				}
			}
		}
	}

	protected boolean seekRowCached(byte[] offset, ParamHolder qc,
			int count) throws SQLException {
		// Fills qc with up to count rows starting at offset and returns whether any row was
		// filled.
		int keyIndex = countKeys(offset);// index of the key
		if (offset == this.getFirstKey()) {
			resetToStart(qc);// reach the start position
			return false;
		} else if (keyIndex <= cepos) {
			resetToEnd(qc);
			return false;
		}

		// For a non-negative index, base rows come from the superclass and are overlaid with
		// secondaryRecords. Any shortfall is filled from primaryRecords, starting at its first
		// entry.
		if (keyIndex >= 0) {
			// refresh the existing branches
			super.seekRowCached(offset, qc, count);
			if (qc.validRows > 0) {
				refreshValues(qc);
			}

			// For example, count 10 with 7 base rows and 2 entries in primaryRecords adds both
			// entries, which leaves validRows at 9.
			if (count > qc.validRows) {// fill the rest with primary records
				int exp = count - qc.validRows;
				if (exp > primaryRecords.size()) {
					exp = primaryRecords.size();
				}
				for (int i = 0; i < exp; i++) {
					RecordEntry vv = (RecordEntry) primaryRecords
					.peekByKey(i);
					qc.bytes[qc.validRows] = ArrayUtil.copy(vv.key);
					qc.setValue(qc.validRows, vv.prefix);
					qc.validRows++;
				}
			}
		} else {
			// For a negative index, rows are read from primaryRecords at offset's position. In
			// mode 1, a key missing from the map is first followed through recordCache.
			int rx = primaryRecords.findIndex(keyIndex);
			if (rx < 0) {
				if (ServerSettings.mode == 1) {
					byte[] key = (byte[]) recordCache.get(offset);
					
					if ( key != null ) {// we may have a remapping
						return seekRowCached(key, qc, count);
					}
				}
				resetToEnd(qc);
				return false;
			} else {
				qc.currentRow = 0;
				qc.validRows = 0;
				qc.clearRows(0, count);
				// For example, count 10 from position 4 in a map of 6 entries fills only 2 rows.
				if (count > primaryRecords.size() - rx) {
					count = primaryRecords.size() - rx;
				}
				for (int i = 0; i < count; i++) {// fill the query param with
													// the records in primary
													// record
					RecordEntry vv = (RecordEntry) primaryRecords
							.peekByKey(rx + i);
					qc.bytes[qc.validRows] = vv.key;
					qc.setValue(qc.validRows, vv.prefix);
					qc.validRows++;
				}
			}
		}
		return qc.validRows > 0;
	}

}
