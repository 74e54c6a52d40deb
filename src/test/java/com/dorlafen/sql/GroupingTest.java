package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

/**
 * GROUP BY with aggregate functions and HAVING (also ROLLUP and CUBE), DISTINCT, TOP n PERCENT,
 * START WITH ... CONNECT BY and PIVOT, through JDBC.
 */
public class GroupingTest extends QueryFixture {

    @Test
    public void groupByAggregatesAndHaving() throws SQLException {
        // "-" is a NULL in rows(). Eve has no dept and forms her own group; 10 sums to 8000, 20 to
        // 6500.
        assertEquals("- 1 1000.00 1000.00 Eve 2005-09-09, 10 2 8000.00 4000.00 Ann 2002-03-01, "
                + "20 2 6500.00 3250.00 Cid 2004-07-04",
                rows("SELECT dept, COUNT(*), SUM(salary), AVG(salary), MIN(name), MAX(hired) FROM emp GROUP BY dept"));
        // HAVING and ORDER BY with aggregates the select list does not hold, then LIMIT
        assertEquals("10 2", rows("SELECT dept, COUNT(*) AS n FROM emp GROUP BY dept HAVING SUM(salary) > 2000 "
                + "ORDER BY MAX(salary) DESC LIMIT 1"));
        // a key by its position in the select list
        assertEquals("high 3, low 2", rows("SELECT IIF(salary >= 3000, 'high', 'low'), COUNT(*) FROM emp GROUP BY 1"));
        // without GROUP BY all rows make one group, even none
        assertEquals("5 4 2", rows("SELECT COUNT(*), COUNT(dept), COUNT(DISTINCT dept) FROM emp"));
        // Over no rows COUNT is 0 and SUM and MAX are NULL.
        assertEquals("0 - -", rows("SELECT COUNT(*), SUM(salary), MAX(name) FROM emp WHERE id > 9"));
    }

    @Test
    public void distinctAggregates() throws SQLException {
        // boss holds NULL, 3, 1, 1 and 3: NULL is no value and each other value counts once
        assertEquals("4 2 2", rows("SELECT SUM(DISTINCT boss), AVG(DISTINCT boss), COUNT(DISTINCT boss) FROM emp"));
        assertEquals("0", rows("SELECT COUNT(DISTINCT dept) FROM emp WHERE id > 9"));
    }

    @Test
    public void rollupAndCube() throws SQLException {
        // GROUPING tells a rolled-up key from a NULL key
        assertEquals("10 0 2, 20 0 2, - 1 4", rows("SELECT dept, GROUPING(dept), COUNT(*) FROM emp "
                + "WHERE dept IS NOT NULL GROUP BY dept WITH ROLLUP"));
        // Both dept 20 rows have boss 1, so each group holds 2. The rows with NULL keys are the
        // CUBE subtotals.
        assertEquals("20 1 2, 20 - 2, - 1 2, - - 2",
                rows("SELECT dept, boss, COUNT(*) FROM emp WHERE dept = 20 GROUP BY dept, boss WITH CUBE"));
    }

    @Test
    public void distinct() throws SQLException {
        assertEquals("-, 10, 20", rows("SELECT DISTINCT dept FROM emp"));
        assertEquals("3, 1", rows("SELECT DISTINCT boss FROM emp ORDER BY boss DESC LIMIT 2"));
        // DISTINCT ON keeps the first row of each value in the order of ORDER BY
        assertEquals("- Eve, 10 Bob, 20 Dan",
                rows("SELECT DISTINCT ON (dept) dept, name FROM emp ORDER BY dept, salary"));
        // 40 percent of 5 rows is 2: the two highest salaries.
        assertEquals("Ann, Cid", rows("SELECT TOP 40 PERCENT name FROM emp ORDER BY salary DESC"));
    }

    @Test
    public void connectBy() throws SQLException {
        // depth first from each START WITH row: a child's boss is its parent's id
        assertEquals("Ann, Cid, Bob, Eve, Dan",
                rows("SELECT name FROM emp START WITH boss IS NULL CONNECT BY PRIOR id = boss"));
        // WHERE drops rows from the result, not from the hierarchy
        assertEquals("Bob, Eve", rows("SELECT name FROM emp WHERE salary < 4000 START WITH id = 3 "
                + "CONNECT BY boss = PRIOR id"));
        // Giving id 1 a boss of 5 closes a loop in the hierarchy, which fails with SQLState 22000
        // unless NOCYCLE is given.
        stmt.executeUpdate("UPDATE emp SET boss = 5 WHERE id = 1");
        try {
            rows("SELECT name FROM emp START WITH id = 1 CONNECT BY PRIOR id = boss");
            fail();
        } catch (SQLException e) {
            assertEquals("22000", e.getSQLState());
        }
        assertEquals("Ann, Cid, Bob, Eve, Dan",
                rows("SELECT name FROM emp START WITH id = 1 CONNECT BY NOCYCLE PRIOR id = boss"));
    }

    @Test
    public void pivot() throws SQLException {
        stmt.executeUpdate("CREATE TABLE sales (region CHAR(5), quarter CHAR(2), amount INT)");
        stmt.executeUpdate("INSERT INTO sales VALUES (('N', 'Q1', 10), ('N', 'Q2', 20), ('S', 'Q1', 5), "
                + "('S', 'Q1', 7), ('S', 'Q3', 9))");
        // S has 5 + 7 = 12 for Q1 and no Q2 row, so that column is NULL.
        assertEquals("N 10 20, S 12 -", rows("SELECT region, Q1, Q2 FROM sales "
                + "PIVOT (SUM(amount) FOR quarter IN ('Q1', 'Q2')) p GROUP BY region"));
        // without a pivot value in the select list every value is a column of its own
        assertEquals("N 1 1, S 2 -", rows("SELECT region FROM sales "
                + "PIVOT (COUNT(amount) FOR quarter IN ('Q1', 'Q2')) AS p GROUP BY region"));
        // over a derived table; * is no column of a PIVOT
        assertEquals("N 10 20, S 12 -", rows("SELECT region, Q1, Q2 FROM (SELECT region, quarter, amount FROM sales) "
                + "PIVOT (SUM(amount) FOR quarter IN ('Q1', 'Q2')) p GROUP BY region"));
        assertEquals("Invalid column name: *",
                failure("SELECT * FROM sales PIVOT (SUM(amount) FOR quarter IN ('Q1', 'Q2')) p").getMessage());
    }
}
