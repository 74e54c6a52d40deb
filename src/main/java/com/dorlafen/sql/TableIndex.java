/*
 * Holds rows as Object[] arrays addressed by column name and reads cells converted under the
 * database locale. Lookups build a hash index for a column on first use, keyed by the string form
 * of each value. A stored id that is not negative is a single row. A negative id other than
 * Integer.MIN_VALUE is the rowMap key of a list of rows that share a value, and Integer.MIN_VALUE
 * means no row. sortBy reorders the rows and drops every index, because stored row positions are
 * no longer valid.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.CompactHashMap;
import com.dorlafen.global.IntHashMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

/**
 * In-memory table of rows with lazily built per-column lookup indexes.
 */
public class TableIndex {

    private String locale;
    private String tableName;
    private String[] columnNames;
    /**
     * Maps each column name to its position; findColumn treats a negative result as an unknown
     * name.
     */
    private IntHashMap columnIndex;
    /**
     * Each element is an Object[] row; the list passed to the constructor is used as is.
     */
    private ObjectList rowStore;

    private int findColumn(String columnName) throws SQLException {
        // An unknown column raises an SQLException with code 213249.
        final int code = this.columnIndex.get(columnName);
        if (code >= 0) {
            return code;
        }
        throw SQLState.SQLException("Table " + tableName + " has not column " + columnName,
                213249);
    }

    // Negative ids key the row lists of values that occur in more than one row.
    private int nextTempId() {
        // The counter starts at -1 and is decremented before it is returned, so ids run -2, -3 and
        // so on, and -1 is never handed out.
        synchronized (rowMap) {
            tempIdCounter -= 1;
            return tempIdCounter;
        }
    }

    private transient int tempIdCounter = -1;


    /**
     * Creates a table index.
     * 
     * @param tableName
     *            table name
     * @param columnNames
     *            column names
     * @param rows
     *            row data, each row an Object[]; an empty list is used when null
     * @param dbLocale
     *            database locale, can be null
     */
    public TableIndex(String tableName, String[] columnNames, ObjectList rows, String dbLocale) {
        this.tableName = tableName;
        this.columnNames = columnNames;
        this.columnIndex = new IntHashMap(20, true);
        for (int i = 0; i < columnNames.length; i++) {
            this.columnIndex.put(columnNames[i], i);
        }
        // A null list becomes an empty one, so lookups on it find nothing.
        this.rowStore = rows == null ? new ObjectList() : rows;
        this.locale = dbLocale;
    }

    public void sortBy(String[] columns) throws SQLException {
        final int[] cs = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            cs[i] = findColumn(columns[i]);
        }
        this.rowStore.sort(cs, locale);
        // Row positions change with the sort, so every column index must be rebuilt on the next
        // lookup.
        this.indexes = null;
    }

    private Object[] getRow(int rowIndex) throws SQLException {
        return ((Object[])this.rowStore.get(rowIndex));
    }

    private Object getValue(int rowIndex, int columnIndex) throws SQLException {
        return (getRow(rowIndex)[columnIndex]);
    }

    public int getInt(int rowIndex, String columnName) throws SQLException {
        return ValueConverter.toInt(getValue(rowIndex, findColumn(columnName)), locale);
    }

    public short getShort(int rowIndex, String columnName) throws SQLException {
        return (ValueConverter.toShort(getValue(rowIndex, findColumn(columnName)), locale));
    }

    public String getString(int rowIndex, String columnName) throws SQLException {
        return ValueConverter.toStringValue(getValue(rowIndex, findColumn(columnName)), locale);
    }

    private synchronized void addIndexEntry(IntHashMap index, Object key, int rowId) throws SQLException {
        // The code treats Integer.MIN_VALUE from get as no entry, so the row is stored directly. A
        // value that is not negative is turned into a two-row list under a new negative id, and
        // any other negative id gets the row appended. For example rows 0, 3 and 5 with key "x"
        // give 0, then {0,3} under -2, then {0,3,5}.
        final int originalValue = index.get(key);
        if (originalValue < 0) {
            if (originalValue > Integer.MIN_VALUE) {
                int[] rows = (int[])this.rowMap.get(originalValue);
                rows = ArrayUtil.appendToArray(rows, rowId);
                this.rowMap.put(originalValue, rows);
            } else {
                index.put(key, rowId);
            }
        } else {
            final int[] rows = new int[] {originalValue, rowId};
            final int newId = nextTempId();
            rowMap.put(newId, rows);
            index.put(key, newId);
        }
    }

    private Object toKey(Object value) throws SQLException {
        // Values that convert to the same string under the locale share one index entry.
        return (ValueConverter.toStringValue(value, locale));
    }

    private synchronized int lookupRow(String columnName, Object key) throws SQLException {
        final int indexOfColumn = findColumn(columnName);
        // Per-column indexes are built on first lookup and kept until the next sort. Rows added
        // afterwards are not reflected in an index built earlier.
        if (this.indexes == null) {
            this.indexes = new IntHashMap[this.columnNames.length];
        }
        IntHashMap index = this.indexes[indexOfColumn];
        if (index == null) {
            // Sized at 1.5 times the row count, then filled with every row in ascending order, so
            // each shared list is sorted by row.
            index = new IntHashMap(this.rowStore.size() * 3 / 2, true);
            this.indexes[indexOfColumn] = index;
            for (int i = 0; i < this.rowStore.size(); i++) {
                addIndexEntry(index, toKey(getValue(i, indexOfColumn)), i);
            }
        }
        // The lookup key is converted the same way as the stored values.
        return index.get(toKey(key));
    }

    public int[] findRows(String columnName, Object key) throws SQLException {
        final int row = lookupRow(columnName, key);
        if (row < 0) {
            if (row > Integer.MIN_VALUE) {
                // Returns the array held in rowMap itself, not a copy.
                return ((int[])this.rowMap.get(row));
            } else {
                return ProtocolConstants.EMPTY_INTS;
            }
        } else {
            return new int[] {row};
        }

    }

    public int findRow(String columnName, Object key) throws SQLException {
        final int row = lookupRow(columnName, key);
        // For a shared value the first listed row, which is the lowest row number, is returned. A
        // missing value passes Integer.MIN_VALUE through, and a single row is returned as found.
        if (row < 0 && row > Integer.MIN_VALUE) {
            return ((int[])this.rowMap.get(row))[0];
        } else {
            return row;
        }
    }

    private boolean matches(int row, int column, Object key) throws SQLException {
        // Only a result identical to Boolean.TRUE counts as a match; any other result, null
        // included, is a miss.
        return ExprFactory.compare(37, getValue(row, column), key,
                8, locale) == Boolean.TRUE;
    }

    public int findRowMatching(String columnName, Object key, String columnName1,
            Object key1) throws SQLException {
        // The first column is found through its index, and the second column is compared row by
        // row among the candidates. It returns Integer.MIN_VALUE when the first key is absent and
        // -1 when there are candidates but none match.
        final int row = lookupRow(columnName, key);
        if (row < 0) {
            if (row > Integer.MIN_VALUE) {
                final int[] rows = (int[])this.rowMap.get(row);
                final int column1 = findColumn(columnName1);
                for (int i = 0; i < rows.length; i++) {
                    if (matches(rows[i], column1, key1)) {
                        return rows[i];
                    }
                }

            } else {
                return row;
            }
        } else {
            final int column1 = findColumn(columnName1);
            if (matches(row, column1, key1)) {
                return row;
            }
        }
        return -1;
    }

    public int findRowMatchingBoth(String columnName, Object key, String columnName1, Object key1,
            String columnName2, Object key2) throws SQLException {
        // Same as findRowMatching, except that a candidate must match both extra columns; the
        // first candidate in row order that does is returned.
        final int row = lookupRow(columnName, key);
        if (row < 0) {
            if (row > Integer.MIN_VALUE) {
                final int[] rows = (int[])this.rowMap.get(row);
                final int column1 = findColumn(columnName1);
                final int column2 = findColumn(columnName2);
                for (int i = 0; i < rows.length; i++) {
                    if (matches(rows[i], column1, key1) && matches(rows[i], column2, key2)) {
                        return rows[i];
                    }
                }

            } else {
                return row;
            }

        } else {
            final int column1 = findColumn(columnName1);
            final int column2 = findColumn(columnName2);
            if (matches(row, column1, key1) && matches(row, column2, key2)) {
                return row;
            }
        }
        return -1;
    }

    /**
     * One index per column position, each null until that column is first looked up; sortBy
     * discards the whole array.
     */
    private IntHashMap[] indexes;

    /**
     * Maps each negative id to the ascending array of row numbers that share a value.
     */
    private CompactHashMap rowMap = new CompactHashMap();
}
