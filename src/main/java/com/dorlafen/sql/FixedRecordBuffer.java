/*
 * Stores a result table's record bytes in one flat array, record i at offset i times recordSize,
 * with each record's real length kept in lengths. Subclasses supply readRecord and shiftRecords;
 * copyFrom uses both to make another buffer's first record the only valid row.
 */
package com.dorlafen.sql;

public abstract class FixedRecordBuffer extends ResultTable
{
	   public int recordSize;
	    public byte data2[] = null;
	    public int lengths[] = null;

	    public FixedRecordBuffer(int i, int j, int k)
	    {
	        super(i, j);
	        recordSize = k;
	        data2 = new byte[i * k];
	        lengths = new int[i];
	        for(int l = 0; l < i; l++)
	            lengths[l] = k;

	    }

	    /**
	     * Precondition: the array is no longer than recordSize, since the copy starts at record
	     * i's slot.
	     */
	    protected void writeRecord(int i, byte abyte0[])
	    {
	        System.arraycopy(abyte0, 0, data2, i * recordSize, abyte0.length);
	        lengths[i] = abyte0.length;
	        clearRows(i, 1);
	    }

	    protected abstract int readRecord(int i);

	    protected abstract void shiftRecords(int i, int j);

	    protected void copyFrom(FixedRecordBuffer fixedrecordbuffer)
	    {
	        currentRow = 0;
	        validRows = 1;
	        shiftRecords(0, fixedrecordbuffer.readRecord(0));
	        System.arraycopy(fixedrecordbuffer.data2, 0, data2, 0, recordSize);
	        System.arraycopy(fixedrecordbuffer.nullFlags[0], 0, nullFlags[0], 0, nullFlags[0].length);
	        System.arraycopy(fixedrecordbuffer.data[0], 0, data[0], 0, data[0].length);
	        if(listeners != null)
	        {
	            for(int i = 0; i < listeners.length; i++)
	                listeners[i].setIndex(currentRow);

	        }
	    }
}
