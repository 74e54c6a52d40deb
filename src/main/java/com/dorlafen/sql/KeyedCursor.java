package com.dorlafen.sql;

/**
 * The columns of a statement whose rows come from the cursors of its subqueries (keySpec.subquery).
 */
class KeyedCursor {
    /**
     * Both fields are protected and set from outside; this class reads neither.
     */
    protected Object[] columns;
    protected BaseRecord keySpec;
}
