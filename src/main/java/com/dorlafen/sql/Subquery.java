package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A subquery inside an expression: IN (SELECT ...), a comparison with ANY or ALL (operator 139 or
 * 140, the node keeping the comparison), EXISTS (43) or a scalar subquery. The parser records the
 * subqueries of each nesting level and attaches them to the enclosing statement and to the
 * subquery they are nested in (children). The plan is run by the query executor, which leaves its
 * rows in cursor.
 */
public class Subquery {

    /** The operator the subquery is used with. */
    public int operator;

    /**
     * The plan of the subquery's SELECT, a Plan. It is held as an Object because Plan cannot be
     * compiled before the executor's classes exist; the plan gives back its handle when it is
     * collected.
     */
    protected Object plan;

    /** The rows of the subquery once it has run. */
    protected ResultSet cursor;

    /** The subqueries nested inside this one. */
    protected Subquery[] children;

    /**
     * The subqueries recorded in a list, or null when there are none.
     */
    protected static Subquery[] of(ObjectList list) {
        if (list == null || list.size() == 0) {
            return null;
        }
        Subquery[] result = new Subquery[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * The subqueries already attached followed by those recorded in list.
     */
    protected static Subquery[] combine(Subquery[] subqueries, ObjectList list) {
        Subquery[] added = of(list);
        if (subqueries == null) {
            return added;
        }
        if (added == null) {
            return subqueries;
        }
        Subquery[] result = new Subquery[subqueries.length + added.length];
        System.arraycopy(subqueries, 0, result, 0, subqueries.length);
        System.arraycopy(added, 0, result, subqueries.length, added.length);
        return result;
    }

    protected static void releaseAll(Subquery[] subqueries, int id) {
        for (int i = 0; i < subqueries.length; i++) {
            if (subqueries[i] != null) {
                subqueries[i].release(id);
            }
        }
    }

    /**
     * Closes the rows, releases the nested subqueries and drops the plan. A second call does
     * nothing.
     */
    protected void release(int id) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (SQLException e) {
                // the rows are dropped in any case
            }
            cursor = null;
        }
        if (children != null) {
            releaseAll(children, id);
            children = null;
        }
        plan = null;
    }

    /**
     * The values of the first column of all rows, for IN.
     */
    public Object[] getColumnValues(int options, String charset) throws SQLException {
        throw new UnsupportedOperationException("step 6: subqueries");
    }

    /**
     * Whether a row equals the row value left under operator op (37 IN, 36 NOT IN).
     */
    public Boolean matchAny(int op, Object[] left, int options, String charset) throws SQLException {
        throw new UnsupportedOperationException("step 6: subqueries");
    }

    /**
     * Compares value with the rows by this.operator, for any row (op 139) or all rows (op 140).
     */
    public Boolean compareAgainst(int op, Object value, int options, String charset) throws SQLException {
        throw new UnsupportedOperationException("step 6: subqueries");
    }

    /**
     * EXISTS: whether the subquery having a row agrees with exists (false for NOT EXISTS).
     */
    public Boolean checkRowPresence(boolean exists) throws SQLException {
        throw new UnsupportedOperationException("step 6: subqueries");
    }
}
