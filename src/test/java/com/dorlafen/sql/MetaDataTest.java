package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

/**
 * DatabaseMetaData as a JDBC tool reads it: the driver and product facts, and the tables,
 * columns, indexes and types of a database the test makes.
 */
public class MetaDataTest extends TableFixture {

    /**
     * Taken after the tables exist so the tests read the database as the fixture left it.
     */
    private DatabaseMetaData md;

    protected void createTables() throws SQLException {
        stmt.executeUpdate("CREATE TABLE people (name CHAR(20), age NUMERIC(3,0), born DATE)");
        stmt.executeUpdate("INSERT INTO people VALUES ('Ada', 36, {d '1815-12-10'})");
        stmt.executeUpdate("INSERT INTO people (name) VALUES ('Bob')");
        md = conn.getMetaData();
    }

    /** The values of one column of a result set, joined with ','; the result set is closed. */
    private static String column(ResultSet rs, String label) throws SQLException {
        StringBuffer values = new StringBuffer();
        while (rs.next()) {
            // The separator goes only between values, so an empty result gives "" and one row
            // gives just its value.
            values.append(values.length() == 0 ? "" : ",").append(rs.getString(label));
        }
        rs.close();
        return values.toString();
    }

    @Test
    public void tablesAndColumnsOfATableTheUserCreated() throws Exception {
        // A null type array lists every table type; the fixture makes one table, so exactly one
        // row is expected.
        ResultSet rs = md.getTables(null, null, "%", null);
        assertTrue(rs.next());
        assertEquals("people", rs.getString("TABLE_NAME"));
        assertEquals("TABLE", rs.getString("TABLE_TYPE"));
        assertFalse(rs.next());
        // The database has no views, so filtering on VIEW gives the empty string.
        assertEquals("", column(md.getTables(null, null, "%", new String[]{"VIEW"}), "TABLE_NAME"));

        rs = md.getColumns(null, null, "people", "%");
        // 24 is the column count of the JDBC getColumns layout.
        assertEquals(24, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        // Columns come back in upper case although CREATE TABLE wrote them in lower case.
        assertEquals("NAME", rs.getString("COLUMN_NAME"));
        assertEquals(20, rs.getInt("COLUMN_SIZE"));
        assertEquals(1, rs.getInt("ORDINAL_POSITION"));
        assertTrue(rs.next());
        assertEquals("AGE", rs.getString("COLUMN_NAME"));
        assertEquals(Types.NUMERIC, rs.getInt("DATA_TYPE"));
        assertEquals("NUMERIC", rs.getString("TYPE_NAME"));
        // For NUMERIC(3,0) the size is the precision, 3.
        assertEquals(3, rs.getInt("COLUMN_SIZE"));
        assertTrue(rs.next());
        assertEquals(Types.DATE, rs.getInt("DATA_TYPE"));
        assertFalse(rs.next());
        rs.close();
        // column patterns are LIKE patterns without regard to case; _rowid_ comes only by name
        assertEquals("AGE", column(md.getColumns(null, null, "PEOPLE", "a%"), "COLUMN_NAME"));
        // The "%" pattern above ended after the three declared columns, so _rowid_ appears only
        // when asked for by its exact name.
        assertEquals("_rowid_", column(md.getColumns(null, null, "people", "_rowid_"), "COLUMN_NAME"));
    }

    /** What sqlline and other tools read at connect and when they print a result. */
    @Test
    public void driverAndProductFacts() throws Exception {
        assertEquals("DBF", md.getDatabaseProductName());
        assertEquals("Version 5.2 For Evaluation Purpose", md.getDatabaseProductVersion());
        assertEquals("Acme dbf JDBC Driver -- A Type 4 JDBC3.0 driver for dBase/FoxPro/Clipper DBF files",
                md.getDriverName());
        assertEquals("5.2", md.getDriverVersion());
        assertEquals(5, md.getDriverMajorVersion());
        // The URL is "jdbc:dbf:" followed by the data directory the fixture connected to.
        assertEquals("jdbc:dbf:" + folder.getRoot().getPath(), md.getURL());
        assertEquals("\"", md.getIdentifierQuoteString());
        assertEquals(conn, md.getConnection());

        // the connection starts without isolation and keeps only READ_UNCOMMITTED of the others
        assertEquals(Connection.TRANSACTION_NONE, md.getDefaultTransactionIsolation());
        // Until something changes it, the connection reports the default level.
        assertEquals(md.getDefaultTransactionIsolation(), conn.getTransactionIsolation());
        assertFalse(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
        conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        // After asking for SERIALIZABLE, the level read back must be one the metadata supports, so
        // the driver does not keep SERIALIZABLE as set.
        assertTrue(md.supportsTransactionIsolationLevel(conn.getTransactionIsolation()));

        // null sorts low: first in ascending order
        assertTrue(md.nullsAreSortedLow());
        // Bob was inserted without an age, so his null age sorts ahead of Ada's 36.
        ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM people ORDER BY age");
        assertTrue(rs.next());
        assertEquals("Bob", rs.getString(1));
        rs.close();
    }

    @Test
    public void indexesKeysTypesAndCatalogs() throws Exception {
        // the table has no index file: no index rows, no primary key, the row id identifies a row
        ResultSet rs = md.getIndexInfo(null, null, "people", false, true);
        // getIndexInfo keeps the 13-column JDBC layout, with INDEX_NAME sixth, even when it
        // returns no rows.
        assertEquals(13, rs.getMetaData().getColumnCount());
        assertEquals("INDEX_NAME", rs.getMetaData().getColumnLabel(6));
        assertFalse(rs.next());
        rs = md.getPrimaryKeys(null, null, "people");
        assertEquals("PK_NAME", rs.getMetaData().getColumnLabel(6));
        assertFalse(rs.next());
        // Session scope with nullable columns allowed; the one answer is the _rowid_ pseudo
        // column.
        rs = md.getBestRowIdentifier(null, null, "people", DatabaseMetaData.bestRowSession, true);
        assertTrue(rs.next());
        assertEquals("_rowid_", rs.getString("COLUMN_NAME"));
        assertEquals(DatabaseMetaData.bestRowPseudo, rs.getShort("PSEUDO_COLUMN"));
        rs.close();

        // the types in DATA_TYPE order
        rs = md.getTypeInfo();
        // MIN_VALUE lets the first row pass, and ">=" lets several type names share one DATA_TYPE.
        int last = Integer.MIN_VALUE;
        String literal = null;
        while (rs.next()) {
            assertTrue(rs.getInt("DATA_TYPE") >= last);
            last = rs.getInt("DATA_TYPE");
            if ("CHAR".equals(rs.getString("TYPE_NAME"))) {
                literal = rs.getString("LITERAL_PREFIX");
            }
        }
        rs.close();
        assertEquals("'", literal);

        // no .dbc catalog: the directory itself is the one catalog and schema "."
        assertEquals("\".\"", column(md.getCatalogs(), "TABLE_CAT"));
        assertEquals("\".\"", column(md.getSchemas(), "TABLE_SCHEM"));
        assertEquals("TABLE,VIEW", column(md.getTableTypes(), "TABLE_TYPE"));
        rs = md.getProcedures(null, null, "%");
        // Procedure results keep the JDBC layout, with PROCEDURE_TYPE eighth, though no procedures
        // exist.
        assertEquals("PROCEDURE_TYPE", rs.getMetaData().getColumnLabel(8));
        assertFalse(rs.next());
    }

    /** A sub-directory is a schema: schema patterns list its tables. */
    @Test
    public void schemaPatternsReachSubDirectories() throws Exception {
        // The sub-directory is made before the CREATE TABLE that names it as a schema.
        new File(folder.getRoot(), "sub").mkdir();
        conn.createStatement().executeUpdate("CREATE TABLE sub.parts (code CHAR(4))");
        ResultSet rs = md.getTables(null, "sub", "%", null);
        assertTrue(rs.next());
        assertEquals("sub", rs.getString("TABLE_SCHEM"));
        assertEquals("parts", rs.getString("TABLE_NAME"));
        assertFalse(rs.next());
        // A null schema lists only the data directory itself; "%" below adds the sub-directory,
        // after the root tables.
        assertEquals("people", column(md.getTables(null, null, "%", null), "TABLE_NAME"));
        assertEquals("people,parts", column(md.getTables(null, "%", "%", null), "TABLE_NAME"));
        // A null column pattern lists every column, like "%".
        assertEquals("CODE", column(md.getColumns(null, "sub", "parts", null), "COLUMN_NAME"));
    }

    /** The same tables and columns through SQL, as INFORMATION_SCHEMA tables. */
    @Test
    public void informationSchemaTables() throws Exception {
        Statement stmt = conn.createStatement();
        assertEquals("people", column(stmt.executeQuery(
                "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'TABLE'"), "TABLE_NAME"));
        // Column rows follow the table's column order and use the upper-case names.
        assertEquals("NAME,AGE,BORN", column(stmt.executeQuery(
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'people'"), "COLUMN_NAME"));
    }
}
