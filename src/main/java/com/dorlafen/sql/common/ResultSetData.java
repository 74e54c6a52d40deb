package com.dorlafen.sql.common;

import com.dorlafen.global.AbstractObjectList;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A read-only result set over rows held in memory. Each row is an Object[] whose first values
 * are those of the columns; values after them are not visible. The rows are all there, so the
 * set can scroll: it is scroll-insensitive unless its statement asks for forward-only.
 */
public class ResultSetData extends ResultHandle implements Cloneable {

    private AbstractObjectList rows;

    /**
     * @param columns the columns of the rows
     * @param rows    the rows, each an Object[]
     * @param charset the charset used to turn stored bytes into text, or null for the default
     */
    public ResultSetData(ColumnDef[] columns, AbstractObjectList rows, String charset) {
        this.columnDefs = columns;
        this.columnMeta = columns;
        this.rows = rows;
        this.initialSql = charset;
        setType(ResultSet.TYPE_SCROLL_INSENSITIVE);
    }

    /**
     * Binds the rows to the statement that produced them and takes its result set type and fetch
     * direction; a scroll-sensitive type is served as scroll-insensitive, since the rows are a
     * copy.
     */
    public void setStatement(Statement st) throws SQLException {
        statement = st;
        if (st != null) {
            int type = st.getResultSetType();
            setType(type == ResultSet.TYPE_SCROLL_SENSITIVE ? ResultSet.TYPE_SCROLL_INSENSITIVE : type);
            setFetchDirection(st.getFetchDirection());
        }
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * @return a copy of the column array, which the caller may change
     */
    public Object[] getColumnHeaders() {
        Object[] headers = new Object[columnDefs.length];
        System.arraycopy(columnDefs, 0, headers, 0, columnDefs.length);
        return headers;
    }

    public int countRows(boolean force) throws SQLException {
        checkOpen();
        return rows.getSize();
    }

    protected boolean moveByOffset(int offset) throws SQLException {
        checkOpen();
        int target = rowIndex + offset;
        if (target < 0) {
            moveToBeforeFirst();
            return false;
        }
        if (target >= rows.getSize()) {
            moveToAfterLast();
            return false;
        }
        rowIndex = target;
        rowPosition = target;
        rowValues = (Object[]) rows.get(target);
        return true;
    }

    protected void moveToBeforeFirst() throws SQLException {
        rowIndex = -1;
        rowPosition = -1;
        rowValues = null;
    }

    protected void moveToAfterLast() throws SQLException {
        rowIndex = rows.getSize();
        rowPosition = rowIndex;
        rowValues = null;
    }

    /**
     * Drops the rows. The row list itself is left as it is, since clones read it too.
     */
    public void close() throws SQLException {
        closed = true;
        rows = null;
        rowValues = null;
        statement = null;
        extra = null;
    }

    /**
     * A new cursor over the same rows, before the first row, with the same type and statement.
     */
    public Object clone() {
        ResultSetData copy = new ResultSetData(columnDefs, rows, initialSql);
        copy.setType(resultSetType);
        copy.statement = statement;
        copy.extra = extra;
        return copy;
    }
}
