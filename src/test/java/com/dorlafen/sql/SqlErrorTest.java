/*
 * Runs each wrong statement through the fixture's Statement and checks the SQLException it raises:
 * the error code, the SQL state or a piece of the message. The helper failure chooses between
 * executeQuery and executeUpdate, so a test can call the wrong one on purpose. A statement that
 * raises nothing fails the test.
 */
package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

/**
 * The errors a user gets from wrong SQL: unknown names, the wrong execute method, and the
 * statements this build refuses.
 */
public class SqlErrorTest extends TableFixture {

    /**
     * Replaces the fixture's three rows with the single row ('a', 1), because the tests need only
     * the names t, c and n.
     */
    protected void createTables() throws SQLException {
        stmt.executeUpdate("CREATE TABLE t (c CHAR(10), n NUMERIC(5,0))");
        stmt.executeUpdate("INSERT INTO t VALUES ('a', 1)");
    }

    /**
     * Runs sql through executeQuery when query is true and through executeUpdate otherwise. fail
     * throws, so the trailing null never reaches a test.
     */
    private SQLException failure(String sql, boolean query) {
        try {
            if (query) {
                stmt.executeQuery(sql);
            } else {
                stmt.executeUpdate(sql);
            }
        } catch (SQLException e) {
            return e;
        }
        fail("no error for " + sql);
        return null;
    }

    private static void assertMessage(String part, SQLException e) {
        // The whole message is the assertion text, so a failed check shows what the driver
        // actually said.
        assertTrue(e.getMessage(), e.getMessage().indexOf(part) >= 0);
    }

    @Test
    public void unknownNames() {
        SQLException e = failure("SELECT nosuch FROM t", true);
        assertEquals(213249, e.getErrorCode());
        assertEquals("34101", e.getSQLState());
        assertMessage("nosuch", e);

        // The same code and name check applies whether the unknown column sits in the select list,
        // in WHERE or in SET.
        e = failure("SELECT c FROM t WHERE nosuch2 = 1", true);
        assertEquals(213249, e.getErrorCode());
        assertMessage("nosuch2", e);

        e = failure("UPDATE t SET nosuch3 = 1", false);
        assertEquals(213249, e.getErrorCode());

        e = failure("SELECT * FROM missing", true);
        assertMessage("missing", e);
    }

    @Test
    public void wrongExecuteMethod() {
        assertMessage("Please use executeUpdate, not executeQuery", failure("INSERT INTO t VALUES ('b', 2)", true));
        assertMessage("Please use executeUpdate, not executeQuery", failure("DELETE FROM t", true));
        assertMessage("Please use executeQuery, not executeUpdate", failure("SELECT * FROM t", false));
    }

    @Test
    public void refusedStatements() {
        assertMessage("CREATE INDEX doesn't been supported", failure("CREATE INDEX i ON t (c)", false));
        assertMessage("DROP INDEX doesn't been supported", failure("DROP INDEX i ON t", false));
        assertMessage("TRUNCATE TABLE doesn't been supported", failure("TRUNCATE TABLE t", false));
        assertMessage("PACK TABLE doesn't been supported", failure("PACK TABLE t", false));
        assertMessage("ALTER TABLE doesn't been supported", failure("ALTER TABLE t ADD d CHAR(5)", false));
        assertMessage("REINDEX doesn't been supported", failure("REINDEX ON t", false));
    }
}
