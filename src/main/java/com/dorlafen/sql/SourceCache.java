/*
 * Keeps temporary indexes (entries) over one row source and keeps them filled and in step with row
 * changes. The constructor picks one of seven source kinds and a matching cursor delegate. Each
 * entry's value expression is evaluated against whatever row the delegate holds, so every step
 * first positions the delegate with writeBytes or writeObjects and only then evaluates. Entries
 * are filled lazily: fetch or applyEntry calls initEntry, which runs runFetch once per entry to
 * scan the whole source, either storing values row by row or building sortable keys through an
 * ExternalSorter. Once a fill sets loaded, the send and execute methods forward single-row changes
 * to the entries, and executeStatement attaches a cache to a source on demand and registers a new
 * entry under its SQL text.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.ConnectionSettings;
import com.dorlafen.storage.QueryGuard;
import com.dorlafen.aggregate.AliasedExpression;
import com.dorlafen.aggregate.ExprFactory;
import com.dorlafen.aggregate.ExternalSorter;
import com.dorlafen.aggregate.FuncExpr;
import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ProtocolConstants;
import com.dorlafen.global.ValueConverter;

import java.sql.SQLException;

/**
 * Extends AbstractFileCache; close clears the inherited cache field together with the entry list.
 */
public class SourceCache extends AbstractFileCache {
    /**
     * Source kinds in constructor order: 0 AbstractCacheTable, 1 TableBase, 2 IntRowIdTableBase, 3
     * BatchHandle, 4 CursorResultSet, 5 CachedQuery, 6 anything else, cast to StorageEngine. Kinds
     * 0 and 4 use a ByteRowCursor delegate, 1 and 5 a TableRowCursor, 2 and 6 an ObjectRowCursor,
     * and 3 an OutParamHolder.
     */
    private static final int KIND_0 = 0;
    private static final int KIND_1 = 1;
    private static final int KIND_2 = 2;
    private static final int KIND_3 = 3;
    private static final int KIND_4 = 4;
    private static final int KIND_5 = 5;
    private static final int KIND_6 = 6;
    /**
     * Fixed by the constructor; selects the branch taken in writeBytes, writeObjects and runFetch.
     */
    private int kind;
    private Object source;
    /**
     * First row number scanned by runFetch for kinds 0, 2 and 3. It is one past the start passed
     * to the constructor, so a start of 0 begins the scan at row 1. Kind 1 walks by key and does
     * not use it.
     */
    private int offset;
    /**
     * The row the entry expressions are evaluated against. It is also the lock that serializes
     * writeBytes and writeObjects.
     */
    protected Cursor delegate = null;
    /**
     * Registered entries, each a TypedParameter. executeStatement appends to it, and close sets it
     * to null, after which a further close does nothing.
     */
    protected ObjectList entries = new ObjectList();
    /**
     * Set by initEntry after an entry is filled. While it is false, the send and execute methods
     * change nothing; reset clears it.
     */
    protected boolean loaded = false;

    /**
     * The instanceof tests run in order, so a source matching several types takes the first kind.
     * A source matching none is cast to StorageEngine, which throws ClassCastException if it is
     * not one.
     */
    protected SourceCache(Object src, int start) throws SQLException {
        this.source = src;
        this.offset = start + 1;
        if (src instanceof AbstractCacheTable) {
            kind = KIND_0;
            delegate = new ByteRowCursor((AbstractCacheTable) src);
        } else if (src instanceof TableBase) {
            kind = KIND_1;
            delegate = new TableRowCursor((TableBase) src);
        } else if (src instanceof IntRowIdTableBase) {
            kind = KIND_2;
            delegate = new ObjectRowCursor((IntRowIdTableBase) src);
        } else if (src instanceof BatchHandle) {
            kind = KIND_3;
            delegate = new OutParamHolder((BatchHandle) src);
        } else if (src instanceof CursorResultSet) {
            kind = KIND_4;
            delegate = new ByteRowCursor(((CursorResultSet) src).getStatementImpl());
        } else if (src instanceof CachedQuery) {
            kind = KIND_5;
            delegate = new TableRowCursor(((CachedQuery) src).getEngine());
        } else {
            kind = KIND_6;
            delegate = new ObjectRowCursor(((StorageEngine) src).getTable());
        }
    }

    /**
     * Entries are reset before they are dropped; the null check makes a second close a no-op.
     */
    public synchronized void close() {
        if (entries != null) {
            reset();
            entries = null;
            cache = null;
        }
    }

    /**
     * Calls reset on each entry and clears loaded, so row changes are ignored until a later fetch
     * or applyEntry sets loaded again.
     */
    public synchronized void reset() {
        for (int i = 0; i < entries.size(); i++) {
            ((TypedParameter) entries.get(i)).reset();
        }
        this.loaded = false;
    }

    /**
     * Positions the delegate on an object record and stores every entry's re-evaluated value with
     * setIndexed. sendObjects does the same with setValue, and neither applies the default-value
     * filter.
     */
    public synchronized void executeRows(int row, Object[] value, int evalFlags, String context) throws SQLException {
        if (this.loaded) {
            writeObjects(row, value);
            for (int i = 0; i < entries.size(); i++) {
                TypedParameter p = (TypedParameter) entries.get(i);
                p.setIndexed(ExprFactory.evalParam(p.getValueObject(), evalFlags, context), row, context);
            }
        }
    }

    /**
     * Byte-record counterpart of executeRows. It re-evaluates, with setIndexed, only the entries
     * whose default value is null or passes ExprFactory.matchesParam.
     */
    public synchronized void sendBytes(int row, byte[] rec, int offset, int stmtType, int evalFlags, String context) throws SQLException {
        if (this.loaded) {
            writeBytes(row, rec, offset, stmtType);
            for (int i = 0; i < entries.size(); i++) {
                TypedParameter p = (TypedParameter) entries.get(i);
                if (p.getDefaultValue() == null || ExprFactory.matchesParam(p.getDefaultValue(), evalFlags, context)) {
                    p.setIndexed(ExprFactory.evalParam(p.getValueObject(), evalFlags, context), row, context);
                }
            }
        }
    }

    /**
     * Uses the same default-value filter as sendBytes, but stores with setValue instead of
     * setIndexed.
     */
    public synchronized void sendBytesToAll(int row, byte[] rec, int offset, int stmtType, int evalFlags, String context) throws SQLException {
        if (this.loaded) {
            writeBytes(row, rec, offset, stmtType);
            for (int i = 0; i < entries.size(); i++) {
                TypedParameter p = (TypedParameter) entries.get(i);
                if (p.getDefaultValue() == null || ExprFactory.matchesParam(p.getDefaultValue(), evalFlags, context)) {
                    p.setValue(ExprFactory.evalParam(p.getValueObject(), evalFlags, context), row, context);
                }
            }
        }
    }

    /**
     * Object-record form with no filter: every entry is re-evaluated and stored with setValue.
     */
    public synchronized void sendObjects(int row, Object[] value, int evalFlags, String context) throws SQLException {
        if (this.loaded) {
            writeObjects(row, value);
            for (int i = 0; i < entries.size(); i++) {
                TypedParameter p = (TypedParameter) entries.get(i);
                p.setValue(ExprFactory.evalParam(p.getValueObject(), evalFlags, context), row, context);
            }
        }
    }

    /**
     * Applies the pair to this cache's own entry list.
     */
    public void sendObjectPair(int row, Object[] newKey, Object[] oldKey, int evalFlags, String context) throws SQLException {
        sendObjectPairTo(entries, row, newKey, oldKey, evalFlags, context);
    }

    public void sendBytePair(int row, byte[] newKey, int newOffset, int stmtType, byte[] oldKey, int oldOffset, int oldStmtType, int evalFlags, String context)
            throws SQLException {
        sendBytePairTo(entries, row, newKey, newOffset, stmtType, oldKey, oldOffset, oldStmtType, evalFlags, context);
    }

    /**
     * Handles a row whose record changes. The delegate first holds newKey and the entries get
     * setValue, then it holds oldKey and they get setIndexed. Because the delegate holds only one
     * record at a time, each evaluation pass must come after its own writeObjects call.
     */
    public synchronized void sendObjectPairTo(ObjectList targets, int row, Object[] newKey, Object[] oldKey, int evalFlags, String context) throws SQLException {
        if (this.loaded) {
            writeObjects(row, newKey);
            for (int i = 0; i < targets.size(); i++) {
                TypedParameter p = (TypedParameter) entries.get(i);
                p.setValue(ExprFactory.evalParam(p.getValueObject(), evalFlags, context), row, context);
            }
            writeObjects(row, oldKey);
            for (int i = 0; i < targets.size(); i++) {
                TypedParameter p = (TypedParameter) entries.get(i);
                p.setIndexed(ExprFactory.evalParam(p.getValueObject(), evalFlags, context), row, context);
            }
        }
    }

    /**
     * Byte-record form of sendObjectPairTo, with the sendBytes default-value filter applied in
     * both passes. Each record brings its own offset and stmtType to writeBytes.
     */
    public synchronized void sendBytePairTo(ObjectList targets, int row, byte[] newKey, int newOffset, int stmtType, byte[] oldKey, int oldOffset, int oldStmtType,
                                            int evalFlags, String context) throws SQLException {
        if (this.loaded) {
            writeBytes(row, newKey, newOffset, stmtType);
            for (int i = 0; i < targets.size(); i++) {
                TypedParameter p = (TypedParameter) entries.get(i);
                if (p.getDefaultValue() == null || ExprFactory.matchesParam(p.getDefaultValue(), evalFlags, context)) {
                    p.setValue(ExprFactory.evalParam(p.getValueObject(), evalFlags, context), row, context);
                }
            }
            writeBytes(row, oldKey, oldOffset, oldStmtType);
            for (int i = 0; i < targets.size(); i++) {
                TypedParameter p = (TypedParameter) entries.get(i);
                if (p.getDefaultValue() == null || ExprFactory.matchesParam(p.getDefaultValue(), evalFlags, context)) {
                    p.setIndexed(ExprFactory.evalParam(p.getValueObject(), evalFlags, context), row, context);
                }
            }
        }
    }

    /**
     * Fills the entry on first use, then has it convert the predicate and parameters into an
     * IntList using the session's format options. The readOnly test here only avoids taking the
     * entry lock once the entry is already filled.
     */
    public synchronized IntList fetch(TypedParameter p, SqlExpression predicate, Object[] params, ConnectionSettings ses, String context) throws SQLException {
        if (!p.readOnly) {
            initEntry(p, ses, context);
        }
        return p.convert(predicate, params, ses.formatOptions);
    }

    /**
     * Checks readOnly a second time under the entry's own lock, so concurrent callers fill an
     * entry at most once. readOnly is set before runFetch; a failed fill is cleared and retried.
     */
    private void initEntry(TypedParameter p, ConnectionSettings ses, String context) throws SQLException {
        synchronized (p) {
            if (!p.readOnly) {
                p.readOnly = true;
                boolean filled = false;
                try {
                    runFetch(p, ses, context);
                    filled = true;
                } finally {
                    if (!filled) {
                        p.reset();
                        p.readOnly = false;
                    }
                }
            }
        }
        // Reached whether this call filled the entry or found it already filled. An exception from
        // runFetch skips this line, so loaded keeps its previous value.
        this.loaded = true;
    }

    /**
     * Same lazy fill as fetch, followed by encoding op through the entry.
     */
    protected synchronized int applyEntry(TypedParameter p, Object op, ConnectionSettings ses, String context) throws SQLException {
        if (!p.readOnly) {
            initEntry(p, ses, context);
        }
        return p.encodeValue(op, context);
    }

    /**
     * Positions the delegate on a byte record for kinds 0, 1, 4 and 5. Kinds 2, 3 and 6 ignore
     * byte records; their delegates are positioned through writeObjects.
     */
    protected void writeBytes(int row, byte[] rec, int offset, int stmtType) throws SQLException {
        synchronized (delegate) {
            switch (kind) {
                case KIND_0:
                case KIND_4:
                    ((ByteRowCursor) delegate).setRow(row, rec, offset, stmtType);
                    return;
                case KIND_1:
                case KIND_5:
                    // A record with a nonzero offset is copied out first, so TableRowCursor always
                    // receives a record that starts at index 0.
                    if (offset == 0) {
                        ((TableRowCursor) delegate).writeRow(row, rec);
                    } else {
                        ((TableRowCursor) delegate).writeRow(row, ArrayUtil.subBytes(rec, offset, stmtType));
                    }
                    return;
                case KIND_2:
                case KIND_6:
                    return;
                case KIND_3:
                default:
                    return;
            }
        }
    }

    /**
     * Positions the delegate on an object record for kinds 2, 3 and 6; every other kind ignores
     * the call.
     */
    protected void writeObjects(int row, Object[] rec) throws SQLException {
        synchronized (delegate) {
            switch (kind) {
                case KIND_2:
                case KIND_6:
                    ((ObjectRowCursor) delegate).setRowAndParams(row, rec);
                    return;
                case KIND_3:
                    ((OutParamHolder) delegate).setResults(row, rec);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Encodes one evaluated value into the first limit bytes of key, in the form the
     * ExternalSorter compares. The bytes after limit are left to the caller, which writes the row
     * number there.
     */
    private static void writeRow(ExternalSorter sorter, Object value, byte[] key, int limit, IndexBase index, boolean mapped, String context)
            throws SQLException {
        int dataType = index.getDataType();
        // A value of this data type is an Object[] record. Its fields are encoded one after
        // another, each into a slice of index.indices[i] bytes padded with index.padByte.
        if (dataType == 2003) {
            // runFetch computes mapped as false whenever the data type is 2003, so in those calls
            // the fields go straight into key. The scratch buffer of index.precision bytes is used
            // only when mapped is true.
            byte[] tmp = mapped ? new byte[index.precision] : key;
            int[] types = index.getColumnTypes();
            Object[] rec = (Object[]) value;
            int pos = 0;
            for (int i = 0; i < rec.length; i++) {
                ValueConverter.writeSortableObject(types[i], rec[i], tmp, pos, index.indices[i], index.padByte, context);
                // Slices are packed back to back. With indices {4, 8}, field 0 fills bytes 0 to 3
                // and field 1 fills bytes 4 to 11.
                pos += index.indices[i];
            }
            if (mapped) {
                sorter.writeKey(mapped, -2, false, tmp, key, 0, limit, index.padByte);
            }
        } else {
            // Any other data type is encoded whole by the sorter into the first limit bytes of
            // key.
            sorter.writeKey(mapped, dataType, false, value, key, 0, limit, index.padByte);
        }
    }

    /**
     * Fills one entry from the whole source. Kinds 0 to 3 walk the rows here, while kinds 4 to 6
     * hand the entry to the source to fill. For a PreparedBase entry, each row becomes a sort
     * record of key bytes followed by a 4-byte row number, and the sorter orders these before the
     * inner index is loaded from it. Any other entry receives each value directly with setIndexed.
     */
    private void runFetch(TypedParameter param, ConnectionSettings ses, String context) throws SQLException {
        int row;
        int row2;
        int keyWidth;
        int recordWidth;
        byte[] key;
        ExternalSorter sorter;
        Object value;
        int k;
        int i;
        switch (kind) {
            case KIND_0:
                AbstractCacheTable table = (AbstractCacheTable) source;
                // Holds one fetched row at a time, sized from the table's row count and record
                // size.
                OffsetCounter offset = new OffsetCounter(1, table.getRowCount(), table.getRecordSize());
                // Upper row bound, read once without the flag and refreshed only when the scan
                // reaches it.
                int last = table.getLimit(false, ses.lockType);
                if (param instanceof PreparedBase) {
                    ((PreparedBase) param).prepareFor(context);
                    IndexBase base = ((PreparedBase) param).inner;
                    int[] sort = ProtocolConstants.EMPTY_INTS;
                    // Keys wider than 64 bytes use a fixed 20-byte width unless the data type is
                    // 2003. For example, precision 8 gives keyWidth 8 and recordWidth 12, and
                    // precision 100 of another type gives keyWidth 20 and recordWidth 24.
                    boolean mapped = base.precision > 64 && base.getDataType() != 2003;
                    keyWidth = mapped ? 20 : base.precision;
                    recordWidth = keyWidth + 4;
                    key = new byte[recordWidth];
                    // Each array holds one element: the mapped flag, key start 0 and key length
                    // keyWidth. The 4 matches the row-number suffix that writeSortableInt appends.
                    sorter = new ExternalSorter(base.getSqlType(), recordWidth, keyWidth, new boolean[]{mapped}, new int[]{0}, new int[]{keyWidth}, 4, sort, null,
                            new QueryGuard(""), ses, context);
                    row = this.offset;
                    while (row <= last) {
                        // At the last known row the limit is read again with the flag set. If the
                        // refreshed limit is larger, the loop continues past the old bound.
                        if (row + 1 > last) {
                            last = table.getLimit(true, ses.lockType);
                        }
                        // Rows for which countRows returns 0 get no sort record, but row still
                        // advances so numbering follows the table.
                        if (table.countRows(null, row, 1, offset, 0) > 0) {
                            // The delegate must hold this row before the entry's expression is
                            // evaluated, since the expression reads from it.
                            writeBytes(row, offset.data2, 0, offset.lengths[0]);
                            writeRow(sorter, ExprFactory.evalParam(param.getValueObject(), ses.formatOptions, context), key, keyWidth, base, mapped, context);
                            // Appends the row number after the key, so each sort record carries
                            // the row it came from.
                            ByteCodec.writeSortableInt(row, key, keyWidth, 4);
                            sorter.appendRecord(key, ses.formatOptions);
                        }
                        row++;
                    }
                    sorter.finishSort(ses.formatOptions);
                    // The inner index is loaded from the sorter and re-prepared only when the
                    // sorter reports fields. The sorter is reset in either case.
                    if (sorter.getFieldCount() > 0) {
                        base.beginLoad();
                        base.setListener(sorter);
                        ((PreparedBase) param).prepareFor(context);
                    }
                    sorter.reset();
                    value = null;
                    break;
                } else {
                    // A non-prepared entry receives each evaluated value directly, stored under
                    // its row number.
                    row = this.offset;
                    while (row <= last) {
                        if (row + 1 > last) {
                            last = table.getLimit(true, ses.lockType);
                        }
                        if (table.countRows(null, row, 1, offset, 0) > 0) {
                            writeBytes(row, offset.data2, 0, offset.lengths[0]);
                            param.setIndexed(ExprFactory.evalParam(param.getValueObject(), ses.formatOptions, context), row, context);
                        }
                        row++;
                    }
                    break;
                }
            case KIND_1:
                TableBase t = (TableBase) this.source;
                ParamHolder rs = t.getCursor(1);
                // rs.bytes[0] holds the current row key. It starts at the key read after the
                // table's header key and is advanced by readRows after each row.
                rs.bytes[0] = t.readRows(t.getHeaderKey(), 1);
                if (param instanceof PreparedBase) {
                    ((PreparedBase) param).prepareFor(context);
                    IndexBase base2 = ((PreparedBase) param).inner;
                    int[] sort2 = ProtocolConstants.EMPTY_INTS;
                    boolean mapped2 = base2.precision > 64 && base2.getDataType() != 2003;
                    keyWidth = mapped2 ? 20 : base2.precision;
                    recordWidth = keyWidth + 4;
                    key = new byte[recordWidth];
                    sorter = new ExternalSorter(base2.getSqlType(), recordWidth, keyWidth, new boolean[]{mapped2}, new int[]{0}, new int[]{keyWidth}, 4, sort2, null,
                            new QueryGuard(""), ses, context);
                    // Walks by key until readRowInto returns false, taking each row number from
                    // the key bytes rather than from offset.
                    while (t.readRowInto(null, rs.bytes[0], rs, 1, 0)) {
                        // The TableRowCursor is positioned directly with the row holder instead of
                        // through writeBytes.
                        row2 = t.bytesToInt(rs.bytes[0]);
                        ((TableRowCursor) this.delegate).writeRow(row2, rs);
                        writeRow(sorter, ExprFactory.evalParam(param.getValueObject(), ses.formatOptions, context), key, keyWidth, base2, mapped2, context);
                        ByteCodec.writeSortableInt(row2, key, keyWidth, 4);
                        sorter.appendRecord(key, ses.formatOptions);
                        rs.bytes[0] = t.readRows(rs.bytes[0], 1);
                    }
                    sorter.finishSort(ses.formatOptions);
                    if (sorter.getFieldCount() > 0) {
                        base2.beginLoad();
                        base2.setListener(sorter);
                        ((PreparedBase) param).prepareFor(context);
                    }
                    sorter.reset();
                    value = null;
                    break;
                } else {
                    while (t.readRowInto(null, rs.bytes[0], rs, 1, 0)) {
                        row2 = t.bytesToInt(rs.bytes[0]);
                        ((TableRowCursor) this.delegate).writeRow(row2, rs);
                        param.setIndexed(ExprFactory.evalParam(param.getValueObject(), ses.formatOptions, context), row2, context);
                        rs.bytes[0] = t.readRows(rs.bytes[0], 1);
                    }
                    break;
                }
            case KIND_2:
                IntRowIdTableBase r = (IntRowIdTableBase) this.source;
                // Same bounded scan as kind 0, but rows arrive as object records through
                // fetchRowIds and position the delegate via writeObjects.
                OffsetRow offset2 = new OffsetRow(1, r.getRowCount());
                int last2 = r.getLimit(false, ses.lockType);
                if (param instanceof PreparedBase) {
                    ((PreparedBase) param).prepareFor(context);
                    IndexBase base3 = ((PreparedBase) param).inner;
                    int[] sort3 = ProtocolConstants.EMPTY_INTS;
                    boolean mapped3 = base3.precision > 64 && base3.getDataType() != 2003;
                    keyWidth = mapped3 ? 20 : base3.precision;
                    recordWidth = keyWidth + 4;
                    key = new byte[recordWidth];
                    sorter = new ExternalSorter(base3.getSqlType(), recordWidth, keyWidth, new boolean[]{mapped3}, new int[]{0}, new int[]{keyWidth}, 4, sort3, null,
                            new QueryGuard(""), ses, context);
                    row = this.offset;
                    while (row <= last2) {
                        if (row + 1 > last2) {
                            last2 = r.getLimit(true, ses.lockType);
                        }
                        if (r.fetchRowIds(null, row, 1, offset2, 0) > 0) {
                            writeObjects(row, offset2.rows[0]);
                            writeRow(sorter, ExprFactory.evalParam(param.getValueObject(), ses.formatOptions, context), key, keyWidth, base3, mapped3, context);
                            ByteCodec.writeSortableInt(row, key, keyWidth, 4);
                            sorter.appendRecord(key, ses.formatOptions);
                        }
                        row++;
                    }
                    sorter.finishSort(ses.formatOptions);
                    if (sorter.getFieldCount() > 0) {
                        base3.beginLoad();
                        base3.setListener(sorter);
                        ((PreparedBase) param).prepareFor(context);
                    }
                    sorter.reset();
                    value = null;
                    break;
                } else {
                    row = this.offset;
                    while (row <= last2) {
                        if (row + 1 > last2) {
                            last2 = r.getLimit(true, ses.lockType);
                        }
                        if (r.fetchRowIds(null, row, 1, offset2, 0) > 0) {
                            writeObjects(row, offset2.rows[0]);
                            param.setIndexed(ExprFactory.evalParam(param.getValueObject(), ses.formatOptions, context), row, context);
                        }
                        row++;
                    }
                    break;
                }
            case KIND_3:
                BatchHandle h = (BatchHandle) this.source;
                // Column metadata is read once. rec is reused for every row and overwritten on
                // each step.
                ColumnMetaData[] columns = new ColumnMetaData[h.getColumnCount()];
                Object[] rec = new Object[columns.length];
                for (i = 0; i < columns.length; i++) {
                    columns[i] = h.getColumn(i);
                }
                // When the entry's expression is an alias of a plain column, that column's value
                // is read straight from the handle, skipping writeObjects and evaluation.
                ColumnMetaData fld = null;
                if (param.getValueObject() instanceof AliasedExpression && ((AliasedExpression) param.getValueObject()).getInner() instanceof ColumnMetaData) {
                    fld = (ColumnMetaData) ((AliasedExpression) param.getValueObject()).getInner();
                }
                // The row count is read with the flag set and re-read when the scan reaches it, as
                // in kind 0.
                int last3 = h.getRowCount(true);
                // Rewinds so that the first moveRelative(1) lands on the first row.
                h.moveBeforeFirst();
                if (param instanceof PreparedBase) {
                    ((PreparedBase) param).prepareFor(context);
                    IndexBase base4 = ((PreparedBase) param).inner;
                    int[] sort4 = ProtocolConstants.EMPTY_INTS;
                    boolean mapped4 = base4.precision > 64 && base4.getDataType() != 2003;
                    keyWidth = mapped4 ? 20 : base4.precision;
                    recordWidth = keyWidth + 4;
                    key = new byte[recordWidth];
                    sorter = new ExternalSorter(base4.getSqlType(), recordWidth, keyWidth, new boolean[]{mapped4}, new int[]{0}, new int[]{keyWidth}, 4, sort4, null,
                            new QueryGuard(""), ses, context);
                    row = this.offset;
                    while (row <= last3) {
                        if (row + 1 > last3) {
                            last3 = h.getRowCount(true);
                        }
                        // Stops as soon as the handle cannot advance, even below the bound. row
                        // counts only rows actually read, starting from offset.
                        if (!h.moveRelative(1)) {
                            break;
                        }
                        if (fld == null) {
                            for (k = 0; k < rec.length; k++) {
                                rec[k] = h.getValue(columns[k], ses.formatOptions, context);
                            }
                            writeObjects(row, rec);
                            value = ExprFactory.evalParam(param.getValueObject(), ses.formatOptions, context);
                        } else {
                            value = h.getValue(fld, ses.formatOptions, context);
                        }
                        writeRow(sorter, value, key, keyWidth, base4, mapped4, context);
                        ByteCodec.writeSortableInt(row, key, keyWidth, 4);
                        sorter.appendRecord(key, ses.formatOptions);
                        row++;
                    }
                    sorter.finishSort(ses.formatOptions);
                    if (sorter.getFieldCount() > 0) {
                        base4.beginLoad();
                        base4.setListener(sorter);
                        ((PreparedBase) param).prepareFor(context);
                    }
                    sorter.reset();
                    value = null;
                    break;
                } else {
                    row = this.offset;
                    while (row <= last3) {
                        if (row + 1 > last3) {
                            last3 = h.getRowCount(true);
                        }
                        if (!h.moveRelative(1)) {
                            break;
                        }
                        if (fld == null) {
                            for (k = 0; k < rec.length; k++) {
                                rec[k] = h.getValue(columns[k], ses.formatOptions, context);
                            }
                            writeObjects(row, rec);
                            value = ExprFactory.evalParam(param.getValueObject(), ses.formatOptions, context);
                        } else {
                            value = h.getValue(fld, ses.formatOptions, context);
                        }
                        param.setIndexed(value, row, context);
                        row++;
                    }
                    break;
                }
            // Kinds 4 to 6 let the source write into the entry and return without a sorter.
            case KIND_4:
                ((ScrollCursor) this.source).writeBack(param);
                return;
            case KIND_5:
                ((RecordTable) this.source).writeRecords(param);
                return;
            case KIND_6:
                ((CachingCursor) this.source).writeRowsTo(param);
                return;
            default:
                return;
        }
    }

    /**
     * Builds an entry for the expression in params[0] against src and registers it under sql. It
     * returns the entry's SQL type, or 0 when nothing new is registered. params[1] must be the
     * ConnectionSettings.
     */
    protected static int executeStatement(Object src, int stmtType, String sql, Object[] params, int prefetchedCount) throws SQLException {
        int mode = 1;
        // Statement type 43 selects mode 2, and types 96, 98 and 99 return 0 at once; every other
        // type keeps mode 1.
        switch (stmtType) {
            case 43:
                mode = 2;
                break;
            case 96:
            case 98:
            case 99:
                return 0;
        }
        Object obj = params[0];
        ConnectionSettings ses = (ConnectionSettings) params[1];
        TypedParameter p = null;
        // Three expression forms are accepted: an alias of a column with an indexable type, a
        // FuncExpr, or an Object[] when the statement type is 43. Any other form leaves p null, so
        // the method returns 0.
        if (obj instanceof AliasedExpression && ((AliasedExpression) obj).getInner() instanceof ColumnMetaData) {
            ColumnMetaData column = (ColumnMetaData) ((AliasedExpression) obj).getInner();
            boolean flag = false;
            // Only the listed column type codes can be indexed. Type 2000 is indexable only on an
            // IntRowIdTableBase.
            switch (column.getSqlType()) {//判断索引是否支持此列类型
                case -7:
                case -6:
                case -5:
                case -3:
                case -2:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 12:
                case 16:
                case 91:
                case 92:
                case 93:
                case 1112:
                case 1116:
                    flag = true;
                    break;
                case -4:
                case -1:
                    flag = true;
                    break;
                case 2000:
                    flag = src instanceof IntRowIdTableBase;
                    break;
            }
            if (flag) {
                // The source is the lock for creating its cache, so concurrent calls on one source
                // attach a single SourceCache. A BatchHandle keeps it in executor; any other
                // source is cast to AbstractTable and keeps it in cursor.
                synchronized (src) {
                    if (src instanceof BatchHandle) {
                        if (((BatchHandle) src).executor == null) {
                            ((BatchHandle) src).executor = new SourceCache(src, prefetchedCount);
                        }
                    } else if (((AbstractTable) src).cursor == null) {
                        ((AbstractTable) src).cursor = new SourceCache(src, prefetchedCount);
                    }
                    // Building is skipped when an entry for this SQL text is already registered.
                    if ((src instanceof BatchHandle ? ((BatchHandle) src).indexStore : ((AbstractTable) src).indexMap).indexOf(sql) < 0) {
                        String context = column.getColumnName();
                        AliasedExpression expr = new AliasedExpression(context);
                        // Row bound used to choose the entry type: a Record's row count, otherwise
                        // the table limit.
                        int limit = src instanceof Record ? ((Record) src).getRowCount(false) : ((AbstractTable) src).getLimit(false, ses.lockType);
                        // Sources below the session's indexThreshold get a binding from
                        // createBinding; larger ones get a PreparedBase from newEntry, which
                        // runFetch fills through the sorter. For example, with a threshold of
                        // 1000, a 200-row source takes createBinding.
                        if (limit < ses.indexThreshold) {
                            p = createBinding(mode, expr, ses);
                        } else {
                            p = newEntry(mode, context, expr, ses);
                        }
                    }
                }
            }
        } else if (obj instanceof FuncExpr) {
            FuncExpr op = (FuncExpr) obj;
            synchronized (src) {
                if (src instanceof BatchHandle) {
                    if (((BatchHandle) src).executor == null) {
                        ((BatchHandle) src).executor = new SourceCache(src, prefetchedCount);
                    }
                } else if (((AbstractTable) src).cursor == null) {
                    ((AbstractTable) src).cursor = new SourceCache(src, prefetchedCount);
                }
                if ((src instanceof BatchHandle ? ((BatchHandle) src).indexStore : ((AbstractTable) src).indexMap).indexOf(sql) < 0) {
                    String context2 = op.toString();
                    // The function's string form becomes the entry context, and the converted
                    // value becomes the expression the entry evaluates.
                    Object target = ExprFactory.toValue(op);
                    int limit2 = src instanceof Record ? ((Record) src).getRowCount(false) : ((AbstractTable) src).getLimit(false, ses.lockType);
                    if (limit2 < ses.indexThreshold) {
                        p = createBinding(mode, target, ses);
                    } else {
                        p = newEntry(mode, context2, target, ses);
                    }
                }
            }
        } else if ((obj instanceof Object[]) && stmtType == 43) {
            synchronized (src) {
                if (src instanceof BatchHandle) {
                    if (((BatchHandle) src).executor == null) {
                        ((BatchHandle) src).executor = new SourceCache(src, prefetchedCount);
                    }
                } else if (((AbstractTable) src).cursor == null) {
                    ((AbstractTable) src).cursor = new SourceCache(src, prefetchedCount);
                }
                if ((src instanceof BatchHandle ? ((BatchHandle) src).indexStore : ((AbstractTable) src).indexMap).indexOf(sql) < 0) {
                    // Object[] entries get an empty context string.
                    String context3 = "";
                    Object target = ExprFactory.toValue(obj);
                    int limit3 = src instanceof Record ? ((Record) src).getRowCount(false) : ((AbstractTable) src).getLimit(false, ses.lockType);
                    if (limit3 < ses.indexThreshold) {
                        p = createBinding(mode, target, ses);
                    } else {
                        p = newEntry(mode, context3, target, ses);
                    }
                }
            }
        }
        // Registration runs under the lock on src, after the entry has been attached to the
        // cursor's delegate.
        synchronized (src) {
            // The lock was released between building and registering, so the SQL text is checked
            // again. If another call registered it in the meantime, p is dropped and 0 is
            // returned.
            if (p != null && (src instanceof BatchHandle ? ((BatchHandle) src).indexStore : ((AbstractTable) src).indexMap).indexOf(sql) < 0) {
                if (src instanceof BatchHandle) {
                    com.dorlafen.sql.ArrayUtil.addIndex(((BatchHandle) src).executor.delegate, src, "temporary index", ((BatchHandle) src).executor, p, p.getValueObject(), null);
                } else {
                    com.dorlafen.sql.ArrayUtil.addIndex(((AbstractTable) src).cursor.delegate, src, "temporary index", ((AbstractTable) src).cursor, p, p.getValueObject(), null);
                }
                // Adding the entry to the cache's list makes later row changes reach it. The
                // source's map is replaced by one that also maps sql to p.
                if (src instanceof BatchHandle) {
                    ((BatchHandle) src).executor.entries.add(p);
                    ((BatchHandle) src).indexStore = KeyedValueMap.withEntry(((BatchHandle) src).indexStore, sql, p);
                } else {
                    ((AbstractTable) src).cursor.entries.add(p);
                    ((AbstractTable) src).indexMap = KeyedValueMap.withEntry(((AbstractTable) src).indexMap, sql, p);
                }
                return p.getSqlType();
            }
        }
        return 0;
    }

    /**
     * Mode bit 2 selects IndexRowCursor, otherwise TempIndexStatement. executeStatement sets that
     * bit only for statement type 43.
     */
    protected static PreparedBase newEntry(int mode, String context, Object op, ConnectionSettings ses) throws SQLException {
        if ((mode & 2) != 0) {
            return new IndexRowCursor(mode, context, op, ses);
        }
        return new TempIndexStatement(mode, context, op, ses);
    }

    /**
     * Chooses HashIndex when ColumnDescriptor.isWide accepts the mode, else SortedIndex. Both
     * receive whether bit 32 of the session format options is set.
     */
    protected static TypedParameter createBinding(int mode, Object op, ConnectionSettings ses) throws SQLException {
        if (ColumnDescriptor.isWide(mode)) {
            return new HashIndex(mode, op, (ses.formatOptions & 32) != 0);
        }
        return new SortedIndex(op, (ses.formatOptions & 32) != 0);
    }
}
