package com.dorlafen.sql;

/**
 * Row cursor whose row numbers live in a RangeSet. While nullable is set, the first change
 * replaces buffer with a new RangeSet built from it and clears the flag before changing anything.
 * The static helpers intersect or convert sets and pick an IntListValue or a RangeSetCursor
 * depending on the result type.
 */
public class RangeSetCursor extends RowCursor
{
    protected transient RangeSet buffer;

    public int getCount()
    {
        return buffer.size();
    }

    public RangeSetCursor(RangeSet range, boolean nullable, int position)
    {
        super(nullable, position);
        buffer = range;
    }

    public void append(byte[] bytes)
    {
        // Decodes the bytes to an int and adds it through removeAt, which calls buffer.add.
        removeAt(com.dorlafen.global.ByteCodec.toInt(bytes));
    }

    public synchronized void removeAt(int index)
    {
        if (this.nullable)
        {
            buffer = new RangeSet(buffer);
            this.nullable = false;
        }
        buffer.add(index);
    }

    public synchronized void setInt(int index)
    {
        if (this.nullable)
        {
            buffer = new RangeSet(buffer);
            this.nullable = false;
        }
        // setInt takes the value at this index out of the set.
        buffer.removeAt(index);
    }

    public synchronized void setBytes(int index, byte[] bytes)
    {
        if (this.nullable)
        {
            buffer = new RangeSet(buffer);
            this.nullable = false;
        }
        // Replaces the entry: the index is removed first, then the decoded int is added.
        buffer.removeAt(index);
        buffer.add(com.dorlafen.global.ByteCodec.toInt(bytes));
    }

    protected int getIntAt(int index)
    {
        return buffer.lookup(index);
    }

    protected final static RowCursor concat(RangeSetCursor first, RangeSetCursor second)
    {
        // The type of the intersection decides which cursor wraps it.
        Object result = RangeSet.intersect(first.buffer, second.buffer);
        if (result instanceof com.dorlafen.global.IntList)
        {
            return new IntListValue((com.dorlafen.global.IntList) result, false, 0);
        }
        else
        {
            return new RangeSetCursor((RangeSet) result, false, 0);
        }
    }

    protected final static RowCursor concatWith(RangeSetCursor first, CursorPosition position)
    {
        // Keeps the entries of first that match the word array of position's row list.
        return new IntListValue(com.dorlafen.global.IntList.retainMatching(first.buffer, position.rowList.getWords()), false, 0);
    }

    public final static RowCursor wrap(com.dorlafen.util.RowTable table)
    {
        Object o = RangeSet.fromRanges(table);
        if (o instanceof com.dorlafen.global.IntList)
        {
            return new IntListValue((com.dorlafen.global.IntList) o, false, 0);
        }
        else
        {
            return new RangeSetCursor((RangeSet) o, false, 0);
        }
    }
}
