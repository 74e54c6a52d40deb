/*
 * Provides a row cursor over a bit vector: set bits are the rows it visits, position is the
 * current bit and offset counts members passed so far. Moves go one step at a time through the
 * vector's words, and running off the end stores the exact cardinality. While the nullable flag is
 * set, each edit first replaces the vector with a new BitVector built from it and clears the flag.
 * Every edit then resets the stored cardinality to -1.
 */
package com.dorlafen.sql;

import java.sql.SQLException;

import com.dorlafen.global.BitUtil;
import com.dorlafen.global.BitVector;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.IntSequence;

public class CursorPosition extends RowCursor
{

    protected transient BitVector rowList;
    /**
     * Number of set bits passed to reach position; currentIndex reports it plus one, and getIntAt
     * moves relative to it.
     */
    private int offset = 0;

    public CursorPosition(BitVector bitvector, boolean flag)
    {
        super(flag, 0);
        this.rowList = bitvector;
        this.position = 0;
    }

    public int size()
    {
        return rowList.length();
    }

    /**
     * Decodes a row number from the bytes and sets its bit through removeAt.
     */
    public void append(byte bytes[])
    {
        removeAt(ByteCodec.decodeInt(bytes));
    }

    public synchronized void removeAt(int i)
    {
        if(nullable)
        {
            rowList = new BitVector(rowList);
            nullable = false;
        }
        rowList.setCardinality(-1);
        rowList.set(i);
    }

    public synchronized void setInt(int i)
    {
        if(nullable)
        {
            rowList = new BitVector(rowList);
            nullable = false;
        }
        rowList.setCardinality(-1);
        rowList.clear(i);
    }

    /**
     * Clears bit i and sets the bit decoded from the bytes, so one row number is swapped for
     * another.
     */
    public synchronized void setBytes(int i, byte bytes[])
    {
        if(nullable)
        {
            rowList = new BitVector(rowList);
            nullable = false;
        }
        rowList.setCardinality(-1);
        rowList.clear(i);
        rowList.set(ByteCodec.decodeInt(bytes));
    }

    public int getCount()
    {
        return rowList.getCardinality();
    }

    /**
     * Zero only checks the position: strictly inside (0, bitSize) gives true, otherwise the cursor
     * snaps to the nearer end and returns false. Other values take |i| single steps and stop at
     * the first that fails.
     */
    public boolean moveBy(int i)
        throws SQLException
    {
        if(i == 0) {
            if(position > 0 && position < rowList.bitSize()) 
                return true;
            if(position <= 0) 
                reset();
            else 
                seekEnd();
            return false;
        }
        int j = 1;
        if(i < 0)
        {
            j = -1;
            i = -i;
        }
        for(int k = 0; k < i; k++)
            if(!step(j))
                return false;

        return true;
    }

    /**
     * Example: bits 3 and 7 set, position 3, i = 1: positions 4 to 6 are skipped and 7 is returned
     * with offset up by one. Bit 0 is never visited, since position 0 is the before-first spot.
     */
    private boolean step(int i)
        throws SQLException
    {
        int words[] = rowList.getWords();
        for(int j = rowList.bitSize(); ;)
        {
            position += i;
            if(position <= 0 || position >= j)
                break;
            if(BitUtil.testBit(words, position) == 1)
            {
                offset += i;
                return true;
            }
        }
        offset += i;
        if(position <= 0)
            reset();
        else
        {
            // Running off the end has counted every member, so offset less the failed step is
            // the exact cardinality.
            rowList.setCardinality(offset - i);
            seekEnd();
        }
        return false;
    }

    public byte[] getBytes()
    {
        return ByteCodec.encodeInt(position);
    }

    public int getInt()
    {
        return position;
    }

    /**
     * Moves to the i-th member counted by offset, e.g. offset 2 and i = 5 steps forward three
     * members, then returns that row number.
     */
    protected int getIntAt(int i)
        throws SQLException
    {
        moveBy(i - offset);
        return getInt();
    }

    public void reset()
        throws SQLException
    {
        this.position = 0;
        this.offset = 0;
    }

    /**
     * Places the cursor after the last bit; offset becomes the cardinality, so currentIndex is the
     * count plus one.
     */
    public void seekEnd()
    {
        this.position = rowList.bitSize();
        this.offset = rowList.getCardinality();
    }

    public int currentIndex()
        throws SQLException
    {
        return offset + 1;
    }

    /**
     * Both results are built with the flag false, so their first edit changes the new vector
     * directly.
     */
    protected static final RowCursor intersectionOf(CursorPosition first, CursorPosition second)
    {
        return new CursorPosition(BitVector.intersectionOf(first.rowList, second.rowList), false);
    }

    protected static final RowCursor mapIndices(CursorPosition first, IntSequence mapper)
    {
        return new CursorPosition(BitVector.mapIndices(first.rowList, mapper), false);
    }
}
