package com.dorlafen.sql;

import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.CompositeValue;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.FunctionCall;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.SQLState;

import java.sql.SQLException;

/**
 * Binds the column references of an index key expression and of its FOR filter to the columns of
 * the table, so that evaluating them reads the row held by the row writer.
 */
public final class ExpressionBinder {

    private ExpressionBinder() {
    }

    /**
     * @param rowWriter the row the expressions read, or null when they are only checked
     * @param table the table the index belongs to
     * @param fileName the index file, for messages
     * @param indexSet the index set of the table, or null
     * @param index the index, or null for a new index model
     * @param expression the key expression
     * @param filter the FOR filter, or null
     * @throws SQLException 213249 when an expression names a column the table doesn't have
     */
    public static void registerIndexKey(ByteRowCursor rowWriter, AbstractCacheTable table, String fileName,
            AbstractFileCache indexSet, IndexColumn index, Object expression, Object filter)
            throws SQLException {
        FilterSpec spec = new FilterSpec(rowWriter);
        // The key reads CHAR fields at full width; the FOR filter compares them as SQL does.
        spec.indexKey = true;
        bind(expression, table, spec, fileName);
        // The same spec is reused, so the flag must be cleared before the filter is bound, or
        // filter columns would read fields as key columns do.
        spec.indexKey = false;
        // A null filter binds nothing, since bind ignores values of no known expression type.
        bind(filter, table, spec, fileName);
    }

    /**
     * The same for a temporary index (ArrayUtil.addIndex): the columns come from the source of the
     * index (a table, a table cursor or another row source) and read the row its delegate holds.
     */
    static void registerTemporaryKey(Cursor delegate, Object source, String name, Object expression, Object filter)
            throws SQLException {
        FilterSpec spec = new FilterSpec(delegate);
        // The temporary index of a cursor holds the keys of an index of its table
        // (BaseTable.getTemporaryIndex).
        spec.indexKey = source instanceof BaseTable;
        bind(expression, source, spec, name);
        // Cleared for the filter for the same reason as in registerIndexKey.
        spec.indexKey = false;
        bind(filter, source, spec, name);
    }

    /**
     * Binds the column names of expr in place: a name becomes the source's column reading the row
     * of spec, and RECNO() and DELETED() read that row too. A name may carry an alias (FIELD->NAME,
     * T.NAME).
     */
    private static void bind(Object expr, Object source, FilterSpec spec, String fileName) throws SQLException {
        if (expr instanceof AliasedExpression) {
            AliasedExpression named = (AliasedExpression) expr;
            if (named.getInner() == null) {
                String name = named.getName();
                // The column name follows the last '.' or '>': T.NAME and FIELD->NAME both give
                // NAME, and with neither at is -1 and the whole name is used.
                int at = Math.max(name.lastIndexOf('.'), name.lastIndexOf('>'));
                ColumnMetaData column = columnOf(source, spec, name.substring(at + 1).trim());
                if (column == null) {
                    throw SQLState.SQLException("Invalid column name: " + name + " in the index expression of " + fileName
                            + ".", 213249);
                }
                named.setValue(column);
            } else {
                bind(named.getInner(), source, spec, fileName);
            }
        } else if (expr instanceof SqlExpression) {
            bind(((SqlExpression) expr).left, source, spec, fileName);
            bind(((SqlExpression) expr).right, source, spec, fileName);
        } else if (expr instanceof FuncExpr) {
            // The function gets an owner only when a row writer is given; a check-only bind leaves
            // it unchanged.
            if (spec.row != null) {
                ((FuncExpr) expr).setOwner(spec.row);
            }
            bindAll(((FuncExpr) expr).getArguments(), source, spec, fileName);
        } else if (expr instanceof FunctionCall) {
            bindAll(((FunctionCall) expr).getArguments(), source, spec, fileName);
        } else if (expr instanceof CompositeValue) {
            bindAll(((CompositeValue) expr).elements, source, spec, fileName);
        } else if (expr instanceof Object[]) {
            bindAll((Object[]) expr, source, spec, fileName);
        }
    }

    private static void bindAll(Object[] exprs, Object source, FilterSpec spec, String fileName) throws SQLException {
        // A null array binds nothing.
        for (int i = 0; exprs != null && i < exprs.length; i++) {
            bind(exprs[i], source, spec, fileName);
        }
    }

    /**
     * The column of that name reading the row of spec: a table makes it (getFilterParam), a table
     * cursor asks its table, any other row source gives its own column, which is then pointed at
     * the row. Null when there is no such column.
     */
    private static ColumnMetaData columnOf(Object source, FilterSpec spec, String name) throws SQLException {
        if (source instanceof BaseTable) {
            // A table cursor resolves its columns through the store of its table.
            source = ((BaseTable) source).requireStore();
        }
        if (source instanceof AbstractTable) {
            AbstractTable table = (AbstractTable) source;
            int i = table.getColumnIndex(null, name);
            // The fourth argument is 1 for an index key and 0 otherwise, following spec.indexKey.
            return i < 0 ? null : table.getFilterParam(spec, i, null, spec.indexKey ? 1 : 0, null);
        }
        // Any source that is neither a table nor a table cursor must be a Record, or this cast
        // throws ClassCastException.
        ColumnMetaData column = ((Record) source).findColumn(name);
        if (column != null && spec.row != null) {
            // The column is cloned before its owner is set, so the row source's own column keeps
            // reading its own row.
            column = (ColumnMetaData) column.clone();
            column.owner = spec.row;
        }
        return column;
    }
}
