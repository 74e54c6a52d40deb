package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

/**
 * FROM with several items and joins, and UNION / INTERSECT / EXCEPT, through JDBC.
 */
public class JoinSetTest extends QueryFixture {

    @Test
    public void innerAndOuterJoins() throws SQLException {
        // Eve has no dept and so no match in the inner join.
        assertEquals("Ann Sales, Bob Sales, Cid Dev, Dan Dev",
                rows("SELECT name, dname FROM emp JOIN dept ON emp.dept = dept.dept ORDER BY name"));
        assertEquals("Ann Sales, Bob Sales, Cid Dev, Dan Dev, Eve -",
                rows("SELECT e.name, d.dname FROM emp e LEFT OUTER JOIN dept d ON e.dept = d.dept ORDER BY 1"));
        // the ON condition decides the match; a right row without one gets NULLs
        assertEquals("- Ops, Ann Sales, Cid Dev",
                rows("SELECT e.name, d.dname FROM emp e RIGHT JOIN dept d ON e.dept = d.dept AND e.salary > 3000 "
                        + "ORDER BY 1, 2"));
        // WHERE filters the joined rows, after the outer join
        assertEquals("Dan Dev, Eve -, - Ops", rows("SELECT e.name, d.dname FROM emp e FULL JOIN dept d "
                + "ON e.dept = d.dept WHERE e.id IS NULL OR e.id > 3"));
    }

    @Test
    public void naturalUsingCrossAndNestedJoins() throws SQLException {
        // a common column is one column of the join, also for the join it is joined with again
        assertEquals("20 Dev Dev 3 Cid 4000.00 1 2003-05-20",
                rows("SELECT * FROM dept a JOIN dept b USING (dept) NATURAL JOIN emp WHERE id = 3"));
        // a USING column reads the right side where the left one is NULL
        assertEquals("30 Ops", rows("SELECT dept, dname FROM emp RIGHT JOIN dept USING (dept) WHERE id IS NULL"));
        // 5 emp rows times 3 dept rows is 15.
        assertEquals("15", rows("SELECT COUNT(*) FROM emp CROSS JOIN dept"));
        // a self join with a join in parentheses, and items separated by commas
        assertEquals("Bob Cid Dev, Cid Ann Sales, Dan Ann Sales, Eve Cid Dev",
                rows("SELECT a.name, b.name, d.dname FROM emp a JOIN (emp b JOIN dept d ON b.dept = d.dept) "
                        + "ON a.boss = b.id ORDER BY 1"));
        assertEquals("Cid, Dan", rows("SELECT name FROM emp, dept WHERE emp.dept = dept.dept AND dname = 'Dev'"));
    }

    @Test
    public void columnNamesOfSeveralTables() throws SQLException {
        String[] wrong = {"SELECT name FROM emp a, emp b", "SELECT dept FROM emp JOIN dept ON emp.dept = dept.dept",
            "SELECT e.dname FROM emp e JOIN dept d ON e.dept = d.dept", "SELECT * FROM emp JOIN dept USING (id)"};
        // Each query names a column two tables share, or one its table lacks; all fail with the
        // same error code.
        for (int i = 0; i < wrong.length; i++) {
            try {
                stmt.executeQuery(wrong[i]);
                fail(wrong[i]);
            } catch (SQLException e) {
                assertEquals(213249, e.getErrorCode());
            }
        }
    }

    @Test
    public void setOperations() throws SQLException {
        assertEquals("-, 10, 20, 30", rows("SELECT dept FROM emp UNION SELECT dept FROM dept"));
        // ORDER BY and LIMIT apply to the rows of the whole operation
        assertEquals("20, 20, 10", rows("SELECT dept FROM emp UNION ALL SELECT dept FROM dept ORDER BY 1 DESC "
                + "LIMIT 2, 3"));
        assertEquals("10, 20", rows("SELECT dept FROM dept INTERSECT SELECT dept FROM emp"));
        assertEquals("30", rows("SELECT dept FROM dept EXCEPT SELECT dept FROM emp"));
        // ALL keeps duplicates; the operations are applied from left to right
        assertEquals("10, 20", rows("SELECT dept FROM emp INTERSECT ALL SELECT dept FROM emp WHERE salary > 2000 "
                + "EXCEPT ALL SELECT dept FROM dept"));
        try {
            // Both sides of a set operation need the same number of columns.
            stmt.executeQuery("SELECT id, name FROM emp UNION SELECT dept FROM dept");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().indexOf("same number of columns") >= 0);
        }
    }
}
