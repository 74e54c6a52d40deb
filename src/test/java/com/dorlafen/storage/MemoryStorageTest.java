package com.dorlafen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * The memory back-end: "_memory_/name" databases, and temporary files kept in memory with
 * tmpdir=_memory_.
 */
public class MemoryStorageTest {

    private static ConnectionSettings settings(String tmpdir) throws SQLException {
        Properties p = new Properties();
        if (tmpdir != null) p.setProperty("tmpdir", tmpdir);
        return new ConnectionSettings(0, null, p, null);
    }

    private static byte[] data(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + i / 256);
        return b;
    }

    @Test
    public void memoryDatabaseKeepsWrittenDataForTheNextOpen() throws SQLException {
        ConnectionSettings cs = settings(null);
        StorageFile root = StoreFactory.resolveStore("_memory_/s1db", cs);
        assertTrue(root instanceof MemoryStorageFile);
        assertFalse(root.exists());
        assertTrue(root.mkdirs());
        assertTrue(root.isExtractable());

        StorageFile table = root.resolveUri("_memory_/s1db/t1", "dbf");
        byte[] data = data(3000);
        StoreFactory.writeBytes(table, data, 0, cs);
        assertTrue(table.isPlainFile());
        assertEquals(Arrays.asList(new String[] {"t1.dbf"}), Arrays.asList(root.list()));

        // a second connection resolves the same name to the same data
        ConnectionSettings other = settings(null);
        StorageFile again = StoreFactory.resolveStore("_memory_/s1db/t1.dbf", other);
        assertSame(table, again);
        assertEquals(3000, again.getLength());
        RandomAccessStore store = StoreFactory.open(again, 6, 0, other);
        try {
            byte[] read = new byte[3000];
            store.readFullyAt(0, read, 0, read.length);
            assertArrayEquals(data, read);
            store.writeAt(2990, data(20));
            assertEquals(3010, store.size());
        } finally {
            store.close();
        }
        assertEquals(3010, table.getLength());
        assertTrue(table.delete());
        assertFalse(StoreFactory.resolveStore("_memory_/s1db/t1.dbf", cs).exists());
    }

    @Test
    public void truncatingKeepsTheDataBelowTheNewLength() throws SQLException {
        ConnectionSettings cs = settings(null);
        StorageFile table = StoreFactory.resolveStore("_memory_/s1cut/t1.dbf", cs);
        byte[] data = data(9000);
        StoreFactory.writeBytes(table, data, 0, cs);
        RandomAccessStore store = StoreFactory.open(table, 3, 0, cs);
        try {
            store.truncate(1000);
            assertEquals(1000, store.size());
            byte[] read = new byte[1000];
            store.readFullyAt(0, read, 0, read.length);
            assertArrayEquals(Arrays.copyOf(data, 1000), read);
        } finally {
            store.close();
        }
    }

    @Test
    public void pathThroughAnArchiveInMemoryGoesInside() throws Exception {
        ConnectionSettings cs = settings(null);
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip);
        out.putNextEntry(new java.util.zip.ZipEntry("sub/t2.dbf"));
        out.write(data(500));
        out.close();
        StoreFactory.writeBytes(StoreFactory.resolveStore("_memory_/s1zip/x.zip", cs), zip.toByteArray(), 0, cs);

        StorageFile sub = StoreFactory.resolveStore("_memory_/s1zip/x.zip/sub", cs);
        assertTrue(sub.isExtractable());
        assertEquals(500, sub.resolveUri("t2", "dbf").getLength());
    }

    @Test
    public void memoryTmpdirKeepsTemporaryFilesInMemory() throws SQLException {
        ConnectionSettings cs = settings("_memory_");
        assertTrue(StoreFactory.createTemp("S1T", cs) instanceof MemoryStorageFile);
        // each temporary file is a file of its own, even under the same name
        RandomAccessStore a = StoreFactory.openTemp("S1T", cs);
        RandomAccessStore b = StoreFactory.openTemp("S1T", cs);
        try {
            byte[] data = data(100000);
            a.writeAt(0, data);
            b.writeAt(0, new byte[] {1, 2, 3});
            byte[] read = new byte[data.length];
            a.readFullyAt(0, read, 0, read.length);
            assertArrayEquals(data, read);
            assertEquals(3, b.size());
        } finally {
            a.close();
            b.close();
        }

        // without it, a temporary file of unknown size goes to disk
        StorageFile disk = StoreFactory.createTemp("S1T", settings(null));
        assertTrue(disk instanceof DiskStorageFile);
        assertTrue(disk.delete());
    }
}
