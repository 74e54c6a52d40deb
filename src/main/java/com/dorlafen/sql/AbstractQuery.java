/*
 * Abstract query over the record's current raw bytes: subclasses supply parameter encoding,
 * row-key reading, a byte lookup and a byte check. evalBool passes getRawBytes() to checkBytes,
 * and evalWith passes it to queryBytes and counts any non-null result as a hit.
 */
package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractQuery extends Record
{
    protected AbstractQuery(String name)
    {
        super(name);
    }

    protected abstract byte[] encodeParams(int[] columns, Object[] params, Object[] rawIfBytes) throws SQLException;

    protected void runQuery(int[] columns, Object[] params, Object[] rawIfBytes) throws SQLException
    {
        // The returned bytes are discarded, so this call matters only for what encodeParams does
        // and what it throws.
        encodeParams(columns, params, rawIfBytes);
    }

    protected abstract int readRowKey(int[] columns, ResultSet rs) throws SQLException;

    protected abstract byte[] queryBytes(byte[] bytes, Object subquery, Object[] params,
            Object[] rawIfBytes, int[] columns, boolean unique) throws SQLException;

    protected abstract boolean checkBytes(byte[] bytes, boolean negation) throws SQLException;

    protected boolean evalBool(boolean negation) throws SQLException
    {
        return checkBytes(getRawBytes(), negation);
    }

    protected boolean evalWith(Object subquery, Object[] params, Object[] rawIfBytes, int[] columns, boolean unique) throws SQLException
    {
        byte[] bytes = queryBytes(getRawBytes(), subquery, params, rawIfBytes, columns, unique);
        return bytes != null;
    }
}
