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
public class LobValue extends AbstractTable2 {
    
    /**
     * Each call below passes this buffer to the result set that backs this value.
     */
    protected transient FixedRecordBuffer handle = null;

    protected LobValue(CursorResultSet cursor, String stringValue) {
        super(cursor, stringValue);
    }

    protected ResultTable getCursor() {
        return handle;
    }

    protected void writeTo(ExternalSorter a, byte[] s, int incomingOffset) throws SQLException {
        // Writes the current row position, not the content of the value.
        a.writeField(getLength(), s, incomingOffset);
    }

    /** Returns <code>getLength()</code> encoded as bytes. */
    public byte[] getBytes() throws SQLException {
        // The length is the row position of the buffer in the result set.
        return ByteCodec.toBytes(getLength());
    }
    
    public int getLength() throws SQLException {
        return ((CursorResultSet)dataSource).getRowPosition(handle);
    }

    public void free() {
        ((CursorResultSet)dataSource).resetRow(handle);
    }
    
    public void flush() throws SQLException {
        ((CursorResultSet)dataSource).moveAfterLast(handle);
    }

    /**
     * Moves the buffer by offset rows; the result tells whether the move landed on a row.
     */
    public boolean isSet(int offset) throws SQLException {
        return ((CursorResultSet)dataSource).moveRelative(handle, offset);
    }

    /** Moves to the position encoded in <code>b</code>. */
    public boolean setBytes(byte[] b) throws SQLException {
        // The bytes must hold a position encoded by ByteCodec, as getBytes makes.
        return writeAt(ByteCodec.toInt(b), 1);
    }

    public boolean setFromRef(ValueProvider refer) throws SQLException {
        return writeAt(refer.getReference(), 1);
    }
    
    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#moveTo(int, FixedRecordBuffer, int)
     */
    protected boolean writeAt(int i, int how) throws SQLException {
        return ((CursorResultSet)dataSource).moveTo(i, handle, how);
    }

    protected byte[] writeBytes(byte[] bytes, Object dummyObject, Object[] history, Object[] formatTree, int[] sourceIndex, 
            boolean customWrite) throws SQLException {
        // Gives back the same bytes on success and null on failure.
        return updateAt(ByteCodec.toInt(bytes), dummyObject, history, formatTree, sourceIndex, customWrite) ? bytes : null;
    }

    protected boolean writeValues(Object dummyObject, Object[] history, Object[] formatTree, int[] sourceIndex, 
            boolean customWrite) throws SQLException {
        return updateAt(getLength(), dummyObject, history, formatTree, sourceIndex, customWrite);
    }

    private boolean updateAt(int pos, Object dummyObject, Object[] history, Object[] formatTree, int[] sourceIndex, 
            boolean customWrite) throws SQLException {
        // The buffer state is cleared whether the update works or throws.
        try {
            return ((CursorResultSet)dataSource).updateRowData(handle, pos, dummyObject, history, formatTree, sourceIndex, customWrite);
        } finally {
            handle.state = 0;
        }
    }

    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#loadRows(int[], ResultSet)
     */
    protected int readRow(int[] values, ResultSet arg) throws SQLException {
        return ((CursorResultSet)dataSource).loadRows(values, arg);
    }
    
    
    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#fetchBatch(int[], Object[], Object[])
     */
    protected byte[] readValues(int[] values, Object[] arg1, Object[] arg2) throws SQLException {
        // The count from the batch is encoded as bytes.
        return ByteCodec.toBytes(((CursorResultSet)dataSource).fetchBatch(values, arg1, arg2));
    }

    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#fetchBatch(int[], Object[], Object[])
     */
    protected void writeValuesTo(int[] i, Object[] v1, Object[] v2) throws SQLException {
        ((CursorResultSet)dataSource).fetchBatch(i, v1, v2);
    }
    
    /**
     * The buffer state is cleared whether the delete works or throws.
     */
    protected boolean writeFlagged(byte[] i, boolean customWrite) throws SQLException {
        try {
            return writeTyped(ByteCodec.toInt(i), customWrite);
        } finally {
            handle.state = 0;
        }
    }
    
    protected boolean writeStreamed(boolean customWrite) throws SQLException {
        return writeTyped(getLength(), customWrite);
    }
    
    /**
     * Delegates to the CursorResultSet.
     * @see CursorResultSet#deleteRows(int, boolean)
     */
    private boolean writeTyped(int gotoPos, boolean customWrite) throws SQLException {
        return ((CursorResultSet)dataSource).deleteRows(gotoPos, customWrite);
    }
    
    public Object getObject(ColumnMetaData col, int columnIndex, String dummyString) throws SQLException {
        return ((CursorResultSet)dataSource).getCachedValue(handle, (IndexedEntry)col, columnIndex, dummyString);
    }
    
    /** Delegates to the CursorResultSet. */
    public boolean hasData() throws SQLException {
        // Checks the row at the current position of the buffer.
        return ((CursorResultSet)dataSource).checkRow(getLength());
    }
}
