/*
 * Loads the DBF driver the way a user would. Its main method prints a banner with the version, and
 * loading the class makes DriverManager hand it out for jdbc:dbf: URLs. A connection to the
 * temporary folder runs a statement, closes, and then refuses new statements. The last test tries
 * two URL forms after the prefix: an empty host followed by a path, and a host with a port.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorlafen.sql.dbf.DBFDriver;

/**
 * The driver as a user loads it: its version banner, its registration with the DriverManager and
 * a connection to a directory.
 */
public class DriverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mainPrintsTheVersion() {
        // System.out is swapped for a buffer while main runs and restored in finally, even if main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            DBFDriver.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // indexOf > 0 also demands some text before the version, and the buffer's contents become
        // the failure message.
        assertTrue(buffer.toString(), buffer.toString().indexOf("(Version 5.2.024)") > 0);
    }

    @Test
    public void driverManagerFindsTheDriver() throws Exception {
        // Loading the class registers the driver, so getDriver finds it by the URL prefix.
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        Driver driver = DriverManager.getDriver("jdbc:dbf:/x");
        assertTrue(driver instanceof DBFDriver);
        assertTrue(driver.acceptsURL("jdbc:dbf:"));
        assertFalse(driver.acceptsURL("jdbc:odbc:x"));
        assertEquals(5, driver.getMajorVersion());
        // connect returns null for a URL it does not accept, so DriverManager can try other
        // drivers.
        assertEquals(null, driver.connect("jdbc:odbc:x", null));
    }

    @Test
    public void connectToADirectoryAndClose() throws Exception {
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        Connection conn = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        assertFalse(conn.isClosed());
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("/* a comment */");
        assertTrue(rs.next());
        rs.close();
        conn.close();
        assertTrue(conn.isClosed());
        try {
            conn.createStatement();
            fail("a closed connection gave a statement");
        } catch (SQLException e) {
            // This message differs from the one a closed pooled handle gives.
            assertEquals("Connection is already closed.", e.getMessage());
        }
    }

    @Test
    public void urlForms() throws Exception {
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        // An empty host is the local path after it.
        Connection conn = DriverManager.getConnection("jdbc:dbf:///" + folder.getRoot().getPath());
        conn.close();
        try {
            DriverManager.getConnection("jdbc:dbf://localhost:8029/db");
            fail("a database server url connected");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("remote database server") > 0);
        }
    }
}
