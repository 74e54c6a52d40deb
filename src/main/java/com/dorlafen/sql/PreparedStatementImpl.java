package com.dorlafen.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A statement whose SQL is parsed once, when it is prepared. The parsed statements and their plans
 * stay in cachedStatement until the statement is closed, so every execution reuses them.
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement {

    /** The parsed SQL with its plans and its parameter block. */
    protected StatementBase cachedStatement;

    /**
     * What the caller asked for generated keys: Boolean.TRUE, an int[] of column indexes, a
     * String[] of column names, or null.
     */
    private Object keySelection;

    public PreparedStatementImpl(AbstractConnection connection, String sql, int type, int concurrency,
            int holdability, Object keySelection) throws SQLException {
        super(connection, type, concurrency, holdability);
        this.keySelection = keySelection;
        this.cachedStatement = connection.getCachedStatement(sql, false);
    }

    public ResultSet executeQuery() throws SQLException {
        checkOpen();
        return (ResultSet) dispatchExecute(74, cachedStatement, null, null);
    }

    /**
     * A statement without an update count, such as a comment, counts as 0.
     */
    public int executeUpdate() throws SQLException {
        checkOpen();
        Object r = dispatchExecute(76, cachedStatement, null, keySelection);
        return r == null ? 0 : ((Number) r).intValue();
    }

    public boolean execute() throws SQLException {
        checkOpen();
        return dispatchExecute(-80298029, cachedStatement, null, keySelection) instanceof ResultSet;
    }

    /**
     * Gives the parsed statement back to the connection, which caches or closes it.
     */
    public void close() throws SQLException {
        if (!isClosed()) {
            try {
                super.close();
            } finally {
                connection.executeCached(cachedStatement, isGeneratedKeysEnabled());
            }
        }
    }

    /**
     * @return the values of the current parameter row
     */
    protected Object[] getParameterValues() {
        return cachedStatement.cursor.objectRows[cachedStatement.cursor.index];
    }

    protected void markParameterSet(int parameterIndex) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void addBatch() throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void clearParameters() throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setAsciiStream(int parameterIndex, InputStream stream, int length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setAsciiStream(int parameterIndex, InputStream stream, long length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setAsciiStream(int parameterIndex, InputStream stream) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBinaryStream(int parameterIndex, InputStream stream, int length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBinaryStream(int parameterIndex, InputStream stream, long length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBinaryStream(int parameterIndex, InputStream stream) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBlob(int parameterIndex, InputStream stream, long length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBlob(int parameterIndex, InputStream stream) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setInt(int parameterIndex, int sqlType) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setNClob(int parameterIndex, NClob x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setNString(int parameterIndex, String x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }

    public void setUnicodeStream(int parameterIndex, InputStream stream, int length) throws SQLException {
        throw new UnsupportedOperationException("step 6: prepared parameters");
    }
}
