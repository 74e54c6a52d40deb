package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnRef;

/**
 * Record wrapping a result-set expression with its scrollable and output flags.
 */
class ResultSetParameter extends BaseRecord {
    protected ColumnRef baseInfo;
    protected boolean hasOutput;
    protected boolean scrollable;
    protected ObjectList dataHolder;
    protected ExpressionNode statement;

    protected ResultSetParameter(com.dorlafen.parser.ParseResult pr, ColumnRef baseInfo, ObjectList dataHolder, ExpressionNode statement) {
         switch (pr.symbolId) {
            // Falls through on purpose: code 199 sets hasOutput and also gets type 12.
            case 199: hasOutput = true;
            // For any other code the type stays at its default.
            case 79: this.type = 12; break;
         }
         this.scrollable = pr.type != 0;
         this.baseInfo = baseInfo;
         this.dataHolder = dataHolder;
         this.statement = statement;
     }
}
