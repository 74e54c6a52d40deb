/*
 * Keeps row locks in a map keyed by rowid, where rowid 0 stands for a lock on the whole table
 * header. lockRow, canLockRow and the release methods all check ownership the same way: a lock is
 * the caller's if its owner is the caller or an AbstractConnection whose session is the caller.
 * openEntry answers a filter either by building a condition or through an index, can recheck each
 * hit row by row, and caches results under the filter string. Row buffers are pooled by fetch size
 * and column count. Listener rowsets are moved onto a fresh ResultPool when the cache is cleared,
 * and fireChange forwards row changes to every registered pool.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.util.ByteArrayList;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.CircularLinkedList;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnInfo;
import com.dorlafen.sql.common.ResultSetData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public abstract class IntRowIdTableBase extends AbstractTable {

	/**
	 * obtainRowBuffer uses this value whenever the caller asks for a fetch size of zero or less.
	 */
	protected int defaultFetchSize(){
	    return 20;
	}

    protected IntRowIdTableBase(String name, String tl, int ng, int Null, int iclass, int tr, int bd) throws SQLException {
        super(name, tl, ng, Null, iclass, tr, bd);
    }

	/**
	 * Row locks by rowid; rowid 0 locks the table header.
	 */
	private CompactHashMap lockCache = new CompactHashMap(100);
	/**
	 * Ownership is ignored here, so a lock held by the caller also counts; canLockRow only polls
	 * this after its own ownership checks have passed.
	 */
	protected boolean isRowLocked(int row) throws SQLException {
	    return (lockCache.get(row) != null || lockCache.get(0) != null);
	}
	/**
	 * The handle returned here is what lockRow stores in lockCache and what releaseRow later hands
	 * to LockHandle.release.
	 */
	protected abstract LockHandle createRowLock(Object owner, int row, boolean isWriteLock, int timeout) throws SQLException;

	/**
	 * Returns false if the row or the table header is already locked by the caller,
	 * or if the row becomes free; returns true if it is still locked when the timeout runs out.
	 */
    protected boolean canLockRow(Transaction owner, int rowid, int timeout)
        throws SQLException {
        // The table header lock is checked only when the row has no lock of its own. A lock owned
        // by the caller returns false at once, so the caller never waits on itself.
        LockHandle hlock = (LockHandle) lockCache.get(rowid);
        if(hlock != null){
            // A lock counts as the caller's when its owner is the caller itself or an AbstractConnection
            // whose owner field is the caller.
            if ((hlock.getOwner() == owner)
                ||(hlock.getOwner() instanceof AbstractConnection &&
                ((AbstractConnection)hlock.getOwner()).session == owner))
                return false;
        }else if ((hlock = (LockHandle)lockCache.get(0)) != null){
            if ((hlock.getOwner() == owner)
                ||(hlock.getOwner() instanceof AbstractConnection &&
                ((AbstractConnection)hlock.getOwner()).session == owner))
            return false;
        }
        // Polls in 5 ms steps and subtracts 5 from the timeout each round; interrupts are
        // swallowed. For example, a timeout of 12 sleeps at 12, 7 and 2, then reaches -3 and
        // returns true.
        while(isRowLocked(rowid)){
            if(timeout<=0){
                return true;
            }else{
                timeout -= 5;
				try { Thread.sleep(5); } catch(InterruptedException e) {}
            }
        }
        return false;
    }

	/**
	 * return lock object if a lock is established,
	 * return null if this caller already locked this row.
	 */
	protected LockHandle lockRow(Object owner, int rowid, boolean isWriteLock, int timeout)
			throws SQLException {
		try{
			LockHandle lock = (LockHandle)lockCache.get(rowid);
			if (lock == null){
				int dot = 0;
				// Waits while a header lock is held by someone else, with dot counting the
				// milliseconds waited. With a timeout of 10, it sleeps at dot 0, 5 and 10, then
				// throws at 15. The catch below rethrows this with the rowid message.
				while( (lock = (LockHandle)lockCache.get(0)) != null) {
					if ((lock.getOwner() == owner)
							||(lock.getOwner() instanceof AbstractConnection &&
							((AbstractConnection)lock.getOwner()).session == owner))
						return null;
					if(dot > timeout) {
						throw SQLState.SQLException(
								"Table " + getName() + " has been locked by another process",
								721152);
					}else {
						dot += 5;
						try { Thread.sleep(5); } catch(InterruptedException e) {}
					}
				}
			}else if ((lock.getOwner() == owner)
					||(lock.getOwner() instanceof AbstractConnection &&
					((AbstractConnection)lock.getOwner()).session == owner))
				return null;
			// Reached when nobody holds the row, or after the header lock has gone; the new handle
			// replaces any entry under this rowid.
			lock = createRowLock(owner, rowid, isWriteLock, timeout);
			lockCache.put(rowid, lock);
			return lock;
		}catch(SQLException e){
			// Every SQLException from the try, including the header wait and a failed
			// createRowLock, is replaced by this message with code 721152. Rowid 0 is reported as
			// the table header.
			throw SQLState.SQLException(
				((rowid == 0)?"Table header ":("Rowid "+ rowid))+
				" in "+getName()+
				" has been locked by another process",
						721152);
		}
	}

	/**
	 * A null lock, which lockRow returns when the caller already holds the row, does nothing. So
	 * lockRow's result can always be passed back here.
	 */
	protected void releaseRow(int rowid, LockHandle lock) throws SQLException {
		if(lock != null){
         lockCache.remove(rowid);
         LockHandle.release(lock);
        }
	}

	/**
	 * Releases the lock of the rowid encoded in keyBuf if it is held by the owner.
	 */
	protected boolean setBinary(Object owner, byte[] keyBuf) {
        // The bytes are decoded to an int rowid with ByteCodec before the ownership-checked
        // release.
        return  releaseLockById(owner, ByteCodec.toInt(keyBuf));
	}

    /**
     * Returns false only when LockHandle.release throws. A missing lock, or one owned by someone
     * else, still returns true.
     */
    protected boolean releaseLockById(Object owner, int row) {
        LockHandle lock;
        synchronized (lockCache) {
            // The remove and the put-back happen under the same monitor, so the check and the
            // removal form one step for code that synchronizes on lockCache.
            lock = (LockHandle) lockCache.remove(row);
            if (lock != null) {
                if (lock.getOwner() != owner &&
                    (!(lock.getOwner() instanceof AbstractConnection) ||
                     ((AbstractConnection) lock.getOwner()).session !=
                     owner)) {
                    // The lock belongs to another owner, so it is restored and not released.
                    lockCache.put(row, lock);
                    lock = null;
                }
            }
        }
        if (lock != null) {
            try {
                LockHandle.release(lock);
            } catch (SQLException ex) {
                return false;
            }
        }
        return true;
    }

	protected void closeStatement(BaseTable column) {
        // Locks owned directly by the statement's owner are freed, then a FilteredRowSet is
        // unregistered, so clearCache stops moving it onto new handlers.
        releaseObject(column.owner);
        if(column instanceof FilteredRowSet){
            removeListener((FilteredRowSet)column);
        }
    }

    /**
     * Only direct owner matches are released here; locks held through an AbstractConnection wrapper are
     * left alone.
     */
    protected void releaseObject(Object obj) {
        if(lockCache.size()>0){
            // Works on a snapshot of the rowids, so an entry removed meanwhile comes back null and
            // is skipped. Release failures are ignored so the remaining locks are still processed.
            int rows[] = lockCache.keys();
            for (int i = 0; i < rows.length; i++) {
                LockHandle lock = (LockHandle)lockCache.get(rows[i]);
                if (lock != null &&
                    lock.getOwner() == obj) {
                	try { releaseRow(rows[i], lock); }
                	catch(SQLException e) {}
                }
            }
        }
    }

    public boolean isValid() {
        // A table holding any row lock is reported as invalid.
        return super.isValid() && lockCache.size() == 0;
    }

    public void reopen() throws SQLException {
        super.reopen();
        // The handles are snapshotted and the map cleared under the monitor, then released outside
        // it. Errors are ignored so each handle gets a release attempt.
        if (lockCache.size() > 0) {
            Object locks[];
            synchronized (lockCache) {
                locks = lockCache.values();
                lockCache.clear();
            }
            for (int i = 0; i < locks.length; i++) {
            	try { LockHandle.release((LockHandle) locks[i]); }
            	catch(SQLException e) {}
            }
        }
    }

	public void fillRows(Vector vec) throws SQLException {
		if(!isClosed() && lockCache.size()>0){
			int rows[];
			Object locks[];
			synchronized(lockCache){
				// Keys and values are read under one lock so that index i refers to the same entry
				// in both arrays.
				rows = lockCache.keys();
				locks = lockCache.values();
			}
			for (int i = 0; i < rows.length; i++) {
				vec.addElement(new RowRecord(
						((LockHandle) locks[i]).getOwner(), this,
						 ByteCodec.toBytes(rows[i]), rows[i], getLockStatus()
				));
			}
		}
	}

    /**
     * listeners holds FilteredRowSets from addListener that clearCache may move; handlers holds
     * the ResultPools that fireChange notifies.
     */
    private CircularLinkedList listeners = new CircularLinkedList();
    private ObjectList handlers = new ObjectList();

    protected ResultSet buildResultSet(Vector vec, String encoding) throws SQLException {
        // build columns meta info
        ColumnDef cols[] = new ColumnDef[getRowCount()+3];
        cols[0] = new ColumnDef(null, 0, "RECORD NUMBER", Types.INTEGER, 1, 8, 0, 0, encoding);
        for (int j=0; j < getRowCount(); j++){
            cols[1+j] = ColumnMetaData.toColumn(getRowSource(j), encoding);
        }
        cols[getRowCount()+1] = new ColumnDef(null, 0, "STATUS", Types.VARCHAR, 1, 40, 0, 0, encoding);
        cols[getRowCount()+2] = new ColumnDef(null, 0, "STATUS", Types.JAVA_OBJECT, 1, 40, 0, 0, encoding);

        ObjectList recs = new ObjectList(vec.size());
        if (vec.size() > 0) {
            // A single one-row OffsetRow is reused for every record.
            Handle row = new OffsetRow(1, getRowCount());
            for (int i=0; i < vec.size(); i++) {
                RowRecord rec = (RowRecord)vec.elementAt(i);
                Object fields[] = new Object[cols.length];
                fields[0] = ValueConverter.integerObject(rec.rowId);
                // load row values
                if(fetchRowIds(null, rec.rowId, 1, row, 0) > 0){
                    for(int j=0; j < getRowCount(); j++){
                        fields[1+j] = fetchValue(row.rows[row.currentRow], cols[1+j], 32, encoding);
                    }
                }
                fields[getRowCount()+1] = rec.getLabel();
                fields[getRowCount()+2] = rec;
                recs.add((Object) fields);
            }
        }
        return new ResultSetData(cols, recs, encoding);
    }

	protected abstract int updateRow(StorageEngine engine, int rowid, Handle row, Object key, Object[] oldValues,
									 Object[] newValues, int[] colids, boolean lock, ConnectionSettings param,
									 String encoding) throws SQLException;

	/** Prepares the table for a bulk insert. */
	protected abstract void prepareLoad() throws SQLException;

	protected abstract boolean deleteRow(StorageEngine engine, int rowid, boolean lock, ConnectionSettings param,
										 String encoding) throws SQLException;

	protected abstract int updateRows(StorageEngine engine, int[] colids, Object[] oldValues,
									  Object[] newValues, ConnectionSettings param, String encoding) throws SQLException;

	protected abstract Object fetchValue(Object[] obj, ColumnInfo column, int enc, String encoding) throws SQLException;
	protected abstract FieldDescriptor queryByIndex(
	            int num, Bits b, Object v[], String ndField, ConnectionSettings param, String encoding) throws SQLException;

    protected FieldDescriptor openEntry(ResultTable table, Bits bits,
                                      int flags, ConnectionSettings param, String encoding) throws SQLException {
        checkOpen();
        // create bind array in bind expression
        Object biv = Bits.widenDecimalRange(bits, SqlExpression.evaluateOp(bits.opCode, bits.right, 32, encoding),
                           32, encoding);
        String biField = Bits.toFilterString(bits, biv);
        FieldDescriptor rows = null;
        if (!bits.noCache) {
            // A cache hit returns without touching the dirty flag or writing the cache again.
            rows = getCached(biField, bits.noCache);
            if (rows != null) {
                return rows;
            }
        }
        boolean cachable = false;
        boolean completed = false;
        try {
            // Key ids -1 and -2 build a condition and mark the result as cachable. Ids 0 and above
            // select an index. Any other id is an internal error.
            int num = ResultSetWithReaders.keyIdOf(bits.keyRef);
            if(num == -2 || num == -1) {
            	cachable = true;
                rows = buildCondition(bits, biv, biField, param);
                completed = true;
                return rows;
            } else if (num >= 0) { // index plan
	            byte vals[][] = encodeValues(num, 0, bits.opCode, biv, flags, encoding);
	            // A null from encodeValues means nothing can match, so an empty descriptor is
	            // returned and still cached.
	            if(vals == null){ // return a empty set
	    			rows = RowBuffer.of(biField);
	    			completed = true;
	            	return rows;
	            }
	            rows = queryByIndex(num, bits, vals, biField, param, encoding);
                // eliminate value which not match the filter condition
                if(bits.recheck){
                    // filter by bind expression
                    ByteArrayList recs = new ByteArrayList(200);
                    // The caller's table serves as the row buffer. Each index hit is loaded into
                    // it, and a hit is kept only if its row exists, is not a null row, and passes
                    // ExprFactory.matches.
                    Handle row = (Handle)table; 
                    rows.reset();
                    while(rows.hasNext()){
                    	if(loadRows(null,rows.getIntValue(), row, 1, param.lockType) &&
	            			!isNullRow(row.rows[0]) &&
	            			ExprFactory.matches(bits, flags, encoding)) {
	                    recs.add(rows.getRawBytes());
	                    }
                    }
                    // The rechecked hits keep the original descriptor's type.
                    rows = new ByteListDescriptor(biField, recs, rows.type);
                }
                completed = true;
                return rows;
            } else {
                throw SQLState.SQLException("Inner error on query with index expression", 393216);
            }

        } finally {
            // Runs on every path, so the dirty flag is set and the result is cached whenever caching
            // is on; after an exception null is passed, which only clears the pending marker.
            if (rows != null) {
                // Only the condition path marks its result dirty; index results and the empty set
                // get false.
                rows.dirty = cachable;
            }
            if (!bits.noCache) {
                putCached(biField, completed ? rows : null);
            }
        }
    }
    
	/**
	 * Returns whether any row was loaded.
	 */
    protected boolean loadRows(Transaction owner, int rowid, Handle row, int count, int limit) throws SQLException {
        try{
            // The counters are reset and the slots cleared before fetching, so a short read leaves
            // no stale rows behind.
            row.currentRow = 0;
            row.validRows = 0;
            row.clearRows(0, count);
            row.validRows = fetchRowIds(owner, rowid, count, row, limit); 
            if(row.validRows > 0) { 
                // On success the buffer's keys follow the rowid. An OffsetRow stores the start, so
                // getKeyAt(i) is rowid+i; an IndexedRow gets explicit ids. For example, rowid 40
                // with 3 rows gives keys 40, 41 and 42.
                if(row instanceof OffsetRow){
                    ((OffsetRow)row).offset = rowid;
                }else{
                    for(int i=0; i<row.validRows; i++){
                        ((IndexedRow)row).rowIds[i] = rowid + i;
                    }
                }
            }else{ // end of file reached
                // When nothing was read, the key is set one past getLimit(false, limit) to mark
                // the end position.
                if(row instanceof OffsetRow){
	                ((OffsetRow)row).offset = getLimit(false, limit)+1;
	            }else{
	                ((IndexedRow)row).rowIds[0] = getLimit(false, limit)+1;
	            }
            }
   		   return row.validRows >0;
   		}catch(NullPointerException e) {
   			throw SQLState.SQLException(
   			"Maybe you are trying to access a closed table "+getName(),
   			393216);
   		}
    }

    protected abstract int fetchRowIds(Transaction owner, int rowid, int count, Handle row, int limit) throws SQLException;

    /**
     * The default treats only a missing array as a null row; subclasses may override this.
     */
    protected boolean isNullRow(Object[] row) {
        return row == null;
    }

	public Object buildValue(ResultTable result, FieldDescriptor rows, SqlExpression expr, int flags,
					ConnectionSettings param, String encoding) throws SQLException {
            // Rewinds rows and scans all of them, loading each rowid into result and keeping the
            // raw bytes of those that pass expr. Unlike the recheck in openEntry, there is no
            // isNullRow test here.
            ByteArrayList recs = new ByteArrayList(200);
            rows.reset();
            Handle row = (Handle)result;
	        while (rows.hasNext()) {
            	if (loadRows(null,rows.getIntValue(), row, 1, param.lockType) &&
            			ExprFactory.matches(expr, flags, encoding)) {
                    recs.add(rows.getRawBytes());
                }
            }
            return recs;
	}

	public abstract boolean isRowValid(IndexEntry list) throws SQLException;

    public abstract void removeRow(IndexEntry list) throws SQLException;

    public abstract void setRowState(IndexEntry list, boolean b) throws SQLException;

	/*
	 * Moves every other registered listener onto a new change handler;
	 * the given table stays registered.
	 */
	protected void clearCache(BaseTable table) throws SQLException {
    	super.clearCache(table);
        CircularLinkedList lss = listeners;
        // Nothing is done when there are no listeners, or when the only listener is the given
        // table.
        if (lss.size() != 0 &&
            (lss.size() > 1 ||
             (lss.size() == 1 &&
              (lss.get(0) != table)))) {
            ResultPool handler = new ResultPool(this);
            if(lss.size()>0){
                // The handler is registered before the listeners move, so row changes fired from
                // then on reach it.
                addHandler(handler);
	            synchronized (listeners){
	                // Walks backwards, removing each listener. The given table is appended back,
	                // and all others are redirected to the new handler. For example, {T, A, B}
	                // with table T ends as {T}, with A and B pending on the handler.
	                for(int i=lss.size()-1; i>=0;i--){
	                	FilteredRowSet frs = (FilteredRowSet)lss.removeAt(i);
	                	if(frs == table) lss.add(frs);
	                	else {
		                	frs.setRowFilter(handler);
		                	handler.addPending(frs);
	                	}
	                }
	            }
            }
        }
	}

    protected void addListener(FilteredRowSet q) {
        synchronized (listeners) {
            listeners.add(q);
        }
    }

    protected void removeListener(FilteredRowSet q) {
        synchronized (listeners) {
            listeners.removeObject(q);
        }
    }

    private void addHandler(ResultPool handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }
    protected void removeHandler(ResultPool handler) {
        synchronized (handlers) {
            handlers.removeObject(handler);
        }
    }

	/**
	 * Notifies every registered change handler that a row has changed.
 	 */
	protected void fireChange(int row, Object[] oldRow) {
		// The size check avoids creating a RowKey when no handler is registered; a single RowKey
		// is shared by all handlers.
		if(handlers.size() > 0){
		 RowKey rowKey = new RowKey(row, oldRow, null);
		 synchronized (handlers) {
			 for (int i = 0; i < handlers.size(); i++) {
				 ResultPool v = (ResultPool) handlers.get(i);
				 v.indexItem(rowKey);			 
			 }
		 }
		}
	}

    public Handle obtainRowBuffer(BaseTable 	table, int fetchSize) throws SQLException {
		if(fetchSize<=0) fetchSize = defaultFetchSize();
        StringBuffer sb = new StringBuffer(3);
        sb.append((char)fetchSize);
        sb.append((char)getRowCount());
        String key = sb.toString();
        Handle row = null;
        // CachingCursor tables get IndexedRow buffers from altRowPool, and all others get
        // OffsetRow buffers from rowPool. A new buffer is built when the pool has none under the
        // key.
        if (table instanceof CachingCursor) {
        	synchronized(altRowPool){
	            // The pooled buffer is taken out of the pool, so no two callers get the same
	            // buffer.
	            row = (Handle) altRowPool.remove(key);
	            if (row == null) {
	               row = new IndexedRow(fetchSize, getRowCount());
	            }
        	}
        } else {
        	synchronized(rowPool){
	            row = (Handle) rowPool.remove(key);
	            if (row == null) {
	                row = new OffsetRow(fetchSize, getRowCount());
	            }
        	}
        }
        return row;
    }

    private CaseFoldHashMap rowPool = new CaseFoldHashMap();
    private CaseFoldHashMap altRowPool = new CaseFoldHashMap();

    protected void recycleRow(ResultTable row) {
		if(row !=null){
			row.reset();
	        StringBuffer sb = new StringBuffer(3);
	        // The key is built the same way as in obtainRowBuffer, from rowCount and columnCount.
	        sb.append((char)row.rowCount);
	        sb.append((char)row.columnCount);
	        String key = sb.toString();
	        if(row instanceof IndexedRow){
	        	synchronized(altRowPool){
	        		// A pool over 50 entries is emptied completely. Each key holds one buffer, so
	        		// a second recycled buffer with the same key replaces the first.
	        		if(altRowPool.getCount()>50) altRowPool.clear();
	        		altRowPool.put(key, row);
	        	}
	        }else{
	        	synchronized(rowPool){
	        		if(rowPool.getCount()>50) rowPool.clear();
	        		rowPool.put(key, row);
	        	}
	        }
		}
	}
}
