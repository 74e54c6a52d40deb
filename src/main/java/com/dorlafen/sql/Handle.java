/*
 * Keeps rows of Object arrays beside the ResultTable state. setRow replaces one row and then calls
 * clearRows on it. copyFrom copies only row 0 of another Handle, with its key, null flags and
 * data, and then notifies each listener.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;

public abstract class Handle extends ResultTable
{

    public Object rows[][];

    public Handle(int i, int j)
    {
        super(i, j);
        rows = (Object[][])null;
        rows = new Object[i][];
    }

    protected void setRow(int i, Object row[])
    {
        // A null row clears the slot. A row of the same length is copied into the existing array,
        // which reuses it. Otherwise the slot gets ArrayUtil.copyOf(row).
        if(row == null)
            rows[i] = null;
        else
        if(rows[i] != null && row.length == rows[i].length)
            System.arraycopy(row, 0, rows[i], 0, row.length);
        else
            rows[i] = ArrayUtil.copyOf(row);
        clearRows(i, 1);
    }

    protected abstract int getKeyAt(int i);

    protected abstract void setKeyAt(int i, int j);

    protected void copyFrom(Handle handle)
    {
        // The table is reset to one valid row at position 0, so each listener is told about row 0.
        currentRow = 0;
        validRows = 1;
        setKeyAt(0, handle.getKeyAt(0));
        if(handle.rows[0] != null)
        {
            if(rows[0] == null || rows[0].length != handle.rows[0].length)
                rows[0] = new Object[handle.rows[0].length];
            System.arraycopy(handle.rows[0], 0, rows[0], 0, rows[0].length);
        } else
        {
            rows[0] = null;
        }
        System.arraycopy(handle.nullFlags[0], 0, nullFlags[0], 0, nullFlags[0].length);
        System.arraycopy(handle.data[0], 0, data[0], 0, data[0].length);
        if(listeners != null)
        {
            for(int i = 0; i < listeners.length; i++)
                listeners[i].onRowChanged(currentRow);

        }
    }
}
