/*
 * Overlays the rows held by a ResultPool on a CachingCursor once setRowFilter has installed the
 * pool. Row counts, emptiness checks, where-filtering of key lists, row-cache filling and
 * single-row reads then consult the pool before handing on to the superclass. Rows the pool
 * indexes replace stored ones, row ids above its max size are dropped, and pending rows that pass
 * the where test are added. reset and onReset release the pool and unregister the table listener.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IntList;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;

/**
 * Cursor whose cached rows are overlaid by the pending rows of a row filter.
 */
public class FilteredRowSet extends CachingCursor {
    /**
     * Null until setRowFilter is called, and onReset or reset set it back to null; while
     * null, every override falls through to CachingCursor.
     */
    private ResultPool rowFilter;

    public FilteredRowSet(Transaction tran, String tag, ColumnRef ref, int mode, ConnectionSettings s) {
        super(tran, tag, ref, mode, s);
    }

    @Override
    public void setStore(AbstractTable table) {
        // The table must be an IntRowIdTableBase, or the cast fails after the store is already
        // set; reset and onReset remove this listener only while a filter is installed.
        super.setStore(table);
        ((IntRowIdTableBase) table).addListener(this);
    }

    protected void setRowFilter(ResultPool ff) {
        rowFilter = ff;
    }

    @Override
    protected int countRowsBase(boolean update) throws SQLException {
        // With a filter installed, the pool's max size replaces the base count; a max size of 8
        // yields 8 rows.
        if (rowFilter == null)
            return super.countRowsBase(update);
        return rowFilter.getMaxSize();
    }

    @Override
    protected boolean isCacheEmpty() {
        return super.isCacheEmpty() && (rowFilter == null || rowFilter.isEmpty());
    }

    /**
     * @param keySet    current row keys
     * @param valueSet  current row values
     * @param whereUsed bit flags for where columns.
     */
    @Override
    protected FieldDescriptor applyCacheFilter(FieldDescriptor keySet, IndexedRow valueSet, Bits whereUsed, int mode, String gfFilter) throws SQLException {
        if (rowFilter == null || rowFilter.isEmpty())
            return super.applyCacheFilter(keySet, valueSet, whereUsed, mode, gfFilter);
        // Example: keys [1,5,9], max size 8, and the pool indexes row 5. Key 9 is outdated and 5
        // is held by the pool, so both leave and newlist is [1]; if pending row 5 then passes the
        // where test it is appended, giving [1,5].
        IntList newlist = new IntList(keySet.size());
        boolean unmodified = true;
        keySet.reset();
        while (keySet.hasNext()) {
            int key = keySet.getIntValue();
            if (key > rowFilter.getMaxSize()) { // outdated.
                unmodified = false;
            } else {
                RowKey old = (RowKey) rowFilter.indexedItems.get(key);
                if (old != null) {
                    unmodified = false;
                } else {
                    newlist.add(key);
                }
            }
        }
        // add pending rows of the filter that still hold a row.
        for (int i = 0; i < rowFilter.readyItems.size(); i++) {
            RowKey r = (RowKey) rowFilter.readyItems.get(i);
            // Deleted (null) rows are skipped, which leaves them out of the result.
            if (!getTable().isNullRow(r.keys)) {
                copyRowTo(valueSet, r);
                // The where test runs against valueSet, into which copyRowTo has just placed the
                // pending row.
                if (ExprFactory.isBitSet(whereUsed, 32, gfFilter)) {
                    unmodified = false;
                    newlist.add(r.rowId);
                }
            }
        }
        // A new RowBuffer with the original name and index replaces keySet only when a key was
        // dropped or added.
        if (!unmodified) {
            keySet = new RowBuffer(keySet.name, newlist, keySet.index);
        }
        return super.applyCacheFilter(keySet, valueSet, whereUsed, mode, gfFilter);
    }

    @Override
    protected void fillRowCache(IndexedRow rowCache) throws SQLException {
        if (rowFilter != null && !rowFilter.isEmpty()) {
            boolean left[] = null;
            // The first pass overlays pool rows by row id and marks slots whose id exceeds the max
            // size; the mark array is allocated only if such a slot exists.
            for (int i = 0; i < rowCache.validRows; i++) {
                RowKey rd = (RowKey) rowFilter.indexedItems.get(rowCache.rowIds[i]);
                if (rd != null) {
                    rowCache.setRow(i, rd.keys);
                }
                if (rowCache.rowIds[i] > rowFilter.getMaxSize()) {
                    if (left == null)
                        left = new boolean[rowCache.validRows];
                    left[i] = true;
                }
            }
            if (left != null) {
                // The second pass shifts kept rows down over marked slots. Example: validRows 4,
                // ids [2,7,9,3], max size 8: slot 2 is marked, slot 3 moves to 2 and validRows
                // becomes 3.
                int j = 0;
                for (int i = 0; i < rowCache.validRows; i++) {
                    if (!left[i]) {
                        if (j != i) {
                            rowCache.setRow(j, rowCache.rows[i]);
                        }
                        j++;
                    }
                }
                rowCache.validRows = j;
            }
        }
        super.fillRowCache(rowCache);
    }

    /**
     * Returns the values of a row, taken from the row filter when it holds that row.
     */
    @Override
    public Object[] getRowValues(int rowIndex, Object[] valueSet) throws SQLException {
        if (rowFilter == null || rowFilter.isEmpty())
            return super.getRowValues(rowIndex, valueSet);
        RowKey rd = (RowKey) rowFilter.indexedItems.get(rowIndex);
        // When the pool holds the row, its values stand in for valueSet before the superclass
        // builds the result.
        if (rd != null)
            valueSet = ArrayUtil.copyArray(rd.keys);
        return super.getRowValues(rowIndex, valueSet);
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (rowFilter != null) {
            rowFilter.releaseItem(this);
            rowFilter = null;
            // onReset declares no checked exception, so a failure to unregister is swallowed; the
            // pool has already been released and cleared by then.
            try {
                getTable().removeListener(this);
            } catch (SQLException e) {
                // ignored
            }
        }
    }

    @Override
    public void reset() throws SQLException {
        super.reset();
        if (rowFilter != null) {
            rowFilter.releaseItem(this);
            rowFilter = null;
            try {
                getTable().removeListener(this);
            } catch (SQLException e) {
                // ignored
            }
        }
    }
}
