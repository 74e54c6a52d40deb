/*
 * Base for tables whose records are read a block at a time into pooled fixed-size buffers, with
 * per-row locks and cached filter results. Row locks live in rowLocks keyed by row position, and
 * key 0 stands for a lock on the whole table. lockRow, waitForRowLock and unlockRowFor treat a
 * lock as the caller's own when its owner is the caller or a connection whose session is the
 * caller. openEntry turns a filter condition into a cached set of row ids, reading rows through
 * setRecordData and the subclass's countRows. Buffers come from acquireBuffer and go back through
 * releaseBuffer, and clearCache hands registered row sets to a StatementPool that notifyObservers
 * later feeds record images.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ResultSetData;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.StorageFile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public abstract class AbstractCacheTable extends AbstractTable {
	/**
	 * The storage file given to the constructor, exposed by getHandle.
	 */
	protected StorageFile handle = null;

	/**
	 * Row locks by row position; the entry at 0 is the whole-table lock that lockRow, isRowLocked
	 * and waitForRowLock consult besides the row's own entry.
	 */
	protected CompactHashMap rowLocks = new CompactHashMap(100);
	/**
	 * Record image that readBuffer copies; it must be set before readBuffer is called.
	 */
	protected byte[] templateBytes = null;

	/**
	 * FilteredJdbcRowSets registered through addLock; clearCache moves all but the clearing
	 * statement into a new StatementPool.
	 */
	private CircularLinkedList rowSets = new CircularLinkedList();

	/**
	 * StatementPools that notifyObservers sends changed record images to.
	 */
	private ObjectList pools = new ObjectList();
	

	public StorageFile getHandle() {
		return handle;
	}

	/**
	 * Loads up to n records starting at rowid into rs and returns whether any were read. On
	 * success an OffsetCounter keeps only the first row id, while a ResultRow gets one id per
	 * slot: rowid 10 with 3 rows read gives slots 10, 11, 12. When nothing is read, the position
	 * is set one past getLimit so it lies beyond the last row.
	 */
	protected boolean setRecordData(Transaction connStat, int rowid, FixedRecordBuffer rs, int n, int lock_mode) throws SQLException {
		try {
			// The cursor and valid count are reset before clearing, so a failing countRows leaves
			// rs showing no rows rather than the previous ones.
			rs.currentRow = 0;
			rs.validRows = 0;
			rs.clearRows(0, n);

			rs.validRows = countRows(connStat, rowid, n, rs, lock_mode);
			if (rs.validRows > 0) {
				if(rs instanceof OffsetCounter) ((OffsetCounter) rs).offset = rowid;
				else
					for (int i = 0; i < rs.validRows; ++i)
						((ResultRow) rs).slots[i] = rowid + i;
			} else if(rs instanceof OffsetCounter) ((OffsetCounter) rs).offset = getLimit(false, lock_mode) + 1;
			else	((ResultRow) rs).slots[0] = getLimit(false, lock_mode) + 1;
		} catch (NullPointerException e) {
			// A NullPointerException while reading is reported as an SQLException naming the
			// table, taken as a sign that the table is closed.
			throw SQLState.SQLException("Maybe you are trying to access a closed table "
					+ getTableName(), 393216);
		}
		return rs.validRows > 0;
	}

	protected abstract int getRecordSize();

	

	protected abstract Object decodeValue(byte[] tableBytes, int position,
			int fieldLength, ColumnInfo column, int scale, String nullValue) throws SQLException;

	/**
	 * Reads up to n records from rowid into result and returns how many were read; setRecordData,
	 * buildResultSet and hasRow take 0 to mean no record is there.
	 */
	protected abstract int countRows(Transaction connStat, int rowid,
                                     int n, FixedRecordBuffer result, int lock_mode) throws SQLException;

	protected abstract boolean applyUpdate(CursorResultSet stmt,
			int columnIndex, FixedRecordBuffer rs, Object value, Object[] target, Object[] newTarget,
			int[] bi_flag, boolean updateExternalIndex, ConnectionSettings lock_mode, String nullValue)
			throws SQLException;

	protected abstract boolean applyRemove(CursorResultSet stmt, int id, boolean endBuffer, ConnectionSettings lock_mode, String nullValue)
			throws SQLException;

	/**
	 * Tells whether record index of rs is to be skipped; hasRow and the filter loops drop such
	 * rows.
	 */
	protected abstract boolean isRowHidden(FixedRecordBuffer rs, int index)
			throws SQLException;

	protected abstract boolean writeBytes(byte[] b, int offset, int count) throws SQLException;


	protected AbstractCacheTable(String tableName, StorageFile stem,
			int tableType, int storageMode, int bufferSize, int recordSize,
			int setRating) throws SQLException {
		super(tableName, stem.getStem(), tableType, storageMode,	bufferSize,	recordSize, setRating);
		this.handle = stem;
	}

	protected abstract LockHandle createLockEntry(Object lockObj, int key, boolean readOnly, int lockTimeout) throws SQLException;
	
	/**
	 * Returns a new lock that the caller later passes to releaseRow, or null when the caller
	 * already holds the row or the table lock; releaseRow ignores null, so the result can be
	 * handed back unchanged. With no lock on the row, it first waits for a whole-table lock to go,
	 * polling every 5 ms: with lockTimeout 20, timeCount runs 0, 5, 10, 15, 20, 25 and the check
	 * at 25 throws after five sleeps.
	 */
	protected LockHandle lockRow(Object lockObj, int key, boolean readOnly, int lockTimeout) throws SQLException {
		try {
		LockHandle lock = (LockHandle) rowLocks.get(key);
		if (lock == null) {
			int timeCount = 0;
			LockHandle cacheFL;
			while((cacheFL = (LockHandle) rowLocks.get(0)) != null ) {//锁住整表
				if(cacheFL.getOwner() == lockObj || cacheFL.getOwner() instanceof AbstractConnection 
						&& ((AbstractConnection)cacheFL.getOwner()).session == lockObj) {
					return null;
				}
				if (timeCount > lockTimeout) {
					throw SQLState.SQLException("Table "
							+ getTableName()
							+ " has been locked by another process",
							721152);
				} else {
					timeCount += 5;
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						
					}
				}
			}
		} else if(lock.getOwner() == lockObj || (lock.getOwner() instanceof AbstractConnection 
				&& ((AbstractConnection)lock.getOwner()).session == lockObj)) {
			return null;
		}
		
		// Reached when the row is free or held by another owner; in either case createLockEntry
		// decides, and any SQLException from it or from the wait above is rethrown naming the
		// table header (key 0) or the record.
		lock = createLockEntry(lockObj, key, readOnly, lockTimeout);
		rowLocks.put(key, lock);
		return lock;
		} catch (SQLException ex) {
			throw SQLState.SQLException((key == 0? "Table header ": "Record of " + key ) + " in "+ getTableName()
					+ " has been locked by another process",
					721152);
		}
	}

	protected void releaseRow(int pos, LockHandle lock) throws SQLException {
		if (lock != null) {
			rowLocks.remove(pos);
			LockHandle.release(lock);
		}
	}

	/**
	 * True if the row or the whole table is locked by anyone, the caller included.
	 */
	protected boolean isRowLocked(int pos) throws SQLException {
		return  rowLocks.get(pos) != null
				|| rowLocks.get(0) != null;
	}

	/**
	 * Returns true if the row is still locked after timeout ms, and false once it is free or when
	 * the caller owns the row lock (or, if the row has none, the table lock). Each poll sleeps 5
	 * ms and takes 5 off timeout: timeout 12 goes 7, 2, -3 and gives up after three sleeps.
	 */
	protected boolean waitForRowLock(Transaction connStat, int pos, int timeout) throws SQLException {
		LockHandle lock = (LockHandle) rowLocks.get(pos);
		if (lock != null) {
			if(lock.getOwner() == connStat 
					|| (lock.getOwner() instanceof AbstractConnection
					&& ((AbstractConnection)lock.getOwner()).session == connStat))
				return false;
		} else {
			lock = (LockHandle) rowLocks.get(0);
			if(lock != null) {
				if(lock.getOwner() == connStat 
						|| (lock.getOwner() instanceof AbstractConnection
						&& ((AbstractConnection)lock.getOwner()).session == connStat))
					return false;
			}
		}
		
		
		while (isRowLocked(pos))
			if (timeout <= 0) {
				return true;
			} else {
				timeout -= 5;
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					
				}
			}
		return false;
	}
	
	/**
	 * The buffer holds a row position in the ByteCodec form that fillRows gives each RowRecord; it
	 * is decoded and unlocked for lockObj.
	 */
	protected boolean setBinary(Object lockObj, byte[] buffer) {
		return unlockRowFor(lockObj, ByteCodec.toInt(buffer));
	}
	
	/**
	 * Removes and releases the lock at pos only when lockObj owns it directly or through a
	 * connection session; a lock of another owner is put back untouched. Returns false only when
	 * the release throws, so a missing or foreign lock still yields true.
	 */
	protected boolean unlockRowFor(Object lockObj, int pos) {
		LockHandle lock;
		synchronized (rowLocks) {
			lock = (LockHandle) rowLocks.remove(pos);
			if (lock != null && lock.getOwner() != lockObj 
					&& (!(lock.getOwner() instanceof AbstractConnection)
					|| ((AbstractConnection)lock.getOwner()).session != lockObj)) {
				rowLocks.put(pos, lock);
				lock = null;
			}
		}
		if (lock != null) {
			try {
				LockHandle.release(lock);
			} 
			catch (SQLException ex) {
				return false;			
			}
		}
		return true;
	}
	
	/**
	 * Frees the row locks owned by the statement's owner and, for a filtered row set, drops it
	 * from the set that clearCache would hand to a pool.
	 */
	protected void closeStatement(BaseTable stmt) {
		releaseObject(stmt.owner);
		if (stmt instanceof FilteredJdbcRowSet) {
			removeLock((FilteredJdbcRowSet) stmt);
		}
	}

	/**
	 * Only locks whose owner is lockObj itself are freed; the session match of lockRow is not
	 * applied here. A failed release is ignored, so the remaining locks are still freed.
	 */
	protected void releaseObject(Object lockObj) {
		if (rowLocks.size() > 0) {
			int[] a = rowLocks.keys();
			for (int i = 0; i < a.length; i++) {
				LockHandle lock = (LockHandle) rowLocks.get(a[i]);
				if (lock != null && lock.getOwner() == lockObj) {
					try {
						releaseRow(a[i], lock);
					} catch (SQLException ex) {
					}
				}
			}
		}
	}

	/**
	 * A table with any row lock held does not count as valid.
	 */
	public boolean isValid() {
		return super.isValid() && rowLocks.size() == 0;
	}
	
	public void reopen() throws SQLException {
		super.reopen();
		if (rowLocks.size() > 0) {
			Object[] locks;
			// Locks are copied and the map cleared inside the monitor, then released after leaving
			// it; release errors are ignored.
			synchronized (rowLocks) {
				locks = rowLocks.values();
				rowLocks.clear();
			}
			for (int i = 0; i < locks.length; i++) {
				try {
					LockHandle.release((LockHandle) locks[i]);
				} catch (SQLException ex) {}
			}
		}
		rowSets.clear();
		pools.clear();
	}

	/**
	 * Adds one RowRecord per held lock with its owner, the row position as ByteCodec bytes and as
	 * an int, and the lock status; nothing is added for a closed table.
	 */
	public void fillRows(Vector rows) throws SQLException {
		if (!isClosed() && rowLocks.size() > 0) {
			int[] indexes;
			Object[] locks;
			// Keys and values are read in one synchronized block so both arrays come from the same
			// state of the map.
			synchronized (rowLocks) {
				indexes = rowLocks.keys();
				locks = rowLocks.values();
			}
			for (int i = 0; i < indexes.length; i++) {
				rows.addElement(new RowRecord(((LockHandle) locks[i]).getOwner(),
						this, ByteCodec.toBytes(indexes[i]), indexes[i], getLockStatus()));
			}
		}
	}
	
	/**
	 * Builds a lock report: RECORD NUMBER, one column per getRowSource(i) for i below
	 * getRowCount(), then STATUS and LOCK, typed 4, 12 and 2000 as java.sql.Types INTEGER, VARCHAR
	 * and JAVA_OBJECT. Each row's record is read again through a one-record buffer; if it can't be
	 * read, its data columns stay null, and LOCK holds the RowRecord itself.
	 */
	protected ResultSet buildResultSet(Vector rows, String nullValue)
			throws SQLException {
		ColumnDef[] tmeta = new ColumnDef[getRowCount() + 3];
		tmeta[0] = new ColumnDef(null, 0, "RECORD NUMBER", 4, 1,
				8, 0, 0, nullValue);
		for (int i = 0; i < getRowCount(); i++) {
			tmeta[1 + i] = ColumnMetaData.toColumn(getRowSource(i), nullValue);
		}
		tmeta[getRowCount() + 1] = new ColumnDef(null, 0, "STATUS",
				12, 1, 40, 0, 0, nullValue);
		tmeta[getRowCount() + 2] = new ColumnDef(null, 0, "LOCK",
				2000, 1, 40, 0, 0, nullValue);
		
		ObjectList tableData = new ObjectList(rows.size());
		if (rows.size() > 0) {
			OffsetCounter rs = new OffsetCounter
					(1, getRowCount(), getRecordSize());
			

			for (int r = 0; r < rows.size(); ++r) {
				RowRecord renview = (RowRecord) rows.elementAt(r);
				Object[] rowData = new Object[tmeta.length];
				rowData[0] = ValueConverter.integerObject(renview.rowId);

				if (countRows(null, renview.rowId, 1, rs, 0) > 0) {
					for (int i = 0; i < getRowCount(); i++)
						rowData[1 + i] = decodeValue(rs.data2,
								rs.currentRow * rs.recordSize, rs.lengths[rs.currentRow], tmeta[i + 1], 32, nullValue);

				}
				rowData[getRowCount() + 1] = renview.getLabel();
				rowData[getRowCount() + 2] = renview;
				tableData.add((Object) rowData);
			}
		}

		return new ResultSetData(tmeta, tableData, nullValue); 
	}
	
	/**
	 * Every call here throws; openEntry calls it for a mode 1 or 2 condition whose right side is
	 * not already a ValueHolder.
	 */
	protected ValueHolder createIndexScan(int keyId, Bits sb, String nullValue) 
	throws SQLException {
		throw SQLState.SQLException("Inner error on query optimization with index expression",
				393216);
	}
	
	/**
	 * Every call here throws; openEntry asks it whether a ValueHolder range can be scanned through
	 * index keyId.
	 */
	protected boolean canUseIndex(int keyId, ValueHolder rc, int maxRows, String nullValue) throws SQLException {
		throw SQLState.SQLException("Inner error on query optimization with index expression",
				393216);
	}
	
	protected FieldDescriptor scanIndex(int keyId, Bits sb, ValueHolder rc, String uniqueID, ConnectionSettings lock_mode, String nullValue)
	throws SQLException {
		throw SQLState.SQLException("Inner error on query optimization with index expression",
				393216);
	}
	
	/**
	 * Turns condition sb into a set of row ids, cached under the filter string of sb and its value
	 * unless sb.noCache is set. keyId -1 or -2 goes to buildCondition and marks the result dirty,
	 * other negative ids are an error, and a non-negative id uses that index by range (scanIndex)
	 * or by encoded keys (scanByKeys). With sb.recheck each candidate row is loaded into table and
	 * kept only if visible and sb still holds.
	 */
	protected FieldDescriptor openEntry(ResultTable table,
			Bits sb, int maxRows, ConnectionSettings lock_mode,	String nullValue) throws SQLException {
		checkOpen();
		FieldDescriptor ret = null;
		Object value = null;
		int keyId = ResultSetWithReaders.keyIdOf(sb.keyRef);
		switch (sb.mode) {
		case 1:
		case 2:
			if(sb.right instanceof ValueHolder) {
				value = (ValueHolder) sb.right;
			} else value = createIndexScan(keyId, sb, nullValue);
			break;
		default:
			// Other modes evaluate the right operand at scale 32 and pass the value through
			// Bits.widenDecimalRange.
			value = Bits.widenDecimalRange(sb,
					SqlExpression.evaluateOp(sb.opCode, sb.right, 32,
							nullValue), 32, nullValue);
		}
		String uniqueID = Bits.toFilterString(sb, value);
		boolean dirty = false;
		boolean completed = false;
		if(!sb.noCache) {
			ret = getCached(uniqueID, sb.noCache);
			if (ret != null)
				return ret;
		}

		try {
			if (keyId == -2 || keyId == -1) {
				dirty = true;
				ret = buildCondition(sb, value, uniqueID, lock_mode);
			} else if (keyId < 0) {
				throw SQLState.SQLException("Inner error on query with index expression",
						393216);
			} else {
				if (value instanceof ValueHolder) {
					ValueHolder rc = (ValueHolder) value;
					if (canUseIndex(keyId, rc, maxRows, nullValue)) {
						ret = scanIndex(keyId, sb, rc, uniqueID, lock_mode, nullValue);
					} else {
						ret = RowBuffer.of(uniqueID);
					}
				} else {
					
					// A null key list yields an empty RowBuffer, which counts as complete and is
					// cached.
					byte[][] key = encodeValues(keyId, 0, sb.opCode, value, maxRows, nullValue);
					if(key ==null) {
						ret = RowBuffer.of(uniqueID);
						completed = true;
						return ret;
					} else
						ret = scanByKeys(keyId, sb, key, uniqueID, lock_mode, nullValue);
				}
				
				if(sb.recheck) {
					IntList temp = new IntList(1000);
					// Rechecking needs table to be a FixedRecordBuffer, since each row is loaded
					// into it one at a time.
					FixedRecordBuffer rs = (FixedRecordBuffer)table;
					ret.reset();
					while (ret.hasNext()) {
						if (setRecordData(null, ret.getIntValue(),
								rs, 1, lock_mode.lockType)
								&& !isRowHidden(rs, 0)) {
							if (ExprFactory.isTrue(sb, maxRows, nullValue))
								temp.add(ret.getIntValue());
						}
					}
					ret = new RowBuffer(uniqueID, temp, ret.type);
				}

			}
			completed = true;
			return ret;
		} finally {
			// The dirty flag is set on any result, and the cache entry is written even on failure,
			// with null in place of a result an exception left unfinished.
			if(ret != null) {
				ret.dirty = dirty;
			}
			if (!sb.noCache) {
				putCached(uniqueID, completed ? ret : null);
			}
		}

	}
	
	/**
	 * Same visibility and expression filter as the recheck in openEntry, over the row ids of ht,
	 * returning the matching ids.
	 */
	protected Object buildValue(ResultTable table, FieldDescriptor ht, SqlExpression expr, int maxRows, ConnectionSettings lock_mode,	String nullValue)
			throws SQLException {
		FixedRecordBuffer rs = (FixedRecordBuffer)table;
		IntList temp = new IntList(ht.size());
		ht.reset();
		while (ht.hasNext()) {
			if (setRecordData(null, ht.getIntValue(),
					rs, 1, lock_mode.lockType)
					&& !isRowHidden(rs, 0)) {
				if (ExprFactory.isTrue(expr, maxRows, nullValue))
					temp.add(ht.getIntValue());
			}
		}  
		return temp;
	}

	/**
	 * Looks the encoded keys up in the index that indexMap holds at keyId.
	 */
	protected FieldDescriptor scanByKeys(int keyId, Bits sb, Object[] key, String uniqueID, 
			ConnectionSettings lock_mode, String nullValue) throws SQLException {
		return new RowBuffer(uniqueID, TypedParameter.findRows((TypedParameter)indexMap.getValue(keyId),
				sb, key, lock_mode, nullValue), 94);
	}
	
	/**
	 * Whether row recno exists and is not hidden as deleted.
	 */
	protected boolean hasRow(int recno) throws SQLException {
		if (recno < 1) {
			return false;
		}
		OffsetCounter rs = new OffsetCounter(1, getRowCount(), getRecordSize());
		return countRows(null, recno, 1, rs, 0) > 0 && !isRowHidden(rs, 0);
	}

	/**
	 * Prepares the table for a bulk insert of the rows of a result set (CursorResultSet.fetchRows).
	 */
	protected abstract void prepareLoad() throws SQLException;

	/**
	 * Copies templateBytes into the start of b, which must be at least as long.
	 */
	protected void readBuffer(byte[] b) {
		System.arraycopy(templateBytes ,0,b,0,templateBytes .length);
	}
	


	protected abstract int executeBatch(CursorResultSet result, int[] setColIndexes,
		Object[] target, Object[] updateRecord, ConnectionSettings lock_mode, String nullValue) throws SQLException;


	/**
	 * The record image a change of a transaction leaves, written nowhere (ScrollCursor keeps it
	 * until commit): for kind 73 (insert) a new record with vals in the fields cols, for 76
	 * (update) a copy of rec with them, for 77 (delete) rec marked deleted.
	 */
	protected abstract byte[] encodeRecord(int kind, byte[] rec, int[] cols, Object[] vals,
			ConnectionSettings cfg, String nullValue) throws SQLException;

	/**
	 * Checks the unique keys of a change the cursor s holds for its transaction (row id, the old
	 * record or null for a new row, the new record) against the table and the changes s holds.
	 */
	protected void checkKeys(CursorResultSet s, int id, byte[] old, byte[] rec, ConnectionSettings cfg,
			String nullValue) throws SQLException {
	}

	public abstract boolean checkAccess(CursorRow rowcur)
			throws SQLException;

	public abstract void notifyRowChange(CursorRow rowcur)
			throws SQLException;
	
	public abstract void setRowLock(CursorRow rowcur, boolean lockRow)
			throws SQLException;
	
	/**
	 * After the base clear, each registered row set other than stmt gets a new StatementPool as
	 * its filter rule and is queued in it, and the pool is registered for record images. Entries
	 * are taken from the end, so re-adding stmt at the end never moves an unvisited one: [A, stmt,
	 * B] pools B, re-adds stmt, pools A and leaves [stmt].
	 */
	protected void clearCache(BaseTable stmt) throws SQLException {
		super.clearCache(stmt);
		if(rowSets.size() == 0) return;
		if(rowSets.size() > 1 
				|| (rowSets.size() == 1 
					&& rowSets.get2(0) != stmt)) {
			StatementPool pool = new StatementPool(this);
			int count = rowSets.size();
			if (count > 0) {
				addObserver(pool);
				FilteredJdbcRowSet tobj;
				synchronized (rowSets) {
					count = rowSets.size() - 1;
					while (count >= 0) {
						tobj = (FilteredJdbcRowSet) rowSets.removeAt(count);
						if (tobj == stmt) {							
							rowSets.add(tobj);
						} else {					
							tobj.setFilterRule(pool);
							pool.addPending(tobj);
						}
						--count;
					}
				}
			}
		}
	}
	
	protected void addLock(FilteredJdbcRowSet stmt){
		synchronized(rowSets) {
			rowSets.add(stmt);
		}
	}
	
	protected void removeLock(FilteredJdbcRowSet stmt){
		synchronized(rowSets) {
			rowSets.removeObject(stmt);
		}
	}
	
	private void addObserver(StatementPool pool){
		synchronized (pools) {
			pools.add(pool);
		}
	}
	
	protected void removeObserver(StatementPool pool) {
		synchronized (pools) {
			pools.removeObject(pool);
		}
	}

	/**
	 * Sends the first recordSize bytes of buffer, as a RecordImage for row index, to every pool;
	 * nothing is built when no pool listens.
	 */
	protected void notifyObservers(int index, byte[] buffer, int recordSize) {
		if(pools.size() > 0) {
			RecordImage rt = new RecordImage(index, ArrayUtil.subArray(buffer, 0, recordSize, recordSize), null);
			synchronized (pools) {
				for(int i=0;i < pools.size(); i++){
					((StatementPool)pools.get(i)).retain(rt);
				}
			}
		}
	}
	
	/**
	 * Cached default page size in records; 0 means not yet computed.
	 */
	int recordsPerPage = 0;
	/**
	 * Starts at 8 and grows while one more record fits under 512 bytes; if the record size is more
	 * than 8 past a multiple of 512, it keeps growing, up to 50, until the filled bytes mod 512
	 * reach 384. Size 40 gives 12 (13 × 40 = 520). Size 300 stays 8, then 2400 mod 512 = 352 and
	 * 2700 mod 512 = 140 push it to 10, where 3000 mod 512 = 440 stops it.
	 */
	private int computeRecordsPerPage() {
		if(recordsPerPage == 0) {
			synchronized(longPool) {
				if(recordsPerPage == 0) {
					recordsPerPage = 8;
					while((recordsPerPage + 1) * getRecordSize()< 512) recordsPerPage ++;
					while(getRecordSize() % 512 > 8 && recordsPerPage * getRecordSize() % 512 < 384 && recordsPerPage < 50) recordsPerPage ++;
				}
			}
		}
		return recordsPerPage;
	}
	
	/**
	 * Idle OffsetCounter buffers keyed by page size, row count and record size, each packed into
	 * one char.
	 */
	private CaseFoldHashMap shortPool = new CaseFoldHashMap(); 
	/**
	 * Idle ResultRow buffers for ScrollCursor statements, keyed the same way.
	 */
	private CaseFoldHashMap longPool = new CaseFoldHashMap(); 
	/**
	 * Takes a matching buffer out of the pool or makes one, so a buffer belongs to one caller
	 * until releaseBuffer. A ScrollCursor gets a ResultRow, which keeps one row id per slot, and
	 * other statements get an OffsetCounter; a recordsPerPage of 0 or below uses
	 * computeRecordsPerPage.
	 */
	public FixedRecordBuffer acquireBuffer(BaseTable stmt, int recordsPerPage) throws SQLException {
		if(recordsPerPage <= 0) recordsPerPage = computeRecordsPerPage();
		StringBuffer buf = new StringBuffer(3);
		buf.append((char)recordsPerPage);
		buf.append((char)getRowCount());
		buf.append((char)getRecordSize());
		String key = buf.toString();
		FixedRecordBuffer table;
		if(stmt instanceof ScrollCursor) {
			synchronized(longPool) {
				table = (FixedRecordBuffer)longPool.remove(key);
				if(table == null) table = new ResultRow(recordsPerPage, getRowCount(), getRecordSize());
			}
		} else {
			synchronized(shortPool) {
				table = (FixedRecordBuffer)shortPool.remove(key);
				if(table == null) table = new OffsetCounter(recordsPerPage, getRowCount(), getRecordSize());
			}
		}
		
		return table;
	}
	
	/**
	 * Resets the buffer and files it under its own rowCount, columnCount and recordSize, in the
	 * order acquireBuffer uses for page size, row count and record size.
	 */
	protected void releaseBuffer(ResultTable table) {
		if(table == null) return;
		table.reset();
		StringBuffer buf = new StringBuffer(3);
		buf.append((char)table.rowCount);
		buf.append((char)table.columnCount);
		buf.append((char)((FixedRecordBuffer)table).recordSize);
		String key = buf.toString();
		if(table instanceof ResultRow) {
			synchronized(longPool) {
				// A pool with more than 50 entries is emptied wholesale before the buffer is
				// added.
				if(longPool.getCount() > 50) longPool.clear();
				longPool.put(key, table);
			}
		} else {
			synchronized(shortPool) {
				if(shortPool.getCount() > 50) shortPool.clear();
				shortPool.put(key, table);
			}
		} 
	}
}
