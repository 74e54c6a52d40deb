/*
 * A pseudo column named "_rowid_" whose value comes from the owner record's raw bytes. getValue
 * decodes those bytes as an int and returns an Integer when the column's SQL type is 4; for any
 * other type it returns the bytes themselves.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

public class RowIdColumn extends ColumnMetaData {
    /**
     * Construct a row index pseudo column.
     */
    protected RowIdColumn(Record owner, int indexType, int precision) {
        super(owner, -1, "_rowid_", indexType, 1, precision, 0, 0, null);
        this.owner = owner;
    }

    /**
     * Returns the owner's row id, as an Integer object when the column type is 4.
     */
    public Object getValue(int type, String locale) throws SQLException {
        final byte[] temp = ((Record)this.owner).getRawBytes();
        // The type and locale arguments are not used; only this column's own SQL type decides the
        // form of the result.
        if (getSqlType() == 4) {
            return (ValueConverter.integerObject(ByteCodec.decodeInt(temp)));
        } else {
            return (temp);
        }
    }

    private RowIdColumn() {
        ;
    }

    public Object clone() {
        // Builds the copy through the private constructor and copyFrom instead of super.clone.
        RowIdColumn column = new RowIdColumn();
        column.copyFrom(this);
        return column;
    }

    public StringBuffer appendName(StringBuffer buffer) {
        return (buffer.append("_rowid_"));
    }

}
