package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Views as a user makes and reads them: CREATE [OR REPLACE] [TEMPORARY] VIEW, a view in FROM
 * (alone, renamed by a column list, joined), its rows kept current, its definition kept in
 * hdbview.vws for the next connection, and DROP VIEW.
 */
public class ViewTest extends TableFixture {

    /**
     * Renders rows as text: fields trimmed and joined by spaces, each row ended by ';'. An empty
     * result gives "". Fields must not be null, since trim is called on each.
     */
    private static String rows(ResultSet rs) throws SQLException {
        StringBuffer text = new StringBuffer();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                text.append(rs.getString(i).trim()).append(i < rs.getMetaData().getColumnCount() ? " " : ";");
            }
        }
        rs.close();
        return text.toString();
    }

    @Test
    public void viewsGiveTheCurrentRowsOfTheirQuery() throws Exception {
        // CREATE VIEW reports an update count of 1.
        assertEquals(1, stmt.executeUpdate("CREATE VIEW v AS SELECT c, n * 2 AS d FROM t WHERE n > 1"));
        assertEquals(1, stmt.executeUpdate("CREATE VIEW w (x, y) AS SELECT c, n FROM t"));
        // d is n * 2, so row c (n = 3) gives 6.
        assertEquals("c 6;", rows(stmt.executeQuery("SELECT c, d FROM v WHERE c = 'c'")));
        assertEquals("c 3;b 2;a 1;", rows(stmt.executeQuery("SELECT x, y FROM w ORDER BY y DESC")));
        // The column list renames: w.x and w.y are c and n of t.
        assertEquals("b 2;", rows(stmt.executeQuery("SELECT w.x, t.n FROM w, t WHERE w.y = t.n AND t.n = 2")));

        // a statement run again reads the rows the table has now
        PreparedStatement count = conn.prepareStatement("SELECT COUNT(*) FROM v");
        // The prepared count runs the view query anew each time: n > 1 matches 2 rows, then 3
        // after n = 4 is inserted.
        assertEquals("2;", rows(count.executeQuery()));
        stmt.executeUpdate("INSERT INTO t VALUES ('d', 4)");
        assertEquals("3;", rows(count.executeQuery()));

        // one definition per line in hdbview.vws, read by the next connection
        String file = new String(Files.readAllBytes(new File(folder.getRoot(), "hdbview.vws").toPath()), "UTF-8");
        // Definitions are stored as typed, in creation order, each ended by ';' and CRLF.
        assertEquals("CREATE VIEW v AS SELECT c, n * 2 AS d FROM t WHERE n > 1;\r\n"
                + "CREATE VIEW w (x, y) AS SELECT c, n FROM t;\r\n", file);
        // A fresh connection finds v in the file; the inserted row has n = 4, so d = 8.
        Connection other = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        try {
            assertEquals("d 8;", rows(other.createStatement().executeQuery("SELECT * FROM v WHERE d > 6")));
        } finally {
            other.close();
        }
    }

    @Test
    public void replaceTemporaryAndDrop() throws Exception {
        stmt.executeUpdate("CREATE VIEW v AS SELECT c FROM t WHERE n = 1");
        assertTrue(failure("CREATE VIEW v AS SELECT c FROM t").getMessage()
                .indexOf("Failed to create view v because there is a defined view.") >= 0);
        // OR REPLACE overwrites v, and the stored text becomes this statement.
        assertEquals(1, stmt.executeUpdate("CREATE OR REPLACE VIEW v AS SELECT c FROM t WHERE n = 2"));
        assertEquals("b;", rows(stmt.executeQuery("SELECT * FROM v")));
        // One column name for two select items fails.
        assertTrue(failure("CREATE VIEW bad (x) AS SELECT c, n FROM t").getMessage()
                .indexOf("column list must correspond") >= 0);

        // a temporary view lives in the connection only
        stmt.executeUpdate("CREATE TEMPORARY VIEW tv AS SELECT n FROM t WHERE c = 'c'");
        assertEquals("3;", rows(stmt.executeQuery("SELECT * FROM tv")));
        String file = new String(Files.readAllBytes(new File(folder.getRoot(), "hdbview.vws").toPath()), "UTF-8");
        // The temporary view tv is not written to the file; only v's replacing statement is there.
        assertEquals("CREATE OR REPLACE VIEW v AS SELECT c FROM t WHERE n = 2;\r\n", file);

        assertEquals(1, stmt.executeUpdate("DROP VIEW v"));
        assertTrue(failure("SELECT * FROM v").getMessage().indexOf("doesn't exist") >= 0);
        // IF EXISTS on a missing view returns 0 and raises no error.
        assertEquals(0, stmt.executeUpdate("DROP VIEW IF EXISTS v"));
        assertTrue(failure("DROP VIEW v").getMessage().indexOf("Failed to drop view v because it doesn't exist.") >= 0);
        // the file goes with the last stored view
        assertTrue(!new File(folder.getRoot(), "hdbview.vws").exists());
    }
}
