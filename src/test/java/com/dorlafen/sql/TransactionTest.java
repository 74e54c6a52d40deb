/*
 * Opens two connections to one temporary folder: conn makes the changes and other watches them.
 * Visibility is checked by comparing the raw bytes of t.dbf and the rows each connection reads.
 * open must run first in every test: it creates t with 1:one, 2:two, 3:three, and close at the end
 * expects both connections. A refused statement must end in error code 721152, which assertRefused
 * checks. main holds a table lock from a child JVM for lockTableOfProcess, and locked probes
 * single bytes of the file to see which record locks this JVM holds.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transactions on a DBF table: changes wait in the connection until commit, so a rollback never
 * reaches the file; the isolation levels and SET/START TRANSACTION; savepoints through JDBC and
 * SQL; LOCK/UNLOCK TABLE and the record lock of the lockType dialect against a second connection,
 * and LOCK TABLE against the row locks of another process (main, run as a child JVM).
 * The trial build allows about 50 SELECTs per JVM, so the class runs fewer than 30.
 */
public class TransactionTest {

    /**
     * Each test gets a fresh folder, so t.dbf always starts from the three rows of open.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both conn and other are set by open; other stays in autocommit as the outside view.
     */
    private Connection conn;

    private Connection other;

    private Statement stmt;

    /**
     * A null lockType leaves the property unset, so the connection uses the driver's default.
     */
    private Connection connect(String lockType) throws SQLException {
        Properties props = new Properties();
        // Both connections get lockTimeout 100, so a refused write comes back as an error the test
        // can assert.
        props.setProperty("lockTimeout", "100");
        if (lockType != null) {
            props.setProperty("lockType", lockType);
        }
        return DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath(), props);
    }

    private void open(String lockType) throws Exception {
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        conn = connect(lockType);
        other = connect(lockType);
        stmt = conn.createStatement();
        // The table is created in autocommit, so t.dbf holds the three rows before any test starts
        // a transaction. One INSERT with three row tuples reports 3.
        stmt.executeUpdate("CREATE TABLE t (id NUMERIC(4), name CHAR(10))");
        assertEquals(3, stmt.executeUpdate("INSERT INTO t VALUES ((1, 'one'), (2, 'two'), (3, 'three'))"));
    }

    @After
    public void close() throws SQLException {
        // close on an already closed Connection is a no-op in JDBC, so tests that close conn or
        // other early still pass through here.
        conn.close();
        other.close();
    }

    /**
     * The name is matched without regard to case, and an AssertionError is thrown when no t.dbf is
     * in the folder.
     */
    private File table() {
        File[] files = folder.getRoot().listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equalsIgnoreCase("t.dbf")) {
                return files[i];
            }
        }
        throw new AssertionError("no t.dbf");
    }

    private byte[] bytes() throws Exception {
        return Files.readAllBytes(table().toPath());
    }

    /** The rows as "id:name ..." in the order the table gives them. */
    private static String rows(Connection c) throws SQLException {
        Statement s = c.createStatement();
        // There is no ORDER BY, so the expected strings follow the order the table gives its
        // records.
        ResultSet rs = s.executeQuery("SELECT id, name FROM t");
        StringBuilder b = new StringBuilder();
        while (rs.next()) {
            // CHAR(10) pads the names, so they are trimmed, giving "1:one 2:two 3:three".
            b.append(b.length() == 0 ? "" : " ").append(rs.getInt(1)).append(':').append(rs.getString(2).trim());
        }
        s.close();
        return b.toString();
    }

    private static void assertRefused(Statement s, String sql) {
        try {
            s.executeUpdate(sql);
            fail(sql + " ran while the table or row was locked");
        } catch (SQLException e) {
            // sql is the assertion message, so a different error code names the statement that
            // produced it.
            assertEquals(sql, 721152, e.getErrorCode());
        }
    }

    @Test
    public void commitAndRollback() throws Exception {
        open(null);
        byte[] before = bytes();
        // a statement prepared in autocommit writes into the transaction as well
        PreparedStatement update = conn.prepareStatement("UPDATE t SET name = ? WHERE id = ?");
        conn.setAutoCommit(false);
        update.setString(1, "uno");
        update.setInt(2, 1);
        assertEquals(1, update.executeUpdate());
        assertEquals(1, stmt.executeUpdate("INSERT INTO t VALUES (4, 'four')"));
        assertEquals(1, stmt.executeUpdate("UPDATE t SET name = 'cuatro' WHERE id = 4"));
        assertEquals(1, stmt.executeUpdate("DELETE FROM t WHERE id = 2"));
        // the connection sees its changes; the file and another connection do not
        assertEquals("1:uno 3:three 4:cuatro", rows(conn));
        // Byte-for-byte equality with the earlier copy shows that neither the UPDATEs, the INSERT
        // nor the DELETE reached t.dbf.
        assertArrayEquals(before, bytes());
        assertEquals("1:one 2:two 3:three", rows(other));

        // After rollback, both the file and conn's own view are back at the three original rows.
        conn.rollback();
        assertArrayEquals(before, bytes());
        assertEquals("1:one 2:two 3:three", rows(conn));

        assertEquals(1, stmt.executeUpdate("UPDATE t SET name = 'eins' WHERE id = 1"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO t VALUES (5, 'five')"));
        conn.commit();
        assertEquals("1:eins 2:two 3:three 5:five", rows(other));

        // closing a connection rolls its transaction back
        assertEquals(1, stmt.executeUpdate("DELETE FROM t WHERE id = 5"));
        // before is taken again because the commit changed the file, and the close that follows
        // must leave it untouched.
        before = bytes();
        conn.close();
        assertArrayEquals(before, bytes());
        assertEquals("1:eins 2:two 3:three 5:five", rows(other));
    }

    @Test
    public void isolationLevels() throws Exception {
        open(null);
        // A fresh connection starts with TRANSACTION_NONE and autocommit on.
        assertEquals(Connection.TRANSACTION_NONE, conn.getTransactionIsolation());
        assertTrue(conn.getAutoCommit());
        // without the 4096 data format READ COMMITTED and above are lowered to READ UNCOMMITTED
        conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, conn.getTransactionIsolation());
        // no isolation always means autocommit
        conn.setAutoCommit(false);
        conn.setTransactionIsolation(Connection.TRANSACTION_NONE);
        assertTrue(conn.getAutoCommit());
        conn.setAutoCommit(false);
        assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, conn.getTransactionIsolation());
        try {
            // 3 matches none of the JDBC level constants (0, 1, 2, 4, 8), so it is refused with a
            // message containing "only accept".
            conn.setTransactionIsolation(3);
            fail("level 3 accepted");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("only accept"));
        }

        conn.setAutoCommit(true);
        conn.setTransactionIsolation(Connection.TRANSACTION_NONE);
        // The SQL form returns 0 and lowers READ COMMITTED as the JDBC setter does, but it leaves
        // autocommit on.
        assertEquals(0, stmt.executeUpdate("SET TRANSACTION ISOLATION LEVEL READ COMMITTED"));
        assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, conn.getTransactionIsolation());
        assertTrue(conn.getAutoCommit());
        try {
            stmt.executeUpdate("SET TRANSACTION ISOLATION LEVEL READ COMMITTED, ISOLATION LEVEL SERIALIZABLE");
            fail("two isolation levels accepted");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("isolation level"));
        }
        // START TRANSACTION ends autocommit; the changes wait for COMMIT
        assertEquals(0, stmt.executeUpdate("START TRANSACTION ISOLATION LEVEL REPEATABLE READ, READ WRITE"));
        assertFalse(conn.getAutoCommit());
        assertFalse(conn.isReadOnly());
        byte[] before = bytes();
        assertEquals(1, stmt.executeUpdate("UPDATE t SET name = 'sql' WHERE id = 3"));
        // The file is unchanged after the UPDATE, and the COMMIT statement then shows it to other.
        assertArrayEquals(before, bytes());
        assertEquals(0, stmt.executeUpdate("COMMIT"));
        assertEquals("1:one 2:two 3:sql", rows(other));
        // READ ONLY sets the connection's read-only flag, which isReadOnly reads.
        assertEquals(0, stmt.executeUpdate("START TRANSACTION READ ONLY"));
        assertTrue(conn.isReadOnly());
    }

    @Test
    public void savepoints() throws Exception {
        open(null);
        try {
            // This runs before setAutoCommit(false), so setSavepoint fails with "connection is
            // autocommit".
            conn.setSavepoint();
            fail("savepoint in autocommit");
        } catch (SQLException e) {
            assertEquals("connection is autocommit", e.getMessage());
        }
        conn.setAutoCommit(false);
        stmt.executeUpdate("UPDATE t SET name = 'a' WHERE id = 1");
        Savepoint first = conn.setSavepoint("first");
        assertEquals("first", first.getSavepointName());
        stmt.executeUpdate("UPDATE t SET name = 'b' WHERE id = 1");
        Savepoint unnamed = conn.setSavepoint();
        stmt.executeUpdate("INSERT INTO t VALUES (4, 'four')");
        // The rollbacks go newest first. Rolling back to unnamed drops the INSERT and leaves 1:b;
        // rolling back to first then drops the 'b' update and leaves 1:a.
        conn.rollback(unnamed);
        assertEquals("1:b 2:two 3:three", rows(conn));
        conn.rollback(first);
        assertEquals("1:a 2:two 3:three", rows(conn));

        // the same through SQL
        assertEquals(0, stmt.executeUpdate("SAVEPOINT s1"));
        stmt.executeUpdate("DELETE FROM t WHERE id = 2");
        assertEquals(0, stmt.executeUpdate("SAVEPOINT s2"));
        stmt.executeUpdate("DELETE FROM t WHERE id = 3");
        // Releasing s2 removes it, so ROLLBACK TO s2 fails with "not found". s1, set before both
        // DELETEs, still undoes them.
        assertEquals(0, stmt.executeUpdate("RELEASE SAVEPOINT s2"));
        try {
            stmt.executeUpdate("ROLLBACK TO SAVEPOINT s2");
            fail("rolled back to a released savepoint");
        } catch (SQLException e) {
            assertEquals("savepoint s2 not found", e.getMessage());
        }
        assertEquals(0, stmt.executeUpdate("ROLLBACK TO SAVEPOINT s1"));
        assertEquals("1:a 2:two 3:three", rows(conn));
        // The JDBC releaseSavepoint behaves like RELEASE SAVEPOINT: rolling back to s3 then fails
        // with the same kind of message.
        Savepoint s3 = conn.setSavepoint("s3");
        conn.releaseSavepoint(s3);
        try {
            conn.rollback(s3);
            fail("rolled back to a released savepoint");
        } catch (SQLException e) {
            assertEquals("savepoint s3 not found", e.getMessage());
        }
        // After the commit, other sees only the surviving 'a' update.
        conn.commit();
        assertEquals("1:a 2:two 3:three", rows(other));
    }

    @Test
    public void lockTable() throws Exception {
        open(null);
        Statement second = other.createStatement();
        // LOCK TABLE reports 0 rows.
        assertEquals(0, stmt.executeUpdate("LOCK TABLE t"));
        // another connection reads, but neither changes nor locks the table
        assertEquals("1:one 2:two 3:three", rows(other));
        assertRefused(second, "UPDATE t SET name = 'x' WHERE id = 1");
        assertRefused(second, "INSERT INTO t VALUES (4, 'four')");
        // A second LOCK TABLE from other is refused with the same code as its writes.
        assertRefused(second, "LOCK TABLE t");
        // the locking connection writes, in autocommit and in a transaction
        assertEquals(1, stmt.executeUpdate("UPDATE t SET name = 'own' WHERE id = 1"));
        conn.setAutoCommit(false);
        assertEquals(1, stmt.executeUpdate("INSERT INTO t VALUES (4, 'four')"));
        conn.commit();
        // After UNLOCK, other can write and then take the lock itself.
        assertEquals(0, stmt.executeUpdate("UNLOCK TABLE t"));
        assertEquals(1, second.executeUpdate("UPDATE t SET name = 'x' WHERE id = 2"));
        assertEquals(0, second.executeUpdate("LOCK TABLE t"));
        // the lock ends with its connection
        other.close();
        // The LOCK succeeds at once, so closing other gave its lock back. The rows show the
        // changes of both connections.
        assertEquals(0, stmt.executeUpdate("LOCK TABLE t"));
        assertEquals("1:own 2:x 3:three 4:four", rows(conn));
    }

    /** The other process of lockTableOfProcess: LOCK TABLE t in directory args[0] until its input ends. */
    public static void main(String[] args) throws Exception {
        // Run in a child JVM by lockTableOfProcess. "locked" is printed only after LOCK TABLE
        // returns, and reading stdin until it ends keeps the connection and its lock open until
        // the parent ends the process.
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        Connection c = DriverManager.getConnection("jdbc:dbf:" + args[0]);
        c.createStatement().executeUpdate("LOCK TABLE t");
        System.out.println("locked");
        while (System.in.read() >= 0) {
        }
        c.close();
    }

    @Test
    public void lockTableOfProcess() throws Exception {
        open(null);
        // Starts this class with the running JVM's java and class path, passing the folder as
        // args[0]. The child's stderr goes to this JVM's stderr so its errors show.
        Process locker = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), TransactionTest.class.getName(), folder.getRoot().getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // readLine blocks until the child prints "locked", so the refused statements below run
            // only while the child holds the lock.
            assertEquals("locked", new BufferedReader(new InputStreamReader(locker.getInputStream())).readLine());
            assertRefused(stmt, "UPDATE t SET name = 'p' WHERE id = 1");
            assertRefused(stmt, "DELETE FROM t WHERE id = 1");
        } finally {
            // destroy and waitFor end the child before the DELETE below, which is expected to
            // succeed once the child has exited.
            locker.destroy();
            locker.waitFor();
        }
        assertEquals(1, stmt.executeUpdate("DELETE FROM t WHERE id = 1"));
    }

    /**
     * A table's _LockFlag_ column reads whether the row is locked; set in an updatable result set
     * it locks the row for the connection, cleared it releases it.
     */
    @Test
    public void lockFlagColumn() throws Exception {
        open(null);
        // The statement is updatable and scroll-sensitive, so updateRow writes through this result
        // set and getBoolean reads the new flag.
        Statement updatable = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet rs = updatable.executeQuery("SELECT name, _LockFlag_ FROM t WHERE id = 2");
        assertTrue(rs.next());
        assertFalse(rs.getBoolean(2));
        // Setting the flag and calling updateRow locks row 2 for conn, and the value then reads
        // back true.
        rs.updateBoolean("_LockFlag_", true);
        rs.updateRow();
        assertTrue(rs.getBoolean(2));
        Statement second = other.createStatement();
        assertRefused(second, "UPDATE t SET name = 'x' WHERE id = 2");
        // qualified in a join, the flag reads the row of its own table
        ResultSet seen = second.executeQuery("SELECT a.id, b._LockFlag_ FROM t a JOIN t b ON a.id = b.id");
        StringBuilder flags = new StringBuilder();
        while (seen.next()) {
            flags.append(seen.getInt(1)).append(':').append(seen.getBoolean(2)).append(' ');
        }
        // Only row 2 reads true, and each entry ends with a space, including the last.
        assertEquals("1:false 2:true 3:false ", flags.toString());
        // Clearing through the column index 2 works like clearing by name; afterwards other's
        // UPDATE of row 2 goes through.
        rs.updateBoolean(2, false);
        rs.updateRow();
        assertFalse(rs.getBoolean(2));
        assertEquals(1, second.executeUpdate("UPDATE t SET name = 'x' WHERE id = 2"));
    }

    /** Whether this JVM holds a lock on that byte of the file (the driver's lock, so the probe is refused). */
    private boolean locked(long offset) throws Exception {
        // The file is opened "rw" because FileChannel.tryLock with shared false needs a writable
        // channel.
        RandomAccessFile f = new RandomAccessFile(table(), "rw");
        try {
            // Within one JVM, tryLock on a region already locked through any channel of the file
            // throws OverlappingFileLockException, which is how a lock held by the driver shows
            // up. On a free byte the lock is released at once.
            FileLock lock = f.getChannel().tryLock(offset, 1, false);
            lock.release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        } finally {
            f.close();
        }
    }

    @Test
    public void recordLockOfDialect() throws Exception {
        open("CLIPPER");
        conn.setAutoCommit(false);
        // With autocommit off, the UPDATE holds its record lock until commit.
        assertEquals(1, stmt.executeUpdate("UPDATE t SET name = 'mine' WHERE id = 2"));
        // Clipper locks record n at 1000000000 + n; the Visual FoxPro offset stays free
        assertTrue(locked(1000000002L));
        // Row id 2 is record 2, so the probe above is at 1000000000 + 2 = 1000000002; this probe
        // is at the other dialect's offset for the same record.
        assertFalse(locked(0x7FFFFFFEL - 2));
        Statement second = other.createStatement();
        assertRefused(second, "UPDATE t SET name = 'yours' WHERE id = 2");
        // Only record 2 is locked, so other updates record 3 at once.
        assertEquals(1, second.executeUpdate("UPDATE t SET name = 'yours' WHERE id = 3"));
        conn.commit();
        // commit frees the byte, and other's update of record 2 now goes through.
        assertFalse(locked(1000000002L));
        assertEquals(1, second.executeUpdate("UPDATE t SET name = 'yours' WHERE id = 2"));
        // conn reads 'yours' for both 2 and 3, because other overwrote conn's committed 'mine'
        // after the commit.
        assertEquals("1:one 2:yours 3:yours", rows(conn));
    }
}
