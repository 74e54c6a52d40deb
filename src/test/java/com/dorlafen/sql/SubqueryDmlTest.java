package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.junit.Test;

/**
 * Subqueries (IN, EXISTS, ALL / ANY, scalar, in FROM), INSERT ... SELECT and CREATE TABLE ... AS,
 * UPDATE and DELETE with subqueries, and CASE, functions and dates in SELECT and WHERE, through
 * JDBC.
 */
public class SubqueryDmlTest extends QueryFixture {

    @Test
    public void subqueriesInConditions() throws SQLException {
        assertEquals("Ann, Bob", rows("SELECT name FROM emp WHERE dept IN (SELECT dept FROM dept WHERE dname <> 'Dev') "
                + "ORDER BY name"));
        // NOT IN a list holding NULL is unknown for every value
        assertEquals("", rows("SELECT name FROM emp WHERE id NOT IN (SELECT boss FROM emp)"));
        // Leaving the NULL out of the list makes NOT IN hold again for the ids that nobody reports
        // to.
        assertEquals("Bob, Dan, Eve", rows("SELECT name FROM emp WHERE id NOT IN (SELECT boss FROM emp "
                + "WHERE boss IS NOT NULL)"));
        // correlated: the subquery reads the row of the enclosing query
        assertEquals("Ops",
                rows("SELECT d.dname FROM dept d WHERE NOT EXISTS (SELECT * FROM emp e WHERE e.dept = d.dept)"));
        // Above the highest salary of department 20. ALL over an empty set would hold for every
        // row.
        assertEquals("Ann", rows("SELECT name FROM emp WHERE salary > ALL (SELECT salary FROM emp WHERE dept = 20)"));
        assertEquals("Cid, Dan",
                rows("SELECT name FROM emp WHERE salary = ANY (SELECT salary FROM emp WHERE dept = 20)"));
    }

    @Test
    public void subqueriesAsValuesAndTables() throws SQLException {
        // COUNT over no rows gives 0, so Ops shows 0 rather than NULL.
        assertEquals("Sales 2, Dev 2, Ops 0",
                rows("SELECT dname, (SELECT COUNT(*) FROM emp WHERE emp.dept = dept.dept) FROM dept"));
        // The derived table is joined through its alias t, and its SUM column is filtered by the
        // outer WHERE.
        assertEquals("Sales 8000.00", rows("SELECT d.dname, t.total FROM dept d "
                + "JOIN (SELECT dept, SUM(salary) AS total "
                + "FROM emp GROUP BY dept) t ON t.dept = d.dept WHERE t.total > 7000"));
        // a scalar subquery's column is named by its text and typed by the column it selects
        ResultSetMetaData md = stmt.executeQuery("SELECT (SELECT dname FROM dept WHERE dept = 30) FROM emp").getMetaData();
        assertEquals("(SELECT dname FROM dept WHERE dept = 30)", md.getColumnLabel(1));
        assertEquals("VARCHAR", md.getColumnTypeName(1));
    }

    @Test
    public void insertSelectAndCreateAs() throws SQLException {
        stmt.executeUpdate("CREATE TABLE rich (id INT, name CHAR(10))");
        assertEquals(2,
                stmt.executeUpdate("INSERT INTO rich (id, name) SELECT id, name FROM emp WHERE salary >= 4000"));
        // NULL depts are left out, so no NULL group becomes a row. The count is the number of rows
        // the new table got.
        assertEquals(2, stmt.executeUpdate("CREATE TABLE summary AS SELECT dept AS d, COUNT(*) AS n FROM emp "
                + "WHERE dept IS NOT NULL GROUP BY dept"));
        // SELECT * over two tables gives the columns of rich, then those of summary.
        assertEquals("1 Ann 10 2, 3 Cid 20 2", rows("SELECT * FROM rich, summary WHERE summary.n = 2 "
                + "AND (SELECT dept FROM emp WHERE emp.id = rich.id) = summary.d"));
        // a key constraint makes the CREATE INDEX text of its table (ConstraintSpec), which parses
        // and which this build refuses
        try {
            stmt.executeUpdate("CREATE TABLE keyed (id INT PRIMARY KEY, code CHAR(3) UNIQUE)");
            fail();
        } catch (SQLException e) {
            assertEquals("CREATE INDEX doesn't been supported", e.getMessage());
        }
    }

    @Test
    public void updateAndDeleteWithSubqueries() throws SQLException {
        assertEquals(2, stmt.executeUpdate("UPDATE emp SET salary = salary + 100 "
                + "WHERE dept IN (SELECT dept FROM dept WHERE dname = 'Dev')"));
        // a row value from the first row of a subquery, and a correlated value
        assertEquals(1, stmt.executeUpdate("UPDATE emp SET (dept, salary) = (SELECT dept, 900 FROM dept "
                + "WHERE dname = 'Ops') WHERE id = 5"));
        // Only one row has no boss, so only that row takes the highest id of its own department.
        assertEquals(1, stmt.executeUpdate("UPDATE emp SET boss = "
                + "(SELECT MAX(e.id) FROM emp e WHERE e.dept = emp.dept) "
                + "WHERE boss IS NULL"));
        // the average (5000 + 3000 + 4100 + 2600 + 900) / 5 is taken before a row goes
        assertEquals(3, stmt.executeUpdate("DELETE FROM emp WHERE salary < (SELECT AVG(salary) FROM emp)"));
        assertEquals("1 Ann 10 5000.00 2, 3 Cid 20 4100.00 1", rows("SELECT id, name, dept, salary, boss FROM emp"));
    }

    @Test
    public void likeClassesAndNotBetween() throws SQLException {
        // a class or range matches any one of its characters, also right after %
        assertEquals("Cid", rows("SELECT name FROM emp WHERE name LIKE '[CD]i[a-d]'"));
        // After %, o matches the class n-o and b ends the name.
        assertEquals("Bob", rows("SELECT name FROM emp WHERE name LIKE '%[n-o]b'"));
        // NOT BETWEEN with equal or reversed bounds; a NULL stays unknown
        assertEquals("Cid, Dan", rows("SELECT name FROM emp WHERE dept NOT BETWEEN 10 AND 10"));
        // The bounds 3 and 1 match nothing, so NOT BETWEEN holds for every row that has a boss.
        assertEquals("Bob, Cid, Dan, Eve", rows("SELECT name FROM emp WHERE boss NOT BETWEEN 3 AND 1"));
    }

    @Test
    public void caseFunctionsAndDates() throws SQLException {
        // The first WHEN that holds decides, so 5000 is high and not mid.
        assertEquals("Ann high, Bob mid, Cid high, Dan mid", rows("SELECT name, CASE WHEN salary >= 4000 THEN 'high' "
                + "WHEN salary >= 2500 THEN 'mid' ELSE 'low' END FROM emp "
                + "WHERE CASE WHEN dept IS NULL THEN 0 ELSE dept END > 0 ORDER BY id"));
        assertEquals("BOB ob 2002-04-01, EVE ve 2005-10-09", rows("SELECT UPPER(name), SUBSTR(name, 2, 2), "
                + "hired + INTERVAL 1 MONTH FROM emp WHERE LOWER(name) LIKE 'b%' OR COALESCE(dept, 0) = 0"));
        // RECNO() and DELETED() read the record of the table
        stmt.executeUpdate("DELETE FROM emp WHERE RECNO() = 4");
        // Record numbers stay those of the file. With record 4 deleted, the rows go from 3
        // straight to 5.
        assertEquals("3 false Cid, 5 false Eve", rows("SELECT RECNO(), DELETED(), name FROM emp WHERE RECNO() > 2"));
    }
}
