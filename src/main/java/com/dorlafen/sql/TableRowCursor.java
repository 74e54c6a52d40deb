package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Cursor over a single row of a {@link TableBase}.
 */
public class TableRowCursor implements Cursor {
    /**
     * Set once by the constructor and never null-checked; checkedTable dereferences it on every
     * access.
     */
    private transient TableBase table;
    /**
     * Key bytes of the current row.
     */
    public transient byte[] data;
    /**
     * The current row record.
     */
    private transient Object key;

    /**
     * Returns the table, failing if it has been closed.
     */
    private TableBase checkedTable() throws SQLException {
        if (table.isClosed()) {
            throw SQLState.SQLException(new StringBuffer().append("Failed to access table ").append(table.getTableName()).append(" for it has been closed.").toString(),
                    393216);
        }
        return table;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Any failure, including a closed table, is reported as 0 rows instead of an exception.
     */
    @Override
    public int getRowCount() {
        try {
            // data is null until setData or writeRow has run.
            return checkedTable().readAttributes(data);
        } catch (SQLException ex) {
            return 0;
        }
    }

    /**
     * Create a TableRowCursor instance.
     */
    public TableRowCursor(TableBase table) {
        this.table = table;
    }

    /**
     * The key bytes and the record are always replaced together, and value is kept without a copy.
     */
    public void setData(byte[] value, Object key) {
        this.data = value;
        this.key = key;
    }

    /**
     * Positions on the given row number with the given record.
     */
    protected void writeRow(int row, Object buf) throws SQLException {
        // Stores the row number in the table's byte form as the key bytes, and stores the record
        // as the current row.
        setData(checkedTable().intToBytes(row), buf);
    }

    @Override
    public boolean next() throws SQLException {
        // next does not move; it returns what TableBase.isNull gives for the current record.
        return TableBase.isNull(key);
    }

    /**
     * Reads a column value from the current row record.
     */
    @Override
    public Object getValue(ColumnMetaData column, int evalFlags, String context) throws SQLException {
        // Reads from the record stored by setData and fails once the table is closed.
        return checkedTable().fetchValue(key, column, evalFlags, context);
    }
}
