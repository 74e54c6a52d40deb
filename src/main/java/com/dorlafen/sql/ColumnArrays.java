package com.dorlafen.sql;

/**
 * Layout of the parts of an index key: for part i, its byte offset in the key, its width and
 * whether it sorts descending.
 */
public class ColumnArrays {

    public boolean[] flags;

    public int[] positions;

    public int[] sizes;

    /**
     * Entry i of all three arrays describes key part i. The arrays are stored as given, not
     * copied.
     */
    public ColumnArrays(boolean[] flags, int[] positions, int[] sizes) {
        this.flags = flags;
        this.positions = positions;
        this.sizes = sizes;
    }
}
