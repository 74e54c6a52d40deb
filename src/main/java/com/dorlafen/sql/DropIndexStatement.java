package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnRef;

/**
 * DROP INDEX [IF EXISTS] [names] [OF file] ON table, statement code 4. ifExists is null without IF
 * EXISTS; indexNames and indexFile are null when not given.
 */
class DropIndexStatement extends BaseRecord
{

    protected ColumnRef table;

    /** The index file named by OF, or null. */
    protected String indexFile;

    protected ObjectList indexNames;

    protected Boolean ifExists;

    protected DropIndexStatement(ColumnRef table, String indexFile, ObjectList indexNames, Boolean ifExists)
    {
        // Statement code 4, DROP_INDEX.
        type = 4;
        this.table = table;
        this.indexFile = indexFile;
        this.indexNames = indexNames;
        // Boolean, not boolean, so a null for an absent IF EXISTS stays apart from an explicit
        // false; stored as given.
        this.ifExists = ifExists;
    }
}
