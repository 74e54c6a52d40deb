package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Table cursor over a CachedQuery: navigation, lookups, evaluation and value reads are passed to
 * dataSource cast to CachedQuery, together with state, the ParamHolder that holds the row bytes,
 * the fixed data and the current row index. state starts null, so any method that reads it needs
 * it to be set first.
 */
public class CachedQueryCursor extends AbstractTableCursor
{
    protected transient ParamHolder state = null;

    protected CachedQueryCursor(CachedQuery query, String name)
    {
        super(query, name);
    }

    protected ResultTable getCursor()
    {
        return state;
    }

    protected int defaultOffset()
    {
        return -2;
    }

    public byte[] getRawBytes()
    {
        return state.bytes[state.currentRow];
    }

    public int getRowPosition() throws SQLException
    {
        // The position is counted by CachedQuery.countKeys from the current row's bytes.
        return ((CachedQuery) dataSource).countKeys(getRawBytes());
    }

    public void beforeFirst() throws SQLException
    {
        ((CachedQuery) dataSource).resetToStart(state);
    }

    public void afterLast() throws SQLException
    {
        ((CachedQuery) dataSource).resetToEnd(state);
    }

    public boolean fetch(int index) throws SQLException
    {
        return ((CachedQuery) dataSource).seekRow(state, index);
    }

    /**
     * seek and evaluate share matchBytes with the same mode value 1.
     */
    public boolean seek(byte[] bytes) throws SQLException
    {
        return matchBytes(bytes, 1);
    }

    public boolean evaluate(com.dorlafen.util.ValueProvider value) throws SQLException
    {
        return matchBytes(value.getBytes(), 1);
    }

    private boolean matchBytes(byte[] bytes, int what) throws SQLException
    {
        return ((CachedQuery) dataSource).seekRowCached(bytes, state, what);
    }

    protected int readRowKey(int[] columns, ResultSet rs) throws SQLException
    {
        return ((CachedQuery) dataSource).loadRows(columns, rs);
    }

    protected byte[] encodeParams(int[] columns, Object[] params, Object[] rawIfBytes) throws SQLException
    {
        return ((CachedQuery) dataSource).encodeRows(columns, params, rawIfBytes);
    }

    protected byte[] queryBytes(byte[] bytes, Object subquery, Object[] params, Object[] rawIfBytes, int[] columns, boolean unique) throws SQLException
    {
        try
        {
            // The finally block resets validRows to 0 even when the evaluation throws.
            return ((CachedQuery) dataSource).evaluateRows(state, bytes, subquery, params, rawIfBytes, columns, unique);
        }
        finally
        {
            state.validRows = 0;
        }
    }

    public boolean hasRows() throws SQLException
    {
        // Returns TableBase.isNull of the current row's fixed data, so true means that data counts
        // as null.
        return TableBase.isNull(state.fixedData[state.currentRow]);
    }

    protected boolean checkBytes(byte[] bytes, boolean what) throws SQLException
    {
        try
        {
            // As in queryBytes, validRows is cleared afterwards whether the scan succeeds or
            // fails.
            return ((CachedQuery) dataSource).scanKey(bytes, what);
        }
        finally
        {
            state.validRows = 0;
        }
    }

    public Object getValue(ColumnMetaData column, int index, String name) throws SQLException
    {
        return ((CachedQuery) dataSource).getColumnValue(state, (IndexedEntry) column, index, name);
    }

    public boolean isRowPresent() throws SQLException
    {
        return ((CachedQuery) dataSource).containsKey(getRawBytes());
    }
}
