/*
 * Runs statements that work on catalogs and database files in the fixture's folder, checking the
 * update counts that tell whether anything was made or removed. It then opens the archive it wrote
 * as a database of its own. The second test takes a handle from a PooledConnection and checks that
 * prepared and callable statements, their results and their parameter metadata all lead back to
 * the handle. Each failure through them is counted by the shared Events listener.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sql.PooledConnection;

import org.junit.Test;

/**
 * Statements on the database itself: CREATE CATALOG makes a directory, CREATE DATABASE writes an
 * archive from a stream parameter, DROP DATABASE removes it; and the statements, calls and
 * results of a pooled connection handle.
 */
public class DatabaseStatementTest extends TableFixture {

    @Test
    public void catalogsAndDatabaseFiles() throws Exception {
        // The quoted name with a slash makes the nested directory, and the count is 1.
        assertEquals(1, stmt.executeUpdate("CREATE CATALOG \"cat/sub\""));
        assertTrue(new File(folder.getRoot(), "cat/sub").isDirectory());
        // IF NOT EXISTS on the directory made above makes nothing and counts 0.
        assertEquals(0, stmt.executeUpdate("CREATE CATALOG IF NOT EXISTS cat"));
        // A name that climbs out of the folder is refused with this error code.
        assertEquals(249856, failure("CREATE CATALOG \"../out\"").getErrorCode());

        // the archive given as a stream becomes the file of the database, whose tables a
        // connection to it reads
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The archive holds one entry, t.dbf, copied from the fixture's table file, so the
        // database below has a table t.
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("t.dbf"));
        out.write(Files.readAllBytes(new File(folder.getRoot(), "t.dbf").toPath()));
        out.close();
        // The trailing ? is a stream parameter that supplies the bytes of the new file.
        PreparedStatement create = conn.prepareStatement("CREATE DATABASE IF NOT EXISTS \"cat/x.zip\" ?");
        create.setBinaryStream(1, new ByteArrayInputStream(zip.toByteArray()));
        assertEquals(1, create.executeUpdate());
        // The file now exists, so IF NOT EXISTS leaves it alone and counts 0.
        assertEquals(0, create.executeUpdate());
        // The URL names the archive file itself rather than a directory.
        Connection archive = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath() + "/cat/x.zip");
        ResultSet rs = archive.createStatement().executeQuery("SELECT SUM(n) FROM t");
        assertTrue(rs.next());
        assertEquals(6, rs.getInt(1));
        archive.close();
        // Without an archive suffix, CREATE DATABASE is refused.
        assertTrue(failure("CREATE DATABASE \"x.txt\"").getMessage().contains("not compressed file suffix"));

        // PACK and TRUNCATE DATABASE change nothing in a DBF directory
        assertEquals(0, stmt.executeUpdate("PACK DATABASE \"cat/x.zip\""));
        assertEquals(0, stmt.executeUpdate("TRUNCATE DATABASE \"cat/x.zip\""));
        assertEquals(1, stmt.executeUpdate("DROP DATABASE \"cat/x.zip\""));
        assertFalse(new File(folder.getRoot(), "cat/x.zip").exists());
        assertEquals(0, stmt.executeUpdate("DROP DATABASE IF EXISTS \"cat/x.zip\""));
        // DROP DATABASE refuses the directory cat as well, since it has no archive suffix.
        assertTrue(failure("DROP DATABASE cat").getMessage().contains("not compressed file suffix"));
    }

    /**
     * Prepared and callable statements of a pooled handle, their results and parameter metadata
     * lead back to the handle, and their errors reach its listeners.
     */
    @Test
    public void pooledHandleWrapsStatementsAndResults() throws Exception {
        DorlafenConnectionPoolDataSource ds = new DorlafenConnectionPoolDataSource();
        ds.setUrl("jdbc:dbf:" + folder.getRoot().getPath());
        PooledConnection pc = ds.getPooledConnection();
        DataSourceTest.Events events = new DataSourceTest.Events();
        pc.addConnectionEventListener(events);
        Connection handle = pc.getConnection();

        PreparedStatement select = handle.prepareStatement("SELECT c FROM t WHERE n > ? ORDER BY c");
        ParameterMetaData params = select.getParameterMetaData();
        assertEquals(1, params.getParameterCount());
        select.setInt(1, 1);
        ResultSet rs = select.executeQuery();
        // The result reports the wrapping select rather than an inner statement, and that
        // statement in turn reports the handle.
        assertSame(select, rs.getStatement());
        assertSame(handle, rs.getStatement().getConnection());
        assertTrue(rs.next());
        assertEquals("b", rs.getString(1).trim());
        try {
            // Column 5 lies beyond the single selected column, and this failure is the first error
            // counted.
            rs.getString(5);
            fail("read a column the result doesn't have");
        } catch (SQLException e) {
            assertEquals(1, events.errors);
        }
        try {
            // The statement has one parameter, so index 3 fails; errors raised from the metadata
            // are counted too.
            params.getParameterType(3);
            fail("typed a parameter the statement doesn't have");
        } catch (SQLException e) {
            assertEquals(2, events.errors);
        }

        stmt.executeUpdate("CREATE VIEW p AS SELECT c FROM t WHERE n < ?");
        CallableStatement call = handle.prepareCall("{? = call p(?)}");
        assertSame(handle, call.getConnection());
        call.registerOutParameter(1, Types.OTHER);
        call.setInt(2, 3);
        assertTrue(call.execute());
        rs = (ResultSet) call.getObject(1);
        assertTrue(rs.next());
        assertEquals("a", rs.getString(1).trim());
        try {
            call.getInt(3);
            fail("read a parameter the call doesn't have");
        } catch (SQLException e) {
            assertEquals(3, events.errors);
        }
        pc.close();
    }
}
