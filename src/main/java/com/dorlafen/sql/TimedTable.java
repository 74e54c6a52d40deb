package com.dorlafen.sql;

import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionBase;
import com.dorlafen.storage.ObjectCache;

import java.sql.SQLException;

/**
 * Connection holding one file handle; all instances share one static pool for opening tables.
 */
public class TimedTable extends ConnectionBase {

    private Object handle;
    /** {connection, view, definition} of the rows (CatalogQueryExecutor). */
    Object[] source;
    /** Whether the rows are still those the load read, which no cursor has run again. */
    private boolean fresh = true;
    private static transient ObjectCache lockPool = new ObjectCache(new CatalogQueryExecutor());

    protected TimedTable(String datafile, String systemCharset, Object fileHandle, int timeout,
            int dataFileMaxSize, int indexFilesMaxSize)
            throws SQLException {
    	super(datafile, systemCharset, timeout, dataFileMaxSize, indexFilesMaxSize);
        this.handle = fileHandle;
    }

    public Object getHandle() {
        return handle;
    }

	/**
	 * Runs the query of the view again, through the connection of the cursor that reads it once
	 * more, unless the rows are still those the load just read.
	 */
	synchronized void refresh(AbstractConnection conn) throws SQLException {
		if (fresh) {
			fresh = false;
		} else {
			handle = CatalogQueryExecutor.runView(conn, (ColumnRef) source[1], (String) source[2]);
		}
	}

	public void reopen() throws SQLException {
		handle = null;
	}
	
	protected ObjectCache getPool() {
		return lockPool;
	}
	
	public static final CursorResult openTable(AbstractConnection autoCommitIf, ColumnRef table, 
			ProcedureMetadata implContext) throws SQLException {
		String localCharset = implContext.toString();
		// A null from the pool means the wait ran past the connection timeout, and this is
		// reported as an error.
		Object localFile = lockPool.acquire(localCharset, 4096, 
				new Object[] { autoCommitIf, table, implContext }, 6, autoCommitIf.getSettings());
		if(localFile == null) {
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
					+ autoCommitIf.getSettings().lockTimeout
					+ " msecs to open a table of "
					+ table.getName() + ".", 721152);
		}
		return new CursorResult(table, (TimedTable)localFile, autoCommitIf.getSettings(), 
				autoCommitIf.getSettings().tableMode);
	}

	public static final CursorResult openTableByName(AbstractConnection autoCommitIf, ColumnRef table, 
			String implContext) throws SQLException {
		// The pool key is the database and the view definition, so that the same text in
		// another database names other rows; the pooled rows are read through a CursorResult.
		String localCharset = autoCommitIf.getSettings().rootDirectory + "\n" + implContext;
		Object localFile = lockPool.acquire(localCharset, 4096, 
				new Object[] { autoCommitIf, table, implContext }, 6, autoCommitIf.getSettings());
		if(localFile == null) {
			throw SQLState.SQLException("Timeout Interrupted Exception: beyond "
					+ autoCommitIf.getSettings().lockTimeout
					+ " msecs to open a table of "
					+ table.getName() + ".", 721152);  
		}
		return new CursorResult(table, (TimedTable)localFile, autoCommitIf.getSettings(), 
				autoCommitIf.getSettings().tableMode);
	}
}
