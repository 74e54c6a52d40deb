/*
 * Makes a table through the driver and closes the connection, then writes a CDX tag over NAME
 * outside SQL. It reconnects so the metadata reads the new index file. The test expects exactly
 * one row, for that non-unique tag, and none when only unique indexes or primary keys are asked
 * for.
 */
package com.dorlafen.sql.dbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DatabaseMetaData.getIndexInfo on a table with an index file. The evaluation build refuses
 * CREATE INDEX, so the index is made as DbfIndexTest makes it.
 */
public class IndexInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void indexInfoListsTheTagsOfTheIndexFile() throws Exception {
        // Loading the driver class lets DriverManager resolve the jdbc:dbf: URL, whose rest is the
        // folder holding the tables.
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        Connection conn = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("CREATE TABLE people (name CHAR(10), qty NUMERIC(5,0))");
        stmt.executeUpdate("INSERT INTO people VALUES ('Ada', 1)");
        conn.close();
        DbfIndexTest.createIndex(folder.getRoot(), "people", DBFIndex.TYPE_CDX, "people", false, "NAMES", "NAME");

        // A fresh connection opens the table again, now with the index file beside it.
        conn = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        DatabaseMetaData md = conn.getMetaData();
        // By the JDBC signature, false asks for every index, not only unique ones, and true allows
        // approximate values.
        ResultSet rs = md.getIndexInfo(null, null, "people", false, true);
        assertTrue(rs.next());
        assertEquals("people", rs.getString("TABLE_NAME"));
        assertEquals("NAMES", rs.getString("INDEX_NAME"));
        assertEquals("NAME", rs.getString("COLUMN_NAME"));
        assertTrue(rs.getBoolean("NON_UNIQUE"));
        assertEquals(DatabaseMetaData.tableIndexOther, rs.getShort("TYPE"));
        assertEquals(1, rs.getShort("ORDINAL_POSITION"));
        assertEquals("A", rs.getString("ASC_OR_DESC"));
        assertFalse(rs.next());
        // the tag is neither unique nor primary
        assertFalse(md.getIndexInfo(null, null, "people", true, true).next());
        assertFalse(md.getPrimaryKeys(null, null, "people").next());
        conn.close();
    }
}
