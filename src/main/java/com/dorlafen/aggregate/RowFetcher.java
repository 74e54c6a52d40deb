package com.dorlafen.aggregate;

import com.dorlafen.global.ObjectList;

/**
 * Reads sorted rows for a scrollable result set, feeding the aggregate readers of the statement
 * as it goes; keyColumns and values are given only when the rows are ordered by keys.
 */
public class RowFetcher {

    protected AggregateFunction[] readers;
    protected Object[] keyColumns;
    protected Object[] values;
    protected int mode;

    /**
     * @param readers    the aggregate readers of the statement
     * @param keyColumns the key columns of the ordering, or null
     * @param values     the value buffer of the keys, or null
     * @param mode       the fetch mode of the statement
     */
    public RowFetcher(ObjectList readers, Object[] keyColumns, Object[] values, int mode) {
        // The array is sized to the list when the fetcher is built, so reset only reaches the
        // readers present at that point.
        this.readers = new AggregateFunction[readers.size()];
        readers.copyInto(this.readers);
        // Both key arrays are kept as given, so later writes by the caller to values show through
        // here.
        this.keyColumns = keyColumns;
        this.values = values;
        this.mode = mode;
    }

    /**
     * Clears the state of every reader before the rows are read again.
     */
    public void reset() {
        for (int i = 0; i < readers.length; i++) {
            readers[i].reset();
        }
    }
}
