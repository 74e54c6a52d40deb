package com.dorlafen.sql;

/**
 * The WHERE clause of a plan, bound to the plan's tables.
 */
class FilterState extends Plan {
    /**
     * The AND terms of the condition; a row qualifies when every term is true. Null without WHERE.
     */
    protected Object[] conditions;

    /**
     * The parameter markers of the condition, or null when it has none.
     */
    protected Object[] params;

    /**
     * The index ranges per table, [table][range]; a null range reads the whole table.
     */
    protected Object[][] ranges;

    /**
     * The order the rows are wanted in (the plan's OrderSpec), or null when any order will do.
     */
    protected Object ordering;

    /**
     * The fetch size the rows of the first table are read with, 0 when none was given.
     */
    protected int fetchSize;

    protected FilterState(Object[] conditions, Object[] params, int tableCount, Object ordering) {
        // fetchSize is not set here, so it starts at 0, meaning none was given.
        this.conditions = conditions;
        this.params = params;
        // Each table starts with a single null range, so every table is read whole until a range
        // is set.
        this.ranges = new Object[tableCount][1];
        this.ordering = ordering;
    }
}
