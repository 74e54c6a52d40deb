/*
 * Implements JDBC callable statements on top of the prepared-statement machinery. At construction
 * each CallStatement parsed from the SQL gets a ParamBinding, a sub-statement built from the
 * procedure's own SQL, stored in the cached statement's paramTable so statements sharing that
 * cache reuse it. When a call runs, callProcedure copies the caller's argument slots into the
 * sub-statement's row, executes it, and copies the values back, so OUT parameters land in this
 * statement's parameter row. Getters read that row through getColumnValue, which also records the
 * last value for wasNull. Every name-based setter and getter resolves the name to an index first
 * and then calls the index form.
 */
package com.dorlafen.sql;

import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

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

public class CallableStatementImpl extends PreparedStatementImpl
  implements CallableStatement
{
  /**
   * Value most recently read by getColumnValue; wasNull reports on it, and close clears it.
   */
  private Object lastValue = null;

  public CallableStatementImpl(AbstractConnection paramAbstractConnection, String paramString, int paramInt1, int paramInt2, int paramInt3)
    throws SQLException
  {
    super(paramAbstractConnection, paramString, paramInt1, paramInt2, paramInt3, null);
    // procedure bindings are prepared only once per cached statement
    if ((this.cachedStatement.paramTable != null) && (this.cachedStatement.paramTable.getCount() != 0)) {
      return;
    }
    // Created with capacity 32 and a case-folding key flag. Procedure calls are then looked up by
    // their CallStatement.
    if (this.cachedStatement.paramTable == null)
      this.cachedStatement.paramTable = new CaseFoldHashMap(32, true);
    // Only CallStatement entries in the parsed statement list get a binding; other statement kinds
    // are skipped.
    for (int i = 0; i < this.cachedStatement.statements.length; ++i)
      if ((this.cachedStatement.statements[i] instanceof CallStatement))
        prepareParameter((CallStatement)this.cachedStatement.statements[i]);
  }

  /**
   * Name lookup is done by the shared cached statement, so all named overloads below resolve names
   * the same way before calling their index form.
   */
  protected int getParameterIndex(String paramString)
    throws SQLException
  {
    return this.cachedStatement.findParamIndex(paramString);
  }

  private void prepareParameter(CallStatement paramCallStatement) throws SQLException {
    // Procedure metadata is looked up by the call's name in the connection's current catalog, with
    // no schema given.
    ProcedureMetadata localProcedureMetadata = this.connection.getProcedure(this.connection.getCatalog(), null, paramCallStatement.name);
    // The declared parameter count must equal the number of columns in the call, otherwise the
    // statement cannot be created; for example, a two-parameter procedure called with three
    // arguments fails here.
    if (localProcedureMetadata.getParamCount() != paramCallStatement.getColumnCount())
      throw SQLState.SQLException("Call Stored procedure with wrong parameter count.", 270337);
    // The binding wraps a sub-statement built from the procedure's callSql, and it is keyed by the
    // CallStatement object itself.
    ParamBinding localParamBinding = new ParamBinding(this.connection, this, localProcedureMetadata.callSql);
    this.cachedStatement.paramTable.put(paramCallStatement, localParamBinding);
  }

  /**
   * Runs one procedure call against the current parameter row and returns what the sub-statement's
   * execution returned.
   */
  protected Object callProcedure(CallStatement paramCallStatement, int paramInt)
    throws SQLException
  {
    ParamBinding localParamBinding = (ParamBinding)this.cachedStatement.paramTable.get(paramCallStatement);
    Object localObject;
    int i;
    if (paramCallStatement.arguments != null) {
      // The call's arguments occupy consecutive slots of this statement's current row, starting at
      // the first argument's index.
      i = paramCallStatement.arguments[0].getIndex();
      // The sub-statement's first parameter is set to null through its normal setter before its
      // row is overwritten directly.
      localParamBinding.subPS.setObject(1, null);
      // Row 0 of the sub-statement is filled from this statement's current row, with byte and
      // object forms copied side by side; for example, a first-argument index of 4 and a sub-row
      // width of 3 copies slots 4, 5 and 6 into slots 0, 1 and 2.
      for (int j = 0; j < localParamBinding.subPS.cachedStatement.cursor.byteRows[0].length; ++j) {
        localParamBinding.subPS.cachedStatement.cursor.byteRows[0][j] = this.cachedStatement.cursor.byteRows[this.cachedStatement.cursor.index][(i + j)];
        localParamBinding.subPS.cachedStatement.cursor.objectRows[0][j] = this.cachedStatement.cursor.objectRows[this.cachedStatement.cursor.index][(i + j)];
      }
    }
    localObject = this.connection.executeStatement(localParamBinding.subPS, paramInt, localParamBinding.subPS.cachedStatement, null, null);
    // After execution only the object values are copied back into the same slots, which is how OUT
    // parameter values reach this statement's getters.
    if (paramCallStatement.arguments != null) {
      i = paramCallStatement.arguments[0].getIndex();
      for (int j = 0; j < localParamBinding.subPS.cachedStatement.cursor.byteRows[0].length; ++j) {
        this.cachedStatement.cursor.objectRows[this.cachedStatement.cursor.index][(i + j)] = localParamBinding.subPS.cachedStatement.cursor.objectRows[0][j];
      }
    }

    // When the call has a return parameter, the execution result is stored in that slot of the
    // current row as well as being returned.
    if (paramCallStatement.returnParameter != null) {
      i = paramCallStatement.returnParameter.getIndex();
      this.cachedStatement.cursor.objectRows[this.cachedStatement.cursor.index][i] = localObject;
    }
    return localObject;
  }

  public void close()
    throws SQLException
  {
    // The superclass is closed first; clearing lastValue afterwards makes wasNull return true on a
    // closed statement.
    super.close();
    this.lastValue = null;
  }

  protected Object getColumnValue(int paramInt) throws SQLException {
    try {
      // Parameter indexes are 1-based, so index 3 reads array element 2. If the exception comes
      // from the array access, the assignment never happens and lastValue keeps its previous
      // value.
      this.lastValue = getParameterValues()[(paramInt - 1)];
      return this.lastValue;
    } catch (NullPointerException localNullPointerException) {
      // A NullPointerException here means no parameter row is available.
      throw SQLState.SQLException("Please move the cursor to a data row first!", 139264);
    }
    catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
      // Index 0 becomes element -1 and is reported here as "Invalid column index: 0".
      throw SQLState.SQLException("Invalid column index: " + paramInt, 139299);
    }
  }

  /**
   * Only marks the parameter as set so that execution accepts it; the SQL type passed in is not
   * stored.
   */
  public void registerOutParameter(int paramInt1, int paramInt2)
    throws SQLException
  {
    markParameterSet(paramInt1);
  }

  /**
   * The scale argument is dropped and the two-argument form is used.
   */
  public void registerOutParameter(int paramInt1, int paramInt2, int paramInt3)
    throws SQLException
  {
    registerOutParameter(paramInt1, paramInt2);
  }

  /**
   * Answers for the raw value read last, not for the converted result; for example, getInt on a
   * null parameter returns whatever the converter yields, and wasNull then returns true.
   */
  public boolean wasNull()
    throws SQLException
  {
    return this.lastValue == null;
  }

  public String getString(int paramInt)
    throws SQLException
  {
    return ValueConverter.toStringValue(getColumnValue(paramInt), getConversionContext());
  }

  public boolean getBoolean(int paramInt)
    throws SQLException
  {
    return ValueConverter.toBoolean(getColumnValue(paramInt));
  }

  public byte getByte(int paramInt)
    throws SQLException
  {
    return ValueConverter.toByte(getColumnValue(paramInt), getConversionContext());
  }

  public short getShort(int paramInt)
    throws SQLException
  {
    return ValueConverter.toShort(getColumnValue(paramInt), getConversionContext());
  }

  public int getInt(int paramInt)
    throws SQLException
  {
    return ValueConverter.toInt(getColumnValue(paramInt), getConversionContext());
  }

  public long getLong(int paramInt)
    throws SQLException
  {
    return ValueConverter.toLong(getColumnValue(paramInt), getConversionContext());
  }

  public float getFloat(int paramInt)
    throws SQLException
  {
    return ValueConverter.toFloat(getColumnValue(paramInt), getConversionContext());
  }

  public double getDouble(int paramInt)
    throws SQLException
  {
    // Unlike the other numeric getters, this conversion takes an extra argument, passed as null.
    return ValueConverter.toDouble(getColumnValue(paramInt), getConversionContext(), null);
  }

  /**
   * The scale argument is handed to the converter along with the raw value.
   */
  public BigDecimal getBigDecimal(int paramInt1, int paramInt2)
    throws SQLException
  {
    return ValueConverter.toScaledBigDecimal(getColumnValue(paramInt1), paramInt2, getConversionContext());
  }

  public byte[] getBytes(int paramInt)
    throws SQLException
  {
    return ValueConverter.toBytes(getColumnValue(paramInt), getConversionContext());
  }

  /**
   * The index-only date and time getters use the statement's default calendar and delegate to the
   * calendar overloads.
   */
  public Date getDate(int paramInt)
    throws SQLException
  {
    return getDate(paramInt, getDefaultCalendar());
  }

  public Time getTime(int paramInt)
    throws SQLException
  {
    return getTime(paramInt, getDefaultCalendar());
  }

  public Timestamp getTimestamp(int paramInt)
    throws SQLException
  {
    return getTimestamp(paramInt, getDefaultCalendar());
  }

  public Object getObject(int paramInt)
    throws SQLException
  {
    return getColumnValue(paramInt);
  }

  public Timestamp getTimestamp(int paramInt, Calendar paramCalendar) throws SQLException
  {
    return ValueConverter.toSqlTimestamp(getColumnValue(paramInt), paramCalendar, getConversionContext(), null, true);
  }

  public Date getDate(int paramInt, Calendar paramCalendar)
    throws SQLException
  {
    return ValueConverter.toSqlDate(getColumnValue(paramInt), paramCalendar, getConversionContext(), null, true);
  }

  public Time getTime(int paramInt, Calendar paramCalendar)
    throws SQLException
  {
    return ValueConverter.toSqlTime(getColumnValue(paramInt), paramCalendar, getConversionContext(), null, true);
  }

  public void registerOutParameter(int paramInt1, int paramInt2, String paramString)
    throws SQLException
  {
    markParameterSet(paramInt1);
  }

  /**
   * A null value is returned as null. A value that is already an Array is returned as it is, and
   * anything else is rejected with its class name and value in the message, with no conversion
   * tried.
   */
  public Array getArray(int paramInt)
    throws SQLException
  {
    Object localObject = getColumnValue(paramInt);
    if (localObject == null)
      return null;
    if ((localObject instanceof Array))
      return (Array)localObject;
    throw SQLState.SQLException("Failed to get a java.sql.Array object from " + localObject.getClass().getName() + ": " + localObject, 139264);
  }

  public Clob getClob(int paramInt)
    throws SQLException
  {
    return ValueConverter.toClob(getColumnValue(paramInt), getConversionContext());
  }

  public Blob getBlob(int paramInt)
    throws SQLException
  {
    return ValueConverter.toBlob(getColumnValue(paramInt), getConversionContext());
  }

  public Ref getRef(int paramInt)
    throws SQLException
  {
    Object localObject = getColumnValue(paramInt);
    if (localObject == null)
      return null;
    if ((localObject instanceof Ref))
      return (Ref)localObject;
    throw SQLState.SQLException("Failed to get a java.sql.Ref value  from " + localObject.getClass().getName() + ": " + localObject, 139264);
  }

  /**
   * The type map is not read; the raw parameter value is returned as it is.
   */
  public Object getObject(int paramInt, Map paramMap)
    throws SQLException
  {
    return getColumnValue(paramInt);
  }

  public BigDecimal getBigDecimal(int paramInt)
    throws SQLException
  {
    return ValueConverter.toBigDecimal(getColumnValue(paramInt), getConversionContext());
  }

  public void registerOutParameter(String paramString, int paramInt)
    throws SQLException
  {
    registerOutParameter(getParameterIndex(paramString), paramInt);
  }

  public void registerOutParameter(String paramString, int paramInt1, int paramInt2) throws SQLException {
    registerOutParameter(getParameterIndex(paramString), paramInt1, paramInt2);
  }

  public void registerOutParameter(String paramString1, int paramInt, String paramString2) throws SQLException {
    registerOutParameter(getParameterIndex(paramString1), paramInt, paramString2);
  }

  public URL getURL(int paramInt)
    throws SQLException
  {
    return ValueConverter.toUrl(getColumnValue(paramInt), getConversionContext());
  }

  public void setURL(String paramString, URL paramURL) throws SQLException {
    setURL(getParameterIndex(paramString), paramURL);
  }

  public void setNull(String paramString, int paramInt)
    throws SQLException
  {
    setNull(getParameterIndex(paramString), paramInt);
  }

  public void setBoolean(String paramString, boolean paramBoolean) throws SQLException {
    setBoolean(getParameterIndex(paramString), paramBoolean);
  }

  public void setByte(String paramString, byte paramByte) throws SQLException {
    setByte(getParameterIndex(paramString), paramByte);
  }

  public void setShort(String paramString, short paramShort) throws SQLException {
    setShort(getParameterIndex(paramString), paramShort);
  }

  public void setInt(String paramString, int paramInt) throws SQLException {
    setInt(getParameterIndex(paramString), paramInt);
  }

  public void setLong(String paramString, long paramLong) throws SQLException {
    setLong(getParameterIndex(paramString), paramLong);
  }

  public void setFloat(String paramString, float paramFloat) throws SQLException {
    setFloat(getParameterIndex(paramString), paramFloat);
  }

  public void setDouble(String paramString, double paramDouble) throws SQLException {
    setDouble(getParameterIndex(paramString), paramDouble);
  }

  public void setBigDecimal(String paramString, BigDecimal paramBigDecimal) throws SQLException {
    setBigDecimal(getParameterIndex(paramString), paramBigDecimal);
  }

  public void setString(String paramString1, String paramString2) throws SQLException {
    setString(getParameterIndex(paramString1), paramString2);
  }

  public void setBytes(String paramString, byte[] paramArrayOfByte) throws SQLException {
    setBytes(getParameterIndex(paramString), paramArrayOfByte);
  }

  /**
   * Date, time and timestamp setters without a calendar go through the name-and-calendar overloads
   * with the default calendar, and those then resolve the index.
   */
  public void setDate(String paramString, Date paramDate) throws SQLException {
    setDate(paramString, paramDate, getDefaultCalendar());
  }

  public void setTime(String paramString, Time paramTime) throws SQLException {
    setTime(paramString, paramTime, getDefaultCalendar());
  }

  public void setTimestamp(String paramString, Timestamp paramTimestamp) throws SQLException {
    setTimestamp(paramString, paramTimestamp, getDefaultCalendar());
  }

  public void setAsciiStream(String paramString, InputStream paramInputStream, int paramInt) throws SQLException {
    setAsciiStream(getParameterIndex(paramString), paramInputStream, paramInt);
  }

  public void setBinaryStream(String paramString, InputStream paramInputStream, int paramInt) throws SQLException {
    setBinaryStream(getParameterIndex(paramString), paramInputStream, paramInt);
  }

  public void setObject(String paramString, Object paramObject, int paramInt1, int paramInt2) throws SQLException {
    setObject(getParameterIndex(paramString), paramObject, paramInt1, paramInt2);
  }

  public void setObject(String paramString, Object paramObject, int paramInt) throws SQLException {
    setObject(getParameterIndex(paramString), paramObject, paramInt);
  }

  public void setObject(String paramString, Object paramObject) throws SQLException {
    setObject(getParameterIndex(paramString), paramObject);
  }

  public void setCharacterStream(String paramString, Reader paramReader, int paramInt) throws SQLException {
    setCharacterStream(getParameterIndex(paramString), paramReader, paramInt);
  }

  public void setDate(String paramString, Date paramDate, Calendar paramCalendar) throws SQLException {
    setDate(getParameterIndex(paramString), paramDate, paramCalendar);
  }

  public void setTime(String paramString, Time paramTime, Calendar paramCalendar) throws SQLException {
    setTime(getParameterIndex(paramString), paramTime, paramCalendar);
  }

  public void setTimestamp(String paramString, Timestamp paramTimestamp, Calendar paramCalendar) throws SQLException {
    setTimestamp(getParameterIndex(paramString), paramTimestamp, paramCalendar);
  }

  public void setNull(String paramString1, int paramInt, String paramString2) throws SQLException {
    setNull(getParameterIndex(paramString1), paramInt, paramString2);
  }

  /**
   * Named getters resolve the name once and reuse the index getter, so errors from a bad name come
   * from the cached statement's lookup and not from getColumnValue.
   */
  public String getString(String paramString) throws SQLException {
    return getString(getParameterIndex(paramString));
  }

  public boolean getBoolean(String paramString) throws SQLException {
    return getBoolean(getParameterIndex(paramString));
  }

  public byte getByte(String paramString) throws SQLException {
    return getByte(getParameterIndex(paramString));
  }

  public short getShort(String paramString) throws SQLException {
    return getShort(getParameterIndex(paramString));
  }

  public int getInt(String paramString) throws SQLException {
    return getInt(getParameterIndex(paramString));
  }

  public long getLong(String paramString) throws SQLException {
    return getLong(getParameterIndex(paramString));
  }

  public float getFloat(String paramString) throws SQLException {
    return getFloat(getParameterIndex(paramString));
  }

  public double getDouble(String paramString) throws SQLException {
    return getDouble(getParameterIndex(paramString));
  }

  public byte[] getBytes(String paramString) throws SQLException {
    return getBytes(getParameterIndex(paramString));
  }

  public Date getDate(String paramString) throws SQLException {
    return getDate(getParameterIndex(paramString));
  }

  public Time getTime(String paramString) throws SQLException {
    return getTime(getParameterIndex(paramString));
  }

  public Timestamp getTimestamp(String paramString) throws SQLException {
    return getTimestamp(getParameterIndex(paramString));
  }

  public Object getObject(String paramString) throws SQLException {
    return getObject(getParameterIndex(paramString));
  }

  public BigDecimal getBigDecimal(String paramString) throws SQLException {
    return getBigDecimal(getParameterIndex(paramString));
  }

  public Object getObject(String paramString, Map paramMap) throws SQLException {
    return getObject(getParameterIndex(paramString), paramMap);
  }

  public Ref getRef(String paramString) throws SQLException {
    return getRef(getParameterIndex(paramString));
  }

  public Blob getBlob(String paramString) throws SQLException {
    return getBlob(getParameterIndex(paramString));
  }

  public Clob getClob(String paramString) throws SQLException {
    return getClob(getParameterIndex(paramString));
  }

  public Array getArray(String paramString) throws SQLException {
    return getArray(getParameterIndex(paramString));
  }

  public Date getDate(String paramString, Calendar paramCalendar) throws SQLException {
    return getDate(getParameterIndex(paramString), paramCalendar);
  }

  public Time getTime(String paramString, Calendar paramCalendar) throws SQLException {
    return getTime(getParameterIndex(paramString), paramCalendar);
  }

  public Timestamp getTimestamp(String paramString, Calendar paramCalendar) throws SQLException {
    return getTimestamp(getParameterIndex(paramString), paramCalendar);
  }

  public URL getURL(String paramString) throws SQLException {
    return getURL(getParameterIndex(paramString));
  }

  /**
   * Follows the same pattern as getArray: null passes through, an existing RowId is returned, and
   * any other type fails.
   */
  public RowId getRowId(int parameterIndex) throws SQLException {
    Object localObject = getColumnValue(parameterIndex);
    if (localObject == null)
      return null;
    if ((localObject instanceof RowId))
      return (RowId)localObject;
    throw SQLState.SQLException("Failed to get a java.sql.RowId value from " + localObject.getClass().getName() + ": " + localObject, 139264);
  }

  public RowId getRowId(String parameterName) throws SQLException {
    return getRowId(getParameterIndex(parameterName));
  }

  public void setRowId(String parameterName, RowId x) throws SQLException {
    setRowId(getParameterIndex(parameterName), x);
  }

  public void setNString(String parameterName, String value) throws SQLException {
    setNString(getParameterIndex(parameterName), value);
  }

  public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
    setNCharacterStream(getParameterIndex(parameterName), value, length);
  }

  public void setNClob(String parameterName, NClob value) throws SQLException {
    setNClob(getParameterIndex(parameterName), value);
  }

  public void setClob(String parameterName, Reader reader, long length) throws SQLException {
    setClob(getParameterIndex(parameterName), reader, length);
  }

  public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
    setBlob(getParameterIndex(parameterName), inputStream, length);
  }

  public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
    setNClob(getParameterIndex(parameterName), reader, length);
  }

  /**
   * NClob values are only returned when stored as NClob instances; no conversion from other
   * character types is tried here.
   */
  public NClob getNClob(int parameterIndex) throws SQLException {
    Object localObject = getColumnValue(parameterIndex);
    if (localObject == null)
      return null;
    if ((localObject instanceof NClob))
      return (NClob)localObject;
    throw SQLState.SQLException("Failed to get a java.sql.NClob value from " + localObject.getClass().getName() + ": " + localObject, 139264);
  }

  public NClob getNClob(String parameterName) throws SQLException {
    return getNClob(getParameterIndex(parameterName));
  }

  public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
    setSQLXML(getParameterIndex(parameterName), xmlObject);
  }

  public SQLXML getSQLXML(int parameterIndex) throws SQLException {
    Object localObject = getColumnValue(parameterIndex);
    if (localObject == null)
      return null;
    if ((localObject instanceof SQLXML))
      return (SQLXML)localObject;
    throw SQLState.SQLException("Failed to get a java.sql.SQLXML value from " + localObject.getClass().getName() + ": " + localObject, 139264);
  }

  public SQLXML getSQLXML(String parameterName) throws SQLException {
    return getSQLXML(getParameterIndex(parameterName));
  }

  /**
   * National-character strings are read with the same conversion as getString.
   */
  public String getNString(int parameterIndex) throws SQLException {
    return getString(parameterIndex);
  }

  public String getNString(String parameterName) throws SQLException {
    return getNString(getParameterIndex(parameterName));
  }

  /**
   * National-character streams use the same reader conversion as getCharacterStream.
   */
  public Reader getNCharacterStream(int parameterIndex) throws SQLException {
    return getCharacterStream(parameterIndex);
  }

  public Reader getNCharacterStream(String parameterName) throws SQLException {
    return getNCharacterStream(getParameterIndex(parameterName));
  }

  public Reader getCharacterStream(int parameterIndex) throws SQLException {
    return ValueConverter.toReader(getColumnValue(parameterIndex), getConversionContext());
  }

  public Reader getCharacterStream(String parameterName) throws SQLException {
    return getCharacterStream(getParameterIndex(parameterName));
  }

  public void setBlob(String parameterName, Blob x) throws SQLException {
    setBlob(getParameterIndex(parameterName), x);
  }

  public void setClob(String parameterName, Clob x) throws SQLException {
    setClob(getParameterIndex(parameterName), x);
  }

  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
    setAsciiStream(getParameterIndex(parameterName), x, length);
  }

  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    setBinaryStream(getParameterIndex(parameterName), x, length);
  }

  public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    setCharacterStream(getParameterIndex(parameterName), reader, length);
  }

  public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    setAsciiStream(getParameterIndex(parameterName), x);
  }

  public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    setBinaryStream(getParameterIndex(parameterName), x);
  }

  public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    setCharacterStream(getParameterIndex(parameterName), reader);
  }

  public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
    setNCharacterStream(getParameterIndex(parameterName), value);
  }

  public void setClob(String parameterName, Reader reader) throws SQLException {
    setClob(getParameterIndex(parameterName), reader);
  }

  public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
    setBlob(getParameterIndex(parameterName), inputStream);
  }

  public void setNClob(String parameterName, Reader reader) throws SQLException {
    setNClob(getParameterIndex(parameterName), reader);
  }

  /**
   * A null value passes type.cast and is returned as null. A non-null value must already be an
   * instance of the requested class; for example, asking for Integer when a Long is stored throws
   * instead of converting.
   */
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    Object localObject = getColumnValue(parameterIndex);
    if ((localObject == null) || type.isInstance(localObject))
      return type.cast(localObject);
    throw SQLState.SQLException("Failed to get a " + type.getName() + " value from " + localObject.getClass().getName() + ": " + localObject, 139264);
  }

  public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
    return getObject(getParameterIndex(parameterName), type);
  }
}
