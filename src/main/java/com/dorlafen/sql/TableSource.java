package com.dorlafen.sql;

/**
 * The tables a plan reads or writes.
 */
class TableSource {
    /**
     * The open table cursors (Records), in FROM order; the same cursors the plan's handle closes.
     */
    protected Object[] tables;

    /**
     * For a SELECT the FROM items (Records and JoinQuerys, crossed in this order); null for
     * INSERT, UPDATE and DELETE, whose plans keep their own parts.
     */
    protected Object joins;

    /**
     * Both arguments are stored as given, without copying the array.
     */
    protected TableSource(Object[] tables, Object joins) {
        this.tables = tables;
        this.joins = joins;
    }
}
