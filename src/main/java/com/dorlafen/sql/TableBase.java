/*
 * Abstract table base that tracks row and table-header locks, change listeners and reusable
 * cursors, leaving storage access to subclasses through abstract methods such as scanRecords,
 * acquireLock and buildCursor. Locks live in rowCache keyed by row id bytes: lockEntry waits on
 * the header lock and stores what acquireLock returns, while releaseLock, setBinary, releaseObject
 * and reopen remove entries and release them. When clearCache runs, registered FilteredTable
 * listeners other than the caller move into a new RequestPool, which then receives row changes
 * through notifyChange and notifyRow. Cursors are borrowed with getCursor and handed back with
 * releaseCursor; openEntry resolves an indexed condition to a cached FieldDescriptor.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.util.ByteArrayList;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ResultSetData;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public abstract class TableBase extends AbstractTable {

    /**
     * Maps row id bytes to the LockHandle holding that row; the entry under
     * ProtocolConstants.EMPTY_BYTES is the table header lock that covers every row.
     */
    private CaseFoldHashMap rowCache;
    /**
     * FilteredTable subscribers added by addListener; clearCache moves all but the caller into a
     * RequestPool.
     */
    private CircularLinkedList listeners;
    /**
     * RequestPools registered by clearCache; notifyChange and notifyRow forward row events to each
     * of them.
     */
    private ObjectList handlers;
    /**
     * Idle ParamHolder cursors keyed by the three-character string built in getCursor and
     * releaseCursor; one cursor per key.
     */
    private CaseFoldHashMap cursorPool;

    protected abstract byte[] readRows(byte[] key, int flags) throws SQLException;
    
    /**
     * Resets the cursor's position and valid-row count and clears its rows before scanRecords
     * refills cursor.bytes, so rows from an earlier read never count. A NullPointerException
     * during the read is reported as a possibly closed table.
     */
    protected boolean readRowInto(Transaction tx, byte[] key, ParamHolder cursor, int mode, int idx) throws SQLException {
		try {
			cursor.currentRow = 0;
			cursor.validRows = 0;
			cursor.clearRows(0, mode);
			cursor.validRows = scanRecords(tx, key, mode, cursor.bytes, cursor, idx);
			return cursor.validRows > 0;
		} catch (NullPointerException e) {
			throw SQLState.SQLException("Maybe you are trying to access a closed table " + getTableName(),
					393216);
		}
    }

	/**
	 * Default of 0; the value is both part of the cursor pool key and the width given to a new
	 * ParamHolder.
	 */
	protected int getPadLength() {
		return 0;
	}
	
    /** Prepares the table for a bulk insert. */
    protected abstract void prepareLoad() throws SQLException;

    protected abstract int scanRecords(Transaction tx, byte[] key, int flags, byte[][] out, ParamHolder cursor, int mode) throws SQLException;
    protected abstract byte[] updateRow(CachedQuery sn, byte[] target, ParamHolder cursor, Object tx, Object[] flags, Object[] out, int[] key, boolean src, ConnectionSettings ae, String env) throws SQLException;
    protected abstract boolean removeRow(CachedQuery sn, byte[] target, boolean src, ConnectionSettings ae, String params) throws SQLException;

    protected static boolean isNull(Object value) {
        return value == null;
    }

    protected TableBase(String id, String conn, int type, int size, int lock, int period, int policy) throws SQLException {
    	super(id, conn, type, size, lock, period, policy);
        rowCache = new CaseFoldHashMap(100);
        listeners = new CircularLinkedList();
        handlers = new ObjectList();
        cursorPool = new CaseFoldHashMap();
    }

	protected abstract LockHandle acquireLock(Object session, byte[] rowId, boolean exclusive, int timeout) throws SQLException;

	/**
	 * True when the row or the table header has an entry, whoever owns it; ownership is checked by
	 * lockEntry and waitUntilFree.
	 */
	protected boolean isLocked(byte[] rowId) throws SQLException {
		if(rowCache.get(rowId) == null && rowCache.get(ProtocolConstants.EMPTY_BYTES) == null)
			return false;
		return true;
	}

	/**
	 * Returns null when the caller already holds the row or header lock, directly or through an
	 * AbstractConnection whose session matches, so releaseLock later does nothing for it. With no
	 * row entry it polls every 5 ms while a header lock exists. Any SQLException, including the
	 * timeout, is rethrown with a message naming the header or the row id, told apart by reference
	 * identity with EMPTY_BYTES.
	 */
	protected LockHandle lockEntry(Object session, byte[] rowId, boolean isExclusive, int timeout) throws SQLException {
		try {
			LockHandle tableLock = (LockHandle)rowCache.get(rowId);
			if(tableLock == null) {
				// wait while the table header is locked by another owner
				int sleepTotal = 0;
				while((tableLock = (LockHandle)rowCache.get(ProtocolConstants.EMPTY_BYTES)) != null) {
					if(tableLock.getOwner() == session ||
							(tableLock.getOwner() instanceof AbstractConnection &&
									(((AbstractConnection)tableLock.getOwner()).session == session))) {
						return null;
					}
					// sleepTotal is checked before each sleep, so a timeout of 20 allows checks at
					// 0, 5, 10, 15 and 20 and throws at 25, after about 25 ms.
					if(sleepTotal > timeout)
						throw SQLState.SQLException("Table "+getTableName()+" has been locked by another process", 721152);
					sleepTotal += 5;
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
			} else if((tableLock.getOwner() == session ||
				(tableLock.getOwner() instanceof AbstractConnection &&
					(((AbstractConnection)tableLock.getOwner()).session == session)))) {
				return null;
			}
			// Reached when the row is free, the header lock has gone, or the row is held by
			// another owner; in that last case acquireLock decides whether to wait or fail.
			LockHandle diskLock = acquireLock(session, rowId, isExclusive, timeout);
			rowCache.put(ArrayUtil.copy(rowId), diskLock);
			return diskLock;
		} catch (SQLException e) {
			throw SQLState.SQLException(((rowId==ProtocolConstants.EMPTY_BYTES)?"Table header " : "Rowid "+ValueConverter.toStringValue(rowId, null))+" in "+getTableName()+" has been locked by another process", 721152); 
		}
	}

	/**
	 * Returns false at once when tx owns the row lock or, with no row lock, the header lock.
	 * Otherwise it polls isLocked every 5 ms, taking 5 from timeout after each check, and returns
	 * true if still locked once timeout is zero or less, false as soon as the lock is gone.
	 */
	protected boolean waitUntilFree(Transaction tx, byte[] key, int timeout) throws SQLException {
		LockHandle lock = (LockHandle)rowCache.get(key);
		if(lock != null) {
			if(lock.getOwner() == tx
					|| ((lock.getOwner() instanceof AbstractConnection)
							&& (((AbstractConnection)lock.getOwner()).session == tx))) {
				return false;
			}
		} else {
			lock = (LockHandle)rowCache.get(ProtocolConstants.EMPTY_BYTES);
			if(lock != null
					&& (lock.getOwner() == tx || ((lock.getOwner() instanceof AbstractConnection)
							&& (((AbstractConnection)lock.getOwner()).session == tx))))
				return false;
		}

		// A timeout of 12 still locked sleeps after 12, 7 and 2 and returns true at -3.
		while(isLocked(key)) {
			if(timeout <= 0)
				return true;
			timeout -= 5;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	/**
	 * A null handle, as lockEntry returns for a lock already held, leaves the map untouched. The
	 * entry is removed before the handle is released.
	 */
	protected void releaseLock(byte[] rowId, LockHandle presetLock) throws SQLException {
		if(presetLock != null) {
			rowCache.remove(rowId);
			LockHandle.release(presetLock);
		}
	}

	/**
	 * The entry is removed under the map's lock and put back if another owner holds it, so only
	 * the owner's own lock is released, outside the lock. Returns true also when no lock existed,
	 * false only if the release throws.
	 */
	protected boolean setBinary(Object tx, byte[] key) {
		LockHandle lock;
		synchronized(rowCache) {
			lock = (LockHandle)rowCache.remove(key);
			if(lock != null && (lock.getOwner() != tx) && (!(lock.getOwner() instanceof AbstractConnection) ||
					(((AbstractConnection)lock.getOwner()).session != tx))) {
				rowCache.put(ArrayUtil.copy(key), lock);
				lock = null;
			}
		}
		if(lock != null) {
			try {
				LockHandle.release(lock);
			} catch (SQLException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Releases every lock owned by the handle's owner, then unregisters the handle if it is a
	 * FilteredTable listener.
	 */
	protected void closeStatement(BaseTable handle) {
		Object owner = handle.owner;
		releaseObject(owner);
		if(handle instanceof FilteredTable)
			removeListener((FilteredTable)handle);

	}

	/**
	 * Matches owners by identity only, unlike lockEntry, which also accepts an AbstractConnection
	 * whose session matches. It walks a snapshot of the keys, and a failed release is skipped so
	 * the remaining locks are still released.
	 */
	protected void releaseObject(Object session) {
		if(rowCache.getCount() > 0) {
			Object keys[] = rowCache.keys();
			for(int i=0; i<keys.length; i++) {
				LockHandle lock = (LockHandle)rowCache.get(keys[i]);
				if(lock != null && (lock.getOwner() == session)) {
					try {
						releaseLock((byte[])keys[i], lock);
					} catch (SQLException e) {
					}
				}
			}
		}
	}


	/**
	 * A table counts as valid only while it holds no row or header locks.
	 */
	public boolean isValid() {
		return super.isValid() && rowCache.getCount() == 0;
	}

	/**
	 * The locks are taken out and the map cleared under its lock, then released outside it; a
	 * failed release is ignored so the rest are still released.
	 */
	public void reopen() throws SQLException {
		super.reopen();
		if(rowCache.getCount() > 0) {
			Object locks[];
			synchronized(rowCache) {
				locks = rowCache.values();
				rowCache.clear();
			}
			for(int i=0; i<locks.length; i++) {
				try { 
					LockHandle.release((LockHandle)locks[i]);
				} catch (SQLException e) {
				}
			}
		}
	}

	protected int bytesToInt(byte[] rowid) {
		return ByteCodec.toInt(rowid);
	}

	protected byte[] intToBytes(int rec) {
		return ByteCodec.toBytes(rec);
	}
	
	protected abstract boolean isDeleted(byte[] rowid);
	protected abstract boolean isUpdatable(byte[] rowid);

	protected abstract byte[] getHeaderKey();
	protected abstract byte[] getEndKey();
	protected abstract int readAttributes(byte[] key) throws SQLException;

	/**
	 * Adds one RowRecord per held lock, with its owner, row id, attributes and lock status. Keys
	 * and values are read in the same synchronized block so both come from one state of the map.
	 * Does nothing for a closed table.
	 */
	public void fillRows(Vector rowids) throws SQLException {
		if(!isClosed() && rowCache.getCount() > 0) {
			Object keys[], locks[];
			synchronized(rowCache) {
				keys = rowCache.keys();
				locks = rowCache.values();
			}
			for(int i=0; i<keys.length; i++) {
				byte[] rowId = (byte[])keys[i];
				rowids.addElement(new RowRecord(((LockHandle)locks[i]).getOwner(), this, rowId, 
						readAttributes(rowId), getLockStatus()));
			}
		}
	}

	/**
	 * Columns are the record number, one per table column, then two columns named STATUS: a
	 * VARCHAR label and the RowRecord itself as JAVA_OBJECT. With 4 table columns there are 7, the
	 * STATUS columns at 5 and 6.
	 */
	protected ResultSet buildResultSet(Vector rowsets, String systemCharset) throws SQLException {
		ColumnDef cols[] = new ColumnDef[getRowCount()+3];
		cols[0] = new ColumnDef(null, 0, "RECORD NUMBER", Types.INTEGER, 
				ResultSetMetaData.columnNullable, 8, 0, 0, systemCharset);

		for(int i=0; i<getRowCount(); i++)
			cols[1+i] = ColumnMetaData.toColumn(getRowSource(i), systemCharset);

		cols[ getRowCount()+1] = new ColumnDef(null, 0, "STATUS", Types.VARCHAR,
				ResultSetMetaData.columnNullable, 40, 0, 0, systemCharset);
		
		cols[ getRowCount()+2] = new ColumnDef(null, 0, "STATUS", Types.JAVA_OBJECT,
				ResultSetMetaData.columnNullable, 40, 0, 0, systemCharset);

		ObjectList rset = new ObjectList(rowsets.size());
		if(rowsets.size() > 0) {
			ParamHolder cursor = getCursor(1);
			for(int i=0; i<rowsets.size(); i++) {
				RowRecord r = (RowRecord)rowsets.elementAt(i);
				Object rdata[] = new Object[cols.length];
				rdata[0] = ValueConverter.toCharacterObject(r.rowId);
				// Table column values are filled only when the row is still found; otherwise they
				// stay null while the number and status are still set.
				if(scanRecords(null, r.key, 1, null, cursor, 0) > 0) {
					for(int j=0; j<getRowCount(); j++) {
						rdata[j+1] = fetchValue(cursor, cols[1+j], 32, systemCharset);
					}
				}
				rdata[ getRowCount()+1] = r.getLabel();
				rdata[ getRowCount()+2] = r;
				rset.add((Object) rdata);
			}
		}
		return new ResultSetData(cols, rset, systemCharset);
	}

	protected abstract ValueHolder openIndex(int indexFile, Bits QueryDesc, String systemCharset) throws SQLException;
	protected abstract boolean isIndexValid(int indexFile, ValueHolder indexKey, String systemCharset) throws SQLException;
	protected abstract FieldDescriptor buildCursor(int indexFile, Bits QueryDesc, ValueHolder indexKey,
			String indexStr, int mode, String systemCharset) throws SQLException;

    /**
     * The index number comes from keyRef; a negative number is an error. For a TypedParameter
     * index the right operand is evaluated and widened; otherwise a ValueHolder operand is used as
     * is, and anything else goes through openIndex. The filter string built from condition and
     * value is the cache key.
     */
    protected FieldDescriptor openEntry(ResultTable tuple, Bits QueryDesc, int mode, ConnectionSettings ae, String systemCharset) throws SQLException {
        checkOpen();
        FieldDescriptor resultSet = null;
        int indexFile = ResultSetWithReaders.keyIdOf(QueryDesc.keyRef);
        if(indexFile < 0) {
            throw SQLState.SQLException("Inner error on query with index expression", 393216);
        }
        Object indexKey = indexMap.getValue(indexFile);
        
        Object indexValue;
        if (indexKey instanceof TypedParameter) {
            indexValue = Bits.widenDecimalRange(QueryDesc, SqlExpression.evaluateOp(QueryDesc.opCode, QueryDesc.right, 32, systemCharset), 32, systemCharset);
        } else {
            if (QueryDesc.right instanceof ValueHolder)
                indexValue = (ValueHolder) QueryDesc.right;
            else
                indexValue = openIndex(indexFile, QueryDesc, systemCharset);
        }

        String indexStr = Bits.toFilterString(QueryDesc, indexValue);

        if (!QueryDesc.noCache) {
            resultSet = getCached(indexStr, QueryDesc.noCache);
            if (resultSet != null) {
                return resultSet;
            }
        }

        boolean writeBack = false;
        boolean completed = false;
        try {
            // encodeValues returning null means no key can match, so an empty RowBuffer is
            // returned and cached without searching.
            if (indexKey instanceof TypedParameter) {
                byte[][] keys = encodeValues(indexFile, 0, QueryDesc.opCode, indexValue, mode, systemCharset);
                if (keys == null) {
                    resultSet = RowBuffer.of(indexStr);
                    completed = true;
                    return resultSet;
                }
                resultSet = new RowBuffer(indexStr, TypedParameter.findRows((TypedParameter) indexKey, QueryDesc, keys, ae, systemCharset), 94);
            } else {
                ValueHolder keyStart = (ValueHolder) indexValue;
                if (isIndexValid(indexFile, keyStart, systemCharset)) {
                    resultSet = buildCursor(indexFile, QueryDesc, keyStart, indexStr, mode, systemCharset);
                } else {
                    resultSet = RowBuffer.of(indexStr);
                }
            }
            // With recheck set, each found row is read again and kept only if its first fixed
            // field is not null and the condition matches.
            if (QueryDesc.recheck && resultSet.getElementCount() > 0) {
                ByteArrayList filtered = new ByteArrayList(200);
                ParamHolder cursor = (ParamHolder) tuple;
                resultSet.reset();
                while (resultSet.hasNext()) {
                    if (readRowInto(null, resultSet.getRawBytes(), cursor, 1, ae.lockTimeout)) {
                        if (!isNull(cursor.fixedData[0])) {
                            if (ExprFactory.matches(QueryDesc, mode, systemCharset)) {
                                filtered.add(resultSet.getRawBytes());
                            }
                        }
                    }
                }
                resultSet = new ByteListDescriptor(indexStr, filtered, resultSet.type);
            }
            completed = true;
            return resultSet;
        } finally {
            if (resultSet != null)
                resultSet.dirty = writeBack;
            if (!QueryDesc.noCache)
                putCached(indexStr, completed ? resultSet : null);
        }
    }

    protected abstract Object fetchValue(Object o, ColumnInfo col, int int_, String encoding) throws SQLException;
	
	/**
	 * Like the recheck in openEntry but without the null check on the first field; returns the raw
	 * keys of matching rows as a ByteArrayList.
	 */
	public Object buildValue(ResultTable tuple, FieldDescriptor rs, SqlExpression pred, int int_, ConnectionSettings ae, String encoding) throws SQLException {
		ByteArrayList reducedSet = new ByteArrayList(200);
		rs.reset();
		ParamHolder cursor = (ParamHolder)tuple;
		while(rs.hasNext()) {
			if(readRowInto(null, rs.getRawBytes(), cursor, 1, ae.lockTimeout)) {
				if (ExprFactory.matches(pred, int_, encoding)) {
					reducedSet.add(rs.getRawBytes());
				}
			}
		}
		return reducedSet;
	}

	protected abstract byte[] encodeRow(CachedQuery sn, int[] map, Object[] values, Object[] null_array, ConnectionSettings ae, String encoding) throws SQLException;

	public abstract boolean checkRow(KeyedRecord rec) throws SQLException;

	public abstract void insertRow(KeyedRecord rec) throws SQLException;

	public abstract void setRowState(KeyedRecord rec, boolean from_writer) throws SQLException;

	/**
	 * Runs only when some listener other than s is registered: with {s} nothing happens; with {s,
	 * a}, a gets the new RequestPool as filter, joins it and leaves listeners, while s stays.
	 */
	protected void clearCache(BaseTable s) throws SQLException {
		super.clearCache(s);
		if (listeners.size() != 0 && (listeners.size() > 1
				|| (listeners.size() == 1 && listeners.get(0) != s))) {
			RequestPool rp = new RequestPool(this);
			if (listeners.size() > 0) {
				addHandler(rp);
				synchronized (listeners) {
					// Walks backward so removing an entry does not shift the entries still to be
					// visited.
					for (int i = listeners.size() - 1; i >= 0; i--) {
						FilteredTable subscriber = (FilteredTable) listeners.get(i);
						if (subscriber != s) {
							subscriber.setFilter(rp);
							rp.addRequest(subscriber);
							listeners.removeObject(subscriber);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Synchronizes on listeners, as clearCache does while moving subscribers, so a listener is not
	 * added or removed mid-move.
	 */
	protected void addListener(FilteredTable s) {
		synchronized(listeners) {
			listeners.add(s);
		}
	}


	protected void removeListener(FilteredTable s) {
		synchronized(listeners) {
			listeners.removeObject(s);
		}
	}

	private void addHandler(RequestPool rp) {
		synchronized(handlers) {
			handlers.add(rp);
		}
	}

	protected void removeHandler(RequestPool rp) {
		synchronized(handlers) {
			handlers.removeObject(rp);
		}
	}
	
	/**
	 * One RecordEntry is shared by every registered RequestPool.
	 */
	protected void notifyChange(byte[] rowid, byte[] key) {
		// The unlocked size check skips building the RecordEntry when no RequestPool is
		// registered.
		if(handlers.size() > 0) {
			RecordEntry rec = new RecordEntry(rowid, key, null);
			synchronized(handlers) {
				for(int i=0; i< handlers.size(); i++) {
					RequestPool rp = (RequestPool)handlers.get(i);
					rp.registerRequest(rec);
				}
			}	
		}
	}
	
	/**
	 * Marks the row as seen in each registered RequestPool, under the same lock as notifyChange.
	 */
	protected void notifyRow(byte[] rowid) {
		if(handlers.size() > 0) {
			synchronized(handlers) {
				for(int i=0; i< handlers.size(); i++) {
					RequestPool rp = (RequestPool)handlers.get(i);
					rp.markSeen(rowid);
				}
			}	
		}
	}
	
	protected abstract int getIndexCount2() throws SQLException;
	
	/**
	 * A count of zero or less is replaced by getIndexCount2. The key holds count, column count and
	 * pad length as one char each, so only the low 16 bits of each value count. remove takes the
	 * cursor out of the pool, so one pooled cursor is handed to one caller at a time.
	 */
	public ParamHolder getCursor(int int_) throws SQLException {
        if(int_ <= 0) int_ = getIndexCount2();
		StringBuffer buf = new StringBuffer(3);
		buf.append((char)int_);
		buf.append((char)getRowCount());
		buf.append((char)getPadLength());
		String key = buf.toString();

		ParamHolder cursor = null;
		synchronized(cursorPool) {
			cursor = (ParamHolder)cursorPool.remove(key);
			if (cursor == null) {
				cursor = new ParamHolder(int_,
						getRowCount(), getPadLength());
			}
		}
		return cursor;
	}
	
	/**
	 * The key is rebuilt from rowCount, columnCount and width in the same order getCursor uses, so
	 * the cursor is found again by a request with the same values. Once more than 50 keys are
	 * pooled the whole pool is emptied, and a second cursor with the same key replaces the first.
	 */
	protected void releaseCursor(ResultTable cursor) {
		if(cursor != null) {
			cursor.reset();
			StringBuffer buf = new StringBuffer(3);
			buf.append((char)cursor.rowCount);
			buf.append((char)cursor.columnCount);
			buf.append((char)((ParamHolder)cursor).width);
			String key = buf.toString();
			
			synchronized(cursorPool) {
				if(cursorPool.getCount() > 50)
					cursorPool.clear();
				cursorPool.put(key, cursor);
			}
		}
		
	}
	
	
	

}
