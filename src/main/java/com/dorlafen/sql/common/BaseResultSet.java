/*
 * Implements the JDBC ResultSet surface shared by the driver's cursors, and leaves row movement,
 * row counting, concurrency, the text charset and updateObject(int, Object) to subclasses. Every
 * getter by index goes through getValue, which runs checks in a fixed order: first the closed
 * flag, then that the cursor is on a row, then that the 1-based index falls within the visible
 * columns. It then records whether the value is null for wasNull and hands the raw value to a
 * ValueConverter routine with the charset from readChars(). Getters and updaters by label first
 * turn the label into an index with findColumn, whose label-to-position map is built lazily and
 * then cached. Updaters box their value or pass it on unchanged to updateObject(int, Object); only
 * the scaled form changes the value first, and stream lengths are never used. The transient fields
 * are dropped on serialization, so a restored instance has no current row or warnings and rebuilds
 * its label map on the next lookup.
 */
package com.dorlafen.sql.common;

import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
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
 * Base of the driver's result sets: the cursor state (result set type, 0-based row index, current
 * row values), fetch direction, closed flag and warning chain, and the JDBC getters and updaters.
 * A getter reads the value at its column from getCurrentRow() and converts it with the charset
 * of readChars(); an updater hands its value to updateObject(int, Object).
 */
public abstract class BaseResultSet implements ResultSet, Serializable {

    /**
     * ResultSet.TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE.
     */
    protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;

    /**
     * 0-based index of the current row: -1 before the first row, the row count after the last.
     */
    protected int rowIndex = -1;

    /**
     * Values of the current row, null when the cursor is not on a row.
     */
    protected transient Object[] currentRow;

    /**
     * Only stored and returned here; nothing in this class reads it to decide how the cursor
     * moves.
     */
    protected int fetchDirection = ResultSet.FETCH_FORWARD;

    /**
     * Read by checkOpen and isClosed; nothing in this class sets it to true, so closing belongs to
     * the subclass.
     */
    protected boolean closed = false;

    /**
     * Head of the chain that addWarning builds; transient, so a deserialized result set starts
     * with no warnings, and clearWarnings drops the whole chain by nulling the head.
     */
    private transient SQLWarning warnings;

    /**
     * The columns a caller sees; a row may hold more values after them.
     */
    protected ColumnDef[] columns;

    /**
     * Every column of the rows, with the tables they are read from.
     */
    protected ColumnDef[] allColumns;

    /**
     * Column labels to 0-based positions, built on the first lookup by label.
     */
    protected transient IntHashMap columnIndex;

    /**
     * Whether the last value read was SQL NULL.
     */
    private transient boolean lastWasNull;

    /**
     * @return the charset used to turn stored bytes into text, or null for the default
     */
    public abstract String readChars();

    /**
     * @return the values of the current row, or null when the cursor is not on a row
     */
    public Object[] getCurrentRow() {
        // Returns the field itself rather than a copy; every getter reads the row through this
        // method and not the field, so a subclass that overrides it decides which row getValue
        // sees.
        return currentRow;
    }

    public ColumnDef[] getColumns() {
        // Returns the array itself; its length bounds the column indexes getValue accepts and the
        // labels findColumn can resolve.
        return columns;
    }

    public ColumnDef[] getAllColumns() {
        // Returns the array itself; it can be longer than getColumns(), covering values a row
        // holds after the visible columns.
        return allColumns;
    }

    /**
     * Counts the rows of this result set.
     *
     * @param force true to count all rows, even if they have not been read yet
     * @return the number of rows
     * @throws SQLException if any error occurs
     */
    public abstract int countRows(boolean force) throws SQLException;

    public int getType() throws SQLException {
        return resultSetType;
    }

    public void setType(int type) {
        resultSetType = type;
    }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public void setFetchDirection(int direction) throws SQLException {
        fetchDirection = direction;
    }

    /**
     * Unlike the getters, this does not call checkOpen, so it still answers once the result set is
     * closed.
     */
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * @throws SQLException if this result set is closed
     */
    protected void checkOpen() throws SQLException {
        // Every getter reaches this through getValue, and findColumn and getMetaData call it
        // directly, so a closed result set fails before any cursor or column check.
        if (closed) {
            throw SQLState.SQLException("Failed to access a closed resultSet.", 147456);
        }
    }

    /**
     * Does not call checkOpen, so the warnings stay readable after close.
     */
    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    /**
     * Appends a warning to the chain.
     */
    protected void addWarning(SQLWarning warning) {
        // The first warning becomes the head; later ones go through setNextWarning, which in
        // java.sql appends to the end of the existing chain, so warnings keep the order they were
        // added in.
        if (warnings == null) {
            warnings = warning;
        } else {
            warnings.setNextWarning(warning);
        }
    }

    /**
     * Reads the value at a 1-based column of the current row and records whether it was null.
     */
    protected Object getValue(int column) throws SQLException {
        // The closed check comes first, so a closed result set reports that rather than a cursor
        // or column error.
        checkOpen();
        // Read through the method, not the field, so a subclass that overrides getCurrentRow
        // supplies the row.
        Object[] row = getCurrentRow();
        // Null means the cursor is not on a data row, for example before the first or after the
        // last; every getter fails here instead of returning a default.
        if (row == null) {
            throw SQLState.SQLException("Please move the cursor to a data row first.", 139264);
        }
        // Bounded by the visible columns, not by the row length: with 3 visible columns and a row
        // of 5 values, getValue(3) reads row[2] but getValue(4) throws, so trailing values stay
        // hidden from callers.
        if (column < 1 || column > getColumns().length) {
            throw SQLState.SQLException("Invalid column index: " + column, 217346);
        }
        // Converts the 1-based JDBC index to the 0-based array slot, e.g. column 1 reads row[0].
        Object value = row[column - 1];
        // Recorded before any conversion, so wasNull reports whether the stored value was null
        // regardless of what the typed getter then returns for it; a conversion error thrown
        // afterwards still leaves this flag updated.
        lastWasNull = value == null;
        return value;
    }

    /**
     * Reflects only the last getValue that got past its checks; a getter that threw before reading
     * (closed, off a row, bad index) leaves the previous answer in place.
     */
    public boolean wasNull() throws SQLException {
        return lastWasNull;
    }

    /**
     * Looks a column up by its label, ignoring case.
     *
     * @return the 1-based column index
     */
    public int findColumn(String columnLabel) throws SQLException {
        checkOpen();
        // Built on the first label lookup and then reused; because the field is transient it is
        // null again after deserialization and is rebuilt here.
        if (columnIndex == null) {
            columnIndex = ColumnDef.buildIndex(getColumns());
        }
        // A label missing from the map gives a negative position, which becomes the invalid-column
        // error below.
        int i = columnIndex.get(columnLabel);
        if (i < 0) {
            throw SQLState.SQLException("Invalid column name: " + columnLabel, 217346);
        }
        // The map holds 0-based positions; adding 1 gives the JDBC index the by-index getters
        // expect, e.g. a label at position 0 becomes column 1.
        return i + 1;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // The read-only flag comes from getConcurrency(), which a subclass supplies, and only the
        // visible columns are described, so the metadata's column count matches
        // getColumns().length.
        return new ColumnMetaData(getConcurrency() == ResultSet.CONCUR_READ_ONLY, getColumns());
    }

    /**
     * A result set without a statement, such as one built from other result sets, returns null.
     */
    public Statement getStatement() throws SQLException {
        // Subclasses that belong to a statement override this; getHoldability relies on it to
        // choose a holdability.
        return null;
    }

    public int getHoldability() throws SQLException {
        Statement statement = getStatement();
        // Without a statement there is no holdability setting to ask, so CLOSE_CURSORS_AT_COMMIT
        // is reported.
        return statement == null ? ResultSet.CLOSE_CURSORS_AT_COMMIT : statement.getResultSetHoldability();
    }

    public int getFetchSize() throws SQLException {
        // Nothing stores the fetch size, so 0 is reported whatever setFetchSize received.
        return 0;
    }

    public void setFetchSize(int rows) throws SQLException {
        // Zero and positive sizes are accepted and discarded; only a negative size raises an
        // error.
        if (rows < 0) {
            throw SQLState.SQLException("Invalid fetch size: " + rows, 139264);
        }
    }

    /**
     * @return the 1-based number of the current row, 0 when the cursor is not on a row
     */
    public int getRow() throws SQLException {
        // The row number depends on having a current row, not only on rowIndex: with no current
        // row the answer is 0 even when rowIndex holds a position, while rowIndex 4 on a row gives
        // row 5.
        return getCurrentRow() == null ? 0 : rowIndex + 1;
    }

    public boolean isBeforeFirst() throws SQLException {
        // An empty result set is never before first: with rowIndex -1 and countRows(false)
        // returning 0 the answer is false. Passing false asks for a count without forcing unread
        // rows to be counted.
        return rowIndex < 0 && countRows(false) > 0;
    }

    public boolean isFirst() throws SQLException {
        // Requires both index 0 and a current row, so index 0 without a row does not count as
        // first.
        return rowIndex == 0 && getCurrentRow() != null;
    }

    // ---------------------------------------------------------------- getters by column index

    /**
     * Values a caller gets as objects: text held as characters becomes a String, and a memo read
     * from its file (a Clob or Blob) its text or bytes, as a memo read at once.
     */
    public Object getObject(int columnIndex) throws SQLException {
        // Read once; the instanceof checks below decide which conversion, if any, applies, and
        // null falls through all of them unchanged.
        Object value = getValue(columnIndex);
        if (value instanceof char[] || value instanceof StringBuffer || value instanceof Clob) {
            return ValueConverter.toStringValue(value, readChars());
        }
        if (value instanceof Blob) {
            return ValueConverter.toBytes(value, readChars());
        }
        return value;
    }

    public String getString(int columnIndex) throws SQLException {
        // Each typed getter has this shape: getValue does the cursor, column and null bookkeeping,
        // and the ValueConverter routine does the conversion with the charset from readChars().
        return ValueConverter.toStringValue(getValue(columnIndex), readChars());
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        // The boolean conversion is the one typed getter that is given no charset.
        return ValueConverter.toBoolean(getValue(columnIndex));
    }

    public byte getByte(int columnIndex) throws SQLException {
        return ValueConverter.toByte(getValue(columnIndex), readChars());
    }

    public short getShort(int columnIndex) throws SQLException {
        return ValueConverter.toShort(getValue(columnIndex), readChars());
    }

    public int getInt(int columnIndex) throws SQLException {
        return ValueConverter.toInt(getValue(columnIndex), readChars());
    }

    public long getLong(int columnIndex) throws SQLException {
        return ValueConverter.toLong(getValue(columnIndex), readChars());
    }

    public float getFloat(int columnIndex) throws SQLException {
        return ValueConverter.toFloat(getValue(columnIndex), readChars());
    }

    public double getDouble(int columnIndex) throws SQLException {
        return ValueConverter.toDouble(getValue(columnIndex), readChars(), null);
    }

    /**
     * @deprecated as in ResultSet
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return ValueConverter.toScaledBigDecimal(getValue(columnIndex), scale, readChars());
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return ValueConverter.toBigDecimal(getValue(columnIndex), readChars());
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        return ValueConverter.toBytes(getValue(columnIndex), readChars());
    }

    public Date getDate(int columnIndex) throws SQLException {
        return ValueConverter.toSqlDate(getValue(columnIndex), readChars(), null);
    }

    public Time getTime(int columnIndex) throws SQLException {
        return ValueConverter.toSqlTime(getValue(columnIndex), readChars(), null);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return ValueConverter.toSqlTimestamp(getValue(columnIndex), readChars(), null);
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return ValueConverter.toSqlDate(getValue(columnIndex), cal, readChars(), null, false);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return ValueConverter.toSqlTime(getValue(columnIndex), cal, readChars(), null, false);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return ValueConverter.toSqlTimestamp(getValue(columnIndex), cal, readChars(), null, false);
    }

    /**
     * One byte for each character of the text; a Clob (a memo read from its file) gives the bytes
     * stored in its file.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        // A Clob streams its own content; any other value goes through toInputStream with the
        // charset.
        if (value instanceof Clob) {
            return ((Clob) value).getAsciiStream();
        }
        return ValueConverter.toInputStream(value, readChars());
    }

    /**
     * Two bytes, high byte first, for each character of the text.
     *
     * @deprecated as in ResultSet
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return ValueConverter.toAsciiStream(getValue(columnIndex), readChars());
    }

    /** A Blob value (a memo read from its file) is streamed from its file. */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        if (value instanceof Blob) {
            return ((Blob) value).getBinaryStream();
        }
        return ValueConverter.toByteArrayInputStream(value, readChars());
    }

    /** A Clob value (a memo read from its file) is read from its file. */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        Object value = getValue(columnIndex);
        if (value instanceof Clob) {
            return ((Clob) value).getCharacterStream();
        }
        return ValueConverter.toReader(value, readChars());
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        // No separate national-character handling: the N getters return exactly what the plain
        // ones do.
        return getCharacterStream(columnIndex);
    }

    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        return ValueConverter.toBlob(getValue(columnIndex), readChars());
    }

    public Clob getClob(int columnIndex) throws SQLException {
        return ValueConverter.toClob(getValue(columnIndex), readChars());
    }

    public URL getURL(int columnIndex) throws SQLException {
        return ValueConverter.toUrl(getValue(columnIndex), readChars());
    }

    /**
     * There are no user-defined types, so the type map is not used.
     */
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        // The map argument is ignored entirely, so this returns the same object as getObject(int).
        return getObject(columnIndex);
    }

    /**
     * Converts the value to the standard Java class of a JDBC type; null stays null.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Starts from getObject, so a char[], StringBuffer or Clob is already a String and a Blob
        // already a byte[] here; asking for Clob.class with a stored Clob therefore sends that
        // String through toClob rather than returning the original Clob.
        Object value = getObject(columnIndex);
        // type.cast(null) returns null, so a SQL NULL comes back as null for every requested type,
        // the numeric wrappers included.
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        // Read once and reused by whichever branch applies.
        String charSet = readChars();
        Object converted;
        if (type == String.class) {
            converted = ValueConverter.toStringValue(value, charSet);
        } else if (type == Integer.class) {
            converted = ValueConverter.toIntegerObject(value, charSet);
        } else if (type == Long.class) {
            converted = ValueConverter.toLongObject(value, charSet);
        } else if (type == Short.class) {
            // Short and Byte are converted to the primitive and then boxed; e.g. a stored Integer
            // 7 asked for as Short.class becomes Short 7.
            converted = Short.valueOf(ValueConverter.toShort(value, charSet));
        } else if (type == Byte.class) {
            converted = Byte.valueOf(ValueConverter.toByte(value, charSet));
        } else if (type == Double.class) {
            converted = ValueConverter.toDoubleObject(value, charSet, null);
        } else if (type == Float.class) {
            converted = ValueConverter.toFloatObject(value, charSet);
        } else if (type == Boolean.class) {
            converted = ValueConverter.toBooleanObject(value);
        } else if (type == BigDecimal.class) {
            converted = ValueConverter.toBigDecimal(value, charSet);
        } else if (type == Date.class) {
            converted = ValueConverter.toSqlDate(value, charSet, null);
        } else if (type == Time.class) {
            converted = ValueConverter.toSqlTime(value, charSet, null);
        } else if (type == Timestamp.class) {
            converted = ValueConverter.toSqlTimestamp(value, charSet, null);
        } else if (type == byte[].class) {
            converted = ValueConverter.toBytes(value, charSet);
        } else if (type == Blob.class) {
            converted = ValueConverter.toBlob(value, charSet);
        } else if (type == Clob.class) {
            converted = ValueConverter.toClob(value, charSet);
        } else {
            // Any class not listed above, such as URL or a java.time type, is rejected with a
            // transfer error naming the requested class.
            throw SQLState.transferValueException(value, "a " + type.getName() + " object");
        }
        return type.cast(converted);
    }

    public Ref getRef(int columnIndex) throws SQLException {
        // Each unsupported feature fails with the same JDBC_VERSION_UNSUPPORTED code before any
        // cursor or column check.
        throw SQLState.SQLException("ResultSet.getRef() isn't supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    public Array getArray(int columnIndex) throws SQLException {
        throw SQLState.SQLException("ResultSet.getArray() isn't supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        throw SQLState.SQLException("ResultSet.getRowId() isn't supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw SQLState.SQLException("ResultSet.getNClob() isn't supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw SQLState.SQLException("ResultSet.getSQLXML() isn't supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    // ---------------------------------------------------------------- getters by column label

    public Object getObject(String columnLabel) throws SQLException {
        // Each label getter resolves the label first, so an unknown label fails with the
        // invalid-column error before the cursor check in getValue, and checkOpen runs twice, once
        // in findColumn and once in getValue.
        return getObject(findColumn(columnLabel));
    }

    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    /**
     * @deprecated as in ResultSet
     */
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    /**
     * @deprecated as in ResultSet
     */
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getNCharacterStream(findColumn(columnLabel));
    }

    public String getNString(String columnLabel) throws SQLException {
        return getNString(findColumn(columnLabel));
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    public Ref getRef(String columnLabel) throws SQLException {
        // findColumn runs before the unsupported error, so an unknown label reports an invalid
        // column rather than the unsupported feature.
        return getRef(findColumn(columnLabel));
    }

    public Array getArray(String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    // ---------------------------------------------------------------- updaters

    public void updateNull(int columnIndex) throws SQLException {
        // All updaters end in updateObject(int, Object), which the concrete subclass implements;
        // null is passed on as is to stand for SQL NULL.
        updateObject(columnIndex, null);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        updateObject(columnIndex, Boolean.valueOf(x));
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        updateObject(columnIndex, Byte.valueOf(x));
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        updateObject(columnIndex, Short.valueOf(x));
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        // Boxed through ValueConverter's helper, as the long and double updaters are, while
        // boolean, byte and short use the standard valueOf.
        updateObject(columnIndex, ValueConverter.integerObject(x));
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        updateObject(columnIndex, ValueConverter.longObject(x));
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        // Float is boxed with a new instance on each call.
        updateObject(columnIndex, new Float(x));
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        updateObject(columnIndex, ValueConverter.doubleObject(x));
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        // Passed unscaled; only the three-argument updateObject applies a scale.
        updateObject(columnIndex, x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        updateObject(columnIndex, x);
    }

    /**
     * The scale is applied to a BigDecimal; other values are stored as they are.
     */
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        if (x instanceof BigDecimal) {
            // HALF_EVEN rounds a tie to the even digit: 2.345 at scale 2 becomes 2.34 and 2.355
            // becomes 2.36. A larger scale pads with zeros, and a negative one rounds to tens or
            // beyond, e.g. 1234 at scale -2 becomes 1.2E+3.
            x = ((BigDecimal) x).setScale(scaleOrLength, BigDecimal.ROUND_HALF_EVEN);
        }
        // Any value that is not a BigDecimal ignores scaleOrLength, so for a stream or string it
        // has no effect.
        updateObject(columnIndex, x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        updateObject(columnIndex, x);
    }

    /**
     * A stream is read when the row is written.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        // The length argument of each stream updater is dropped; only the stream object reaches
        // updateObject.
        updateObject(columnIndex, x);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateNull(String columnLabel) throws SQLException {
        // Label updaters resolve the column first, so an unknown label fails before updateObject
        // runs; the primitive ones route through their index overload to reuse its boxing.
        updateObject(findColumn(columnLabel), null);
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        updateBoolean(findColumn(columnLabel), x);
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        updateByte(findColumn(columnLabel), x);
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        updateShort(findColumn(columnLabel), x);
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        updateInt(findColumn(columnLabel), x);
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        updateLong(findColumn(columnLabel), x);
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        updateFloat(findColumn(columnLabel), x);
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        updateDouble(findColumn(columnLabel), x);
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        // Object-typed values go straight to updateObject, since their index overloads add nothing
        // but that call.
        updateObject(findColumn(columnLabel), x);
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        // Keeps the scale by calling the three-argument index form rather than plain updateObject.
        updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True only when this object itself implements iface; no wrapped delegate is consulted.
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this object cast to iface; any other interface fails with
        // JDBC_VERSION_UNSUPPORTED.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw SQLState.SQLException("ResultSet is not a wrapper for " + iface.getName() + ".",
                SQLState.JDBC_VERSION_UNSUPPORTED);
    }
}
