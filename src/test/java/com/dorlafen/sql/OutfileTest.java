/*
 * Runs SELECT ... INTO OUTFILE through the fixture's connection and reads each written file back
 * from the fixture's folder as UTF-8, comparing it whole. createTables fills table t with three
 * rows that put a comma, a double quote, the characters < & > and NULLs into the output. csv calls
 * reconnect between queries so that new connection properties take effect. The two path tests
 * check that a target outside the data directory, or in another memory database, fails with a
 * fixed message.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * SELECT ... INTO OUTFILE 'name' writes the rows as CSV (the extension from the csvfileExtension
 * property, csv by default; dates and numbers in the connection's formats), 'name.xml' as XML, in
 * the data directory only.
 */
public class OutfileTest extends TableFixture {

    protected void createTables() throws SQLException {
        stmt.executeUpdate("CREATE TABLE t (c CHAR(10), n NUMERIC(6,2), d DATE)");
        // Three rows in one INSERT: the second has a NULL date and the third a NULL number, so
        // both formats must show how a NULL is written.
        stmt.executeUpdate("INSERT INTO t VALUES (('a,b', 1.5, {d '2020-03-04'}), ('q\"x', 2, NULL), "
                + "('<&>', NULL, {d '1999-12-31'}))");
    }

    private String file(String name) throws Exception {
        // Names are resolved against the folder root, so "out.csv" is the file the statement wrote
        // into the data directory.
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "UTF-8");
    }

    @Test
    public void csv() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("dateFormat", "dd.MM.yyyy");
        properties.setProperty("decimalSeparator", ",");
        reconnect(properties);
        ResultSet rs = stmt.executeQuery("SELECT c, n AS amount, d INTO OUTFILE 'out' FROM t");
        // the rows are still there to read
        assertTrue(rs.next());
        // With decimalSeparator ',' the value 1.5 of NUMERIC(6,2) becomes 1,50; it holds the
        // separator, so it is quoted. q"x becomes "q""x" with its quote doubled, and the NULL date
        // becomes an empty field. Lines end in CRLF, and the header uses the alias or the
        // upper-cased column name.
        assertEquals("C,amount,D\r\n\"a,b\",\"1,50\",04.03.2020\r\n\"q\"\"x\",\"2,00\",\r\n<&>,,31.12.1999\r\n",
                file("out.csv"));
        // The same Properties still carry dateFormat and decimalSeparator; only the extension
        // changes, so 'out' is now written to out.txt.
        properties.setProperty("csvfileExtension", "txt");
        reconnect(properties);
        stmt.executeQuery("SELECT c INTO OUTFILE 'out' FROM t WHERE n = 2");
        assertEquals("C\r\n\"q\"\"x\"\r\n", file("out.txt"));
    }

    @Test
    public void xml() throws Exception {
        // The WHERE clause keeps the rows with n = 1.5 and n NULL. The unnamed n * 2 becomes
        // element N_2, and in the second row the NULL columns N and N_2 are left out rather than
        // written empty.
        stmt.executeQuery("SELECT c, n, d, n * 2 INTO OUTFILE 'rows.xml' FROM t WHERE n IS NULL OR n < 2");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<table>\r\n"
                + "  <row>\r\n    <C>a,b</C>\r\n    <N>1.50</N>\r\n    <D>2020-03-04</D>\r\n    <N_2>3.00</N_2>\r\n"
                + "  </row>\r\n"
                + "  <row>\r\n    <C>&lt;&amp;&gt;</C>\r\n    <D>1999-12-31</D>\r\n  </row>\r\n</table>\r\n",
                file("rows.xml"));
    }

    @Test
    public void onlyUnderTheDataDirectory() throws Exception {
        try {
            stmt.executeQuery("SELECT * INTO OUTFILE '../out' FROM t");
            fail("an OUTFILE outside the data directory");
        } catch (SQLException e) {
            assertEquals("Failed to select into outfile ../out since it is an invalid file name.", e.getMessage());
        }
        // Beyond the message, this checks that no file was created beside the data folder.
        assertFalse(new File(folder.getRoot().getParentFile(), "out.csv").exists());
    }

    @Test
    public void onlyUnderTheMemoryDatabase() throws Exception {
        // A separate in-memory database, closed in the finally block so the connection is released
        // even when an assertion fails.
        Connection conn = DriverManager.getConnection("jdbc:dbf:_memory_/outdb");
        try {
            Statement st = conn.createStatement();
            st.executeUpdate("CREATE TABLE t (c CHAR(10))");
            try {
                st.executeQuery("SELECT * INTO OUTFILE '_memory_/outdb2/out' FROM t");
                fail("an OUTFILE beside the memory database");
            } catch (SQLException e) {
                // A path into another memory database is refused with the same message as a
                // parent-directory path.
                assertEquals("Failed to select into outfile _memory_/outdb2/out since it is an invalid file name.", e.getMessage());
            }
        } finally {
            conn.close();
        }
    }
}
