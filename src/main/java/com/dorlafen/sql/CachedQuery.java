/*
 * Serves a table's rows from a TableBase engine, fetched through requireStore on each call: it
 * loads rows into Vectors or result sets, encodes and bulk-loads rows from a JDBC ResultSet, and
 * walks keys through a ParamHolder of loaded rows. A seek checks the holder's already loaded keys
 * first and only then reads from the engine. When descriptor.dataFormat is 4096, single-row reads
 * are also kept in a per-key cache. Updates and removals drop the key from that cache before
 * calling the engine, and onReset empties it, so a cached copy is not returned after a change made
 * through this table.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Table backed by a TableBase engine, with an optional per-key row cache used when dataFormat is
 * 4096.
 */
public class CachedQuery extends BaseTable {
	protected CachedQuery(Transaction transaction, String name, ColumnRef columnRef, int type, ConnectionSettings settings) {
		super(transaction, name, columnRef, type, settings);
	}

	/**
	 * Casts the store to TableBase, so a store of any other type makes every engine-backed method
	 * here throw ClassCastException.
	 */
	protected TableBase getEngine() throws SQLException {
		return (TableBase) requireStore();
	}

	protected boolean containsKey(byte raw[]) throws SQLException {
		return getEngine().isLocked(raw);
	}

	/**
	 * Returns false without locking when the engine reports the row as updatable. Otherwise it
	 * tries to lock the row with the descriptor's lock timeout, and a failed lock becomes false
	 * instead of an exception.
	 */
	protected boolean decodeRow(Object session, byte raw[]) throws SQLException {
		if (getEngine().isUpdatable(raw))
			return false;
		try {
			getEngine().lockEntry(session, raw, false, descriptor.lockTimeout);
			return true;
		} catch (SQLException ex) {
			return false;
		}
	}

	protected boolean encodeRow(Object session, byte raw[]) throws SQLException {
		return getEngine().setBinary(session, raw);
	}

	/**
	 * Leaves the vector untouched when the table is read-only, so fetch then builds its result set
	 * from no rows.
	 */
	public void loadRows(Vector rows) throws SQLException {
		if (!isReadOnly())
			getEngine().fillRows(rows);
	}

	/**
	 * 返回结果集
	 * 
	 * @returns 结果集
	 * @throws SQLException
	 */
	public ResultSet fetch() throws SQLException {
		Vector v = new Vector();
		loadRows(v);
		return getEngine().buildResultSet(v, schemaName);
	}

	// looks for the neighbouring key among the loaded rows before reading it from the table
	protected boolean seekRow(ParamHolder binder, int opCode) throws SQLException {
		byte[] rawKey = encodeKey(binder.bytes[binder.currentRow], opCode);
		// The neighbouring slot is tried first. For example, with currentRow 2 and opCode 1 only
		// slot 3 is compared; after that every loaded slot from 0 is compared, and only then does
		// the read go to the engine, passing binder.rowCount as the op.
		int target = binder.currentRow + opCode;
		if (target < binder.validRows && target >= 0
				&& ArrayUtil.equalBytes(binder.bytes[target],
                        rawKey)) {
			binder.currentRow = target;
			return true;
		}
		for (int k = 0; k < binder.validRows; k++) {
			if (ArrayUtil.equalBytes(binder.bytes[k], rawKey)) {
				binder.currentRow = k;
				return true;
			}
		}
		return seekRowCached(rawKey, binder, binder.rowCount);
	}

	protected boolean seekRowCached(byte[] rawKey, ParamHolder binder, int op) throws SQLException {
		// Only with dataFormat 4096 is the cache consulted. Cached entries are filled only for op 1
		// reads that return exactly one row.
		if (descriptor.dataFormat == 4096) {
			checkVersion();
			ParamHolder row = (ParamHolder) cache.get(rawKey);
			if (row != null) {
				binder.copyFrom(row);
				return true;
			}
			if (op == 1) {
				boolean ret = getEngine().readRowInto(
						owner, rawKey, binder,
								op, descriptor.lockTimeout);
				// Only a read that left exactly one valid row is cached, keyed by that row's own
				// key bytes. When the cache holds more entries than the batch size it is cleared
				// whole before the put, so it cannot grow much past that size.
				if (binder.validRows == 1) {
					ParamHolder target = getEngine().getCursor(1);
					target.copyFrom(binder);
					if (cache.getCount() > getBatchSize())
						cache.clear();
					cache.put(target.bytes[0], target);
				}
				return ret;
			}
		}
		// Any op other than 1, or any other dataFormat, goes straight to the engine without
		// touching the cache.
		return getEngine().readRowInto(owner, rawKey, binder,
				op, descriptor.lockTimeout);
	}

	public byte[] encodeKey(byte[] raw , int op) throws SQLException {
		return getEngine().readRows(raw,op);
	}

	/**
	 * Bulk-loads every row of reader into the engine and returns how many rows were read. Slot k
	 * of values takes reader column k+1, so reader must supply at least columns.length columns in
	 * that order.
	 */
	protected int loadRows(int[] columns, ResultSet reader) throws SQLException {
		TableBase engine = getEngine();
		engine.prepareLoad();
		boolean loginInUTC = false;
		int loaded = 0;
		Object[] values = new Object[columns.length];
		Calendar target=descriptor.calendar;
		while (reader.next()) {
			for (int k = 0; k < columns.length; k++) {
				Object value = reader.getObject(k + 1);
				// java.sql.Date and Time are subclasses of java.util.Date, so they are tested
				// first; any other Date, such as a Timestamp, takes the date-time conversion. With
				// no calendar on the descriptor, values pass through unchanged.
				if(value instanceof Date&&target!=null) {
					if(value instanceof java.sql.Date) {
						value = DateUtil.convertDate((java.sql.Date)value,target,loginInUTC);						
					}else
					if(value instanceof Time){
						value = DateUtil.convertTime((Time)value,target,loginInUTC);
					}
					else{
						value=DateUtil.convertDateTime((Date)value,target,loginInUTC);
					}
				}
				values[k] = value;
			}
			engine.encodeRow(this, columns,
					values, null,descriptor,schemaName);
			++loaded;
		}
		return loaded;
	}

	protected byte[] encodeRows(int[] columns, Object[] values,Object [] oldValues)
			throws SQLException {
		TableBase engine = getEngine();
		engine.prepareLoad();
		return engine.encodeRow(this, columns, values,oldValues,descriptor,schemaName);
	}

	protected byte [] evaluateRows(ParamHolder binder,byte [] key, Object session,
			Object[] functions,Object[] values, int[] resultIndices, boolean matchAll) throws SQLException {
		// Drops any cached copy of the row before the update, so a later cached seek rereads it
		// from the engine.
		cacheKey(key);
		return getEngine().updateRow(this,key,binder,session,functions, values, resultIndices, matchAll,descriptor,schemaName);
	}

	protected boolean scanKey(byte[] key, boolean matchedOnly) throws SQLException {
		// Drops the cached copy before removal, for the same reason as in evaluateRows.
		cacheKey(key);
		return getEngine().removeRow(this, key, matchedOnly,descriptor,schemaName);
	}

	/**
	 * Values are memoised per row in binder.data, and nullFlags marks the slots already fetched; a
	 * deleted row yields null.
	 */
	protected Object getColumnValue(ParamHolder binder, IndexedEntry entry, int op,
			String advice) throws SQLException {
		TableBase engine = getEngine();
		if (engine.isDeleted(binder.bytes[binder.currentRow]))
			return null;
		try {
			// Skips the memo and fetches fresh when the result slot lies beyond the row's flag
			// array, or when op is odd but not 7 and the column type is 12 or 1.
			if (entry.resultType >= binder.nullFlags[0].length
					|| 
					(op != 7
					&& (op & 1) != 0 && (entry
							.getColumnType() == 12 || entry.getColumnType() == 1))) {
				return engine.fetchValue(binder,entry,op,advice);
			}
			if (!binder.nullFlags[binder.currentRow][entry.resultType]) {
				binder.data[binder.currentRow][entry.resultType] = engine.fetchValue(binder,entry,op,advice);
				binder.nullFlags[binder.currentRow][entry.resultType] = true;
			}
			return binder.data[binder.currentRow][entry.resultType];
		} catch (java.lang.NullPointerException e) {
			throw SQLState.SQLException(
					"You are trying to access a closed table " + getTableName(),
					393216);
		}
	}

	protected void resetToStart(ParamHolder binder) throws SQLException {
		// Parks the first key in slot 0 and sets validRows to 0, so the next seek finds no loaded
		// neighbour and reads from the engine.
		binder.bytes[0] = getFirstKey();
		binder.currentRow = 0;
		binder.validRows = 0;
	}

	protected void resetToEnd(ParamHolder binder) throws SQLException {
		binder.bytes[0] = getLastKey();
		binder.currentRow = 0;
		binder.validRows = 0;
	}

	protected byte[] getFirstKey() throws SQLException {
		return getEngine().getHeaderKey();
	}

	protected byte[] getLastKey() throws SQLException {
		return getEngine().getEndKey();
	}

	protected int countKeys(byte[] startKey) throws SQLException {
		return getEngine().readAttributes(startKey);
	}

	/**
	 * Errors from releasing the engine cursor are dropped, so this method never fails.
	 */
	protected void prepareQuery(ResultTable table) {
		try {
			getEngine().releaseCursor(table);
		} catch (SQLException e) {
		}
	}

	/**
	 * Per-key cache of single-row reads, consulted only when dataFormat is 4096.
	 */
	private CaseFoldHashMap cache = new CaseFoldHashMap();

	protected void cacheKey(byte[] key) {
		cache.remove(key);
	}

	protected void onReset() {
		cache.clear();
	}
}
