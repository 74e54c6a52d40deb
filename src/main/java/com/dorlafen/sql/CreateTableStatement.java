package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.global.ObjectList;
import com.dorlafen.parser.ParseResult;

/**
 * CREATE [TEMPORARY] TABLE [IF NOT EXISTS] table [(columns, constraints)] [AS query | AS ?],
 * statement code 79. ifNotExists is null without IF NOT EXISTS; columns holds the ColumnDefs and
 * constraints the ConstraintSpecs of the element list (each null when there are none); asSource
 * is the ExpressionNode of AS query, the ParameterRef of AS ?, or null.
 */
class CreateTableStatement extends BaseRecord {
    protected ColumnRef table;
    protected boolean temporary;
    protected Boolean ifNotExists;
    protected ObjectList columns;
    protected ObjectList constraints;
    protected Object asSource;

    /**
     * parseResult is read only for its type; the CREATE token itself is not kept.
     */
    protected CreateTableStatement(ParseResult parseResult, ColumnRef table, Boolean ifNotExists, ObjectList columns, ObjectList constraints, Object asSource) {
        // Statement code 79, CREATE.
        this.type = 79;
        // A non-zero type on the CREATE token (set by CREATE TEMPORARY) marks the table as temporary.
        this.temporary = (parseResult.type != 0);
        this.table = table;
        this.ifNotExists = ifNotExists;
        this.columns = columns;
        this.constraints = constraints;
        // asSource stays untyped because it is a query node, a parameter reference or null, so
        // users must test its class.
        this.asSource = asSource;
    }
}
