package com.dorlafen.sql;

/**
 * The plan of an UPDATE (statement code 76): the rows of the WHERE clause get the values of the
 * SET list.
 */
class UpdatePlan extends Plan {
    protected FilterState whereClause;

    /**
     * The SET expressions, aligned with columnIndexes.
     */
    protected Object[] values;

    /**
     * The table columns (0-based) the values go to.
     */
    protected int[] columnIndexes;

    /**
     * For a value that is a subquery giving several columns ((a, b) = (SELECT x, y ...)): the
     * column of its first row the value is; -1 for another value.
     */
    protected int[] rowColumns;
}
