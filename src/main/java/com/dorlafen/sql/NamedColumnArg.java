package com.dorlafen.sql;

import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.global.ObjectList;

/**
 * A named argument node (kind 188) holding an optional list of columns. A null list gives a count
 * of 0.
 */
class NamedColumnArg extends BaseRecord {
    ParameterRef column;

    String name;

    ParameterRef[] columns;

    protected NamedColumnArg(ParameterRef column, String name,
            ObjectList columns) {
        type = 188;
        this.column = column;
        this.name = name;
        if (columns != null) {
            this.columns = new ParameterRef[columns.size()];
            columns.copyInto(this.columns);
        }
    }

    protected int getColumnCount() {
        return (columns == null) ? 0 : columns.length;
    }
}
