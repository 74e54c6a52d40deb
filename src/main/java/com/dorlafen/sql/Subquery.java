package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ObjectList;
import com.dorlafen.storage.QueryGuard;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A subquery inside an expression: IN (SELECT ...), a comparison with ALL or ANY (operator 139 or
 * 140, the node keeping the comparison), EXISTS (43) or a scalar subquery; or a derived table of
 * FROM (ResultSetAccessor). The parser records the subqueries of each nesting level and attaches
 * them to the enclosing statement and to the subquery they are nested in (children). The plan is
 * run by the query executor, which leaves its rows in cursor.
 */
public class Subquery {

    /** The operator the subquery is used with. */
    public int operator;

    /**
     * The plan of the subquery's SELECT, a SelectPlan; release gives back its handle.
     */
    protected Object plan;

    /** The rows of the subquery once it has run. */
    protected ResultSet cursor;

    /** The subqueries nested inside this one. */
    protected Subquery[] children;

    /** The SQL text of the subquery, its parentheses included. */
    protected String text;

    /** The SQL text, which names a scalar subquery's result column. */
    public String toString() {
        return text;
    }

    /**
     * The subqueries recorded in a list, or null when there are none.
     */
    protected static Subquery[] of(ObjectList list) {
        // A null list and an empty list both give null, so callers need to test only for null.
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
        // When one side adds nothing, the other array is returned as it is, so the result can be
        // the caller's own array.
        Subquery[] added = of(list);
        if (subqueries == null) {
            return added;
        }
        if (added == null) {
            return subqueries;
        }
        // Attached subqueries keep their places and the recorded ones follow them;
        // SubqueryNode.appendChildren uses the opposite order.
        Subquery[] result = new Subquery[subqueries.length + added.length];
        System.arraycopy(subqueries, 0, result, 0, subqueries.length);
        System.arraycopy(added, 0, result, subqueries.length, added.length);
        return result;
    }

    /**
     * The array itself must not be null; null entries in it are skipped.
     */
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
            // Clearing children keeps a second release from releasing the nested subqueries again.
            children = null;
        }
        // plan must be a Plan here and a SelectPlan in open.
        if (plan != null) {
            ((Plan) plan).release(id);
        }
        plan = null;
    }

    /**
     * The values of the first column of all rows (a scalar subquery takes the first of them).
     */
    public Object[] getColumnValues(int options, String charset) throws SQLException {
        ResultSet rows = open();
        ObjectList values = new ObjectList();
        // Every row is read into memory before anything is returned.
        while (rows.next()) {
            values.add(rows.getObject(1));
        }
        return values.toArray();
    }

    /**
     * The value of a column (0-based) of the first row; null without rows.
     */
    protected Object getRowValue(int column) throws SQLException {
        ResultSet rows = open();
        return rows.next() ? rows.getObject(column + 1) : null;
    }

    /**
     * Whether a row equals the row value left under operator op (37 IN, 36 NOT IN); null when no
     * row is equal and a comparison with NULL left it unknown.
     */
    public Boolean matchAny(int op, Object[] left, int options, String charset) throws SQLException {
        ResultSet rows = open();
        boolean unknown = false;
        while (rows.next()) {
            // The width comes from left, so the subquery must give at least left.length columns.
            Object[] row = new Object[left.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = rows.getObject(i + 1);
            }
            // Rows are always tested for equality with 37, whatever op is; op only decides which
            // answer an equal row gives.
            Object equal = ExprFactory.applyOp(37, left, row, options, charset);
            if (Boolean.TRUE.equals(equal)) {
                // The first equal row decides: TRUE for IN, FALSE for any other op.
                return op == 37 ? Boolean.TRUE : Boolean.FALSE;
            }
            unknown |= equal == null;
        }
        // Unknown counts only when no row was equal: 1 IN (2, NULL) gives null, while 1 IN (2, 3)
        // gives FALSE.
        return unknown ? null : (op == 37 ? Boolean.FALSE : Boolean.TRUE);
    }

    /**
     * Compares value with the first column of the rows by this.operator: ALL (op 139) holds when
     * the comparison holds for every row, ANY (op 140) when it holds for some row; null when a
     * comparison with NULL leaves it unknown.
     */
    public Boolean compareAgainst(int op, Object value, int options, String charset) throws SQLException {
        ResultSet rows = open();
        // Any op other than 139 is treated as ANY.
        boolean all = op == 139;
        boolean unknown = false;
        while (rows.next()) {
            // The comparison uses this.operator; op only picks between ALL and ANY. The result
            // must be a Boolean or null.
            Boolean result = (Boolean) ExprFactory.applyOperator(operator, value, rows.getObject(1), options, charset);
            if (result == null) {
                unknown = true;
            } else if (result.booleanValue() != all) {
                // A false row ends ALL with FALSE, and a true row ends ANY with TRUE.
                return result;
            }
        }
        // 5 > ALL (3, NULL) gives null and 5 > ALL (3, 4) gives TRUE; with no rows, ALL gives TRUE
        // and ANY gives FALSE.
        return unknown ? null : Boolean.valueOf(all);
    }

    /**
     * EXISTS: whether the subquery having a row agrees with exists (false for NOT EXISTS).
     */
    public Boolean checkRowPresence(boolean exists) throws SQLException {
        // With no rows, NOT EXISTS compares false with false and gives TRUE.
        return open().next() == exists ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * The rows of the subquery, before the first. They are kept for the rest of the run of the
     * statement (reset drops them), unless the subquery is correlated: then they are read again
     * for the current row of the enclosing query.
     */
    protected ResultSet open() throws SQLException {
        SelectPlan p = (SelectPlan) plan;
        // An uncorrelated subquery runs once and is rewound afterwards; a correlated one runs
        // again on every call.
        if (cursor == null || p.correlated) {
            // The earlier rows are closed before the new run replaces them.
            reset();
            cursor = SqlExecutor.executeQuery(false, p, new QueryGuard(""), null, 0, 0, false, false,
                    p.handle.owner.sessionContext);
        } else {
            // Rewinding needs the kept rows to support beforeFirst.
            cursor.beforeFirst();
        }
        return cursor;
    }

    /**
     * Drops the rows kept from a run before.
     */
    protected void reset() {
        // Close errors are ignored, and clearing cursor makes the next open run the query again.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (SQLException e) {
                // the rows are dropped in any case
            }
            cursor = null;
        }
    }
}
