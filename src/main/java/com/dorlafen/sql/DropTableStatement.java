package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * DROP TABLE [IF EXISTS] table, statement code 78. ifExists is null without IF EXISTS.
 */
class DropTableStatement extends BaseRecord {
    protected ColumnRef table;
    protected Boolean ifExists;

    protected DropTableStatement(ColumnRef table, Boolean ifExists) {
        // Type code that marks this record kind.
        type = 78;
        this.table = table;
        // A Boolean keeps an absent IF EXISTS (null) apart from false.
        this.ifExists = ifExists;
    }
}
