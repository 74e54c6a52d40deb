/*
 * Wraps a value so it can be ordered: compareTo unwraps another SortableValue and compares the
 * values through ArrayUtil.compare. A comparison error is printed to standard error and treated as
 * greater (1).
 */
package com.dorlafen.sql;

import java.sql.SQLException;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.IndexProcedure;

public abstract class SortableValue implements IndexProcedure, Comparable
{
    public Object value;

    protected SortableValue(Object obj)
    {
        this.value = obj;
    }

    public int compareTo(Object obj)
    {
        if(obj instanceof SortableValue)
            obj = ((SortableValue)obj).value;
        try
        {
            return ArrayUtil.compare(this.value, obj, null);
        }
        catch(SQLException sqlexception)
        {
            System.err.println(sqlexception);
        }
        return 1;
    }

    public abstract void setPosition(int i);
}
