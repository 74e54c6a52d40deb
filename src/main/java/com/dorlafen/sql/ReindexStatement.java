package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * REINDEX [names] ON table, statement code 146. indexNames is null when no name was given.
 */
class ReindexStatement extends BaseRecord
{
    protected ColumnRef table;
    protected com.dorlafen.global.ObjectList indexNames;

    /**
     * Both references are stored as given. A null indexNames is kept as null.
     */
    protected ReindexStatement(ColumnRef table, com.dorlafen.global.ObjectList indexNames)
    {
        type = 146;
        this.table = table;
        this.indexNames = indexNames;
    }
}
