package com.dorlafen.sql;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.util.ValueProvider;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Value bound to a record buffer of a <code>CursorResultSet</code>; its operations
 * delegate to that result set.
 */
public class CacheTableCursor extends AbstractTableCursor {
    
    /**
     * Each call below passes this buffer to the result set that backs this value.
     */
    protected transient FixedRecordBuffer handle = null;

    protected CacheTableCursor(CursorResultSet cursor, String stringValue) {
        super(cursor, stringValue);
    }

    protected ResultTable getCursor() {
        // This is null until handle is assigned.
        return handle;
    }

    protected void copyRawBytes(ExternalSorter a, byte[] s, int incomingOffset) throws SQLException {
        // Writes the current row position, not the content of the value.
        a.writeField(getRowPosition(), s, incomingOffset);
    }

    /** Returns <code>getRowPosition()</code> encoded as bytes. */
    public byte[] getRawBytes() throws SQLException {
        // seek decodes these bytes back with ByteCodec.toInt.
        return ByteCodec.toBytes(getRowPosition());
    }
    
    public int getRowPosition() throws SQLException {
        // The position is read from the result set on each call, so it follows every move of the
        // buffer.
        return ((CursorResultSet)dataSource).getRowPosition(handle);
    }

    public void beforeFirst() {
        ((CursorResultSet)dataSource).resetRow(handle);
    }
    
    public void afterLast() throws SQLException {
        ((CursorResultSet)dataSource).moveAfterLast(handle);
    }

    /**
     * Moves the buffer by offset rows; the result tells whether the move landed on a row.
     */
    public boolean fetch(int offset) throws SQLException {
        // offset is relative to the current row, not an absolute row number.
        return ((CursorResultSet)dataSource).moveRelative(handle, offset);
    }

    /** Moves to the position encoded in <code>b</code>. */
    public boolean seek(byte[] b) throws SQLException {
        // The bytes must hold a position encoded by ByteCodec, as getRawBytes makes.
        return writeAt(ByteCodec.toInt(b), 1);
    }

    public boolean evaluate(ValueProvider refer) throws SQLException {
        // Unlike seek, the position is taken directly as an int, with no decoding; both use mode
        // 1.
        return writeAt(refer.getInt(), 1);
    }
    
    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#moveTo(int, FixedRecordBuffer, int)
     */
    protected boolean writeAt(int i, int how) throws SQLException {
        return ((CursorResultSet)dataSource).moveTo(i, handle, how);
    }

    protected byte[] queryBytes(byte[] bytes, Object dummyObject, Object[] history, Object[] formatTree, int[] sourceIndex, 
            boolean customWrite) throws SQLException {
        // Gives back the same bytes on success and null on failure.
        return updateAt(ByteCodec.toInt(bytes), dummyObject, history, formatTree, sourceIndex, customWrite) ? bytes : null;
    }

    protected boolean evalWith(Object dummyObject, Object[] history, Object[] formatTree, int[] sourceIndex, 
            boolean customWrite) throws SQLException {
        // Goes through updateAt, so validRows is cleared here as well.
        return updateAt(getRowPosition(), dummyObject, history, formatTree, sourceIndex, customWrite);
    }

    private boolean updateAt(int pos, Object dummyObject, Object[] history, Object[] formatTree, int[] sourceIndex, 
            boolean customWrite) throws SQLException {
        // The buffer state is cleared whether the update works or throws.
        try {
            return ((CursorResultSet)dataSource).updateRowData(handle, pos, dummyObject, history, formatTree, sourceIndex, customWrite);
        } finally {
            // Zero valid rows means rows held in the buffer before the update are not treated as
            // current afterwards.
            handle.validRows = 0;
        }
    }

    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#fetchRows(int[], ResultSet)
     */
    protected int readRowKey(int[] values, ResultSet arg) throws SQLException {
        return ((CursorResultSet)dataSource).fetchRows(values, arg);
    }
    
    
    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#fetchBatch(int[], Object[], Object[])
     */
    protected byte[] encodeParams(int[] values, Object[] arg1, Object[] arg2) throws SQLException {
        // The new row number from the batch is encoded as bytes.
        return ByteCodec.toBytes(((CursorResultSet)dataSource).fetchBatch(values, arg1, arg2));
    }

    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#fetchBatch(int[], Object[], Object[])
     */
    protected void runQuery(int[] i, Object[] v1, Object[] v2) throws SQLException {
        ((CursorResultSet)dataSource).fetchBatch(i, v1, v2);
    }
    
    /**
     * The buffer state is cleared whether the delete works or throws.
     */
    protected boolean checkBytes(byte[] i, boolean customWrite) throws SQLException {
        try {
            return writeTyped(ByteCodec.toInt(i), customWrite);
        } finally {
            handle.validRows = 0;
        }
    }
    
    protected boolean evalBool(boolean customWrite) throws SQLException {
        // Unlike checkBytes, this path leaves validRows unchanged.
        return writeTyped(getRowPosition(), customWrite);
    }
    
    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#deleteRows(int, boolean)
     */
    private boolean writeTyped(int gotoPos, boolean customWrite) throws SQLException {
        return ((CursorResultSet)dataSource).deleteRows(gotoPos, customWrite);
    }
    
    public Object getValue(ColumnMetaData col, int columnIndex, String dummyString) throws SQLException {
        // col must be an IndexedEntry, or the cast throws ClassCastException.
        return ((CursorResultSet)dataSource).getCachedValue(handle, (IndexedEntry)col, columnIndex, dummyString);
    }
    
    /** Delegates to the CursorResultSet. */
    public boolean hasData() throws SQLException {
        // Checks the row at the current position of the buffer.
        return ((CursorResultSet)dataSource).checkRow(getRowPosition());
    }

    /**
     * The rows the chain of conditions (Bits, taken in the order of path) gives through indexes of
     * the table: the CursorResultSet's openRowScan.
     */
    protected RowCursor openRowScan(Object[] conditions, int[] path, int options) throws SQLException {
        // Unlike the other calls, this uses dataSource without a cast to CursorResultSet.
        return dataSource.openRowScan(handle, conditions, path, options);
    }
}
