package com.dorlafen.sql;

import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.Constant;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;

/**
 * Makes the plans of the statements from their parse nodes: it opens the tables of the statement
 * and keeps them in the statement's handle, plans its joins and subqueries, and binds the column
 * names of the expressions to the columns of the FROM items (or, in a correlated subquery, of an
 * enclosing query).
 */
final class CursorFactory {

    private CursorFactory() {
    }

    /**
     * The names the expressions of a query are bound against: its FROM items, and the scope of
     * the enclosing query for a subquery.
     */
    private static final class Scope {
        /** The FROM items: Records (tables, table-valued items) and JoinQuerys. */
        final Object[] items;
        /** How FROM names each Record item; null for a join. */
        final ColumnRef[] names;
        /**
         * The scope of the enclosing query, or null at the top level.
         */
        final Scope outer;
        /** The statement whose subquery and lobSource lists hold the subqueries met. */
        final BaseRecord statement;
        /** The handle the plans of the subqueries are made for. */
        final ColumnHolder holder;
        /**
         * The settings that subqueries met in this scope are planned with.
         */
        final ConnectionSettings settings;
        /** The parameter markers met. */
        final ObjectList params;
        /** The aggregate functions met, collected while not null. */
        ObjectList aggregates;
        /** Set when a name was found in an enclosing query. */
        boolean correlated;

        Scope(Object[] items, ColumnRef[] names, Scope outer, BaseRecord statement, ColumnHolder holder,
                ConnectionSettings settings, ObjectList params) {
            this.items = items;
            this.names = names;
            this.outer = outer;
            this.statement = statement;
            this.holder = holder;
            this.settings = settings;
            this.params = params;
        }

        /**
         * The column a name (column or qualifier.column) stands for in this query or, when it has
         * none, in an enclosing one. A name that is no column may be a session variable (SET,
         * DECLARE, SELECT ... INTO, the memoryFile variables) or sequence.NEXTVAL /
         * sequence.CURRVAL.
         *
         * @throws SQLException 213249 for a name no FROM item has, or one two items have
         */
        Object resolve(String name) throws SQLException {
            // The last dot splits the name, so s.t.c gives qualifier s.t and column c. A name
            // without a dot has no qualifier.
            int dot = name.lastIndexOf('.');
            String qualifier = dot < 0 ? null : name.substring(0, dot);
            String column = name.substring(dot + 1);
            // Inner scopes are searched first, so a column of the query itself hides an equally
            // named column of an enclosing query.
            for (Scope s = this; s != null; s = s.outer) {
                ColumnMetaData found = s.find(qualifier, column);
                if (found != null) {
                    // Every scope between this one and the one that has the name is marked
                    // correlated, because each reads an outer row. The scope that found the name
                    // is not marked.
                    for (Scope t = this; t != s; t = t.outer) {
                        t.correlated = true;
                    }
                    return found;
                }
            }
            // Columns win over variables: a session variable is looked up only when no scope has
            // the name.
            AbstractConnection connection = holder.owner.connection;
            MetaRecord variable = connection.session.findNamed(name);
            if (variable != null) {
                return variable;
            }
            // Only a qualified name can be a sequence value. seq.NEXTVAL gives code 149 and
            // seq.CURRVAL gives 150, matched ignoring case.
            if (qualifier != null && (column.equalsIgnoreCase("NEXTVAL") || column.equalsIgnoreCase("CURRVAL"))) {
                return new SequenceValue(connection, column.equalsIgnoreCase("NEXTVAL") ? 149 : 150, qualifier);
            }
            throw SQLState.SQLException("Invalid column name: " + name, 213249);
        }

        /**
         * All items are checked even after a match, so a name found in two items throws instead of
         * taking the first.
         */
        private ColumnMetaData find(String qualifier, String column) throws SQLException {
            ColumnMetaData found = null;
            for (int i = 0; i < items.length; i++) {
                ColumnMetaData c = JoinQuery.lookup(items[i], names[i], qualifier, column);
                if (c != null) {
                    if (found != null) {
                        throw SQLState.SQLException("Ambiguous column name: " + column, 213249);
                    }
                    found = c;
                }
            }
            return found;
        }

        /**
         * The table row RECNO() and DELETED() read: the first table of FROM.
         */
        Record firstTable() {
            // Items that are not Records are passed over. With none, the result is null, and
            // RECNO() and DELETED() then get no row owner.
            for (int i = 0; i < items.length; i++) {
                if (items[i] instanceof Record) {
                    return (Record) items[i];
                }
            }
            return null;
        }
    }

    /**
     * The owner of RECNO() and DELETED(): the row number and the delete mark of the current row
     * of a table.
     */
    private static final class RowMark implements Cursor {
        private final Record table;

        RowMark(Record table) {
            this.table = table;
        }

        public Object getValue(ColumnMetaData column, int options, String charset) throws SQLException {
            return table.getValue(column, options, charset);
        }

        public int getRowCount() throws SQLException {
            // A ResultSetTable answers RECNO() with its current row position; any other table
            // answers with getRowCount.
            return table instanceof ResultSetTable ? ((ResultSetTable) table).getRowPosition() : table.getRowCount();
        }

        /** Whether the current row is marked deleted. */
        public boolean next() throws SQLException {
            // next() serves as the DELETED() test and never moves the row. Tables that are not an
            // AbstractTableCursor report false.
            return table instanceof AbstractTableCursor && ((AbstractTableCursor) table).isDeleted();
        }
    }

    /**
     * Plans a SELECT (statement codes 74 and 75): a query with its joins, grouping and subqueries,
     * or a set operation (UNION, INTERSECT, EXCEPT) of queries.
     *
     * @param outer    for a subquery the Scope of the enclosing query, else null
     * @param h        the handle the plan keeps its tables and select values in
     * @param readOnly false for an updatable result set; the executor decides whether the plan
     *                 gives one
     */
    static SelectPlan openExpressionCursor(int mode, Object outer, ExpressionNode n, SelectHandle h, int fetch,
            boolean readOnly, ConnectionSettings c) throws SQLException {
        // The list is assigned only when the node has one, so a list already on the handle is kept
        // otherwise.
        if (n.subquery != null) {
            h.children = n.subquery;
        }
        // For a set operation, ORDER BY and LIMIT apply to the whole combined result, after every
        // part is planned.
        if (n.pending != null) {
            SelectPlan p = planSet(n.pending, h, (Scope) outer, n, fetch, c);
            ObjectList params = new ObjectList();
            orderSet(p, n);
            limit(p, n, params);
            // A set operation has no WHERE, so this filter exists only to carry the LIMIT
            // parameter markers.
            if (params.size() > 0) {
                p.params = params.toArray();
                p.whereClause = new FilterState(null, p.params, 0, null);
            }
            return p;
        }
        return planSelect(n, h, (Scope) outer, n, fetch, readOnly, c);
    }

    /**
     * Plans the parts of a set operation: its first part and the parts linked to it, each a query
     * or a set operation in parentheses. The rows of the parts are combined from left to right.
     */
    private static SelectPlan planSet(PendingRowSet set, SelectHandle h, Scope outer, ExpressionNode statement,
            int fetch, ConnectionSettings c) throws SQLException {
        SelectPlan p = new SelectPlan();
        p.handle = h;
        // The set keeps no select values of its own; each part gets its own handle under h.
        h.values = new Object[0];
        // One sub-plan for the first part plus one per linked part: two UNIONs over three queries
        // give three sub-plans.
        p.subPlans = new SelectPlan[set.objects.size() + 1];
        p.subPlanIndex = set.rowIds.toArray();
        for (int i = 0; i < p.subPlans.length; i++) {
            Object part = i == 0 ? set.owner : set.objects.get(i - 1);
            SelectHandle partHandle = new SelectHandle(h);
            // If a part fails, its handle and the plan built so far are released before the
            // exception is rethrown.
            try {
                if (part instanceof PendingRowSet) {
                    p.subPlans[i] = planSet((PendingRowSet) part, partHandle, outer, statement, fetch, c);
                } else {
                    // Parts are always planned read-only, so a set result is never updatable.
                    p.subPlans[i] = planSelect((ExpressionNode) part, partHandle, outer, statement, fetch, true, c);
                }
            } catch (SQLException e) {
                partHandle.release(-1);
                p.release(-1);
                throw e;
            } catch (RuntimeException e) {
                partHandle.release(-1);
                p.release(-1);
                throw e;
            }
            // Every part is compared with part 0, and only by column count.
            if (p.subPlans[i].columns.length != p.subPlans[0].columns.length) {
                p.release(-1);
                throw SQLState.SQLException("The queries of UNION, INTERSECT and EXCEPT must have the same number "
                        + "of columns.", 270336);
            }
            // One correlated part makes the whole set correlated.
            p.correlated |= p.subPlans[i].correlated;
        }
        // The result takes its column names and labels from the first part.
        p.columns = p.subPlans[0].columns;
        // The set starts unordered; orderSet replaces this when ORDER BY is given.
        p.orderBy = new OrderSpec(null, null, null);
        p.source = new TableSource(null, null);
        return p;
    }

    /**
     * The ORDER BY of a set operation: each key is a position or the name of a result column.
     */
    private static void orderSet(SelectPlan p, ExpressionNode n) throws SQLException {
        if (n.condition == null || n.condition.size() == 0) {
            return;
        }
        int[] indexes = new int[n.condition.size()];
        boolean[] desc = new boolean[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            Object key = n.condition.get(i);
            // A key wrapped in an Object[] is descending, and its first element is the key.
            if (key instanceof Object[]) {
                desc[i] = true;
                key = ((Object[]) key)[0];
            }
            indexes[i] = -1;
            if (key instanceof Number) {
                indexes[i] = position(key, p.columns.length);
            } else if (key instanceof AliasedExpression && ((AliasedExpression) key).getInner() == null) {
                String name = ((AliasedExpression) key).getName();
                name = name.substring(name.lastIndexOf('.') + 1);
                for (int j = 0; j < p.columns.length && indexes[i] < 0; j++) {
                    if (name.equalsIgnoreCase(p.columns[j].getLabel())
                            || name.equalsIgnoreCase(p.columns[j].getName())) {
                        indexes[i] = j;
                    }
                }
            }
            // Anything that is neither a valid position nor a result column name, an expression
            // for example, throws 213249.
            if (indexes[i] < 0) {
                throw SQLState.SQLException("ORDER BY item " + key + " must be a column of the result of UNION, "
                        + "INTERSECT or EXCEPT.", 213249);
            }
        }
        p.orderBy = new OrderSpec(indexes, desc, null);
    }

    /**
     * A 1-based position among count items, as ORDER BY and GROUP BY give it; 0-based.
     */
    private static int position(Object key, int count) throws SQLException {
        // ORDER BY 2 over three columns gives index 1, while 0 or 4 throws 213249.
        int position = ((Number) key).intValue();
        if (position < 1 || position > count) {
            throw SQLState.SQLException("Invalid column position: " + position, 213249);
        }
        return position - 1;
    }

    /**
     * TOP n, TOP n PERCENT (Object[]{n}) and LIMIT {offset, count}; LIMIT with parameter markers
     * is evaluated when the query runs.
     */
    private static void limit(SelectPlan p, ExpressionNode n, ObjectList params) {
        if (n.parameters != null) {
            // With a marker on either side, both values wait until run time, and the markers are
            // collected in the order offset, then count.
            if (n.parameters[0] instanceof ParameterRef || n.parameters[1] instanceof ParameterRef) {
                p.limitParams = n.parameters;
                for (int i = 0; i < 2; i++) {
                    if (n.parameters[i] instanceof ParameterRef) {
                        params.add(n.parameters[i]);
                    }
                }
            } else {
                // Fixed values: the count must be a Number, and a null offset leaves the offset as
                // it was.
                p.limit = ((Number) n.parameters[1]).intValue();
                if (n.parameters[0] != null) {
                    p.offset = ((Number) n.parameters[0]).intValue();
                }
            }
        }
        // A limit below 0 counts as unset, so TOP replaces it. Otherwise the smaller one wins:
        // LIMIT 10 with TOP 5 gives 5.
        if (n.right instanceof Number) {
            int top = ((Number) n.right).intValue();
            if (p.limit < 0 || top < p.limit) {
                p.limit = top;
            }
        } else if (n.right instanceof Object[]) {
            // TOP n PERCENT sets percent only and leaves limit as it is.
            p.percent = ((Number) ((Object[]) n.right)[0]).intValue();
        }
    }

    /**
     * Plans one query: FROM (tables, joins, derived tables, PIVOT), the select list, WHERE,
     * CONNECT BY, GROUP BY with HAVING, DISTINCT, ORDER BY and LIMIT.
     *
     * @param statement the node whose subquery lists hold the subqueries of the query (for a part
     *                  of a set operation the node of the whole operation)
     */
    private static SelectPlan planSelect(ExpressionNode n, SelectHandle h, Scope outer, ExpressionNode statement,
            int fetch, boolean readOnly, ConnectionSettings c) throws SQLException {
        SelectPlan p = new SelectPlan();
        p.handle = h;
        ObjectList params = new ObjectList();
        ObjectList derived = new ObjectList();
        ObjectList joins = new ObjectList();
        // A query without FROM has no items, so each name must resolve to an enclosing query, a
        // session variable or a sequence.
        int count = n.operands == null ? 0 : n.operands.size();
        Object[] items = new Object[count];
        ColumnRef[] names = new ColumnRef[count];
        for (int i = 0; i < count; i++) {
            Object item = n.operands.get(i);
            // Items are opened in FROM order, and the tables they open are appended to h.cursors
            // in that same order.
            items[i] = openItem(item, n, statement, h, outer, derived, joins, fetch, readOnly, c);
            names[i] = nameOf(item);
        }
        // The scope is built only after every item is open, so a derived table sees the enclosing
        // query but not the other FROM items.
        Scope s = new Scope(items, names, outer, statement, h, c, params);
        for (int i = 0; i < joins.size(); i++) {
            JoinQuery j = (JoinQuery) joins.get(i);
            // A condition already held as an ObjectList is not bound here.
            if (j.condition != null && !(j.condition instanceof ObjectList)) {
                // The ON scope holds just the join, with the query's scope as its outer scope.
                // Names not in the join fall back to the other FROM items and beyond.
                Scope on = new Scope(new Object[] {j}, new ColumnRef[1], s, statement, h, c, params);
                j.on = ExprFactory.toList(bind(j.condition, on, null), 63).toArray();
            }
        }
        Record first = s.firstTable();

        // the select list; * and t.* stand for the columns of the FROM items
        ObjectList items2 = new ObjectList();
        ObjectList aggregates = new ObjectList();
        // Aggregates are collected only for the select list, GROUP BY, HAVING and ORDER BY. WHERE,
        // CONNECT BY and DISTINCT ON are bound with collection off, so an aggregate there does not
        // make the query grouped.
        s.aggregates = aggregates;
        for (int i = 0; i < n.leftList.size(); i++) {
            Object item = n.leftList.get(i);
            if (item instanceof String[]) {
                String[] star = (String[]) item;
                // An empty star array means plain *; otherwise its first entry is the qualifier.
                addStar(items2, s, star.length > 0 ? star[0] : null);
            } else {
                items2.add(bind(item, s, first));
            }
        }
        s.aggregates = null;
        Object[] conditions = bindConditions(n.first, s, first);

        if (n.args != null) {
            // {START WITH, NOCYCLE, PRIOR on the first expression, expression, expression}
            Object[] connect = n.args;
            Object prior = bind(connect[3], s, first);
            Object child = bind(connect[4], s, first);
            // When PRIOR is on the second expression, the pair is swapped so that prior always
            // comes before child. A null flag leaves them unswapped.
            if (Boolean.FALSE.equals(connect[2])) {
                Object swap = prior;
                prior = child;
                child = swap;
            }
            // Layout: {START WITH or null, NOCYCLE, prior, child}.
            p.connectBy = new Object[] {connect[0] == null ? null : bind(connect[0], s, first), connect[1], prior,
                child};
        }

        // GROUP BY: an expression, a select alias or a position in the select list
        s.aggregates = aggregates;
        if (n.altList != null) {
            p.groupBy = new Object[n.altList.size()];
            for (int i = 0; i < p.groupBy.length; i++) {
                Object key = n.altList.get(i);
                if (key instanceof Number) {
                    // GROUP BY 2 uses the very object of the second select item, which lets
                    // readGroup match it by identity.
                    key = items2.get(position(key, items2.size()));
                } else {
                    int alias = findAlias(key, items2);
                    // An alias match reuses the select item; anything else is bound as a new
                    // expression.
                    key = alias >= 0 ? items2.get(alias) : bind(key, s, first);
                }
                p.groupBy[i] = key;
            }
            // A null rollup means neither ROLLUP nor CUBE was given; readGroup tests for it.
            p.rollup = n.flag;
        }
        Object[] having = bindConditions(n.second, s, first);

        // ORDER BY: a position, a select alias, or an expression appended as a sort key
        p.orderBy = new OrderSpec(null, null, null);
        ObjectList keys = new ObjectList();
        if (n.condition != null && n.condition.size() > 0) {
            int[] indexes = new int[n.condition.size()];
            boolean[] desc = new boolean[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                Object key = n.condition.get(i);
                if (key instanceof Object[]) {
                    desc[i] = true;
                    key = ((Object[]) key)[0];
                }
                // Positions count only the select list, so the extra sort keys added below cannot
                // be named by position.
                indexes[i] = key instanceof Number ? position(key, items2.size()) : findAlias(key, items2);
                if (indexes[i] < 0) {
                    // An ORDER BY expression outside the select list becomes an extra key after
                    // the select values. With 3 select items, the first such key gets index 3 and
                    // the second gets 4.
                    keys.add(bind(key, s, first));
                    indexes[i] = items2.size() + keys.size() - 1;
                }
            }
            p.orderBy = new OrderSpec(indexes, desc, null);
        }
        // Either GROUP BY or an aggregate in the select list, HAVING or ORDER BY makes the query
        // grouped. Without GROUP BY, all rows form one group.
        p.grouped = p.groupBy != null || aggregates.size() > 0;
        s.aggregates = null;

        // DISTINCT (TRUE), DISTINCT ON (the names), ALL (FALSE)
        p.distinct = Boolean.TRUE.equals(n.left);
        if (n.left instanceof ObjectList) {
            ObjectList on = (ObjectList) n.left;
            p.distinctOn = new int[on.size()];
            for (int i = 0; i < on.size(); i++) {
                // DISTINCT ON names become extra keys after the ORDER BY keys and share their
                // numbering.
                keys.add(bind(new AliasedExpression((String) on.get(i)), s, first));
                p.distinctOn[i] = items2.size() + keys.size() - 1;
            }
        }
        limit(p, n, params);

        h.values = items2.toArray();
        p.columns = new ColumnDef[h.values.length];
        for (int i = 0; i < p.columns.length; i++) {
            ColumnDef column = ColumnMetaData.toColumn(h.values[i], c.charSet);
            // A read-only value gets no source, so no update can be written through that column.
            p.columns[i] = new ColumnDef(column.isReadOnly() ? null : column.getSource(), i, column.getName(),
                    column);
        }
        if (keys.size() > 0) {
            // Set on whichever OrderSpec is current, so the DISTINCT ON keys are carried even
            // without ORDER BY.
            p.orderBy.keyColumns = keys.toArray();
        }
        if (p.grouped) {
            if (p.connectBy != null) {
                throw SQLState.SQLException("CONNECT BY can't be used with GROUP BY or aggregate functions.", 270336);
            }
            // group rewrites the output, the sort keys and HAVING to read groups. The WHERE
            // conditions are not passed and still read source rows.
            group(p, h, having, c);
        }
        // params is the scope's list, so it holds the markers in binding order: ON, select list,
        // WHERE, CONNECT BY, GROUP BY, HAVING, ORDER BY, then LIMIT.
        p.params = params.size() == 0 ? null : params.toArray();
        p.whereClause = new FilterState(conditions, p.params, count,
                p.orderBy.columnIndexes == null ? null : p.orderBy);
        if (derived.size() > 0) {
            p.derived = new Subquery[derived.size()];
            derived.copyInto(p.derived);
        }
        p.outFile = n.text;
        // INTO needs exactly one variable per result column, with the columns of * counted.
        if (n.rightList != null && n.rightList.size() != p.columns.length) {
            throw SQLState.SQLException("Select Grammar Error: INTO variable list must correspond to select list.",
                    270337);
        }
        p.into = n.rightList;
        // The cursors can outnumber the items, since one join item opens several tables.
        p.source = new TableSource(h.cursors, items);
        p.correlated = s.correlated;
        return p;
    }

    /**
     * Opens a FROM item: a table, a view, a join of items, a derived table (a subquery, planned in the
     * scope of the enclosing query), a VALUES table, or a PIVOT / UNPIVOT item, which plans its
     * own inner query. The Records opened are added to the cursors of the handle.
     */
    private static Object openItem(Object item, ExpressionNode n, ExpressionNode statement, SelectHandle h,
            Scope outer, ObjectList derived, ObjectList joins, int fetch, boolean readOnly, ConnectionSettings c)
            throws SQLException {
        Object result = item;
        if (item instanceof JoinQuery) {
            JoinQuery j = (JoinQuery) item;
            Object l = openItem(j.left, n, statement, h, outer, derived, joins, fetch, readOnly, c);
            Object r = openItem(j.right, n, statement, h, outer, derived, joins, fetch, readOnly, c);
            // Both sides are opened before the join itself, so nested joins open their tables
            // depth-first, left to right.
            j.open(l, nameOf(j.left), r, nameOf(j.right), c);
            // A join is listed after the joins inside it, so inner ON conditions are bound first.
            joins.add(j);
            // A join returns before the cursor list below: its tables become cursors, but the join
            // itself does not.
            return j;
        } else if (item instanceof ResultSetAccessor) {
            ResultSetAccessor a = (ResultSetAccessor) item;
            // The accessor's index selects both the subquery and its query entry in the
            // statement's lists.
            Subquery sq = statement.subquery[a.index];
            // Planned with the enclosing query's scope, not this query's, so a derived table
            // cannot refer to sibling FROM items.
            planSubquery(sq, statement.lobSource[a.index].entry, h, outer, c);
            KeyedCursor kc = new KeyedCursor();
            kc.columns = ((SelectPlan) sq.plan).columns;
            kc.keySpec = statement;
            a.bind(kc, c.charSet);
            derived.add(sq);
        } else if (item instanceof PivotQuery) {
            ((PivotQuery) item).prepare(h, h, fetch, c);
        } else if (item instanceof KeyedResultSet) {
            ((KeyedResultSet) item).defineColumns(h, h, fetch, c);
        } else if (!(item instanceof Record)) {
            // a view gives the rows of its query; an updatable result set (readOnly false)
            // writes through the table
            String view = h.owner.connection.getViewDefinition((ColumnRef) item);
            // A view is opened from its definition. A table is opened with a different mode when
            // the result must be updatable.
            result = view != null ? TimedTable.openTableByName(h.owner.connection, (ColumnRef) item, view)
                    : h.owner.connection.openTable(n.type, (ColumnRef) item, readOnly ? 6 : 3, 0, true);
        }
        Record[] cursors = new Record[h.cursors == null ? 1 : h.cursors.length + 1];
        if (h.cursors != null) {
            System.arraycopy(h.cursors, 0, cursors, 0, h.cursors.length);
        }
        // Every item other than a join is cast to Record here, so each such item kind must be a
        // Record.
        cursors[cursors.length - 1] = (Record) result;
        h.cursors = cursors;
        return result;
    }

    /** How FROM names an item: a table or table-valued item by its alias or name, a join not. */
    private static ColumnRef nameOf(Object item) {
        return item instanceof ColumnRef ? (ColumnRef) item : null;
    }

    /**
     * Adds the columns of * (qualifier null) or qualifier.* to the select list.
     */
    private static void addStar(ObjectList list, Scope s, String qualifier) throws SQLException {
        boolean found = false;
        for (int i = 0; i < s.items.length; i++) {
            ColumnMetaData[] columns = null;
            // A join answers for its own sides, with or without a qualifier.
            if (s.items[i] instanceof JoinQuery) {
                columns = ((JoinQuery) s.items[i]).starColumns(qualifier);
            } else if (qualifier == null || JoinQuery.isNamed(s.names[i], qualifier)) {
                Record r = (Record) s.items[i];
                columns = new ColumnMetaData[r.getColumnCount()];
                for (int j = 0; j < columns.length; j++) {
                    columns[j] = r.getColumn(j);
                }
            }
            if (columns != null) {
                found = true;
                for (int j = 0; j < columns.length; j++) {
                    list.add(columns[j]);
                }
            }
        }
        // t.* naming no item throws 213249, and so does * over an empty FROM.
        if (!found) {
            throw SQLState.SQLException("Invalid column name: " + (qualifier == null ? "*" : qualifier + ".*"), 213249);
        }
    }

    /**
     * Plans a subquery for the handle h: the plan of its query, whose names an enclosing query's
     * scope may resolve. A subquery a part of a set operation shares is planned once.
     */
    private static void planSubquery(Subquery sq, ExpressionNode entry, ColumnHolder h, Scope outer,
            ConnectionSettings c) throws SQLException {
        // An existing plan is reused, so a subquery met twice is planned once, with the scope of
        // its first use.
        if (sq.plan != null) {
            return;
        }
        SelectHandle handle = new SelectHandle(h);
        try {
            // A subquery always gets its own handle under h and is planned read-only with fetch 0.
            sq.plan = openExpressionCursor(0, outer, entry, handle, 0, true, c);
        } catch (SQLException e) {
            handle.release(-1);
            throw e;
        } catch (RuntimeException e) {
            handle.release(-1);
            throw e;
        }
    }

    /**
     * The query of a subquery met in an expression: the entry of the same position in the
     * lobSource list of the statement (or of an enclosing statement) that lists the subquery.
     */
    private static ExpressionNode findEntry(Subquery sq, Scope s) throws SQLException {
        // Statements are searched from the innermost scope outward, and the subquery is matched by
        // identity.
        for (Scope t = s; t != null; t = t.outer) {
            BaseRecord r = t.statement;
            if (r != null && r.subquery != null && r.lobSource != null) {
                // Only positions present in both lists are compared.
                for (int i = 0; i < r.subquery.length && i < r.lobSource.length; i++) {
                    if (r.subquery[i] == sq) {
                        return r.lobSource[i].entry;
                    }
                }
            }
        }
        throw SQLState.SQLException("Syntax Error: a subquery can't be used here.", 270336);
    }

    /**
     * The position of the select item an ORDER BY or GROUP BY key names by its alias, or -1.
     */
    private static int findAlias(Object key, ObjectList items) {
        // Only a bare name can be an alias. The match ignores case, and the first select item with
        // that alias wins.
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

    /**
     * Makes the output of a grouped query read its groups. The sorter records (or, without GROUP
     * BY, the one group) carry the states of the aggregate functions and the values of column
     * readers: a group key, or a column read outside the aggregates, becomes a reader (an
     * AggregateFunction of TYPE_COLUMN). The select values so made are groupValues, the sort keys
     * and the HAVING terms are replaced; the functions go to the handle's extraData.
     */
    private static void group(SelectPlan p, SelectHandle h, Object[] having, ConnectionSettings c)
            throws SQLException {
        ObjectList functions = new ObjectList();
        ObjectList sources = new ObjectList();
        if (p.groupBy != null) {
            // With ROLLUP or CUBE, slot 0 is the mask reader, so the key readers start at slot 1.
            if (p.rollup != null) {
                // the first state slot keeps the mask of the rolled-up keys (ExternalSorter.enumerateKeys)
                functions.add(new AggregateFunction(AggregateFunction.TYPE_COLUMN, false,
                        ValueConverter.integerObject(4)));
                // The mask slot's source is the integer 0, which no column equals, so reader never
                // reuses this slot.
                sources.add(ValueConverter.integerObject(0));
            }
            // one reader per key, in key order
            for (int i = 0; i < p.groupBy.length; i++) {
                functions.add(new AggregateFunction(AggregateFunction.TYPE_COLUMN, false,
                        ValueConverter.integerObject(ExprFactory.sizeOf(p.groupBy[i], c.formatOptions))));
                sources.add(p.groupBy[i]);
            }
        }
        // groupValues holds rewritten copies, and h.values keeps the planned expressions.
        p.groupValues = new Object[h.values.length];
        for (int i = 0; i < h.values.length; i++) {
            p.groupValues[i] = readGroup(h.values[i], p, functions, sources, c);
        }
        if (p.orderBy.keyColumns != null) {
            for (int i = 0; i < p.orderBy.keyColumns.length; i++) {
                p.orderBy.keyColumns[i] = readGroup(p.orderBy.keyColumns[i], p, functions, sources, c);
            }
        }
        if (having != null) {
            for (int i = 0; i < having.length; i++) {
                having[i] = readGroup(having[i], p, functions, sources, c);
            }
        }
        // sources stays parallel to functions, with null for real aggregates, and becomes
        // readerSources.
        h.snapshot = having;
        h.extraData = functions;
        p.readerSources = sources.toArray();
    }

    /**
     * A copy of an output expression of a grouped query that reads its group (see group); the
     * aggregate functions it holds are added to functions.
     */
    private static Object readGroup(Object expr, SelectPlan p, ObjectList functions, ObjectList sources,
            ConnectionSettings c) throws SQLException {
        // This test must come before the plain Subquery case below, which would return the
        // subquery unchanged.
        if (expr instanceof Subquery && ((SelectPlan) ((Subquery) expr).plan).correlated) {
            // a correlated subquery reads the rows of the group, so it is carried like a column
            return reader(expr, functions, sources, c);
        }
        // Markers and uncorrelated subqueries do not depend on the rows of the group, so they are
        // returned unchanged.
        if (expr == null || expr instanceof ParameterRef || expr instanceof Subquery) {
            return expr;
        }
        // Keys are matched here only for Constant and Object[] expressions. A column key is
        // matched by reader through its source instead.
        if (p.groupBy != null && (expr instanceof Constant || expr instanceof Object[])) {
            // the readers of the keys follow the one of the rollup mask
            int first = p.rollup == null ? 0 : 1;
            for (int i = 0; i < p.groupBy.length; i++) {
                // Identity is tested first because GROUP BY by position or alias shares the select
                // item's object.
                if (p.groupBy[i] == expr || p.groupBy[i].equals(expr)) {
                    return functions.get(first + i);
                }
            }
        }
        if (expr instanceof AggregateFunction) {
            AggregateFunction f = (AggregateFunction) expr;
            if (f.getType() == AggregateFunction.TYPE_GROUPING) {
                // GROUPING(key) has no state: it reads the mask of the rolled-up keys, which the
                // first function keeps; without ROLLUP or CUBE it is 0
                for (int j = 0; p.rollup != null && j < p.groupBy.length; j++) {
                    if (p.groupBy[j].equals(f.getArgument())) {
                        // The bit for key j counts from the last key: with keys a, b, c,
                        // GROUPING(a) uses 4, GROUPING(b) uses 2 and GROUPING(c) uses 1.
                        f.setAuxiliary(new Object[] {ValueConverter.integerObject(1 << (p.groupBy.length - 1 - j)),
                            functions.get(0)});
                    }
                }
                // GROUPING is never added to functions. On a value that is no key, it gets no
                // auxiliary.
                return expr;
            }
            // The same function object met twice, for example in the select list and in HAVING,
            // gets one state slot.
            for (int i = 0; i < functions.size(); i++) {
                if (functions.get(i) == expr) {
                    return expr;
                }
            }
            functions.add(expr);
            // A null source marks a real aggregate and keeps sources parallel to functions.
            sources.add(null);
            return expr;
        }
        if (expr instanceof AliasedExpression) {
            AliasedExpression named = (AliasedExpression) expr;
            if (named.getInner() instanceof ColumnMetaData) {
                // The named expression itself is the reader's source, so equal names share one
                // reader.
                return reader(expr, functions, sources, c);
            }
            if (named.getInner() instanceof Constant || named.getInner() instanceof Object[]) {
                // The node is copied, not changed, so the planned select value keeps its original
                // inner expression.
                AliasedExpression copy = new AliasedExpression(named.getName());
                copy.setAlias(named.getAlias());
                copy.setValue(readGroup(named.getInner(), p, functions, sources, c));
                return copy;
            }
            return expr;
        }
        if (expr instanceof ColumnMetaData) {
            return reader(expr, functions, sources, c);
        }
        // the nodes are copied: the select values stay as planned (PIVOT and derived tables read them)
        if (expr instanceof SqlExpression) {
            SqlExpression op = (SqlExpression) expr;
            SqlExpression copy = (SqlExpression) op.clone();
            copy.left = readGroup(op.left, p, functions, sources, c);
            copy.right = readGroup(op.right, p, functions, sources, c);
            return copy;
        } else if (expr instanceof FuncExpr) {
            FuncExpr copy = (FuncExpr) ((FuncExpr) expr).clone();
            readAll(((FuncExpr) expr).getArguments(), copy.getArguments(), p, functions, sources, c);
            return copy;
        } else if (expr instanceof FunctionCall) {
            FunctionCall copy = (FunctionCall) ((FunctionCall) expr).clone();
            readAll(((FunctionCall) expr).getArguments(), copy.getArguments(), p, functions, sources, c);
            return copy;
        } else if (expr instanceof Object[]) {
            Object[] copy = new Object[((Object[]) expr).length];
            readAll((Object[]) expr, copy, p, functions, sources, c);
            return copy;
        }
        return expr;
    }

    private static void readAll(Object[] exprs, Object[] copy, SelectPlan p, ObjectList functions,
            ObjectList sources, ConnectionSettings c) throws SQLException {
        // copy must be at least as long as exprs.
        if (exprs != null) {
            for (int i = 0; i < exprs.length; i++) {
                copy[i] = readGroup(exprs[i], p, functions, sources, c);
            }
        }
    }

    /**
     * The reader of a column: the one made before for an equal column, or a new one.
     */
    private static Object reader(Object column, ObjectList functions, ObjectList sources, ConnectionSettings c)
            throws SQLException {
        // This is a linear search by equals; the null sources of aggregates are skipped.
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i) != null && sources.get(i).equals(column)) {
                return functions.get(i);
            }
        }
        AggregateFunction reader = new AggregateFunction(AggregateFunction.TYPE_COLUMN, false,
                ValueConverter.integerObject(ExprFactory.sizeOf(column, c.formatOptions)));
        functions.add(reader);
        sources.add(column);
        return reader;
    }

    /**
     * Plans an INSERT (statement code 73) of VALUES rows, of the rows of a query (the sorter), or
     * of the rows of a ResultSet given as the parameter of INSERT INTO t ? (the lookup).
     */
    static CachedResult openBatchCursor(boolean batch, ValueClause n, ColumnHolder h, int fetch, ConnectionSettings c)
            throws SQLException {
        h.children = n.subquery;
        // The target table is the handle's only cursor, and a runtime failure below releases the
        // handle.
        AbstractTableCursor t = h.owner.connection.openUpdatableTable(73, n.source, 3, 0, true);
        h.cursors = new Record[] {t};
        try {
            int[] ordinals;
            // Without a column list, the values go to every column in table order.
            if (n.mapping == null) {
                ordinals = new int[t.getColumnCount()];
                for (int i = 0; i < ordinals.length; i++) {
                    ordinals[i] = i;
                }
            } else {
                ordinals = new int[n.mapping.size()];
                for (int i = 0; i < ordinals.length; i++) {
                    // An unknown name or a pseudo column throws 213249.
                    ordinals[i] = findColumn(t, n.source, (String) n.mapping.get(i)).getIndex();
                }
            }
            int width = ordinals.length;
            // The parameter's rows are not compared with width here.
            if (n.argument instanceof ParameterRef) {
                // INSERT INTO t ?: the rows of the ResultSet given as the parameter value
                return insertPlan(h, new CachedResult(null, ordinals, null, null, (ParameterRef) n.argument));
            }
            if (n.argument instanceof ExpressionNode) {
                // INSERT ... SELECT: the query is planned with a handle of its own
                SelectHandle query = new SelectHandle(h);
                try {
                    // The query gets no outer scope, so it cannot refer to the target table's row.
                    SelectPlan select = openExpressionCursor(0, null, (ExpressionNode) n.argument, query, fetch, true,
                            c);
                    if (select.columns.length != width) {
                        throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",
                                270337);
                    }
                    return insertPlan(h, new CachedResult(null, ordinals, null, select, null));
                } catch (SQLException e) {
                    query.release(-1);
                    throw e;
                }
            }
            ObjectList rows = (ObjectList) n.argument;
            Object[][] values;
            // VALUES (a, b): one row; VALUES ((a, b), (c, d)): a row per row value; one column
            // VALUES (a)(b): a row per value (the rules of ValuesStatement)
            if (width == 1 && rows.size() > 1 && !(rows.get(0) instanceof Object[])) {
                values = new Object[rows.size()][];
                for (int r = 0; r < values.length; r++) {
                    values[r] = new Object[] {rows.get(r)};
                }
            } else if (rows.size() > 0 && rows.get(0) instanceof Object[]) {
                values = new Object[rows.size()][];
                for (int r = 0; r < values.length; r++) {
                    // Every row value must have exactly width entries; the first bad row throws
                    // 270337.
                    if (!(rows.get(r) instanceof Object[]) || ((Object[]) rows.get(r)).length != width) {
                        throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",
                                270337);
                    }
                    values[r] = (Object[]) rows.get(r);
                }
            } else {
                // Plain values form one row: INSERT INTO t (a, b) VALUES (1, 2) needs exactly two
                // values.
                if (rows.size() != width) {
                    throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",
                            270337);
                }
                values = new Object[][] {rows.toArray()};
            }
            // the values are read from no table
            Scope s = new Scope(new Object[0], new ColumnRef[0], null, n, h, c, new ObjectList());
            for (int r = 0; r < values.length; r++) {
                // Binding replaces entries in place; for VALUES ((a, b), ...) these are the node's
                // own row arrays.
                bindAll(values[r], s, null);
            }
            return insertPlan(h, new CachedResult(null, ordinals, values, null, null));
        } catch (RuntimeException e) {
            h.release(-1);
            throw e;
        }
    }

    /**
     * Gives an INSERT plan its handle and its table, the handle's one cursor.
     */
    private static CachedResult insertPlan(ColumnHolder h, CachedResult p) {
        p.handle = h;
        p.source = new TableSource(h.cursors, null);
        return p;
    }

    /**
     * Plans an UPDATE (statement code 76): SET a = e, (a, b) = (e, f) and (a, b) = (SELECT ...).
     * The key has a column per SET value (int[]), or, when a value is set into several columns,
     * the list of its columns per value (int[][]).
     */
    static StatementKey openColumnSpecCursor(UpdateStatement n, ColumnHolder h, int fetch, ConnectionSettings c)
            throws SQLException {
        h.children = n.subquery;
        AbstractTableCursor t = h.owner.connection.openUpdatableTable(76, n.table, 3, 0, true);
        h.cursors = new Record[] {t};
        try {
            ObjectList params = new ObjectList();
            // SET values and WHERE both read the target table's current row, and there is no outer
            // scope.
            Scope s = new Scope(new Object[] {t}, new ColumnRef[] {n.table}, null, n, h, c, params);
            // a = e; (a, b) = (e, f), a row value; (a, b) = (SELECT x, y ...), the first row
            Object[] values = new Object[n.assignments.size()];
            int[][] columns = new int[values.length][];
            boolean lists = false;
            for (int i = 0; i < values.length; i++) {
                Object[] assignment = (Object[]) n.assignments.get(i);
                ObjectList names = (ObjectList) assignment[0];
                values[i] = bind(assignment[1], s, t);
                // Several columns need a subquery or a row value with exactly that many entries,
                // so (a, b) = (1, 2, 3) throws 270337.
                if (names.size() > 1 && !(values[i] instanceof Subquery)
                        && (!(values[i] instanceof Object[]) || ((Object[]) values[i]).length != names.size())) {
                    throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",
                            270337);
                }
                columns[i] = new int[names.size()];
                for (int j = 0; j < names.size(); j++) {
                    columns[i][j] = findColumn(t, n.table, (String) names.get(j)).getIndex();
                }
                lists |= names.size() > 1;
            }
            // The key is an int[] while every SET has one column: SET a = 1, b = 2 gives the
            // indexes of a and b. One (a, b) = ... turns the whole key into int[][].
            Object key = columns;
            if (!lists) {
                int[] single = new int[columns.length];
                for (int i = 0; i < single.length; i++) {
                    single[i] = columns[i][0];
                }
                key = single;
            }
            // Clearing drops the markers of the SET values, so the filter carries only those of
            // WHERE.
            params.clear();
            // Arguments are evaluated left to right, so params is read after WHERE is bound and
            // holds its markers.
            FilterState where = new FilterState(bindConditions(n.conditions, s, t),
                    params.size() == 0 ? null : params.toArray(), 1, null);
            StatementKey p = new StatementKey(h, where, null, key, values, null, null, false);
            p.source = new TableSource(h.cursors, null);
            return p;
        } catch (RuntimeException e) {
            h.release(-1);
            throw e;
        }
    }

    /**
     * Plans a DELETE (statement code 77): the plan holds the WHERE clause of the rows to remove.
     */
    static DeferredResult openIndexSpecCursor(BitClause n, ColumnHolder h, int fetch, ConnectionSettings c)
            throws SQLException {
        h.children = n.subquery;
        // The target table becomes the handle's only cursor, and a runtime failure below releases
        // the handle.
        AbstractTableCursor t = h.owner.connection.openUpdatableTable(77, n.operand, 3, 0, true);
        h.cursors = new Record[] {t};
        try {
            ObjectList params = new ObjectList();
            Scope s = new Scope(new Object[] {t}, new ColumnRef[] {n.operand}, null, n, h, c, params);
            // params is read after the conditions are bound, so it holds their markers.
            DeferredResult p = new DeferredResult(null, new FilterState(bindConditions(n.bitmask, s, t),
                    params.size() == 0 ? null : params.toArray(), 1, null));
            p.handle = h;
            p.source = new TableSource(h.cursors, null);
            return p;
        } catch (RuntimeException e) {
            h.release(-1);
            throw e;
        }
    }

    /**
     * Binds the AND terms of a WHERE or HAVING clause; null when there are none.
     */
    private static Object[] bindConditions(ObjectList terms, Scope s, Record first) throws SQLException {
        if (terms == null || terms.size() == 0) {
            return null;
        }
        Object[] conditions = terms.toArray();
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = bind(conditions[i], s, first);
        }
        return conditions;
    }

    /**
     * Binds the column names of an expression, in place, to the columns of the scope, plans its
     * subqueries, binds RECNO() and DELETED() to the row of the table first, and adds its
     * parameter markers (and, while collected, its aggregate functions) to the scope.
     *
     * @return the bound expression
     */
    private static Object bind(Object expr, Scope s, Record first) throws SQLException {
        if (expr instanceof AliasedExpression) {
            AliasedExpression named = (AliasedExpression) expr;
            if (named.getInner() == null) {
                // The node is kept and only its value set, so the name and alias survive binding.
                named.setValue(s.resolve(named.getName()));
            } else {
                named.setValue(bind(named.getInner(), s, first));
            }
        } else if (expr instanceof SqlExpression) {
            SqlExpression op = (SqlExpression) expr;
            op.left = bind(op.left, s, first);
            op.right = bind(op.right, s, first);
        } else if (expr instanceof FuncExpr) {
            // Only when the query has a table does a function get a row owner for RECNO() and
            // DELETED().
            if (first != null) {
                ((FuncExpr) expr).setOwner(new RowMark(first));
            }
            bindAll(((FuncExpr) expr).getArguments(), s, first);
        } else if (expr instanceof FunctionCall) {
            bindAll(((FunctionCall) expr).getArguments(), s, first);
        } else if (expr instanceof Object[]) {
            bindAll((Object[]) expr, s, first);
        } else if (expr instanceof ParameterRef) {
            // Markers are listed in the order they are met.
            s.params.add(expr);
        } else if (expr instanceof AggregateFunction) {
            AggregateFunction f = (AggregateFunction) expr;
            // The argument is bound first, so an aggregate nested inside it is listed before this
            // one.
            f.setArgument(bind(f.getArgument(), s, first));
            if (s.aggregates != null) {
                s.aggregates.add(f);
            }
        } else if (expr instanceof Subquery) {
            Subquery sq = (Subquery) expr;
            // The subquery is planned with this scope as its outer scope, so its names can reach
            // this query's columns.
            planSubquery(sq, findEntry(sq, s), s.holder, s, s.settings);
        }
        return expr;
    }

    /**
     * Binds the value of SET or of DECLARE ... DEFAULT, which reads no table: session variables,
     * sequences and parameter markers (bound to the parameter row of the statement).
     */
    static Object bindValue(Object expr, StatementBase statement) throws SQLException {
        ObjectList params = new ObjectList();
        // With no FROM items and no statement, names resolve only to session variables and
        // sequences, and any subquery throws 270336.
        Object bound = bind(expr, new Scope(new Object[0], new ColumnRef[0], null, null, new ColumnHolder(statement),
                statement.sessionContext, params), null);
        for (int i = 0; i < params.size(); i++) {
            ((ParameterRef) params.get(i)).bind(statement.cursor);
        }
        return bound;
    }

    private static void bindAll(Object[] exprs, Scope s, Record first) throws SQLException {
        if (exprs != null) {
            for (int i = 0; i < exprs.length; i++) {
                exprs[i] = bind(exprs[i], s, first);
            }
        }
    }

    /**
     * The column of table t a name stands for: a plain column name, or one qualified with the
     * table's name or alias. It is a column INSERT or UPDATE writes, so a pseudo column (an
     * index below 0, such as _LockFlag_) is none.
     *
     * @throws SQLException 213249 when there is no such column
     */
    private static ColumnMetaData findColumn(Record t, ColumnRef ref, String name) throws SQLException {
        int dot = name.lastIndexOf('.');
        ColumnMetaData column = JoinQuery.lookup(t, ref, dot < 0 ? null : name.substring(0, dot),
                name.substring(dot + 1));
        if (column == null || column.getIndex() < 0) {
            throw SQLState.SQLException("Invalid column name: " + name, 213249);
        }
        return column;
    }
}
