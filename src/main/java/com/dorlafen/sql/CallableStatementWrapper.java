/*
 * Forwards the CallableStatement calls of a JDBC statement to the driver's statement, adding one
 * shared error path, while PreparedStatementWrapper covers the inherited calls. Each method here
 * has the same shape: it calls delegate2 and returns whatever that call returns. On SQLException
 * it passes the exception to handleError and then rethrows that same exception object, so callers
 * see the driver's own error after the wrapper has reacted to it. Values, readers, streams and LOB
 * objects from the driver are handed back as they are. The usual JDBC order applies: register OUT
 * parameters, execute, then read them with the getters and wasNull.
 */
package com.dorlafen.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Adds reading and registering of OUT parameters, and binding by parameter name, on top of the
 * prepared-statement wrapper it extends.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper
        implements CallableStatement {
    /**
     * The statement goes to the superclass and is also kept in delegate2 with its
     * CallableStatement type, and this constructor is the only place delegate2 is assigned. owner
     * is passed up and then assigned again here.
     */
    public CallableStatementWrapper(java.sql.CallableStatement statement, ConnectionWrapper owner) {
        super(statement, owner);
        this.owner = owner;
        this.delegate2 = statement;
    }

    /**
     * Reads OUT parameter parameterIndex as an Object, with the driver using map to pick the Java
     * classes for user-defined SQL types.
     */
    public Object getObject(int parameterIndex, Map map) throws SQLException {
        try {
            return delegate2.getObject(parameterIndex, map);
        } catch (SQLException e) {
            // Unless handleError itself throws, the same exception is then rethrown, so the
            // driver's error still reaches the caller unchanged. Every method below repeats this
            // catch, report and rethrow pattern.
            handleError(e);
            throw e;
        }
    }

    /**
     * Same statement the superclass was given, kept with the CallableStatement type so the
     * OUT-parameter and named-parameter calls below need no cast. It is set only in the
     * constructor.
     */
    private java.sql.CallableStatement delegate2;

    /**
     * Reads an OUT parameter as whatever Java object the driver chooses for the SQL type it was
     * registered with.
     */
    public Object getObject(int i) throws SQLException {
        try {
            return delegate2.getObject(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Under JDBC rules, primitive getters such as this one and those that follow return false or
     * zero when the OUT value is SQL NULL. A caller that must tell NULL from zero calls wasNull
     * right after. Indexes are 1-based, so the first parameter marker is 1.
     */
    public boolean getBoolean(int parameterIndex) throws SQLException {
        try {
            return delegate2.getBoolean(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public byte getByte(int parameterIndex) throws SQLException {
        try {
            return delegate2.getByte(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public short getShort(int parameterIndex) throws SQLException {
        try {
            return delegate2.getShort(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getInt(int parameterIndex) throws SQLException {
        try {
            return delegate2.getInt(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public long getLong(int parameterIndex) throws SQLException {
        try {
            return delegate2.getLong(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public float getFloat(int parameterIndex) throws SQLException {
        try {
            return delegate2.getFloat(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public double getDouble(int parameterIndex) throws SQLException {
        try {
            return delegate2.getDouble(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns the driver's byte array for the OUT value, with null standing for SQL NULL.
     */
    public byte[] getBytes(int parameterIndex) throws SQLException {
        try {
            return delegate2.getBytes(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Object getters such as this return null for SQL NULL, so no wasNull call is needed to detect
     * it.
     */
    public String getString(int parameterIndex) throws SQLException {
        try {
            return delegate2.getString(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns the driver's Ref for a REF-typed OUT parameter as received, with no wrapping here.
     */
    public Ref getRef(int i) throws SQLException {
        try {
            return delegate2.getRef(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Leaves time zone handling to the driver's default; the overload taking a Calendar lets the
     * caller fix the zone instead.
     */
    public Time getTime(int parameterIndex) throws SQLException {
        try {
            return delegate2.getTime(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * cal supplies the time zone the driver uses to build the Time when the database value carries
     * none. columnIndex is passed on as the OUT parameter position, the same as the other index
     * getters.
     */
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        try {
            return delegate2.getTime(columnIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Date counterpart of getTime; returns null for SQL NULL.
     */
    public Date getDate(int parameterIndex) throws SQLException {
        try {
            return delegate2.getDate(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Same Calendar rule as the Time overload, applied to a Date.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        try {
            return delegate2.getDate(columnIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Declares parameterIndex as an OUT parameter whose java.sql.Types code is sqlType. This must
     * happen before the statement executes, or the getters have nothing to read afterwards.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        try {
            delegate2.registerOutParameter(parameterIndex, sqlType);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The typeName form is for user-defined, REF or other named SQL types, where the type code
     * alone does not identify the type.
     */
    public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
        try {
            delegate2.registerOutParameter(paramIndex, sqlType, typeName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * scale is the number of digits after the decimal point for NUMERIC and DECIMAL OUT
     * parameters. For example, scale 2 lets a value like 12.34 come back with both fractional
     * digits.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        try {
            delegate2.registerOutParameter(parameterIndex, sqlType, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Reports whether the last OUT value read was SQL NULL. Each getter here makes exactly one
     * delegate2 call and no other reads, so the answer refers to the value returned by the
     * caller's own previous getter.
     */
    public boolean wasNull() throws SQLException {
        try {
            return delegate2.wasNull();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Scale form of getBigDecimal: the driver returns the value with scale digits after the
     * decimal point.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        try {
            return delegate2.getBigDecimal(parameterIndex, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns the value at the precision the driver provides, or null for SQL NULL.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        try {
            return delegate2.getBigDecimal(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Same Calendar rule as getTime and getDate, applied to a Timestamp.
     */
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        try {
            return delegate2.getTimestamp(parameterIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        try {
            return delegate2.getTimestamp(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * LOB getters pass back the driver's Blob, Clob or Array object as is, so how long it stays
     * readable follows the driver's rules.
     */
    public Blob getBlob(int i) throws SQLException {
        try {
            return delegate2.getBlob(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Clob getClob(int i) throws SQLException {
        try {
            return delegate2.getClob(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Array getArray(int i) throws SQLException {
        try {
            return delegate2.getArray(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * From here the getters select an OUT parameter by name instead of by index. The name goes to
     * the driver unchanged, and a name the driver does not know raises an SQLException that takes
     * the handleError path.
     */
    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        try {
            return delegate2.getBigDecimal(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Array getArray(String parameterName) throws SQLException {
        try {
            return delegate2.getArray(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Blob getBlob(String parameterName) throws SQLException {
        try {
            return delegate2.getBlob(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Named primitive getters keep the index rule: SQL NULL comes back as false or zero, so check
     * wasNull.
     */
    public boolean getBoolean(String parameterName) throws SQLException {
        try {
            return delegate2.getBoolean(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public byte getByte(String parameterName) throws SQLException {
        try {
            return delegate2.getByte(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        try {
            return delegate2.getBytes(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Clob getClob(String parameterName) throws SQLException {
        try {
            return delegate2.getClob(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        try {
            return delegate2.getDate(parameterName, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Date getDate(String parameterName) throws SQLException {
        try {
            return delegate2.getDate(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public double getDouble(String parameterName) throws SQLException {
        try {
            return delegate2.getDouble(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Named form of the map-based getObject; map chooses the classes for user-defined SQL types.
     */
    public Object getObject(String parameterName, Map map) throws SQLException {
        try {
            return delegate2.getObject(parameterName, map);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Object getObject(String parameterName) throws SQLException {
        try {
            return delegate2.getObject(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Ref getRef(String parameterName) throws SQLException {
        try {
            return delegate2.getRef(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public short getShort(String parameterName) throws SQLException {
        try {
            return delegate2.getShort(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public String getString(String parameterName) throws SQLException {
        try {
            return delegate2.getString(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        try {
            return delegate2.getTime(parameterName, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Time getTime(String parameterName) throws SQLException {
        try {
            return delegate2.getTime(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns a java.net.URL for a DATALINK OUT value; if the driver cannot form a URL, it reports
     * an SQLException.
     */
    public URL getURL(String parameterName) throws SQLException {
        try {
            return delegate2.getURL(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public URL getURL(int parameterIndex) throws SQLException {
        try {
            return delegate2.getURL(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Setters from here bind IN parameters by name rather than by position. Each value is handed
     * to the driver when the setter is called and applies to the next execution.
     */
    public void setBoolean(String parameterName, boolean val) throws SQLException {
        try {
            delegate2.setBoolean(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setByte(String parameterName, byte val) throws SQLException {
        try {
            delegate2.setByte(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setShort(String parameterName, short val) throws SQLException {
        try {
            delegate2.setShort(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setInt(String parameterName, int val) throws SQLException {
        try {
            delegate2.setInt(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setLong(String parameterName, long val) throws SQLException {
        try {
            delegate2.setLong(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setFloat(String parameterName, float val) throws SQLException {
        try {
            delegate2.setFloat(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setDouble(String parameterName, double val) throws SQLException {
        try {
            delegate2.setDouble(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setURL(String parameterName, URL val) throws SQLException {
        try {
            delegate2.setURL(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Index-based setURL, forwarded through delegate2 like the named setters even though it
     * belongs to the prepared-statement contract.
     */
    public void setURL(int index, URL val) throws SQLException {
        try {
            delegate2.setURL(index, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * cal gives the time zone the driver uses to convert val before sending it.
     */
    public void setTime(String parameterName, Time val, Calendar cal) throws SQLException {
        try {
            delegate2.setTime(parameterName, val, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setTime(String parameterName, Time val) throws SQLException {
        try {
            delegate2.setTime(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Binds SQL NULL by name; sqlType is the java.sql.Types code the driver sends with it.
     */
    public void setNull(String parameterName, int sqlType) throws SQLException {
        try {
            delegate2.setNull(parameterName, sqlType);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * typeName names the user-defined or REF type when sqlType alone is not enough.
     */
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        try {
            delegate2.setNull(parameterName, sqlType, typeName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBigDecimal(String parameterName, BigDecimal val) throws SQLException {
        try {
            delegate2.setBigDecimal(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * A null String is passed straight to the driver; nothing here turns it into a setNull call.
     */
    public void setString(String parameterName, String val) throws SQLException {
        try {
            delegate2.setString(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBytes(String parameterName, byte[] val) throws SQLException {
        try {
            delegate2.setBytes(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setDate(String parameterName, Date val) throws SQLException {
        try {
            delegate2.setDate(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setDate(String parameterName, Date val, Calendar cal) throws SQLException {
        try {
            delegate2.setDate(parameterName, val, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setTimestamp(String parameterName, Timestamp val) throws SQLException {
        try {
            delegate2.setTimestamp(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setTimestamp(String parameterName, Timestamp val, Calendar cal) throws SQLException {
        try {
            delegate2.setTimestamp(parameterName, val, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The driver reads val as needed, at the latest during execution, so the stream must stay open
     * until then. valLength is the number of bytes to take, and this wrapper neither reads nor
     * closes the stream.
     */
    public void setAsciiStream(String parameterName, InputStream val, int valLength) throws SQLException {
        try {
            delegate2.setAsciiStream(parameterName, val, valLength);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBinaryStream(String parameterName, InputStream val, int valLength) throws SQLException {
        try {
            delegate2.setBinaryStream(parameterName, val, valLength);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * targetSqlType is the java.sql.Types code the driver converts val to before sending.
     */
    public void setObject(String parameterName, Object val, int targetSqlType)
            throws SQLException {
        try {
            delegate2.setObject(parameterName, val, targetSqlType);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Without a target type, the driver infers the SQL type from val's Java class.
     */
    public void setObject(String parameterName, Object val) throws SQLException {
        try {
            delegate2.setObject(parameterName, val);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * For DECIMAL or NUMERIC targets, scale sets the digits after the decimal point; for
     * InputStream or Reader values it gives the length of the data.
     */
    public void setObject(String parameterName, Object val, int targetSqlType, int scale)
            throws SQLException {
        try {
            delegate2.setObject(parameterName, val, targetSqlType, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * length counts characters from the Reader, not bytes. An int-length form like this one exists
     * alongside the long-length form further down.
     */
    public void setCharacterStream(String parameterName, Reader val, int length) throws SQLException {
        try {
            delegate2.setCharacterStream(parameterName, val, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Named registration mirrors the index overloads: typeName for named types, scale for NUMERIC
     * or DECIMAL, and neither for the rest. Each must precede execution.
     */
    public void registerOutParameter(String parameterName, int sqlType, String typeName)
            throws SQLException {
        try {
            delegate2.registerOutParameter(parameterName, sqlType, typeName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale)
            throws SQLException {
        try {
            delegate2.registerOutParameter(parameterName, sqlType, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void registerOutParameter(String parameterName, int sqlType)
            throws SQLException {
        try {
            delegate2.registerOutParameter(parameterName, sqlType);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        try {
            return delegate2.getTimestamp(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        try {
            return delegate2.getTimestamp(parameterName, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getInt(String parameterName) throws SQLException {
        try {
            return delegate2.getInt(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public long getLong(String parameterName) throws SQLException {
        try {
            return delegate2.getLong(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public float getFloat(String parameterName) throws SQLException {
        try {
            return delegate2.getFloat(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns the driver's RowId for a ROWID OUT parameter, or null for SQL NULL.
     */
    public RowId getRowId(int parameterIndex) throws SQLException {
        try {
            return delegate2.getRowId(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public RowId getRowId(String parameterName) throws SQLException {
        try {
            return delegate2.getRowId(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        try {
            delegate2.setRowId(parameterName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * N-variant setters such as this one send national character data, which the driver may
     * convert to the database's national character set.
     */
    public void setNString(String parameterName, String value) throws SQLException {
        try {
            delegate2.setNString(parameterName, value);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * length is a long here, so the size given may exceed what the int-length stream setters above
     * can express.
     */
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        try {
            delegate2.setNCharacterStream(parameterName, value, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        try {
            delegate2.setNClob(parameterName, value);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Reader-based setClob sends length characters as CLOB data; the wrapper neither reads nor
     * closes reader.
     */
    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        try {
            delegate2.setClob(parameterName, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Same as setClob above, but for InputStream and BLOB data, with length counting bytes.
     */
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        try {
            delegate2.setBlob(parameterName, inputStream, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        try {
            delegate2.setNClob(parameterName, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public NClob getNClob(int parameterIndex) throws SQLException {
        try {
            return delegate2.getNClob(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public NClob getNClob(String parameterName) throws SQLException {
        try {
            return delegate2.getNClob(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * xmlObject is passed to the driver, which reads its content; nothing here reads it.
     */
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        try {
            delegate2.setSQLXML(parameterName, xmlObject);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        try {
            return delegate2.getSQLXML(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        try {
            return delegate2.getSQLXML(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns national character data as a String, or null for SQL NULL.
     */
    public String getNString(int parameterIndex) throws SQLException {
        try {
            return delegate2.getNString(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public String getNString(String parameterName) throws SQLException {
        try {
            return delegate2.getNString(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns the driver's Reader over a national character OUT value, unwrapped.
     */
    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        try {
            return delegate2.getNCharacterStream(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        try {
            return delegate2.getNCharacterStream(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        try {
            return delegate2.getCharacterStream(parameterIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        try {
            return delegate2.getCharacterStream(parameterName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Binds an existing Blob object by name, as opposed to the stream forms that build one from
     * data.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException {
        try {
            delegate2.setBlob(parameterName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        try {
            delegate2.setClob(parameterName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Long-length stream setters: length is in bytes for ascii and binary streams, and in
     * characters for Readers.
     */
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        try {
            delegate2.setAsciiStream(parameterName, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        try {
            delegate2.setBinaryStream(parameterName, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        try {
            delegate2.setCharacterStream(parameterName, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * No-length stream setters: the driver reads until the end of the stream, so the caller must
     * supply a stream that ends.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        try {
            delegate2.setAsciiStream(parameterName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        try {
            delegate2.setBinaryStream(parameterName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        try {
            delegate2.setCharacterStream(parameterName, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        try {
            delegate2.setNCharacterStream(parameterName, value);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Reader and InputStream LOB setters without a length likewise read to the end of their input.
     */
    public void setClob(String parameterName, Reader reader) throws SQLException {
        try {
            delegate2.setClob(parameterName, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        try {
            delegate2.setBlob(parameterName, inputStream);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        try {
            delegate2.setNClob(parameterName, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Converts the OUT value to type; the driver decides which conversions it supports and raises
     * an SQLException for the rest.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        try {
            return delegate2.getObject(parameterIndex, type);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Named counterpart of the typed getObject, with the same conversion rule.
     */
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        try {
            return delegate2.getObject(parameterName, type);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }
}
