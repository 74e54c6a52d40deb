package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

/**
 * A VALUES list as a table of FROM (ValuesStatement): rows of several columns, joined with a
 * table; one value a row for a single column; names that don't fit the values.
 */
public class ValuesTableTest extends QueryFixture {

    @Test
    public void valuesAsATable() throws SQLException {
        assertEquals("Ann ten, Bob ten, Cid twenty, Dan twenty", rows("SELECT e.name, v.label FROM emp e "
                + "JOIN (VALUES ((10, 'ten'), (20, 'twenty'))) AS v (d, label) ON e.dept = v.d ORDER BY e.name"));
        // Each value of a one-column VALUES list is its own row: three rows, 2 + 3 + 7 = 12.
        assertEquals("3 12", rows("SELECT COUNT(*), SUM(n) FROM (VALUES (2, 3, 7)) AS v (n)"));
        try {
            // Three column names for rows of two values must fail.
            rows("SELECT * FROM (VALUES ((1, 2), (3, 4))) AS v (a, b, c)");
            fail("three names for two values");
        } catch (SQLException e) {
            assertEquals(270337, e.getErrorCode());
        }
    }
}
