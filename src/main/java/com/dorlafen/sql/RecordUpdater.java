/*
 * Keeps a set of index files in step with row changes and can rewrite index stores from rows held
 * in memory. Each change first opens one scan per distinct index store. For every index it then
 * loads the row into the shared journal cursor, tests the index filter, evaluates the key, and
 * passes the key to the index file under that file's lock. insertRecord and updateRecord apply
 * opposite index operations, and when one index fails they run the other operation on the indexes
 * already done. applyUpdates writes the in-memory index files back to their stores.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.LockHandle;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StorageFile;

import java.sql.SQLException;

public class RecordUpdater extends AbstractFileCache {

    /**
     * One store per slot, addressed by the same slot numbers as rows; close closes each store and
     * clears its slot.
     */
    protected RandomAccessStore[] cursors;

    public StorageFile[] indexTables;

    /**
     * Index files per slot, written out by applyUpdates; the first entry of a slot chooses how
     * that slot is written.
     */
    public transient IndexFile[][] rows;

    // index files kept up to date on every record change
    protected ObjectList pendingRows;

    /**
     * Must be assigned before any row change, because addToIndex and updateInIndex lock on it and
     * locking on null throws NullPointerException.
     */
    public ByteRowCursor journal;

    public RecordUpdater() {
        this.pendingRows = new ObjectList(20);
        this.journal = null;
        this.cursors = null;
        this.indexTables = null;
        this.rows = null;
    }

    /**
     * rows is dropped first. indexTables is cleared only when cursors was set, and because cursors
     * becomes null a second call does nothing more.
     */
    public synchronized void close() throws SQLException {
        this.rows = null;
        if (cursors != null) {
            for (int i = 0; i < this.cursors.length; i++) {
                if (cursors[i] != null) {
                    this.cursors[i].close();
                    this.cursors[i] = null;
                }
            }
            this.cursors = null;
            this.indexTables = null;
        }
    }

    /**
     * Each value in tables is a slot number into both rows and cursors. A slot with no index files
     * is skipped, and any other slot's store is cut to zero length first. A null first entry fails
     * instanceof and leaves that store empty.
     */
    public final void applyUpdates(int[] tables, int locks, String codePage) throws SQLException {
        for (int i = 0; i < tables.length; i++) {
            final int value = tables[i];
            if (this.rows[value].length > 0) {
                this.cursors[value].truncate(0L);
                if (this.rows[value][0] instanceof IndexFile) {
                    this.cursors[value].truncate(0L);
                    // When the first entry has a string value under codePage, createPages writes
                    // every entry of the slot; otherwise only the first entry is written, using
                    // its own page number, record count and column id.
                    if (rows[value][0].getStringValue(codePage) != null) {
                        IndexFile.createPages(this.cursors[value], false, this.rows[value], codePage);
                    } else {
                        IndexFile.writePage(this.rows[value][0].pageNumber, this.cursors[value],
                                false, this.rows[value][0], false, this.rows[value][0].recordCount,
                                this.rows[value][0].columnId, codePage);
                    }
                }
            }
        }
    }

    // Opens one scan per distinct index store; releases all opened ones if any fails.
    private LockHandle[] prepareStatements(ObjectList indices, int lockMode) throws SQLException {
        final LockHandle[] handles = new LockHandle[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            final RandomAccessStore store = ((IndexBase)indices.get(i)).getIndex();
            // Looks for an earlier slot that already has a scan on the same store, compared by
            // reference. For stores A, B, A, scans open at slots 0 and 1 and slot 2 stays null, so
            // a shared store is scanned once.
            int j = 0;
            while (j < i) {
                if (handles[j] != null
                        && store == (((IndexBase)indices.get(j)).getIndex()))
                    break;
                j++;
            }

            // j reaches i only when no earlier open scan uses this store.
            if (j == i) {
                try {
                    handles[i] = ((IndexBase)indices.get(i)).openScan(false, lockMode);
                } catch (SQLException ex) {
                    // Releases the scans opened so far before rethrowing, so a failed open leaves
                    // none of them held.
                    LockHandle.releaseAll(handles);
                    throw ex;
                }
            }
        }
        return handles;
    }

    /**
     * Applies the change to every pending index file.
     */
    public void insertRecord(int row, byte[] bytes, int type, int precision, int length,
            int lockMode, String locale) throws SQLException {
        insertRecordsInto(row, this.pendingRows, bytes, type, precision, length, lockMode,
                locale);
    }

    private synchronized void insertRecordsInto(int row, ObjectList indices, byte[] bytes,
            int type, int precision, int length, int lockMode, String locale)
                    throws SQLException {
        final LockHandle[] handles = prepareStatements(indices, lockMode);
        // i counts the indexes already changed. After a failure only indexes 0 to i-1 are
        // reversed; the index that failed is not. For example, a failure at index 2 reverses 0 and
        // 1.
        int i = 0;
        try {
            while (i < indices.size()) {
                updateInIndex((IndexFile)indices.get(i), row, bytes, type, precision, length,
                        locale);
                i += 1;
            }
        } catch (SQLException ex) {
            // undo the index files already changed
            SQLException error = ex;
            // Each error raised while reversing is chained after the previous one with
            // setNextException, so ex is thrown with the whole chain attached.
            for (int j = 0; j < i; j++) {
                try {
                    addToIndex((IndexFile)indices.get(j), row, bytes, type, precision, length,
                            locale);
                } catch (SQLException e) {
                    error.setNextException(e);
                    error = e;
                }
            }
            throw ex;
        } finally {
            // Scans are released on success and on failure alike.
            LockHandle.releaseAll(handles);
        }
    }

    /**
     * Takes lockMode before length, the reverse of insertRecord's parameter order.
     */
    public void updateRecord(int row, byte[] bytes, int type, int precision, int lockMode,
            int length, String locale) throws SQLException {
        updateRecordsIn(this.pendingRows, row, bytes, type, precision, lockMode, length,
                locale);
    }

    private synchronized void updateRecordsIn(ObjectList indexTables, int row, byte[] bytes,
            int type, int precision, int lockMode, int length, String locale)
                    throws SQLException {
        // Mirror of insertRecordsInto: addToIndex applies the change and updateInIndex reverses it
        // for indexes already done.
        final LockHandle[] handles = prepareStatements(indexTables, lockMode);
        int i = 0;
        try {
            while (i < indexTables.size()) {
                addToIndex((IndexFile)indexTables.get(i), row, bytes, type, precision, length,
                        locale);
                i += 1;
            }
        } catch (SQLException ex) {
            // undo the index files already changed
            SQLException error = ex;
            for (int j = 0; j < i; j++) {
                try {
                    updateInIndex((IndexFile)indexTables.get(j), row, bytes, type, precision,
                            length, locale);
                } catch (SQLException e) {
                    error.setNextException(e);
                    error = e;
                }
            }
            throw ex;
        } finally {
            LockHandle.releaseAll(handles);
        }

    }

    public void updateRecordAndIndex(int row, byte[] updates, int updateType,
            int updatePrecision, byte[] indices, int indexType, int indexLength,
            int lockMode, int length, String locale) throws SQLException {
        updateRecordsAndIndex(this.pendingRows, row, updates, updateType, updatePrecision,
                indices, indexType, indexLength, lockMode, length, locale);
    }

    /**
     * For each index the old row bytes go through updateInIndex and then the new bytes through
     * addToIndex. No reversal step is run here, so a failure ends the loop with the earlier
     * indexes already changed.
     */
    public synchronized void updateRecordsAndIndex(ObjectList indexFiles, int row, byte[] updates,
            int updateType, int updatePrecision, byte[] indices, int indexType,
            int indexLength, int lockMode, int length, String locale)
                    throws SQLException {
        final LockHandle[] handles = prepareStatements(indexFiles, lockMode);
        try {
            for (int i = 0; i < indexFiles.size(); i++) {
                updateRecordAndIndexEntry((IndexFile)indexFiles.get(i), row, updates, updateType,
                        updatePrecision, indices, indexType, indexLength, length, locale);
            }
        } finally {
            LockHandle.releaseAll(handles);
        }
    }

    /**
     * Returns false without touching the index when the filter rejects the row. setRow, the filter
     * test and key evaluation share one lock on the journal, so no other thread can load a
     * different row between them. The index file is then locked for checkValue and for flushing
     * its tree.
     */
    private boolean addToIndex(IndexFile indexFile, int row, byte[] updates, int updateType,
            int updatePrecision, int updateLength, String locale) throws SQLException {
        final Object filter = indexFile.filter;
        Object key;
        synchronized (this.journal) {
            this.journal.setRow(row, updates, updateType, updatePrecision);
            if (filter != null && !ExprFactory.accepts(filter, updateLength, locale))
                return false;
            key = ExprFactory.evaluate(indexFile.value, updateLength, locale);
        }

        boolean result;
        synchronized (indexFile) {
            result = indexFile.checkValue(key, row, locale);
            indexFile.tree.flushDirty();
        }

        return result;
    }

    /**
     * Same steps as addToIndex, except that the key goes to checkMatch.
     */
    private boolean updateInIndex(IndexFile indexFile, int row, byte[] updates, int updateType,
            int updatePrecision, int updateLength, String locale) throws SQLException {
        final Object filter = indexFile.filter;
        Object key;
        synchronized (this.journal) {
            this.journal.setRow(row, updates, updateType, updatePrecision);
            if (filter != null && !ExprFactory.accepts(filter, updateLength, locale))
                return false;
            key = ExprFactory.evaluate(indexFile.value, updateLength, locale);
        }

        boolean result;
        synchronized (indexFile) {
            result = indexFile.checkMatch(key, row, locale);
            indexFile.tree.flushDirty();
        }

        return result;
    }

    private void updateRecordAndIndexEntry(IndexFile indexFile, int row, byte[] updates,
            int updateType, int updatePrecision, byte[] indices, int indexType,
            int indexLength, int length, String locale) throws SQLException {
        try {
            updateInIndex(indexFile, row, updates, updateType, updatePrecision, length,
                    locale);
            // Order matters: the updates bytes are handled before the indices bytes for the same
            // index.
            addToIndex(indexFile, row, indices, indexType, indexLength, length, locale);
        } catch (SQLException ex) {
            // Any failure is rethrown as a new SQLException carrying the row number and code
            // 143360, with the original chained after it.
            final SQLException e = SQLState.SQLException("Failed to update Record " + row
                    + " because of corrupted index file:" + ex.getMessage(),
                    143360);
            e.setNextException(ex);
            throw e;
        }
    }

}
