/*
 * Keeps row ids as longs in a LongList and offers add, remove and overwrite operations that first
 * copy the list when the nullable flag is set. computeValue builds a sorted lookup from the ids,
 * and matchCondition binary-searches that lookup to map a record's row id back to its position in
 * the list.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.LongList;

import java.sql.SQLException;

/**
 * List of int row ids kept in an LongList; writers copy the list first while it is marked
 * shared.
 */
public class RowIdList extends ChangeCursor {

    protected transient LongList values;

    public RowIdList(LongList values,boolean longType,int intType)
    {
        super(longType,intType);
        this.values = values;
    }

    /**
     * Copy constructor; it builds its own LongList so later writes never reach the source list.
     */
    public RowIdList(RowIdList value)
    {
        super(false,value.direction);

        // Holding the source's monitor keeps its synchronized writers from changing it mid-copy.
        synchronized (value)
        {
            values = new LongList(value.size());

            for (int i = 0; i < value.size(); i++)
            {
                values.add(value.getLongAt(i));
            }
        }
    }

    public int getCount()
    {
        return values.size();
    }

    public void append(byte[] value)
    {
        removeAt(ByteCodec.toInt(value));
    }

    /**
     * Adds the value to the list. If nullable is set, the list is first replaced by a copy and the
     * flag is cleared, so the earlier list is never written.
     */
    public synchronized void removeAt(int value) {
        // copy the shared list before modifying it
        if (nullable) {
            values = new LongList(values);
            nullable = false;
        }

        values.add(value);
    }

    /**
     * Passes the value to LongList.remove after the same copy step.
     */
    synchronized public void setInt(int value) {
        if (nullable) {
            values = new LongList(values);
            nullable = false;
        }
        values.remove(value);
    }

    public synchronized void setBytes(int row, byte[] value)
    {
        if (nullable) {
            values = new LongList(values);
            nullable = false;
        }
        values.set(row, ByteCodec.toInt(value));
    }

    protected long getLongAt(int row)
    {
        return values.get(row);
    }

    protected byte[] getBytesAt(int row)
    {
        return ByteCodec.toBytes(getLongAt(row));
    }

    protected int getIntAt(int row) throws SQLException
    {
        return (int) getLongAt(row);
    }

    protected static final RowCursor union(RowIdList set1, RowIdList set2)
    {
        return new RowIdList(LongList.union(set1.values, set2.values), false, set1.direction);
    }

    protected void applyToNode(Change value)
    {
        try
        {
            // A RowCounter supplies its count; for any other Change the cast throws, and the bytes
            // of a BinaryStreamHolder are used instead.
            removeAt(((RowCounter) value).count);
        }
        catch (Exception e)
        {
            append(((BinaryStreamHolder) value).bytes);
        }
    }

    protected void appendFrom(Record value) throws SQLException
    {
        removeAt(ByteCodec.toInt(value.getRawBytes()));
    }

    protected Object computeValue() throws SQLException
    {
        long lookup[] = new long[values.size()];

        // Only the first size entries of the backing array are copied, into an array of exact
        // length.
        System.arraycopy(values.getArray(), 0, lookup, 0, values.size());

        int index[] = new int[lookup.length];

        for (int i = 0; i < index.length; i++)
        {
            index[i] = i;
        }

        // The index array is sorted along with the ids, so it maps sorted positions to list
        // positions: values 30,10,20 give lookup 10,20,30 and index 1,2,0.
        ArrayUtil.sort(lookup, index, 0, lookup.length);

        return new Object[]{ lookup, index };
    }

    protected int matchCondition(Object lookupTables, Record value) throws SQLException
    {
        Object lookups[] = (Object[]) lookupTables;
        long intLookup[] = (long[]) lookups[0];
        int index[] = (int[]) lookups[1];
        // A found position is translated through index to the position in values, so id 20 above
        // yields 2; a negative result is returned unchanged.
        int position = ArrayUtil.binarySearch(intLookup, 0, intLookup.length,
                (long) ByteCodec.toInt(value.getRawBytes()));

        if (position >= 0)
        {
            position = index[position];
        }

        return position;
    }
}
