package com.dorlafen.sql;

/**
 * The plan of an INSERT (statement code 73): the rows of values to write into the columns of the
 * table.
 */
class InsertPlan extends Plan {
    /**
     * One expression array per VALUES row, aligned with columnIndexes.
     */
    protected Object[][] values;

    /**
     * The table columns (0-based) the values go to.
     */
    protected int[] columnIndexes;
}
