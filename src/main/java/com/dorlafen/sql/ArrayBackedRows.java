/*
 * Holds the null flags and snapshot values of a SelectHandle, a caller-supplied row array, a row
 * limit and a fetch size. releaseArrays drops all three array references, and finalize calls it
 * when the object is collected.
 */
package com.dorlafen.sql;

abstract class ArrayBackedRows {
    protected transient boolean[] flags;
    protected transient Object[] values = null;
    protected Object[] data = null;

    protected transient int rowLimit;
    /** fetch size; 10 when the given size is not positive */
    protected transient int chunkSize;

    protected transient int cursor;
    protected transient int position;
    transient short status;

    protected ArrayBackedRows(SelectHandle result, Object[] values1, int limit, int fetchSize) {
        this.flags = result.nullFlags;
        this.values = result.snapshot;
        this.data = values1;
        this.rowLimit = limit;
        this.chunkSize = fetchSize > 0 ? fetchSize : 10;
    }

    protected void finalize() {
        releaseArrays();
    }

    protected void releaseArrays() {
        this.flags = null;
        this.values = null;
        this.data = null;
    }
}
