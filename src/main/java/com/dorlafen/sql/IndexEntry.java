package com.dorlafen.sql;

/**
 * A pending row change of a StorageEngine table, the IntRowIdTableBase twin of KeyedRecord: the row id of
 * the change, the table it belongs to and, in kind, the statement code (73 insert, 76 update, 77
 * delete, -77 insert of a buffered row).
 */
abstract class IndexEntry extends BindingSlot {

    /**
     * The row id the pending change applies to.
     */
    public int indexId;

    public StorageEngine owner;
}
