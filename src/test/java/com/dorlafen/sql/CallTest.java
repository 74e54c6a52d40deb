/*
 * Runs the view p, built on the fixture's table t, as a stored procedure through prepareCall,
 * first with two IN bounds and then in the {? = call ...} form, whose first slot returns the rows
 * as a ResultSet. rows() flattens each result into text for comparison. The second test checks the
 * messages for a wrong parameter count, for an unknown procedure name and for a call made through
 * a plain Statement.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

/**
 * Stored procedures: a procedure is a view whose query has '?' parameters (CREATE VIEW p AS
 * SELECT ... WHERE n > ?), called through a CallableStatement as {call p(?, ...)} with its IN
 * parameters, or as {? = call p(...)}, whose OUT parameter takes the result.
 */
public class CallTest extends TableFixture {

    /**
     * The view reads t, so it can be created only after the fixture's own tables exist.
     */
    protected void createTables() throws SQLException {
        super.createTables();
        stmt.executeUpdate("CREATE VIEW p AS SELECT c FROM t WHERE n > ? AND n < ? ORDER BY c");
    }

    /**
     * Joins the trimmed first column of each row, each followed by ';': rows b and c give "b;c;",
     * and no rows give an empty string.
     */
    private static String rows(ResultSet rs) throws SQLException {
        StringBuffer text = new StringBuffer();
        while (rs.next()) {
            text.append(rs.getString(1).trim()).append(';');
        }
        return text.toString();
    }

    @Test
    public void callWithInAndOutParameters() throws Exception {
        CallableStatement call = conn.prepareCall("{call p(?, ?)}");
        call.setInt(1, 1);
        call.setInt(2, 4);
        assertEquals("b;c;", rows(call.executeQuery()));
        // Parameter 1 keeps the 1 set above, so only the upper bound moves, from 4 to 3.
        call.setInt(2, 3);
        assertEquals("b;", rows(call.executeQuery()));

        // The return slot takes index 1, so the procedure's two parameters become indexes 2 and 3.
        CallableStatement function = conn.prepareCall("{? = call p(?, ?)}");
        function.registerOutParameter(1, Types.OTHER);
        function.setInt(2, 0);
        function.registerOutParameter(3, Types.INTEGER);
        function.setInt(3, 3);
        assertTrue(function.execute());
        assertEquals("a;b;", rows((ResultSet) function.getObject(1)));
        // an IN OUT parameter keeps its value, since the query changes none
        assertEquals(3, function.getInt(3));
        assertFalse(function.wasNull());
    }

    @Test
    public void callErrors() throws Exception {
        try {
            conn.prepareCall("{call p(?)}");
            fail("a call with too few parameters");
        } catch (SQLException e) {
            assertEquals("Call Stored procedure with wrong parameter count.", e.getMessage());
        }
        try {
            conn.prepareCall("{call nosuch(?)}");
            fail("a call of a missing procedure");
        } catch (SQLException e) {
            assertEquals("Stored procedure nosuch doesn't exist.", e.getMessage());
        }
        conn.createStatement().executeUpdate("CREATE VIEW v AS SELECT c FROM t");
        try {
            conn.createStatement().executeQuery("{call v}");
            fail("a call through a Statement");
        } catch (SQLException e) {
            assertEquals("Stored procedure can be only used in CallableStatement", e.getMessage());
        }
    }
}
