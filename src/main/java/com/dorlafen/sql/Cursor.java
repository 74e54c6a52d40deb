package com.dorlafen.sql;

import java.sql.SQLException;

/**
 * A row source that column metadata reads its values from: ColumnMetaData.getValue asks its
 * owner for the value of the column in the current row.
 */
public interface Cursor {

    /**
     * The value of column in the current row.
     *
     * @param options the format option bits of the connection
     * @param charset the charset of the data
     */
    Object getValue(ColumnMetaData column, int options, String charset) throws SQLException;

    /**
     * Implementations may return a row number rather than a count: RowMark answers RECNO() through
     * this method.
     */
    int getRowCount() throws SQLException;

    /**
     * Moves on to the next row; false when there is none.
     */
    boolean next() throws SQLException;
}
