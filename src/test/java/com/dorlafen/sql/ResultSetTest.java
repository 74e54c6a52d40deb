package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.junit.Test;

/**
 * Result sets as a user reads them: scrolling, updating through CONCUR_UPDATABLE statements,
 * metadata, memo values as LOBs and streams, and the results of several statements in one
 * execute. The trial build allows about 50 SELECTs per JVM, so the class runs about 25.
 */
public class ResultSetTest extends TableFixture {

    /** Each test makes its own tables. */
    protected void createTables() {
    }

    /** Rows r0..r11 with n = 0..11, of which r3 and r7 are deleted. */
    private void fill() throws SQLException {
        Statement st = conn.createStatement();
        st.executeUpdate("CREATE TABLE items (name CHAR(10), n NUMERIC(5,0))");
        for (int i = 0; i < 12; i++) {
            st.executeUpdate("INSERT INTO items VALUES ('r" + i + "', " + i + ")");
        }
        // Leaves ten rows, n = 0,1,2,4,5,6,8,9,10,11; the gaps at 3 and 7 make row numbers differ
        // from n.
        st.executeUpdate("DELETE FROM items WHERE n = 3 OR n = 7");
        st.close();
    }

    private static String names(ResultSet rs) throws SQLException {
        StringBuffer b = new StringBuffer();
        while (rs.next()) {
            // Column 1 must not be NULL in any row, or trim throws; the result set is closed here,
            // so each call takes a fresh one.
            b.append(rs.getString(1).trim()).append(' ');
        }
        rs.close();
        return b.toString().trim();
    }

    @Test
    public void scrollInsensitive() throws SQLException {
        fill();
        Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // n > 1 matches r2 r4 r5 r6 r8 r9 r10 r11, eight rows, so row 2 is r4 and row 2 + 3 = 5 is
        // r8.
        ResultSet rs = st.executeQuery("SELECT name FROM items WHERE n > 1");
        assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
        assertTrue(rs.isBeforeFirst());
        assertTrue(rs.last());
        assertEquals(8, rs.getRow());
        assertTrue(rs.isLast());
        assertTrue(rs.absolute(2));
        assertEquals("r4", rs.getString(1).trim());
        assertTrue(rs.relative(3));
        assertEquals("r8", rs.getString(1).trim());
        assertTrue(rs.previous());
        assertEquals("r6", rs.getString(1).trim());
        assertTrue(rs.absolute(-1));
        assertEquals("r11", rs.getString(1).trim());
        // next past the last row returns false and leaves the cursor after the last row.
        assertFalse(rs.next());
        assertTrue(rs.isAfterLast());
        assertTrue(rs.first());
        assertEquals("r2", rs.getString(1).trim());
        rs.beforeFirst();
        // previous before the first row returns false rather than throwing.
        assertFalse(rs.previous());
        rs.close();
    }

    /**
     * An updatable result set fetches its rows from the table a few at a time (fetch size 3), so
     * scrolling crosses chunks both ways; changes made through it reach the table.
     */
    @Test
    public void updatableScan() throws SQLException {
        fill();
        Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        st.setFetchSize(3);
        // n < 11 gives nine rows, fetched as r0-r2, r4-r6, r8-r10 with fetch size 3; absolute(7)
        // reaches the third chunk, relative(-5) jumps back to row 2 in the first.
        ResultSet rs = st.executeQuery("SELECT name, n FROM items WHERE n < 11");
        assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
        assertTrue(rs.absolute(7));
        assertEquals("r8", rs.getString(1).trim());
        assertTrue(rs.relative(-5));
        assertEquals("r1", rs.getString(1).trim());
        assertTrue(rs.last());
        assertEquals("r10", rs.getString(1).trim());
        assertEquals(9, rs.getRow());
        assertTrue(rs.isLast());
        // absolute(-3) counts from the end: row 9 - 3 + 1 = 7, which is r8.
        assertTrue(rs.absolute(-3));
        assertEquals("r8", rs.getString(1).trim());
        rs.afterLast();
        assertTrue(rs.previous());
        assertEquals("r10", rs.getString(1).trim());

        assertTrue(rs.absolute(2));
        rs.updateInt(2, 100);
        rs.updateRow();
        assertEquals(100, rs.getInt(2));
        assertTrue(rs.absolute(4));
        // Without deletesAreVisible the deleted row leaves the result set, and the cursor then
        // stands on the next row, r5.
        rs.deleteRow();
        assertEquals("r5", rs.getString(1).trim());
        rs.moveToInsertRow();
        rs.updateString("name", "new");
        rs.updateInt("n", 50);
        rs.insertRow();
        // Returns from the insert row to the row that was current before moveToInsertRow.
        rs.moveToCurrentRow();
        assertEquals("r5", rs.getString(1).trim());
        rs.close();

        // r1 now has n = 100 and the inserted row n = 50; r4 (n = 4) was deleted, so it is absent.
        ResultSet check = conn.createStatement().executeQuery("SELECT name FROM items WHERE n >= 50 OR n = 4");
        assertEquals("r1 new", names(check));
    }

    /** With ORDER BY the rows are fetched by their sorted row ids. */
    @Test
    public void updatableSorted() throws SQLException {
        fill();
        Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // Seven rows in the order r8 r6 r5 r4 r2 r1 r0.
        ResultSet rs = st.executeQuery("SELECT name FROM items WHERE n < 9 ORDER BY n DESC");
        assertTrue(rs.absolute(3));
        assertEquals("r5", rs.getString(1).trim());
        rs.deleteRow();
        // r4 moves up to position 3 once r5 is deleted.
        assertEquals("r4", rs.getString(1).trim());
        assertTrue(rs.previous());
        assertEquals("r6", rs.getString(1).trim());
        rs.updateString(1, "six");
        rs.updateRow();
        assertTrue(rs.last());
        assertEquals("r0", rs.getString(1).trim());
        // Six of the seven rows remain after the delete, so the last is row 6.
        assertEquals(6, rs.getRow());
        rs.close();

        ResultSet check = conn.createStatement().executeQuery("SELECT name FROM items WHERE n < 9 ORDER BY n DESC");
        assertEquals("r8 six r4 r2 r1 r0", names(check));
    }

    /** A prepared statement runs its updatable query again over the same plan. */
    @Test
    public void updatablePrepared() throws SQLException {
        fill();
        PreparedStatement ps = conn.prepareStatement("SELECT name, n FROM items WHERE n < ?",
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ps.setInt(1, 3);
        ResultSet rs = ps.executeQuery();
        assertEquals("r0 r1 r2", names(rs));
        ps.setInt(1, 6);
        // The same statement run again with n < 6 yields r0 r1 r2 r4 r5; names already closed the
        // first result set.
        rs = ps.executeQuery();
        assertTrue(rs.last());
        assertEquals("r5", rs.getString(1).trim());
        rs.updateInt(2, 60);
        rs.updateRow();
        assertEquals(5, rs.getRow());
        rs.close();
        ps.close();
        ResultSet check = conn.createStatement().executeQuery("SELECT name FROM items WHERE n = 60");
        assertEquals("r5", names(check));
    }

    /** With deletesAreVisible a row deleted through the result set stays in it, marked deleted. */
    @Test
    public void deleteRowWithDeletesVisible() throws SQLException {
        Properties props = new Properties();
        props.setProperty("deletesAreVisible", "true");
        reconnect(props);
        stmt.executeUpdate("CREATE TABLE items (name CHAR(10), n NUMERIC(5,0))");
        stmt.executeUpdate("INSERT INTO items VALUES (('r0', 0), ('r1', 1), ('r2', 2))");
        Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = st.executeQuery("SELECT name FROM items");
        assertTrue(rs.absolute(2));
        assertFalse(rs.rowDeleted());
        rs.deleteRow();
        // Unlike updatableScan, the cursor stays on the deleted row, which still reads as r1.
        assertEquals("r1", rs.getString(1).trim());
        assertTrue(rs.rowDeleted());
        rs.close();
    }

    /**
     * The table of an updatable query is opened for writing even when nothing wrote it before;
     * without WHERE the table itself is moved over the rows that are not deleted.
     */
    @Test
    public void updatableOnFreshConnection() throws SQLException {
        fill();
        // The new connection has no properties and has not opened the table for writing yet.
        conn.close();
        conn = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        st.setFetchSize(2);
        ResultSet rs = st.executeQuery("SELECT * FROM items");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(2, md.getColumnCount());
        // The case of the returned column name is not fixed, so it is compared ignoring case.
        assertTrue("N".equalsIgnoreCase(md.getColumnName(2)));
        assertEquals(Types.NUMERIC, md.getColumnType(2));
        assertFalse(md.isReadOnly(1));
        assertTrue(md.isWritable(1));
        // a deleted row is taken out, and the cursor is then on the row after it
        boolean onRow = rs.next();
        while (onRow) {
            if (rs.getInt(2) % 2 == 0) {
                rs.deleteRow();
                // getRow is 0 when no row is current, which happens when the deleted row was the
                // last one.
                onRow = rs.getRow() > 0;
            } else {
                onRow = rs.next();
            }
        }
        // Deleting the even n (0, 2, 4, 6, 8, 10) leaves r1 r5 r9 r11, four rows.
        assertTrue(rs.last());
        assertEquals("r11", rs.getString(1).trim());
        assertEquals(4, rs.getRow());
        assertTrue(rs.absolute(2));
        assertEquals("r5", rs.getString(1).trim());
        assertTrue(rs.previous());
        assertEquals("r1", rs.getString(1).trim());
        rs.close();
        ResultSet check = conn.createStatement().executeQuery("SELECT name FROM items");
        assertEquals("r1 r5 r9 r11", names(check));
    }

    @Test
    public void readOnlyErrors() throws SQLException {
        fill();
        // A statement made without arguments is TYPE_FORWARD_ONLY and CONCUR_READ_ONLY.
        ResultSet rs = conn.createStatement().executeQuery("SELECT name, n * 2 AS twice FROM items");
        ResultSetMetaData md = rs.getMetaData();
        // The label's case is not fixed, hence toUpperCase.
        assertEquals("TWICE", md.getColumnLabel(2).toUpperCase());
        assertTrue(md.isReadOnly(2));
        assertTrue(rs.next());
        try {
            rs.updateString(1, "x");
            fail("updated a read-only result set");
        } catch (SQLException expected) {
            // not updatable
        }
        try {
            rs.deleteRow();
            fail("deleted through a read-only result set");
        } catch (SQLException expected) {
            // not updatable
        }
        try {
            rs.moveToInsertRow();
            fail("inserted through a read-only result set");
        } catch (SQLException expected) {
            // not updatable
        }
        try {
            rs.absolute(1);
            fail("scrolled a forward-only result set");
        } catch (SQLException expected) {
            // TYPE_FORWARD_ONLY
        }
        rs.close();
    }

    /**
     * Memo values (a text memo and a binary one, each longer than a memo block) as Clob, Blob and
     * streams; the binary value is written through an updatable result set. Values over 256 bytes
     * are read from the memo file: with delayedClose=0 the table closes once the query has run,
     * but the result set keeps it open until it is closed, which frees its LOBs.
     */
    @Test
    public void memoLobs() throws Exception {
        conn.close();
        Properties props = new Properties();
        props.setProperty("delayedClose", "0");
        // delayedClose is given at connect time, so the fixture's connection is closed and
        // replaced.
        conn = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath(), props);
        Statement st = conn.createStatement();
        st.executeUpdate("CREATE TABLE docs (id NUMERIC(3,0), body MEMO, data BLOB)");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append("line").append(i).append(';');
        }
        // Byte i holds i mod 256, wrapping after 255.
        byte[] bytes = new byte[600];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        // This row gets no data value, so its Blob reads as null further down.
        st.executeUpdate("INSERT INTO docs (id, body) VALUES (2, 'short')");
        ResultSet ins = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)
                .executeQuery("SELECT id, body, data FROM docs");
        // The text is 10 entries of 6 characters plus 50 of 7, 410 in all; it and the 600 bytes
        // both exceed 256 bytes, so both go to the memo file.
        ins.moveToInsertRow();
        ins.updateInt(1, 1);
        ins.updateString(2, text.toString());
        ins.updateBytes(3, bytes);
        ins.insertRow();
        ins.close();

        // ORDER BY id returns the row inserted second (id 1) first.
        ResultSet rs = st.executeQuery("SELECT body, data FROM docs ORDER BY id");
        assertTrue(rs.next());
        Clob clob = rs.getClob(1);
        assertEquals(text.length(), clob.length());
        // Positions are 1-based: line0; fills 1 to 6, so position 7 starts line1;.
        assertEquals("line1;", clob.getSubString(7, 6));
        // line0; to line4; take 5 * 6 = 30 characters, so line5; starts at 31.
        assertEquals(31, clob.position("line5;", 1));
        assertEquals(text.toString(), rs.getObject(1));
        Reader reader = rs.getCharacterStream(1);
        char[] chars = new char[text.length() + 10];
        int n = 0;
        // The buffer is larger than the value, so the loop ends on -1 at end of stream rather than
        // on a full buffer.
        for (int r; (r = reader.read(chars, n, chars.length - n)) > 0; ) {
            n += r;
        }
        assertEquals(text.toString(), new String(chars, 0, n));
        InputStream ascii = rs.getAsciiStream(1);
        assertEquals('l', ascii.read());
        assertEquals('i', ascii.read());

        Blob blob = rs.getBlob(2);
        assertEquals(600, blob.length());
        // Position 301 is index 300, and 300 mod 256 = 44.
        assertEquals((byte) 44, blob.getBytes(301, 1)[0]);
        InputStream in = rs.getBinaryStream(2);
        byte[] read = new byte[700];
        n = 0;
        for (int r; (r = in.read(read, n, read.length - n)) > 0; ) {
            n += r;
        }
        // The 700-byte buffer shows that the stream stops at the value's 600 bytes.
        assertEquals(600, n);
        assertEquals((byte) 255, read[255]);

        assertTrue(rs.next());
        assertEquals("short", rs.getClob(1).getSubString(1, 5));
        assertNull(rs.getBlob(2));
        rs.close();
        try {
            // Closing the result set freed its LOBs, so reading them afterwards throws.
            clob.length();
            fail("read a Clob of a closed result set");
        } catch (SQLException expected) {
            assertEquals("Invalid operation on closed BLOB", expected.getMessage());
        }
        try {
            blob.getBytes(1, 1);
            fail("read a Blob of a closed result set");
        } catch (SQLException expected) {
            // freed with its result set
        }

        // rows that outlive their statement, a view's and a variable's, read the memo at once
        st.executeUpdate("CREATE VIEW bodies AS SELECT id, body FROM docs");
        // SELECT INTO stores the value in @b; the result set itself is not read.
        st.executeQuery("SELECT body INTO @b FROM docs WHERE id = 1").close();
        rs = st.executeQuery("SELECT body, @b FROM bodies WHERE id = 1");
        assertTrue(rs.next());
        assertEquals(text.toString(), rs.getString(1));
        assertEquals(text.toString(), rs.getString(2));
        rs.close();
    }

    /**
     * Memos read from their file (over 256 bytes) take part in conditions, subqueries, sorts,
     * DISTINCT, aggregates, groups and operators as their text, as memos read at once do.
     */
    @Test
    public void largeMemosInQueries() throws SQLException {
        Statement st = conn.createStatement();
        st.executeUpdate("CREATE TABLE notes (id NUMERIC(3,0), body MEMO)");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("line").append(i).append(';');
        }
        // 40 entries take 10 * 6 + 30 * 7 = 270 characters, plus one makes 271, over 256, so a and
        // b are read from the memo file; they differ only in the last character.
        String a = text + "a";
        String b = text + "b";
        PreparedStatement ins = conn.prepareStatement("INSERT INTO notes VALUES (?, ?)");
        String[] bodies = {a, b, a, "short"};
        for (int i = 0; i < bodies.length; i++) {
            ins.setInt(1, i + 1);
            ins.setString(2, bodies[i]);
            ins.executeUpdate();
        }
        ins.close();
        // The subquery yields body a, matching ids 1 and 3; only short lies between 'r' and 't',
        // since a and b begin with line.
        assertEquals("1 3 4", names(st.executeQuery("SELECT id FROM notes WHERE body IN "
                + "(SELECT body FROM notes WHERE id = 3) OR body BETWEEN 'r' AND 't' ORDER BY id")));

        // Descending, short sorts above line..., and b above a by the last character.
        ResultSet rs = st.executeQuery("SELECT DISTINCT body FROM notes ORDER BY body DESC");
        assertTrue(rs.next());
        assertEquals("short", rs.getString(1));
        assertTrue(rs.next());
        assertEquals(b, rs.getString(1));
        assertTrue(rs.next());
        assertEquals(a, rs.getString(1));
        assertFalse(rs.next());
        rs.close();

        // Three distinct bodies; MIN is a, so the operator appends ! to the full memo text.
        rs = st.executeQuery("SELECT COUNT(DISTINCT body), MAX(body), MIN(body) + '!' FROM notes");
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertEquals("short", rs.getString(2));
        assertEquals(a + "!", rs.getString(3));
        rs.close();

        // Each (id, body) group holds one row, so GROUP_CONCAT for id 2 is b alone.
        rs = st.executeQuery("SELECT id, body, GROUP_CONCAT(body) FROM notes GROUP BY id, body ORDER BY id");
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertEquals(b, rs.getString(2));
        assertEquals(b, rs.getString(3));
        rs.close();
    }

    /**
     * UNPIVOT reads the query through a KeyedResultSet: a row per value column that is not null,
     * with the value in the id column and the column's name in the name column.
     */
    @Test
    public void unpivot() throws SQLException {
        Statement st = conn.createStatement();
        st.executeUpdate("CREATE TABLE sales (yr NUMERIC(4,0), q1 NUMERIC(5,0), q2 NUMERIC(5,0))");
        st.executeUpdate("INSERT INTO sales VALUES (2020, 10, 20)");
        // The NULL in q2 yields no row for 2021 q2.
        st.executeUpdate("INSERT INTO sales VALUES (2021, 30, NULL)");
        ResultSet rs = st.executeQuery("SELECT yr, amount, quarter FROM sales "
                + "UNPIVOT (amount FOR quarter IN (q1, q2)) AS u");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(Types.NUMERIC, md.getColumnType(2));
        assertEquals(Types.VARCHAR, md.getColumnType(3));
        StringBuffer rows = new StringBuffer();
        while (rs.next()) {
            rows.append(rs.getInt(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getString(3)).append(';');
        }
        // Lower-cased so the quarter names match whatever case they come back in.
        assertEquals("2020 10 q1;2020 20 q2;2021 30 q1;", rows.toString().toLowerCase());
        rs.close();
    }

    /** One execute of several statements hands out their results one after another. */
    @Test
    public void severalStatements() throws SQLException {
        fill();
        Statement st = conn.createStatement();
        // execute returns true because the first result is a result set.
        assertTrue(st.execute("SELECT name FROM items WHERE n = 1; SELECT n FROM items WHERE n = 2; "
                + "UPDATE items SET n = 20 WHERE n = 2"));
        ResultSet first = st.getResultSet();
        // KEEP_CURRENT_RESULT leaves first open while second becomes current.
        assertTrue(st.getMoreResults(Statement.KEEP_CURRENT_RESULT));
        ResultSet second = st.getResultSet();
        assertTrue(first.next());
        assertEquals("r1", first.getString(1).trim());
        assertTrue(second.next());
        assertEquals(2, second.getInt(1));
        // Without an argument this closes the current result set, second, and moves on to the
        // UPDATE's count.
        st.getMoreResults();
        assertTrue(second.isClosed());
        assertNull(st.getResultSet());
        // Only r2 has n = 2, so one row is updated.
        assertEquals(1, st.getUpdateCount());
        assertFalse(st.getMoreResults());
        // getMoreResults false together with -1 means no results are left.
        assertEquals(-1, st.getUpdateCount());
    }
}
