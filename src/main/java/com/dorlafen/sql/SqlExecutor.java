package com.dorlafen.sql;

import com.dorlafen.aggregate.Accumulator;
import com.dorlafen.aggregate.AggregateFunction;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.ParameterRef;
import com.dorlafen.aggregate.Transform;
import com.dorlafen.global.DateUtil;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.StringCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.sql.common.ColumnDef;
import com.dorlafen.sql.common.ColumnRef;
import com.dorlafen.sql.common.ResultHandle;
import com.dorlafen.sql.common.ResultSetData;
import com.dorlafen.sql.common.TypeUtil;
import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;
import com.dorlafen.storage.RandomAccessStore;
import com.dorlafen.storage.StorageFile;
import com.dorlafen.storage.StoreFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;

/**
 * Runs the plans CursorFactory makes: it reads the rows of the plan's FROM items (tables, joins,
 * derived tables; their product when there are several), keeps the rows the WHERE conditions
 * accept and groups, orders and cuts them, or writes or removes them. Expressions are evaluated
 * with the connection's format options (ConnectionSettings.formatOptions, the flags bits
 * ExprFactory and the table codecs read) and charset.
 */
public final class SqlExecutor {

    private SqlExecutor() {
    }

    /**
     * Runs a SELECT and returns its rows. The rows are cut by, in this order, ORDER BY, TOP n
     * PERCENT, LIMIT (offset and count) or TOP n, and at last by maxRows and the statement's row
     * cap (StatementImpl.maxRowsLimit); a limit of 0 or less means none.
     *
     * @param st the statement the result belongs to, or null
     */
    static ResultHandle executeQuery(boolean batch, SelectPlan p, QueryGuard task, StatementImpl st, int maxRows,
            int fetchSize, boolean b1, boolean b2, ConnectionSettings c) throws SQLException {
        // An updatable result, when one is opened, is returned as it is. The row cap and the
        // SELECT INTO handling below do not apply to it.
        ResultHandle updatable = ArrayUtil.openUpdatable(p, task, st, maxRows, fetchSize, c);
        if (updatable != null) {
            return updatable;
        }
        // The cap is the smaller of maxRows and the statement's maxRowsLimit, each counted only
        // when above 0. For example, maxRows 100 and maxRowsLimit 50 give 50.
        long cap = Long.MAX_VALUE;
        if (maxRows > 0) {
            cap = maxRows;
        }
        if (st != null && st.maxRowsLimit > 0 && st.maxRowsLimit < cap) {
            cap = st.maxRowsLimit;
        }
        ObjectList rows = selectRows(p, task, cap, c);
        // With no rows the variables keep their old values. Otherwise p.into must not name more
        // variables than p.columns has.
        if (p.into != null && rows.size() > 0) {
            // SELECT ... INTO: the session variables take the values of the first row
            for (int i = 0; i < p.into.size(); i++) {
                setVariable(p.handle.owner.connection, (String) p.into.get(i), p.columns[i].getSqlType(),
                        ((Object[]) rows.get(0))[i], c.charSet);
            }
        }
        ResultSetData rs = new ResultSetData(p.columns, rows, c.charSet);
        if (st != null) {
            rs.setStatement(st);
        }
        if (p.whereClause != null && p.whereClause.fetchSize > 0) {
            rs.setFetchSize(p.whereClause.fetchSize);
        }
        return rs;
    }

    /**
     * The result rows of a query (the select values, without the sort keys), at most cap of them.
     * A plain query reads the joined rows of its FROM items that WHERE accepts; a grouped one
     * (GROUP BY, aggregates) gives a row per group that HAVING accepts; CONNECT BY orders the
     * rows as their hierarchy; a set operation combines the rows of its parts. Then come
     * DISTINCT, ORDER BY, DISTINCT ON, TOP n PERCENT and LIMIT.
     */
    static ObjectList selectRows(SelectPlan p, QueryGuard task, long cap, ConnectionSettings c) throws SQLException {
        int options = c.formatOptions;
        String charset = c.charSet;
        int limit = p.limit;
        int offset = p.offset;
        // limitParams[1] is the count and limitParams[0] the offset. A NULL count means no limit
        // (-1), and a NULL offset means 0.
        if (p.limitParams != null) {
            Object count = ExprFactory.evaluate(p.limitParams[1], options, charset);
            limit = count == null ? -1 : ValueConverter.toInt(count, charset);
            Object first = ExprFactory.evaluate(p.limitParams[0], options, charset);
            offset = first == null ? 0 : ValueConverter.toInt(first, charset);
        }
        int[] sortColumns = p.orderBy.columnIndexes;
        // Without TOP n PERCENT only offset + count rows can ever be returned.
        long wanted = Long.MAX_VALUE;
        if (p.percent < 0) {
            // count is the smaller of the limit (when 0 or more) and the cap. For example, offset
            // 10 and limit 20 give wanted 30.
            long count = limit >= 0 && limit < cap ? limit : cap;
            if (count < Long.MAX_VALUE) {
                wanted = offset + count;
            }
        }
        // This comes before any row is read, so no subquery answers from rows kept from an earlier
        // run.
        resetSubqueries(p.handle.children);
        ObjectList rows;
        if (p.subPlans != null) {
            // Each part is read without a cap, because the set operations and the sort below need
            // all of its rows.
            rows = selectRows(p.subPlans[0], task, Long.MAX_VALUE, c);
            for (int i = 1; i < p.subPlans.length; i++) {
                // subPlanIndex[i - 1] links part i to the rows combined so far. The parts are
                // folded left to right.
                combine(p.subPlanIndex[i - 1], rows, selectRows(p.subPlans[i], task, Long.MAX_VALUE, c), charset);
            }
        } else {
            if (p.derived != null) {
                for (int i = 0; i < p.derived.length; i++) {
                    // Each derived table is reset and opened again, so it reads its rows afresh on
                    // every run.
                    p.derived[i].reset();
                    p.derived[i].open();
                }
            }
            // a view reads its current rows
            for (int i = 0; p.source.tables != null && i < p.source.tables.length; i++) {
                if (p.source.tables[i] instanceof CursorResult) {
                    ((CursorResult) p.source.tables[i]).reload(p.handle.owner.connection);
                }
            }
            // an index of a table may serve the conditions (the rows are still tested); under
            // CONNECT BY, WHERE leaves rows in the hierarchy
            Object[] items = (Object[]) p.source.joins;
            for (int i = 0; i < items.length; i++) {
                if (items[i] instanceof Record && p.whereClause.conditions != null && p.connectBy == null) {
                    ((Record) items[i]).openCursor(new CursorSpec(p.whereClause.conditions, c), 0);
                }
            }
            rows = new ObjectList();
            if (p.connectBy != null) {
                connectRows(p, task, rows, options, charset);
            } else if (p.grouped) {
                groupRows(p, task, rows, c);
            } else {
                // DISTINCT and DISTINCT ON may drop rows after the scan, so the scan must not stop
                // at wanted.
                scanRows(p, task, rows, p.distinct || p.distinctOn != null ? Long.MAX_VALUE : wanted, options, charset);
            }
            if (p.distinct) {
                rows.removeDuplicates(charset);
            }
        }
        if (sortColumns != null) {
            // The sort follows DISTINCT and must come before keepFirst, so that the row DISTINCT
            // ON keeps is the first in ORDER BY order.
            rows.sortDirected(sortColumns, p.orderBy.keyOrder, charset);
        }
        if (p.distinctOn != null) {
            keepFirst(rows, p.distinctOn, charset);
        }
        int total = rows.size();
        if (p.percent >= 0) {
            // The percentage is rounded up. For example, 7 rows at 50 percent give ceil(3.5) = 4
            // rows.
            total = (int) Math.ceil(total * (p.percent / 100.0));
        }
        // An offset past the end gives from == total, so no rows are returned.
        int from = Math.min(offset, total);
        long count = total - from;
        if (limit >= 0 && limit < count) {
            count = limit;
        }
        if (cap < count) {
            count = cap;
        }
        int width = p.columns.length;
        ObjectList result = new ObjectList();
        for (int i = from; i < from + count; i++) {
            Object[] row = (Object[]) rows.get(i);
            if (row.length > width) {
                // the sort keys behind the select values are dropped
                Object[] shortRow = new Object[width];
                System.arraycopy(row, 0, shortRow, 0, width);
                row = shortRow;
            }
            result.add(row);
        }
        return result;
    }

    /**
     * The rows of a plain query: a row of select values and sort keys for each joined row WHERE
     * accepts. Without ORDER BY the scan stops once wanted rows are read.
     */
    private static void scanRows(SelectPlan p, QueryGuard task, ObjectList rows, long wanted, int options,
            String charset) throws SQLException {
        Object[] items = (Object[]) p.source.joins;
        Object[] values = ((SelectHandle) p.handle).values;
        Object[] keys = p.orderBy.keyColumns;
        int[] sortColumns = p.orderBy.columnIndexes;
        boolean first = true;
        // Only an unsorted scan can stop early. A sorted one must see every row before it knows
        // the first ones.
        while ((sortColumns != null || rows.size() < wanted)
                && nextRow(items, first, p.whereClause.conditions, task, options, charset)) {
            first = false;
            rows.add(evaluateRow(values, keys, options, charset));
            // A sorted scan keeps at most about twice the rows it can return.
            if (sortColumns != null && wanted < Integer.MAX_VALUE / 4 && rows.size() >= 2 * wanted + 64) {
                rows.sortDirected(sortColumns, p.orderBy.keyOrder, charset);
                rows.removeRange((int) wanted, rows.size());
            }
        }
    }

    /**
     * The rows of a grouped query, one per group that HAVING accepts. Without GROUP BY all rows
     * make one group, whose aggregate functions collect the rows directly. With GROUP BY each row
     * becomes an ExternalSorter record: the keys (a tag byte and the sortable bytes of the value)
     * and the states of the functions, which the sorter folds per key (mode 98, Transform); ROLLUP
     * and CUBE add the records of the rolled-up keys (enumerateKeys), whose mask the first state
     * keeps. The column readers carry the values of the group keys and of the columns the output
     * reads outside the aggregates.
     */
    private static void groupRows(SelectPlan p, QueryGuard task, ObjectList rows, ConnectionSettings c)
            throws SQLException {
        int options = c.formatOptions;
        String charset = c.charSet;
        SelectHandle h = (SelectHandle) p.handle;
        Object[] items = (Object[]) p.source.joins;
        Object[] conditions = p.whereClause.conditions;
        AggregateFunction[] functions = new AggregateFunction[h.extraData.size()];
        h.extraData.copyInto(functions);
        Object[] sources = p.readerSources;
        // Reset first so that no state from an earlier run leaks into the groups.
        for (int i = 0; i < functions.length; i++) {
            functions[i].reset();
        }
        boolean first = true;
        if (p.groupBy == null) {
            while (nextRow(items, first, conditions, task, options, charset)) {
                first = false;
                for (int i = 0; i < functions.length; i++) {
                    // A function with a source reads that expression's value for the row instead
                    // of aggregating.
                    if (sources[i] != null) {
                        functions[i].setOverride(ExprFactory.evaluate(sources[i], options, charset));
                    } else {
                        functions[i].evaluateInto(options, charset);
                    }
                }
            }
            // Without GROUP BY, addGroup runs exactly once even when no row was read, so
            // aggregates over no rows still give one row, subject to HAVING.
            addGroup(p, h, rows, options, charset);
            return;
        }
        int keyCount = p.groupBy.length;
        // One mask bit per key, rounded up to whole bytes. For example, 3 keys give 1 byte and 9
        // keys give 2 bytes.
        int maskLength = (keyCount + 7) / 8;
        int[] keyOffsets = new int[keyCount];
        int[] keyLengths = new int[keyCount];
        int keyLength = 0;
        for (int j = 0; j < keyCount; j++) {
            keyOffsets[j] = keyLength;
            // Each key field is a tag byte plus 8 to 1024 value bytes. For example, a size of 4
            // gives 9 bytes and a size of 5000 gives 1025. The minimum of 8 fits the DOUBLE and
            // TIMESTAMP keys.
            keyLengths[j] = 1 + Math.max(8, Math.min(1024, ExprFactory.sizeOf(p.groupBy[j], options)));
            keyLength += keyLengths[j];
        }
        if (p.rollup != null) {
            keyLength += maskLength;
        }
        int[] types = new int[functions.length];
        int[] lengths = new int[functions.length];
        for (int i = 0; i < functions.length; i++) {
            types[i] = functions[i].getStateType();
            // An INTEGER state takes 4 bytes in the record. Any other state takes a reference of
            // Accumulator.REFERENCE_LENGTH bytes.
            lengths[i] = types[i] == Types.INTEGER ? 4 : Accumulator.REFERENCE_LENGTH;
        }
        if (p.rollup != null) {
            types[0] = Types.INTEGER;
            lengths[0] = maskLength;
        }
        Transform transform = new Transform(functions, types, lengths);
        int recordSize = keyLength + transform.stateLength;
        ExternalSorter sorter = new ExternalSorter(98, recordSize, keyLength, null, keyOffsets, keyLengths, 0,
                new int[0], transform, task, c, charset);
        try {
            while (nextRow(items, first, conditions, task, options, charset)) {
                first = false;
                // A new zeroed record for every row. A NULL key leaves its field as zeros, so all
                // NULLs get the same key.
                byte[] record = new byte[recordSize];
                for (int j = 0; j < keyCount; j++) {
                    writeGroupKey(sorter, ExprFactory.evaluate(p.groupBy[j], options, charset), record, keyOffsets[j],
                            keyLengths[j]);
                }
                for (int i = 0; i < functions.length; i++) {
                    if (sources[i] != null) {
                        functions[i].setOverride(ExprFactory.evaluate(sources[i], options, charset));
                    }
                }
                // The function states follow the keys in the record.
                transform.encode(record, keyLength, c);
                sorter.appendRecord(record, 0);
            }
            // The order matters: the sort must finish before the rolled-up records are enumerated,
            // and both before the sorter is opened for reading.
            sorter.finishSort(0);
            if (p.rollup != null) {
                sorter.enumerateKeys(p.rollup, false, new byte[recordSize], 0);
            }
            sorter.open();
            while (sorter.isNull(1)) {
                sorter.readRecords(null, 0, 0);
                if (p.rollup != null) {
                    // a rolled-up key reads NULL
                    int mask = ValueConverter.toInt(functions[0].getValue(options, charset), charset);
                    for (int j = 0; j < keyCount; j++) {
                        // The bit of key j is bit keyCount - 1 - j, so the first key is the
                        // highest bit. For example, with 3 keys, mask 4 nulls key 0. The reader of
                        // key j is taken to be function 1 + j.
                        if ((mask & (1 << (keyCount - 1 - j))) != 0) {
                            functions[1 + j].setOverride(null);
                        }
                    }
                }
                addGroup(p, h, rows, options, charset);
            }
        } finally {
            sorter.reset();
            transform.release();
        }
    }

    /**
     * Writes a group key: a tag byte (0 for NULL, then 1 number, 2 date and time, 3 logical, 4
     * text) and the sortable bytes of the value, so that equal values give equal keys.
     */
    private static void writeGroupKey(ExternalSorter sorter, Object value, byte[] record, int offset, int length)
            throws SQLException {
        if (value == null) {
            // A NULL leaves the zeroed field unwritten, so its tag stays 0.
            return;
        }
        if (value instanceof Number) {
            record[offset] = 1;
            // Every Number is keyed as an 8-byte DOUBLE whatever its class.
            sorter.writeKey(false, Types.DOUBLE, false, value, record, offset + 1, 8, (byte) 0);
        } else if (value instanceof java.util.Date) {
            record[offset] = 2;
            sorter.writeKey(false, Types.TIMESTAMP, false, value, record, offset + 1, 8, (byte) 0);
        } else if (value instanceof Boolean) {
            record[offset] = 3;
            sorter.writeKey(false, Types.BIT, false, value, record, offset + 1, 1, (byte) 0);
        } else {
            record[offset] = 4;
            // Anything that is not a number, date or logical value is keyed by its text, and the
            // rest of the field is filled with blanks.
            sorter.writeKey(false, Types.VARCHAR, false, value instanceof String ? value : value.toString(), record,
                    offset + 1, length - 1, (byte) ' ');
        }
    }

    /**
     * Adds the row of the group the functions hold when the HAVING terms accept it.
     */
    private static void addGroup(SelectPlan p, SelectHandle h, ObjectList rows, int options, String charset)
            throws SQLException {
        // h.snapshot holds the HAVING terms. Null means there are none, and then every group is
        // kept.
        if (accepts(h.snapshot, options, charset)) {
            rows.add(evaluateRow(p.groupValues, p.orderBy.keyColumns, options, charset));
        }
    }

    /**
     * The rows of START WITH ... CONNECT BY in the order of their hierarchy: each row that START
     * WITH accepts (all rows without it) followed, depth first, by its descendants, a child being a
     * row whose child expression equals the PRIOR expression of its parent. WHERE only leaves rows
     * out of the result, not out of the hierarchy. A row that is its own ancestor is an error,
     * with NOCYCLE it is passed over.
     */
    private static void connectRows(SelectPlan p, QueryGuard task, ObjectList rows, int options, String charset)
            throws SQLException {
        Object[] items = (Object[]) p.source.joins;
        Object[] values = ((SelectHandle) p.handle).values;
        Object[] keys = p.orderBy.keyColumns;
        // {row, PRIOR value, child value, START WITH accepts, WHERE accepts}
        ObjectList all = new ObjectList();
        boolean first = true;
        // All rows are read here with no WHERE filter. WHERE is recorded per row in entry[4], so
        // rejected rows still link the hierarchy.
        while (nextRow(items, first, null, task, options, charset)) {
            first = false;
            all.add(new Object[] {evaluateRow(values, keys, options, charset),
                ExprFactory.evaluate(p.connectBy[2], options, charset),
                ExprFactory.evaluate(p.connectBy[3], options, charset),
                p.connectBy[0] == null || ExprFactory.matches(p.connectBy[0], options, charset) ? Boolean.TRUE
                        : Boolean.FALSE,
                accepts(p.whereClause.conditions, options, charset) ? Boolean.TRUE : Boolean.FALSE});
        }
        // path marks the rows on the current chain of ancestors.
        boolean[] path = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) {
            if (((Object[]) all.get(i))[3] == Boolean.TRUE) {
                // connectBy[1] set means NOCYCLE.
                descend(all, i, path, p.connectBy[1] != null, rows, options, charset);
            }
        }
    }

    private static void descend(ObjectList all, int i, boolean[] path, boolean noCycle, ObjectList rows,
            int options, String charset) throws SQLException {
        Object[] entry = (Object[]) all.get(i);
        if (entry[4] == Boolean.TRUE) {
            rows.add(entry[0]);
        }
        path[i] = true;
        for (int j = 0; j < all.size(); j++) {
            Object[] child = (Object[]) all.get(j);
            // A row is a child only when operator 37 gives TRUE. A NULL or false result links
            // nothing, so NULL values never join a hierarchy.
            if (Boolean.TRUE.equals(ExprFactory.applyOperator(37, child[2], entry[1], options, charset))) {
                if (path[j]) {
                    if (!noCycle) {
                        throw SQLState.SQLException("CONNECT BY loop in user data.", 0x22000);
                    }
                } else {
                    descend(all, j, path, noCycle, rows, options, charset);
                }
            }
        }
        // The mark is cleared on the way back, so a row can appear again under another parent.
        // Only a row that is its own ancestor is a loop.
        path[i] = false;
    }

    /**
     * Combines the rows of a set operation with the rows of its next part: 57 UNION, 58
     * INTERSECT and 59 EXCEPT give distinct rows, 60 UNION ALL, 61 INTERSECT ALL and 62 EXCEPT ALL
     * keep duplicates (a row of the part matches one equal row).
     */
    private static void combine(int link, ObjectList rows, ObjectList part, String charset) throws SQLException {
        switch (link) {
        case 57:
            rows.addAllUnique(true, part, charset);
            break;
        case 58:
            rows.intersect(true, part, charset);
            break;
        case 59:
            rows.retainAll(true, part, charset);
            break;
        case 60:
            rows.addAll(part);
            break;
        default:
            // This branch handles 61 and 62. Each part row can match at most one row, so with rows
            // {a, a, b} and part {a}, INTERSECT ALL keeps {a} and EXCEPT ALL keeps {a, b}.
            boolean[] used = new boolean[part.size()];
            ObjectList kept = new ObjectList();
            for (int i = 0; i < rows.size(); i++) {
                int j = 0;
                while (j < used.length
                        && (used[j] || com.dorlafen.global.ArrayUtil.compare(rows.get(i), part.get(j), charset) != 0)) {
                    j++;
                }
                if (j < used.length) {
                    used[j] = true;
                }
                // A row is kept when it matched under 61 (INTERSECT ALL), or when it did not match
                // under 62 (EXCEPT ALL).
                if ((j < used.length) == (link == 61)) {
                    kept.add(rows.get(i));
                }
            }
            rows.clear();
            rows.addAll(kept);
        }
    }

    /**
     * DISTINCT ON: keeps the first row of those with the same values in the columns.
     */
    private static void keepFirst(ObjectList rows, int[] columns, String charset) throws SQLException {
        ObjectList seen = new ObjectList();
        ObjectList kept = new ObjectList();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.get(i);
            Object[] key = new Object[columns.length];
            for (int j = 0; j < columns.length; j++) {
                key[j] = row[columns[j]];
            }
            // seen is kept sorted, so each lookup is a binary search. -1 - position is the
            // insertion point.
            int position = seen.binarySearch(key, charset);
            if (position < 0) {
                seen.insertAt(-1 - position, key);
                kept.add(row);
            }
        }
        rows.clear();
        rows.addAll(kept);
    }

    /**
     * Runs an INSERT: appends one record per VALUES row or per row of the query. With keyHolder
     * given (keyHolder[0] TRUE for every autoincrement column, int[] of 1-based column positions
     * or String[] of names), keyHolder[0] becomes the result of the generated keys: a row per
     * record with the values the autoincrement columns chosen got.
     *
     * @return the number of rows inserted
     */
    static int executeInsert(boolean batch, CachedResult p, QueryGuard task, StatementImpl st, Object[] keyHolder,
            ConnectionSettings c) throws SQLException {
        AbstractTableCursor t = (AbstractTableCursor) p.source.tables[0];
        resetSubqueries(p.handle.children);
        ColumnMetaData[] keyColumns = generatedColumns(t, keyHolder);
        ObjectList keys = keyColumns == null ? null : new ObjectList();
        int count;
        if (p.lookup != null) {
            Object rows = ExprFactory.evaluate(p.lookup, c.formatOptions, c.charSet);
            if (!(rows instanceof ResultSet)) {
                throw SQLState.SQLException("INSERT INTO ... ? needs a ResultSet as the parameter value.", 139299);
            }
            // This path never calls addKeys, so a requested generated-keys result has no rows
            // here.
            count = t.readRowKey(p.ordinals, (ResultSet) rows);
        } else if (p.sorter != null) {
            // All rows of the query are read before the first one is written, so rows inserted by
            // this statement are not read back by it.
            ObjectList rows = selectRows(p.sorter, task, Long.MAX_VALUE, c);
            for (count = 0; count < rows.size(); count++) {
                task.throwIfStopped();
                t.encodeParams(p.ordinals, (Object[]) rows.get(count), null);
                addKeys(t, keyColumns, keys);
            }
        } else {
            for (count = 0; count < p.values.length; count++) {
                task.throwIfStopped();
                t.encodeParams(p.ordinals, ExprFactory.evaluateAll(p.values[count], c.formatOptions, c.charSet),
                        null);
                addKeys(t, keyColumns, keys);
            }
        }
        if (keys != null) {
            ColumnDef[] columns = new ColumnDef[keyColumns.length];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new ColumnDef(null, i, keyColumns[i].getName(), keyColumns[i]);
            }
            ResultSetData rs = new ResultSetData(columns, keys, c.charSet);
            if (st != null) {
                rs.setStatement(st);
            }
            keyHolder[0] = rs;
        }
        return count;
    }

    /**
     * The autoincrement columns of the table that keyHolder[0] chooses, or null when none is
     * chosen.
     */
    private static ColumnMetaData[] generatedColumns(AbstractTableCursor t, Object[] keyHolder) throws SQLException {
        if (keyHolder == null) {
            return null;
        }
        Object choice = keyHolder[0];
        ObjectList chosen = new ObjectList();
        for (int i = 0; i < t.getColumnCount(); i++) {
            ColumnMetaData column = t.getColumn(i);
            // TRUE picks every column. int[] holds 1-based positions and String[] holds names
            // matched without regard to case. A chosen column that is not autoincrement is passed
            // over.
            boolean wanted = Boolean.TRUE.equals(choice);
            if (choice instanceof int[]) {
                for (int j = 0; j < ((int[]) choice).length; j++) {
                    wanted |= ((int[]) choice)[j] == i + 1;
                }
            } else if (choice instanceof String[]) {
                for (int j = 0; j < ((String[]) choice).length; j++) {
                    wanted |= column.getName().equalsIgnoreCase(((String[]) choice)[j]);
                }
            }
            if (wanted && column.isAutoIncrement()) {
                chosen.add(column);
            }
        }
        if (chosen.size() == 0) {
            return null;
        }
        ColumnMetaData[] columns = new ColumnMetaData[chosen.size()];
        chosen.copyInto(columns);
        return columns;
    }

    /**
     * Adds the values the chosen autoincrement columns got for the record just written.
     */
    private static void addKeys(AbstractTableCursor t, ColumnMetaData[] columns, ObjectList keys) throws SQLException {
        if (keys != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < row.length; i++) {
                // This is read right after encodeParams, so the values are those of the record
                // just written.
                row[i] = t.getAttribute(columns[i].getName());
            }
            keys.add(row);
        }
    }

    /**
     * Runs an UPDATE: every row the WHERE conditions accept gets the values of the SET list,
     * evaluated on that row. A value set into several columns (a column list in the key) is a
     * row value, whose elements go to the columns in turn, or a subquery, whose first row does.
     *
     * @return the number of rows changed
     */
    static int executeUpdate(boolean batch, StatementKey p, QueryGuard task, StatementImpl st, ConnectionSettings c)
            throws SQLException {
        AbstractTableCursor t = (AbstractTableCursor) p.source.tables[0];
        resetSubqueries(p.handle.children);
        int[][] lists = p.key instanceof int[][] ? (int[][]) p.key : null;
        IntList columns = new IntList();
        for (int i = 0; i < p.paramValues.length; i++) {
            // The target columns are flattened in SET order. For example, key {{1, 2}, {3}} gives
            // indexes {1, 2, 3}. vals below must follow the same order.
            for (int j = 0; j < (lists == null ? 1 : lists[i].length); j++) {
                columns.add(lists == null ? ((int[]) p.key)[i] : lists[i][j]);
            }
        }
        int[] indexes = columns.toArray();
        int count = 0;
        if (p.plan.conditions != null) {
            t.openCursor(new CursorSpec(p.plan.conditions, c), 0);
        }
        t.beforeFirst();
        while (nextRow(t, p.plan, task, c.formatOptions, c.charSet)) {
            Object[] vals = new Object[indexes.length];
            for (int i = 0, k = 0; i < p.paramValues.length; i++) {
                Object v = p.paramValues[i];
                // A column list of one column is handled like a single column.
                if (lists == null || lists[i].length == 1) {
                    vals[k++] = ExprFactory.evaluate(v, c.formatOptions, c.charSet);
                    continue;
                }
                for (int j = 0; j < lists[i].length; j++) {
                    // A Subquery gives element j of its first row. Otherwise v is an Object[] of
                    // expressions, one per column.
                    vals[k++] = v instanceof Subquery ? ((Subquery) v).getRowValue(j)
                            : ExprFactory.evaluate(((Object[]) v)[j], c.formatOptions, c.charSet);
                }
            }
            // Only rows that evalWith reports as changed are counted.
            if (t.evalWith(null, vals, null, indexes, true)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs a DELETE: marks every row the WHERE conditions accept as deleted.
     *
     * @return the number of rows deleted
     */
    static int executeDelete(boolean batch, DeferredResult p, QueryGuard task, StatementImpl st, ConnectionSettings c)
            throws SQLException {
        AbstractTableCursor t = (AbstractTableCursor) p.source.tables[0];
        resetSubqueries(p.handle.children);
        int count = 0;
        if (p.cursor.conditions != null) {
            t.openCursor(new CursorSpec(p.cursor.conditions, c), 0);
        }
        t.beforeFirst();
        while (nextRow(t, p.cursor, task, c.formatOptions, c.charSet)) {
            // Only rows that evalBool reports as deleted are counted.
            if (t.evalBool(false)) {
                count++;
            }
        }
        return count;
    }

    /**
     * CREATE TABLE (statement code 79): creates the table from its column list and constraints
     * through the connection; AS query creates it with the columns of the query (unless a column
     * list is given) and inserts the rows of the query; AS ? creates it from a stream.
     *
     * @return what the connection returns: 1 when the table was created, 0 when IF NOT EXISTS
     *         found it; for AS query the number of rows inserted
     */
    static int executeTableCommand(CreateTableStatement n, StatementBase sst, QueryGuard task, StatementImpl st,
            ConnectionSettings c) throws SQLException {
        if (n.asSource instanceof ParameterRef) {
            // AS ?: the table comes from the stream given as the parameter value
            ParameterRef source = (ParameterRef) n.asSource;
            // The marker is bound to the statement's cursor before its value, the stream, is read.
            source.bind(sst.cursor);
            return sst.connection.insertFromStream(n.ifNotExists != null, n.table,
                    ValueConverter.toInputStream(source.getValue(c.formatOptions, c.charSet), c.charSet));
        }
        if (n.asSource == null) {
            ObjectList[] constraints = ConstraintSpec.groupConstraints(n.columns, n.constraints);
            return sst.connection.insertRowsWithKeys(n.ifNotExists != null, n.table, n.columns, constraints);
        }
        // AS query: the columns (those of the query when none are given) and then the rows
        SelectHandle h = new SelectHandle(sst);
        SelectPlan query;
        try {
            query = CursorFactory.openExpressionCursor(0, null, (ExpressionNode) n.asSource, h, 0, true, c);
        } catch (SQLException e) {
            // The handle is released here because no plan exists yet to release it in the finally
            // below.
            h.release(-1);
            throw e;
        }
        try {
            ParameterMetaDataFactory[] markers = new ParameterMetaDataFactory[sst.statementInfo.size];
            // Every marker found in the query is bound to the statement's cursor, so the query
            // reads the statement's parameter values.
            DorlafenParameterMetaData.collectParams(markers, query);
            for (int i = 0; i < markers.length; i++) {
                if (markers[i] != null) {
                    markers[i].marker.bind(sst.cursor);
                }
            }
            ObjectList columns = n.columns;
            if (columns == null) {
                columns = new ObjectList();
                for (int i = 0; i < query.columns.length; i++) {
                    ColumnDef column = query.columns[i];
                    // The column takes its type, precision and scale from the query column, and
                    // its name from the label.
                    ColumnDef def = new ColumnDef(column.getSqlType(), column.getPrecision(), column.getScale(), null);
                    def.setColumnName(column.getLabel());
                    columns.add(def);
                }
            }
            if (columns.size() != query.columns.length) {
                throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list.",
                        270337);
            }
            int created = sst.connection.insertRowsWithKeys(n.ifNotExists != null, n.table, columns,
                    ConstraintSpec.groupConstraints(columns, n.constraints));
            // When IF NOT EXISTS finds the table, no rows are inserted and 0 or less is returned.
            if (created <= 0) {
                return created;
            }
            ObjectList rows = selectRows(query, task, Long.MAX_VALUE, c);
            AbstractTableCursor t = sst.connection.openUpdatableTable(73, n.table, 3, 0, true);
            try {
                // Value i of a query row goes into column i of the new table.
                int[] indexes = new int[columns.size()];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = i;
                }
                for (int r = 0; r < rows.size(); r++) {
                    task.throwIfStopped();
                    t.encodeParams(indexes, (Object[]) rows.get(r), null);
                }
            } finally {
                // -1 closes the table at once.
                release(t, -1);
            }
            return rows.size();
        } finally {
            query.release(-1);
        }
    }

    /**
     * The trial hint of a single-table query: the fetch size its rows are handed out with.
     *
     * @param tables the plan's tables; from is the one the hint is for (the first and only one)
     */
    static void applyFetchHint(FilterState where, Object[] tables, int from, int fetchSize) {
        where.fetchSize = fetchSize;
    }

    /**
     * Closes a table cursor; flags -1 closes the table now, another value is the delay after which
     * the table is closed once no cursor uses it.
     */
    public static void release(Record r, int flags) throws SQLException {
        r.close(flags);
    }

    /**
     * Closes every cursor of the array; null entries are skipped, and a cursor that fails to close
     * does not keep the others open.
     */
    public static void releaseAll(Record[] rs, int flags) {
        for (int i = 0; i < rs.length; i++) {
            if (rs[i] != null) {
                try {
                    rs[i].close(flags);
                } catch (SQLException e) {
                    // the cursor is dropped in any case
                }
            }
        }
    }

    /**
     * The batch fast path of an INSERT run for many parameter rows at once.
     */
    static int bulkUpdate(CachedResult p, StatementBase s, Object[] scroller, int len, Object[] preset, int[] cols,
            int[] params, ConnectionSettings c) throws SQLException {
        AbstractTableCursor t = (AbstractTableCursor) p.source.tables[0];
        // scroller[0][0] is the index of the first parameter row. scroller[1] receives the count
        // for each row, always 1.
        int first = ((int[]) scroller[0])[0];
        int[] counts = new int[len];
        // Constant values come from preset. Only the marker positions are overwritten for each
        // row, and the same vals array is reused for every row.
        Object[] vals = preset.clone();
        for (int m = 0; m < len; m++) {
            Object[] row = s.cursor.objectRows[first + m];
            for (int i = 0, k = 0; i < vals.length; i++) {
                if (p.values[0][i] instanceof ParameterRef) {
                    // The k-th marker, in column order, reads position params[k] of the parameter
                    // row.
                    vals[i] = row[params[k++]];
                }
            }
            t.encodeParams(p.ordinals, vals, null);
            counts[m] = 1;
        }
        // The cursor is moved past the parameter rows used here.
        s.cursor.index = first + len;
        scroller[1] = counts;
        return len;
    }

    /**
     * CREATE [OR REPLACE] [TEMPORARY] VIEW (statement code 12): the statement has planned the
     * query, so its tables and columns exist; a column list must name every column of it. The
     * connection stores the definition (AbstractConnection.createView).
     *
     * @return 1
     */
    static int createView(CreateViewStatement n, StatementBase s, StatementImpl st, ConnectionSettings c)
            throws SQLException {
        if (n.columnNames != null) {
            for (int i = 0; i < s.statements.length; i++) {
                // Only the statement that is n itself is checked against the column list.
                if (s.statements[i] == n
                        && ((SelectPlan) s.getOrCreateResult(i, st)).columns.length != n.columnNames.size()) {
                    throw SQLState.SQLException("View Grammar Error: column list must correspond to the columns of "
                            + "the query.", 270337);
                }
            }
        }
        return s.connection.createView(n);
    }

    /**
     * SELECT ... INTO OUTFILE 'name': writes the rows of the result to the file as CSV in the
     * connection's charset: a line of the column labels, then a line per row, the values
     * separated by commas and the lines ended by CRLF. A value with a comma, a quote or a line
     * break is quoted, its quotes doubled; NULL is an empty field. Values are written as
     * exportText formats them. The result itself stays before its first row.
     */
    static void exportCsv(ResultHandle r, StorageFile f, FormatSettings fs, ConnectionSettings c)
            throws SQLException {
        // Reading a clone leaves r's own position where it was.
        ResultSet rows = r instanceof ResultSetData ? (ResultSet) ((ResultSetData) r).clone() : r;
        int count = rows.getMetaData().getColumnCount();
        StringBuffer text = new StringBuffer();
        // Pass 0 writes the labels without calling next. Each later pass calls next first, and the
        // loop ends when next returns false.
        for (int row = 0; row == 0 || rows.next(); row++) {
            for (int i = 1; i <= count; i++) {
                String value = row == 0 ? rows.getMetaData().getColumnLabel(i)
                        : exportText(rows.getObject(i), fs, c.charSet);
                if (i > 1) {
                    text.append(',');
                }
                if (value != null && (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                        || value.indexOf('\r') >= 0)) {
                    // Quotes are doubled inside the field. For example, a"b becomes "a""b".
                    text.append('"').append(value.replace("\"", "\"\"")).append('"');
                } else if (value != null) {
                    text.append(value);
                }
            }
            text.append("\r\n");
        }
        writeFile(f, StringCodec.toBytes(text.toString(), c.charSet), c);
    }

    /**
     * SELECT ... INTO OUTFILE 'name.xml': writes the rows of the result to the file as UTF-8 XML:
     * a table element holding a row element per row, which holds an element per column named by
     * the column label (a character that can't be in an XML name becomes '_') with the value as
     * its text, as exportText formats it; a NULL value has no element. The result itself stays
     * before its first row.
     */
    static void exportXml(ResultHandle r, StorageFile f, FormatSettings fs, ConnectionSettings c)
            throws SQLException {
        ResultSet rows = r instanceof ResultSetData ? (ResultSet) ((ResultSetData) r).clone() : r;
        int count = rows.getMetaData().getColumnCount();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            StringBuffer name = new StringBuffer(rows.getMetaData().getColumnLabel(i + 1));
            for (int j = 0; j < name.length(); j++) {
                char ch = name.charAt(j);
                // A name may start only with a letter or '_'. Digits, '-' and '.' are allowed
                // after the first character. For example, "1st col" becomes "_st_col".
                boolean part = Character.isDigit(ch) || ch == '-' || ch == '.';
                if (!(Character.isLetter(ch) || ch == '_' || j > 0 && part)) {
                    name.setCharAt(j, '_');
                }
            }
            names[i] = name.toString();
        }
        StringBuffer text = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<table>\r\n");
        while (rows.next()) {
            text.append("  <row>\r\n");
            for (int i = 0; i < count; i++) {
                String value = exportText(rows.getObject(i + 1), fs, c.charSet);
                if (value != null) {
                    text.append("    <").append(names[i]).append('>');
                    for (int j = 0; j < value.length(); j++) {
                        char ch = value.charAt(j);
                        // Only '<', '>' and '&' are escaped. Quotes need no escape in element
                        // text.
                        text.append(ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : ch == '&' ? "&amp;" : String.valueOf(ch));
                    }
                    text.append("</").append(names[i]).append(">\r\n");
                }
            }
            text.append("  </row>\r\n");
        }
        text.append("</table>\r\n");
        // The XML is always encoded as UTF-8, matching its declaration, whatever the connection's
        // charset.
        writeFile(f, StringCodec.toBytes(text.toString(), "UTF-8"), c);
    }

    /**
     * The text of a value in an OUTFILE: dates, times and timestamps in the connection's
     * dateFormat, timeFormat and timestampFormat (in its locale); numbers with its decimalFormat
     * pattern, or else as plain digits with its decimal separator; text without the blanks that
     * pad a CHAR value; NULL as null.
     */
    private static String exportText(Object value, FormatSettings fs, String charset) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date) {
            // java.sql.Date and Time are checked first. A Timestamp or a plain java.util.Date uses
            // timestampFormat.
            String pattern = value instanceof java.sql.Date ? fs.dateFormat
                    : value instanceof java.sql.Time ? fs.timeFormat : fs.timestampFormat;
            return DateUtil.createDateFormat(pattern, fs.locale).format((java.util.Date) value);
        }
        if (value instanceof Number && fs.decimalFormat != null) {
            DecimalFormat format = fs.decimalSymbols == null ? new DecimalFormat(fs.decimalFormat)
                    : new DecimalFormat(fs.decimalFormat, fs.decimalSymbols);
            return format.format(value);
        }
        if (value instanceof Number) {
            // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
            String digits = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
            // Only '.' is replaced. For example, 1234.5 with separator ',' becomes 1234,5.
            return fs.decimalSymbols == null ? digits : digits.replace('.', fs.decimalSymbols.getDecimalSeparator());
        }
        String text = ValueConverter.toStringValue(value, charset);
        int end = text.length();
        // Only trailing blanks are removed. Leading blanks stay.
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.substring(0, end);
    }

    /**
     * Writes the bytes as the whole content of the file, which is made when missing.
     */
    private static void writeFile(StorageFile f, byte[] content, ConnectionSettings c) throws SQLException {
        RandomAccessStore out = StoreFactory.open(f, 1, c.dataFormat, c);
        try {
            // The store is cut to the new length, so no tail of a longer old file remains.
            out.truncate(content.length);
            out.writeRangeAt(0L, content, 0, content.length);
        } finally {
            out.close();
        }
    }

    /**
     * SET name = value, ... (statement code 88): gives session variables their values. A value
     * reads no table; it may read other variables, sequences and parameter markers.
     *
     * @return 0
     */
    static int executeSet(SetStatement n, StatementBase s, int formatOptions, String charset)
            throws SQLException {
        for (int i = 0; i < n.assignments.size(); i++) {
            Object[] assignment = (Object[]) n.assignments.get(i);
            // Each variable is set before the next value is evaluated, so a later assignment reads
            // the values set by earlier ones.
            Object value = ExprFactory.evaluate(CursorFactory.bindValue(assignment[1], s), formatOptions, charset);
            // The type derived from the value is used only when the variable is new.
            setVariable(s.connection, (String) assignment[0], TypeUtil.sqlTypeOf(value), value, charset);
        }
        return 0;
    }

    /**
     * DECLARE name, ... type [DEFAULT value] (statement code 193): makes session variables of the
     * type, each with the value (converted to the type) or NULL. A variable declared before is
     * replaced.
     *
     * @return 0
     */
    static int executeDeclare(DeclareStatement n, StatementBase s, int formatOptions, String charset)
            throws SQLException {
        int type = n.dataType.getSqlType();
        // The value is converted once. Each name gets its own copy, so the variables share no
        // object.
        Object value = n.value == null ? null
                : ExprFactory.convertValue(type, CursorFactory.bindValue(n.value, s), formatOptions, charset);
        for (int i = 0; i < n.names.size(); i++) {
            s.connection.session.registerNamed(new MetaRecord((String) n.names.get(i), type,
                    ExprFactory.copyValue(value)));
        }
        return 0;
    }

    /**
     * Gives a session variable a value. A variable that exists keeps its object and type (the
     * value is converted to it), so the statements planned with it read the new value; else a new
     * one of the type given is registered on the session.
     */
    private static void setVariable(AbstractConnection conn, String name, int type, Object value, String charset)
            throws SQLException {
        // a variable outlives the statement: a memo read from its file keeps its text or bytes
        value = ValueConverter.lobContent(value);
        MetaRecord variable = conn.session.findNamed(name);
        if (variable == null) {
            conn.session.registerNamed(new MetaRecord(name, type, value));
        } else {
            variable.setValue(value == null ? null
                    : ValueConverter.convertToType(value, variable.getSqlType(), charset));
        }
    }

    /**
     * LOCK TABLE (lock) and UNLOCK TABLE: the connection takes or gives back the lock of the whole
     * table, the header and row locks of its lockType. Until then other connections read the table
     * but can neither change it nor lock it; the connection's own statements pass. The table stays
     * open meanwhile, held in the connection's lockedTables; a null table (close) unlocks them all.
     */
    static int lockTables(ColumnRef table, boolean lock, AbstractConnection c) throws SQLException {
        if (lock) {
            AbstractTableCursor t = c.openUpdatableTable(186, table, 3, 0, true);
            try {
                // A non-null result means the lock was taken here. The table then stays open in
                // lockedTables until it is unlocked.
                if (((AbstractCacheTable) t.dataSource.requireStore()).lockRow(c, 0, false,
                        c.getSettings().lockTimeout) != null) {
                    c.lockedTables.add(t);
                    return 0;
                }
            } catch (SQLException e) {
                // On failure the table is closed before the exception is passed on.
                release(t, -1);
                throw e;
            }
            // the connection holds the lock already
            release(t, -1);
            return 0;
        }
        StorageFile file = table == null ? null : c.getCachedTableFile(table);
        // The list is walked backwards so that removeAt does not shift entries that are still to
        // be visited.
        for (int i = c.lockedTables.size() - 1; i >= 0; i--) {
            AbstractTableCursor t = (AbstractTableCursor) c.lockedTables.get(i);
            AbstractCacheTable store = (AbstractCacheTable) t.dataSource.requireStore();
            if (file == null || store.getHandle().equals(file)) {
                c.lockedTables.removeAt(i);
                store.unlockRowFor(c, 0);
                release(t, -1);
            }
        }
        return 0;
    }

    /**
     * Drops the rows the subqueries of a statement kept from its run before.
     */
    private static void resetSubqueries(Subquery[] subqueries) {
        if (subqueries != null) {
            for (int i = 0; i < subqueries.length; i++) {
                if (subqueries[i] != null) {
                    subqueries[i].reset();
                }
            }
        }
    }

    /**
     * Positions a row source (a table cursor, a table over a result set or a join) before its
     * first row.
     */
    static void rewind(Object source) throws SQLException {
        if (source instanceof JoinQuery) {
            ((JoinQuery) source).reset();
        } else if (source instanceof AbstractTableCursor) {
            ((AbstractTableCursor) source).beforeFirst();
        } else if (source instanceof ResultSetTable) {
            ((ResultSetTable) source).moveBeforeFirst();
        }
    }

    /**
     * Moves a row source to its next row; a table's rows marked deleted are passed over.
     */
    static boolean advance(Object source) throws SQLException {
        if (source instanceof JoinQuery) {
            return ((JoinQuery) source).next();
        }
        if (source instanceof ResultSetTable) {
            return ((ResultSetTable) source).moveRelative(1);
        }
        Record t = (Record) source;
        while (t.next()) {
            if (!(t instanceof AbstractTableCursor) || !((AbstractTableCursor) t).isDeleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the FROM items to their next combination (the items are crossed, the last one moving
     * fastest); with first set all items start from their first rows. No item gives one row.
     */
    private static boolean nextCombination(Object[] items, boolean first) throws SQLException {
        int i = 0;
        if (!first) {
            i = items.length - 1;
            // The items work like an odometer: the last one that can still advance moves on, and
            // every item after it starts over. For example, with A and B, when B runs out, A
            // advances and B is rewound.
            while (i >= 0 && !advance(items[i])) {
                i--;
            }
            if (i < 0) {
                return false;
            }
            i++;
        }
        for (; i < items.length; i++) {
            rewind(items[i]);
            // An item with no rows makes the whole product empty.
            if (!advance(items[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next combination of the FROM items that every condition accepts.
     */
    private static boolean nextRow(Object[] items, boolean first, Object[] conditions, QueryGuard task, int options,
            String charset) throws SQLException {
        while (nextCombination(items, first)) {
            first = false;
            // The stop check runs for every combination, including the ones the conditions reject.
            task.throwIfStopped();
            if (accepts(conditions, options, charset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether every condition is true; null is no condition.
     */
    private static boolean accepts(Object[] conditions, int options, String charset) throws SQLException {
        if (conditions != null) {
            for (int i = 0; i < conditions.length; i++) {
                if (!ExprFactory.matches(conditions[i], options, charset)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves to the next row that is not deleted and that every WHERE condition accepts.
     */
    private static boolean nextRow(Record t, FilterState where, QueryGuard task, int options, String charset)
            throws SQLException {
        while (t.next()) {
            task.throwIfStopped();
            if (t instanceof AbstractTableCursor && ((AbstractTableCursor) t).isDeleted()) {
                continue;
            }
            if (accepts(where.conditions, options, charset)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The select values of the current row followed by the sort keys that are not among them.
     */
    private static Object[] evaluateRow(Object[] values, Object[] keys, int options, String charset)
            throws SQLException {
        // The sort keys follow the select values. selectRows cuts them off again after sorting.
        Object[] row = new Object[values.length + (keys == null ? 0 : keys.length)];
        for (int i = 0; i < values.length; i++) {
            row[i] = ExprFactory.evaluate(values[i], options, charset);
        }
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                row[values.length + i] = ExprFactory.evaluate(keys[i], options, charset);
            }
        }
        return row;
    }
}
