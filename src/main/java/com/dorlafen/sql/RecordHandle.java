package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.util.ValueProvider;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Record that delegates its operations to the storage engine through a handle.
 */
public class RecordHandle extends AbstractTable2 {
    /**
     * The handle associated with this record.
     */
    protected transient Handle handle = null;

    protected RecordHandle(StorageEngine engine, String type) {
        super(engine, type);
    }

    protected ResultTable getCursor() {
        return handle;
    }

    /**
     * Returns the encoded form of {@link #getLength()}.
     */
    public byte[] getBytes() throws SQLException {
        // The record's bytes are only its length as the engine reports it, encoded as an int.
        return (ByteCodec.encodeInt(getLength()));
    }

    public int getLength() throws SQLException {
        return (((StorageEngine)dataSource).lengthOf(handle));
    }

    public void lockHandle() throws SQLException {
        ((StorageEngine)dataSource).lock(handle);
    }

    public void unlockHandle() throws SQLException {
        ((StorageEngine)dataSource).unlock(handle);
    }

    public boolean hasFlag(int flags) throws SQLException {
        return (((StorageEngine)dataSource).hasFlag(handle, flags));
    }

    public boolean setBytes(byte[] rec) throws SQLException {
        // Both setters change exactly one unit at the given offset.
        return (applyUpdate(ByteCodec.decodeInt(rec), 1));
    }

    public boolean setValue(ValueProvider value) throws SQLException {
        return (applyUpdate(value.intValue(), 1));
    }

    private boolean applyUpdate(int offset, int length) throws SQLException {
        return (((StorageEngine)dataSource).update(offset, handle, length));
    }

    protected int readRow(int[] columns, ResultSet rs) throws SQLException {
        return (((StorageEngine)dataSource).readRow(columns, rs));
    }

    protected byte[] buildBytes(int[] usedColumns, Object[] values, Object[] types)
            throws SQLException {
        return (ByteCodec.encodeInt(((StorageEngine)dataSource).buildRow(usedColumns, values,
                types)));
    }

    /**
     * Runs an update through the storage engine and returns the encoded result, or null
     * when the result is not positive. The handle state is reset afterwards.
     */
    protected byte[] executeUpdate(byte[] id, Object key, Object[] columns, Object[] keys,
            int[] defaults, boolean enforce) throws SQLException {
        try {
            final int index = ByteCodec.decodeInt(id);
            final int o = ((StorageEngine)dataSource).executeUpdate(handle, index, key, columns,
                    keys, defaults, enforce);
            // Results of zero or below map to null, so callers cannot tell zero from a negative
            // result.
            return (o <= 0 ? null : ByteCodec.encodeInt(o));
        } finally {
            // The state is reset in finally so that a failed update does not leave the handle in a
            // pending state.
            this.handle.state = 0;
        }
    }

    protected boolean storeBytes(byte[] id, boolean append) throws SQLException {
        final int index = ByteCodec.decodeInt(id);
        return (applyStatus(index, append));
    }

    protected boolean setStatus(boolean append) throws SQLException {
        final int index = getLength();
        return (applyStatus(index, append));
    }

    private boolean applyStatus(int index, boolean append) throws SQLException {
        try {
            return (((StorageEngine)dataSource).setStatus(index, append));
        } finally {
            // As with executeUpdate, the handle state is cleared even when setStatus throws.
            handle.state = 0;
        }
    }

    public Object getColumnValue(ColumnMetaData key, int type, String locale)
            throws SQLException {
        return (((StorageEngine)dataSource).getValue(handle, (IndexedEntry)key, type, locale));
    }

    public boolean isNull() throws SQLException {
        // The null test is applied to the record length, not to the handle.
        return (((StorageEngine)dataSource).isNull(getLength()));
    }
}
