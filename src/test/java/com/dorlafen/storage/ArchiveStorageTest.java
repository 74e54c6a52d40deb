package com.dorlafen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Archives as the database, reached the way the connection reaches them: StoreFactory.resolveStore
 * for the database path, resolveUri for a table, StoreFactory.open for its store.
 */
public class ArchiveStorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] data(int n, int seed) {
        byte[] b = new byte[n];
        // Adding i/251 shifts the pattern every 251 bytes, so the data does not repeat every 256
        // bytes and a read at an offset wrong by a multiple of 256 does not match.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * seed + i / 251);
        return b;
    }

    private static ConnectionSettings settings() throws SQLException {
        return new ConnectionSettings(0, null, new Properties(), null);
    }

    private static byte[] zip(boolean jar, String[] names, byte[][] contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = jar ? new java.util.jar.JarOutputStream(bytes) : new ZipOutputStream(bytes);
        for (int i = 0; i < names.length; i++) {
            out.putNextEntry(new ZipEntry(names[i]));
            out.write(contents[i]);
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] tar(String[] names, byte[][] contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(bytes);
        for (int i = 0; i < names.length; i++) {
            TarEntry entry = new TarEntry(names[i]);
            // A directory entry, given null content, has size 0 and no data.
            entry.setSize(contents[i] == null ? 0 : contents[i].length);
            out.putNextEntry(entry);
            if (contents[i] != null) out.write(contents[i]);
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new GZIPOutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The Ant bzip2 stream writes no "BZ" signature, so it is written first, as a .bz2 file
        // carries it.
        bytes.write('B');
        bytes.write('Z');
        OutputStream out = new CBZip2OutputStream(bytes);
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    private File write(String name, byte[] content) throws IOException {
        File file = new File(folder.getRoot(), name);
        OutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    /** Resolves the database path, then table t1.dbf in it, and checks its content read from a store. */
    private static void assertTable(String dbPath, String table, byte[] expected) throws SQLException {
        ConnectionSettings cs = settings();
        StorageFile root = StoreFactory.resolveStore(dbPath, cs);
        assertTrue(dbPath, root.isExtractable());
        StorageFile file = root.resolveUri(table, "dbf");
        assertTrue(dbPath, file.isPlainFile());
        assertEquals(dbPath, expected.length, file.getLength());
        // A table absent from the archive resolves but does not exist.
        assertFalse(root.resolveUri("missing", "dbf").exists());
        RandomAccessStore store = StoreFactory.open(file, 6, 0, cs);
        try {
            // the end first, then the start: a stream copied on demand must serve both
            byte[] tail = new byte[100];
            store.readFullyAt(expected.length - 100, tail, 0, 100);
            assertArrayEquals(dbPath, Arrays.copyOfRange(expected, expected.length - 100, expected.length), tail);
            byte[] all = new byte[expected.length];
            store.readFullyAt(0, all, 0, all.length);
            assertArrayEquals(dbPath, expected, all);
            // The size is known after both reads.
            assertEquals(dbPath, expected.length, store.size());
        } finally {
            store.close();
        }
    }

    @Test
    public void everyArchiveKindIsReadThrough() throws Exception {
        byte[] big = data(100000, 7);
        byte[] small = data(3000, 13);
        // The directory entry comes first, and T1.DBF is upper case while table "t1" is looked up.
        String[] names = {"sub/", "sub/t2.dbf", "T1.DBF"};
        byte[][] contents = {null, small, big};

        File zip = write("db.zip", zip(false, new String[] {"T1.DBF", "sub/t2.dbf"}, new byte[][] {big, small}));
        File jar = write("db.jar", zip(true, new String[] {"t1.dbf"}, new byte[][] {small}));
        File tar = write("db.tar", tar(names, contents));
        File tgz = write("db.tgz", gzip(tar(names, contents)));
        // A single compressed file as the database path still yields table t1.
        File gz = write("t1.dbf.gz", gzip(big));
        File bz2 = write("t1.dbf.bz2", bzip2(small));
        File tarBz2 = write("db.tar.bz2", bzip2(tar(names, contents)));

        assertTable(zip.getPath(), "t1", big);
        assertTable(jar.getPath(), "t1", small);
        assertTable(tar.getPath(), "t1", big);
        assertTable(tgz.getPath(), "t1", big);
        // The 100000 bytes of the .gz file are reached through assertTable like an archive entry.
        assertTable(gz.getPath(), "t1", big);
        assertTable(bz2.getPath(), "t1", small);
        assertTable(tarBz2.getPath(), "t1", big);

        // a directory inside the archive as the database, and the listings of both
        assertTable(zip.getPath() + "/sub", "t2", small);
        assertTable(tgz.getPath() + "/sub", "t2", small);
        ConnectionSettings cs = settings();
        // The root lists T1.DBF and the directory sub without its slash, not sub/t2.dbf.
        assertEquals(Arrays.asList("T1.DBF", "sub"), Arrays.asList(StoreFactory.resolveStore(zip.getPath(), cs).list()));
        assertEquals(Arrays.asList("t2.dbf"), Arrays.asList(StoreFactory.resolveStore(tar.getPath() + "/sub", cs).list()));
    }

    @Test
    public void nestedArchivesAreReadThrough() throws Exception {
        byte[] small = data(2000, 3);
        byte[] big = data(70000, 11);
        byte[] inner = tar(new String[] {"c/t3.dbf", "c/t4.dbf"}, new byte[][] {small, big});
        File outer = write("a.zip", zip(false, new String[] {"readme.txt", "b.tar"}, new byte[][] {small, inner}));
        // The path goes into the zip, through its entry b.tar, down to directory c.
        String path = outer.getPath() + "/b.tar/c";

        assertTable(path, "t3", small);
        assertTable(path, "t4", big);
        assertEquals(Arrays.asList("t3.dbf", "t4.dbf"), Arrays.asList(StoreFactory.resolveStore(path, settings()).list()));
        // the full path of a table names the file itself
        StorageFile table = StoreFactory.resolveStore(path + "/t4.dbf", settings());
        assertTrue(table.isPlainFile());
        assertEquals(big.length, table.getLength());
    }

    @Test
    public void archiveWrittenAsDatabaseFileIsReadBack() throws Exception {
        // CREATE DATABASE x.zip FROM ?: the stream is copied into the new archive file
        ConnectionSettings cs = settings();
        StorageFile root = StoreFactory.resolveStore(folder.getRoot().getPath(), cs);
        // The name is taken as given, with no extension added.
        StorageFile db = root.resolveName("x.zip");
        assertFalse(db.exists());
        byte[] table = data(50000, 5);
        RandomAccessStore store = StoreFactory.open(db, 1, 0, cs);
        try {
            store.copyFrom(0L, new ByteArrayInputStream(zip(false, new String[] {"t1.dbf"}, new byte[][] {table})));
        } finally {
            store.close();
        }
        // The new archive file lies inside the directory root.
        assertTrue(root.isAncestorOf(db));
        assertTable(new File(folder.getRoot(), "x.zip").getPath(), "t1", table);
        // entries of an archive are read only
        StorageFile entry = root.resolveUri("x.zip/t1", "dbf");
        assertFalse(entry.canWrite());
        try {
            entry.delete();
            org.junit.Assert.fail("an archive entry is not deleted");
        } catch (SQLException e) {
            assertEquals(393216, e.getErrorCode());
        }
    }
}
