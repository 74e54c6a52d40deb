package com.dorlafen.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The tables the query tests read: emp (a hierarchy through boss, one row without dept) and
 * dept (one department without employees), made by one INSERT each, since the trial build counts
 * every statement.
 */
public abstract class QueryFixture extends TableFixture {

    protected void createTables() throws SQLException {
        stmt.executeUpdate("CREATE TABLE emp (id INT, name CHAR(10), dept INT, salary NUMERIC(8,2), boss INT, "
                + "hired DATE)");
        // Ann (id 1) has no boss and heads the hierarchy; Eve (id 5) has no dept, so an inner join
        // with dept leaves her out.
        stmt.executeUpdate("INSERT INTO emp VALUES ((1, 'Ann', 10, 5000, NULL, {d '2001-01-15'}), "
                + "(2, 'Bob', 10, 3000, 3, {d '2002-03-01'}), (3, 'Cid', 20, 4000, 1, {d '2003-05-20'}), "
                + "(4, 'Dan', 20, 2500, 1, {d '2004-07-04'}), (5, 'Eve', NULL, 1000, 3, {d '2005-09-09'}))");
        stmt.executeUpdate("CREATE TABLE dept (dept INT, dname CHAR(10))");
        // Ops (30) has no employees, so an outer join from dept keeps a row with no emp match.
        stmt.executeUpdate("INSERT INTO dept VALUES ((10, 'Sales'), (20, 'Dev'), (30, 'Ops'))");
    }

    /**
     * The rows of a query as text: the values of a row (getString, trimmed; NULL as -) separated
     * by blanks, the rows by commas.
     */
    protected String rows(String sql) throws SQLException {
        ResultSet rs = stmt.executeQuery(sql);
        StringBuffer text = new StringBuffer();
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            if (text.length() > 0) {
                text.append(", ");
            }
            for (int i = 1; i <= columns; i++) {
                String value = rs.getString(i);
                // CHAR values come back padded to their width, hence the trim; a query with no
                // rows gives the empty string.
                text.append(i > 1 ? " " : "").append(value == null ? "-" : value.trim());
            }
        }
        rs.close();
        return text.toString();
    }
}
