package com.dorlafen.sql.common;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A result set with an id, the statement it belongs to and its rows' values: the getters of
 * BaseResultSet read rowValues, and rowPosition is the 0-based position of that row in the whole
 * result.
 */
public abstract class ResultHandle extends AbstractResultSet {

    private static final Object idLock = new Object();
    private static transient int idCounter = 0;

    /**
     * Ids stay positive: after Integer.MAX_VALUE the next id is 1.
     */
    private static int nextId() {
        // The counter is shared by every result set, so it is read and raised under one lock.
        synchronized (idLock) {
            // Wraps to 0 so that the increment below gives 1, never 0 or a negative id.
            if (idCounter == Integer.MAX_VALUE) {
                idCounter = 0;
            }
            return ++idCounter;
        }
    }

    /**
     * Assigned once when the object is built and never changed.
     */
    private final int resultId = nextId();

    /**
     * The expressions that give the values of the columns.
     */
    protected transient Object[] columnValues;

    /**
     * Every column of the rows, with the tables they are read from (getAllColumns()).
     */
    protected ColumnDef[] columnMeta;

    /**
     * The columns a caller sees, detached from the tables (getColumns()).
     */
    protected ColumnDef[] columnDefs;

    /**
     * Values of the current row, null when the cursor is not on a row.
     */
    protected transient Object[] rowValues;

    /**
     * 0-based position of the current row: -1 before the first row.
     */
    protected transient int rowPosition = -1;

    protected transient Statement statement;

    /**
     * An object handed on with the rows when they are copied to another result set.
     */
    protected transient Object extra;

    /**
     * Number of rows fetched at a time; 0 lets the driver choose.
     */
    protected int chunkSize;

    /**
     * Most rows this result set returns.
     */
    protected int rowLimit;

    /**
     * The charset used to turn stored bytes into text (readChars()).
     */
    protected String initialSql;

    public int getResultId() {
        return resultId;
    }

    public int getColumnCount() {
        return getColumns().length;
    }

    public ColumnDef[] getColumns() {
        return columnDefs;
    }

    public ColumnDef[] getColumnDefs() {
        return columnDefs;
    }

    public ColumnDef[] getAllColumns() {
        return columnMeta;
    }

    /**
     * @return the charset of the values as the subclass knows it (getSqlText())
     */
    protected String computeInitialSql() {
        return getSqlText();
    }

    /**
     * The charset of the values; a subclass with its statement's settings returns theirs.
     */
    public String getSqlText() {
        return initialSql;
    }

    public String readChars() {
        return initialSql;
    }

    public Object[] getCurrentRow() {
        return rowValues;
    }

    public void setResultSetType(int type) {
        setType(type);
    }

    protected void checkClosed() throws SQLException {
        checkOpen();
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public int getFetchSize() throws SQLException {
        return chunkSize;
    }

    public void setFetchSize(int rows) throws SQLException {
        // 0 is accepted and lets the driver choose; only negative sizes are rejected.
        if (rows < 0) {
            throw SQLState.SQLException("Invalid fetch size: " + rows, 139264);
        }
        chunkSize = rows;
    }

    public int getRow() throws SQLException {
        // JDBC rows are 1-based, so position 0 is row 1; off a row, before the first or after the
        // last, this gives 0.
        return rowValues == null ? 0 : rowPosition + 1;
    }

    public boolean isBeforeFirst() throws SQLException {
        // An empty result is never before its first row.
        return rowPosition < 0 && countRows(false) > 0;
    }

    public boolean isFirst() throws SQLException {
        // rowValues must be set as well, so a cursor parked off its rows never counts as first.
        return rowPosition == 0 && rowValues != null;
    }
}
