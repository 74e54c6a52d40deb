/*
 * Each test creates its own tables through the fixture's conn and stmt, since createTables is left
 * empty, then checks the driver by reading the stored values back. The round-trip test reuses one
 * INSERT for three rows, each set with a different family of setters: plain ones, then setObject,
 * calendars and readers, then nulls, Clob and Blob; it reads them back ordered by k. The other
 * tests check parameter metadata, statement and prepared batches, generated keys, a chain of
 * results from one execute, CREATE TABLE AS ? from the bytes of a DBF file, and two error
 * messages.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Prepared statements as a user runs them: '?' parameters of each type through a table, parameter
 * metadata, batches of Statement and PreparedStatement, generated keys, several statements in one
 * execute, CREATE TABLE from a stream parameter, and the errors of a parameter left unset and of a query call given an update. The trial
 * build allows about 50 SELECTs per JVM, so the class runs fewer than 15.
 */
public class PreparedStatementTest extends TableFixture {

    /** Each test makes its own tables. */
    protected void createTables() {
    }

    /** The date cal's zone shows for the instant of x, as JDBC's setDate(i, x, cal) stores it. */
    private static String dateIn(Calendar cal, java.util.Date x) {
        // A Calendar in cal's zone gives the year, month and day that zone shows for x;
        // Calendar.MONTH counts from 0, hence the +1.
        Calendar c = Calendar.getInstance(cal.getTimeZone());
        c.setTime(x);
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void parametersOfEachTypeRoundTrip() throws Exception {
        // One column for each setter family below, including MEMO and BLOB for the stream and LOB
        // setters.
        stmt.executeUpdate("CREATE TABLE p (k INTEGER, s CHAR(20), n NUMERIC(10,2), f DOUBLE, l LOGICAL, d DATE, "
                + "t TIMESTAMP, m MEMO, b BLOB)");
        PreparedStatement ins = conn.prepareStatement("INSERT INTO p VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ins.setInt(1, 1);
        ins.setString(2, "text");
        ins.setBigDecimal(3, new BigDecimal("12.35"));
        ins.setDouble(4, 2.5);
        ins.setBoolean(5, true);
        ins.setDate(6, Date.valueOf("2001-02-03"));
        ins.setTimestamp(7, Timestamp.valueOf("2001-02-03 04:05:06"));
        ins.setCharacterStream(8, new StringReader("a memo from a reader"));
        ins.setBytes(9, new byte[] {1, 2, 3});
        assertEquals(1, ins.executeUpdate());

        // The zone lies 12 hours on the other side of UTC from the default offset, so the stored
        // date depends on the zone; the expected value is computed by dateIn rather than written
        // out.
        Calendar far = Calendar.getInstance(TimeZone.getTimeZone(
                TimeZone.getDefault().getRawOffset() >= 0 ? "GMT-12:00" : "GMT+12:00"));
        Date date = Date.valueOf("2002-03-04");
        ins.setLong(1, 2L);
        ins.setObject(2, "object");
        // setObject with scale 1 turns "7.125" into 7.1, which NUMERIC(10,2) stores as 7.10, as
        // the read-back checks.
        ins.setObject(3, "7.125", Types.NUMERIC, 1);
        ins.setFloat(4, 0.5f);
        ins.setObject(5, "true", Types.BOOLEAN);
        ins.setDate(6, date, far);
        // With the default calendar the timestamp must come back unchanged.
        ins.setTimestamp(7, Timestamp.valueOf("2002-03-04 05:06:07"), Calendar.getInstance());
        ins.setClob(8, new StringReader("a memo from a clob reader"));
        // The length 3 limits what is read, so only {4, 5, 6} of the four bytes are stored.
        ins.setBinaryStream(9, new ByteArrayInputStream(new byte[] {4, 5, 6, 7}), 3);
        assertEquals(1, ins.executeUpdate());

        ins.setShort(1, (short) 3);
        // Here the length equals the byte count of "ascii", so the whole string is stored.
        ins.setAsciiStream(2, new ByteArrayInputStream("ascii".getBytes("US-ASCII")), 5);
        ins.setNull(3, Types.NUMERIC);
        ins.setByte(4, (byte) 9);
        ins.setNull(5, Types.BOOLEAN);
        ins.setNull(6, Types.DATE);
        // setObject with null stores NULL just as setNull does.
        ins.setObject(7, null);
        java.sql.Clob clob = conn.createClob();
        clob.setString(1, "a clob");
        ins.setClob(8, clob);
        java.sql.Blob blob = conn.createBlob();
        blob.setBytes(1, new byte[] {8, 9});
        ins.setBlob(9, blob);
        assertEquals(1, ins.executeUpdate());
        ins.close();

        PreparedStatement q = conn.prepareStatement("SELECT k, s, n, f, l, d, t, m, b FROM p WHERE k >= ? ORDER BY k");
        q.setInt(1, 1);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        // CHAR(20) pads with spaces, hence the trim.
        assertEquals("text", rs.getString(2).trim());
        assertEquals(new BigDecimal("12.35"), rs.getBigDecimal(3));
        assertEquals(2.5, rs.getDouble(4), 0);
        assertTrue(rs.getBoolean(5));
        assertEquals("2001-02-03", rs.getDate(6).toString());
        assertEquals(Timestamp.valueOf("2001-02-03 04:05:06"), rs.getTimestamp(7));
        assertEquals("a memo from a reader", rs.getString(8));
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(9));
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        assertEquals("object", rs.getString(2).trim());
        assertEquals(new BigDecimal("7.10"), rs.getBigDecimal(3));
        assertEquals(0.5, rs.getDouble(4), 0);
        assertTrue(rs.getBoolean(5));
        assertEquals(dateIn(far, date), rs.getDate(6).toString());
        assertEquals(Timestamp.valueOf("2002-03-04 05:06:07"), rs.getTimestamp(7));
        assertEquals("a memo from a clob reader", rs.getString(8));
        assertArrayEquals(new byte[] {4, 5, 6}, rs.getBytes(9));
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertEquals("ascii", rs.getString(2).trim());
        assertEquals(9, rs.getInt(4));
        assertNull(rs.getBigDecimal(3));
        // getBigDecimal and getObject return null for a NULL column rather than a default value.
        assertNull(rs.getObject(5));
        assertNull(rs.getDate(6));
        assertNull(rs.getTimestamp(7));
        assertEquals("a clob", rs.getString(8));
        assertArrayEquals(new byte[] {8, 9}, rs.getBytes(9));
        assertFalse(rs.next());

        // the parameters of a WHERE clause take the values of each type
        q = conn.prepareStatement("SELECT k FROM p WHERE s = ? AND d = ? AND l = ? AND f > ?");
        // Only row 1 fits all four values; row 2 has another s and date, and row 3 has a NULL date
        // and logical.
        q.setString(1, "text");
        q.setDate(2, Date.valueOf("2001-02-03"));
        q.setBoolean(3, true);
        q.setDouble(4, 1.0);
        rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertFalse(rs.next());
    }

    @Test
    public void parameterMetaData() throws SQLException {
        stmt.executeUpdate("CREATE TABLE p (s CHAR(20), n NUMERIC(10,2), d DATE)");
        // a value takes the type of its column
        PreparedStatement ins = conn.prepareStatement("INSERT INTO p (d, s, n) VALUES (?, ?, ?)");
        // Parameters follow the INSERT column list (d, s, n), not the table order, so parameter 1
        // is DATE; the CHAR column is reported as VARCHAR.
        ParameterMetaData md = ins.getParameterMetaData();
        assertEquals(3, md.getParameterCount());
        assertEquals(Types.DATE, md.getParameterType(1));
        assertEquals(Types.VARCHAR, md.getParameterType(2));
        assertEquals(10, md.getPrecision(3));
        assertEquals(2, md.getScale(3));
        assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(2));

        // a compared value the type of the other operand, or of its operator
        PreparedStatement q = conn.prepareStatement("SELECT s, n FROM p WHERE n > ? AND s LIKE ?");
        md = q.getParameterMetaData();
        assertEquals(2, md.getParameterCount());
        // The ? in n > ? takes NUMERIC from n, and the LIKE operand is VARCHAR with String as its
        // Java class.
        assertEquals(Types.NUMERIC, md.getParameterType(1));
        assertEquals("VARCHAR", md.getParameterTypeName(2));
        assertEquals("java.lang.String", md.getParameterClassName(2));
        // The result column name comes back upper-cased.
        assertEquals("N", q.getMetaData().getColumnName(2));

        // the markers of a join condition and of LIMIT
        md = conn.prepareStatement("SELECT p.s FROM p JOIN p AS o ON p.s = o.s AND o.d < ? LIMIT ?")
                .getParameterMetaData();
        assertEquals(2, md.getParameterCount());
        assertEquals(Types.DATE, md.getParameterType(1));
        // The ? in o.d < ? takes DATE from o.d; the LIMIT marker has no column to borrow a type
        // from and is JAVA_OBJECT.
        assertEquals(Types.JAVA_OBJECT, md.getParameterType(2));
        try {
            // An index outside 1..count throws, and the message states the valid range.
            md.getParameterType(3);
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().indexOf("from 1 to 2") > 0);
        }
    }

    @Test
    public void batches() throws SQLException {
        stmt.executeUpdate("CREATE TABLE p (s CHAR(10), n NUMERIC(4,0))");
        stmt.addBatch("INSERT INTO p VALUES ('a', 1)");
        stmt.addBatch("INSERT INTO p VALUES ('b', 2)");
        stmt.addBatch("UPDATE p SET n = n + 10");
        // The UPDATE counts 2 because both inserted rows match.
        assertArrayEquals(new int[] {1, 1, 2}, stmt.executeBatch());

        PreparedStatement ins = conn.prepareStatement("INSERT INTO p VALUES (?, ?)");
        ins.setString(1, "c");
        ins.setInt(2, 3);
        ins.addBatch();
        // the values of the row before stay set
        ins.setInt(2, 4);
        ins.addBatch();
        // setString(1, "c") stays in force for the second row, so both rows get s = "c".
        assertArrayEquals(new int[] {1, 1}, ins.executeBatch());
        // executeBatch empties the batch, so a second call runs nothing and returns an empty
        // array.
        assertArrayEquals(new int[0], ins.executeBatch());

        // a row that fails ends the batch; the exception has the counts of the rows before it
        ins.setInt(2, 5);
        ins.addBatch();
        // 123456 does not fit NUMERIC(4,0), so the second row fails; the row with 5 is already
        // stored, the row with 6 never runs, and the final listing shows three c rows, not four.
        ins.setInt(2, 123456);
        ins.addBatch();
        ins.setInt(2, 6);
        ins.addBatch();
        try {
            ins.executeBatch();
            fail();
        } catch (BatchUpdateException e) {
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
        }

        PreparedStatement upd = conn.prepareStatement("UPDATE p SET n = ? WHERE s = ?");
        upd.setInt(1, 0);
        upd.setString(2, "c");
        upd.addBatch();
        upd.setString(2, "none");
        upd.addBatch();
        // The first row updates all three c rows, with n = 3, 4 and 5; the second matches none.
        assertArrayEquals(new int[] {3, 0}, upd.executeBatch());

        ResultSet rs = stmt.executeQuery("SELECT s, n FROM p ORDER BY n, s");
        StringBuilder rows = new StringBuilder();
        while (rs.next()) {
            rows.append(rs.getString(1).trim()).append(rs.getInt(2)).append(' ');
        }
        // The three c rows are now 0, and a and b keep the +10 of the first batch.
        assertEquals("c0 c0 c0 a11 b12 ", rows.toString());
    }

    @Test
    public void generatedKeys() throws SQLException {
        stmt.executeUpdate("CREATE TABLE p (id INTEGER AUTO_INCREMENT, s CHAR(10))");
        PreparedStatement ins = conn.prepareStatement("INSERT INTO p (s) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
        ins.setString(1, "a");
        assertEquals(1, ins.executeUpdate());
        ins.setString(1, "b");
        assertEquals(1, ins.executeUpdate());
        // After two executions the keys hold only the last insert's key, 2, in a column named ID.
        ResultSet keys = ins.getGeneratedKeys();
        assertEquals("ID", keys.getMetaData().getColumnName(1));
        assertTrue(keys.next());
        assertEquals(2, keys.getInt(1));
        assertFalse(keys.next());

        // A multi-row VALUES yields one key per row, 3 and 4, in row order.
        assertEquals(2, stmt.executeUpdate("INSERT INTO p (s) VALUES (('c'), ('d'))", new String[] {"id"}));
        keys = stmt.getGeneratedKeys();
        assertTrue(keys.next());
        assertEquals(3, keys.getInt(1));
        assertTrue(keys.next());
        assertEquals(4, keys.getInt(1));

        // keys not asked for: an empty result
        assertEquals(1, stmt.executeUpdate("INSERT INTO p (s) VALUES ('e')", Statement.NO_GENERATED_KEYS));
        keys = stmt.getGeneratedKeys();
        // Without a request for keys the driver still returns a result set, with one GENERATED_KEY
        // column and no rows.
        assertEquals("GENERATED_KEY", keys.getMetaData().getColumnName(1));
        assertFalse(keys.next());
    }

    @Test
    public void severalStatementsInOneExecute() throws SQLException {
        stmt.executeUpdate("CREATE TABLE p (s CHAR(10), n NUMERIC(4,0))");
        // execute returns true because the first result is the SELECT's result set.
        assertTrue(stmt.execute("SELECT s FROM p; INSERT INTO p VALUES ('a', 1); INSERT INTO p VALUES ('b', 2); "
                + "UPDATE p SET n = 0; SELECT n FROM p"));
        ResultSet first = stmt.getResultSet();
        assertFalse(first.next());
        // While the current result is a result set, the update count is -1.
        assertEquals(-1, stmt.getUpdateCount());
        // getMoreResults returns false for each update count, which is then read with
        // getUpdateCount: 1, 1 and 2.
        assertFalse(stmt.getMoreResults());
        assertEquals(1, stmt.getUpdateCount());
        assertFalse(stmt.getMoreResults());
        assertEquals(1, stmt.getUpdateCount());
        assertFalse(stmt.getMoreResults());
        assertEquals(2, stmt.getUpdateCount());
        // It returns true again at the last SELECT.
        assertTrue(stmt.getMoreResults());
        ResultSet last = stmt.getResultSet();
        assertTrue(last.next());
        assertEquals(0, last.getInt(1));
        assertFalse(stmt.getMoreResults());
        // The end of the results is false together with -1 and no result set.
        assertEquals(-1, stmt.getUpdateCount());
        assertNull(stmt.getResultSet());
        // moving on closed the results left behind
        assertTrue(first.isClosed());
    }

    /**
     * CREATE TABLE … AS ? makes a table of the bytes of a DBF file given as a stream or as bytes
     * (kept as they are under any charSet); IF NOT EXISTS gives 0 for a table that exists, which
     * is an error without it, and a null value is refused.
     */
    @Test
    public void createTableFromStream() throws Exception {
        stmt.executeUpdate("CREATE TABLE src (s CHAR(10), n NUMERIC(4,0))");
        stmt.executeUpdate("INSERT INTO src VALUES ('caf\u00e9', 1)");
        stmt.executeUpdate("INSERT INTO src VALUES ('b', 2)");
        // The bytes of src.dbf as the default connection wrote them, including the non-ASCII é.
        byte[] file = Files.readAllBytes(new File(folder.getRoot(), "src.dbf").toPath());
        PreparedStatement create = conn.prepareStatement("CREATE TABLE copy AS ?");
        create.setBinaryStream(1, new ByteArrayInputStream(file));
        // The CREATE counts as one update.
        assertEquals(1, create.executeUpdate());
        ResultSet rs = stmt.executeQuery("SELECT SUM(n), MIN(s) FROM copy");
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        // The two rows are copied: 1 + 2 = 3, and "b" sorts before "café".
        assertEquals("b", rs.getString(2).trim());
        rs.close();
        // A stream given through setObject is taken too; the CREATE fails only because copy now
        // exists.
        create.setObject(1, new ByteArrayInputStream(file));
        try {
            create.executeUpdate();
            fail("created a table that exists");
        } catch (SQLException e) {
            assertTrue(e.getMessage().endsWith("copy.dbf since it exists."));
        }
        PreparedStatement none = conn.prepareStatement("CREATE TABLE copy3 AS ?");
        // A NULL parameter is refused at execution, with the table name in the message.
        none.setNull(1, Types.BLOB);
        try {
            none.executeUpdate();
            fail("created a table of a null stream");
        } catch (SQLException e) {
            assertTrue(e.getMessage().endsWith("copy3.dbf from a null stream."));
        }

        Properties props = new Properties();
        props.setProperty("charSet", "UTF-8");
        // A second connection to the same folder with charSet UTF-8; the byte-for-byte check shows
        // the file is written without re-encoding. This connection is closed at the end of the
        // test.
        Connection utf8 = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath(), props);
        PreparedStatement bytes = utf8.prepareStatement("CREATE TABLE IF NOT EXISTS copy2 AS ?");
        bytes.setBytes(1, file);
        assertEquals(1, bytes.executeUpdate());
        assertArrayEquals(file, Files.readAllBytes(new File(folder.getRoot(), "copy2.dbf").toPath()));
        // With IF NOT EXISTS a second run over the existing copy2 returns 0 instead of throwing.
        assertEquals(0, bytes.executeUpdate());
        utf8.close();
    }

    @Test
    public void errors() throws SQLException {
        stmt.executeUpdate("CREATE TABLE p (s CHAR(10), n NUMERIC(4,0))");
        PreparedStatement ins = conn.prepareStatement("INSERT INTO p VALUES (?, ?)");
        ins.setString(1, "a");
        try {
            // The unset second parameter is reported when the statement executes, not when the
            // first is set.
            ins.executeUpdate();
            fail();
        } catch (SQLException e) {
            assertEquals("No value is set for parameter 2.", e.getMessage());
        }
        try {
            // executeQuery refuses a statement that makes no result set and names the method to
            // use.
            stmt.executeQuery("UPDATE p SET n = 1");
            fail();
        } catch (SQLException e) {
            assertEquals("Error: Please use executeUpdate, not executeQuery", e.getMessage());
        }
    }
}
