/*
 * Builds connections from the DataSource bean, either from a URL or from a subprotocol plus a
 * database, and checks that its options reach the files it writes. A bean's Reference is turned
 * back by the object factory into a bean of the same class, with its settings kept. The pooled
 * tests attach Events to a PooledConnection and take handles from it. They then count the closed
 * and error events raised when a handle is closed or a call through it fails.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Connections from the DataSource bean, from a DataSource rebuilt through JNDI, and pooled
 * connections with their events.
 */
public class DataSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Counts the events of a pooled connection and keeps the last error. */
    static class Events implements ConnectionEventListener {
        int closed;
        int errors;
        /**
         * Holds the exception of the latest error event; each new error overwrites it.
         */
        SQLException error;

        public void connectionClosed(ConnectionEvent event) {
            closed++;
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            errors++;
            error = event.getSQLException();
        }
    }

    /**
     * Sorts the file names of the temporary folder so the result does not depend on directory
     * order, and prints them as a list such as "[a.dat.dbf, b.dat]".
     */
    private String names() {
        String[] names = folder.getRoot().list();
        java.util.Arrays.sort(names);
        return java.util.Arrays.asList(names).toString();
    }

    @Test
    public void dataSourceConnectsWithItsBeanProperties() throws Exception {
        DorlafenDataSource ds = new DorlafenDataSource();
        ds.setUrl("jdbc:dbf:" + folder.getRoot().getPath());
        ds.setFileExtension("tbl");
        Connection conn = ds.getConnection();
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("CREATE TABLE people (name CHAR(10))");
        stmt.executeUpdate("INSERT INTO people VALUES ('Ada')");
        ResultSet rs = stmt.executeQuery("SELECT name FROM people");
        assertTrue(rs.next());
        assertEquals("Ada", rs.getString(1));
        conn.close();
        // fileExtension reaches DbfConnection as its DefaultExtension
        assertEquals("[people.tbl]", names());
    }

    /** The bean's DBF options arrive under the names DbfConnection reads. */
    @Test
    public void otherExtensionLetsATableNameKeepItsOwnExtension() throws Exception {
        DorlafenDataSource ds = new DorlafenDataSource();
        ds.setUrl("jdbc:dbf:" + folder.getRoot().getPath());
        Connection conn = ds.getConnection();
        // With default options the quoted name's own ".dat" does not count as an extension, so the
        // default ".dbf" is added, giving a.dat.dbf.
        conn.createStatement().executeUpdate("CREATE TABLE \"a.dat\" (x CHAR(1))");
        conn.close();
        // Takes effect from the next getConnection; the table created before keeps its name.
        ds.setOtherExtension("true");
        conn = ds.getConnection();
        conn.createStatement().executeUpdate("CREATE TABLE \"b.dat\" (x CHAR(1))");
        conn.close();
        assertEquals("[a.dat.dbf, b.dat]", names());
    }

    @Test
    public void referenceRoundTripThroughTheObjectFactory() throws Exception {
        DorlafenDataSource ds = new DorlafenDataSource();
        // Sets the subprotocol and the database path instead of a URL; the copy below must reach
        // the same folder from these alone.
        ds.setSubprotocol("dbf");
        ds.setDatabase(folder.getRoot().getPath());
        ds.setFileExtension("tbl");
        Connection conn = ds.getConnection();
        conn.createStatement().executeUpdate("CREATE TABLE people (name CHAR(10))");
        conn.close();

        Reference ref = ds.getReference();
        assertEquals("com.dorlafen.sql.DorlafenObjectFactory", ref.getFactoryClassName());
        // Name, context and environment are null, so the factory works from the Reference alone.
        Object copy = new DorlafenObjectFactory().getObjectInstance(ref, null, null, null);
        assertSame(DorlafenDataSource.class, copy.getClass());
        conn = ((DorlafenDataSource) copy).getConnection();
        // Finding the table people shows that the rebuilt bean opens the same directory.
        ResultSet rs = conn.getMetaData().getTables(null, null, "%", null);
        assertTrue(rs.next());
        assertEquals("people", rs.getString("TABLE_NAME"));
        conn.close();

        DorlafenConnectionPoolDataSource pool = new DorlafenConnectionPoolDataSource();
        pool.setUrl("jdbc:dbf:" + folder.getRoot().getPath());
        // A pool's Reference goes through the same factory and comes back as a pool data source,
        // not as the plain bean.
        copy = new DorlafenObjectFactory().getObjectInstance(pool.getReference(), null, null, null);
        assertSame(DorlafenConnectionPoolDataSource.class, copy.getClass());
        // anything else is left to other factories
        assertEquals(null, new DorlafenObjectFactory().getObjectInstance("x", null, null, null));
    }

    /** Settings that differ from their defaults come back from the Reference unchanged. */
    @Test
    public void referenceKeepsScanLimitsAndOdbcSchemaFile() throws Exception {
        DorlafenDataSource ds = new DorlafenDataSource();
        ds.setUrl("jdbc:dbf:" + folder.getRoot().getPath());
        ds.setMaxScanRows(1);
        ds.setMaxScanRows4ColumnCount(10);
        ds.setOdbcSchemaFile("odbc.ini");
        DorlafenDataSource copy = (DorlafenDataSource) new DorlafenObjectFactory().getObjectInstance(ds.getReference(), null, null, null);
        assertEquals(1, copy.getMaxScanRows());
        assertEquals(10, copy.getMaxScanRows4ColumnCount());
        assertEquals("odbc.ini", copy.getOdbcSchemaFile());
    }

    @Test
    public void pooledConnectionHandleReportsItsClose() throws Exception {
        DorlafenConnectionPoolDataSource ds = new DorlafenConnectionPoolDataSource();
        ds.setUrl("jdbc:dbf:" + folder.getRoot().getPath());
        PooledConnection pc = ds.getPooledConnection();
        Events events = new Events();
        pc.addConnectionEventListener(events);
        // Statements made through this handle report the handle as their connection, as the lines
        // below check.
        Connection conn = pc.getConnection();
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("CREATE TABLE people (name CHAR(10))");
        stmt.executeUpdate("INSERT INTO people VALUES ('Ada')");
        assertSame(conn, stmt.getConnection());
        assertEquals(0, events.closed);
        // Closing the handle raises exactly one connectionClosed event and leaves the pooled
        // connection usable, as the later getConnection calls show.
        conn.close();
        assertEquals(1, events.closed);
        assertTrue(conn.isClosed());
        try {
            conn.createStatement();
            fail("a closed handle gave a statement");
        } catch (SQLException e) {
            // This is the handle's own message, which differs from the one a closed driver
            // connection gives.
            assertEquals("Try to use a closed connection.", e.getMessage());
        }

        // a second handle replaces the first without a close event
        Connection first = pc.getConnection();
        Connection second = pc.getConnection();
        assertTrue(first.isClosed());
        assertFalse(second.isClosed());
        assertEquals(1, events.closed);
        // Closing the pooled connection also closes its current handle.
        pc.close();
        assertTrue(second.isClosed());
    }

    /** Every SQLException that comes through the handle or its statements is reported as an error. */
    @Test
    public void errorsThroughTheHandleReachTheListeners() throws Exception {
        DorlafenConnectionPoolDataSource ds = new DorlafenConnectionPoolDataSource();
        ds.setUrl("jdbc:dbf:" + folder.getRoot().getPath());
        PooledConnection pc = ds.getPooledConnection();
        Events events = new Events();
        pc.addConnectionEventListener(events);
        Connection conn = pc.getConnection();
        try {
            // The failing query goes through a statement of the handle, and the listener gets the
            // very exception the caller catches.
            conn.createStatement().executeQuery("SELECT * FROM nosuch");
            fail("a missing table was read");
        } catch (SQLException e) {
            assertEquals(1, events.errors);
            assertSame(e, events.error);
        }
        // After removal the listener hears nothing more, so the count stays at 1 through the next
        // failure.
        pc.removeConnectionEventListener(events);
        try {
            conn.prepareStatement("SELECT * FROM nosuch WHERE");
            fail("a wrong statement was prepared");
        } catch (SQLException e) {
            assertEquals(1, events.errors);
        }
        pc.close();
        // The listener was removed above, so no close event is counted.
        assertEquals(0, events.closed);
    }
}
