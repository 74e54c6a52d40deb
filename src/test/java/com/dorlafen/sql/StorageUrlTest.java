/*
 * Builds one small table through a plain directory connection before each test. Each test then
 * reads or writes that table through another back-end, changing only the jdbc:dbf: URL or the
 * connection properties. makeTable keeps the raw bytes of t1.dbf so that the archives can be
 * packed from them. write and read are the shared steps: write creates a table with two rows, and
 * read returns the names ordered by n. Every loopback or stub server is closed in a finally block,
 * so a failed assertion leaves no listener running for the next test.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorlafen.storage.LoopbackServers;

import stubs.FileProxyServer;

/**
 * Each storage back-end reached the way a user reaches it, through the jdbc:dbf: URL and the
 * connection properties: a memory database, an archive or a path inside one, http, ftp, sftp and
 * smb urls, the cryptType/cryptKey properties, and the FileProxy route against the stand-in server
 * of stubs/. A directory is the back-end of the other SQL tests. Servers run on loopback; the trial
 * build allows about 50 SELECTs per JVM, so the class runs fewer than 20.
 */
public class StorageUrlTest {

    /**
     * TemporaryFolder gives each test a fresh root, so the db folder, the archives and the server
     * roots never meet across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** db/t1.dbf, made through a directory connection, for the back-ends that are only read. */
    private byte[] table;

    @Before
    public void makeTable() throws Exception {
        // Loading the driver class lets DriverManager resolve the jdbc:dbf: prefix before the
        // first getConnection.
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        File db = folder.newFolder("db");
        Connection conn = DriverManager.getConnection("jdbc:dbf:" + db.getPath());
        try {
            // The file is read only after the finally block has closed the connection, so table
            // holds what the directory connection left on disk once it was closed.
            write(conn, "t1");
        } finally {
            conn.close();
        }
        table = Files.readAllBytes(new File(db, "t1.dbf").toPath());
    }

    private static void write(Connection conn, String table) throws SQLException {
        Statement stmt = conn.createStatement();
        // Each executeUpdate is asserted to report 1: the CREATE and each INSERT alike. The table
        // name is t1 or, for smb, a name built from the clock.
        assertEquals(1, stmt.executeUpdate("CREATE TABLE " + table + " (name CHAR(10), n NUMERIC(5))"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO " + table + " VALUES ('Anna', 1)"));
        assertEquals(1, stmt.executeUpdate("INSERT INTO " + table + " VALUES ('Bob', 2)"));
    }

    /** The names of the table in order of n, as "Anna,Bob". */
    private static String read(Connection conn, String table) throws SQLException {
        // ORDER BY n fixes the result as Anna (n 1) then Bob (n 2), whatever order a back-end
        // stores them in. The length check puts a comma only before the second and later names,
        // giving "Anna,Bob".
        ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM " + table + " ORDER BY n");
        StringBuilder names = new StringBuilder();
        while (rs.next())
            names.append(names.length() == 0 ? "" : ",").append(rs.getString(1));
        rs.close();
        return names.toString();
    }

    /**
     * Opens its own connection for the call and closes it in finally, so each use also checks that
     * a fresh connection finds t1 from the url alone.
     */
    private static String read(String url, Properties props) throws SQLException {
        Connection conn = DriverManager.getConnection(url, props);
        try {
            return read(conn, "t1");
        } finally {
            conn.close();
        }
    }

    /**
     * Uses empty Properties, for urls that need no key or server option.
     */
    private static String read(String url) throws SQLException {
        return read(url, new Properties());
    }

    @Test
    public void emptyPathIsTheFileSystemRoot() throws SQLException {
        // With nothing after jdbc:dbf:, the table is named by its full path. The path is wrapped
        // in double quotes because it holds separators.
        Connection conn = DriverManager.getConnection("jdbc:dbf:");
        try {
            assertEquals("Anna,Bob", read(conn, "\"" + new File(folder.getRoot(), "db/t1").getPath() + "\""));
        } finally {
            conn.close();
        }
    }

    @Test
    public void memoryDatabaseByName() throws SQLException {
        // The name w10 after _memory_ selects a database held in the JVM rather than a folder. The
        // table written here outlives the connection that wrote it.
        Connection conn = DriverManager.getConnection("jdbc:dbf:_memory_/w10");
        try {
            write(conn, "t1");
        } finally {
            conn.close();
        }
        // another connection, in the other URL form, finds it; and so does the memory root
        assertEquals("Anna,Bob", read("jdbc:dbf:/_memory_/w10"));
        // Through the memory root, the same database reads as a qualifier, so the table is named
        // w10.t1.
        conn = DriverManager.getConnection("jdbc:dbf:/_memory_/");
        try {
            assertEquals("Anna,Bob", read(conn, "w10.t1"));
        } finally {
            conn.close();
        }
    }

    @Test
    public void archivesAndPathsInsideThem() throws Exception {
        // The zip holds t1.dbf at its top level, so the url ends at the archive itself.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "data.zip")));
        zip.putNextEntry(new ZipEntry("t1.dbf"));
        zip.write(table);
        zip.close();
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(tar);
        // The tar puts the table under db/, so the tgz url continues into that folder. setSize has
        // to equal the number of bytes written before closeEntry.
        TarEntry entry = new TarEntry("db/t1.dbf");
        entry.setSize(table.length);
        out.putNextEntry(entry);
        out.write(table);
        out.closeEntry();
        out.close();
        // Gzipping the finished tar bytes in one write gives the .tgz file.
        OutputStream tgz = new GZIPOutputStream(new FileOutputStream(new File(folder.getRoot(), "data.tgz")));
        tgz.write(tar.toByteArray());
        tgz.close();

        // Both archive urls append the archive path to the root, and the tgz url also names the
        // folder inside the archive.
        assertEquals("Anna,Bob", read("jdbc:dbf:" + folder.getRoot() + "/data.zip"));
        assertEquals("Anna,Bob", read("jdbc:dbf:" + folder.getRoot() + "/data.tgz/db"));
    }

    @Test
    public void httpTableIsRead() throws Exception {
        // Adds a memo table m beside t1 in db through a directory connection. That connection is
        // closed before the http server starts serving the root.
        Connection dir = DriverManager.getConnection("jdbc:dbf:" + new File(folder.getRoot(), "db").getPath());
        try {
            dir.createStatement().executeUpdate("CREATE TABLE m (name CHAR(10), note MEMO)");
            dir.createStatement().executeUpdate("INSERT INTO m VALUES ('Anna', 'a memo')");
        } finally {
            dir.close();
        }
        // The server serves the temporary root, so the t1.dbf written by makeTable is found under
        // server.url + "/db".
        LoopbackServers server = LoopbackServers.http(folder.getRoot());
        try {
            assertEquals("Anna,Bob", read("jdbc:dbf:" + server.url + "/db"));
            // a memo table fetches its .fpt as well
            Connection conn = DriverManager.getConnection("jdbc:dbf:" + server.url + "/db");
            try {
                ResultSet rs = conn.createStatement().executeQuery("SELECT note FROM m");
                assertTrue(rs.next());
                assertEquals("a memo", rs.getString(1));
            } finally {
                conn.close();
            }
        } finally {
            server.close();
        }
    }

    @Test
    public void writingAnHttpTableFails() throws Exception {
        // Nothing is written before the INSERT, so a failure here concerns the http table itself
        // and not some earlier change.
        LoopbackServers server = LoopbackServers.http(folder.getRoot());
        try {
            Connection conn = DriverManager.getConnection("jdbc:dbf:" + server.url + "/db");
            try {
                conn.createStatement().executeUpdate("INSERT INTO t1 VALUES ('Carl', 3)");
                fail("an http table was written");
            } catch (SQLException e) {
                // Both the exact message and the error code are asserted, so a change to either in
                // the driver breaks this test.
                assertEquals("url file is readonly now", e.getMessage());
                assertEquals(40960, e.getErrorCode());
            } finally {
                conn.close();
            }
        } finally {
            server.close();
        }
    }

    @Test
    public void ftpTableIsReadAndUploaded() throws Exception {
        // Both the ftp and sftp servers take the user dbf with a password holding % and @, and the
        // url comes back from the server as server.url.
        LoopbackServers server = LoopbackServers.ftp(folder.getRoot(), "dbf", "p%@ss");
        try {
            // delayedClose=0 closes the table with the connection, which uploads it
            Properties props = new Properties();
            props.setProperty("delayedClose", "0");
            Connection conn = DriverManager.getConnection("jdbc:dbf:" + server.url + "/db", props);
            try {
                assertEquals("Anna,Bob", read(conn, "t1"));
                assertEquals(1, conn.createStatement().executeUpdate("INSERT INTO t1 VALUES ('Carl', 3)"));
            } finally {
                conn.close();
            }
        } finally {
            server.close();
        }
        // The server is closed at this point, and a directory connection reads the file straight
        // from disk. Finding Carl there shows the INSERT made through ftp reached the folder.
        assertEquals("Anna,Bob,Carl", read("jdbc:dbf:" + new File(folder.getRoot(), "db").getPath()));
    }

    @Test
    public void sftpTableIsRead() throws Exception {
        LoopbackServers server = LoopbackServers.sftp(folder.getRoot(), new File(folder.getRoot(), "hostkey"), "dbf", "p%@ss");
        try {
            assertEquals("Anna,Bob", read("jdbc:dbf:" + server.url + "/db"));
        } finally {
            server.close();
        }
    }

    @Test
    public void smbTableIsWrittenAndRead() throws Exception {
        // smb() returns only a url, with no server object to close, so this test cleans up by
        // dropping its table instead.
        String url = LoopbackServers.smb();
        // currentTimeMillis % 100000 is 0 to 99999. A clock ending in 12345 gives w10t12345, so a
        // run does not meet a table that an earlier run left on the share.
        String name = "w10t" + System.currentTimeMillis() % 100000;
        Connection conn = DriverManager.getConnection("jdbc:dbf:" + url);
        try {
            write(conn, name);
            assertEquals("Anna,Bob", read(conn, name));
            // The DROP runs inside try, so an assertion that fails before it leaves the table on
            // the share, under a name a later run is unlikely to reuse.
            conn.createStatement().executeUpdate("DROP TABLE " + name);
        } finally {
            conn.close();
        }
    }

    @Test
    public void encryptedTables() throws Exception {
        // A folder of its own keeps this encrypted t1 apart from the plain one in db.
        File dir = folder.newFolder("crypt");
        Properties props = new Properties();
        props.setProperty("cryptType", "AES");
        props.setProperty("cryptKey", "s3cret");
        Connection conn = DriverManager.getConnection("jdbc:dbf:" + dir.getPath(), props);
        try {
            write(conn, "t1");
            // the table stays open in the JVM; another connection still needs the right key
            Properties wrong = (Properties) props.clone();
            wrong.setProperty("cryptKey", "wrong");
            read("jdbc:dbf:" + dir.getPath(), wrong);
            fail("read with a wrong key");
        } catch (SQLException e) {
            assertEquals("Wrong cryptKey for the encrypted file t1.dbf", e.getMessage());
        } finally {
            conn.close();
        }
        // After conn is closed, the right key still reads both rows. The raw bytes, decoded as
        // ISO8859_1 so each byte maps to one char, must not contain the plain name Anna.
        assertEquals("Anna,Bob", read("jdbc:dbf:" + dir.getPath(), props));
        assertFalse(new String(Files.readAllBytes(new File(dir, "t1.dbf").toPath()), "ISO8859_1").contains("Anna"));
        try {
            // within delayedClose of its last use
            read("jdbc:dbf:" + dir.getPath());
            fail("read without the key");
        } catch (SQLException e) {
            assertEquals("The cryptKey is needed to open the encrypted file t1.dbf", e.getMessage());
        }
    }

    @Test
    public void fileProxyRoutesFileAccess() throws Exception {
        File dir = folder.newFolder("proxied");
        // The stub's port is read back through getPort instead of being fixed, and it goes into
        // the port property.
        FileProxyServer proxy = new FileProxyServer(dir, 0).start();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(proxy.getPort()));
        // serverType FileProxy, together with host and port, routes the connection's file access
        // through the stub, while the url path is still dir.
        props.setProperty("serverType", "FileProxy");
        Connection conn = DriverManager.getConnection("jdbc:dbf:" + dir.getPath(), props);
        try {
            write(conn, "t1");
            assertEquals("Anna,Bob", read(conn, "t1"));
            // The table file lands in dir itself, the folder given to both the stub and the url.
            assertTrue(new File(dir, "t1.dbf").isFile());
            // with the stand-in gone, the file I/O of the connection has nowhere to go
            proxy.close();
            try {
                conn.createStatement().executeUpdate("INSERT INTO t1 VALUES ('Carl', 3)");
                fail("written without the proxy");
            } catch (SQLException e) {
                // Only the error code is asserted, not the message text.
                assertEquals(393216, e.getErrorCode());
            }
        } finally {
            conn.close();
        }
    }
}
