package com.dorlafen.sql;

import com.dorlafen.global.CompactHashMap;
import com.dorlafen.sql.common.ColumnRef;

/**
 * ALTER SEQUENCE name options, statement code 9. options maps the option keys (see
 * SequenceOptions) to their values, or is null when no option was given.
 */
class AlterSequenceStatement extends BaseRecord {
    protected ColumnRef sequenceName;
    protected CompactHashMap options;

    protected AlterSequenceStatement(ColumnRef sequenceName, CompactHashMap options) {
        type = SymbolID.ALTER_SEQUENCE;
        this.sequenceName = sequenceName;
        this.options = options;
    }
}
