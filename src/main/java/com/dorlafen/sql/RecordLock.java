/*
 * Holds a record lock on a BaseTable for a transaction. The constructor calls decodeRow and throws
 * if it returns false. transactionEnded gives the lock back through encodeRow with the same key
 * and row id.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

class RecordLock implements TransactionEndListener
{

    private BaseTable table;

    private Object key;

    private byte rowId[];

    protected RecordLock(BaseTable basetable, Object obj, byte rowKey[])
        throws SQLException
    {
        table = null;
        key = null;
        rowId = null;
        if(!basetable.decodeRow(obj, rowKey))
            throw SQLState.SQLException("Failed to lock record " + ArrayUtil.toHex(rowKey) + " because it has been locked by another process", 721152);
        table = basetable;
        key = obj;
        rowId = ArrayUtil.copyOf(rowKey);
    }

    public void transactionEnded()
        throws SQLException
    {
        // Setting table to null makes the release run at most once, whether it comes from the
        // transaction end or from finalize.
        if(table != null)
        {
            table.encodeRow(key, rowId);
            table = null;
        }
    }

    protected void finalize()
    {
        try
        {
            transactionEnded();
        }
        catch(SQLException sqlexception) { }
    }
}
