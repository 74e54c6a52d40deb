/*
 * A SortableValue that also carries a list of ints, started with the one given to the constructor.
 * The static helpers move ints from a Tuple or an IntBufferValue into an IntList.
 */
package com.dorlafen.sql;

import com.dorlafen.global.IndexProcedure;
import com.dorlafen.global.IntList;

public class Tuple extends SortableValue
{

    IntList list;

    public Tuple(Object obj, int i)
    {
        super(obj);
        list = new IntList(2);
        list.add(i);
    }

    public void add(int i)
    {
        list.add(i);
    }

    public void setPosition(int i)
    {
        list.removeValue(i);
    }

    public static final void copyInto(IntList intlist, SortableValue sortablevalue)
    {
        // Any SortableValue other than these two types fails the Tuple cast with a
        // ClassCastException.
        if(sortablevalue instanceof IntBufferValue)
            ((IntBufferValue)sortablevalue).buffer.forEach(intlist);
        else
            intlist.addAll(((Tuple)sortablevalue).list);
    }

    public static final void copyFrom(IntList intlist, SortableValue sortablevalue)
    {
        if(sortablevalue instanceof IntBufferValue)
            ((IntBufferValue)sortablevalue).buffer.forFirst((IndexProcedure)intlist);
        else
            intlist.addFirstFrom(((Tuple)sortablevalue).list);
    }
}
