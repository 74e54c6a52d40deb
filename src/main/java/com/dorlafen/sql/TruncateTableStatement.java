package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * TRUNCATE TABLE [IF EXISTS] table, statement code 80. ifExists is null without IF EXISTS.
 */
class TruncateTableStatement extends BaseRecord {
    protected ColumnRef table;
    /**
     * Either the flag given with IF EXISTS or null without the clause, so unboxing it needs a null
     * check first.
     */
    protected Boolean ifExists;

    protected TruncateTableStatement(ColumnRef table, Boolean ifExists) {
        // Statement code 80, TRUNCATE.
        type = 80;
        this.table = table;
        this.ifExists = ifExists;
    }

}
