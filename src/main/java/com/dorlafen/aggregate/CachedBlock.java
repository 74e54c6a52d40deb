package com.dorlafen.aggregate;

/**
 * This holds one block of cached rows. index selects the current row for valueAt.
 */
public class CachedBlock {
    public int index = 0;
    public byte[][] byteRows;
    public Object[][] objectRows;

    /**
     * A block with no rows yet (no value set) gives null.
     */
    public Object valueAt(int ignoreCase) {
        return objectRows == null ? null : objectRows[index][ignoreCase];
    }

    public void clear() {
        byteRows = null;
        objectRows = null;
    }

    /**
     * Dropping the references lets the row arrays be released as soon as possible.
     */
    protected void finalize() {
        clear();
    }
}
