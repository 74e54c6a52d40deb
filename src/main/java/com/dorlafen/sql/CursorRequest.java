package com.dorlafen.sql;

import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.global.ObjectList;
import com.dorlafen.parser.ParseResult;

class CursorRequest extends BaseRecord {
    protected ColumnRef cacheKey;
    protected boolean concurrent;
    protected Boolean holdable;
    protected ObjectList sortOrder;
    protected ObjectList filter;
    protected Object extra;

    protected CursorRequest(ParseResult parseResult, ColumnRef cacheKey, Boolean holdable, ObjectList sortOrder, ObjectList filter, Object extra) {
        // 79 tags this record as a cursor request.
        this.type = 79;
        // A non-zero type on the CREATE token (set by CREATE TEMPORARY) marks the request as concurrent.
        this.concurrent = (parseResult.type != 0);
        this.cacheKey = cacheKey;
        this.holdable = holdable;
        this.sortOrder = sortOrder;
        this.filter = filter;
        this.extra = extra;
    }
}
