package com.dorlafen.sql;

import com.dorlafen.global.ObjectList;
import com.dorlafen.sql.common.ColumnRef;

class CallContext extends BaseRecord
{

    protected ColumnRef owner;

    protected String name;

    protected ObjectList definition;

    protected Boolean unique;

    protected CallContext(ColumnRef columnref, String s, ObjectList objectlist, Boolean boolean1)
    {
        // Kind 4 identifies this record type.
        type = 4;
        owner = columnref;
        name = s;
        definition = objectlist;
        unique = boolean1;
    }
}
