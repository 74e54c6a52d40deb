package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;

/**
 * DROP SEQUENCE [IF EXISTS] sequence, record type 11. ifExists is null without IF EXISTS.
 */
class DropSequenceStatement extends BaseRecord {
    protected ColumnRef sequence;
    protected Boolean ifExists;

    protected DropSequenceStatement(ColumnRef sequence, Boolean ifExists) {
        this.type = 11;
        this.sequence = sequence;
        // A Boolean keeps the missing clause (null) apart from false.
        this.ifExists = ifExists;
    }
}
