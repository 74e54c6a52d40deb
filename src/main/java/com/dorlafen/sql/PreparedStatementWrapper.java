/*
 * Wraps a JDBC PreparedStatement so each call goes to the driver's statement, and SQL errors pass
 * through the shared handler before they reach the caller. Every method here follows one pattern:
 * call the delegate, and on SQLException pass it to handleError from StatementWrapper, then
 * rethrow that same exception object. Results that lead to further JDBC objects are wrapped with
 * the same owning ConnectionWrapper. executeQuery returns a ResultSetWrapper tied to this
 * statement, and getParameterMetaData goes through ParameterMetaDataWrapper. ResultSetMetaData,
 * counts and flags come back exactly as the driver gives them.
 */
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
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The class is not abstract, so any Statement method not declared here is inherited from
 * StatementWrapper; this class adds the parameter, batch and execute calls of PreparedStatement.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {
    /**
     * The same object passed to super, kept with its PreparedStatement type so the methods below
     * can call it without a cast; nothing here reassigns it after construction.
     */
    PreparedStatement delegate;

    public PreparedStatementWrapper(PreparedStatement delegate, ConnectionWrapper owner)
    {
        // The superclass gets the delegate and owner before this field is set; the owner is read
        // later as this.owner when results are wrapped.
        super(delegate, owner);
        this.delegate = delegate;
    }

    public void setBoolean(int parameterIndex, boolean x)
            throws SQLException
    {
        try
        {
            // Parameter indexes go to the driver unchanged, so the usual JDBC rule holds: the
            // first placeholder is 1, and an index out of range fails inside the delegate.
            this.delegate.setBoolean(parameterIndex, x);
        } catch (SQLException e) {
            // handleError runs before the rethrow, so it sees every failure before the caller can
            // catch it.
            handleError(e);
            // The original exception is rethrown rather than a new one, so the caller keeps the
            // driver's SQLState, vendor code and chained exceptions.
            throw e;
        }
    }

    public void setByte(int parameterIndex, byte x)
            throws SQLException
    {
        try
        {
            this.delegate.setByte(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setShort(int parameterIndex, short x)
            throws SQLException
    {
        try
        {
            this.delegate.setShort(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setInt(int parameterIndex, int x)
            throws SQLException
    {
        try
        {
            this.delegate.setInt(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setLong(int parameterIndex, long x)
            throws SQLException
    {
        try
        {
            this.delegate.setLong(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setFloat(int parameterIndex, float x)
            throws SQLException
    {
        try
        {
            this.delegate.setFloat(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setDouble(int parameterIndex, double x)
            throws SQLException
    {
        try
        {
            this.delegate.setDouble(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setTime(int parameterIndex, Time x)
            throws SQLException
    {
        try
        {
            // The overload without a Calendar leaves the time zone choice to the driver; the next
            // method passes the caller's Calendar through unchanged.
            this.delegate.setTime(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setTime(int parameterIndex, Time x, Calendar cal)
            throws SQLException
    {
        try
        {
            this.delegate.setTime(parameterIndex, x, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean execute()
            throws SQLException
    {
        try
        {
            // The boolean is the driver's own answer about whether a result set was produced,
            // returned untouched.
            return this.delegate.execute();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public ResultSetMetaData getMetaData()
            throws SQLException
    {
        try
        {
            // Unlike executeQuery and getParameterMetaData, this result is not wrapped, and a null
            // from the driver passes straight through.
            return this.delegate.getMetaData();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public ResultSet executeQuery()
            throws SQLException
    {
        try
        {
            ResultSet result = this.delegate.executeQuery();
            // A null from the driver stays null and is not wrapped. Any other result set is
            // wrapped with both the connection wrapper and this statement.
            return result == null ? null : new ResultSetWrapper(result, this.owner, this);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int executeUpdate()
            throws SQLException
    {
        try
        {
            // The driver's update count is returned as is, including 0 when no rows changed.
            return this.delegate.executeUpdate();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void addBatch()
            throws SQLException
    {
        try
        {
            // Adds the parameters currently set on the delegate to its batch; this wrapper keeps
            // no copy of parameter values, so clearParameters below also acts only on the
            // delegate.
            this.delegate.addBatch();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNull(int parameterIndex, int sqlType, String typeName)
            throws SQLException
    {
        try
        {
            // typeName is forwarded as given, so user-defined or REF types depend on the driver
            // accepting it.
            this.delegate.setNull(parameterIndex, sqlType, typeName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNull(int parameterIndex, int sqlType)
            throws SQLException
    {
        try
        {
            // The SQL type code is passed straight through with no check, so the driver decides
            // whether it is valid.
            this.delegate.setNull(parameterIndex, sqlType);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
            throws SQLException
    {
        try
        {
            this.delegate.setBigDecimal(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setString(int parameterIndex, String x)
            throws SQLException
    {
        try
        {
            // A null string is handed to the driver as is; whether it becomes SQL NULL is the
            // driver's choice.
            this.delegate.setString(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBytes(int parameterIndex, byte[] x)
            throws SQLException
    {
        try
        {
            this.delegate.setBytes(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setDate(int parameterIndex, Date x)
            throws SQLException
    {
        try
        {
            this.delegate.setDate(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setDate(int parameterIndex, Date x, Calendar cal)
            throws SQLException
    {
        try
        {
            this.delegate.setDate(parameterIndex, x, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x)
            throws SQLException
    {
        try
        {
            this.delegate.setTimestamp(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
            throws SQLException
    {
        try
        {
            this.delegate.setTimestamp(parameterIndex, x, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length)
            throws SQLException
    {
        try
        {
            // This overload takes an int length; the overloads further down take a long length or
            // none, and all three forward the stream without reading it here.
            this.delegate.setAsciiStream(parameterIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
            throws SQLException
    {
        try
        {
            // Forwarded like the other stream setters; the wrapper neither reads nor closes the
            // stream.
            this.delegate.setUnicodeStream(parameterIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length)
            throws SQLException
    {
        try
        {
            this.delegate.setBinaryStream(parameterIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void clearParameters()
            throws SQLException
    {
        try
        {
            // After this, every parameter must be set again before execute, because the delegate
            // holds the only copy.
            this.delegate.clearParameters();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setObject(int parameterIndex, Object x)
            throws SQLException
    {
        try
        {
            // Mapping the Java object to an SQL type is left entirely to the driver.
            this.delegate.setObject(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
            throws SQLException
    {
        try
        {
            this.delegate.setObject(parameterIndex, x, targetSqlType);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
            throws SQLException
    {
        try
        {
            // scale is passed through unchanged; under JDBC it applies to decimal and numeric
            // targets.
            this.delegate.setObject(parameterIndex, x, targetSqlType, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
            throws SQLException
    {
        try
        {
            this.delegate.setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setRef(int i, Ref x)
            throws SQLException
    {
        try
        {
            // This group of setters names its index i, but it is the same 1-based parameter index
            // as in the other methods.
            this.delegate.setRef(i, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBlob(int i, Blob x)
            throws SQLException
    {
        try
        {
            this.delegate.setBlob(i, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setClob(int i, Clob x)
            throws SQLException
    {
        try
        {
            this.delegate.setClob(i, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setArray(int i, Array x)
            throws SQLException
    {
        try
        {
            this.delegate.setArray(i, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setURL(int parameterIndex, URL x)
            throws SQLException
    {
        try
        {
            this.delegate.setURL(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public ParameterMetaData getParameterMetaData()
            throws SQLException
    {
        try
        {
            ParameterMetaData metaData = this.delegate.getParameterMetaData();
            // Parameter metadata is wrapped through ParameterMetaDataWrapper for the same owner. A null result
            // stays null.
            return metaData == null ? null : ParameterMetaDataWrapper.wrap(metaData, this.owner);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        try {
            // RowId values come from the driver, so a RowId from another connection or driver may
            // be refused by the delegate.
            this.delegate.setRowId(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        try {
            this.delegate.setNString(parameterIndex, value);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        try {
            // The national-character setters forward both the reader and its length unchanged; the
            // wrapper does not consume the reader.
            this.delegate.setNCharacterStream(parameterIndex, value, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        try {
            this.delegate.setNClob(parameterIndex, value);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.delegate.setClob(parameterIndex, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        try {
            this.delegate.setBlob(parameterIndex, inputStream, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.delegate.setNClob(parameterIndex, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        try {
            this.delegate.setSQLXML(parameterIndex, xmlObject);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            this.delegate.setAsciiStream(parameterIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            // A long length lets a stream longer than Integer.MAX_VALUE bytes be declared; the int
            // overload above cannot express that.
            this.delegate.setBinaryStream(parameterIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.delegate.setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            // With no length, the driver reads the stream to its end when it needs the value.
            this.delegate.setAsciiStream(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            this.delegate.setBinaryStream(parameterIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            this.delegate.setCharacterStream(parameterIndex, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        try {
            this.delegate.setNCharacterStream(parameterIndex, value);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            this.delegate.setClob(parameterIndex, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        try {
            this.delegate.setBlob(parameterIndex, inputStream);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            // The last setter follows the same forward, handle and rethrow pattern as every method
            // above.
            this.delegate.setNClob(parameterIndex, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }
}
