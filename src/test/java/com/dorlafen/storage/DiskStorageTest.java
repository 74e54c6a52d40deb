package com.dorlafen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A plain directory as the database, reached the way the connection reaches it:
 * StoreFactory.resolveStore for the root, resolveUri for a table, StoreFactory.open for its store.
 */
public class DiskStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] bytes(String s) {
        return s.getBytes();
    }

    private StorageFile table(ConnectionSettings cs) throws SQLException {
        StorageFile root = StoreFactory.resolveStore(folder.getRoot().getPath(), cs);
        assertTrue(root instanceof DiskStorageFile);
        assertTrue(root.isExtractable());
        return root.resolveUri("t1", "dbf");
    }

    @Test
    public void createWriteReadLengthAndTruncate() throws SQLException {
        ConnectionSettings cs = new ConnectionSettings(0, null, new Properties(), null);
        StorageFile file = table(cs);
        assertEquals("t1.dbf", file.getFullName());
        assertFalse(file.exists());

        StoreFactory.writeBytes(file, bytes("hello world"), 0, cs);
        assertTrue(file.isPlainFile());
        assertEquals(11, file.getLength());

        RandomAccessStore store = StoreFactory.open(file, 3, 0, cs);
        try {
            byte[] word = new byte[5];
            store.readFullyAt(6, word, 0, 5);
            assertArrayEquals(bytes("world"), word);
            store.writeAt(11, bytes("!!"));
            store.writeIntAt(13, 0x01020304);
            assertEquals(17, store.size());
            assertEquals(0x01020304, store.readInt(13));
            store.truncate(5);
            assertEquals(5, store.size());
        } finally {
            store.close();
        }
        assertEquals(5, file.getLength());

        // the buffered store (option 0x1000) reads the same data; reading past the end gives -1
        RandomAccessStore buffered = StoreFactory.open(table(cs), 6, 0x1000, cs);
        try {
            byte[] all = new byte[10];
            assertEquals(5, buffered.readAt(0, all));
            assertArrayEquals(bytes("hello"), java.util.Arrays.copyOf(all, 5));
            assertEquals(-1, buffered.readAt(5, all));
        } finally {
            buffered.close();
        }
    }

    @Test
    public void regionLockedByOneStoreIsRefusedToAnother() throws SQLException {
        ConnectionSettings cs = new ConnectionSettings(0, null, new Properties(), null);
        StorageFile file = table(cs);
        StoreFactory.writeBytes(file, bytes("0123456789"), 0, cs);

        RandomAccessStore first = StoreFactory.open(file, 3, 0, cs);
        RandomAccessStore second = StoreFactory.open(table(cs), 3, 0, cs);
        try {
            LockHandle lock = first.lockRegion("first", 0, 10, false, 0);
            assertEquals("first", lock.getOwner());
            assertTrue(second.testLock(4, 2, false));
            long start = System.currentTimeMillis();
            try {
                second.lockRegion("second", 4, 2, false, 100);
                fail("the region is locked by the first store");
            } catch (SQLException e) {
                assertEquals(721152, e.getErrorCode());
                assertTrue(System.currentTimeMillis() - start >= 90);
            }
            LockHandle.release(lock);
            assertFalse(second.testLock(4, 2, false));
            LockHandle.release(second.lockRegion("second", 4, 2, false, 100));
        } finally {
            first.close();
            second.close();
        }
        // a closed store refuses to lock
        try {
            first.lockRegion(null, 0, 1, false, 0);
            fail("the store is closed");
        } catch (SQLException e) {
            assertEquals(393216, e.getErrorCode());
        }
    }

    @Test
    public void cryptTypeAndKeyEncryptTheFile() throws Exception {
        Properties props = new Properties();
        props.setProperty("cryptType", "AES");
        props.setProperty("cryptKey", "secret");
        ConnectionSettings cs = new ConnectionSettings(0, null, props, null);
        StorageFile file = table(cs);
        StoreFactory.writeBytes(file, bytes("plain text row"), 0, cs);

        byte[] raw = java.nio.file.Files.readAllBytes(new java.io.File(folder.getRoot(), "t1.dbf").toPath());
        assertFalse(new String(raw, "ISO-8859-1").contains("plain text"));

        RandomAccessStore store = StoreFactory.open(table(cs), 3, 0, cs);
        try {
            byte[] word = new byte[4];
            store.readFullyAt(6, word, 0, 4);
            assertArrayEquals(bytes("text"), word);
            assertEquals(14, store.size());
        } finally {
            store.close();
        }

        props.setProperty("cryptKey", "wrong");
        ConnectionSettings wrong = new ConnectionSettings(0, null, props, null);
        try {
            StoreFactory.open(table(wrong), 3, 0, wrong).close();
            fail("a wrong key must not open the file");
        } catch (SQLException e) {
            assertEquals(0x28000, e.getErrorCode());
        }
    }
}
