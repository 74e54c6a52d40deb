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
 * within selects of this connection (see {@link #fetchRow fetchRow}).
 * In addition it maps the temporary ids of new rows to their final ids
 * (see {@link #removeRow removeRow}, {@link #positionAt positionAt}).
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
	 * Filled only when options.mode is 1; a missing entry reads back as Integer.MIN_VALUE.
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
		if (changeTracker != null) {
			switch (op) {
				// -77 is reported to the tracker as an insert, the same as 73.
				case -77 :
				case 73 : // insert new row
					changeTracker.insertRow(key.rowId, key.values, baseRecord.params, baseRecord.flags);
					break;
				case 76 : // update existing row
					changeTracker.updateRow(key.rowId, key.keys, key.values, baseRecord.params, baseRecord.flags);
					break;
				case 77 : // delete existing row
					changeTracker.deleteRow(key.rowId, key.keys, baseRecord.params, baseRecord.flags);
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
			if (changeTracker != null)
				switch (action.operation) {
					case -77 :
					case 73 : // drop inserted row
						// Each case reports the inverse of the matching notifyRowChange case;
						// update swaps values and keys so the tracker sees the row restored.
						changeTracker.deleteRow(key.rowId, key.values, baseRecord.params, baseRecord.flags);
						break;
					case 76 : // revert updated row
						changeTracker.updateRow(key.rowId, key.values, key.keys, baseRecord.params, baseRecord.flags);
						break;
					case 77 : // undelete existing row
						changeTracker.insertRow(key.rowId, key.keys, baseRecord.params, baseRecord.flags);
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
			if (options.mode == 1) {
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
			if (changeTracker != null) {
				changeTracker.deleteRow(key.rowId, key.values, baseRecord.params, baseRecord.flags);
			}
			// track translation of rid
			if (options.mode == 1) {
				// Later lookups by the temporary id (getRowValues, positionAt, moveRelative) are
				// redirected to idx.indexId.
				idMap.put(rowId, idx.indexId);
			}
		}
	}

	/**
	 * Reset the file and transaction models.
	 */
	public void reset() {
		// reset base
		super.reset();
		// flush buffer
		clearRows();
	}

	/**
	 * Reset the base and flush the buffers.
	 */
	public void resetAll() {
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
			releaseRowCount(negativeRows.peekByKey(step).count());
		}
		negativeRows.clear();
		// release buffered content as we go
		for (int step = 0; step < positiveRows.size(); step++) {
			releaseRowCount(positiveRows.peekByKey(step).count());
		}
		positiveRows.clear();
		// Tracker entries refer to buffered rows, so they are cleared together.
		if (changeTracker != null) {
			changeTracker.clear();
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
			if (!getDeletedKeys().contains(key.values)) {
				changeTracker.removeRow(key.rowId, key.values);
				tc.setIndexed(ExprFactory.buildValue(tc.getValueObject(), baseRecord.params,
					baseRecord.flags), step, baseRecord.flags);
			}
		}
		// write modified rows
		for (int step = 0; step < positiveRows.size(); step++) {
			RowKey key = (RowKey)positiveRows.peekByKey(step);
			// do not write rows deleted by this connection
			if (!getDeletedKeys().contains(key.values)) {
				changeTracker.removeRow(key.rowId, key.values);
				tc.setIndexed(ExprFactory.buildValue(tc.getValueObject(), baseRecord.params,
					baseRecord.flags), step, baseRecord.flags);
			}
		}
	}

	/**
	 * Check a buffered changed row against the given key bytes; otherwise
	 * look the row up through the change tracker.
	 */
	public int reloadRow(int refId, byte[] data, Object buffer, ObjectWriter target,
		IndexColumn column, int state, String refData)
		throws SQLException {
		Object fileNode = null;

		// check buffer
		if (refId > 0) {
			// Only positive ids are checked against the buffer; 0 or a negative refId goes
			// straight to the tracker.
			RowKey node = (RowKey)positiveRows.get(refId);

			if (node != null) {
				if (getDeletedKeys().contains(node.values)) {
					// refId 0 means the buffered row does not match and the tracker is asked
					// instead.
					refId = 0;
				} else {
					// evaluate the key of the buffered row
					synchronized (target) {
						target.writeEntry(node.rowId, node.values);
						if ((column.filter == null)
							|| ExprFactory.matches(column.filter, state, refData))
							fileNode = ExprFactory.buildValue(column.source, state, refData);
						else
							refId = 0; // failed filter
					}
					if (refId > 0) {
						// compare with the given key bytes
						if (!ArrayUtil.sameBytes(column.toBytes(fileNode, refData), data)) {
							refId = 0;
						}
					}
				}
			}
		}
		// retrieve through the change tracker
		if (refId == 0) {
			TypedParameter stmt = this.createParam(column);
			refId = changeTracker.applyRow(stmt, buffer, baseRecord, baseRecord.flags);
		}
		return (refId);
	}

	/** Place a buffered row into the first slot of the row state. */
	protected static void copyRowTo(RowState row, RowKey node) {
		row.rowIds[0] = node.rowId;
		row.setKey(0, node.values);
	}

	/**
	 * Base count without buffered new rows; moveRelative and positionAt use it to know where file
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
	protected RowCursor fetchRows(ResultTable table, Object[] shares, int[] keys, int option)
		throws SQLException {
		// nothing to do, no updates yet
		if (isCacheEmpty()) {
			return (super.fetchRows(table, shares, keys, option));
		}
		// The first key gives the column and element index used for the whole result; the
		// remaining keys narrow that first result.
		Bits share = (Bits)shares[keys[0]];
		FieldDescriptor result = fetchRow(table, share, option);
		int columnIndex = share.columnIndex;

		for (int step = 1; step < keys.length; step++) {
			FieldDescriptor other = result;
			if (other.size() == 0) {
				break; // do not search anymore if size = 0
			}
			result = mergeRows(columnIndex, table, other, (Bits)shares[keys[step]], option);
		}
		return (result.getElement(share.elementIndex));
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
			FieldDescriptor other = fetchRow(table, condition, option);
			result = RowIdMerge.merge(null, max, bounds, other);
		}
		return (result);
	}

	private IntList filterRows(Handle table, FieldDescriptor bounds, SqlExpression condition,
		int option)
		throws SQLException {
		IntList nlist = new IntList(bounds.size());
		for (bounds.reset(); bounds.hasNext();) {
			// table.rowKeys[0] is read only after positionAt has loaded the row into the first
			// slot.
			if (positionAt(bounds.getIntValue(), table, 1) && !getDeletedKeys().contains(table.rowKeys[0])
				&& ExprFactory.matches(condition, option, filterText)) {
				nlist.add(bounds.getIntValue());
			}
		}
		return (nlist);
	}

	/**
	 * Fetch the rows matching the condition, including buffered changes.
	 */
	protected FieldDescriptor fetchRow(ResultTable table, Bits condition, int option)
		throws SQLException {
		FieldDescriptor result = super.fetchRow(table, condition, option);

		return (applyCacheFilter(result, (RowState)table, condition, option, filterText));
	}

	/**
	 * Adjusts a base result for buffered changes: drops rows that were deleted or no longer
	 * qualify, adds changed rows that now qualify, then adds qualifying new rows.
	 */
	protected FieldDescriptor applyCacheFilter(FieldDescriptor result, RowState table,
		Bits condition, int option, String target)
		throws SQLException {
		// nothing to do, no updates yet
		if (((positiveRows.size() == 0) || (result.size() == 0)) && (negativeRows.size() == 0)) {
			return (result);
		}
		ColumnIndexMap nlist = null;
		// Conditions are evaluated against slot 0, which copyRowTo fills for each buffered row.
		table.position = 0;
		table.count = 1;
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
				if (getDeletedKeys().contains(key.values)) {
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
				if (!getDeletedKeys().contains(key.values)) {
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
	protected int currentRowIndex(Handle table)
		throws SQLException {
		return (((RowState)table).rowIds[table.position]);
	}

	/**
	 * Position before the first row.
	 */
	protected void resetPosition(Handle table)
		throws SQLException {
		((RowState)table).rowIds[0] = 0;
		table.position = 0;
		table.count = 0;
	}

	/**
	 * Position at the temporary row marker.
	 */
	protected void positionAtTempRow(Handle tc)
		throws SQLException {
		((RowState)tc).rowIds[0] = nextTempId;
		tc.position = 0;
		tc.count = 0;
	}

	/**
	 * Move the cursor by the given offset.
	 */
	protected boolean moveRelative(Handle table, int offset)
		throws SQLException {
		RowState state = (RowState)table;
		// force a recount when stepping from the last counted row
		if ((offset == 1) && (currentRowIndex(state) >= 0)
			&& ((currentRowIndex(state) + 1) == countRowsBase(false))) {
			countRowsBase(true);
		}
		int newPosition = offset + state.position;
		if ((newPosition >= 0) && (newPosition < state.count)) {
			state.position = newPosition;
			int result = state.rowIds[state.position];
			return (true);
		} else if (newPosition > 0) {
			// compute new position
			int beginId;
			int nextId = 0;
			int rowDelta = newPosition;
			// determine id of the last fetched row
			if (state.count > 0) {
				// get last row
				rowDelta = rowDelta - (state.count - 1);
				beginId = state.rowIds[state.count - 1];
			} else {
				beginId = state.rowIds[0];
			}
			// already at the temp row
			if (beginId == nextTempId) {
				positionAtTempRow(state);
				return (false);
			} else if (beginId >= 0) {
				// search following file row id
				nextId = beginId + rowDelta;
				// check if we overflow potentially valid range
				if (!isValidRowId(nextId)) {
					positionAtTempRow(state);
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
						positionAtTempRow(state);
						return (false);
					}
					RowKey key = (RowKey)negativeRows.peekByKey(pos);
					nextId = key.rowId;
				} else {
					boolean endReached = false;
					// get translated id
					if (options.mode == 1) {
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
						positionAtTempRow(state);
						return (false);
					}
				}
			}
			// position at following row
			return (positionAt(nextId, state, state.batchSize));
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
					if (options.mode == 1) {
						existingId = idMap.get(existingId + newPosition);
						if (existingId != Integer.MIN_VALUE) {
							endReached = false;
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
					resetPosition(state);
					return (false);
				}
			}
			// position at following row
			return (positionAt(existingId, state, state.batchSize));
		}
	}

	/**
	 * Buffered changed values replace the values fetched from the file for the same ids.
	 */
	protected void fillRowCache(RowState state)
		throws SQLException {
		if (positiveRows.size() > 0) {
			for (int step = 0; step < state.count; step++) {
				RowKey key = (RowKey)positiveRows.get(state.rowIds[step]);
				if (key != null) {
					state.setKey(step, key.values);
				}
			}
		}
	}

	/**
	 * Position at the given row id and fetch up to range rows.
	 */
	protected boolean positionAt(int rowId, Handle table, int range)
		throws SQLException {
		if (rowId == 0) {
			// 0 is not a valid row id
			resetPosition(table);
			return (false);
		} else if (!isValidRowId(rowId) || (rowId <= nextTempId)) {
			// beyond result set
			positionAtTempRow(table);
			return (false);
		}
		RowState state = (RowState)table;
		// stored row
		if (rowId > 0) {
			super.positionAt(rowId, state, range);
			// fill row cache
			if (state.count > 0) {
				fillRowCache(state);
			}
			// add new rows from temporary insert buffer
			// if not sufficient number rows have been fetched
			if (range > state.count) {
				int maxRows = range - state.count;
				if (maxRows > negativeRows.size()) {
					maxRows = negativeRows.size();
				}
				for (int step = 0; step < maxRows; step++) {
					RowKey node = (RowKey)negativeRows.peekByKey(step);
					state.rowIds[state.count++] = node.rowId;
					state.setKey(state.count - 1, node.values);
				}
			}
		} else {
			// negative rid (buffered new row)
			int idx = negativeRows.findIndex(rowId);

			// not buffered
			if (idx < 0) {
				if (options.mode == 1) {
					rowId = idMap.get(rowId);
					if (rowId != Integer.MIN_VALUE) {
						// A written new row is found again under its final id; the recursion ends
						// because that id is not negative.
						return (positionAt(rowId, state, range));
					}
				}
				positionAtTempRow(table);
				return (false);
			}
			state.position = 0;
			state.count = 0;
			state.setIndex(0, range);
			// Limited to the buffered rows from idx on: with 5 buffered, idx 3 and range 10, 2
			// rows are fetched.
			if (range > negativeRows.size() - idx) {
				range = negativeRows.size() - idx;
			}
			for (int step = 0; step < range; step++) {
				RowKey node = (RowKey)negativeRows.peekByKey(idx + step);
				state.rowIds[state.count++] = node.rowId;
				state.setKey(state.count - 1, node.values);
			}
		}
		return (state.count > 0);
	}
}
