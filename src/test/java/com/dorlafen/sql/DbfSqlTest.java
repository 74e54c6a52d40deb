/*
 * Each test builds its own tables in the fixture's folder and checks both the returned values and
 * the .dbf and .fpt files. createAndFill writes four people rows that two of the tests filter, and
 * file() finds a table file whatever the case of its name. Besides the whole lifecycle, the tests
 * cover select-list expressions, LIMIT, TOP and setMaxRows, a ten-digit NUMBER, and a query cut to
 * 1000 of 1005 rows after sorting.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.junit.Test;

/**
 * One table's life through JDBC: CREATE TABLE, INSERT, SELECT with WHERE and ORDER BY, UPDATE,
 * DELETE and DROP TABLE, as a user runs them. The trial build allows about 50 SELECTs per JVM, so
 * the class runs fewer than 20.
 */
public class DbfSqlTest extends TableFixture {

    /** Each test makes its own tables. */
    protected void createTables() {
    }

    /** The file of the table directory with that extension, whatever the case of its name. */
    private File file(String extension) {
        // Returns null when no file matches, which the checks after DROP TABLE rely on.
        File[] files = folder.getRoot().listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equalsIgnoreCase("people." + extension)) {
                return files[i];
            }
        }
        return null;
    }

    /**
     * Rows: Anna 12.5 active; Bob 0.75 inactive, with no date or note; Carl 300 active, with a
     * memo spanning several blocks; Dora 1.5 inactive. The later filters are traced from these
     * values.
     */
    private void createAndFill() throws SQLException {
        assertEquals(1, stmt.executeUpdate("CREATE TABLE people (name CHAR(10), amount NUMERIC(8,2), "
                + "born DATE, active LOGICAL, notes MEMO)"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO people VALUES ('Anna', 12.5, {d '2001-02-03'}, TRUE, "
                + "'first note')"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO people (name, amount, active) VALUES ('Bob', 0.75, FALSE)"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO people VALUES ('Carl', 300, {d '1999-12-31'}, TRUE, "
                + "'a memo longer than one block of the memo file, so that it is stored in more than one block: "
                + "0123456789012345678901234567890123456789012345678901234567890123456789')"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO people VALUES ('Dora', 1.5, {d '2010-06-15'}, FALSE, 'x')"));
    }

    @Test
    public void tableLifecycle() throws SQLException {
        createAndFill();
        // The MEMO column gives the table a .fpt file beside its .dbf.
        assertTrue(file("dbf") != null);
        assertTrue(file("fpt") != null);

        // amount > 1 leaves Anna 12.5, Carl 300 and Dora 1.5, while Bob's 0.75 falls out; name
        // DESC orders them Dora, Carl, Anna.
        ResultSet rs = stmt.executeQuery("SELECT * FROM people WHERE amount > 1 ORDER BY name DESC");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(5, md.getColumnCount());
        assertTrue("AMOUNT".equalsIgnoreCase(md.getColumnName(2)));
        assertTrue(rs.next());
        assertEquals("Dora", rs.getString(1).trim());
        // compareTo ignores scale, so the check passes whether the value comes back as 1.5 or
        // 1.50.
        assertEquals(0, new BigDecimal("1.50").compareTo(rs.getBigDecimal(2)));
        assertEquals(Date.valueOf("2010-06-15"), rs.getDate(3));
        assertFalse(rs.getBoolean(4));
        assertEquals("x", rs.getString(5).trim());
        assertTrue(rs.next());
        assertEquals("Carl", rs.getString("name").trim());
        // The tail of Carl's long memo comes back, so the value is read in full across its blocks.
        assertTrue(rs.getString("notes").endsWith("0123456789"));
        assertTrue(rs.next());
        assertEquals("Anna", rs.getString(1).trim());
        assertEquals(Date.valueOf("2001-02-03"), rs.getDate("born"));
        assertTrue(rs.getBoolean("active"));
        assertEquals("first note", rs.getString("notes").trim());
        assertFalse(rs.next());
        rs.close();

        // the columns INSERT left out are empty
        rs = stmt.executeQuery("SELECT born, notes FROM people WHERE name = 'Bob'");
        assertTrue(rs.next());
        assertNull(rs.getDate(1));
        assertFalse(rs.next());
        rs.close();

        // Anna's amount doubles from 12.5 to 25.
        assertEquals(1, stmt.executeUpdate("UPDATE people SET amount = amount * 2, notes = 'changed' "
                + "WHERE name = 'Anna'"));
        // Bob and Dora are the inactive rows, hence 2; Bob is then already gone, hence 0 on the
        // next line.
        assertEquals(2, stmt.executeUpdate("DELETE FROM people WHERE active = FALSE"));
        assertEquals(0, stmt.executeUpdate("DELETE FROM people WHERE name = 'Bob'"));
        // Anna at 25 and Carl at 300 are left, in that order by amount.
        rs = stmt.executeQuery("SELECT name, amount, notes FROM people ORDER BY amount");
        assertTrue(rs.next());
        assertEquals("Anna", rs.getString(1).trim());
        assertEquals(0, new BigDecimal("25").compareTo(rs.getBigDecimal(2)));
        assertEquals("changed", rs.getString(3).trim());
        assertTrue(rs.next());
        assertEquals("Carl", rs.getString(1).trim());
        assertFalse(rs.next());
        rs.close();

        // a statement made only of a comment gives its text as a one-row result
        rs = stmt.executeQuery("/* just a comment */");
        assertTrue(rs.next());
        assertTrue(rs.getString(1).indexOf("just a comment") >= 0);
        rs.close();

        // The table exists, so IF NOT EXISTS counts 0.
        assertEquals(0, stmt.executeUpdate("CREATE TABLE IF NOT EXISTS people (other CHAR(1))"));
        stmt.executeUpdate("DROP TABLE people");
        assertNull(file("dbf"));
        assertNull(file("fpt"));
        assertEquals(0, stmt.executeUpdate("DROP TABLE IF EXISTS people"));
    }

    @Test
    public void selectList() throws SQLException {
        createAndFill();
        // expressions, aliases, ORDER BY an alias, a position and a column not selected
        ResultSet rs = stmt.executeQuery("SELECT name AS who, amount * 2 AS twice FROM people "
                + "WHERE active = TRUE OR amount < 1 ORDER BY twice DESC");
        // The label is compared in upper case, so the case it comes back in does not matter.
        assertEquals("WHO", rs.getMetaData().getColumnLabel(1).toUpperCase());
        assertTrue(rs.next());
        assertEquals("Carl", rs.getString("who").trim());
        assertEquals(0, new BigDecimal("600").compareTo(rs.getBigDecimal(2)));
        assertTrue(rs.next());
        assertEquals("Anna", rs.getString(1).trim());
        assertTrue(rs.next());
        assertEquals("Bob", rs.getString(1).trim());
        assertFalse(rs.next());
        rs.close();

        // amount > 1 keeps Anna (2001), Carl (1999) and Dora (2010); born DESC gives Dora, Anna,
        // Carl, and LIMIT 1, 2 skips one row and takes the next two.
        rs = stmt.executeQuery("SELECT p.name FROM people p WHERE amount > 1 ORDER BY p.born DESC, 1 LIMIT 1, 2");
        assertTrue(rs.next());
        assertEquals("Anna", rs.getString(1).trim());
        assertTrue(rs.next());
        assertEquals("Carl", rs.getString(1).trim());
        assertFalse(rs.next());
        rs.close();

        // Of the four rows, TOP 2 returns two.
        rs = stmt.executeQuery("SELECT TOP 2 name FROM people");
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertFalse(rs.next());
        rs.close();

        // the row cap of the JDBC statement
        stmt.setMaxRows(3);
        rs = stmt.executeQuery("SELECT name FROM people ORDER BY name");
        int count = 0;
        while (rs.next()) {
            count++;
        }
        assertEquals(3, count);
        rs.close();
    }

    /** NUMBER(10) holds every ten-digit value, as NUMBER(10,0) does. */
    @Test
    public void numberOfTenDigits() throws SQLException {
        stmt.executeUpdate("CREATE TABLE big (n NUMBER(10))");
        // 9876543210 exceeds the int range, so it is read back with getLong.
        assertEquals(1, stmt.executeUpdate("INSERT INTO big VALUES (9876543210)"));
        ResultSet rs = stmt.executeQuery("SELECT n FROM big");
        assertTrue(rs.next());
        assertEquals(9876543210L, rs.getLong(1));
        rs.close();
    }

    @Test
    public void trialRowCap() throws SQLException {
        // one INSERT of 1005 rows (a one-column VALUES (a)(b)... list), then the trial build's cap
        StringBuffer sql = new StringBuffer("INSERT INTO many VALUES ");
        // Appends (0)(1)...(1004), with no commas between the groups.
        for (int i = 0; i < 1005; i++) {
            sql.append('(').append(i).append(')');
        }
        stmt.executeUpdate("CREATE TABLE many (k NUMERIC(6,0))");
        assertEquals(1005, stmt.executeUpdate(sql.toString()));
        ResultSet rs = stmt.executeQuery("SELECT k FROM many ORDER BY k DESC");
        assertTrue(rs.next());
        // sorted over all rows before the cut
        assertEquals(1004, rs.getInt(1));
        int count = 1;
        while (rs.next()) {
            count++;
        }
        // Counting the first row read above, exactly 1000 of the 1005 stored rows come back.
        assertEquals(1000, count);
        rs.close();
    }
}
