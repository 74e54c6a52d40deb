/*
 * Presents a JDBC ResultSet as a table with a 1-based row number. Columns are built from column
 * definitions and found by name through an index built on first lookup. rowPos is the zero-based
 * driver row, -1 before the first. Every move goes through moveRelative, which checks bounds
 * against the row count before calling relative on the result set. seek and getRawBytes carry the
 * row number encoded as bytes, and subclasses supply the result set.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.util.ValueProvider;

abstract class ResultSetTable extends BatchHandle
{
    private ColumnMetaData columns[];
    /**
     * Built from columns on the first findColumn; addColumn and loadColumns set it back to null so
     * it is rebuilt.
     */
    private transient IntHashMap columnIndex = null;
    private transient int rowPos = -1;

    protected abstract ResultSet getResultSet() throws SQLException;

    protected ResultSetTable(String name, ConnectionSettings cs)
    {
        super(name, cs);
        this.indexStore = new KeyedValueMap();
        indexStore.putIndex("RECNO()", -2);
        indexStore.putIndex("_rowid_", -1);
    }

    protected void close(int i) throws java.sql.SQLException
    {
        if(this.executor != null)
        {
            executor.close();
            executor = null;
        }
        this.indexStore = null;
    }

    protected void addColumn(ColumnDef cd)
    {
        // The new column takes the next position, 0 for the first.
        int index = columns == null ? 0 : columns.length;
        ColumnMetaData cmd = new ColumnMetaData(this, this, index, cd.getName(), cd, cd.getDataType());
        cmd.setLabel(cd.getLabel());
        if(columns == null)
        {
            columns = new ColumnMetaData[] {
                cmd
            };
        } else
        {
            columns = (ColumnMetaData[])ArrayUtil.append(columns, cmd);
        }
        columnIndex = null;
    }

    /**
     * Replaces all columns. With flag set, a column is named by its label, falling back to its
     * name when the label is null.
     */
    protected void loadColumns(Object values[], boolean flag, String s)
    {
        columnIndex = null;
        columns = new ColumnMetaData[values.length];
        for(int i = 0; i < columns.length; i++)
        {
            ColumnDef cd = ColumnMetaData.toColumn(values[i], s);
            String s1 = null;
            if(flag)
                s1 = cd.getLabel();
            if(s1 == null)
                s1 = cd.getName();
            columns[i] = new ColumnMetaData(this, this, i, s1, cd, cd.getDataType());
            columns[i].setLabel(cd.getLabel());
        }

    }

    protected ColumnMetaData findColumn(String s)
        throws SQLException
    {
        if(columns == null)
            return null;
        if(columnIndex == null)
            columnIndex = ColumnMetaData.createIndex(columns);
        // A negative result means no column matched; only _rowid_, in any case, then resolves, to
        // the row-id descriptor, and other names give null.
        int i = columnIndex.get(s);
        ColumnMetaData cmd = null;
        if(i < 0)
        {
            if(s.equalsIgnoreCase("_rowid_"))
                cmd = getRowIdDescriptor();
        } else
        {
            cmd = getColumn(i);
        }
        return cmd;
    }

    protected ColumnMetaData getColumn(int i)
    {
        return columns[i];
    }

    protected int getColumnCount()
    {
        return columns.length;
    }

    /**
     * Any SQLException is swallowed and counted as zero rows.
     */
    public int getRowCount()
    {
        try
        {
            return fetchRowCount(false);
        }
        catch(SQLException sqlexception)
        {
            return 0;
        }
    }

    public int getRowCount(boolean flag)
        throws SQLException
    {
        ResultSet resultset = getResultSet();
        if(resultset == null)
        {
            return 0x989680;
        } else
        {
            return ((ResultHandle)resultset).countRows(flag);
        }
    }

    public int fetchRowCount(boolean flag)
        throws SQLException
    {
        return getRowCount(flag);
    }

    public void moveBeforeFirst()
        throws SQLException
    {
        // The driver cursor is only rewound if it has moved; an error from beforeFirst is passed
        // on and leaves rowPos where the cursor is.
        if(rowPos >= 0)
            getResultSet().beforeFirst();
        rowPos = -1;
    }

    public void moveAfterLast()
        throws SQLException
    {
        if(rowPos < getRowCount())
            getResultSet().afterLast();
        // rowPos ends equal to the row count, one past the last zero-based row.
        rowPos = getRowCount();
    }

    /**
     * The executor reads a table that is not an AbstractTableCursor row by row with next().
     */
    public boolean next() throws SQLException
    {
        return moveRelative(1);
    }

    public int getRowPosition()
        throws SQLException
    {
        return rowPos + 1;
    }

    public byte[] getRawBytes()
        throws SQLException
    {
        return ByteCodec.encodeInt(getRowPosition());
    }

    public boolean seek(byte key[])
        throws SQLException
    {
        return seekTo(ByteCodec.decodeInt(key));
    }

    public boolean evaluate(ValueProvider cursor)
        throws SQLException
    {
        return seekTo(cursor.getInt());
    }

    /**
     * Target row numbers are 1-based; a backward target first rewinds to before the first row and
     * then moves forward. Example: at row 5, seeking 3 rewinds to 0 and moves by 3.
     */
    private boolean seekTo(int i)
        throws SQLException
    {
        if(i < getRowPosition())
            moveBeforeFirst();
        return moveRelative(i - getRowPosition());
    }

    public boolean moveRelative(int i)
        throws SQLException
    {
        // When a single step would land on the row the count reports as last, the count is fetched
        // again with true before the bounds check.
        if(i == 1 && getRowPosition() + 1 == getRowCount())
            fetchRowCount(true);
        int j = rowPos + i;
        // Out-of-range targets never call relative; the cursor is parked before first or after
        // last and false is returned. Example: 10 rows, rowPos 9, i = 1 gives j = 10, so
        // moveAfterLast sets rowPos to 10.
        if(j >= 0 && j < getRowCount())
        {
            rowPos = j;
            return getResultSet().relative(i);
        }
        if(j < 0)
            moveBeforeFirst();
        else
            moveAfterLast();
        return false;
    }

    public Object getValue(ColumnMetaData cmd, int i, String s)
        throws SQLException
    {
        // Before the first row there is no current row, so null; otherwise the zero-based column
        // index is shifted to getObject's 1-based one.
        if(rowPos < 0)
            return null;
        else
            return getResultSet().getObject(cmd.getIndex() + 1);
    }
}
