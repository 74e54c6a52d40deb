/*
 * A fixed grid of row values and per-column null flags, sized rows by columns at construction.
 * Optional CachedValueRow listeners are told when rows are cleared, and SQL warnings are kept as a
 * chain.
 */
package com.dorlafen.sql;

import java.sql.SQLWarning;

public abstract class ResultTable {
    public transient boolean deleted = false;
    public int rowCount;
    public int columnCount;
    public int currentRow;
    public int validRows;
    public Object[][] data = null;
    public boolean[][] nullFlags = null;
    protected CachedValueRow listeners[];
    private SQLWarning warnings = null;

    public ResultTable(int rows, int cols) {
        this.rowCount = rows;
        this.columnCount = cols;
        this.nullFlags = new boolean[rows][cols];
        this.data = new Object[rows][cols];
    }

    /** Clear the null flags of cached rows and invalidate them in the listeners. */
    public void clearRows(int currentRow, int rowCount) {
        // The parameters shadow the fields of the same names. Rows currentRow to currentRow +
        // rowCount - 1 are cleared, so 4 and 3 give rows 4, 5, 6; data values stay, and a count of
        // zero or less clears nothing.
        if (rowCount == 1) {
            for (int i = 0; i < columnCount; i++) {
                this.nullFlags[currentRow][i] = false;
            }
            if (listeners != null) {
                for (int l = 0; l < listeners.length; l++)
                    listeners[l].invalidate(currentRow);
            }
        } else {
            int end = rowCount + currentRow;
            for (int r = currentRow; r < end; r++) {
                for (int i = 0; i < columnCount; i++) {
                    this.nullFlags[r][i] = false;
                }
            }
            if (listeners != null) {
                for (int r = currentRow; r < end; r++)
                    for (int l = 0; l < listeners.length; l++)
                        listeners[l].invalidate(r);
            }
        }
    }

    protected SQLWarning getWarnings() {
        return warnings;
    }

    public void addWarning(SQLWarning w) {
        // Later warnings are appended to the end of the chain through setNextWarning.
        if (warnings == null)
            warnings = w;
        else
            warnings.setNextWarning(w);
    }

    protected void clearWarnings() {
        warnings = null;
    }

    protected void reset() {
        // Clears state but keeps data, nullFlags and the grid size.
        warnings = null;
        listeners = null;
        validRows = 0;
        deleted = false;
    }
}
