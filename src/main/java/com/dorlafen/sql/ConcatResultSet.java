/*
 * Scroll-insensitive, read-only result set that presents the rows of first followed by those of
 * second under one zero-based row index. The column layout comes from first alone. moveByOffset
 * maps the combined index onto one of the two sets and copies that set's current row, and row
 * counts are the sum of both. Custom serialization writes the type, the columns and both sets.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;

public class ConcatResultSet extends com.dorlafen.sql.common.AbstractResultSet
{
    protected com.dorlafen.sql.common.ResultHandle first;
    protected com.dorlafen.sql.common.ResultHandle second;

    public String readChars()
    {
        // Character data is read from first only.
        return first.readChars();
    }

    public ConcatResultSet(com.dorlafen.sql.common.ResultHandle firstSet, com.dorlafen.sql.common.ResultHandle secondSet)
    {
        first = firstSet;
        second = secondSet;
        // Both sets are forced to scroll-insensitive and, when updatable, to read-only, because
        // moveByOffset positions them with absolute.
        first.setType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        if (first instanceof UpdatableResultSet)
        {
            ((UpdatableResultSet) first).setConcurrencyValue(ResultSet.CONCUR_READ_ONLY);
        }
        second.setType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        if (second instanceof UpdatableResultSet)
        {
            ((UpdatableResultSet) second).setConcurrencyValue(ResultSet.CONCUR_READ_ONLY);
        }
        allColumns = firstSet.getAllColumns();
        columns = firstSet.getColumns();
        rowIndex = -1;
        columnIndex = com.dorlafen.sql.common.ColumnDef.buildIndex(columns);
    }

    public void close() throws java.sql.SQLException
    {
        // Both sets are closed and nulled, so a second close skips them.
        closed = true;
        if (first != null)
        {
            first.close();
            first = null;
        }
        if (second != null)
        {
            second.close();
            second = null;
        }
    }

    public int countRows(boolean force) throws java.sql.SQLException
    {
        return first.countRows(force) + second.countRows(force);
    }

    protected void moveToAfterLast() throws java.sql.SQLException
    {
        // The after-last index equals the combined row count.
        rowIndex = countRows(true);
        currentRow = null;
    }

    protected void moveToBeforeFirst() throws java.sql.SQLException
    {
        rowIndex = -1;
        currentRow = null;
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException
    {
        try
        {
            switch (getType())
            {
            case ResultSet.TYPE_SCROLL_SENSITIVE:
                // A scroll-sensitive type is stored as scroll-insensitive.
                stream.writeInt(ResultSet.TYPE_SCROLL_INSENSITIVE);
                break;
            default:
                stream.writeInt(getType());
            }
            int length = columns.length;
            stream.writeInt(length);
            for (int i = 0; i < length; i++)
            {
                stream.writeObject(columns[i]);
            }
            stream.writeObject(first);
            stream.writeObject(second);
        }
        catch (java.sql.SQLException e)
        {
            throw new java.io.IOException(e.getMessage());
        }
    }

    private void readObject(java.io.ObjectInputStream stream)
    throws java.io.IOException, ClassNotFoundException
    {
        setType(stream.readInt());
        // Whatever type was read is replaced by scroll-insensitive; allColumns and columns share
        // the same array.
        setType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        int readInt = stream.readInt();
        allColumns = columns = new com.dorlafen.sql.common.ColumnDef[readInt];
        for (int i = 0; i < readInt; i++)
        {
            columns[i] = (com.dorlafen.sql.common.ColumnDef) stream.readObject();
        }
        first = (com.dorlafen.sql.common.ResultHandle) stream.readObject();
        second = (com.dorlafen.sql.common.ResultHandle) stream.readObject();
        fetchDirection = ResultSet.FETCH_FORWARD;
        rowIndex = -1;
        columnIndex = com.dorlafen.sql.common.ColumnDef.buildIndex(columns);
    }

    protected boolean moveByOffset(int offset) throws java.sql.SQLException
    {
        checkOpen();
        rowIndex += offset;
        // An index out of range moves to before-first or after-last and returns false.
        if (rowIndex < 0 || rowIndex >= countRows(true))
        {
            if (rowIndex < 0)
            {
                moveToBeforeFirst();
            }
            else
            {
                moveToAfterLast();
            }
            return false;
        }
        else
        {
            // For example, with 3 rows in first and 2 in second, index 4 calls second.absolute(4 +
            // 1 - 3), which is the second row of second.
            if (rowIndex < first.countRows(true))
            {
                first.absolute(rowIndex + 1);
                currentRow = first.getCurrentRow();
            }
            else
            {
                second.absolute(rowIndex + 1 - first.countRows(true));
                currentRow = second.getCurrentRow();
            }
            return true;
        }
    }
}
