package com.dorlafen.sql;

/**
 * The plan of an INSERT (statement code 73): the rows of values to write into the columns of the
 * table.
 */
class InsertPlan extends Plan {
    /**
     * One expression array per VALUES row, aligned with columnIndexes; null for INSERT ... SELECT,
     * whose query plan is source.joins.
     */
    protected Object[][] values;

    /**
     * The table columns (0-based) the values go to.
     */
    protected int[] columnIndexes;

    /**
     * Gives back the handle of the query of INSERT ... SELECT too.
     */
    protected void release(int id) {
        if (source != null && source.joins instanceof Plan) {
            ((Plan) source.joins).release(id);
        }
        super.release(id);
    }
}
