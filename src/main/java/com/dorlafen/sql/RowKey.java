/*
 * Row entry whose identity is its rowId alone: count returns the rowId and equals compares only
 * rowIds, while keys and values are carried along with the row.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;

public class RowKey extends Countable {
    public final Object[] keys;
    public Object[] values;
    public int rowId;

    public int count() {
        return rowId;
    }

    public RowKey(int rowId, Object[] keys, Object[] values) {
        this.rowId = rowId;
        this.keys = ArrayUtil.copyArray(keys);
        this.values = ArrayUtil.copyArray(values);
    }

    /**
     * Two RowKeys with the same rowId are equal whatever their keys and values hold.
     */
    public boolean equals(Object oth) {
        if (!(oth instanceof RowKey))
            return false;
        else
            return this.rowId == ((RowKey)oth).rowId;
    }

}
