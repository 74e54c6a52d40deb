/*
 * Checks the remote storage back-ends by reading a random table from loopback servers through the
 * same chain the connection uses: resolveStore, then resolveUri, then open. The HTTP, FTP and SFTP
 * servers serve the test's temporary folder, which writeTable fills before each test. Most tests
 * read the table back byte for byte through readTable and then check that writes are refused
 * through assertReadOnly. The SMB test writes in place instead. The cut-short HTTP test uses its
 * own socket thread so it can control each answer.
 */
package com.dorlafen.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote back-ends against servers on loopback, reached the way the connection reaches them:
 * StoreFactory.resolveStore for the database URL, resolveUri for a table in it, StoreFactory.open
 * for its store.
 */
public class RemoteStorageTest {

    /** '%' and '@' in the password need the re-encoding of StoreFactory.resolveStore. */
    private static final String USER = "dbf";
    private static final String PASSWORD = "p%@ss";

    /**
     * JUnit gives each test a fresh root directory and deletes it afterwards, so files written by
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The table db/t1.dbf, longer than one 4096-byte transfer block. */
    private byte[] table;

    @Before
    public void writeTable() throws Exception {
        // 10000 bytes spans two full 4096-byte blocks plus 1808 bytes, so a whole-table read has
        // to cross block boundaries.
        table = new byte[10000];
        // The fixed seed gives the same content on every run, so a failure can be reproduced.
        new Random(7).nextBytes(table);
        File db = folder.newFolder("db");
        Files.write(new File(db, "t1.dbf").toPath(), table);
    }

    private static ConnectionSettings settings() throws SQLException {
        return new ConnectionSettings(0, null, new Properties(), null);
    }

    /** Resolves t1.dbf in the database at url and reads it through a store; returns the file. */
    private StorageFile readTable(String url, Class<?> type) throws SQLException {
        ConnectionSettings cs = settings();
        StorageFile root = StoreFactory.resolveStore(url, cs);
        // The failure message is the class that was actually resolved, so a wrong back-end choice
        // shows up by name.
        assertTrue(root.getClass().getName(), type.isInstance(root));
        StorageFile file = root.resolveUri("t1", "dbf");
        // The name and length are checked on the resolved file before any store is opened, so both
        // must be known without a store.
        assertEquals("t1.dbf", file.getFullName());
        assertEquals(table.length, file.getLength());
        RandomAccessStore store = StoreFactory.open(file, 6, 0, cs);
        try {
            assertEquals(table.length, store.size());
            byte[] all = new byte[table.length];
            // The whole table is read in one call from offset 0, crossing every block boundary.
            store.readFullyAt(0, all, 0, all.length);
            assertArrayEquals(table, all);
        } finally {
            // Closing in finally releases the store even when an assertion above fails.
            store.close();
        }
        // The resolved file is returned so callers can test further operations on it, such as the
        // read-only checks.
        return file;
    }

    private static void assertReadOnly(String message, StorageFile file) {
        try {
            // Creating a sibling and creating the parent directory must both fail with the same
            // message; the error code is checked only for the first.
            file.createTempSibling("TMPM", "dbf");
            fail("read-only");
        } catch (SQLException e) {
            assertEquals(message, e.getMessage());
            assertEquals(40960, e.getErrorCode());
        }
        try {
            file.getParent().mkdirs();
            fail("read-only");
        } catch (SQLException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void httpReadsAndRefusesWrites() throws Exception {
        LoopbackServers server = LoopbackServers.http(folder.getRoot());
        try {
            String url = server.url + "/db";
            StorageFile file = readTable(url, CacheStore.class);
            assertReadOnly("url file is readonly now", file);
            // a database inside an archive on the server
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "data.zip")));
            zip.putNextEntry(new ZipEntry("db/t1.dbf"));
            zip.write(table);
            zip.close();
            // The path continues past data.zip into the entry's directory, which must resolve to
            // an ArchiveEntry rather than a cached download.
            readTable(server.url + "/data.zip/db", ArchiveEntry.class);
            // a missing table fails when its store is opened
            StorageFile missing = StoreFactory.resolveStore(url, settings()).resolveUri("t2", "dbf");
            try {
                StoreFactory.open(missing, 6, 0, settings());
                fail("no such file");
            } catch (SQLException e) {
                assertEquals(393216, e.getErrorCode());
            }
        } finally {
            server.close();
        }
    }

    /** A download that breaks off is not kept: the next read downloads the file again. */
    @Test
    public void httpDownloadCutShortIsLoadedAgain() throws Exception {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // i counts accepted connections; only the first, i == 0, is cut short.
            for (int i = 0; true; i++)
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // The request lines are skipped up to the blank line that ends the headers.
                    while (!in.readLine().isEmpty())
                        ;
                    OutputStream out = s.getOutputStream();
                    // Content-Length always announces the full 10000 bytes, so on the first answer
                    // the client gets only 5000 of them.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + table.length + "\r\n\r\n").getBytes());
                    // the first answer breaks off halfway, with a reset
                    out.write(table, 0, i == 0 ? table.length / 2 : table.length);
                    out.flush();
                    // A linger time of zero makes close send a reset instead of a normal end of
                    // stream.
                    if (i == 0)
                        s.setSoLinger(true, 0);
                } catch (IOException e) {
                    // Once the finally below closes the server socket, accept throws and the
                    // thread ends.
                    return;
                }
        }).start();
        try {
            StorageFile file = StoreFactory.resolveStore("http://127.0.0.1:" + server.getLocalPort() + "/db", settings())
                    .resolveUri("t1", "dbf");
            // The first download breaks off, and the file reports length 0.
            assertEquals(0, file.getLength());
            // The broken download was not kept, so this call connects again and gets the full body
            // from the second answer.
            assertEquals(table.length, file.getLength());
        } finally {
            server.close();
        }
    }

    @Test
    public void ftpReadsThroughUrlAndOwnClient() throws Exception {
        LoopbackServers server = LoopbackServers.ftp(folder.getRoot(), USER, PASSWORD);
        try {
            String host = server.url;
            StorageFile file = readTable(host + "/db", CacheStore.class);
            assertReadOnly("url file is readonly now", file);
            // a mode option selects the own FTP client, for the file it is given with; each mode
            // reads a file of its own, since loaded files are cached by URL
            ConnectionSettings cs = settings();
            // Each option string is appended after the file name in the URL.
            String[] modes = {";mode=passive", ";mode=passive;detectsize=true", ";mode=active"};
            for (int i = 0; i < modes.length; i++) {
                Files.write(new File(folder.getRoot(), "db/m" + i + ".dbf").toPath(), table);
                StorageFile direct = StoreFactory.resolveStore(host + "/db/m" + i + ".dbf" + modes[i], cs);
                // The mode string is the failure message, so a broken mode is named.
                assertEquals(modes[i], table.length, direct.getLength());
            }
        } finally {
            server.close();
        }
    }

    @Test
    public void sftpListsAndReads() throws Exception {
        LoopbackServers server = LoopbackServers.sftp(folder.getRoot(), new File(folder.getRoot(), "hostkey"), USER, PASSWORD);
        String home = System.getProperty("user.home");
        try {
            String url = server.url + "/db";
            // a server whose host key isn't in ~/.ssh/known_hosts is refused, so nothing is listed
            System.setProperty("user.home", folder.newFolder("home").getPath());
            // A refused connection shows up as a null listing, not as an exception.
            assertNull(StoreFactory.resolveStore(url, settings()).list());
            // The real home is restored before the connection that is expected to succeed.
            System.setProperty("user.home", home);
            StorageFile root = StoreFactory.resolveStore(url, settings());
            assertTrue(root.isExtractable());
            assertTrue(Arrays.asList(root.list()).contains("t1.dbf"));
            StorageFile file = readTable(url, SftpFile.class);
            assertTrue(file.isPlainFile());
            assertReadOnly("Sftp file is readonly now", file);
            // A missing remote file reports that it does not exist rather than throwing.
            assertTrue(!root.resolveUri("t2", "dbf").exists());
            // the pooled connection lends its channels again and again
            for (int i = 0; i < 8; i++)
                assertEquals(table.length, root.resolveUri("t1", "dbf").getLength());
        } finally {
            server.close();
        }
    }

    /** Needs an SMB1 server (LoopbackServers.smb); skipped when there is none. */
    @Test
    public void smbWritesAndReadsInPlace() throws Exception {
        String url = LoopbackServers.smb();
        ConnectionSettings cs = settings();
        StorageFile share = StoreFactory.resolveStore(url, cs);
        assertTrue(share.isExtractable());
        // The time-stamped name keeps directories from separate runs on the shared server apart.
        String name = "db" + System.currentTimeMillis();
        StorageFile dir = share.resolveUri(name, null);
        assertTrue(dir.mkdirs());
        try {
            StorageFile file = dir.resolveUri("t1", "dbf");
            assertFalse(file.exists());
            // The table is written in full through the factory before readTable reads it back from
            // the share.
            StoreFactory.writeBytes(file, table, 0, cs);
            readTable(url + "/" + name, SmbFile.class);

            RandomAccessStore store = StoreFactory.open(file, 3, 0, cs);
            try {
                // Two bytes are written at offset 1, inside the first 100, and truncate then cuts
                // the file to exactly 100 bytes.
                store.writeAt(1, new byte[] {1, 2});
                store.truncate(100);
            } finally {
                store.close();
            }
            assertEquals(100, file.getLength());

            // a rewritten table goes to a temporary sibling that is renamed
            StorageFile tmp = file.createTempSibling("TMPM", "dbf");
            assertTrue(tmp.isPlainFile());
            StorageFile t2 = dir.resolveUri("t2", "dbf");
            assertTrue(tmp.rename(t2));
            assertTrue(t2.isPlainFile());
            String[] names = dir.list();
            // The listing is sorted because its order is not fixed.
            Arrays.sort(names);
            assertEquals(Arrays.asList("t1.dbf", "t2.dbf"), Arrays.asList(names));
            assertTrue(t2.delete());
            assertFalse(t2.exists());
        } finally {
            ((SmbFile) dir).doDelete();
        }
    }
}
