/*
 * Keeps a validated byte span of a storage object as a LockHandle. The constructor rejects a
 * negative start, a negative length or an end past the long range, and marks the span locked.
 * release only clears that mark.
 */
package com.dorlafen.sql;

import com.dorlafen.storage.LockHandle;

import java.sql.SQLException;

public class ByteRange extends LockHandle
{

    private final long offset;

    private final long length;

    private final boolean exclusive;

    private boolean locked;

    public ByteRange(Object obj, long l, long l1, boolean flag)
    {
        super(obj);
        if(l < 0L)
            throw new IllegalArgumentException("Negative position");
        if(l1 < 0L)
            throw new IllegalArgumentException("Negative size");
        // Both values are already non-negative here, so a negative sum means the end overflowed
        // long, e.g. Long.MAX_VALUE plus 1.
        if(l + l1 < 0L)
            throw new IllegalArgumentException("Negative position + size");
        offset = l;
        length = l1;
        exclusive = flag;
        locked = true;
    }

    public final long getOffset()
    {
        return offset;
    }

    public final long getLength()
    {
        return length;
    }

    protected synchronized void release()
        throws SQLException
    {
        if(locked)
            locked = false;
    }

    public final String toString()
    {
        return (new StringBuffer()).append(offset).append(":").append(length).toString();
    }
}
