package com.dorlafen.sql.common;

import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.ReadOnlyBlob;
import com.dorlafen.sql.ReadOnlyClob;
import com.dorlafen.storage.LobStorageAccess;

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
     * The memo values of the rows that are read from their memo files on demand (ReadOnlyClob,
     * ReadOnlyBlob), and the tables of those files, which stay open until the result set is
     * closed; null until the rows are bound to a statement.
     */
    private ObjectList lobs;
    private ObjectList lobHolders;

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
     * copy. The tables the memo values of the rows are read from are held open from now on.
     */
    public void setStatement(Statement st) throws SQLException {
        statement = st;
        if (st != null) {
            int type = st.getResultSetType();
            setType(type == ResultSet.TYPE_SCROLL_SENSITIVE ? ResultSet.TYPE_SCROLL_INSENSITIVE : type);
            setFetchDirection(st.getFetchDirection());
            if (lobs == null) {
                holdLobs();
            }
        }
    }

    /**
     * Takes a hold on the table of every memo value of the rows that is read from its memo file,
     * so the file stays open while the result set hands the values out.
     */
    private void holdLobs() throws SQLException {
        // Runs once per binding: setStatement calls it only while lobs is null.
        lobs = new ObjectList();
        lobHolders = new ObjectList();
        for (int i = 0; i < rows.getSize(); i++) {
            Object[] row = (Object[]) rows.get(i);
            for (int j = 0; j < row.length; j++) {
                LobStorageAccess holder = row[j] instanceof ReadOnlyClob ? ((ReadOnlyClob) row[j]).holder
                        : row[j] instanceof ReadOnlyBlob ? ((ReadOnlyBlob) row[j]).holder : null;
                if (holder != null) {
                    lobs.add(row[j]);
                    // Each table gets exactly one setAccess(0), however many values read from it,
                    // so releaseLobs can give back exactly one releaseLock per holder.
                    if (lobHolders.indexOf(holder) < 0) {
                        holder.setAccess(0);
                        lobHolders.add(holder);
                    }
                }
            }
        }
    }

    /**
     * Reads the memo values of the rows that are read from their memo files on demand at once
     * (their text or bytes): for rows that outlive the statement that holds their tables open, as
     * the rows of a view do.
     */
    public void readLobs() throws SQLException {
        for (int i = 0; i < rows.getSize(); i++) {
            Object[] row = (Object[]) rows.get(i);
            for (int j = 0; j < row.length; j++) {
                if (row[j] instanceof ReadOnlyClob || row[j] instanceof ReadOnlyBlob) {
                    // Replaces the value inside the row array itself, so every clone that shares
                    // the rows sees the read content too.
                    row[j] = ValueConverter.lobContent(row[j]);
                }
            }
        }
    }

    /**
     * Frees the memo values of the rows, so they fail from now on, and gives the holds on their
     * tables back; a table closes after its delay (delayedClose) once nothing else holds it.
     */
    private void releaseLobs() throws SQLException {
        // Both fields are cleared before the loops, so a second call, or one on rows never bound
        // to a statement, returns at once.
        ObjectList values = lobs;
        ObjectList holders = lobHolders;
        lobs = null;
        lobHolders = null;
        if (values == null) {
            return;
        }
        // Values are freed before their tables' holds are given back, while the memo files are
        // still held open.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) instanceof ReadOnlyClob) {
                ((ReadOnlyClob) values.get(i)).free();
            } else {
                ((ReadOnlyBlob) values.get(i)).free();
            }
        }
        for (int i = 0; i < holders.size(); i++) {
            ((LobStorageAccess) holders.get(i)).releaseLock(0, 0);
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
        // Only the array is new; the ColumnDef objects in it are the same ones the result set
        // uses.
        System.arraycopy(columnDefs, 0, headers, 0, columnDefs.length);
        return headers;
    }

    public int countRows(boolean force) throws SQLException {
        checkOpen();
        return rows.getSize();
    }

    protected boolean moveByOffset(int offset) throws SQLException {
        checkOpen();
        // Offsets past either end park the cursor outside the rows: with 3 rows at index 2, offset
        // 1 gives target 3, and the cursor goes after the last row with rowIndex 3.
        int target = rowIndex + offset;
        if (target < 0) {
            moveToBeforeFirst();
            return false;
        }
        if (target >= rows.getSize()) {
            moveToAfterLast();
            return false;
        }
        // rowIndex and rowPosition are kept equal in this class.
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
     * Drops the rows and frees their memo values (releaseLobs). The row list itself is left as it
     * is, since clones read it too.
     */
    public void close() throws SQLException {
        // The closed flag is set before anything is released.
        closed = true;
        rows = null;
        rowValues = null;
        statement = null;
        extra = null;
        releaseLobs();
    }

    /**
     * A new cursor over the same rows, before the first row, with the same type and statement.
     */
    public Object clone() {
        // The constructor puts the copy before the first row. Its statement is set directly rather
        // than through setStatement, so the copy takes no holds on memo tables and its close frees
        // none.
        ResultSetData copy = new ResultSetData(columnDefs, rows, initialSql);
        copy.setType(resultSetType);
        copy.statement = statement;
        copy.extra = extra;
        return copy;
    }
}
