/*
 * Joins a cursor row into a transaction: the row is registered as a listener, its owning
 * ScrollCursor refreshes record i into it, and other rows of the same owner move from column count
 * i to the new row's count.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

import com.dorlafen.sql.common.AbstractSession;

public class JoinedRows extends Transaction
{
    public JoinedRows(AbstractSession abstractsession)
    {
        super(abstractsession);
    }

    public void joinRow(int i, CursorRow rowcursor)
        throws SQLException
    {
        addListener((RowListener)rowcursor);
        ((ScrollCursor)rowcursor.owner).refreshRecord(i, rowcursor);
        for(int j = 0; j < operations.size(); j++)
        {
            CursorRow other = (CursorRow)operations.get(j);
            if(other.columnCount == i && other.owner == rowcursor.owner)
                other.columnCount = rowcursor.columnCount;
        }

    }
}
