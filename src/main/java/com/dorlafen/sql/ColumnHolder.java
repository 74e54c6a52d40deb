/*
 * Holds what a statement needs while evaluating columns: the owning statement, open cursor
 * records, an int-keyed cache and nested subqueries. release drops all of these together.
 */
package com.dorlafen.sql;

import com.dorlafen.global.IntHashMap;

class ColumnHolder
{
    protected Record cursors[];
    protected CursorSlot holderRef;
    protected IntHashMap cache;
    protected StatementBase owner;
    protected Subquery children[];

    protected ColumnHolder(StatementBase statement)
    {
        owner = statement;
        cache = new IntHashMap(10, true);
    }

    protected void finalize()
    {
        release(-1);
    }

    /**
     * Each field is set to null once released, so a repeat call does nothing. The argument goes to
     * SqlExecutor for the cursors and to every non-null child.
     */
    protected void release(int i)
    {
        if(cursors != null)
        {
            SqlExecutor.releaseAll(cursors, i);
            cursors = null;
        }
        if(cache != null)
        {
            cache.clear();
            cache = null;
        }
        if(children != null)
        {
            for(int j = 0; j < children.length; j++)
                if(children[j] != null)
                {
                    children[j].release(i);
                    children[j] = null;
                }

            children = null;
        }
        owner = null;
    }
}
