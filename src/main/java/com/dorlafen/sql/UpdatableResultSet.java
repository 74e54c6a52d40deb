package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.storage.QueryGuard;
import com.dorlafen.storage.ObjectVector;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.sql.common.ResultSetData;
import com.dorlafen.sql.common.ColumnDef;

/**
 * An implementation of ResultSet. It manages the fetch of resultset rows,
 * movement of the cursor and update of rows.
 */
public final class UpdatableResultSet extends ResultHandle {

    /**
     * Field indexes of the updatable columns of a row.
     */
    private transient int[] columnMap = null;

    /**
     * Indexes in a row of the updatable columns, set only when not all
     * columns are updatable.
     */
    private transient int[] rowMap = null;

    /**
     * Buffer for the values of the updatable columns of a row.
     */
    private transient Object[] mappedRow = null;

    /**
     * Set when any column of the current row has a pending update.
     */
    private transient boolean rowDirty;

    /**
     * Flags of the columns which have a pending update.
     */
    private transient boolean[] columnDirty = null;
    /**
     * If value of any field of currentRow is changed, the new value will be set
     * into pendingValues.
     */
    private transient Object[] pendingValues = null;

    /**
     * No update can be applied on this resultset unless the underling recordset
     * is writable.
     */
    private transient int concurrency = ResultSet.CONCUR_READ_ONLY;

    /**
     * Query context used when fetching and counting rows.
     */
    private transient QueryGuard connectionContext;

    /**
     * Tables using which this resultset is generated, the field is set to null
     * when close() was executed.
     */
    private transient Record[] tables = null;

    /**
     * Subqueries using which this resultset is generated, the field is set to
     * null when close() was executed.
     */
    protected Subquery[] tableRows;

    /**
     * Whether rows of this resultset are locked for their owner.
     */
    private transient boolean updatable;

    /**
     * Cached rows of this resultset.
     */
    private AbstractObjectList rowStore = null;

    /**
     * Settings of the statement which generated this resultset.
     */
    private ConnectionSettings statementInfo;

    /** Keep the tables open when this resultset is closed. */
    protected boolean keepCursorOnClose = false;

    /**
     * Lock owner used when the connection has no transaction.
     */
    private transient Object lockToken;

    /** State of cursor */
    private transient int fetchPosition = -1;
    private transient int fetchState = TYPE_NONE;

    /**
     * Fetch states of the cursor.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_ONE = 1;
    private static final int TYPE_TWO = 2;

    /** The row count once it is known, or -1. */
    private transient int cachedRowCount = -1;

    /** The current row in the cache; Integer.MIN_VALUE on the insert row. */
    private transient int currentRow = -1;

    /** The row in the cache saved when moveToInsertRow(). */
    private transient int savedRow = -1;

    /**
     * Source of the rows fetched by this cursor, the field is set to null when
     * close() was executed.
     */
    private transient ArrayBackedRows cursorSource;

    /**
     * Initialize the meta data of this resultset.
     * 
     * @param columns
     *                descriptions of all columns of this resultset.
     */
    private void initRowData(Object[] columns) {
        columnValues = columns;
        columnMeta = ColumnMetaData.fromObjects(columns, getSqlText());
        columnDefs = ColumnDef.fromMetaData(columnMeta);
    }

    /**
     * Get the field indexes of the updatable columns.
     * 
     * @return field indexes of updatable columns.
     * @throws SQLException
     *                 Exceptions thrown by other methods.
     */
    private int[] getColumnIndexes() throws SQLException {
        // The maps are built once per result set. Read-only columns and columns without a field
        // index (below 0) are left out.
        if (columnMap == null) {
            IntList columns = new IntList(columnValues.length);
            IntList rows = new IntList(columnValues.length);

            for (int i = 0; i < columnValues.length; i++) {
                if (columnMeta[i].isReadOnly() || columnMeta[i].getFieldIndex() < 0) {
                    continue;
                }

                columns.add(columnMeta[i].getFieldIndex());
                rows.add(i);
            }
            columnMap = columns.toArray();
            // rowMap and mappedRow exist only when some columns were left out. Otherwise
            // mapRowValues returns the row unchanged.
            if (columnMap.length < columnValues.length) {
                rowMap = rows.toArray();
                mappedRow = new Object[columnMap.length];
            }
        }

        return columnMap;
    }

    /**
     * Map the whole row to the subset which only has updatable columns.
     * 
     * @param name
     *                Columns read from resultset.
     * @return Subset read from resultset.
     */
    private Object[] mapRowValues(Object[] name) {
        if (mappedRow == null) {
            return name;
        } else {
            // mappedRow is one shared buffer that is overwritten on every call, so its contents
            // are valid only until the next call.
            for (int i = 0; i < rowMap.length; i++) {
                mappedRow[i] = name[rowMap[i]];
            }

            return mappedRow;
        }
    }

    /**
     * Set concurrency value.
     * 
     * @param concurrency
     *                CONCUR_READ_ONLY or CONCUR_UPDATABLE.
     */
    protected void setConcurrencyValue(int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * Check if resource of this resultset is available.
     * 
     * @return Available tables used by this resultset.
     * @throws SQLException
     *                 If resource of this resultset is closed.
     */
    private Record[] checkTables() throws SQLException {
        if (tables == null) {
            throw SQLState.SQLException(
                    "This current ResultSet is also closed when its refered Statement is closed.",
                    393216);
        } else {
            return tables;
        }
    }

    /**
     * Get the updatable table of the first open resource.
     * 
     * @return Updatable table.
     * @throws SQLException
     *                 If the table is not updatable.
     */
    private AbstractQuery getUpdatableTable() throws SQLException {
        // Only the first table is checked; any other table is never used for updates.
        if (tables[0] instanceof AbstractQuery) {
            return (AbstractQuery) tables[0];
        } else {
            throw SQLState.SQLException("Table " + tables[0].getName()
                    + " is not updatable", 147456);
        }
    }

    /**
     * Get the SQL statement which is used to genrate this resultset.
     */
    public String getSqlText() {
        return statementInfo.charSet;
    }

    /**
     * Create an updatable result set from a resource.
     * 
     * @param connectionContext
     *                QueryGuard for fetching rows.
     * @param statement
     *                The statement.
     * @param tables
     *                Open resource.
     * @param subqueries
     *                Opened subqueries.
     * @param colNames
     *                Column names of the new result set.
     * @param resultTable
     *                Inputted result table used to store rows.
     * @param updatable
     *                Whether rows are locked for their owner.
     * @param statementInfo
     *                Statement parameters used by the underlying statement.
     * @exception SQLException
     *                Exceptions thrown by other methods.
     */
    protected UpdatableResultSet(QueryGuard connectionContext,
            StatementImpl statement, Record[] tables,
            Subquery[] subqueries, Object[] colNames,
            AbstractObjectList resultTable, boolean updatable,
            ConnectionSettings statementInfo) throws SQLException {
        // initiating resultSetData
        this.rowStore = resultTable;
        this.updatable = updatable;
        this.statementInfo = statementInfo;
        this.rowPosition = -1;

        this.currentRow = -1;
        this.savedRow = -1;
        initRowData(colNames);
        this.cachedRowCount = rowStore.getSize();
        this.initialSql = computeInitialSql();

        this.connectionContext = connectionContext;

        /*
         * If this updatable result set was built from a statement, set
         * properties same as the statement's.
         */
        this.statement = statement;

        this.tables = tables;
        this.tableRows = subqueries;
        // Without a statement, concurrency stays CONCUR_READ_ONLY, and columnDirty and
        // pendingValues stay null.
        if (this.statement != null) {
            setFetchDirection(statement.getFetchDirection());
            setResultSetType(statement.getResultSetType());

            // Only a single updatable table keeps the statement's concurrency.
            if (this.tables != null && this.tables.length == 1
                    && this.tables[0] instanceof AbstractQuery) {
                this.concurrency = statement.getResultSetConcurrency();
            } else {
                this.concurrency = ResultSet.CONCUR_READ_ONLY;
            }
        }

        if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
            this.columnDirty = new boolean[colNames.length];
            this.pendingValues = new Object[colNames.length + 1];
        }

        // The count taken from rowStore above is discarded here, and computeRowCount works it out
        // on demand.
        this.cachedRowCount = -1;
        this.initialSql = computeInitialSql();
    }

    /**
     * Get cached row source data of this resultSet.
     * 
     * @return Cached source data if it is read-only and small; or else null.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public ResultSetData getCachedCopy() throws SQLException {
        ResultSetData rsData = null;
        // ResultSetData is just for read-only ResultSet
        if (getConcurrency() == ResultSet.CONCUR_READ_ONLY) {
            // Only small result sets are copied.
            int rowCount = computeRowCount(false);
            if (rowCount < 50
                    || (rowCount < 200 && cursorSource instanceof ResultSetBase)) {
                rsData = buildCachedCopy();
            }
        }

        return rsData;
    }

    /**
     * Create result data object from an resultset.
     * 
     * @return a ResultSetData.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public ResultSetData buildCachedCopy() throws SQLException {
        ColumnDef[] columns = getColumnDefs();

        AbstractObjectList rows;
        // Fewer than 10000 rows are kept in memory. Larger results use an ObjectVector built with
        // the statement settings.
        if (computeRowCount(false) < 10000) {
            rows = new ObjectList(200);
        } else {
            rows = new ObjectVector(null, statementInfo);
        }

        // Copying runs the cursor from the start and leaves it after the last row. On a
        // forward-only set that has already moved, beforeFirst throws.
        beforeFirst();
        while (next()) {
            rows.add((Object) rowValues);
        }

        ResultSetData rsData = new ResultSetData(columns, rows,
                statementInfo.charSet);
        rsData.setStatement(statement);
        if (extra != null) {
            rsData.setExtra(extra);
        }

        return rsData;
    }

    /**
     * Explicitly close this resultset, release resources it holds.
     */
    public void close() throws SQLException {
        // The finally block marks the result set closed and drops the cached rows even if closing
        // the tables throws.
        try {
            if (tables != null) {
                if (lockToken != null) {
                    ((AbstractTableCursor) tables[0]).attach(lockToken);
                    lockToken = null;
                }
                // Close its resource.
                if (!keepCursorOnClose) {
                    int pageSize = 0;
                    // The page size stays 0 when there is no statement.
                    if (statement != null) {
                        pageSize = ((StatementImpl) statement).connection.getSettings().delayedCloseMillis;
                    }

                    SqlExecutor.releaseAll(tables, pageSize);
                }

                tables = null;
            }

            if (tableRows != null) {
                if (!keepCursorOnClose) {
                    int pageSize = 0;
                    if (statement != null) {
                        pageSize = ((StatementImpl) statement).connection.getSettings().delayedCloseMillis;
                    }

                    Subquery.releaseAll(tableRows, pageSize);
                }

                tableRows = null;
            }

            if (cursorSource != null) {
                cursorSource.releaseArrays();
                cursorSource = null;
            }

            statement = null;
            columnMap = null;
            columnMeta = null;
            columnDefs = null;
        } finally {
            closed = true;
            columnValues = null;
            if (rowStore != null) {
                rowStore.clear();
                rowStore = null;
            }
            extra = null;
        }
    }

    /**
     * Lock all rows of the first table for the current owner.
     * 
     * @exception SQLException
     *                    If it fails to get lock on row.
     */
    protected void lockCurrentRow() throws SQLException {
        // When the connection has no transaction, a private token becomes the lock owner. close()
        // attaches that token to the first table.
        if (updatable) {
            if (lockToken == null
                    && ((StatementImpl) statement).connection.session == null) {
                lockToken = new Object();
            }

            AbstractTableCursor resource = ((AbstractTableCursor) tables[0]);

            // The cursor is rewound so every row is visited, and it is rewound again at the end so
            // the caller starts before the first row.
            resetFetchState();

            Object owner = currentRowTarget();
            if (owner instanceof Transaction) {
                Transaction tran = (Transaction) owner;

                // Inside a transaction each row gets a RecordLock listener. Outside one, insertKey
                // returns false when the row is already held by another owner.
                while (moveCursor(1)) {
                    try {
                        tran.addListener(new RecordLock(resource.dataSource, tran,
                                getRowChecksum()));
                    } catch (SQLException ex) {
                        // Any locking failure closes this result set before the exception
                        // propagates.
                        close();
                        throw ex;
                    }
                }
            } else {
                while (moveCursor(1)) {
                    if (!resource.insertKey(owner, getRowChecksum())) {
                        try // Failed to lock the row because it has been locked
                                // by other user, throw exception.
                        {
                            throw SQLState.SQLException(
                                    "Failed to lock record "
                                            + com.dorlafen.global.ArrayUtil.toHex(getRowChecksum())
                                            + " because it has "
                                            + "been locked by another process",
                                    721152);
                        } finally {
                            close();
                        }
                    }
                }
            }

            resetFetchState();
        }
    }

    /**
     * Get cursor name of this result set which is set to the name of the first
     * open table.
     * 
     * @throws SQLException
     *                 If there is not exactly one open table.
     */
    public String getCursorName() throws SQLException {
        if (tables == null || tables.length != 1) {
            throw SQLState.SQLException(
                    "That CONCUR_READ_ONLY resultSet hasn't cursorName.",
                    393216);
        } else if (tables[0].getAlias() == null) {
            return tables[0].getName();
        } else {
            return tables[0].getAlias();
        }
    }

    /**
     * Get cursor name of this result set which is set to the name of the first
     * open table.
     * 
     * @return The cursor name, or null if there is not exactly one open table.
     */
    public String getCursorNameOrNull() {
        if (tables == null || tables.length != 1) {
            return null;
        } else if (tables[0].getAlias() == null) {
            return tables[0].getName();
        } else {
            return tables[0].getAlias();
        }
    }

    /**
     * Insert the values of the insert row into the table.
     * 
     * @exception SQLException
     *                    If the result set is not updatable.
     */
    public void insertRow() throws SQLException {
        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
            throw SQLState.SQLException("Can't call "
                    + "ResultSet.insertRow() because it is "
                    + "not updatable.", 139264);
        }
        if (currentRow != Integer.MIN_VALUE) {
            throw SQLState.SQLException("ResultSet.insertRow() "
                    + "called when not on the insert row.",
                    139264);
        }

        // Post new row to table.
        byte[] checksum = getUpdatableTable().encodeParams(getColumnIndexes(),
                mapRowValues(pendingValues), null);
        if (updatable) { // Lock the row for the current owner.
            Object owner = currentRowTarget();
            if (owner instanceof Transaction) {
                Transaction transaction = (Transaction) owner;
                transaction.addListener(new RecordLock(
                        ((AbstractTableCursor) tables[0]).dataSource, transaction,
                        checksum));
            } else {
                ((AbstractTableCursor) tables[0]).insertKey(owner, checksum);
            }
        }

        // Record the inserted row in the cursor source.
        if (cursorSource != null) {
            // The new row's checksum is added to the cursor source with the statement's
            // holdability.
            ArrayUtil.addInsertedRow(cursorSource, checksum, statementInfo.formatOptions);
        }
    }

    /**
     * Remove this row from the database.
     * 
     * @exception SQLException
     *                    If it is not updatable.
     */
    public void deleteRow() throws SQLException {
        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
            throw SQLState.SQLException("Can't call ResultSet.deleteRow() "
                    + "because it is not updatable.",
                    139264);
        }
        // to check if row has been updated
        boolean rowUpdated = getUpdatableTable().checkBytes(getRowChecksum(),
                true);

        // If deferred, the row stays in the cache and only its flags change;
        // if not deferred, it removes this row immediately from resultset.
        if (this.statementInfo.trace) {
            FlaggedBytes fb = (FlaggedBytes) rowValues[rowValues.length - 1];
            fb.flags |= 1;
        } else {
            rowStore.deleteAt(currentRow);
        }

        if (cursorSource != null) {
            ArrayUtil.removeRow(cursorSource, rowPosition);
        }

        /*
         * after deletion, read the row again at the current position.
         */
        clearWarnings();
        // fetchPosition is decremented to match the cache after the row is removed, and
        // moveCursor(0) rereads the row now at the same position.
        fetchPosition--;
        moveCursor(0);

        // The conflict is reported only after the cursor has been repositioned, so the cache and
        // cursor stay consistent even when this throws.
        if (!rowUpdated) {
            throw SQLState.SQLException("Failed to delete a row "
                    + "because it has modified by other transactions.",
                    139264);
        }
    }

    /**
     * For refreshing current row.
     * 
     * @exception SQLException
     *                    If it is invoked on an insert row.
     */
    public void refreshRow() throws SQLException {
        if (currentRow == Integer.MIN_VALUE) {
            throw SQLState.SQLException("ResultSet.refreshRow() "
                    + "called when on the insert row.",
                    139264);
        }
        if (fetchPosition < 0) {
            byte[] bytes = getRowChecksum();

            if (bytes != null) {
                try {
                    rowValues = tables[0]
                            .readRow(true,
                                    columnValues, bytes,
                                    statementInfo.formatOptions,
                                    statementInfo.charSet);
                } catch (NullPointerException ex) {
                    throw SQLState.SQLException("ResultSet.refreshRow()"
                            + " called but can't find table message.",
                            139264);
                }


                rowStore.insert(currentRow, rowValues);
            }

            cancelPendingUpdates();
        } else {
            // Stepping back before the start of the cached chunk makes moveCursor refetch it.
            // Stepping forward by the same amount then returns to the same row with fresh values.
            int saveRow = currentRow + 1;
            moveCursor(-saveRow);
            moveCursor(saveRow);
        }
    }

    private Object currentRowTarget() throws SQLException {
        return lockToken == null ? ((StatementImpl) statement).connection.session
                : lockToken;
    }

    /**
     * Update all updated columns of current row in the database.
     * 
     * @exception SQLException
     *                    If it is not updatable.
     */
    public void updateRow() throws SQLException {
        if (rowDirty) {
            byte[] rowid = getRowChecksum();
            int rowCount = -1;
            int changedCount = 0;
            int k = -1;
            int columnCount;
            int[] columnIndexes;
            Object[] newValues;

            try {
                // columnDirty is null on a read-only result set, and the resulting
                // NullPointerException is reported below as "not updatable".
                columnCount = columnDirty.length;

                // Count number of columns been updated, update them into
                // currentRow.
                for (k = 0; k < columnCount; k++) {
                    // This first pass counts the dirty columns that map to a table field. Other
                    // dirty columns are cleared here, so the later passes see only writable
                    // columns.
                    if (columnDirty[k]) {
                        if (!columnMeta[k].isReadOnly()
                                && columnMeta[k].getFieldIndex() >= 0) {
                            changedCount++;
                        } else {
                            // Columns without a field are not written to the
                            // table; a field index of -2 marks the key flag.
                            if (columnMeta[k].getFieldIndex() == -2) {
                                rowValues[k] = pendingValues[k];
                                rowCount = k;
                            }

                            columnDirty[k] = false;
                        }
                    }
                }

                columnIndexes = getColumnIndexes();

                // If all columns were updated.
                if (changedCount == columnIndexes.length) {
                    for (k = 0; k < columnCount; k++) {
                        if (columnDirty[k]) {
                            rowValues[k] = pendingValues[k];
                            columnDirty[k] = false;
                            pendingValues[k] = null;
                        }
                    }

                    newValues = mapRowValues(rowValues);
                }
                // Only part of columns were updated.
                else {
                    columnIndexes = new int[changedCount];
                    newValues = new Object[changedCount];

                    // changedCount is no longer needed at this time, use it as
                    // the index for the changed items in newValues
                    changedCount = 0;

                    for (k = 0; k < columnCount; k++) {
                        if (columnDirty[k]) {
                            columnIndexes[changedCount] = columnMeta[k].getFieldIndex();

                            columnDirty[k] = false;
                            newValues[changedCount++] = pendingValues[k];
                        }
                    }
                }
            } catch (NullPointerException ex) {
                throw SQLState.SQLException("Can't call ResultSet.updateRow() "
                        + "because it is not updatable.",
                        139264);
            }


            // After a row update, it is not in pending update any longer.
            rowDirty = false;

            // Update changes to the record only when we know the fields for
            // update
            if (changedCount > 0) {
                // A null row id means the row was changed by another transaction. A different id
                // replaces the cached one in the row and in the cursor source.
                byte[] newRowid = getUpdatableTable().queryBytes(
                        rowid, null, newValues, null, columnIndexes, false);

                if (newRowid == null) {
                    throw SQLState.SQLException("Failed to update a"
                            + " row because it has modified by other "
                            + "transactions.",
                            139264);
                }

                // Update cached checksum of this row if has been modified
                else if (!com.dorlafen.global.ArrayUtil.bytesEqual(rowid, newRowid)) {
                    ((FlaggedBytes) rowValues[rowValues.length - 1])
                            .bytes = newRowid;
                    if (cursorSource != null) {
                        ArrayUtil.replaceRowId(cursorSource, rowPosition, newRowid);
                    }
                }
            }

            // The key flag column decides whether the row key is registered
            // for the current owner.
            if (rowCount >= 0) {
                AbstractTableCursor table = (AbstractTableCursor) tables[0];
                if (ValueConverter.toBoolean(rowValues[rowCount])) {
                    table.insertKey(currentRowTarget(), rowid);
                } else {
                    table.removeKey(currentRowTarget(), rowid);
                }
            }

            // Refresh current row after update.
            rowValues = tables[0].readRow(true, columnValues, rowid,
                    statementInfo.formatOptions, statementInfo.charSet);

            rowStore.insert(currentRow, rowValues);
        }
    }

    /**
     * Cancel the update of updated columns of current row.
     * 
     * @exception SQLException
     *                    If it is invoked on an insert row.
     */
    public void cancelRowUpdates() throws SQLException {
        if (currentRow == Integer.MIN_VALUE) {
            throw SQLState.SQLException("ResultSet.cancelRowUpdates() "
                    + "called when on the insert row.",
                    139264);
        }
        cancelPendingUpdates();
    }

    /**
     * Cancel the update of updated columns of current row.
     */
    private void cancelPendingUpdates() throws SQLException {
        if (rowDirty) {
            rowDirty = false;

            try {
                int columnCount = columnDirty.length;

                for (int k = 0; k < columnCount; k++) {
                    if (columnDirty[k]) {
                        columnDirty[k] = false;

                        pendingValues[k] = null;
                    }
                }
            } catch (NullPointerException ex) {
                throw SQLState.SQLException("ResultSet is not updatable.",
                        139264);
            }
        }
    }

    /**
     * Move cursor to an insert row. It saves the current row so that the cursor
     * can move back with the method <code>ResultSet.moveToCurrentRow()</code>.
     * 
     * @exception SQLException
     *                    If it is not updatable.
     */
    public void moveToInsertRow() throws SQLException {
        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
            throw SQLState.SQLException("Can't use "
                    + "ResultSet.moveToInsertRow() when"
                    + " it is not updatable.", 139264);
        }
        // Repeated calls on the insert row do nothing, so savedRow keeps the position from before
        // the first call.
        if (currentRow != Integer.MIN_VALUE) {
            clearWarnings();
            cancelRowUpdates();
            savedRow = currentRow;
            currentRow = Integer.MIN_VALUE;
        }
    }

    /**
     * Move cursor to the saved current row, which was saved before moving to an
     * insert row.
     * 
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public void moveToCurrentRow() throws SQLException {
        if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
            restoreSavedRow();
        }
    }

    /**
     * Restore saved current row.
     * 
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    private void restoreSavedRow() throws SQLException {
        // Only the insert row is left here. The saved index is checked against the cache, and
        // outside it rowValues becomes null.
        if (currentRow == Integer.MIN_VALUE) {
            currentRow = savedRow;

            if (currentRow < 0 || currentRow >= getRowCountOrPosition()) {
                rowValues = null;
            } else {
                rowValues = (Object[]) rowStore.get2(currentRow);
            }
        }
        // Pending column updates are always discarded, so every cursor movement that calls this
        // drops unsaved updates.
        cancelPendingUpdates();
    }

    /**
     * Check whether the cursor is after the last row in this ResultSet object.
     * 
     * @return <code>true</code> if the cursor is after the last row;
     *         <code>false</code> if not or the resultset contains no rows.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public boolean isAfterLast() throws SQLException {
        // In cursor mode, being past the cache is not enough to be after the last row. More rows
        // may follow unless the fetch state shows the end was reached.
        if (fetchPosition < 0) {
            return currentRow >= rowStore.getSize();
        } else {
            return currentRow >= rowStore.getSize()
                    && fetchState != TYPE_NONE;
        }
    }

    /**
     * Reset fetch state to before first row, for moving cursor, when all cached
     * rows should be cleared.
     * 
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    private void resetFetchState() throws SQLException {
        // In cursor mode the source is rewound and the cache emptied. A fetchPosition of 0 then
        // means no chunk is loaded.
        if (fetchPosition >= 0) {
            if (cursorSource instanceof ResultSetWithReaders) {
                ResultSetWithReaders rsrc = (ResultSetWithReaders) cursorSource;
                rsrc.offset = 0;

                // reposition each table to the beginning
                for (int i = 0; i < tables.length; i++) {
                    ArrayUtil.reposition(tables[i], rsrc.buffers[i][i]);
                }
            } else {
                ArrayUtil.rewind(
                        ((ResultSetBase) cursorSource).cursor2);
            }
            rowStore.clear();
            fetchPosition = 0;
        }
        fetchState = TYPE_NONE;
        currentRow = -1;
        rowPosition = -1;
        rowValues = null;
    }

    /**
     * Fetch all rows of a resultset, for computing row counting or moving to
     * after last row of the cursor.
     * 
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    private void fetchAllRows() throws SQLException {
        if (fetchPosition >= 0) {
            // The cheapest available way to reach the end is chosen. A known count moves there
            // directly (one step past the last row, so the source is run out as below), and a
            // single unranged table is moved to its end. Without ordering the
            // cursor steps 10000 rows at a time; with ordering it steps one row at a time.
            if (cursorSource instanceof ResultSetWithReaders) {
                ((ResultSetWithReaders) cursorSource).offset = 0;
                if (fetchState == TYPE_NONE) {
                    if (cachedRowCount >= 0) {
                        resetFetchState();
                        moveCursor(cachedRowCount + 1);
                    } else if (tables.length == 1
                            && ((ResultSetWithReaders) cursorSource).source.ranges[0][0] == null
                            && (tables[0].ready || statementInfo.trace)) {
                        ((AbstractTableCursor) tables[0]).afterLast();
                    } else if (((ResultSetWithReaders) cursorSource).source.ordering == null) {
                        while (moveCursor(10000)) {
                            ;
                        }
                    } else {
                        while (moveCursor(1)) {
                            ;
                        }
                    }
                }
            } else {
                // run the cursor to its end.
                ArrayUtil.runToEnd(
                        ((ResultSetBase) cursorSource).cursor2);
            }
            rowStore.clear();
            fetchPosition = 0;
        }
        // Afterwards rowPosition equals the row count and currentRow lies just past the cache, so
        // moveCursor(-1), as last() uses, lands on the final row.
        fetchState = TYPE_TWO;
        currentRow = getRowCountOrPosition();
        rowPosition = computeRowCount(true);
        rowValues = null;
    }

    /**
     * Check whether the cursor is on the last row in this ResultSet object.
     * 
     * @return <code>true</code> if the cursor is on the last row;
     *         <code>false</code> if not or the resultset contains no rows.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public boolean isLast() throws SQLException {
        if (currentRow < 0) { // if the cursor was not positioned
            return false;
        } else if (fetchPosition < 0) {
            return currentRow == rowStore.getSize() - 1;
        } else {
            if (currentRow == rowStore.getSize() - 1) {
                if (fetchState != TYPE_NONE) {
                    return true;
                } else if (fetchPosition <= currentRow + 1) // If only the end
                                                    // of cursor can be
                                                    // last.
                {
                    try {
                        return !moveCursor(1);
                    } finally {
                        moveCursor(-1);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Set cursor to before the first row.
     * 
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public void beforeFirst() throws SQLException {
        // beforeFirst does nothing while the cursor is already before the first row, which is why
        // a forward-only result set may call it before any movement.
        if (currentRow != -1) {
            if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
                throw SQLState.SQLException("Called "
                        + "ResultSet.beforeFirst() but this resultset "
                        + "is TYPE_FORWARD_ONLY.",
                        139264);
            }
            clearWarnings();
            restoreSavedRow();
            resetFetchState();
        }
    }

    /**
     * Set cursor to after the last row.
     * 
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public void afterLast() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException("Called "
                    + "ResultSet.afterLast() but this resultset "
                    + "is TYPE_FORWARD_ONLY.",
                    139264);
        }
        clearWarnings();
        restoreSavedRow();
        fetchAllRows();
        rowValues = null;
    }

    /**
     * Move cursor to the first row.
     * 
     * @return <code>true</code> if the resultset has rows, on the first row;
     *         <code>false</code> if the resultset contains no rows.
     * @exception SQLException
     *                    If it is a forward only resultset.
     */
    public boolean first() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException("Called "
                    + "ResultSet.first(), but this resultset "
                    + "is TYPE_FORWARD_ONLY.", 139264);
        } else {
            resetFetchState();
            return moveCursor(1);
        }
    }

    /**
     * Move cursor to the last row.
     * 
     * @return <code>true</code> if the resultset has rows, on the last row;
     *         <code>false</code> if the resultset contains no rows.
     * @exception SQLException
     *                    If it is a forward only resultset.
     */
    public boolean last() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException("Called "
                    + "ResultSet.last(), but this resultset "
                    + "is TYPE_FORWARD_ONLY.", 139264);
        } else {
            fetchAllRows();
            return moveCursor(-1);
        }
    }

    /**
     * Move cursor to any position of the resultset.
     * 
     * @param row
     *                Position of the rows.
     * @return <code>true</code> if the resultset has such row of that
     *         position; <code>false</code> if not.
     * @exception SQLException
     *                    If row is 0 , or it is a forward only resultset.
     */
    public boolean absolute(int row) throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException("Called "
                    + "ResultSet.absolute(int row), but this resultset "
                    + "is TYPE_FORWARD_ONLY.", 139264);
        } else if (row == 0) {
            throw SQLState.SQLException(
                    "Row is 0 in ResultSet.absolute(int row).",
                    139264);
        } else {
            clearWarnings();
            restoreSavedRow();

            int rowPosition;

            // Check the direction to confirm its position.
            if (row > 0) {
                rowPosition = row - 1;
            } else {
                // A negative row counts from the end. For example, with 20 rows, absolute(-3)
                // gives index 17.
                rowPosition = computeRowCount(true) + row;
            }

            if (rowPosition < 0
                    || rowPosition >= (fetchPosition >= 0 ? cursorSource.rowLimit
                            : rowStore.getSize())) {
                if (rowPosition < 0) {
                    resetFetchState();
                } else {
                    fetchAllRows();
                }
                return false;
            } else {
                // Closer to the start than to the current row: restart from
                // the beginning.
                if (rowPosition < this.rowPosition
                        && rowPosition < (this.rowPosition - rowPosition)) {
                    resetFetchState();
                }
                return moveCursor(rowPosition - this.rowPosition);
            }
        }
    }

    /**
     * Move cursor down to next row.
     * 
     * @return <code>true</code> if the new current row is valid;
     *         <code>false</code> if there are no more rows.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public boolean next() throws SQLException {
        clearWarnings();
        restoreSavedRow();
        return moveCursor(1);
    }

    /**
     * Move cursor back to previous row.
     * 
     * @return <code>true</code> if the new current row is valid;
     *         <code>false</code> if there are no more rows.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public boolean previous() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException("Called "
                    + "ResultSet.previous(), but this resultset "
                    + "is TYPE_FORWARD_ONLY.", 139264);
        } else {
            clearWarnings();
            restoreSavedRow();
            return moveCursor(-1);
        }
    }

    /**
     * Move cursor by specified offset from current row.
     * 
     * @param row
     *                Offset to move the cursor. Positive values move the cursor
     *                forward; negative values move the cursor backward.
     * @return <code>true</code> if the cursor is on a row;
     *         <code>false</code> otherwise.
     * @exception SQLException
     *                    If the current row is none, or it is a forward only
     *                    resultset.
     */
    public boolean relative(int row) throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException("Called "
                    + "ResultSet.relative(int row), but this resultset "
                    + "is TYPE_FORWARD_ONLY.", 139264);
        } else if (currentRow == Integer.MIN_VALUE) {
            throw SQLState.SQLException("Called "
                    + "ResultSet.relative(int row), but there is "
                    + "no current row.", 139264);
        } else {
            clearWarnings();
            restoreSavedRow();
            return moveCursor(row);
        }
    }

    /**
     * Update the columnIndex with the inputted value.
     * 
     * @param columnIndex
     *                Column to be updated.
     * @param obj
     *                Value to update.
     * @exception SQLException
     *                    If the resultset is not updatable or columnIndex is
     *                    illegal.
     */
    public void updateObject(int columnIndex, Object obj) throws SQLException {
        try {
            columnIndex--;
            // columnDirty is written before pendingValues, so an out-of-range index fails before
            // any value is stored. pendingValues has one slot more than columnDirty.
            columnDirty[columnIndex] = true;
            pendingValues[columnIndex] = obj;
            rowDirty = true;
        } catch (NullPointerException ex) {
            throw SQLState.SQLException("ResultSet is not updatable.",
                    139264);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw SQLState.SQLException("An incorrect columnIndex:"
                    + ++columnIndex + ".", 217346);
        }
    }

    /**
     * Get concurrency for this resultset.
     * 
     * @return CONCUR_READ_ONLY or CONCUR_UPDATABLE.
     */
    public int getConcurrency() {
        return concurrency;
    }

    /**
     * Check if current row has been updated.
     * 
     * @return <code>true</code> if current row has changed; <code>false</code>
     *         if not.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public boolean rowUpdated() throws SQLException {
        return hasRowFlag((byte) 2);
    }

    /**
     * Is current row inserted.
     * 
     * @return <code>true</code> if current row has been newly inserted;
     *         <code>false</code> if not.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public boolean rowInserted() throws SQLException {
        return hasRowFlag((byte) 4);
    }

    /**
     * Check if current row is deleted.
     * 
     * @return <code>true</code> if current row has been newly deleted;
     *         <code>false</code> if not.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public boolean rowDeleted() throws SQLException {
        return hasRowFlag((byte) 1);
    }

    /**
     * Check if current row is set with specific flag.
     * 
     * @param flag
     *                Flag to get.
     * @return <code>true</code> if current row has the flag;
     *         <code>false</code> if not or the row has no flags.
     */
    private boolean hasRowFlag(byte flag) {
        try {
            FlaggedBytes fb = (FlaggedBytes) rowValues[rowValues.length - 1];
            return FlaggedBytes.hasFlag(fb, flag);
        } catch (ClassCastException ex) {
            return false;
        }
    }

    /**
     * Process writeObject for serialization.
     * 
     * @param out
     *                ObjectOutputStream to be written.
     * @exception IOException
     *                    Wrapper of SQLException when it occurs.
     */
    private void writeObject(final java.io.ObjectOutputStream out)
            throws IOException {
        try {
            // A scroll-sensitive type is written as scroll-insensitive.
            switch (getType()) {
                case ResultSet.TYPE_SCROLL_SENSITIVE:
                    out.writeInt(ResultSet.TYPE_SCROLL_INSENSITIVE);
                    break;
                default:
                    out.writeInt(getType());
                    break;
            }

            // write column info
            out.writeObject(statementInfo.charSet);
            out.writeInt(statementInfo.formatOptions);

            out.writeInt(columnValues.length);
            for (int i = 0; i < columnValues.length; i++) {
                out.writeObject(columnValues[i]);
            }

            // Writing moves the cursor over every row and leaves it after the last row.
            // SQLException is wrapped in an IOException that keeps only the message.
            this.beforeFirst();
            while (this.next()) {
                out.writeInt(rowValues.length);
                for (int j = 0; j < rowValues.length; j++) {
                    out.writeObject(rowValues[j]);
                }
            }
            // end of result set
            out.writeInt(-1);
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Process readObject for deserialization.
     * 
     * @param in
     *                ObjectInputStream to read.
     * @exception IOException
     *                    Exception thrown by reading the stream.
     * @exception ClassNotFoundException
     *                    Exception thrown by <code>in.readObject()</code>.
     */
    private void readObject(final java.io.ObjectInputStream in)
            throws java.io.IOException, ClassNotFoundException {
        // The type is read to advance the stream, then replaced on the next line.
        setResultSetType(in.readInt());

        // A deserialized resultset is always TYPE_SCROLL_INSENSITIVE.
        setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);

        try {
            // hold a new statement info
            statementInfo = new ConnectionSettings(
                    0, null, null, null);
        } catch (SQLException ex) {
        }

        // read columnValues info
        statementInfo.charSet = (String) (in.readObject());
        statementInfo.formatOptions = in.readInt();
        // read column names info and its length
        int size = in.readInt();
        // fetch column meta data
        Object[] columnNames = new Object[size];

        for (int i = 0; i < size; i++) {
            columnNames[i] = in.readObject();
        }

        initRowData(columnNames);

        // result table
        rowStore = new ObjectList(500);
        int length;

        // The loop stops at the -1 marker written by writeObject.
        while ((length = in.readInt()) >= 0) {
            Object[] rowData = new Object[length];

            // read row data and its length
            for (int i = 0; i < length; i++) {
                rowData[i] = in.readObject();
            }

            // put row data into result table
            rowStore.add((Object) rowData);
        }

        // A deserialized result set holds all of its rows in rowStore, is read-only and has no
        // cursor source.
        concurrency = ResultSet.CONCUR_READ_ONLY;
        rowLimit = 1000;
        chunkSize = 0;
        fetchPosition = -1;
        rowPosition = -1;
        currentRow = -1;
        savedRow = -1;
        this.cachedRowCount = rowStore.getSize();
        connectionContext = new QueryGuard("");
    }

    /**
     * Respond to cursor event.
     * 
     * @param query
     *                The updatable table which raised the event.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    protected void fireCursorEvent(final AbstractQuery query) throws SQLException {
        if (cursorSource instanceof ResultSetWithReaders) {
            ArrayUtil.refreshSource(null,
                    ((ResultSetWithReaders) cursorSource).source, tables,
                    query);
        }
    }

    /**
     * Get the size of the cached rows, or the fetch position when rows are
     * fetched through the cursor.
     * 
     * @return Row count or fetch position.
     */
    private int getRowCountOrPosition() {
        return fetchPosition < 0 ? rowStore.getSize() : fetchPosition;
    }

    /**
     * Compute the row count.
     * 
     * @param useCached
     *                <code>true</code> if the computed value may be kept.
     * @return The row count of the result set.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    public int computeRowCount(boolean useCached) throws SQLException {
        if (fetchPosition < 0) {
            return rowStore.getSize();
        } else {
            int count = cachedRowCount;

            // The counted value is capped at rowLimit. It is cached only when useCached is set and
            // the result set is not updatable.
            if (count < 0) {
                count = ArrayUtil.countRows(useCached, tables,
                        connectionContext, cursorSource, statementInfo);

                if (count > cursorSource.rowLimit) {
                    count = cursorSource.rowLimit;
                }

                if (useCached && getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
                    cachedRowCount = count;
                }
            }

            return count;
        }
    }

    /**
     * Set cursorSource of this result set.
     * 
     * @param nars
     *                Row source to use; ignored if null.
     * @param initial
     *                <code>true</code> if rows are fetched through the cursor
     *                source.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    protected void setCursorSource(ArrayBackedRows nars,
            final boolean initial) throws SQLException {
        if (nars != null) {
            cursorSource = nars;

            chunkSize = cursorSource.chunkSize;

            /*
             * Decide fetchSize.
             */
            if (chunkSize > cursorSource.rowLimit) {
                chunkSize = cursorSource.rowLimit;
            }
        }

        currentRow = -1;
        savedRow = -1;

        // true puts the result set in cursor mode with an empty cache. false treats rowStore as
        // holding every row.
        fetchPosition = initial ? 0 : -1;
    }

    /**
     * Reset the cursor source and prepare it for fetching again.
     * 
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    protected void releaseCursorSource() throws SQLException {
        int pageSize = 0;
        if (cursorSource != null) {
            if (cursorSource instanceof ResultSetWithReaders) {
                ResultSetWithReaders rrs = (ResultSetWithReaders) cursorSource;

                if (rrs.readers != null) {
                    for (int i = 0; i < rrs.readers.length; i++) {
                        rrs.readers[i].reset();
                    }
                }

                // keep the cursor at offset for next fetch
                rrs.offset = pageSize;
                ArrayUtil.prepareReaders(rrs.buffers, pageSize,
                        rrs.source, tables, connectionContext, 48,
                        rrs.rowLimit, statementInfo);

                // A status below 100 lowers rowLimit to that percentage of the counted rows. For
                // example, 400 rows at status 25 gives a limit of 100. It never raises the limit.
                if (cursorSource.status < 100) {
                    int rowCount = ArrayUtil.countRows(true, tables,
                            connectionContext, cursorSource, statementInfo);
                    rowCount = (rowCount * cursorSource.status) / 100;
                    if (rowCount < cursorSource.rowLimit) {
                        cursorSource.rowLimit = rowCount;
                    }
                }
                // keep the cursor at offset for next fetch
                ArrayUtil.reposition(tables[rrs.offset], rrs.buffers[rrs.offset][rrs.offset]);
            } else {
                ResultSetBase rbs = (ResultSetBase) cursorSource;

                if (rbs.source != null) {
                    if (rbs.rowFetcher != null) {
                        rbs.rowFetcher.reset();
                    }
                    ArrayUtil.prepareFetcher(rbs, rbs.source.owner, tables,
                            rbs.source.handle, rbs.rowFetcher, connectionContext,
                            rbs.rowLimit, statementInfo);
                }

                // Same scaling as for readers: rowLimit is only ever lowered, with integer
                // division rounding down.
                if (cursorSource.status < 100) {
                    int rowCount = ArrayUtil.countRows(true, tables,
                            connectionContext, cursorSource, statementInfo);
                    rowCount = (rowCount * cursorSource.status) / 100;
                    if (rowCount < cursorSource.rowLimit) {
                        cursorSource.rowLimit = rowCount;
                    }
                }
                ArrayUtil.rewind(rbs.cursor2);
            }
        }
    }

    /**
     * Move cursor by specific rows. This method should be called after the
     * current row has been updated in the table or inserted in the internal
     * cache.
     * 
     * @param delta
     *                The distance to move the cursor. Positive values move the
     *                cursor forward; negative values move the cursor backward.
     * @return <code>true</code> if the cursor is on a row;
     *         <code>false</code> otherwise.
     * @exception SQLException
     *                    Exceptions thrown by other methods.
     */
    private synchronized boolean moveCursor(int delta) throws SQLException {
        checkClosed();
        // rowPosition is the row's position in the whole result, while currentRow is its index in
        // the cached chunk held in rowStore. Both move by the same delta, and the checks below
        // decide whether the new index still falls inside the cache.
        rowPosition += delta;
        currentRow += delta;
        // A negative fetchPosition means every row is already in rowStore, so rowPosition indexes
        // the cache directly and no fetch is ever made.
        if (fetchPosition < 0) { // all rows are in the cache
            if (rowPosition < 0 || rowPosition >= rowStore.getSize()) {
                if (rowPosition < 0) {
                    resetFetchState();
                } else {
                    fetchAllRows();
                }
                return false;
            }
        } else if (rowPosition < 0) {
            resetFetchState();
            return false;
        } else if (currentRow < 0 || currentRow >= getRowCountOrPosition()) { // row
                                                        // not in
                                                        // cache
            int rowNeeded;
            // rowNeeded is how many rows to skip past the end of the previous chunk before
            // fetching. For example, with a 10-row chunk and currentRow moving to 12, two rows are
            // skipped. After the source has run out (TYPE_TWO), a backward move takes one extra
            // row off.
            if (currentRow < 0) {
                if (fetchState == TYPE_TWO) {
                    rowNeeded = currentRow - fetchPosition - 1;
                } else {
                    rowNeeded = currentRow - fetchPosition;
                }
            } else {
                rowNeeded = currentRow - fetchPosition;
            }

            // The old chunk size is kept because the cache is cleared on the next line, before the
            // fetch refills it.
            int callbackPosition = fetchPosition;
            rowStore.clear();
            fetchPosition = 0;

            // determine fetch fetchSize value: the value associated with the
            // first actual (non-cached) fetch.
            // If it is larger than the remaining rows, then only attempt to
            // fetch the remaining rows;
            int fetchSize = getFetchSize();
            // The fetch is capped at the rows left before rowLimit. For example, with rowLimit
            // 100, rowPosition 95 and a fetch size of 20, only 5 rows are requested.
            if (fetchSize > cursorSource.rowLimit - rowPosition) {
                fetchSize = cursorSource.rowLimit - rowPosition;
            }
            // When the target lies beyond one chunk ahead, or too far behind, only the single
            // target row is fetched.
            if (rowNeeded > fetchSize || rowNeeded + fetchSize < 0) {
                fetchSize = 1;
            }

            rowNeeded += cursorSource.cursor;

            if (cursorSource instanceof ResultSetWithReaders) {
                ResultSetWithReaders rrSource = (ResultSetWithReaders) cursorSource;

                if (rowNeeded != 0) {
                    if (tables.length == 1
                            && rrSource.source.ranges[0][0] == null
                            && (tables[0].ready || statementInfo.trace)) {
                        ArrayUtil.skipRows(tables[0],
                                rrSource.buffers[0][0], rowNeeded);
                    } else {
                        ArrayUtil.skipRows(rowNeeded, tables, columnValues,
                                connectionContext, rrSource,
                                cursorSource.rowLimit,
                                statementInfo);
                    }
                }

                ArrayUtil.fetchRows(tables, columnValues, rowStore,
                        connectionContext,
                        rrSource, fetchSize, (rrSource.readers != null)
                        && (cursorSource.values == null)
                        && (rowPosition == 0),
                        statementInfo);
            } else {
                ResultSetBase rbSource = (ResultSetBase) cursorSource;

                if (rowNeeded != 0) {
                    ArrayUtil.skipRows(rowNeeded, tables,
                            rbSource.columnIndexes, rbSource.cursor2,
                            cursorSource.values, this.statementInfo);
                }

                ArrayUtil.fetchRows(tables, columnValues, rowStore, connectionContext, rbSource,
                        fetchSize, (rbSource.rowFetcher != null)
                        && (cursorSource.values == null)
                        && (rowPosition == 0), statementInfo);
            }

            // The new chunk starts at the target row, so its size becomes the new fetchPosition.
            fetchPosition = rowStore.getSize();
            // Getting fewer rows than asked means the source is exhausted. In that case the total
            // count is known and the state becomes TYPE_TWO. A fetch size of 0 means rowLimit was
            // reached, which gives TYPE_ONE. Otherwise more rows may follow, which gives
            // TYPE_NONE.
            if (fetchPosition < fetchSize) {
                // When stepping forward from an empty cache after the end was reached, rowPosition
                // is moved back so it stays equal to the row count rather than growing past it.
                if (fetchState == TYPE_TWO && callbackPosition == 0
                        && delta > 0) {
                    rowPosition -= delta;
                }
                // On a single forward step the total count is the first fetched position plus the
                // rows fetched. For example, at rowPosition 40 with 3 of 10 rows returned, the
                // count is 43. Larger jumps count the rows instead.
                cachedRowCount = (delta <= 1) ? rowPosition + fetchPosition
                        : computeRowCount(true);
                fetchState = TYPE_TWO;
            } else if (fetchSize == 0) {
                cachedRowCount = rowPosition;
                fetchState = TYPE_ONE;
            } else {
                fetchState = TYPE_NONE;
            }

            // Nothing was fetched. A backward move leaves the cursor before the first row, and a
            // forward move leaves it after the last row, with rowPosition equal to the row count.
            if (fetchPosition < 1) {
                if (delta < 0) {
                    currentRow = -1;
                    rowPosition = -1;
                } else {
                    currentRow = 0;
                    rowPosition = cachedRowCount;
                }
                rowValues = null;
                return false;
            }

            if (tables.length == 1
                    && (tables[0] instanceof AbstractTableCursor)) {
                ResultTable t = ((AbstractTableCursor) tables[0]).getCursor();

                if (t.getWarnings() != null) {
                    addWarning(t.getWarnings());
                    t.clearWarnings();
                }
            }

            // The first row of the new chunk is the target row.
            currentRow = 0;
        }

        rowValues = (Object[]) rowStore.get2(currentRow);

        return true;
    }

    /**
     * Get current row's checksum.
     * 
     * @return Checksum of current row.
     * @exception SQLException
     *                    If on insertion or scrolling to unexisting rows.
     */
    private byte[] getRowChecksum() throws SQLException {
        try {
            // The last value of every fetched row is a FlaggedBytes holding the row id and status
            // flags.
            return ((FlaggedBytes) rowValues[rowValues.length - 1]).bytes;
        } catch (NullPointerException ex) {
            // A NullPointerException here means no row is loaded. The message depends on whether
            // the cursor is on the insert row.
            if (currentRow == Integer.MIN_VALUE) {
                throw SQLState.SQLException(
                        "ResultSet.refreshRow(), "
                                + "ResultSet.deleteRow(), "
                                + "and ResultSet.updateRow() can't "
                                + "be called when on the insert row.",
                        139264);
            } else {
                throw SQLState.SQLException(
                        "Please move the cursor to a data row first.",
                        139264);
            }
        } catch (ClassCastException ex) {
            return null;
        }
    }


    /**
     * Set the flagged columns of the current row and update the row.
     * @param updateFlags flags of the columns to update
     * @param row row values
     */
    public void updateColumnsAndRow(boolean[] updateFlags, Object[] row) throws SQLException {
        // With a null row, updateRow still applies any updates made earlier. updateFlags is
        // 0-based, while updateObject takes 1-based indexes.
        if (row != null) {
            for (int i = 0; i < updateFlags.length; i++) {
                if (updateFlags[i] == true) {
                    updateObject(i + 1, row[i]);
                }
            }
        }
        updateRow();
    }


    /**
     * Insert a row with the given values.
     * @param values row values
     */
    public void insertRowValues(Object[] values) throws SQLException {
        moveToInsertRow();

        if (values != null) {
            // values needs at least as many entries as there are columns. moveToInsertRow throws
            // first on a read-only result set.
            for (int i = 0; i < columnDirty.length; i++) {
                updateObject(i + 1, values[i]);
            }
        }

        insertRow();
    }

    protected boolean moveByOffset(int offset) throws SQLException {
        return moveCursor(offset);
    }

    protected void moveToBeforeFirst() throws SQLException {
        resetFetchState();
    }

    protected void moveToAfterLast() throws SQLException {
        fetchAllRows();
    }

    public int countRows(boolean force) throws SQLException {
        return computeRowCount(force);
    }

    /**
     * Release all fields.
     */
    protected void releaseState() {
        tables = null;
        tableRows = null;
        cursorSource = null;
        // References are dropped without closing anything. fetchPosition -1 makes later moves
        // treat rowStore as the full result.
        fetchPosition = -1;
    }
}
