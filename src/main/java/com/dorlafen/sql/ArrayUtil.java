package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.RowFetcher;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The row fetcher of scrollable and updatable result sets: it moves the tables of an
 * UpdatableResultSet through the rows of its plan in chunks (ResultSetWithReaders for plain
 * scans, ResultSetBase for sorted rows), counts them and keeps the cursor source in step with
 * rows inserted, deleted or updated through the result set. Also the temporary-index
 * registration of BaseTable and SourceCache.
 */
final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * Opens the result of a plain one-table SELECT on a CONCUR_UPDATABLE statement as an
     * UpdatableResultSet that fetches its rows from the table in chunks: a scan
     * (ResultSetWithReaders) without ORDER BY, the sorted row ids (ResultSetBase) with it.
     *
     * @return null when the statement is not updatable or the plan is not a plain one-table
     *         query (joins, derived tables, subqueries, set operations, GROUP BY, aggregates,
     *         DISTINCT, CONNECT BY, LIMIT with an offset or parameters)
     */
    static ResultHandle openUpdatable(SelectPlan p, QueryGuard task, StatementImpl st, int maxRows, int fetchSize,
                                      ConnectionSettings c) throws SQLException {
        // The plan's handle must be a SelectHandle.
        SelectHandle h = (SelectHandle) p.handle;
        Object[] items = p.source.joins instanceof Object[] ? (Object[]) p.source.joins : null;
        // whereClause and orderBy must exist even with no WHERE or ORDER BY. Their absence shows
        // as null conditions and null columnIndexes.
        if (st == null || st.getResultSetConcurrency() != ResultSet.CONCUR_UPDATABLE || items == null
                || items.length != 1 || !(items[0] instanceof AbstractTableCursor) || h.cursors == null
                || h.cursors.length != 1 || h.cursors[0] != items[0] || p.subPlans != null
                || p.derived != null || h.children != null || p.keyMap != null || p.grouped
                || h.extraData != null || p.distinct || p.distinctOn != null || p.connectBy != null
                || p.limitParams != null || p.offset > 0 || p.whereClause == null || p.orderBy == null) {
            return null;
        }
        // cap is the smallest of a positive maxRows, the statement's limit and a LIMIT of 0 or
        // more. maxRows 0, a limit of 500 and LIMIT 100 give 100.
        long cap = Integer.MAX_VALUE;
        if (maxRows > 0) {
            cap = maxRows;
        }
        if (st.maxRowsLimit > 0 && st.maxRowsLimit < cap) {
            cap = st.maxRowsLimit;
        }
        if (p.limit >= 0 && p.limit < cap) {
            cap = p.limit;
        }
        Record[] tables = h.cursors;
        ArrayBackedRows source;
        if (p.orderBy.columnIndexes == null) {
            // cap never exceeds Integer.MAX_VALUE, so the int cast keeps its value.
            ResultSetWithReaders scan = new ResultSetWithReaders(p, h, h.values, (int) cap, fetchSize);
            scan.buffers = new RowCursor[1][1];
            // Without WHERE every row that is not deleted is a result row: the table is moved directly.
            tables[0].ready = p.whereClause.conditions == null;
            source = scan;
        } else {
            ResultSetBase sorted = new ResultSetBase(p, h, h.values, (int) cap, fetchSize, 0);
            // Sorted rows read the table through the WHERE clause and the cursor's data source.
            sorted.source = new HandleRef(p.whereClause, ((AbstractTableCursor) tables[0]).dataSource);
            source = sorted;
        }
        // A negative percent means all rows, stored as 100.
        source.status = (short) (p.percent >= 0 ? p.percent : 100);
        UpdatableResultSet rs = new UpdatableResultSet(task, st, tables, null, h.values, new ObjectList(), false, c);
        if (st instanceof PreparedStatementImpl) {
            // A prepared statement runs the same plans on every execution (and closes its result
            // set first): the result set reads through the plan's tables and leaves them open.
            rs.keepCursorOnClose = true;
        } else {
            // The plan of a statement is given back after the execution: the result set takes its
            // tables over, and the plan is dropped, so the statement is not cached for reuse.
            h.cursors = null;
            // The plan is removed from the owner's results so no later execution finds it.
            StatementBase owner = h.owner;
            for (int i = 0; owner != null && owner.results != null && i < owner.results.length; i++) {
                if (owner.results[i] == p) {
                    owner.results[i] = null;
                }
            }
            // h.cursors is cleared first, so the plan no longer holds the tables the result set
            // took over.
            p.release(-1);
        }
        rs.setCursorSource(source, true);
        rs.releaseCursorSource();
        return rs;
    }

    /**
     * Whether the current row of table t is a result row: not deleted, and accepted by every
     * WHERE term of the filter (null for none).
     */
    private static boolean accepts(Record t, FilterState where, int options, String charset) throws SQLException {
        // Deleted rows are rejected before any WHERE term is evaluated on them.
        if (((AbstractTableCursor) t).isDeleted()) {
            return false;
        }
        if (where != null && where.conditions != null) {
            for (int i = 0; i < where.conditions.length; i++) {
                if (!ExprFactory.matches(where.conditions[i], options, charset)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves table t by n result rows, backwards when n is negative; past the first or last row it
     * stays before the first or after the last row.
     *
     * @return false when the move left the rows
     */
    private static boolean move(Record t, FilterState where, int n, QueryGuard task, int options, String charset)
            throws SQLException {
        // n of 0 moves nothing and returns true.
        int step = n < 0 ? -1 : 1;
        for (int k = Math.abs(n); k > 0; ) {
            if (!((AbstractTableCursor) t).fetch(step)) {
                return false;
            }
            if (task != null) {
                // Checked for every physical row, so a long run of rejected rows can still be
                // stopped.
                task.throwIfStopped();
            }
            if (accepts(t, where, options, charset)) {
                // Only accepted rows count toward n; rejected rows are passed over.
                k--;
            }
        }
        return true;
    }

    /**
     * A fetched row: the values of the columns on the current row of table t, and last its row id.
     */
    private static Object[] readRow(Record t, Object[] columns, int options, String charset) throws SQLException {
        Object[] row = new Object[columns.length + 1];
        ExprFactory.copyValues(columns, row, options, charset);
        // The row id sits after the column values, at index columns.length.
        row[columns.length] = new FlaggedBytes(t.getRawBytes(), false);
        return row;
    }

    /**
     * Counts the rows the cursor source gives: the sorted row ids, or the result rows of the
     * scan, which leaves the table where it was.
     *
     * @param keep true when the count may be kept by the caller
     */
    static int countRows(boolean keep, Record[] tables, QueryGuard task, ArrayBackedRows source,
                         ConnectionSettings settings) throws SQLException {
        if (source instanceof ResultSetBase) {
            ExternalSorter sorter = ((ResultSetBase) source).cursor2;
            // No sorter yet means no rows.
            return sorter == null ? 0 : sorter.getFieldCount();
        }
        FilterState where = ((ResultSetWithReaders) source).source;
        AbstractTableCursor t = (AbstractTableCursor) tables[0];
        // The position is restored in finally, even when the count is stopped partway.
        byte[] saved = t.getRawBytes();
        int count = 0;
        try {
            t.beforeFirst();
            while (move(t, where, 1, task, settings.formatOptions, settings.charSet)) {
                count++;
            }
        } finally {
            t.seek(saved);
        }
        return count;
    }

    /**
     * Moves a single plain table n rows on with its row cursor: the rows of the row cursor when
     * there is one, otherwise every row that is not deleted.
     */
    static void skipRows(Record table, RowCursor cursor, int n) throws SQLException {
        if (cursor == null) {
            // Without a row cursor only deleted rows are skipped; no filter applies.
            move(table, null, n, null, 0, null);
        } else if (cursor.moveBy(n)) {
            // On a successful move the table is brought to the row cursor's row.
            table.evaluate(cursor);
        } else if (n < 0) {
            ((AbstractTableCursor) table).beforeFirst();
        } else {
            ((AbstractTableCursor) table).afterLast();
        }
    }

    /**
     * Skips n rows of a scan over the tables (one table: the updatable query's).
     */
    static void skipRows(int n, Record[] tables, Object[] columns, QueryGuard task, ResultSetWithReaders source,
                         int rowLimit, ConnectionSettings settings) throws SQLException {
        // Moves by result rows of the WHERE filter, not by physical rows.
        move(tables[0], source.source, n, task, settings.formatOptions, settings.charSet);
    }

    /**
     * Skips n rows of sorted rows.
     */
    static void skipRows(int n, Record[] tables, int[] columnIndexes, ExternalSorter sorter, Object[] values,
                         ConnectionSettings settings) throws SQLException {
        sorter.isNull(n);
    }

    /**
     * Reads up to count rows of a scan over the tables into rows; the table is left on the last
     * row read, or after the last row when the rows ran out.
     *
     * @param first true on the first fetch of aggregate readers
     */
    static void fetchRows(Record[] tables, Object[] columns, AbstractObjectList rows, QueryGuard task,
                          ResultSetWithReaders source, int count, boolean first, ConnectionSettings settings)
            throws SQLException {
        // Readers are reset only on the first fetch, so later chunks continue their state.
        if (first && source.readers != null) {
            for (int i = 0; i < source.readers.length; i++) {
                source.readers[i].reset();
            }
        }
        // i < count is tested before move, so no row is consumed past the chunk.
        for (int i = 0; i < count && move(tables[0], source.source, 1, task, settings.formatOptions, settings.charSet);
             i++) {
            rows.add(readRow(tables[0], columns, settings.formatOptions, settings.charSet));
        }
    }

    /**
     * Reads up to count sorted rows into rows: the table is moved to the row id of each.
     *
     * @param first true on the first fetch of the row fetcher
     */
    static void fetchRows(Record[] tables, Object[] columns, AbstractObjectList rows, QueryGuard task,
                          ResultSetBase source, int count, boolean first, ConnectionSettings settings)
            throws SQLException {
        if (first && source.rowFetcher != null) {
            source.rowFetcher.reset();
        }
        // count is tested before the sorter advances, so no sorted row is skipped between chunks.
        // task must not be null here, since it is used without a check.
        for (int i = 0; i < count && source.cursor2.isNull(1); i++) {
            task.throwIfStopped();
            // Each sorted record's bytes at 0 are the row id the table is sought to.
            tables[0].seek(source.cursor2.getBytes(0));
            rows.add(readRow(tables[0], columns, settings.formatOptions, settings.charSet));
        }
    }

    /**
     * Puts a table back at the start of its row cursor.
     */
    static void reposition(Record table, RowCursor cursor) throws SQLException {
        if (cursor != null) {
            // The table is always put before its first row, with or without a row cursor.
            cursor.reset();
        }
        ((AbstractTableCursor) table).beforeFirst();
    }

    /**
     * Puts sorted rows back before the first row.
     */
    static void rewind(ExternalSorter sorter) throws SQLException {
        sorter.open();
    }

    /**
     * Moves sorted rows after the last row.
     */
    static void runToEnd(ExternalSorter sorter) throws SQLException {
        sorter.close();
    }

    /**
     * Prepares the row cursors of a scan for fetching again from the table at offset: the tables
     * from there on go back before their first row.
     *
     * @param flags the evaluation flags of the conditions
     */
    static void prepareReaders(RowCursor[][] cursors, int offset, FilterState filter, Record[] tables,
                               QueryGuard task, int flags, int rowLimit, ConnectionSettings settings)
            throws SQLException {
        for (int i = offset; i < tables.length; i++) {
            reposition(tables[i], cursors[i][i]);
        }
    }

    /**
     * Sorts the rows again for fetching: the row ids of the result rows of the table, in the
     * order of the filter's ORDER BY (source.data holds the select values the sort positions
     * count from, then come the ordering's own keys), at most rowLimit of them, go into a new
     * sorter keyed by their position.
     */
    static void prepareFetcher(ResultSetBase source, FilterState filter, Record[] tables, BaseTable handle,
                               RowFetcher fetcher, QueryGuard task, int rowLimit, ConnectionSettings settings)
            throws SQLException {
        OrderSpec order = (OrderSpec) filter.ordering;
        int n = source.columnIndexes.length;
        Object[] keys = new Object[n];
        int[] positions = new int[n];
        for (int i = 0; i < n; i++) {
            int k = source.columnIndexes[i];
            // Indexes below data.length pick select values, the rest ordering keys: with 3 values,
            // index 4 picks keyColumns[1].
            keys[i] = k < source.data.length ? source.data[k] : order.keyColumns[k - source.data.length];
            // positions 0 to n-1 make the sort use every key slot, with the row id at n left out.
            positions[i] = i;
        }
        Record t = tables[0];
        ObjectList rows = new ObjectList();
        ((AbstractTableCursor) t).beforeFirst();
        while (move(t, filter, 1, task, settings.formatOptions, settings.charSet)) {
            Object[] row = new Object[n + 1];
            ExprFactory.copyValues(keys, row, settings.formatOptions, settings.charSet);
            row[n] = t.getRawBytes();
            rows.add(row);
        }
        // Sorted before truncating, so the first rowLimit rows in order are kept.
        rows.sortDirected(positions, order.keyOrder, settings.charSet);
        if (rows.size() > rowLimit) {
            rows.removeRange(rowLimit, rows.size());
        }
        if (source.cursor2 != null) {
            // The old sorter is reset before it is replaced.
            source.cursor2.reset();
        }
        int idLength = t.getRowIdSize();
        // Each record is a 4-byte position followed by the row id: a 4-byte id gives 8-byte
        // records.
        ExternalSorter sorter = new ExternalSorter(0, 4 + idLength, 4, null, null, null, idLength,
                new int[] {idLength}, null, task, settings, settings.charSet);
        byte[] record = new byte[4 + idLength];
        for (int i = 0; i < rows.size(); i++) {
            // The position is the row's rank after the sort, which keeps the sorted order in the
            // sorter.
            ByteCodec.putInt(i, record, 0, 4);
            // Copies exactly idLength bytes of each stored row id.
            System.arraycopy((byte[]) ((Object[]) rows.get(i))[n], 0, record, 4, idLength);
            sorter.appendRecord(record, 0);
        }
        sorter.finishSort(0);
        // Finished and opened, the sorter starts before its first row.
        sorter.open();
        source.cursor2 = sorter;
    }

    /**
     * Lets the filter of a scan see a change made through the updatable table query: the rows
     * that table holds in its buffer are read again.
     */
    static void refreshSource(QueryGuard task, FilterState filter, Record[] tables, AbstractQuery query)
            throws SQLException {
        for (int i = 0; i < tables.length; i++) {
            // Compared by identity, so only the very query that made the change is refreshed.
            // validRows 0 makes its buffered rows be read again.
            if (tables[i] == query && query instanceof AbstractTableCursor) {
                ((AbstractTableCursor) query).getCursor().validRows = 0;
            }
        }
    }

    /**
     * Adds the row id of a row inserted through the result set: sorted rows get it last; a scan
     * meets the new row at the end of its table by itself.
     */
    static void addInsertedRow(ArrayBackedRows source, byte[] rowId, int options) throws SQLException {
        if (source instanceof ResultSetBase) {
            ExternalSorter sorter = ((ResultSetBase) source).cursor2;
            byte[] record = new byte[4 + rowId.length];
            // The new row's position is the current count, so it sorts last: after 7 rows it gets
            // 7.
            ByteCodec.putInt(sorter.getFieldCount(), record, 0, 4);
            System.arraycopy(rowId, 0, record, 4, rowId.length);
            sorter.appendRecord(record, 0);
        }
    }

    /**
     * Removes the row at the 0-based position after it was deleted through the result set. Sorted
     * rows drop its row id and stay on the row before it; a scan skips the deleted row by itself.
     */
    static void removeRow(ArrayBackedRows source, int position) throws SQLException {
        if (source instanceof ResultSetBase) {
            ExternalSorter sorter = ((ResultSetBase) source).cursor2;
            // Both counts are read before removeRecord changes them.
            int last = sorter.getFieldCount() - 1;
            int current = sorter.getCount() - 1;
            sorter.removeRecord(position);
            // Steps back one only when the removed row was not the last and not after the current
            // row.
            if (position < last && position <= current) {
                sorter.isNull(-1);
            }
        }
    }

    /**
     * Replaces the row id at the 0-based position after an update moved the row (sorted rows; a
     * scan reads the table).
     */
    static void replaceRowId(ArrayBackedRows source, int position, byte[] rowId) throws SQLException {
        if (source instanceof ResultSetBase) {
            ((ResultSetBase) source).cursor2.setRecord(position, rowId);
        }
    }

    /**
     * Binds the key and FOR expressions of a temporary index built on a table (an AbstractTable,
     * a table cursor or a BatchHandle) to the table's columns, read from the row the index cache's
     * delegate (context) holds.
     */
    static void addIndex(Object context, Object table, String name, SourceCache cache, TypedParameter index,
                         Object value, Object defaultValue) throws SQLException {
        ExpressionBinder.registerTemporaryKey((Cursor) context, table, name, value, defaultValue);
    }
}
