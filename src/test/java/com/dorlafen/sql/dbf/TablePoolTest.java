package com.dorlafen.sql.dbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The pool of tables (ObjectCache) against the expiry thread, which closes an idle table while
 * holding it and then takes the pool's map (ConnectionBase.closeIfCurrent).
 */
public class TablePoolTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Whether the thread is blocked on the monitor of the object. */
    static boolean waitsFor(Thread thread, Object monitor) {
        // The thread's lock is matched to the monitor by identity hash code.
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
        return info != null && info.getLockInfo() != null
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(monitor);
    }

    /**
     * clearCache runs into a table the expiry thread holds: it must wait for the table without
     * holding the map, or the two threads wait for each other for good.
     */
    @Test
    public void clearCacheWhileTableExpires() throws Exception {
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        Connection c = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        c.createStatement().executeUpdate("CREATE TABLE people (name CHAR(10))");
        c.close();
        ConnectionSettings cfg = new ConnectionSettings(0, null, null, null);
        // the real expiry thread stays out of the way
        cfg.delayedCloseMillis = 60000;
        final DbfTable t = DbfTable.openTable(0, new DiskStorageFile(folder.getRoot(), cfg).resolveUri("people", "dbf"), 3, cfg);
        t.awaitOpen(cfg);
        t.release(1, 0);

        final Thread clear = new Thread() {
            public void run() {
                DbfTable.clearCache();
            }
        };
        Thread expiry = new Thread() {
            public void run() {
                // Holds the table's monitor, as the expiry thread does, before clearCache starts,
                // so clearCache meets a held table.
                synchronized (t) {
                    clear.start();
                    // Waits until clearCache blocks on the table (or ends), then calls
                    // closeIfCurrent, which takes the pool's map. If clearCache held the map while
                    // blocked, neither thread could go on.
                    while (clear.isAlive() && !waitsFor(clear, t))
                        Thread.yield();
                    t.closeIfCurrent(1);
                }
            }
        };
        // Daemon threads, so a pair stuck on each other does not keep the JVM running.
        clear.setDaemon(true);
        expiry.setDaemon(true);
        expiry.start();
        // Each join waits at most two seconds, so a deadlock fails the assertion below instead of
        // hanging the test.
        expiry.join(2000);
        clear.join(2000);
        assertEquals("expiry thread, clearCache still waiting", "false, false", expiry.isAlive() + ", " + clear.isAlive());
        // the file is pooled anew, without waiting for a slot left taken
        DbfTable again = DbfTable.openTable(0, new DiskStorageFile(folder.getRoot(), cfg).resolveUri("people", "dbf"), 3, cfg);
        assertNotSame(t, again);
        again.release(1, -1);
    }
}
