package com.dorlafen.sql;

import com.dorlafen.parser.ParseResult;
import com.dorlafen.sql.common.ColumnRef;

/**
 * CREATE [TEMPORARY] INDEX [IF NOT EXISTS] names [OF file] ON table (keys), statement code 3. The
 * field names are the ones the dispatcher reads.
 */
class CreateIndexStatement extends BaseRecord {
    protected ColumnRef table;
    /** The index file named by OF, or null. */
    protected String tableType;
    protected Boolean ifNotExists;
    /** TRUE for CREATE TEMPORARY INDEX, else null. */
    protected Boolean virtual;
    /** One descriptor per index key, carrying the index name. */
    protected ColumnDescriptor[] columns;

    /**
     * head is the CREATE token; TEMPORARY sets its type to 1.
     */
    protected CreateIndexStatement(ColumnRef table, String tableType, Boolean ifNotExists, Object head,
            ColumnDescriptor[] columns) {
        type = SymbolID.CREATE_INDEX;
        this.table = table;
        this.tableType = tableType;
        this.ifNotExists = ifNotExists;
        // Any non-zero type on head counts as TEMPORARY, and the field is TRUE or null, never
        // FALSE. head must be a ParseResult, or the cast fails.
        this.virtual = ((ParseResult) head).type != 0 ? Boolean.TRUE : null;
        this.columns = columns;
    }
}
