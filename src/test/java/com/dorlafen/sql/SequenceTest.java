package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sequences: CREATE / ALTER / DROP SEQUENCE keep their options in a .SEQ file; name.NEXTVAL hands
 * out the next value (a row at a time, CACHE values reserved at once), name.CURRVAL the last one;
 * CYCLE starts over at MINVALUE, without it the sequence ends at MAXVALUE.
 */
public class SequenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection conn;

    private Statement stmt;

    @Before
    public void open() throws Exception {
        Class.forName("com.dorlafen.sql.dbf.DBFDriver");
        conn = DriverManager.getConnection("jdbc:dbf:" + folder.getRoot().getPath());
        stmt = conn.createStatement();
        stmt.executeUpdate("CREATE TABLE t (c CHAR(10), n NUMERIC(5,0))");
        stmt.executeUpdate("INSERT INTO t VALUES (('a', 1), ('b', 2), ('c', 3))");
    }

    @After
    public void close() throws SQLException {
        conn.close();
    }

    private String values(String sql) throws SQLException {
        ResultSet rs = stmt.executeQuery(sql);
        StringBuffer text = new StringBuffer();
        while (rs.next()) {
            text.append(rs.getString(1).trim()).append(';');
        }
        rs.close();
        return text.toString();
    }

    private SQLException failure(String sql) {
        try {
            stmt.execute(sql);
        } catch (SQLException e) {
            return e;
        }
        fail("no error for " + sql);
        return null;
    }

    @Test
    public void nextvalAndCurrval() throws Exception {
        assertEquals(1, stmt.executeUpdate("CREATE SEQUENCE s CACHE 2"));
        assertTrue(new File(folder.getRoot(), "s.SEQ").isFile());
        assertEquals(0, stmt.executeUpdate("CREATE SEQUENCE IF NOT EXISTS s"));
        assertTrue(failure("CREATE SEQUENCE s").getMessage().indexOf("because it exists") >= 0);

        // a value per row, across the reserved blocks of two
        assertEquals("1;2;3;", values("SELECT s.NEXTVAL FROM t"));
        assertEquals("3;", values("SELECT s.CURRVAL FROM t WHERE n = 1"));
        stmt.executeUpdate("INSERT INTO t VALUES ('d', s.NEXTVAL)");
        assertEquals("d;", values("SELECT c FROM t WHERE n = 4"));

        assertEquals(1, stmt.executeUpdate("DROP SEQUENCE s"));
        assertEquals(0, stmt.executeUpdate("DROP SEQUENCE IF EXISTS s"));
        SQLException e = failure("SELECT s.NEXTVAL FROM t");
        assertEquals(212992, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().indexOf("s.SEQ because it doesn't exist.") >= 0);
    }

    @Test
    public void optionsCycleAndEnd() throws Exception {
        stmt.executeUpdate("CREATE SEQUENCE s START WITH 10 INCREMENT BY 5 MAXVALUE 20 CYCLE");
        assertEquals("10;15;20;", values("SELECT s.NEXTVAL FROM t"));
        // CYCLE goes on at MINVALUE, 1 by default
        assertEquals("1;6;", values("SELECT s.NEXTVAL FROM t WHERE n < 3"));

        assertEquals(1, stmt.executeUpdate("ALTER SEQUENCE s RESTART WITH 12 NO CYCLE"));
        assertEquals("12;17;", values("SELECT s.NEXTVAL FROM t WHERE n < 3"));
        assertTrue(failure("SELECT s.NEXTVAL FROM t").getMessage()
                .indexOf("The sequence has reached its MAXVALUE 20.") >= 0);

        assertTrue(failure("CREATE SEQUENCE bad START WITH 5 MAXVALUE 3").getMessage().indexOf("(maxValue)") >= 0);
        assertTrue(failure("ALTER SEQUENCE nosuch RESTART").getMessage().indexOf("because it doesn't exist") >= 0);
    }
}
