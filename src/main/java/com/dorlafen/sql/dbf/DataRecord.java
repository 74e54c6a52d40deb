/*
 * Pairs a named column with an index and a default SQL type, and turns values into index key bytes
 * by passing them to that index.
 */
package com.dorlafen.sql.dbf;

import java.sql.SQLException;
import java.sql.Types;

class DataRecord {

    /**
     * @return column Name
     */
    public String getColumnName() {
        return columnName;
    }

    DbfIndex table;
    int defaultType;
    private String columnName;

    protected DataRecord(DbfIndex index, int targetType, String columnName) {
        this.table = index;
        this.defaultType = targetType;
        this.columnName = columnName;
    }

    protected byte[] encode(int type, Object value, String charset) throws SQLException {
        // When the caller passes Types.NULL as the type, the type given at construction is used in
        // its place before calculateKey is called.
        if (type == Types.NULL)
            type = defaultType;
        return table.calculateKey(type, value, charset);
    }

}
