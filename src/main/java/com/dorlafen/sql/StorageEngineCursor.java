package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.util.ValueProvider;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Record that delegates its operations to the storage engine through a handle.
 */
public class StorageEngineCursor extends AbstractTableCursor {
    /**
     * The handle associated with this record.
     */
    protected transient Handle handle = null;

    /**
     * The engine passed here is the same object every other method casts back to StorageEngine
     * through dataSource.
     */
    protected StorageEngineCursor(StorageEngine engine, String type) {
        super(engine, type);
    }

    /**
     * Returns the handle itself, which stays null until it is assigned.
     */
    protected ResultTable getCursor() {
        return handle;
    }

    /**
     * Returns the encoded form of {@link #getRowPosition()}.
     */
    public byte[] getRawBytes() throws SQLException {
        // The record's bytes are only its row position as the engine reports it, encoded as an int.
        return (ByteCodec.encodeInt(getRowPosition()));
    }

    /**
     * The engine's position for this handle; getRawBytes, evalBool and hasData all work from it.
     */
    public int getRowPosition() throws SQLException {
        return (((StorageEngine)dataSource).getCursorPosition(handle));
    }

    public void beforeFirst() throws SQLException {
        ((StorageEngine)dataSource).clearCursorPosition(handle);
    }

    public void afterLast() throws SQLException {
        ((StorageEngine)dataSource).resetCursorPosition(handle);
    }

    /**
     * The row count goes to the engine unchanged, and the result is whatever moveCursor reports.
     */
    public boolean fetch(int rows) throws SQLException {
        return (((StorageEngine)dataSource).moveCursor(handle, rows));
    }

    public boolean seek(byte[] rec) throws SQLException {
        // Both positioning calls load exactly one row at the given row number.
        return (moveTo(ByteCodec.decodeInt(rec), 1));
    }

    /**
     * The provider's int is taken as a row number, exactly as seek takes the decoded bytes.
     */
    public boolean evaluate(ValueProvider value) throws SQLException {
        return (moveTo(value.getInt(), 1));
    }

    /**
     * fetchRow takes the row first and the handle second, the reverse of moveCursor's order.
     */
    private boolean moveTo(int row, int fetchSize) throws SQLException {
        return (((StorageEngine)dataSource).fetchRow(row, handle, fetchSize));
    }

    /**
     * Inserts the rows of rs for the given columns through the engine and returns the engine's int
     * result.
     */
    protected int readRowKey(int[] columns, ResultSet rs) throws SQLException {
        return (((StorageEngine)dataSource).insertRows(columns, rs));
    }

    protected byte[] encodeParams(int[] usedColumns, Object[] values, Object[] types)
            throws SQLException {
        // The engine's result is encoded with ByteCodec.encodeInt, the form that seek, queryBytes
        // and checkBytes decode.
        return (ByteCodec.encodeInt(((StorageEngine)dataSource).insertRow(usedColumns, values,
                types)));
    }

    /**
     * Runs an update through the storage engine and returns the encoded result, or null
     * when the result is not positive. The handle state is reset afterwards.
     */
    protected byte[] queryBytes(byte[] id, Object key, Object[] columns, Object[] keys,
            int[] defaults, boolean enforce) throws SQLException {
        try {
            // id must hold an int in ByteCodec's encoding, such as the bytes returned by
            // getRawBytes or encodeParams.
            final int index = ByteCodec.decodeInt(id);
            final int o = ((StorageEngine)dataSource).updateRow(handle, index, key, columns,
                    keys, defaults, enforce);
            // Results of zero or below map to null, so callers cannot tell zero from a negative
            // result.
            return (o <= 0 ? null : ByteCodec.encodeInt(o));
        } finally {
            // The state is reset in finally so that a failed update does not leave the handle in a
            // pending state.
            this.handle.validRows = 0;
        }
    }

    /**
     * Deletes the row whose number id encodes; append goes to deleteRow unchanged.
     */
    protected boolean checkBytes(byte[] id, boolean append) throws SQLException {
        final int index = ByteCodec.decodeInt(id);
        return (applyStatus(index, append));
    }

    /**
     * Deletes the row at the handle's current position rather than a row named by bytes.
     */
    protected boolean evalBool(boolean append) throws SQLException {
        final int index = getRowPosition();
        return (applyStatus(index, append));
    }

    private boolean applyStatus(int index, boolean append) throws SQLException {
        try {
            return (((StorageEngine)dataSource).deleteRow(index, append));
        } finally {
            // As with queryBytes, the handle state is cleared even when deleteRow throws.
            handle.validRows = 0;
        }
    }

    public Object getValue(ColumnMetaData key, int type, String locale)
            throws SQLException {
        // key must be an IndexedEntry, because any other ColumnMetaData fails the cast.
        return (((StorageEngine)dataSource).getValue(handle, (IndexedEntry)key, type, locale));
    }

    public boolean hasData() throws SQLException {
        // Checks the row at the current position of the handle.
        return (((StorageEngine)dataSource).isRowValid(getRowPosition()));
    }
}
