/*
 * Holds a row count, a list of pending entries and a long-keyed map; isEmpty reads the pending
 * list's size while holding that list's lock.
 */
package com.dorlafen.sql;

import com.dorlafen.global.LongHashMap;
import com.dorlafen.global.ObjectList;

class RowState
{
    protected int rowCount;
    protected ObjectList pending;
    protected LongHashMap map;

    RowState()
    {
        pending = new ObjectList();
        map = new LongHashMap();
    }

    protected final int getRowCount()
    {
        return rowCount;
    }

    protected final boolean isEmpty()
    {
        boolean flag;
        synchronized(pending)
        {
            flag = pending.size() == 0;
        }
        return flag;
    }
}
