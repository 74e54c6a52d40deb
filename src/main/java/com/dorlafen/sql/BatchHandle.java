/*
 * Base for record cursors that answer indexed lookups. lookupIndex reports the SQL type stored for
 * a name in indexStore. planQuery turns one condition (Bits) into a RowCursor: when
 * indexStore.indexOf gives -1 or -2 it computes row-number scopes over 1..rowCount; when it gives
 * a real index it encodes keys and fetches through executor. The Record navigation it relies on is
 * reached through rowCount, containsKey and hasRows.
 */
package com.dorlafen.sql;

import com.dorlafen.global.SQLState;

import java.sql.SQLException;

public abstract class BatchHandle extends Record
{
    protected SourceCache executor;
    /**
     * Maps names to TypedParameter entries; lookupIndex treats a null store as having no index.
     */
    protected transient KeyedValueMap indexStore = null;
    private com.dorlafen.storage.ConnectionSettings config;

    protected BatchHandle(String name, com.dorlafen.storage.ConnectionSettings config)
    {
        super(name);
        this.config = config;
    }

    /**
     * Returns 0 when there is no store. An unknown name with values runs executeStatement once and
     * looks the name up again. A result of -1 or -2 yields 2 and any other negative yields 0;
     * otherwise the method returns the entry's SQL type.
     */
    protected int lookupIndex(int code, String name, Object[] values) throws SQLException
    {
        if (indexStore == null)
        {
            return 0;
        }
        int idx = indexStore.indexOf(name);
        if (idx < 0 && values != null)
        {
            SourceCache.executeStatement(this, code, name, values, 0);
            idx = indexStore.indexOf(name);
        }
        if (idx < 0)
        {
            if (idx == -2 || idx == -1)
            {
                return 2;
            }
            return 0;
        }
        else
        {
            return ((TypedParameter) indexStore.getValue(idx)).getSqlType();
        }
    }

    protected RowCursor planQuery(Bits cond, int mode) throws SQLException
    {
        String label = null;
        // label stays null and is passed to every conversion and comparison below.
        Object value = com.dorlafen.aggregate.SqlExpression.evaluateOp(cond.opCode, cond.right, 32, label);
        String filterText = Bits.toFilterString(cond, value);
        Object other = null;
        int idx = indexStore.indexOf(cond.column);
        // On this branch the value is compared against row positions instead of index keys.
        if (idx == -2 || idx == -1)
        {
            if (cond.opCode == 37 && value instanceof Number)
            {
                FieldDescriptor descriptor;
                int intValue = ((Number) value).intValue();
                // A position below 1 or outside isWithinLimit, such as 0, gets a descriptor built
                // from filterText alone instead of a one-row list.
                if (intValue < 1 || !isWithinLimit(intValue))
                {
                    descriptor = RowBuffer.of(filterText);
                }
                else
                {
                    com.dorlafen.global.IntList matches = new com.dorlafen.global.IntList(1);
                    matches.add(intValue);
                    descriptor = new RowBuffer(filterText, matches, cond.sqlType);
                }
                return descriptor.getElement(cond.sqlType);
            }
            else
            {
                com.dorlafen.util.RowTable rows = null;
                if (value instanceof Number)
                {
                    rows = IntScopeList.scopeWith(1, rowCount(false), cond.opCode, ((Number) value).intValue());
                }
                else if (value instanceof Object[])
                {
                    Object[] items = (Object[]) value;
                    com.dorlafen.global.IntList matches = new com.dorlafen.global.IntList(items.length);
                    for (int k = 0; k < items.length; k++)
                    {
                        if (items[k] instanceof Number)
                        {
                            int intValue = ((Number) items[k]).intValue();
                            // Op code 40 keeps only positive, in-limit numbers; other op codes
                            // keep every number, and non-numeric items are dropped.
                            if (cond.opCode == 40)
                            {
                                if (intValue > 0 && isWithinLimit(intValue))
                                {
                                    matches.add(intValue);
                                }
                            }
                            else
                            {
                                matches.add(intValue);
                            }
                        }
                    }
                    // Op code 41 needs exactly two numbers in nondecreasing order: {3,7} builds a
                    // pair scope, while {7,3} or {3} leaves rows null.
                    if ((cond.opCode == 40 && matches.size() > 0) ||
                            (cond.opCode == 41 && matches.size() == 2 && matches.lookup(0) <= matches.lookup(1)))
                    {
                        if (cond.opCode == 40)
                        {
                            rows = IntScopeList.calculateScope(1, rowCount(false), cond.opCode, matches.toArray());
                        }
                        else
                        {
                            rows = IntScopeList.scopeWithPair(1, rowCount(false), cond.opCode, matches.lookup(0), matches.lookup(1));
                        }
                    }
                }
                else if (cond.opCode == 99 || cond.opCode == 96)
                {
                    rows = new com.dorlafen.util.RowTable(5);
                    rows.addPair(1, rowCount(false));
                }
                FieldDescriptor descriptor;
                // When no scope could be built, the descriptor falls back to
                // RowBuffer.of(filterText).
                if (rows == null)
                {
                    descriptor = RowBuffer.of(filterText);
                }
                else
                {
                    descriptor = IntScopeList.create(filterText, rows);
                }
                return descriptor.getElement(cond.sqlType);
            }
        }
        else if (idx >= 0)
        {
            byte[][] keys;
            if (cond.opCode == 41 || cond.opCode == 40)
            {
                Object[] items = (Object[]) value;
                if (cond.opCode == 41)
                {
                    // For op code 41 the two bounds are compared with op code 35, and the plan
                    // bails out unless that comparison yields Boolean true.
                    Object test = com.dorlafen.aggregate.ExprFactory.evaluate(35, items[0], items[1], mode, label);
                    if (!(test instanceof Boolean) || !(Boolean) test)
                    {
                        return RowBuffer.of(filterText).getElement(cond.sqlType);
                    }
                }
                else if (items.length == 0)
                {
                    return RowBuffer.of(filterText).getElement(cond.sqlType);
                }
                keys = new byte[items.length][];
                for (int k = 0; k < items.length; k++)
                {
                    keys[k] = ((TypedParameter) indexStore.getValue(idx)).toBytes(items[k], label);
                }
                // With several keys for op code 40, the keys are sorted before the fetch.
                if (cond.opCode == 40 && items.length > 1)
                {
                    com.dorlafen.global.ArrayUtil.sortKeys(keys, label);
                }
            }
            else if (cond.opCode == 38)
            {
                byte[] raw = (byte[]) value;
                byte[] bytes = ((TypedParameter) indexStore.getValue(idx)).toBytes(raw, label);
                // When the encoded key length differs from raw: a raw value at least as long
                // returns the filterText-only descriptor, and a shorter raw value truncates the
                // key, so 3 raw bytes against 8 encoded bytes keeps the first 3.
                if (bytes instanceof byte[] && raw.length != bytes.length)
                {
                    if (raw.length >= bytes.length)
                    {
                        return RowBuffer.of(filterText).getElement(cond.sqlType);
                    }
                    else
                    {
                        bytes = com.dorlafen.global.ArrayUtil.subArray(bytes, 0, raw.length);
                    }
                }
                keys = new byte[][] { bytes };
            }
            else if (cond.opCode == 99 || cond.opCode == 96)
            {
                // Op codes 99 and 96 pass a single null key.
                keys = new byte[1][];
            }
            else
            {
                keys = new byte[][] { ((TypedParameter) indexStore.getValue(idx)).toBytes(value, label) };
            }
            FieldDescriptor descriptor = buildIndexQuery(idx, cond, keys, filterText, config, config.charSet);
            // For a negated condition, each fetched bookmark is kept only if seek finds it, the
            // row is not empty, and checkCondition holds; the kept ints are then rewrapped under
            // the descriptor's type.
            if (cond.negated)
            {
                com.dorlafen.global.IntList matches = new com.dorlafen.global.IntList(1000);
                descriptor.reset();
                while (descriptor.hasNext())
                {
                    if (containsKey(descriptor.getRawBytes()) && !hasRows() &&
                            com.dorlafen.aggregate.ExprFactory.checkCondition(cond, mode, label))
                    {
                        matches.add(descriptor.getIntValue());
                    }
                }
                descriptor = new RowBuffer(filterText, matches, descriptor.type);
            }
            return descriptor.getElement(cond.sqlType);
        }
        else
        {
            // Reached only for negative index results other than -1 and -2.
            throw SQLState.SQLException("Inner error on query with index expression", 393216);
        }
    }

    /**
     * Moves before the first row.
     */
    public abstract void moveBeforeFirst() throws SQLException;

    /**
     * Moves n rows on (back when negative).
     *
     * @return true if the cursor is on a row
     */
    public abstract boolean moveRelative(int n) throws SQLException;

    /**
     * The record count (Record.getRowCount).
     */
    protected int rowCount(boolean refresh) throws SQLException
    {
        return getRowCount(refresh);
    }

    /**
     * Moves to the row of the bookmark (Record.seek); false if there is none.
     */
    protected boolean containsKey(byte[] bookmark) throws SQLException
    {
        return seek(bookmark);
    }

    /**
     * Whether the current row is empty (Record.isEmpty).
     */
    protected boolean hasRows() throws SQLException
    {
        return isEmpty();
    }

    protected FieldDescriptor buildIndexQuery(int index, Bits cond, Object[] keys, String name,
            com.dorlafen.storage.ConnectionSettings settings, String tag) throws SQLException
    {
        // Wraps the executor's fetch for the index entry in a RowBuffer named by the filter text.
        return new RowBuffer(name, executor.fetch((TypedParameter) indexStore.getValue(index),
                cond, keys, settings, tag), 94);
    }
}
