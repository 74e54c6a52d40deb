package com.dorlafen.sql;

import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.RowFetcher;
import com.dorlafen.global.AbstractObjectList;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;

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
     * Counts the rows the cursor source gives.
     *
     * @param keep true when the count may be kept by the caller
     */
    static int countRows(boolean keep, Record[] tables, QueryGuard task, ArrayBackedRows source,
                         ConnectionSettings settings) throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (row count)");
    }

    /**
     * Moves a single plain table n rows on with its row cursor.
     */
    static void skipRows(Record table, RowCursor cursor, int n) throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (skip rows)");
    }

    /**
     * Skips n rows of a scan over the tables.
     */
    static void skipRows(int n, Record[] tables, Object[] columns, QueryGuard task, ResultSetWithReaders source,
                         int rowLimit, ConnectionSettings settings) throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (skip rows)");
    }

    /**
     * Skips n rows of sorted rows.
     */
    static void skipRows(int n, Record[] tables, int[] columnIndexes, ExternalSorter sorter, Object[] values,
                         ConnectionSettings settings) throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (skip rows)");
    }

    /**
     * Reads up to count rows of a scan over the tables into rows.
     *
     * @param first true on the first fetch of aggregate readers
     */
    static void fetchRows(Record[] tables, Object[] columns, AbstractObjectList rows, QueryGuard task,
                          ResultSetWithReaders source, int count, boolean first, ConnectionSettings settings)
            throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (fetch rows)");
    }

    /**
     * Reads up to count sorted rows into rows.
     *
     * @param first true on the first fetch of the row fetcher
     */
    static void fetchRows(Record[] tables, Object[] columns, AbstractObjectList rows, QueryGuard task,
                          ResultSetBase source, int count, boolean first, ConnectionSettings settings)
            throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (fetch rows)");
    }

    /**
     * Puts a table back at the start of its row cursor.
     */
    static void reposition(Record table, RowCursor cursor) throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (reposition)");
    }

    /**
     * Puts sorted rows back before the first row.
     */
    static void rewind(ExternalSorter sorter) throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (rewind)");
    }

    /**
     * Moves sorted rows after the last row.
     */
    static void runToEnd(ExternalSorter sorter) throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (run to end)");
    }

    /**
     * Prepares the row cursors of a scan for fetching again from the table at offset.
     *
     * @param flags the evaluation flags of the conditions
     */
    static void prepareReaders(RowCursor[][] cursors, int offset, FilterState filter, Record[] tables,
                               QueryGuard task, int flags, int rowLimit, ConnectionSettings settings)
            throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (prepare readers)");
    }

    /**
     * Sorts the rows again for fetching.
     */
    static void prepareFetcher(ResultSetBase source, FilterState filter, Record[] tables, BaseTable handle,
                               RowFetcher fetcher, QueryGuard task, int rowLimit, ConnectionSettings settings)
            throws SQLException {
        throw new UnsupportedOperationException("step 6: scrollable result sets (prepare fetcher)");
    }

    /**
     * Lets the filter of a scan see a change made through the updatable table query.
     */
    static void refreshSource(QueryGuard task, FilterState filter, Record[] tables, AbstractQuery query)
            throws SQLException {
        throw new UnsupportedOperationException("step 6: updatable result sets (refresh)");
    }

    /**
     * Adds the row id of a row inserted through the result set.
     */
    static void addInsertedRow(ArrayBackedRows source, byte[] rowId, int options) throws SQLException {
        throw new UnsupportedOperationException("step 6: updatable result sets (insert row)");
    }

    /**
     * Removes the row at the 0-based position after it was deleted through the result set.
     */
    static void removeRow(ArrayBackedRows source, int position) throws SQLException {
        throw new UnsupportedOperationException("step 6: updatable result sets (delete row)");
    }

    /**
     * Replaces the row id at the 0-based position after an update moved the row.
     */
    static void replaceRowId(ArrayBackedRows source, int position, byte[] rowId) throws SQLException {
        throw new UnsupportedOperationException("step 6: updatable result sets (update row)");
    }

    /**
     * Registers a temporary index built on a table (an AbstractTable or a BatchHandle).
     */
    static void addIndex(Object context, Object table, String name, SourceCache cache, TypedParameter index,
                         Object value, Object defaultValue) throws SQLException {
        throw new UnsupportedOperationException("step 8: temporary indexes");
    }
}
