package com.dorlafen.sql;

import com.dorlafen.global.CompactHashMap;
import com.dorlafen.sql.common.ColumnRef;

/**
 * CREATE SEQUENCE [IF NOT EXISTS] name options, statement code 10. A null ifNotExists means the
 * clause was not given; attributes maps the option keys (see SequenceOptions) to their values, or
 * is null when no option was given.
 */
class CreateSequenceStatement extends BaseRecord {

    protected ColumnRef    name;
    protected Boolean          ifNotExists;
    protected CompactHashMap attributes;

    protected CreateSequenceStatement(ColumnRef name, Boolean ifNotExists,
                         CompactHashMap attributes) {

        // The fields are stored as given. attributes is not copied, so later changes to that map
        // show through this record.
        type = 10;
        this.name             = name;
        this.ifNotExists        = ifNotExists;
        this.attributes        = attributes;
    }
}
