package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * DROP VIEW [IF EXISTS] view, statement code 13. ifExists is null without IF EXISTS.
 */
class DropViewStatement extends BaseRecord {
    protected ColumnRef view;
    protected Boolean ifExists;

    protected DropViewStatement(ColumnRef view, Boolean ifExists) {
        // Type code that marks this record kind.
        type = 13;
        this.view = view;
        // Boolean, so null can mark IF EXISTS as not given, apart from false.
        this.ifExists = ifExists;
    }
}
