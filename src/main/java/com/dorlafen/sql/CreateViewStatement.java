package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnRef;

/**
 * CREATE [OR REPLACE] [TEMPORARY] VIEW view [(columns)] AS query, statement code 12. statement is
 * the query; columnNames is null without a column list.
 */
class CreateViewStatement extends BaseRecord {
    protected ColumnRef view;
    protected boolean orReplace;
    protected boolean temporary;
    protected ObjectList columnNames;
    protected ExpressionNode statement;

    /**
     * pr is the CREATE (79) or CREATE_OR_REPLACE (199) token; TEMPORARY sets its type to 1.
     */
    protected CreateViewStatement(com.dorlafen.parser.ParseResult pr, ColumnRef view, ObjectList columnNames, ExpressionNode statement) {
         // orReplace is set only for 199; with code 79 it stays false.
         switch (pr.symbolId) {
            // Falls through on purpose: code 199 sets orReplace and also gets type 12.
            case 199: orReplace = true;
            // For any other code the type stays at its default.
            case 79: this.type = 12; break;
         }
         // Read whichever case matched: any non-zero token type means TEMPORARY, for both CREATE
         // and CREATE OR REPLACE.
         this.temporary = pr.type != 0;
         this.view = view;
         this.columnNames = columnNames;
         this.statement = statement;
     }
}
