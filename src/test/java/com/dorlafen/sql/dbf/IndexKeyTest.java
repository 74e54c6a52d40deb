package com.dorlafen.sql.dbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlafen.sql.ColumnDescriptor;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Index keys beyond character fields: numeric keys in each index format; and the unique keys
 * of the changes a transaction holds until commit.
 */
public class IndexKeyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection connect(String version) throws Exception {
        return DbfIndexTest.connect(folder.getRoot(), "versionNumber", version);
    }

    /** A new table PEOPLE (NAME C(10), QTY N(6,1)) of the rows given. */
    private Statement table(String version, String rows) throws Exception {
        // The pool is cleared before the files are deleted, so no pooled table still refers to
        // them.
        DbfTable.clearCache();
        for (File f : folder.getRoot().listFiles())
            f.delete();
        Statement st = connect(version).createStatement();
        st.executeUpdate("CREATE TABLE people (name CHAR(10), qty NUMERIC(6,1))");
        st.executeUpdate("INSERT INTO people VALUES " + rows);
        return st;
    }

    private void index(Statement st, int type, String file, ColumnDescriptor model) throws Exception {
        // Closed before the index is made and the cache cleared after it, so the next connection
        // opens the table together with its index.
        st.getConnection().close();
        DbfIndexTest.createIndex(folder.getRoot(), "people", type, file, false, model);
        DbfTable.clearCache();
    }

    private static final String ROWS = "(('a', 30), ('b', -2.5), ('c', 7), ('d', 120.5), ('e', 0))";

    /**
     * A numeric field as the key of each format's index: a range reads the rows in the order of
     * the numbers, negative ones first, with the rows inserted after the index was made.
     */
    @Test
    public void numericKeys() throws Exception {
        // Each entry: version number, index type, index file name (null where none is given).
        Object[][] formats = {
            {"F5", DBFIndex.TYPE_CDX, null}, {"03", DBFIndex.TYPE_MDX, null},
            {"03", DBFIndex.TYPE_NDX, "people_q"}, {"03", DBFIndex.TYPE_NTX, "people_q"},
        };
        for (Object[] format : formats) {
            String version = (String) format[0];
            index(table(version, ROWS), (Integer) format[1], (String) format[2], DbfIndexTest.model("QTY", "QTY", null, 0));
            Statement st = connect(version).createStatement();
            // These rows reach the index only through inserts made after it exists.
            st.executeUpdate("INSERT INTO people VALUES (('f', 55), ('g', -40))");
            // In number order: g -40, b -2.5, e 0, c 7, a 30, f 55, d 120.5.
            assertEquals(version + " " + format[1], "[g, b, e, c, a, f, d]",
                    DbfIndexTest.column(st, "SELECT name FROM people WHERE qty > -100").toString());
            st.getConnection().close();
        }

    }

    /**
     * An MDX key holds 20 digits of the number, rounded on the 21st: 3.3, which a double holds
     * as 3.2999999999999998..., still sorts after 3.29999999995.
     */
    @Test
    public void mdxKeysOfLongFractions() throws Exception {
        DbfTable.clearCache();
        Statement st = connect("03").createStatement();
        // Width 14 with 11 decimals holds every value below to its last digit.
        st.executeUpdate("CREATE TABLE nums (name CHAR(10), qty NUMERIC(14,11))");
        st.executeUpdate("INSERT INTO nums VALUES (('a', 3.3), ('b', 3.29999999995), ('c', 3.2999999999))");
        st.getConnection().close();
        DbfIndexTest.createIndex(folder.getRoot(), "nums", DBFIndex.TYPE_MDX, null, false, DbfIndexTest.model("QTY", "QTY", null, 0));
        DbfTable.clearCache();
        st = connect("03").createStatement();
        // In number order: 3.2999999999 < 3.29999999995 < 3.3.
        assertEquals("[c, b, a]", DbfIndexTest.column(st, "SELECT name FROM nums WHERE qty > 0").toString());
        st.getConnection().close();
    }

    private static void assertRefused(Statement st, String sql) {
        try {
            st.executeUpdate(sql);
            fail(sql);
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("duplicate key"));
        }
    }

    /**
     * Inside a transaction a candidate key is checked when the change is made, against the table
     * and the changes the transaction holds (ScrollCursor.fetchFromCache and its temporary index):
     * a key of the file or of a held insert is refused, a key a held update gave up is free.
     */
    @Test
    public void uniqueKeysOfHeldChanges() throws Exception {
        index(table("F5", "(('Mia', 1), ('Bob', 2))"), DBFIndex.TYPE_CDX, null, DbfIndexTest.model("ONCE", "NAME", null, 4));
        Connection c = connect("F5");
        Statement st = c.createStatement();
        // Autocommit off keeps the changes held until commit.
        c.setAutoCommit(false);
        // Bob is a key of the file.
        assertRefused(st, "INSERT INTO people VALUES ('Bob', 3)");
        assertEquals(1, st.executeUpdate("INSERT INTO people VALUES ('Kim', 4)"));
        // Kim is the key of a held insert.
        assertRefused(st, "INSERT INTO people VALUES ('Kim', 5)");
        assertRefused(st, "UPDATE people SET name = 'Kim' WHERE name = 'Mia'");
        // This update gives up Bob, so the insert of Bob below is accepted.
        assertEquals(1, st.executeUpdate("UPDATE people SET name = 'Ann' WHERE name = 'Bob'"));
        assertEquals(1, st.executeUpdate("INSERT INTO people VALUES ('Bob', 6)"));
        c.commit();
        // File order: Ann is updated in the place of Bob, and the inserts follow in the order they
        // were made.
        assertEquals("[Mia, Ann, Kim, Bob]", DbfIndexTest.column(st, "SELECT name FROM people").toString());
        c.close();
    }
}
