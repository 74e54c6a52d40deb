package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;

/**
 * Makes the plans of the statements from their parse nodes: it opens the table of the statement
 * and keeps it in the statement's handle, and binds the column names of the expressions to the
 * table's columns.
 */
final class CursorFactory {

    private CursorFactory() {
    }

    /**
     * Plans a SELECT (statement codes 74 and 75) over at most one table.
     *
     * @param outer    an enclosing plan (subqueries), null for a statement's own query
     * @param h        the handle the plan keeps its table and select values in
     * @param readOnly false for an updatable result set
     *                 (mode and fetch do not change a single-table plan)
     */
    static SelectPlan openExpressionCursor(int mode, Object outer, ExpressionNode n, RowBuffer2 h, int fetch,
            boolean readOnly, ConnectionSettings c) throws SQLException {
        if (n.pending != null) {
            throw new UnsupportedOperationException("step 6: UNION, INTERSECT and EXCEPT");
        }
        if (outer != null || n.subquery != null) {
            throw new UnsupportedOperationException("step 6: subqueries");
        }
        if (!readOnly) {
            throw new UnsupportedOperationException("step 6: updatable result sets");
        }
        // set quantifier: TRUE DISTINCT, a list DISTINCT ON (...), FALSE ALL
        if (n.left instanceof ObjectList || Boolean.TRUE.equals(n.left)) {
            throw new UnsupportedOperationException("step 6: DISTINCT");
        }
        if (n.altList != null) {
            throw new UnsupportedOperationException("step 6: GROUP BY");
        }
        if (n.args != null) {
            throw new UnsupportedOperationException("step 6: CONNECT BY");
        }
        if (n.rightList != null) {
            throw new UnsupportedOperationException("step 7: SELECT INTO variables");
        }
        ColumnRef ref = null;
        if (n.operands != null) {
            Object item = n.operands.get(0);
            if (n.operands.size() != 1 || !(item instanceof ColumnRef) || item instanceof Record) {
                throw new UnsupportedOperationException("step 6: joins and derived tables");
            }
            ref = (ColumnRef) item;
        }
        SelectPlan p = new SelectPlan();
        p.handle = h;
        Record t = null;
        if (ref != null) {
            t = h.owner.connection.openTable(n.type, ref, 6, 0, false);
            h.cursors = new Record[] {t};
        }
        try {
            ObjectList params = new ObjectList();
            ObjectList items = new ObjectList();
            for (int i = 0; i < n.leftList.size(); i++) {
                Object item = n.leftList.get(i);
                if (item instanceof String[]) {
                    // * or table.*
                    String[] star = (String[]) item;
                    if (t == null || (star.length > 0 && !isTableName(star[0], ref))) {
                        throw SQLState.SQLException("Invalid column name: " + (star.length > 0 ? star[0] + ".*" : "*"),
                                213249);
                    }
                    for (int j = 0; j < t.getColumnCount(); j++) {
                        items.add(t.getColumn(j));
                    }
                } else {
                    items.add(bind(item, t, ref, params));
                }
            }
            ObjectList whereParams = new ObjectList();
            Object[] conditions = bindConditions(n.first, t, ref, whereParams);
            params.addAll(whereParams);

            // ORDER BY: a position, a select alias, or an expression appended as a sort key
            p.orderBy = new OrderSpec(null, null, null);
            if (n.condition != null && n.condition.size() > 0) {
                int[] indexes = new int[n.condition.size()];
                boolean[] desc = new boolean[indexes.length];
                ObjectList keys = new ObjectList();
                for (int i = 0; i < indexes.length; i++) {
                    Object key = n.condition.get(i);
                    if (key instanceof Object[]) {
                        desc[i] = true;
                        key = ((Object[]) key)[0];
                    }
                    indexes[i] = findSelectItem(key, items);
                    if (indexes[i] < 0) {
                        keys.add(bind(key, t, ref, params));
                        indexes[i] = items.size() + keys.size() - 1;
                    }
                }
                p.orderBy = new OrderSpec(indexes, desc, keys.size() == 0 ? null : keys.toArray());
            }
            p.whereClause = new FilterState(conditions, whereParams.size() == 0 ? null : whereParams.toArray(),
                    t == null ? 0 : 1, p.orderBy.columnIndexes == null ? null : p.orderBy);

            // TOP n, TOP n PERCENT (Object[]{n}), LIMIT {offset, count}
            if (n.parameters != null) {
                if (n.parameters[0] instanceof ParameterRef || n.parameters[1] instanceof ParameterRef) {
                    throw new UnsupportedOperationException("step 6: LIMIT with parameters");
                }
                p.limit = ((Number) n.parameters[1]).intValue();
                if (n.parameters[0] != null) {
                    p.offset = ((Number) n.parameters[0]).intValue();
                }
            }
            if (n.right instanceof Number) {
                int top = ((Number) n.right).intValue();
                if (p.limit < 0 || top < p.limit) {
                    p.limit = top;
                }
            } else if (n.right instanceof Object[]) {
                p.percent = ((Number) ((Object[]) n.right)[0]).intValue();
            }

            h.values = items.toArray();
            p.columns = new ColumnDef[h.values.length];
            for (int i = 0; i < p.columns.length; i++) {
                ColumnDef column = ColumnMetaData.toColumn(h.values[i], c.charSet);
                p.columns[i] = new ColumnDef(column.isReadOnly() ? null : column.getSource(), i, column.getName(),
                        column);
            }
            p.params = params.size() == 0 ? null : params.toArray();
            p.outFile = n.text;
            p.source = new TableSource(h.cursors, null);
            return p;
        } catch (RuntimeException e) {
            h.release(-1);
            throw e;
        }
    }

    /**
     * Plans an INSERT (statement code 73) of VALUES rows.
     */
    static InsertPlan openBatchCursor(boolean batch, ValueClause n, ColumnHolder h, int fetch, ConnectionSettings c)
            throws SQLException {
        if (n.argument instanceof ExpressionNode) {
            throw new UnsupportedOperationException("step 6: INSERT ... SELECT");
        }
        if (!(n.argument instanceof ObjectList)) {
            throw new UnsupportedOperationException("step 6: INSERT from a stream parameter");
        }
        ObjectList rows = (ObjectList) n.argument;
        AbstractTable2 t = h.owner.connection.openUpdatableTable(73, n.source, 3, 0, true);
        h.cursors = new Record[] {t};
        try {
            InsertPlan p = new InsertPlan();
            p.handle = h;
            if (n.mapping == null) {
                p.columnIndexes = new int[t.getColumnCount()];
                for (int i = 0; i < p.columnIndexes.length; i++) {
                    p.columnIndexes[i] = i;
                }
            } else {
                p.columnIndexes = new int[n.mapping.size()];
                for (int i = 0; i < p.columnIndexes.length; i++) {
                    p.columnIndexes[i] = findColumn(t, n.source, (String) n.mapping.get(i)).getIndex();
                }
            }
            // VALUES (a, b): one row; VALUES ((a, b), (c, d)): a row per row value; one column
            // VALUES (a)(b): a row per value (the rules of ValuesStatement)
            int width = p.columnIndexes.length;
            if (width == 1 && rows.size() > 1 && !(rows.get(0) instanceof Object[])) {
                p.values = new Object[rows.size()][];
                for (int r = 0; r < p.values.length; r++) {
                    p.values[r] = new Object[] {rows.get(r)};
                }
            } else if (rows.size() > 0 && rows.get(0) instanceof Object[]) {
                p.values = new Object[rows.size()][];
                for (int r = 0; r < p.values.length; r++) {
                    if (!(rows.get(r) instanceof Object[]) || ((Object[]) rows.get(r)).length != width) {
                        throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",
                                270337);
                    }
                    p.values[r] = (Object[]) rows.get(r);
                }
            } else {
                if (rows.size() != width) {
                    throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",
                            270337);
                }
                p.values = new Object[][] {rows.toArray()};
            }
            ObjectList params = new ObjectList();
            for (int r = 0; r < p.values.length; r++) {
                // the values are read from no table
                bindAll(p.values[r], null, null, params);
            }
            p.source = new TableSource(h.cursors, null);
            return p;
        } catch (RuntimeException e) {
            h.release(-1);
            throw e;
        }
    }

    /**
     * Plans an UPDATE (statement code 76).
     */
    static UpdatePlan openColumnSpecCursor(UpdateStatement n, ColumnHolder h, int fetch, ConnectionSettings c)
            throws SQLException {
        for (int i = 0; i < n.assignments.size(); i++) {
            if (((ObjectList) ((Object[]) n.assignments.get(i))[0]).size() != 1) {
                throw new UnsupportedOperationException("step 6: SET (a, b) = row value");
            }
        }
        AbstractTable2 t = h.owner.connection.openUpdatableTable(76, n.table, 3, 0, true);
        h.cursors = new Record[] {t};
        try {
            UpdatePlan p = new UpdatePlan();
            p.handle = h;
            ObjectList params = new ObjectList();
            p.columnIndexes = new int[n.assignments.size()];
            p.values = new Object[p.columnIndexes.length];
            for (int i = 0; i < p.columnIndexes.length; i++) {
                Object[] assignment = (Object[]) n.assignments.get(i);
                String name = (String) ((ObjectList) assignment[0]).get(0);
                p.columnIndexes[i] = findColumn(t, n.table, name).getIndex();
                p.values[i] = bind(assignment[1], t, n.table, params);
            }
            params.clear();
            p.whereClause = new FilterState(bindConditions(n.conditions, t, n.table, params),
                    params.size() == 0 ? null : params.toArray(), 1, null);
            p.source = new TableSource(h.cursors, null);
            return p;
        } catch (RuntimeException e) {
            h.release(-1);
            throw e;
        }
    }

    /**
     * Plans a DELETE (statement code 77).
     */
    static DeletePlan openIndexSpecCursor(BitClause n, ColumnHolder h, int fetch, ConnectionSettings c)
            throws SQLException {
        AbstractTable2 t = h.owner.connection.openUpdatableTable(77, n.operand, 3, 0, true);
        h.cursors = new Record[] {t};
        try {
            DeletePlan p = new DeletePlan();
            p.handle = h;
            ObjectList params = new ObjectList();
            p.whereClause = new FilterState(bindConditions(n.bitmask, t, n.operand, params),
                    params.size() == 0 ? null : params.toArray(), 1, null);
            p.source = new TableSource(h.cursors, null);
            return p;
        } catch (RuntimeException e) {
            h.release(-1);
            throw e;
        }
    }

    /**
     * Binds the AND terms of a WHERE clause; null when there are none.
     */
    private static Object[] bindConditions(ObjectList terms, Record t, ColumnRef ref, ObjectList params)
            throws SQLException {
        if (terms == null || terms.size() == 0) {
            return null;
        }
        Object[] conditions = terms.toArray();
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = bind(conditions[i], t, ref, params);
        }
        return conditions;
    }

    /**
     * Binds the column names of an expression, in place, to the columns of table t (null for no
     * table), and adds its parameter markers to params.
     *
     * @param ref the table as FROM names it: a column may be qualified with its name or alias
     * @return the bound expression
     */
    private static Object bind(Object expr, Record t, ColumnRef ref, ObjectList params) throws SQLException {
        if (expr instanceof AliasedExpression) {
            AliasedExpression named = (AliasedExpression) expr;
            if (named.getInner() == null) {
                named.setValue(findColumn(t, ref, named.getName()));
            } else {
                named.setValue(bind(named.getInner(), t, ref, params));
            }
        } else if (expr instanceof SqlExpression) {
            SqlExpression op = (SqlExpression) expr;
            op.left = bind(op.left, t, ref, params);
            op.right = bind(op.right, t, ref, params);
        } else if (expr instanceof FuncExpr) {
            bindAll(((FuncExpr) expr).getArguments(), t, ref, params);
        } else if (expr instanceof FunctionCall) {
            bindAll(((FunctionCall) expr).getArguments(), t, ref, params);
        } else if (expr instanceof Object[]) {
            bindAll((Object[]) expr, t, ref, params);
        } else if (expr instanceof ParameterRef) {
            params.add(expr);
        } else if (expr instanceof AggregateFunction) {
            throw new UnsupportedOperationException("step 6: aggregate functions");
        } else if (expr instanceof Subquery) {
            throw new UnsupportedOperationException("step 6: subqueries");
        }
        return expr;
    }

    private static void bindAll(Object[] exprs, Record t, ColumnRef ref, ObjectList params) throws SQLException {
        if (exprs != null) {
            for (int i = 0; i < exprs.length; i++) {
                exprs[i] = bind(exprs[i], t, ref, params);
            }
        }
    }

    /**
     * The column of table t a name stands for: a plain column name, or one qualified with the
     * table's name or alias.
     *
     * @throws SQLException 213249 when there is no such column
     */
    private static ColumnMetaData findColumn(Record t, ColumnRef ref, String name) throws SQLException {
        ColumnMetaData column = null;
        if (t != null) {
            int dot = name.lastIndexOf('.');
            if (dot < 0) {
                column = t.findColumn(name);
            } else if (isTableName(name.substring(0, dot), ref)) {
                column = t.findColumn(name.substring(dot + 1));
            }
        }
        if (column == null) {
            throw SQLState.SQLException("Invalid column name: " + name, 213249);
        }
        return column;
    }

    private static boolean isTableName(String name, ColumnRef ref) {
        return name.equalsIgnoreCase(ref.getAlias()) || name.equalsIgnoreCase(ref.getTableName());
    }

    /**
     * The position of the select item an ORDER BY key names: a 1-based position, or the alias of
     * a select item; -1 for any other key.
     */
    private static int findSelectItem(Object key, ObjectList items) throws SQLException {
        if (key instanceof Number) {
            int position = ((Number) key).intValue();
            if (position < 1 || position > items.size()) {
                throw SQLState.SQLException("Invalid column position in ORDER BY: " + position, 213249);
            }
            return position - 1;
        }
        if (key instanceof AliasedExpression && ((AliasedExpression) key).getInner() == null) {
            String name = ((AliasedExpression) key).getName();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof AliasedExpression
                        && name.equalsIgnoreCase(((AliasedExpression) items.get(i)).getAlias())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
