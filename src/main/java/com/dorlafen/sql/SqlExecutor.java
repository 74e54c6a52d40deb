package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.sql.common.ResultSetData;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;
import com.dorlafen.storage.StorageFile;

import java.sql.SQLException;

/**
 * Runs the plans CursorFactory makes: it scans the plan's table, keeps the rows the WHERE
 * conditions accept and reads, writes or removes them. Expressions are evaluated with the
 * connection's format options (ConnectionSettings.formatOptions, the flags bits ExprFactory and
 * the table codecs read) and charset.
 */
public final class SqlExecutor {

    private SqlExecutor() {
    }

    /**
     * Runs a SELECT and returns its rows. The rows are cut by, in this order, ORDER BY, TOP n
     * PERCENT, LIMIT (offset and count) or TOP n, and at last by maxRows and the statement's row
     * cap (StatementImpl.maxRowsLimit); a limit of 0 or less means none.
     *
     * @param st the statement the result belongs to, or null
     */
    static ResultHandle executeQuery(boolean batch, SelectPlan p, QueryGuard task, StatementImpl st, int maxRows,
            int fetchSize, boolean b1, boolean b2, ConnectionSettings c) throws SQLException {
        int options = c.formatOptions;
        String charset = c.charSet;
        Object[] values = ((RowBuffer2) p.handle).values;
        Object[] keys = p.orderBy.keyColumns;
        int[] sortColumns = p.orderBy.columnIndexes;
        long cap = Long.MAX_VALUE;
        if (maxRows > 0) {
            cap = maxRows;
        }
        if (st != null && st.maxRowsLimit > 0 && st.maxRowsLimit < cap) {
            cap = st.maxRowsLimit;
        }
        // Without TOP n PERCENT only offset + count rows can ever be returned, so no more are kept.
        long wanted = Long.MAX_VALUE;
        if (p.percent < 0) {
            long count = p.limit >= 0 && p.limit < cap ? p.limit : cap;
            if (count < Long.MAX_VALUE) {
                wanted = p.offset + count;
            }
        }
        ObjectList rows = new ObjectList();
        if (p.source.tables == null) {
            // SELECT without FROM: one row
            rows.add(evaluateRow(values, keys, options, charset));
        } else {
            Record t = (Record) p.source.tables[0];
            rewind(t);
            while ((sortColumns != null || rows.size() < wanted) && nextRow(t, p.whereClause, task, options, charset)) {
                rows.add(evaluateRow(values, keys, options, charset));
                // A sorted scan keeps at most about twice the rows it can return.
                if (sortColumns != null && wanted < Integer.MAX_VALUE / 4 && rows.size() >= 2 * wanted + 64) {
                    rows.sortDirected(sortColumns, p.orderBy.keyOrder, charset);
                    rows.removeRange((int) wanted, rows.size());
                }
            }
        }
        if (sortColumns != null) {
            rows.sortDirected(sortColumns, p.orderBy.keyOrder, charset);
        }
        int total = rows.size();
        if (p.percent >= 0) {
            total = (int) Math.ceil(total * (p.percent / 100.0));
        }
        int from = Math.min(p.offset, total);
        long count = total - from;
        if (p.limit >= 0 && p.limit < count) {
            count = p.limit;
        }
        if (cap < count) {
            count = cap;
        }
        ObjectList result = new ObjectList();
        for (int i = from; i < from + count; i++) {
            Object[] row = (Object[]) rows.get(i);
            if (keys != null) {
                // the sort keys behind the select values are dropped
                Object[] shortRow = new Object[values.length];
                System.arraycopy(row, 0, shortRow, 0, values.length);
                row = shortRow;
            }
            result.add(row);
        }
        ResultSetData rs = new ResultSetData(p.columns, result, charset);
        if (st != null) {
            rs.setStatement(st);
        }
        if (p.whereClause.fetchSize > 0) {
            rs.setFetchSize(p.whereClause.fetchSize);
        }
        return rs;
    }

    /**
     * Runs an INSERT: appends one record per VALUES row. Generated keys are not handed back in
     * keyHolder.
     *
     * @return the number of rows inserted
     */
    static int executeInsert(boolean batch, InsertPlan p, QueryGuard task, StatementImpl st, Object[] keyHolder,
            ConnectionSettings c) throws SQLException {
        AbstractTable2 t = (AbstractTable2) p.source.tables[0];
        for (int r = 0; r < p.values.length; r++) {
            task.throwIfStopped();
            t.encodeParams(p.columnIndexes, ExprFactory.evaluateAll(p.values[r], c.formatOptions, c.charSet), null);
        }
        return p.values.length;
    }

    /**
     * Runs an UPDATE: every row the WHERE conditions accept gets the values of the SET list,
     * evaluated on that row.
     *
     * @return the number of rows changed
     */
    static int executeUpdate(boolean batch, UpdatePlan p, QueryGuard task, StatementImpl st, ConnectionSettings c)
            throws SQLException {
        AbstractTable2 t = (AbstractTable2) p.source.tables[0];
        int count = 0;
        t.beforeFirst();
        while (nextRow(t, p.whereClause, task, c.formatOptions, c.charSet)) {
            Object[] vals = ExprFactory.evaluateAll(p.values, c.formatOptions, c.charSet);
            if (t.evalWith(null, vals, null, p.columnIndexes, true)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs a DELETE: marks every row the WHERE conditions accept as deleted.
     *
     * @return the number of rows deleted
     */
    static int executeDelete(boolean batch, DeletePlan p, QueryGuard task, StatementImpl st, ConnectionSettings c)
            throws SQLException {
        AbstractTable2 t = (AbstractTable2) p.source.tables[0];
        int count = 0;
        t.beforeFirst();
        while (nextRow(t, p.whereClause, task, c.formatOptions, c.charSet)) {
            if (t.evalBool(false)) {
                count++;
            }
        }
        return count;
    }

    /**
     * CREATE TABLE (statement code 79): creates the table from its column list and constraints
     * through the connection.
     *
     * @return what the connection returns: 1 when the table was created, 0 when IF NOT EXISTS
     *         found it
     */
    static int executeTableCommand(CursorRequest n, StatementBase sst, QueryGuard task, StatementImpl st,
            ConnectionSettings c) throws SQLException {
        if (n.extra instanceof com.dorlafen.aggregate.ParameterRef) {
            throw new UnsupportedOperationException("step 6: CREATE TABLE ... AS ? (from a stream)");
        }
        if (n.extra != null) {
            throw new UnsupportedOperationException("step 6: CREATE TABLE ... AS SELECT");
        }
        ObjectList[] constraints = UpdateSqlBuilder.groupConstraints(n.sortOrder, n.filter);
        return sst.connection.insertRowsWithKeys(n.holdable != null, n.cacheKey, n.sortOrder, constraints);
    }

    /**
     * The trial hint of a single-table query: the fetch size its rows are handed out with.
     *
     * @param tables the plan's tables; from is the one the hint is for (the first and only one)
     */
    static void applyFetchHint(FilterState where, Object[] tables, int from, int fetchSize) {
        where.fetchSize = fetchSize;
    }

    /**
     * Closes a table cursor; flags -1 closes the table now, another value is the delay after which
     * the table is closed once no cursor uses it.
     */
    public static void release(Record r, int flags) throws SQLException {
        r.close(flags);
    }

    /**
     * Closes every cursor of the array; null entries are skipped, and a cursor that fails to close
     * does not keep the others open.
     */
    public static void releaseAll(Record[] rs, int flags) {
        for (int i = 0; i < rs.length; i++) {
            if (rs[i] != null) {
                try {
                    rs[i].close(flags);
                } catch (SQLException e) {
                    // the cursor is dropped in any case
                }
            }
        }
    }

    /**
     * The batch fast path of an INSERT run for many parameter rows at once.
     */
    static int bulkUpdate(InsertPlan p, StatementBase s, Object[] scroller, int len, Object[] preset, int[] cols,
            int[] params, ConnectionSettings c) throws SQLException {
        throw new UnsupportedOperationException("step 6: batch INSERT");
    }

    static int createView(ResultSetParameter n, StatementBase s, StatementImpl st, ConnectionSettings c)
            throws SQLException {
        throw new UnsupportedOperationException("step 7: views");
    }

    static void exportCsv(ResultHandle r, StorageFile f, FormatSettings fs, ConnectionSettings c)
            throws SQLException {
        throw new UnsupportedOperationException("step 7: SELECT INTO OUTFILE");
    }

    static void exportXml(ResultHandle r, StorageFile f, FormatSettings fs, ConnectionSettings c)
            throws SQLException {
        throw new UnsupportedOperationException("step 7: SELECT INTO OUTFILE");
    }

    static int executeSet(ParamStatement n, StatementBase s, int formatOptions, String charset)
            throws SQLException {
        throw new UnsupportedOperationException("step 7: SET variables");
    }

    static int executeDeclare(ObjectParameter n, StatementBase s, int formatOptions, String charset)
            throws SQLException {
        throw new UnsupportedOperationException("step 7: DECLARE variables");
    }

    static int lockTables(ColumnRef table, boolean lock, AbstractConnection c) throws SQLException {
        throw new UnsupportedOperationException("step 7: LOCK and UNLOCK TABLE");
    }

    /**
     * Positions a table cursor before its first row, so a plan can run again.
     */
    private static void rewind(Record t) throws SQLException {
        if (t instanceof AbstractTable2) {
            ((AbstractTable2) t).beforeFirst();
        }
    }

    /**
     * Moves to the next row that is not deleted and that every WHERE condition accepts.
     */
    private static boolean nextRow(Record t, FilterState where, QueryGuard task, int options, String charset)
            throws SQLException {
        scan:
        while (t.next()) {
            task.throwIfStopped();
            if (t instanceof AbstractTable2 && ((AbstractTable2) t).isDeleted()) {
                continue;
            }
            if (where.conditions != null) {
                for (int i = 0; i < where.conditions.length; i++) {
                    if (!ExprFactory.matches(where.conditions[i], options, charset)) {
                        continue scan;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The select values of the current row followed by the sort keys that are not among them.
     */
    private static Object[] evaluateRow(Object[] values, Object[] keys, int options, String charset)
            throws SQLException {
        Object[] row = new Object[values.length + (keys == null ? 0 : keys.length)];
        for (int i = 0; i < values.length; i++) {
            row[i] = ExprFactory.evaluate(values[i], options, charset);
        }
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                row[values.length + i] = ExprFactory.evaluate(keys[i], options, charset);
            }
        }
        return row;
    }
}
