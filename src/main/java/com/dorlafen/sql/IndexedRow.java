package com.dorlafen.sql;

/**
 * Row buffer of a CachingCursor: every slot keeps its own row id, since buffered new rows (negative
 * ids) and file rows can follow each other in one fetch.
 */
public class IndexedRow extends Handle {

    /**
     * Slot i holds the row id of buffered row i, so the ids need not be consecutive.
     */
    public int[] rowIds;

    public IndexedRow(int fetchSize, int columnCount) {
        super(fetchSize, columnCount);
        rowIds = new int[fetchSize];
    }

    protected int getKeyAt(int i) {
        return rowIds[i];
    }

    protected void setKeyAt(int i, int rowId) {
        rowIds[i] = rowId;
    }
}
