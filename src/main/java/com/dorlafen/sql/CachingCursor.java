package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ColumnIndexMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;

/**
 * Storage engine that buffers rows changed by the current connection
 * (see {@link #notifyRowChange notifyRowChange} and
 * {@link #notifyRowEvent notifyRowEvent}) so that they are reflected
 * within selects of this connection (see {@link #openIndexScan openIndexScan}).
 * In addition it maps the temporary ids of new rows to their final ids
 * (see {@link #removeRow removeRow}, {@link #fetchRow fetchRow}).
 */
public class CachingCursor extends StorageEngine {
	// cursor buffers
	private RowHashIndex negativeRows = new RowHashIndex();	// temporary new rows
	/**
	 * Buffered rows keyed by positive (stored) row id; their values override what the base fetch
	 * returns for that id.
	 */
	private RowHashIndex positiveRows = new RowHashIndex();	// changed rows to reflect
	/**
	 * Filled only when ServerSettings.mode is 1; a missing entry reads back as Integer.MIN_VALUE.
	 */
	private ColumnIndexMap idMap = new ColumnIndexMap(16);		// temporary row id -> final row id
	/**
	 * Temporary ids count down from -1, so every buffered new row has a negative id and stored
	 * rows keep positive ids.
	 */
	private int nextTempId = -1;

	CachingCursor(Transaction fileTx, String tableName, ColumnRef aiColumn, int savedRows,
		ConnectionSettings defaultLimits) {
		super(fileTx, tableName, aiColumn, savedRows, defaultLimits);
	}

	/**
	 * Buffer a changed row and report the change to the change tracker.
	 */
	public void notifyRowChange(int op, RowKey key)
		throws SQLException {
		// buffer the row so it can be reflected in a select of this connection
		if (key.rowId < 0) {
			// Negative ids always go to the new-row buffer; inserting the same id again depends on
			// RowHashIndex handling duplicates.
			negativeRows.insert(key, key.rowId);
		} else {
			positiveRows.insert(key, key.rowId);
		}
		// notify clients of changes
		if (tempIndexState != null) {
			switch (op) {
				// -77 is reported to the tracker as an insert, the same as 73.
				case -77 :
				case 73 : // insert new row
					tempIndexState.executeRows(key.rowId, key.values, descriptor.formatOptions, schemaName);
					break;
				case 76 : // update existing row
					tempIndexState.sendObjectPair(key.rowId, key.keys, key.values, descriptor.formatOptions, schemaName);
					break;
				case 77 : // delete existing row
					tempIndexState.sendObjects(key.rowId, key.keys, descriptor.formatOptions, schemaName);
					break;
			}
		}
	}

	/** Remove a buffered row and report the reverse change to the change tracker. */
	public void notifyRowEvent(IndexEntry action)
		throws SQLException {
		RowKey key = null;

		// load original key
		if (action.indexId < 0) {
			// The row is taken out of the buffer, so a second event for the same id finds nothing
			// and reports nothing.
			key = (RowKey)negativeRows.pollByKey(action.indexId);
		} else {
			key = (RowKey)positiveRows.pollByKey(action.indexId);
		}
		if (key != null) {
			if (tempIndexState != null)
				switch (action.kind) {
					case -77 :
					case 73 : // drop inserted row
						// Each case reports the inverse of the matching notifyRowChange case;
						// update swaps values and keys so the tracker sees the row restored.
						tempIndexState.sendObjects(key.rowId, key.values, descriptor.formatOptions, schemaName);
						break;
					case 76 : // revert updated row
						tempIndexState.sendObjectPair(key.rowId, key.values, key.keys, descriptor.formatOptions, schemaName);
						break;
					case 77 : // undelete existing row
						tempIndexState.executeRows(key.rowId, key.keys, descriptor.formatOptions, schemaName);
						break;
				}
		}
	}

	/**
	 * Retrieve the buffered values of a row.
	 */
	public Object[] getRowValues(int rid, Object[] result)
		throws SQLException {
		RowKey key = null;

		if (rid < 0) {
			key = (RowKey)negativeRows.get(rid);
		} else {
			key = (RowKey)positiveRows.get(rid);
		}
		// not buffered
		if (key == null) {
			// A positive id that is not buffered is left to the caller: result comes back
			// unchanged.
			if (rid >= 0) {
				return (result);
			}
			// get translated id
			if (ServerSettings.mode == 1) {
				// A new row that was already written may be found under its final id, recorded by
				// removeRow.
				int nid = idMap.get(rid);
				if (nid != Integer.MIN_VALUE) {
					return (getRowValues(nid, result));
				}
			}
			// Reached only for a negative id with no buffered row and no translation.
			if (key == null) {
				throw SQLState
					.SQLException(
						"Failed to go Record " + rid + " of table " + getTableName(),
						393216);
			}
		}
		// A copy is returned so callers cannot alter the buffered values; the passed result array
		// is not filled.
		Object[] values = ArrayUtil.copyOf(key.values);
		return (values);
	}

	/**
	 * Determine the row count including the buffered new rows.
	 */
	public int countRows(boolean limitReached)
		throws SQLException {
		// Buffered new rows are not yet in the file, so they are added to the base count.
		return (countRowsBase(limitReached) + negativeRows.size());
	}

	/**
	 * Remove a buffered new row and remember its translated id.
	 */
	protected void removeRow(int rowId, IndexEntry idx)
		throws SQLException {
		RowKey key = (RowKey)negativeRows.removeByKey(rowId);

		if (key != null) {
			// report removal
			if (tempIndexState != null) {
				tempIndexState.sendObjects(key.rowId, key.values, descriptor.formatOptions, schemaName);
			}
			// track translation of rid
			if (ServerSettings.mode == 1) {
				// Later lookups by the temporary id (getRowValues, fetchRow, moveCursor) are
				// redirected to idx.indexId.
				idMap.put(rowId, idx.indexId);
			}
		}
	}

	/**
	 * Reset the file and transaction models.
	 */
	protected void onReset() {
		// reset base
		super.onReset();
		// flush buffer
		clearRows();
	}

	/**
	 * Reset the base and flush the buffers.
	 */
	public void reset() throws SQLException {
		// reset base
		super.reset();
		// flush buffer
		clearRows();
	}

	/**
	 * Flush buffer
	 */
	private void clearRows() {
		// release buffered content as we go
		for (int step = 0; step < negativeRows.size(); step++) {
			// Each buffered row's count is released before the index is cleared, since it can no
			// longer be read afterwards.
			cacheRow(negativeRows.peekByKey(step).count());
		}
		negativeRows.clear();
		// release buffered content as we go
		for (int step = 0; step < positiveRows.size(); step++) {
			cacheRow(positiveRows.peekByKey(step).count());
		}
		positiveRows.clear();
		// Tracker entries refer to buffered rows, so they are cleared together.
		if (tempIndexState != null) {
			tempIndexState.reset();
		}
	}

	/**
	 * Writes the buffered rows, new rows first and then changed rows, skipping any whose values
	 * were deleted in this connection; step is the position within each buffer.
	 */
	protected void writeRowsTo(TypedParameter tc)
		throws SQLException {
		// write new rows
		for (int step = 0; step < negativeRows.size(); step++) {
			RowKey key = (RowKey)negativeRows.peekByKey(step);
			// do not write rows deleted by this connection
			if (!getTable().isNullRow(key.values)) {
				tempIndexState.writeObjects(key.rowId, key.values);
				tc.setIndexed(ExprFactory.buildValue(tc.getValueObject(), descriptor.formatOptions,
					schemaName), step, schemaName);
			}
		}
		// write modified rows
		for (int step = 0; step < positiveRows.size(); step++) {
			RowKey key = (RowKey)positiveRows.peekByKey(step);
			// do not write rows deleted by this connection
			if (!getTable().isNullRow(key.values)) {
				tempIndexState.writeObjects(key.rowId, key.values);
				tc.setIndexed(ExprFactory.buildValue(tc.getValueObject(), descriptor.formatOptions,
					schemaName), step, schemaName);
			}
		}
	}

	/**
	 * Check a buffered changed row against the given key bytes; otherwise
	 * look the row up through the change tracker.
	 */
	public int reloadRow(int refId, byte[] data, Object buffer, ObjectRowCursor target,
		IndexColumn column, int state, String refData)
		throws SQLException {
		Object fileNode = null;

		// check buffer
		if (refId > 0) {
			// Only positive ids are checked against the buffer; 0 or a negative refId goes
			// straight to the tracker.
			RowKey node = (RowKey)positiveRows.get(refId);

			if (node != null) {
				if (getTable().isNullRow(node.values)) {
					// refId 0 means the buffered row does not match and the tracker is asked
					// instead.
					refId = 0;
				} else {
					// evaluate the key of the buffered row
					synchronized (target) {
						target.setRowAndParams(node.rowId, node.values);
						if ((column.filter == null)
							|| ExprFactory.matches(column.filter, state, refData))
							fileNode = ExprFactory.buildValue(column.value, state, refData);
						else
							refId = 0; // failed filter
					}
					if (refId > 0) {
						// compare with the given key bytes
						if (!ArrayUtil.sameBytes(column.readBytes(fileNode, refData), data)) {
							refId = 0;
						}
					}
				}
			}
		}
		// retrieve through the change tracker
		if (refId == 0) {
			TypedParameter stmt = this.getTemporaryIndex(column);
			refId = tempIndexState.applyEntry(stmt, buffer, descriptor, schemaName);
		}
		return (refId);
	}

	/** Place a buffered row into the first slot of the row state. */
	protected static void copyRowTo(IndexedRow row, RowKey node) {
		row.rowIds[0] = node.rowId;
		row.setRow(0, node.values);
	}

	/**
	 * Base count without buffered new rows; moveCursor and fetchRow use it to know where file
	 * rows end.
	 */
	protected int countRowsBase(boolean limitReached)
		throws SQLException {
		return (super.countRows(limitReached));
	}

	protected boolean isCacheEmpty() {
		return ((positiveRows.size() == 0) && (negativeRows.size() == 0));
	}

	/**
	 * Fetch the rows matching all given conditions.
	 */
	protected RowCursor openRowScan(ResultTable table, Object[] shares, int[] keys, int option)
		throws SQLException {
		// nothing to do, no updates yet
		if (isCacheEmpty()) {
			return (super.openRowScan(table, shares, keys, option));
		}
		// The first key gives the column and element index used for the whole result; the
		// remaining keys narrow that first result.
		Bits share = (Bits)shares[keys[0]];
		FieldDescriptor result = openIndexScan(table, share, option);
		int columnIndex = share.linkType;

		for (int step = 1; step < keys.length; step++) {
			FieldDescriptor other = result;
			if (other.size() == 0) {
				break; // do not search anymore if size = 0
			}
			result = mergeRows(columnIndex, table, other, (Bits)shares[keys[step]], option);
		}
		return (result.getElement(share.sqlType));
	}

	private final FieldDescriptor mergeRows(int max, ResultTable table, FieldDescriptor bounds,
		Bits condition, int option)
		throws SQLException {
		FieldDescriptor result = null;

		// With 8 ids or fewer each row is positioned and tested directly; with more, the second
		// condition is fetched and the two id sets are merged.
		if (bounds.size() <= 8) {
			// perform scan on ids
			IntList nlist = filterRows((Handle)table, bounds, condition, option);
			result = new RowBuffer(null, nlist, bounds.type);
		} else {
			FieldDescriptor other = openIndexScan(table, condition, option);
			result = ConditionUtil.join(null, max, bounds, other);
		}
		return (result);
	}

	private IntList filterRows(Handle table, FieldDescriptor bounds, SqlExpression condition,
		int option)
		throws SQLException {
		IntList nlist = new IntList(bounds.size());
		for (bounds.reset(); bounds.hasNext();) {
			// table.rows[0] is read only after fetchRow has loaded the row into the first
			// slot.
			if (fetchRow(bounds.getIntValue(), table, 1) && !getTable().isNullRow(table.rows[0])
				&& ExprFactory.matches(condition, option, schemaName)) {
				nlist.add(bounds.getIntValue());
			}
		}
		return (nlist);
	}

	/**
	 * Fetch the rows matching the condition, including buffered changes.
	 */
	protected FieldDescriptor openIndexScan(ResultTable table, Bits condition, int option)
		throws SQLException {
		FieldDescriptor result = super.openIndexScan(table, condition, option);

		return (applyCacheFilter(result, (IndexedRow)table, condition, option, schemaName));
	}

	/**
	 * Adjusts a base result for buffered changes: drops rows that were deleted or no longer
	 * qualify, adds changed rows that now qualify, then adds qualifying new rows.
	 */
	protected FieldDescriptor applyCacheFilter(FieldDescriptor result, IndexedRow table,
		Bits condition, int option, String target)
		throws SQLException {
		// nothing to do, no updates yet
		if ((positiveRows.size() == 0) && (negativeRows.size() == 0)) {
			return (result);
		}
		ColumnIndexMap nlist = null;
		// Conditions are evaluated against slot 0, which copyRowTo fills for each buffered row.
		table.currentRow = 0;
		table.validRows = 1;
		// resulting Rids
		IntList nodeList = new IntList();
		IntList innerList = new IntList();
		IntList outerList = new IntList();

		if (positiveRows.size() > 0) {
			if (result instanceof RowBuffer) {
				nlist = ((RowBuffer)result).getCachedIndex();
			} else {
				result.fillList(nodeList);
				nlist = nodeList.toIndexMap();
			}
			// merge with inner updates
			for (int step = 0; step < positiveRows.size(); step++) {
				RowKey key = (RowKey)positiveRows.peekByKey(step);
				int idx = nlist.get(key.rowId);
				// deleted row
				if (getTable().isNullRow(key.values)) {
					if (idx >= 0) {
						// innerList holds positions within nodeList, not row ids.
						innerList.add(idx); // positional reference
					}
				} else {
					// filter row to determine if it still qualifies
					copyRowTo(table, key);
					if (ExprFactory.matches(condition, option, target)) {
						// updated row that qualifies but is not in the result yet
						if (idx < 0) {
							outerList.add(key.rowId);
						}
					} else if (idx >= 0) {
						innerList.add(idx);
					}
				}
			}
			// result not affected
			if ((innerList.size() == 0) && (outerList.size() == 0) && (negativeRows.size() == 0)) {
				return (result);
			}
			// nodeList is still empty when nlist came from a RowBuffer's cached index.
			if (nodeList.size() == 0) {
				result.fillList(nodeList);
			}
			// delete rows from result
			if (innerList.size() > 0) {
				// Positions are removed from highest to lowest so earlier removals do not shift
				// the ones still pending.
				innerList.sortAll();
				for (int step = innerList.size() - 1; step >= 0; step--) {
					nodeList.removeAt(innerList.lookup(step));
				}
			}
			// append filtered rows
			if (outerList.size() > 0) {
				nodeList.addAll(outerList);
			}
		} else {
			// no updates; only new rows to add
			result.fillList(nodeList);
		}
		// append qualifying new rows
		if (negativeRows.size() > 0) {
			for (int step = 0; step < negativeRows.size(); step++) {
				RowKey key = (RowKey)negativeRows.peekByKey(step);
				if (!getTable().isNullRow(key.values)) {
					copyRowTo(table, key);
					if (ExprFactory.matches(condition, option, target)) {
						nodeList.add(key.rowId);
					}
				}
			}
		}
		result = new RowBuffer(result.name, nodeList, result.type);
		return (result);
	}

	public int nextTempRowId() {
		// Returns the current value and then decrements, e.g. -1, -2, -3 on successive calls.
		return (nextTempId--);
	}

	/**
	 * Return the row id at the current position.
	 */
	protected int getCursorPosition(Handle table)
		throws SQLException {
		return (((IndexedRow)table).rowIds[table.currentRow]);
	}

	/**
	 * Position before the first row.
	 */
	protected void clearCursorPosition(Handle table)
		throws SQLException {
		((IndexedRow)table).rowIds[0] = 0;
		table.currentRow = 0;
		table.validRows = 0;
	}

	/**
	 * Position at the temporary row marker.
	 */
	protected void resetCursorPosition(Handle tc)
		throws SQLException {
		((IndexedRow)tc).rowIds[0] = nextTempId;
		tc.currentRow = 0;
		tc.validRows = 0;
	}

	/**
	 * Move the cursor by the given offset.
	 */
	protected boolean moveCursor(Handle table, int offset)
		throws SQLException {
		IndexedRow state = (IndexedRow)table;
		// force a recount when stepping from the last counted row
		if ((offset == 1) && (getCursorPosition(state) >= 0)
			&& ((getCursorPosition(state) + 1) == countRowsBase(false))) {
			countRowsBase(true);
		}
		int newPosition = offset + state.currentRow;
		if ((newPosition >= 0) && (newPosition < state.validRows)) {
			state.currentRow = newPosition;
			int result = state.rowIds[state.currentRow];
			return (true);
		} else if (newPosition > 0) {
			// compute new position
			int beginId;
			int nextId = 0;
			int rowDelta = newPosition;
			// determine id of the last fetched row
			if (state.validRows > 0) {
				// get last row
				rowDelta = rowDelta - (state.validRows - 1);
				beginId = state.rowIds[state.validRows - 1];
			} else {
				beginId = state.rowIds[0];
			}
			// already at the temp row
			if (beginId == nextTempId) {
				resetCursorPosition(state);
				return (false);
			} else if (beginId >= 0) {
				// search following file row id
				nextId = beginId + rowDelta;
				// check if we overflow potentially valid range
				if (!tryFetch(nextId)) {
					resetCursorPosition(state);
					return (false);
				} else if (nextId > countRowsBase(false)) {
					// continue with the buffered new rows
					RowKey key = (RowKey)negativeRows.peekByKey(nextId - countRowsBase(false) - 1);
					nextId = key.rowId;
				}
			} else {
				// current row is a buffered new row
				int pos = negativeRows.findIndex(beginId);
				if (pos >= 0) {
					pos += rowDelta;
					if (pos >= negativeRows.size()) {
						// move to temp row
						resetCursorPosition(state);
						return (false);
					}
					RowKey key = (RowKey)negativeRows.peekByKey(pos);
					nextId = key.rowId;
				} else {
					boolean endReached = false;
					// get translated id
					if (ServerSettings.mode == 1) {
						// Not buffered any more: the id shifted by rowDelta is looked up in the
						// translation map.
						nextId = idMap.get(beginId - rowDelta);
						if (nextId != Integer.MIN_VALUE) {
							endReached = false;
						} else {
							endReached = true;
						}
					} else {
						endReached = true;
					}
					if (endReached) {
						// move to temp row
						resetCursorPosition(state);
						return (false);
					}
				}
			}
			// position at following row
			return (fetchRow(nextId, state, state.rowCount));
		} else {
			// newPosition <= 0
			int existingId = state.rowIds[0];

			if (existingId < 0) {
				// current row is a buffered new row
				boolean endReached = false;
				int pos = negativeRows.findIndex(existingId);
				if (pos >= 0) {
					// Moving back within the buffer: from buffered position 3 with newPosition -2,
					// buffered row 1 is used.
					newPosition += pos;
					if (newPosition < 0) {
						endReached = true;
					} else {
						RowKey key = (RowKey)negativeRows.peekByKey(newPosition);
						existingId = key.rowId;
					}
				} else {
					// get translated id
					if (ServerSettings.mode == 1) {
						existingId = idMap.get(existingId - newPosition);
						if (existingId != Integer.MIN_VALUE) {
							endReached = false;
							newPosition = 0; // translated id already points at the target row
						} else {
							endReached = true;
						}
					} else {
						endReached = true;
					}
				}
				if (endReached) {
					// go past the last counted row
					existingId = countRowsBase(false) + 1;
				}
			}
			if (existingId > 0) {
				existingId += newPosition;
				// Moving back past the first row leaves the cursor before the start.
				if (existingId <= 0) { // before the start
					clearCursorPosition(state);
					return (false);
				}
			}
			// position at following row
			return (fetchRow(existingId, state, state.rowCount));
		}
	}

	/**
	 * Buffered changed values replace the values fetched from the file for the same ids.
	 */
	protected void fillRowCache(IndexedRow state)
		throws SQLException {
		if (positiveRows.size() > 0) {
			for (int step = 0; step < state.validRows; step++) {
				RowKey key = (RowKey)positiveRows.get(state.rowIds[step]);
				if (key != null) {
					state.setRow(step, key.values);
				}
			}
		}
	}

	/**
	 * Position at the given row id and fetch up to range rows.
	 */
	protected boolean fetchRow(int rowId, Handle table, int range)
		throws SQLException {
		if (rowId == 0) {
			// 0 is not a valid row id
			clearCursorPosition(table);
			return (false);
		} else if (!tryFetch(rowId) || (rowId <= nextTempId)) {
			// beyond result set
			resetCursorPosition(table);
			return (false);
		}
		IndexedRow state = (IndexedRow)table;
		// stored row
		if (rowId > 0) {
			super.fetchRow(rowId, state, range);
			// fill row cache
			if (state.validRows > 0) {
				fillRowCache(state);
			}
			// add new rows from temporary insert buffer
			// if not sufficient number rows have been fetched
			if (range > state.validRows) {
				int maxRows = range - state.validRows;
				if (maxRows > negativeRows.size()) {
					maxRows = negativeRows.size();
				}
				for (int step = 0; step < maxRows; step++) {
					RowKey node = (RowKey)negativeRows.peekByKey(step);
					state.rowIds[state.validRows++] = node.rowId;
					state.setRow(state.validRows - 1, node.values);
				}
			}
		} else {
			// negative rid (buffered new row)
			int idx = negativeRows.findIndex(rowId);

			// not buffered
			if (idx < 0) {
				if (ServerSettings.mode == 1) {
					rowId = idMap.get(rowId);
					if (rowId != Integer.MIN_VALUE) {
						// A written new row is found again under its final id; the recursion ends
						// because that id is not negative.
						return (fetchRow(rowId, state, range));
					}
				}
				resetCursorPosition(table);
				return (false);
			}
			state.currentRow = 0;
			state.validRows = 0;
			state.clearRows(0, range);
			// Limited to the buffered rows from idx on: with 5 buffered, idx 3 and range 10, 2
			// rows are fetched.
			if (range > negativeRows.size() - idx) {
				range = negativeRows.size() - idx;
			}
			for (int step = 0; step < range; step++) {
				RowKey node = (RowKey)negativeRows.peekByKey(idx + step);
				state.rowIds[state.validRows++] = node.rowId;
				state.setRow(state.validRows - 1, node.values);
			}
		}
		return (state.validRows > 0);
	}
}
