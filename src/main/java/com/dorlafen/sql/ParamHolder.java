/*
 * Holds one byte value per row beside the ResultTable state. Values are either fixed arrays of
 * width bytes or arrays of any length when width is zero or less. setValue stores a row's value,
 * signals lobs[0] and calls clearRows. copyFrom copies row 0 from another holder and notifies the
 * row listeners.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ArrayUtil;
import com.dorlafen.global.ProtocolConstants;

public class ParamHolder extends ResultTable
{

    public int width;

    public byte bytes[][];

    public byte fixedData[][];

    public int lengths[];

    public transient ValueListener lobs[];

    public ParamHolder(int i, int j, int k)
    {
        super(i, j);
        bytes = (byte[][])null;
        fixedData = (byte[][])null;
        lobs = null;
        width = k;
        bytes = new byte[i][];
        lengths = new int[i];
        // With a positive width every row array is preallocated and its length recorded, e.g.
        // width 8 and 3 rows give three 8-byte arrays and lengths {8, 8, 8}.
        if(k > 0)
        {
            fixedData = new byte[i][k];
            for(int l = 0; l < i; l++)
                lengths[l] = k;

        } else
        {
            fixedData = new byte[i][];
        }
    }

    protected void setValue(int i, byte value[])
    {
        // In fixed-width mode exactly width bytes are copied, so value must hold at least width
        // bytes or arraycopy throws.
        if(width > 0)
            System.arraycopy(value, 0, fixedData[i], 0, width);
        else
            fixedData[i] = ArrayUtil.copyOf(value);
        if(lobs != null && (lobs[0] instanceof ValueListener))
            lobs[0].onDone();
        clearRows(i, 1);
    }

    protected void copyFrom(ParamHolder paramholder)
    {
        currentRow = 0;
        validRows = 1;
        bytes[0] = paramholder.bytes[0];
        // This is an identity comparison: the shared EMPTY_BYTES array is assigned as it is, not
        // copied.
        if(paramholder.fixedData[0] != ProtocolConstants.EMPTY_BYTES)
        {
            if(fixedData[0] == null || fixedData[0].length != paramholder.fixedData[0].length)
                fixedData[0] = new byte[paramholder.fixedData[0].length];
            System.arraycopy(paramholder.fixedData[0], 0, fixedData[0], 0, fixedData[0].length);
        } else
        {
            fixedData[0] = ProtocolConstants.EMPTY_BYTES;
        }
        if(lobs != null && (lobs[0] instanceof ValueListener))
            lobs[0].onValue(paramholder.lobs[0]);
        System.arraycopy(paramholder.nullFlags[0], 0, nullFlags[0], 0, nullFlags[0].length);
        System.arraycopy(paramholder.data[0], 0, data[0], 0, data[0].length);
        if(listeners != null)
        {
            for(int i = 0; i < listeners.length; i++)
                listeners[i].onRowChanged(currentRow);

        }
    }
}
