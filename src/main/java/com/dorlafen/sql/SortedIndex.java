/*
 * Keeps a sorted list of encoded values, each holding a set of row numbers. Comparison, range,
 * list and pattern lookups are answered by collecting row numbers from slices of that list into an
 * IntList. The list changes only while readOnly is true. reset empties it and clears that flag,
 * after which setIndexed, insertRowRange and setValue do nothing. Keys become bytes through
 * serializeValue with the compression flag fixed at construction, and methods that read or change
 * the list are synchronized on the instance.
 */
package com.dorlafen.sql;

import com.dorlafen.aggregate.SqlExpression;
import com.dorlafen.global.IntList;

import java.sql.SQLException;

class SortedIndex extends TypedParameter 
{
    private Object source;
    private boolean useCompression;
	private SortedEntryList rowList;

    public int getSqlType() 
    {
        // Yields 257 while readOnly is set and 129 otherwise.
        return 1|(readOnly?256:128);
    }

    protected Object getValueObject() 
    {
        return source;
    }
    
    public byte [] toBytes(Object expr, String mode) throws SQLException
    {
    	return serializeValue(this, expr, mode, useCompression);
    }

    /**
     * Only a populated index is emptied; calling reset on an index already reset does nothing.
     */
    protected synchronized void reset() 
    {
        if (readOnly) 
        {
            readOnly = false;
            rowList.clear();
        }
    }

    protected synchronized void setIndexed(Object targetTable, int vc, String key) throws SQLException 
    {
        if (readOnly) 
        {
        	rowList.put(toBytes(targetTable, key), vc);
        }
    }

    protected synchronized void insertRowRange(Object targetTable, int vc, String mode, int rawValue) throws SQLException 
    {
        if (readOnly) 
        {
        	rowList.putWithRange(toBytes(targetTable, mode), vc, rawValue);
        }
    }

    protected synchronized void setValue(Object targetTable, int vc, String mode) throws SQLException 
    {
        if (readOnly) 
        {
        	rowList.replaceIfPresent(toBytes(targetTable, mode), vc);
        }
    }
    
    protected SortedIndex(Object source, boolean useCompression) 
	{
		this.source = source;
		rowList = new SortedEntryList();
        this.useCompression = useCompression; 
	}

    /**
     * Passes entries start to start+count-1, together with result, to Tuple.copyInto; removeRows
     * does the same through Tuple.copyFrom.
     */
    private void addRows(IntList result, int start, int count) 
    {
        int end = count + start;
        for (int k = start; k < end; k++) 
        {
            Tuple.copyInto(result, (SortableValue) rowList.get(k));
        }
    }
    
    private void removeRows(IntList result, int start, int count) 
    {
        int end = count + start;
        for (int k = start; k < end; k++) 
        {
            Tuple.copyFrom(result, (SortableValue) rowList.get(k));
        }
    }

    /**
     * The branches read a negative indexOf result as -(insertion point + 1) and turn it back into
     * the insertion point. For example, in a five-entry list where values[0] would sit at position
     * 2, indexOf returns -3 and index becomes 2.
     */
    protected synchronized IntList convert(SqlExpression expr, Object[] values, int mode) throws SQLException
    {
    	IntList result = new IntList(5);
		// 99 adds every entry, and 96 passes every entry to removeRows.
		if (expr.opCode == 99) 
		{
			addRows(result, 0, rowList.size());
			return result;
		}
    	if (expr.opCode == 96) 
    	{
            removeRows(result, 0, rowList.size());
            return result;
	    }
        // 43 removes only an exact match, while 30 and 37 add only an exact match.
        if (expr.opCode == 43) 
        {
            int index = rowList.indexOf(values[0]);
            if (index >= 0) 
            {
            	removeRows(result, index, 1);
            }
        }
        else if (expr.opCode == 30 || expr.opCode == 37) 
        {
            int index = rowList.indexOf(values[0]);
            if (index >= 0) 
            {
            	addRows(result, index, 1);
            }
        }
        else if (expr.opCode == 32) 
        {
            // Takes the entries strictly after values[0]: a hit moves one past it, and a miss
            // starts at the insertion point.
            int index = rowList.indexOf(values[0]);
            if (index < 0) 
            {
                index = -(index + 1);
            }
            else 
            {
                index++;
            }
            if (index < rowList.size()) 
            {
            	addRows(result, index, rowList.size() - index);
            }
        }
        else if (expr.opCode == 35) 
        {
            // Takes the entries up to and including values[0]: the count is one past a hit, or the
            // insertion point on a miss.
            int index = rowList.indexOf(values[0]);
            if (index < 0) 
            {
                index = -(index + 1);
            }
            else 
            {
                index++;
            }
            if (index > 0) 
            {
            	addRows(result, 0, index);
            }
        }
        else if (expr.opCode == 36) 
        {
            // Takes every entry except an exact match; with no match, the whole list is added.
            int index = rowList.indexOf(values[0]);
            if (index >= 0) 
            {
                if (index > 0) 
                {
                	addRows(result, 0, index);
                }
                if (index + 1 < rowList.size())
                {
                	addRows(result, index + 1, rowList.size() - index - 1);
                }
            }
            else 
            {
            	addRows(result, 0, rowList.size());
            }
        }
        else if (expr.opCode == 41) 
        {
            // Takes the span from values[0] to values[1] inclusive, searching for the upper bound
            // from the lower position. For example, bounds found at 1 and 3 give upper 4 and add
            // entries 1 to 3.
            int index = rowList.indexOf(values[0]);
            if (index < 0) 
            {
                index = -(index + 1);
            }
            if (index < rowList.size())
            {
                int upper = rowList.indexOfFrom(index, values[1]);
                if (upper < 0) 
                {
                    upper = -(upper + 1);
                }
                else 
                {
                    upper++;
                }
                if (upper >= index) 
                {
                    addRows(result, index, upper - index);
                }
            }
        }
        else if (expr.opCode == 33) 
        {
            // Takes the entries before values[0], leaving out a match.
            int index = rowList.indexOf(values[0]);
            if (index < 0) 
            {
                index = -(index + 1);
            }
            if (index > 0) 
            {
            	addRows(result, 0, index);
            }
        }
        else if (expr.opCode == 34) 
        {
            // Takes the entries from values[0] onward, including a match.
            int index = rowList.indexOf(values[0]);
            if (index < 0) 
            {
                index = -(index + 1);
            }
            if (index < rowList.size()) 
            {
            	addRows(result, index, rowList.size() - index);
            }
        }
        else if (expr.opCode == 40) 
        {
            // Each value is searched from where the previous one stopped, so only values given in
            // ascending order are found. The loop ends once a miss lands past the end of the list.
            int index = 0;
            for (int k = 0; k < values.length; k++) 
            {
                index = rowList.indexOfFrom(index, values[k]);
                if (index >= 0) 
                {
                	addRows(result, index, 1);
                    index++;
                }
                else 
                {
                    index = -(index + 1);
                    if (index >= rowList.size()) 
                    {
                        break;
                    }
                }
            }
        }
        else if (expr.opCode == 38) 
        {
            // Scans forward from the position of values[0] while compareTo gives 0 or
            // Integer.MAX_VALUE, adding only the entries that matchLike accepts against
            // expr.right. The first other comparison ends the scan.
            int index = rowList.indexOf(values[0]);
            if (index < 0) 
            {
                index = -(index + 1);
            }
            for (; index < rowList.size(); index++) 
            {
                SortableValue candidate = (SortableValue) rowList.get(index);
                int cmp = candidate.compareTo(values[0]);
                if (cmp == 0 || cmp == Integer.MAX_VALUE) 
                {
                    Boolean matched = SqlExpression.matchLike(candidate.value, (Object[])expr.right, mode, null);
                    if (matched instanceof Boolean && matched) 
                    {
                    	addRows(result, index, 1);
                    }
                    continue;
                }
                break;
            }
        }
        return result;
    }
    
    /**
     * Returns the first row number stored under the encoded key: the first list element of a
     * Tuple, or the lowest set bit of an IntBufferValue. A missing key or an empty entry yields 0.
     */
    protected synchronized int encodeValue(Object targetTable, String mode) throws SQLException 
    {
        int index = rowList.indexOf(toBytes(targetTable, mode));
        if (index >= 0) 
        {
            SortableValue candidate = (SortableValue) rowList.get(index);
            if (candidate instanceof Tuple) 
            {
                if (((Tuple) candidate).list.size() > 0) 
                {
                    return ((Tuple) candidate).list.lookup(0);
                }
            }
            else 
            {
                int value = ((IntBufferValue) candidate).buffer.firstSetBit();
                if (value >= 0) 
                {
                    return value;
                }
            }
        }
        return 0;
    }
}
