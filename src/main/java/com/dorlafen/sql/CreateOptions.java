package com.dorlafen.sql;

import com.dorlafen.global.CompactHashMap;
import com.dorlafen.sql.common.ColumnRef;

/**
 * Type 10 marks this record kind. A null ifExists means the clause was not given.
 */
class CreateOptions extends BaseRecord {

    protected ColumnRef    name;
    protected Boolean          ifExists;
    protected CompactHashMap attributes;

    protected CreateOptions(ColumnRef name, Boolean ifExists,
                         CompactHashMap attributes) {

        type = 10;
        this.name             = name;
        this.ifExists        = ifExists;
        this.attributes        = attributes;
    }
}
