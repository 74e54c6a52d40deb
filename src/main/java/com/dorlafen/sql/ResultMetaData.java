/*
 * Declares what a result's layout answers: column count, per-column type, width and offset, name
 * lookups, flags, name, row count and its DbfCursor data.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

public interface ResultMetaData {
    int getColumnCount();
    int getTypeAt(int ctype);

    int findColumnIndex(String lowerName);

    int lookupColumn(String name);

    int getFlags();

    String getName();

    int getRowCount();

    int getWidth(int index);

    int getOffset(int index);

    DbfCursor getResultData() throws SQLException;
}
