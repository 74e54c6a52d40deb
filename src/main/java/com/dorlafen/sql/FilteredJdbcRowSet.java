package com.dorlafen.sql;

import com.dorlafen.global.IntList;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.storage.ConnectionSettings;

import java.sql.SQLException;

/**
 * Scroll cursor whose cached records are overlaid by the pending records of a filter rule.
 */
public class FilteredJdbcRowSet extends ScrollCursor {
    /**
     * Null until setFilterRule is called, and onReset or reset set it back to null; while
     * null, every override falls through to ScrollCursor.
     */
    private StatementPool filterRule;

    public FilteredJdbcRowSet(Transaction tran, String tag, ColumnRef ref, int mode, ConnectionSettings s) {
        super(tran, tag, ref, mode, s);
    }

    @Override
    public void setStore(AbstractTable table) {
        super.setStore(table);
        ((AbstractCacheTable) table).addLock(this);
    }

    protected void setFilterRule(StatementPool ff) {
        filterRule = ff;
    }

    @Override
    protected int baseRowCount(boolean update) throws SQLException {
        if (filterRule == null)
            return super.baseRowCount(update);
        // With a filter rule set, the row count is the rule's maximum size rather than the base
        // count.
        return filterRule.getMaxSize();
    }

    @Override
    protected boolean isCacheEmpty() {
        return super.isCacheEmpty() && (filterRule == null || filterRule.isIdle());
    }

    /**
     * @param keySet       current row index list
     * @param valueSet     current row values
     * @param compiledRule bit flags for where columns.
     */
    @Override
    protected FieldDescriptor mergeCache(FieldDescriptor keySet, ResultRow valueSet, Bits compiledRule, int mode, String gfFilter) throws SQLException {
        // Keys above getMaxSize, or keys the rule caches, are dropped. Pending records that are
        // not in the cache table and pass the where test are appended.
        if (filterRule == null || filterRule.isIdle())
            return super.mergeCache(keySet, valueSet, compiledRule, mode, gfFilter);
        IntList newlist = new IntList(keySet.size());
        boolean unmodified = true;
        keySet.reset();
        while (keySet.hasNext()) {
            int key = keySet.getIntValue();
            if (key > filterRule.getMaxSize()) { // outdated.
                unmodified = false;
            } else {
                RecordImage old = (RecordImage) filterRule.cache.get(key);
                if (old != null) {
                    // The rule holds its own image of this record, so the stored key is dropped
                    // here.
                    unmodified = false;
                } else {
                    newlist.add(key);
                }
            }
        }
        // add pending records of the filter rule that are not in the cache table.
        for (int i = 0; i < filterRule.inUse.size(); i++) {
            RecordImage r = (RecordImage) filterRule.inUse.get(i);
            // Records whose bytes are already in the cache table are skipped.
            if (!getStatementImpl().writeBytes(r.keyBytes, 0, r.keyBytes.length)) {
                copyRecordInto(valueSet, r);
                if (ExprFactory.isBitSet(compiledRule, 32, gfFilter)) {
                    unmodified = false;
                    newlist.add(r.keyId);
                }
            }
        }
        if (!unmodified) {
            // A new RowBuffer is built only when a key was dropped or added.
            keySet = new RowBuffer(keySet.name, newlist, keySet.type);
        }
        return super.mergeCache(keySet, valueSet, compiledRule, mode, gfFilter);
    }

    @Override
    protected void loadCachedRecords(int rowIndex, ResultRow rowCache) throws SQLException {
        if (filterRule != null && !filterRule.isIdle()) {
            for (int i = 0; i < rowCache.validRows; i++) {
                // Slot i holds row rowIndex + i. Cached images are written at i * recordSize, so
                // each image must fit in recordSize bytes.
                RecordImage rd = (RecordImage) filterRule.cache.get(rowIndex + i);
                if (rd != null) {
                    System.arraycopy(rd.keyBytes, 0, rowCache.data2, i * rowCache.recordSize, rd.keyBytes.length);
                    rowCache.lengths[i] = rd.keyBytes.length;
                }
            }
        }
        super.loadCachedRecords(rowIndex, rowCache);
    }

    /**
     * Copies a record into the buffer, taken from the filter rule when it holds that record.
     */
    @Override
    public int copyRecord(int rowIndex, byte[] buffer, int length) throws SQLException {
        if (filterRule != null && !filterRule.isIdle()) {
            RecordImage rd = (RecordImage) filterRule.cache.get(rowIndex);
            if (rd != null) {
                // The length passed to super becomes the cached record's length instead of the
                // caller's value.
                length = rd.keyBytes.length;
                System.arraycopy(rd.keyBytes, 0, buffer, 0, length);
            }
        }
        return super.copyRecord(rowIndex, buffer, length);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The rule's request is finished before the rule is cleared. A failure to remove the lock
        // is ignored.
        if (filterRule != null) {
            filterRule.finishRequest(this);
            filterRule = null;
            try {
                getStatementImpl().removeLock(this);
            } catch (SQLException e) {
                // ignored
            }
        }
    }

    @Override
    public void reset() throws SQLException {
        super.reset();
        if (filterRule != null) {
            filterRule.finishRequest(this);
            filterRule = null;
            try {
                getStatementImpl().removeLock(this);
            } catch (SQLException e) {
                // ignored
            }
        }
    }
}
