/*
 * Synthetic Boolean column whose value is the table cursor's lock state, read afresh on each
 * getValue call.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public class LockFlagField extends ColumnMetaData {
    LockFlagField(AbstractTableCursor t) {
        super(t, -2, "_LockFlag_", -7, 1, 1, 0, 0, null);
        this.owner = t;
    }

    public Object getValue(int index, String name)
            throws SQLException {
        return ((AbstractTableCursor) owner).isLocked() ? Boolean.TRUE : Boolean.FALSE;
    }

    private LockFlagField() {
    }

    /**
     * Builds a bare instance and fills it through copyFrom.
     */
    public Object clone() {
        LockFlagField d = new LockFlagField();
        d.copyFrom(this);
        return d;
    }
}
