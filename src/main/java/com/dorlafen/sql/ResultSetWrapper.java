/*
 * Presents a driver's ResultSet under the JDBC ResultSet interface while routing its failures to a
 * ConnectionWrapper. Every method except getStatement passes its arguments unchanged to the held
 * result set and returns that result set's answer unchanged. The only added behaviour is in the
 * catch blocks: each hands the caught exception to handleError, which calls owner.reportError, and
 * then rethrows the same object. The three fields are set once by the constructor and shared by
 * all methods, so cursor position, pending row updates and warnings all live in the wrapped result
 * set, not here. getStatement is the one method that answers from this class's own state instead
 * of delegating.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps a result set of a wrapped statement: every SQLException of a delegated call is passed to
 * the owner connection's error listener and then rethrown, and getStatement returns the wrapper
 * statement.
 */
public class ResultSetWrapper implements ResultSet {

    /**
     * The driver's result set that receives every call except getStatement. It is private and
     * assigned only in the constructor, so all cursor, update and warning state belongs to this
     * one object for the wrapper's whole life.
     */
    private ResultSet resultSet;

    /**
     * Connection wrapper whose reportError receives each caught SQLException. It must be non-null
     * whenever a delegated call can fail: handleError dereferences it, and a NullPointerException
     * raised there would replace the SQLException the caller expects.
     */
    private ConnectionWrapper owner;

    /**
     * Object returned by getStatement in place of the statement the driver's result set would
     * name. It is stored as given, so a null passed to the constructor makes getStatement return
     * null.
     */
    private Statement statement;

    /**
     * Stores the three references as passed, with no checks or copies. Nothing is opened or read
     * here, so construction itself cannot fail, and the first contact with the driver happens on
     * the first delegated call.
     */
    public ResultSetWrapper(ResultSet resultSet, ConnectionWrapper owner, Statement statement) {
        this.resultSet = resultSet;
        this.owner = owner;
        this.statement = statement;
    }

    /**
     * Shared error hook for every catch block. It forwards the exception to the owner and returns
     * normally, leaving the rethrow to the caller. Because it runs before the throw, the owner
     * sees the failure before the application does. If reportError itself throws an unchecked
     * exception, that exception escapes in place of the original SQLException.
     */
    private void handleError(SQLException e) {
        owner.reportError(e);
    }

    /**
     * Advances the wrapped cursor. The wrapper holds no row state, so the false that signals the
     * end of the rows comes straight from the driver, and the next getter reads whatever row the
     * driver now stands on.
     */
    public boolean next() throws SQLException {
        try {
            // Only SQLException is caught around this call. A RuntimeException thrown by the
            // driver passes straight through and is never reported to the owner; every other
            // method follows the same pattern.
            return resultSet.next();
        } catch (SQLException e) {
            // Reporting comes before the rethrow. Moving it after the throw would make it
            // unreachable, and dropping it would leave the owner unaware of the failure.
            handleError(e);
            // Rethrowing e itself, rather than a new exception, keeps its SQLState, vendor error
            // code, chained next exceptions and stack trace intact for the caller.
            throw e;
        }
    }

    /**
     * Closing failures are reported like any other. None of the three fields is cleared
     * afterwards, so later calls still reach the closed driver result set, and any exception they
     * raise takes the same reporting path.
     */
    public void close() throws SQLException {
        try {
            resultSet.close();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Answers for the last column read on the wrapped result set. Every getter here delegates to
     * that same object, so a wrapper getInt followed by this call reports on that getInt. For
     * example, a SQL NULL integer yields 0 from getInt and then true here.
     */
    public boolean wasNull() throws SQLException {
        try {
            return resultSet.wasNull();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Column indexes pass through unchanged and keep JDBC's 1-based numbering, so the first column
     * is 1. No range check is done here: the driver judges any index, and whatever SQLException it
     * raises is reported.
     */
    public String getString(int columnIndex) throws SQLException {
        try {
            return resultSet.getString(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Primitive getters return the driver's value directly. A SQL NULL comes back as false here
     * and as 0 in the numeric getters below, and only the wasNull call above can tell it apart
     * from a real value.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        try {
            return resultSet.getBoolean(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public byte getByte(int columnIndex) throws SQLException {
        try {
            return resultSet.getByte(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public short getShort(int columnIndex) throws SQLException {
        try {
            return resultSet.getShort(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * No narrowing or widening happens in the wrapper. The int returned is exactly the driver's
     * conversion of the column value, so overflow or conversion failures surface as the driver
     * decides.
     */
    public int getInt(int columnIndex) throws SQLException {
        try {
            return resultSet.getInt(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public long getLong(int columnIndex) throws SQLException {
        try {
            return resultSet.getLong(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public float getFloat(int columnIndex) throws SQLException {
        try {
            return resultSet.getFloat(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Conversion from the column's SQL type to double is performed by the driver. The wrapper adds
     * no rounding of its own, so the value matches an unwrapped call bit for bit.
     */
    public double getDouble(int columnIndex) throws SQLException {
        try {
            return resultSet.getDouble(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The scale argument is passed untouched. For example, scale 2 asks the driver for two
     * fractional digits, and the rounding rule applied to a longer stored value is the driver's,
     * not this wrapper's.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        try {
            return resultSet.getBigDecimal(columnIndex, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The array returned is the one the driver hands back. The wrapper neither copies nor inspects
     * it, so any sharing between calls is governed by the driver.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        try {
            return resultSet.getBytes(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Without a Calendar, the driver's default time-zone handling applies. The Calendar overloads
     * further down forward the caller's calendar instead.
     */
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        try {
            return resultSet.getDate(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Time getTime(int columnIndex) throws SQLException {
        try {
            return resultSet.getTime(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        try {
            return resultSet.getTimestamp(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returned streams are driver objects, not wrapped ones. IOExceptions raised while reading
     * them never pass through handleError; only a SQLException from obtaining the stream is
     * reported.
     */
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
        try {
            return resultSet.getAsciiStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Forwarded like every other getter. The wrapper adds no character conversion of its own, so
     * the bytes seen are exactly the driver's.
     */
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        try {
            return resultSet.getUnicodeStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
        try {
            return resultSet.getBinaryStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Label overloads forward the label text exactly as given. Case rules and duplicate labels are
     * resolved by the driver, so two columns with the same label resolve just as they would on the
     * unwrapped result set.
     */
    public String getString(String columnLabel) throws SQLException {
        try {
            return resultSet.getString(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        try {
            return resultSet.getBoolean(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public byte getByte(String columnLabel) throws SQLException {
        try {
            return resultSet.getByte(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public short getShort(String columnLabel) throws SQLException {
        try {
            return resultSet.getShort(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getInt(String columnLabel) throws SQLException {
        try {
            return resultSet.getInt(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public long getLong(String columnLabel) throws SQLException {
        try {
            return resultSet.getLong(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public float getFloat(String columnLabel) throws SQLException {
        try {
            return resultSet.getFloat(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public double getDouble(String columnLabel) throws SQLException {
        try {
            return resultSet.getDouble(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        try {
            return resultSet.getBigDecimal(columnLabel, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        try {
            return resultSet.getBytes(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Date getDate(String columnLabel) throws SQLException {
        try {
            return resultSet.getDate(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Time getTime(String columnLabel) throws SQLException {
        try {
            return resultSet.getTime(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException {
        try {
            return resultSet.getTimestamp(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException {
        try {
            return resultSet.getAsciiStream(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException {
        try {
            return resultSet.getUnicodeStream(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
        try {
            return resultSet.getBinaryStream(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The warning chain returned belongs to the driver's result set. Warnings are never passed to
     * the owner, because only thrown SQLExceptions reach handleError.
     */
    public SQLWarning getWarnings() throws SQLException {
        try {
            return resultSet.getWarnings();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Clears the driver's warning chain. The wrapper holds no warnings of its own, so after this
     * call getWarnings reflects only warnings raised later.
     */
    public void clearWarnings() throws SQLException {
        try {
            resultSet.clearWarnings();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public String getCursorName() throws SQLException {
        try {
            return resultSet.getCursorName();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The metadata object is returned unwrapped. SQLExceptions raised by its own methods therefore
     * bypass the owner; only a failure while fetching it is reported.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            return resultSet.getMetaData();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The Java type chosen for the column value is the driver's mapping. Nothing is converted or
     * wrapped here, so a LOB or array value comes back as the driver's own object.
     */
    public Object getObject(int columnIndex) throws SQLException {
        try {
            return resultSet.getObject(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Object getObject(String columnLabel) throws SQLException {
        try {
            return resultSet.getObject(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Maps a label to the 1-based index used by the int overloads. Both kinds of overload then
     * address the same column on the same underlying result set.
     */
    public int findColumn(String columnLabel) throws SQLException {
        try {
            return resultSet.findColumn(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Readers returned here are also the driver's own objects. Under JDBC, a stream value should
     * be consumed before the next getter or cursor move, and this wrapper adds no buffering that
     * would relax that rule.
     */
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
        try {
            return resultSet.getCharacterStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException {
        try {
            return resultSet.getCharacterStream(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Unlike the scale overload above, precision and scale here come from the column as the driver
     * reports them.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        try {
            return resultSet.getBigDecimal(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        try {
            return resultSet.getBigDecimal(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Cursor queries read the same cursor that next, first, absolute and the other moves change.
     * No position is cached here, so if another holder uses the driver's result set directly, the
     * answers from these methods shift too.
     */
    public boolean isBeforeFirst() throws SQLException {
        try {
            return resultSet.isBeforeFirst();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean isAfterLast() throws SQLException {
        try {
            return resultSet.isAfterLast();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean isFirst() throws SQLException {
        try {
            return resultSet.isFirst();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean isLast() throws SQLException {
        try {
            return resultSet.isLast();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Scrolling moves need a scrollable result set. On a forward-only one, JDBC has the driver
     * throw, and that refusal is reported like any other error.
     */
    public void beforeFirst() throws SQLException {
        try {
            resultSet.beforeFirst();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void afterLast() throws SQLException {
        try {
            resultSet.afterLast();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The boolean comes from the driver. Under JDBC it is false when the result set has no rows,
     * and it is not cached for later calls.
     */
    public boolean first() throws SQLException {
        try {
            return resultSet.first();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean last() throws SQLException {
        try {
            return resultSet.last();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Row numbers are 1-based and come from the driver. Under JDBC, 0 means there is no current
     * row, for example before the first row or after the last.
     */
    public int getRow() throws SQLException {
        try {
            return resultSet.getRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The row argument keeps its JDBC meaning: positive values count from the start and negative
     * values from the end. So absolute(1) is the first row, absolute(-1) the last, and nothing is
     * adjusted here.
     */
    public boolean absolute( int row ) throws SQLException {
        try {
            return resultSet.absolute(row);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Moves by the given count from the current row. For example, relative(-2) from row 5 lands on
     * row 3, and relative(0) leaves the cursor where it is.
     */
    public boolean relative( int rows ) throws SQLException {
        try {
            return resultSet.relative(rows);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean previous() throws SQLException {
        try {
            return resultSet.previous();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The direction is a hint forwarded unchanged. getFetchDirection below asks the driver, so it
     * reflects what the driver kept rather than what was passed.
     */
    public void setFetchDirection(int direction) throws SQLException {
        try {
            resultSet.setFetchDirection(direction);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return resultSet.getFetchDirection();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The row count is a hint to the driver. Under JDBC, 0 lets the driver choose its own size,
     * and a negative count is rejected with a SQLException that is then reported here.
     */
    public void setFetchSize(int rows) throws SQLException {
        try {
            resultSet.setFetchSize(rows);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getFetchSize() throws SQLException {
        try {
            return resultSet.getFetchSize();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Type and concurrency describe the driver's result set. They decide whether the scrolling
     * moves above and the updater methods below can succeed.
     */
    public int getType() throws SQLException {
        try {
            return resultSet.getType();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getConcurrency() throws SQLException {
        try {
            return resultSet.getConcurrency();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Detection of updated, inserted or deleted rows is left to the driver. The wrapper records
     * none of the updateRow, insertRow or deleteRow calls it forwards.
     */
    public boolean rowUpdated() throws SQLException {
        try {
            return resultSet.rowUpdated();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean rowInserted() throws SQLException {
        try {
            return resultSet.rowInserted();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean rowDeleted() throws SQLException {
        try {
            return resultSet.rowDeleted();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Updater methods change only the current row or the insert row of the driver's result set.
     * Under JDBC, nothing reaches the database until updateRow or insertRow, so a failure reported
     * here concerns the updater call itself.
     */
    public void updateNull(int columnIndex) throws SQLException {
        try {
            resultSet.updateNull(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        try {
            resultSet.updateBoolean(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        try {
            resultSet.updateByte(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        try {
            resultSet.updateShort(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        try {
            resultSet.updateInt(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        try {
            resultSet.updateLong(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        try {
            resultSet.updateFloat(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        try {
            resultSet.updateDouble(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        try {
            resultSet.updateBigDecimal(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * A null String is passed through as is. Whether it becomes a SQL NULL or an error is decided
     * by the driver.
     */
    public void updateString(int columnIndex, String x) throws SQLException {
        try {
            resultSet.updateString(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        try {
            resultSet.updateBytes(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        try {
            resultSet.updateDate(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        try {
            resultSet.updateTime(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        try {
            resultSet.updateTimestamp(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The int length goes to the driver's int overload. The long-length overloads further down are
     * separate methods that forward a long, so no conversion between the two kinds happens here.
     */
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        try {
            resultSet.updateAsciiStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        try {
            resultSet.updateBinaryStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
        try {
            resultSet.updateCharacterStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The third argument is passed as given. The driver reads it as a scale for decimal values or
     * as a length for stream and reader values.
     */
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        try {
            resultSet.updateObject(columnIndex, x, scaleOrLength);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        try {
            resultSet.updateObject(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNull(String columnLabel) throws SQLException {
        try {
            resultSet.updateNull(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        try {
            resultSet.updateBoolean(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        try {
            resultSet.updateByte(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        try {
            resultSet.updateShort(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        try {
            resultSet.updateInt(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        try {
            resultSet.updateLong(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        try {
            resultSet.updateFloat(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        try {
            resultSet.updateDouble(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        try {
            resultSet.updateBigDecimal(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        try {
            resultSet.updateString(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        try {
            resultSet.updateBytes(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
        try {
            resultSet.updateDate(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException {
        try {
            resultSet.updateTime(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException {
        try {
            resultSet.updateTimestamp(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        try {
            resultSet.updateAsciiStream(columnLabel, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        try {
            resultSet.updateBinaryStream(columnLabel, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException {
        try {
            resultSet.updateCharacterStream(columnLabel, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        try {
            resultSet.updateObject(columnLabel, x, scaleOrLength);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        try {
            resultSet.updateObject(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Must follow moveToInsertRow and the updater calls that fill the insert row. That order is
     * enforced by the driver, which reports misuse as a SQLException that is then routed to the
     * owner.
     */
    public void insertRow() throws SQLException {
        try {
            resultSet.insertRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Sends the pending updater values of the current row to the database. Calling
     * cancelRowUpdates before this instead discards those values.
     */
    public void updateRow() throws SQLException {
        try {
            resultSet.updateRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Deletes the current row through the driver. Whether the cursor then sees a gap or a removed
     * row depends on the driver and the result set type.
     */
    public void deleteRow() throws SQLException {
        try {
            resultSet.deleteRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Under JDBC, refreshing after updater calls but before updateRow loses those pending changes.
     * The wrapper keeps no copy it could restore them from.
     */
    public void refreshRow() throws SQLException {
        try {
            resultSet.refreshRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Discards only the updater values not yet sent with updateRow. Rows already written are
     * unaffected.
     */
    public void cancelRowUpdates() throws SQLException {
        try {
            resultSet.cancelRowUpdates();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The usual sequence is moveToInsertRow, then updater calls, then insertRow, then
     * moveToCurrentRow. The wrapper tracks none of these steps; the driver's result set holds all
     * of that state.
     */
    public void moveToInsertRow() throws SQLException {
        try {
            resultSet.moveToInsertRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns the cursor to the row it occupied before moveToInsertRow. Under JDBC this has no
     * effect when the cursor is not on the insert row.
     */
    public void moveToCurrentRow() throws SQLException {
        try {
            resultSet.moveToCurrentRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Answered from the stored field with no try block, since no driver call is made and nothing
     * here can throw a SQLException. The driver's own statement stays hidden, so code that walks
     * from a result set back to its statement stays inside the wrapper layer.
     */
    public Statement getStatement() throws SQLException {
        return statement;
    }

    /**
     * The type map is passed through as given. The wrapper does not merge it with any
     * connection-level map, so the driver alone decides which map entries apply.
     */
    public Object getObject(int columnIndex, java.util.Map<String,Class<?>> map) throws SQLException {
        try {
            return resultSet.getObject(columnIndex, map);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Ref getRef(int columnIndex) throws SQLException {
        try {
            return resultSet.getRef(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * LOB objects are the driver's own, so SQLExceptions raised by their methods are not reported
     * to the owner. How long they stay valid follows the driver's rules.
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        try {
            return resultSet.getBlob(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Clob getClob(int columnIndex) throws SQLException {
        try {
            return resultSet.getClob(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Array getArray(int columnIndex) throws SQLException {
        try {
            return resultSet.getArray(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Object getObject(String columnLabel, java.util.Map<String,Class<?>> map) throws SQLException {
        try {
            return resultSet.getObject(columnLabel, map);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Ref getRef(String columnLabel) throws SQLException {
        try {
            return resultSet.getRef(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        try {
            return resultSet.getBlob(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Clob getClob(String columnLabel) throws SQLException {
        try {
            return resultSet.getClob(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Array getArray(String columnLabel) throws SQLException {
        try {
            return resultSet.getArray(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The calendar is forwarded untouched, and the driver uses its time zone to build the value.
     * For example, a calendar set to UTC yields a date built in UTC rather than in the driver's
     * default zone.
     */
    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
        try {
            return resultSet.getDate(columnIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Date getDate(String columnLabel, Calendar cal) throws SQLException {
        try {
            return resultSet.getDate(columnLabel, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Time getTime(int columnIndex, Calendar cal) throws SQLException {
        try {
            return resultSet.getTime(columnIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Time getTime(String columnLabel, Calendar cal) throws SQLException {
        try {
            return resultSet.getTime(columnLabel, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        try {
            return resultSet.getTimestamp(columnIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.sql.Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        try {
            return resultSet.getTimestamp(columnLabel, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * A column value the driver cannot turn into a URL fails inside the driver. Its SQLException
     * is reported and rethrown like any other.
     */
    public java.net.URL getURL(int columnIndex) throws SQLException {
        try {
            return resultSet.getURL(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.net.URL getURL(String columnLabel) throws SQLException {
        try {
            return resultSet.getURL(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
        try {
            resultSet.updateRef(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
        try {
            resultSet.updateRef(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The Blob is handed to the driver as is. The wrapper does not check whether it came from this
     * driver or from another source.
     */
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        try {
            resultSet.updateBlob(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
        try {
            resultSet.updateBlob(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        try {
            resultSet.updateClob(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
        try {
            resultSet.updateClob(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        try {
            resultSet.updateArray(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
        try {
            resultSet.updateArray(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Row identifiers are driver objects. Their meaning and lifetime are defined by the data
     * source, not by this wrapper.
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        try {
            return resultSet.getRowId(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        try {
            return resultSet.getRowId(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        try {
            resultSet.updateRowId(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        try {
            resultSet.updateRowId(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Under JDBC, holdability decides whether the wrapped cursor survives a commit on the
     * connection. The wrapper forwards the query and adds no rule of its own.
     */
    public int getHoldability() throws SQLException {
        try {
            return resultSet.getHoldability();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Reflects the driver's result set. After close above, this returns the driver's answer,
     * because the wrapper keeps no closed flag of its own.
     */
    public boolean isClosed() throws SQLException {
        try {
            return resultSet.isClosed();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * National-character updaters follow the same path as the plain ones. Any character-set
     * handling is done by the driver.
     */
    public void updateNString(int columnIndex, String nString) throws SQLException {
        try {
            resultSet.updateNString(columnIndex, nString);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        try {
            resultSet.updateNString(columnLabel, nString);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        try {
            resultSet.updateNClob(columnIndex, nClob);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        try {
            resultSet.updateNClob(columnLabel, nClob);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        try {
            return resultSet.getNClob(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        try {
            return resultSet.getNClob(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The SQLXML object is the driver's own. Reading it, or failing to read it, is outside the
     * wrapper's reporting.
     */
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        try {
            return resultSet.getSQLXML(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        try {
            return resultSet.getSQLXML(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        try {
            resultSet.updateSQLXML(columnIndex, xmlObject);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        try {
            resultSet.updateSQLXML(columnLabel, xmlObject);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public String getNString(int columnIndex) throws SQLException {
        try {
            return resultSet.getNString(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public String getNString(String columnLabel) throws SQLException {
        try {
            return resultSet.getNString(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
        try {
            return resultSet.getNCharacterStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
        try {
            return resultSet.getNCharacterStream(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Long-length overloads forward a long unchanged. For example, 3_000_000_000L exceeds
     * Integer.MAX_VALUE and fits only these methods, never the int-length ones above.
     */
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        try {
            resultSet.updateNCharacterStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        try {
            resultSet.updateNCharacterStream(columnLabel, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        try {
            resultSet.updateAsciiStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        try {
            resultSet.updateBinaryStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        try {
            resultSet.updateCharacterStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        try {
            resultSet.updateAsciiStream(columnLabel, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        try {
            resultSet.updateBinaryStream(columnLabel, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        try {
            resultSet.updateCharacterStream(columnLabel, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Stream-backed Blob updates pass the stream and its length straight to the driver. A stream
     * shorter than the given length is handled by the driver, not checked here.
     */
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        try {
            resultSet.updateBlob(columnIndex, inputStream, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        try {
            resultSet.updateBlob(columnLabel, inputStream, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        try {
            resultSet.updateClob(columnIndex, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        try {
            resultSet.updateClob(columnLabel, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        try {
            resultSet.updateNClob(columnIndex, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        try {
            resultSet.updateNClob(columnLabel, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Length-less updaters let the driver read the reader or stream to its end. The wrapper
     * neither measures nor buffers it.
     */
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        try {
            resultSet.updateNCharacterStream(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
        try {
            resultSet.updateNCharacterStream(columnLabel, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
        try {
            resultSet.updateAsciiStream(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
        try {
            resultSet.updateBinaryStream(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        try {
            resultSet.updateCharacterStream(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
        try {
            resultSet.updateAsciiStream(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
        try {
            resultSet.updateBinaryStream(columnLabel, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
        try {
            resultSet.updateCharacterStream(columnLabel, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The InputStream is passed to the driver, which reads it as it needs. An IOException from
     * that stream reaches the caller only in whatever form the driver turns it into.
     */
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        try {
            resultSet.updateBlob(columnIndex, inputStream);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        try {
            resultSet.updateBlob(columnLabel, inputStream);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        try {
            resultSet.updateClob(columnIndex, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        try {
            resultSet.updateClob(columnLabel, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        try {
            resultSet.updateNClob(columnIndex, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        try {
            resultSet.updateNClob(columnLabel, reader);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The requested class goes to the driver, which decides which conversions it supports. T is
     * inferred from the argument, so getObject(1, Long.class) returns a Long.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        try {
            return resultSet.getObject(columnIndex, type);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        try {
            return resultSet.getObject(columnLabel, type);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The question is answered by the driver's result set about itself. This wrapper's own class
     * is not checked, so isWrapperFor(ResultSetWrapper.class) depends entirely on the driver.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            return resultSet.isWrapperFor(iface);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Also delegated, so the result is whatever the driver's result set yields, never this
     * wrapper. Calls made on an object obtained this way skip the owner's error reporting.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return resultSet.unwrap(iface);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }
}
