/*
 * Holds per-statement column values, null flags, a type map and buffers on top of a ColumnHolder
 * tied to a statement; release drops them all.
 */
package com.dorlafen.sql;

/**
 * <code>SelectHandle</code> holds the values, null flags and buffers of a statement.
 */
class SelectHandle extends ColumnHolder {
    protected KeyedCursor metadata;

    protected com.dorlafen.global.IntHashMap sqlTypes;
    
    protected Object[] values;
    
    protected transient boolean[] nullFlags;
    
    protected com.dorlafen.global.ObjectList extraData;

    protected transient Object[] snapshot = null;

    protected com.dorlafen.global.AbstractObjectList buffer = new com.dorlafen.global.CircularLinkedList();

    /**
     * Builds a handle for the same owning statement as d; none of d's fields are copied.
     */
    protected SelectHandle(ColumnHolder d) {
        this(d.owner);
    }
    
    protected SelectHandle(StatementBase definingStatement) {
        super(definingStatement);
    }

    protected void release(int statementType) {
        super.release(statementType);
        sqlTypes = null;
        values = null;
        nullFlags = null;
        extraData = null;
        snapshot = null;
        buffer = null;
    }

}
