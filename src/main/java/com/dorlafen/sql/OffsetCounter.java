/*
 * Maps a record number to record plus a stored offset, and shiftRecords sets that offset to
 * newValue minus oldValue; for example 10 and 15 set it to 5, so record 2 reads as 7.
 */
package com.dorlafen.sql;

public class OffsetCounter extends FixedRecordBuffer {
    public OffsetCounter(int length, int block, int cacheBlocks) {
        super(length, block, cacheBlocks);
    }

    protected int offset = 0;

    protected int readRecord(int record) {
        return offset + record;
    }

    protected void shiftRecords(int oldValue, int newValue) {
        offset = newValue - oldValue;
    }

}
