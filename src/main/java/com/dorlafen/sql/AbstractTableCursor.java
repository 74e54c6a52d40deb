package com.dorlafen.sql;

import com.dorlafen.global.ProtocolConstants;

import java.sql.SQLException;

/**
 * A per-statement cursor over one table. It reads and writes through its data source, the
 * reference-counted table handle, and keeps the position in a row buffer of its own. The bookmark
 * of a row is its row number encoded as bytes.
 */
public abstract class AbstractTableCursor extends AbstractQuery {

    protected BaseTable dataSource;

    protected boolean closed;

    /**
     * The column descriptors, filled on first use.
     */
    protected ColumnMetaData[] columns;

    protected AbstractTableCursor(CursorResultSet cursor, String name) {
        super(name);
        this.dataSource = cursor;
        // Each constructor takes one reference on its source; close gives it back once.
        cursor.incrementRefCount();
    }

    protected AbstractTableCursor(StorageEngine engine, String name) {
        super(name);
        this.dataSource = engine;
        engine.incrementRefCount();
    }

    protected AbstractTableCursor(CachedQuery query, String name) {
        super(name);
        this.dataSource = query;
        query.incrementRefCount();
    }

    /**
     * Moves before the first row.
     */
    public abstract void beforeFirst() throws SQLException;

    /**
     * Moves by n rows; false when the move leaves the rows.
     */
    public abstract boolean fetch(int n) throws SQLException;

    /**
     * Moves after the last row.
     */
    public abstract void afterLast() throws SQLException;

    /**
     * The row number of the current row: 0 before the first row, the row count + 1 after the last.
     */
    public abstract int getRowPosition() throws SQLException;

    public abstract Object getValue(ColumnMetaData column, int flags, String charset) throws SQLException;

    /**
     * The buffer that holds the current row.
     */
    protected abstract ResultTable getCursor();

    /**
     * Whether the current row is marked deleted; tables without a delete mark have none.
     */
    public boolean isDeleted() throws SQLException {
        return false;
    }

    public boolean next() throws SQLException {
        return fetch(1);
    }

    public int getRowCount(boolean refresh) throws SQLException {
        // Counts the table's rows, unlike getRowCount(), which reports the position.
        return dataSource.countRows(refresh);
    }

    /**
     * The row number of the current row, as a Cursor reports it (FuncExpr's RECNO(), RowCounter).
     */
    public int getRowCount() throws SQLException {
        return getRowPosition();
    }

    protected int getColumnCount() throws SQLException {
        return loadColumns().length;
    }

    protected ColumnMetaData getColumn(int index) {
        try {
            return openColumn(index);
        } catch (SQLException e) {
            // getColumn cannot throw SQLException, so the failure is wrapped unchecked with the
            // same message.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The column of that name, or null when the table has none. A table without a column of that
     * name answers _LockFlag_ with the lock state of the current row (field index -2, which
     * UpdatableResultSet.updateRow turns into locking or releasing the row).
     */
    protected ColumnMetaData findColumn(String name) throws SQLException {
        int index = dataSource.findColumn(this, name);
        if (index < 0) {
            // A real column named _LockFlag_ wins, since the lock field is made only when the
            // lookup fails.
            return ProtocolConstants.LOCK_FLAG_COLUMN.equalsIgnoreCase(name) ? new LockFlagField(this) : null;
        }
        return openColumn(index);
    }

    private ColumnMetaData[] loadColumns() throws SQLException {
        if (columns == null) {
            // The array is sized once. Its slots stay null until openColumn fills them.
            columns = new ColumnMetaData[dataSource.getStoreVersion()];
        }
        return columns;
    }

    private ColumnMetaData openColumn(int index) throws SQLException {
        ColumnMetaData[] cols = loadColumns();
        // index must lie within the array; each column is opened once and then reused.
        if (cols[index] == null) {
            cols[index] = dataSource.openColumn(this, index);
        }
        return cols[index];
    }

    /**
     * Hands the row buffer back to the table and drops this cursor's reference; a second call does
     * nothing.
     */
    protected void close(int flags) throws SQLException {
        if (closed) {
            return;
        }
        // Set before the calls below, so a failure in them never lets a second close release
        // again.
        closed = true;
        try {
            dataSource.prepareQuery(getCursor());
        } finally {
            // In finally, so the reference is dropped even when prepareQuery throws.
            dataSource.release(flags);
        }
    }

    /**
     * Whether the current row is locked.
     */
    public boolean isLocked() throws SQLException {
        return dataSource.requireStore().isRowLocked(getRowPosition());
    }

    /**
     * Releases every row lock that owner holds on this table.
     */
    public void attach(Object owner) {
        dataSource.sendToStore(owner);
    }

    /**
     * Locks the row of the bookmark for owner; false when another owner holds it.
     */
    public boolean insertKey(Object owner, byte[] key) throws SQLException {
        return dataSource.decodeRow(owner, key);
    }

    /**
     * Releases the lock that owner holds on the row of the bookmark.
     */
    public void removeKey(Object owner, byte[] key) throws SQLException {
        dataSource.encodeRow(owner, key);
    }
}
