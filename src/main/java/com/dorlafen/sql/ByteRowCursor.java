/*
 * Cursor over one row held as a slice of a byte array. setRow points it at the bytes. next hands
 * that slice to the owning table's writeBytes, and getValue asks the table to decode one column
 * from it. Every table access first checks that the table is still open.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public class ByteRowCursor
    implements Cursor
{

    private transient AbstractCacheTable table;

    public transient int rowIndex;

    private transient byte rowBytes[];

    private transient int offset;

    private transient int length;

    /**
     * Throws an SQLException naming the table once it is closed; otherwise returns the table so
     * callers can chain the call.
     */
    private AbstractCacheTable checkOpen()
        throws SQLException
    {
        if(table.isClosed())
            throw SQLState.SQLException("Failed to access table " + table.getName() + " for it has been closed.", 393216);
        else
            return table;
    }

    public int getIndex()
    {
        return rowIndex;
    }

    public int getRowCount()
    {
        return rowIndex;
    }

    public ByteRowCursor(AbstractCacheTable abstractcachetable)
    {
        table = abstractcachetable;
    }

    public void setRow(int i, byte bytes[], int j, int k)
    {
        rowIndex = i;
        rowBytes = bytes;
        offset = j;
        length = k;
    }

    public boolean next()
        throws SQLException
    {
        return checkOpen().writeBytes(rowBytes, offset, length);
    }

    public Object getValue(ColumnMetaData columntype, int i, String s)
        throws SQLException
    {
        return checkOpen().decodeValue(rowBytes, offset, length, columntype, i, s);
    }
}
