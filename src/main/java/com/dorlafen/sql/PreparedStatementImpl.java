package com.dorlafen.sql;

import com.dorlafen.aggregate.CachedBlock;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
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
import java.sql.Types;
import java.util.Arrays;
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
        // Only a ResultSet gives true; an update count or a null result gives false.
        return dispatchExecute(-80298029, cachedStatement, null, keySelection) instanceof ResultSet;
    }

    /**
     * Gives the parsed statement back to the connection, which caches or closes it.
     */
    public void close() throws SQLException {
        // A second close does nothing, so the parsed statement is handed back only once.
        if (!isClosed()) {
            try {
                super.close();
            } finally {
                // In finally so the parsed statement goes back to the connection even when
                // super.close throws.
                connection.executeCached(cachedStatement, isGeneratedKeysEnabled());
            }
        }
    }

    /**
     * @return the values of the current parameter row
     */
    protected Object[] getParameterValues() {
        // Valid only once currentRow has made the block; setParameter ensures that through
        // markParameterSet.
        return cachedStatement.cursor.objectRows[cachedStatement.cursor.index];
    }

    /**
     * Marks a parameter of the current row as set. The first call makes the first parameter row.
     */
    protected void markParameterSet(int parameterIndex) throws SQLException {
        checkOpen();
        // currentRow makes the first row here, so the range check below sees the real parameter
        // count.
        byte[] set = currentRow().byteRows[cachedStatement.cursor.index];
        // Indexes are 1-based. With 3 parameters only 1 to 3 pass, and 0 and 4 fail. With no
        // parameters every index fails.
        if (parameterIndex < 1 || parameterIndex > set.length) {
            throw SQLState.SQLException("Invalid parameter index: " + parameterIndex + ", the statement has "
                    + set.length + " parameters.", 139299);
        }
        set[parameterIndex - 1] = 1;
    }

    /**
     * The parameter block, with a current row made when there is none yet.
     */
    private CachedBlock currentRow() {
        CachedBlock block = cachedStatement.cursor;
        if (block.objectRows == null) {
            // One slot per parameter in both arrays. A byteRows entry of 1 marks that parameter as
            // set.
            int n = cachedStatement.statementInfo.size;
            block.objectRows = new Object[][] {new Object[n]};
            block.byteRows = new byte[][] {new byte[n]};
            block.index = 0;
        }
        return block;
    }

    /**
     * Sets a parameter (1-based) of the current row.
     */
    protected void setParameter(int parameterIndex, Object x) throws SQLException {
        // Checks the index and makes the row before the value is written.
        markParameterSet(parameterIndex);
        getParameterValues()[parameterIndex - 1] = x;
    }

    /**
     * The current row joins the batch; a copy of it, with the same values set, becomes the current
     * row. Rows 0 to cursor.index - 1 are the batch.
     */
    public void addBatch() throws SQLException {
        checkOpen();
        cachedStatement.checkParameters();
        CachedBlock block = currentRow();
        int n = block.index + 1;
        // When the arrays are full their capacity doubles: from 1 to 2 on the first addBatch, then
        // 4, then 8.
        if (n == block.objectRows.length) {
            block.objectRows = Arrays.copyOf(block.objectRows, 2 * n);
            block.byteRows = Arrays.copyOf(block.byteRows, 2 * n);
        }
        // Shallow clones: the new current row starts with the same values and set markers, and
        // shares the value objects with the batch row.
        block.objectRows[n] = block.objectRows[n - 1].clone();
        block.byteRows[n] = block.byteRows[n - 1].clone();
        block.index = n;
        cachedStatement.batchMode = true;
    }

    /**
     * Runs the statement once per batch row as an update; the batch is emptied even when a row
     * fails, and the current values stay set. Generated keys are not kept for a batch.
     */
    public int[] executeBatch() throws SQLException {
        checkOpen();
        CachedBlock block = cachedStatement.cursor;
        // The current row at cursor.index is not part of the batch, so with no addBatch call there
        // is nothing to run.
        int rows = block.objectRows == null ? 0 : block.index;
        if (rows == 0) {
            return new int[0];
        }
        // Runs rows 0 to rows - 1 inclusive, and the update counts come back in scroller[1]. After
        // three addBatch calls rows is 3, the range is {0, 2} and row 3 holds the current values.
        Object[] scroller = {new int[] {0, rows - 1}, null};
        block.index = 0;
        try {
            dispatchExecute(76, cachedStatement, scroller, null);
            return (int[]) scroller[1];
        } catch (SQLException e) {
            // The exception carries the counts of the rows that ran before the failing one.
            BatchUpdateException b = new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(),
                    scroller[1] == null ? new int[0] : (int[]) scroller[1]);
            // The original exception stays reachable through getNextException.
            b.setNextException(e);
            throw b;
        } finally {
            // Restored before clearBatch so that the current row, not a batch row, is kept as row
            // 0, on success and on failure alike.
            block.index = rows;
            clearBatch();
        }
    }

    /**
     * Drops the batch rows; the current row becomes row 0.
     */
    public void clearBatch() throws SQLException {
        super.clearBatch();
        CachedBlock block = cachedStatement.cursor;
        // With index 0 there are no batch rows, and the current row is left as it is.
        if (block.objectRows != null && block.index > 0) {
            block.objectRows = new Object[][] {block.objectRows[block.index]};
            block.byteRows = new byte[][] {block.byteRows[block.index]};
            block.index = 0;
        }
    }

    /**
     * Clears the values of the current row; the batch rows stay.
     */
    public void clearParameters() throws SQLException {
        checkOpen();
        CachedBlock block = cachedStatement.cursor;
        if (block.objectRows != null) {
            // The set markers are reset too, so the row counts as never set. Only the current row
            // is replaced.
            block.objectRows[block.index] = new Object[block.objectRows[block.index].length];
            block.byteRows[block.index] = new byte[block.byteRows[block.index].length];
        }
    }

    /**
     * The columns of the query of the first statement; null when it is not a query.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Index 0 is the first statement; later statements are not looked at.
        Plan plan = cachedStatement.getOrCreateResult(0, this);
        if (plan instanceof SelectPlan) {
            return new ColumnMetaData(getResultSetConcurrency() == ResultSet.CONCUR_READ_ONLY,
                    ((SelectPlan) plan).columns);
        }
        return null;
    }

    /**
     * Describes the parameters from the plans of all statements; a parameter compared with or
     * assigned to a column takes the column's type.
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkOpen();
        ObjectList plans = new ObjectList();
        for (int i = 0; i < cachedStatement.statements.length; i++) {
            Plan plan = cachedStatement.getOrCreateResult(i, this);
            // Statements without a plan add nothing to the description.
            if (plan != null) {
                plans.add(plan);
            }
        }
        Plan[] p = new Plan[plans.size()];
        plans.copyInto(p);
        // Sized by the parameter count of the whole text, not by the plans found.
        return ParameterMetaDataFactory.create(p, cachedStatement.statementInfo.size);
    }

    /**
     * Reads at most length bytes of a stream, all of it when length is negative.
     */
    private static byte[] readBytes(InputStream stream, long length) throws SQLException {
        // A null stream gives a null value, as setNull does.
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // A length of 0 reads nothing and gives an empty array. A negative length never
            // reaches 0, so only the end of the stream stops the loop.
            while (length != 0) {
                // At most one buffer per read: a length of 10000 reads up to 4096, then 4096, then
                // 1808.
                int n = stream.read(buffer, 0, length < 0 || length > buffer.length ? buffer.length : (int) length);
                // A stream shorter than length ends the loop early without an error. The stream is
                // not closed.
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                length -= length < 0 ? 0 : n;
            }
        } catch (IOException e) {
            throw SQLState.transferValueException(stream, "a byte[] object");
        }
        return out.toByteArray();
    }

    /**
     * Reads at most length characters of a reader, all of it when length is negative.
     */
    private static String readChars(Reader reader, long length) throws SQLException {
        if (reader == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        char[] buffer = new char[4096];
        try {
            while (length != 0) {
                int n = reader.read(buffer, 0, length < 0 || length > buffer.length ? buffer.length : (int) length);
                if (n < 0) {
                    break;
                }
                out.append(buffer, 0, n);
                length -= length < 0 ? 0 : n;
            }
        } catch (IOException e) {
            throw SQLState.transferValueException(reader, "a string value");
        }
        return out.toString();
    }

    /**
     * Types with no DBF value (arrays, refs, row ids, XML) are refused.
     */
    private SQLException unsupported(String type) {
        return SQLState.SQLException("A " + type + " parameter is not supported.", SQLState.JDBC_VERSION_UNSUPPORTED);
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        throw unsupported("java.sql.Array");
    }

    /**
     * The bytes are read now and decoded with the connection's charset, of which ASCII is a part.
     */
    public void setAsciiStream(int parameterIndex, InputStream stream, int length) throws SQLException {
        // A negative int length stays negative when widened, and so reads the whole stream.
        setAsciiStream(parameterIndex, stream, (long) length);
    }

    public void setAsciiStream(int parameterIndex, InputStream stream, long length) throws SQLException {
        setParameter(parameterIndex, ValueConverter.toStringValue(readBytes(stream, length), getConversionContext()));
    }

    public void setAsciiStream(int parameterIndex, InputStream stream) throws SQLException {
        setAsciiStream(parameterIndex, stream, -1L);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBinaryStream(int parameterIndex, InputStream stream, int length) throws SQLException {
        setBinaryStream(parameterIndex, stream, (long) length);
    }

    /**
     * The value stays a stream, as CREATE DATABASE ... FROM ? and the stream forms of CREATE TABLE
     * and INSERT want it; a field value reads it when the statement runs. With a length, that many
     * bytes are read now.
     */
    public void setBinaryStream(int parameterIndex, InputStream stream, long length) throws SQLException {
        // The bytes are copied here, so the caller may close the stream after the call. A negative
        // length copies the stream to its end.
        setParameter(parameterIndex, stream == null ? null : new ByteArrayInputStream(readBytes(stream, length)));
    }

    public void setBinaryStream(int parameterIndex, InputStream stream) throws SQLException {
        // The caller's stream itself is stored and read only when the statement runs, so it must
        // stay open until then.
        setParameter(parameterIndex, stream);
    }

    public void setBlob(int parameterIndex, InputStream stream, long length) throws SQLException {
        setBinaryStream(parameterIndex, stream, length);
    }

    public void setBlob(int parameterIndex, InputStream stream) throws SQLException {
        setBinaryStream(parameterIndex, stream);
    }

    /**
     * The bytes are taken now, so the Blob may be freed after the call.
     */
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        setParameter(parameterIndex, ValueConverter.toBytes(x, getConversionContext()));
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        setParameter(parameterIndex, x ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        setParameter(parameterIndex, new Byte(x));
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        setCharacterStream(parameterIndex, reader, (long) length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        setParameter(parameterIndex, readChars(reader, length));
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, length);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    /**
     * The text is taken now, so the Clob may be freed after the call.
     */
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        setParameter(parameterIndex, ValueConverter.toStringValue(x, getConversionContext()));
    }

    /**
     * The date shown in cal's time zone is stored as that date.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        setParameter(parameterIndex, ValueConverter.toSqlDate(x, cal, getConversionContext(), null, false));
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        setParameter(parameterIndex, ValueConverter.doubleObject(x));
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        setParameter(parameterIndex, new Float(x));
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        setParameter(parameterIndex, ValueConverter.integerObject(x));
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        setParameter(parameterIndex, ValueConverter.longObject(x));
    }

    public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, length);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, length);
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader, -1L);
    }

    public void setNClob(int parameterIndex, NClob x) throws SQLException {
        setClob(parameterIndex, x);
    }

    public void setNString(int parameterIndex, String x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    /**
     * The type name is ignored, and so is the SQL type.
     */
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // A null value still marks the parameter as set.
        setParameter(parameterIndex, null);
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        setParameter(parameterIndex, null);
    }

    /**
     * A DECIMAL or NUMERIC value is rounded to scaleOrLength digits after the point; the length of
     * other types is ignored.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        // A null value goes on to the three-argument form, which stores null.
        if (x != null && (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC)) {
            // HALF_UP: 2.345 at scale 2 gives 2.35. A negative scale rounds left of the point, so
            // 125 at scale -1 gives 1.3E+2.
            setParameter(parameterIndex, ValueConverter.toBigDecimal(x, getConversionContext()).setScale(scaleOrLength,
                    BigDecimal.ROUND_HALF_UP));
        } else {
            setObject(parameterIndex, x, targetSqlType);
        }
    }

    /**
     * The value is converted to the Java class of targetSqlType now.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        setParameter(parameterIndex,
                x == null ? null : ValueConverter.convertToType(x, targetSqlType, getConversionContext()));
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        throw unsupported("java.sql.Ref");
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        throw unsupported("java.sql.RowId");
    }

    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        throw unsupported("java.sql.SQLXML");
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        setParameter(parameterIndex, new Short(x));
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        setParameter(parameterIndex, ValueConverter.toSqlTimestamp(x, cal, getConversionContext(), null, false));
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        setParameter(parameterIndex, ValueConverter.toSqlTime(x, cal, getConversionContext(), null, false));
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    /**
     * A URL is stored as its text.
     */
    public void setURL(int parameterIndex, URL x) throws SQLException {
        setParameter(parameterIndex, x == null ? null : x.toString());
    }

    /**
     * The stream holds UTF-8 bytes.
     */
    public void setUnicodeStream(int parameterIndex, InputStream stream, int length) throws SQLException {
        // The int length is widened to long, and a negative one reads the whole stream.
        setParameter(parameterIndex, ValueConverter.toStringValue(readBytes(stream, length), "UTF-8"));
    }
}
