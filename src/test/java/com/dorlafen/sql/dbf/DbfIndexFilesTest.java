package com.dorlafen.sql.dbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.global.IntList;
import com.dorlafen.sql.ColumnDescriptor;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.DiskStorageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Which index files a connection opens with a table: the ones the .CGP file names (written by
 * OpenAPI.addIndexInfoToCGP or the DBFIndex command line), the numbered files of the Incremental
 * Index property, the extensions of the Default...Extension properties, none with loadIndices
 * false; and how writes keep keys of a FOR-filtered tag and of a candidate key.
 */
public class DbfIndexFilesTest {

    /**
     * Record order of the inserted names, which a scan without an index gives; SORTED is the key
     * order read through an index on NAME.
     */
    private static final String UNSORTED = "[Mia, Bob, Zoe, Al, Kim]";
    private static final String SORTED = "[Al, Bob, Kim, Mia, Zoe]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Always starts with versionNumber 03. A null value leaves the property out, and a later
     * versionNumber pair overrides the 03.
     */
    private Connection connect(String property, String value) throws Exception {
        return DbfIndexTest.connect(folder.getRoot(), "versionNumber", "03", property, value);
    }

    /** A dBase III table of five names in record order, with an index made over NAME. */
    private void tableWithIndex(int type, String file) throws Exception {
        Connection c = connect(null, null);
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE people (name CHAR(10))");
        st.executeUpdate("INSERT INTO people VALUES (('Mia'), ('Bob'), ('Zoe'), ('Al'), ('Kim'))");
        c.close();
        // The connection is closed before the index is built from the files. clearCache lets the
        // next connection open the table afresh and find the new index file.
        DbfIndexTest.createIndex(folder.getRoot(), "people", type, file, false, "NAME", "NAME");
        DbfTable.clearCache();
    }

    /** The names a range on NAME gives: in key order when the connection opened the index. */
    private String names(String property, String value) throws Exception {
        // Cleared before each connection so each one sees the index files as they are now.
        DbfTable.clearCache();
        Connection c = connect(property, value);
        try {
            // name > ' ' covers every row and lets a NAME index serve the range; UNSORTED
            // therefore means no index was opened.
            return DbfIndexTest.column(c.createStatement(), "SELECT name FROM people WHERE name > ' '").toString();
        } finally {
            c.close();
        }
    }

    private File cgp() {
        return new File(folder.getRoot(), "people.CGP");
    }

    @Test
    public void openApiAddsIndexToCgp() throws Exception {
        tableWithIndex(DBFIndex.TYPE_NTX, "people_name.ntx");
        // createIndex wrote people.CGP as well; without it the index is not opened.
        assertTrue(cgp().delete());
        assertEquals(UNSORTED, names(null, null));

        OpenAPI.addIndexInfoToCGP(folder.getRoot().getPath(), "people", "people_name.ntx");
        assertEquals("people_name.ntx", new String(Files.readAllBytes(cgp().toPath()), "ISO-8859-1").trim());
        assertEquals(SORTED, names(null, null));
    }

    @Test
    public void commandLineWritesCgp() throws Exception {
        tableWithIndex(DBFIndex.TYPE_NDX, "people_name.ndx");
        assertTrue(cgp().delete());
        String dir = folder.getRoot().getPath();

        // DBFIndex.main prints to System.out. The output is captured, and the stream is restored
        // in finally so a failing call cannot leave it redirected.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With no index file named, main prints its usage and writes no CGP.
            DBFIndex.main(new String[] {dir, "people"});
            assertFalse(cgp().exists());
            // The missing gone.idx draws a warning with its full path and is left out of the CGP;
            // the existing file is written.
            DBFIndex.main(new String[] {dir, "people", "people_name.ndx", "gone.idx"});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().startsWith("Use it to supply existent index files"));
        assertTrue(printed.toString().contains("A warning: " + new File(folder.getRoot(), "gone.idx").getPath()
                + " doesn't exist."));
        assertEquals("people_name.ndx", new String(Files.readAllBytes(cgp().toPath()), "ISO-8859-1").trim());
        assertEquals(SORTED, names(null, null));
    }

    @Test
    public void connectionPropertiesChooseIndexFiles() throws Exception {
        tableWithIndex(DBFIndex.TYPE_NTX, "people_name.ntx");
        assertEquals(UNSORTED, names("loadIndices", "false"));

        // listed in the CGP file under another extension: opened as the NTX it is
        assertTrue(cgp().delete());
        // Under DefaultNTXExtension NTZ, the CGP entry people_name.ntz is read as an NTX index.
        assertTrue(new File(folder.getRoot(), "people_name.ntx").renameTo(new File(folder.getRoot(), "people_name.ntz")));
        OpenAPI.addIndexInfoToCGP(folder.getRoot().getPath(), "people", "people_name.ntz");
        assertEquals(SORTED, names("DefaultNTXExtension", "NTZ"));

        // a numbered file next to the table, found without the CGP file
        assertTrue(cgp().delete());
        // people1.ntx, the table name plus a number, is found only with Incremental Index NTX;
        // without it the scan stays in record order.
        assertTrue(new File(folder.getRoot(), "people_name.ntz").renameTo(new File(folder.getRoot(), "people1.ntx")));
        assertEquals(UNSORTED, names(null, null));
        assertEquals(SORTED, names("Incremental Index", "NTX"));
    }

    /**
     * A tag FOR NOT DELETED() loses the key of a deleted record; a candidate key refuses a second
     * record with the same key and keeps the first.
     */
    @Test
    public void writesKeepFilteredAndCandidateKeys() throws Exception {
        // This pair overrides the 03 that connect puts first.
        Connection c = connect("versionNumber", "F5");
        Statement st = c.createStatement();
        st.executeUpdate("CREATE TABLE people (name CHAR(10))");
        st.executeUpdate("INSERT INTO people VALUES (('Mia'), ('Bob'))");

        ColumnDescriptor live = DbfIndexTest.model("LIVE", "NAME", "NOT DELETED()", 0);
        // The stored filter text becomes !DELETED(), while the parsed filter stays NOT DELETED().
        live.label = "!DELETED()";
        DbfIndexTest.createIndex(folder.getRoot(), "people", DBFIndex.TYPE_CDX, null, false, live,
                DbfIndexTest.model("ONCE", "NAME", null, 4));
        st.executeUpdate("INSERT INTO people VALUES ('Kim')");
        try {
            // Bob is already keyed under ONCE, so this insert fails and adds no record.
            st.executeUpdate("INSERT INTO people VALUES ('Bob')");
            fail("a second Bob under the candidate key");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("duplicate key"));
        }
        // Mia's record stays in the file, marked deleted; LIVE drops its key and ONCE keeps it.
        assertEquals(1, st.executeUpdate("DELETE FROM people WHERE name = 'Mia'"));
        assertEquals("[Bob, Kim]", DbfIndexTest.column(st, "SELECT name FROM people WHERE name > ' '").toString());
        c.close();

        ConnectionSettings cfg = new ConnectionSettings(0, null, null, null);
        // The table is opened directly to count keys per tag: LIVE holds Bob and Kim (2), and ONCE
        // also holds the deleted Mia (3).
        DbfTable t = DbfTable.openTable(0, new DiskStorageFile(folder.getRoot(), cfg).resolveUri("people", "dbf"), 3, cfg);
        try {
            t.awaitOpen(cfg);
            DBFIndex index = t.getOrCreateIndex(DBFIndex.DEFAULT_EXTENSIONS, (short) 5, cfg);
            assertEquals(2, index.indexes[0].length);
            assertEquals(2, keys(index.indexes[0][0]).size());
            assertEquals(3, keys(index.indexes[0][1]).size());
        } finally {
            t.release(1, -1);
        }
    }

    private static IntList keys(DbfIndex index) throws Exception {
        return index.lockHandler.createKey();
    }
}
