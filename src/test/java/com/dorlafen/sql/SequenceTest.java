package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Sequences: CREATE / ALTER / DROP SEQUENCE keep their options in a .SEQ file; name.NEXTVAL hands
 * out the next value (a row at a time, CACHE values reserved at once), name.CURRVAL the last one;
 * CYCLE starts over at MINVALUE, without it the sequence ends at MAXVALUE.
 */
public class SequenceTest extends TableFixture {

    private String values(String sql) throws SQLException {
        ResultSet rs = stmt.executeQuery(sql);
        StringBuffer text = new StringBuffer();
        while (rs.next()) {
            text.append(rs.getString(1).trim()).append(';');
        }
        rs.close();
        return text.toString();
    }

    @Test
    public void nextvalAndCurrval() throws Exception {
        // CACHE 2 reserves values two at a time: 1 and 2, then 3 and 4.
        assertEquals(1, stmt.executeUpdate("CREATE SEQUENCE s CACHE 2"));
        assertTrue(new File(folder.getRoot(), "s.SEQ").isFile());
        assertEquals(0, stmt.executeUpdate("CREATE SEQUENCE IF NOT EXISTS s"));
        assertTrue(failure("CREATE SEQUENCE s").getMessage().indexOf("because it exists") >= 0);

        // a value per row, across the reserved blocks of two
        assertEquals("1;2;3;", values("SELECT s.NEXTVAL FROM t"));
        // CURRVAL is the last value handed out, 3, not the end of the reserved block, 4.
        assertEquals("3;", values("SELECT s.CURRVAL FROM t WHERE n = 1"));
        stmt.executeUpdate("INSERT INTO t VALUES ('d', s.NEXTVAL)");
        // The INSERT took 4, the rest of the block reserved along with 3.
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
        // 10, 15, 20: the third value reaches MAXVALUE exactly.
        assertEquals("10;15;20;", values("SELECT s.NEXTVAL FROM t"));
        // CYCLE goes on at MINVALUE, 1 by default
        assertEquals("1;6;", values("SELECT s.NEXTVAL FROM t WHERE n < 3"));

        assertEquals(1, stmt.executeUpdate("ALTER SEQUENCE s RESTART WITH 12 NO CYCLE"));
        // After 17 the next value would be 22, over MAXVALUE 20, so the following query fails.
        assertEquals("12;17;", values("SELECT s.NEXTVAL FROM t WHERE n < 3"));
        assertTrue(failure("SELECT s.NEXTVAL FROM t").getMessage()
                .indexOf("The sequence has reached its MAXVALUE 20.") >= 0);

        // A START WITH above MAXVALUE is rejected when the sequence is created.
        assertTrue(failure("CREATE SEQUENCE bad START WITH 5 MAXVALUE 3").getMessage().indexOf("(maxValue)") >= 0);
        assertTrue(failure("ALTER SEQUENCE nosuch RESTART").getMessage().indexOf("because it doesn't exist") >= 0);
    }
}
