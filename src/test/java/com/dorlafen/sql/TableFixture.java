package com.dorlafen.sql;

import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A connection to a new directory with the tables of createTables: by default t (c, n) holding
 * ('a', 1), ('b', 2), ('c', 3), made by one INSERT, since the trial build counts every statement.
 */
public abstract class TableFixture {

    /**
     * Each test gets an empty directory, so tables never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Connection conn;

    protected Statement stmt;

    @Before
    public void open() throws Exception {
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        conn = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        stmt = conn.createStatement();
        // This runs after stmt is set, since createTables uses it.
        createTables();
    }

    protected void createTables() throws SQLException {
        stmt.executeUpdate("CREATE TABLE t (c CHAR(10), n NUMERIC(5,0))");
        stmt.executeUpdate("INSERT INTO t VALUES (('a', 1), ('b', 2), ('c', 3))");
    }

    /** Connects again, with the properties given; the tables stay. */
    protected void reconnect(Properties properties) throws SQLException {
        conn.close();
        conn = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath(), properties);
        // stmt is replaced as well, because the old one belonged to the closed connection.
        stmt = conn.createStatement();
    }

    @After
    public void close() throws SQLException {
        // Closes the connection of the latest reconnect.
        conn.close();
    }

    /** The error that sql gives. */
    protected SQLException failure(String sql) {
        try {
            // execute takes queries and updates alike, so any statement can be tried.
            stmt.execute(sql);
        } catch (SQLException e) {
            return e;
        }
        fail("no error for " + sql);
        // fail always throws; this return only completes the method for Java.
        return null;
    }
}
